package com.prirarex.vulnchecker.report;

import com.prirarex.vulnchecker.beans.VulnerabilityInfoPack;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.devtool.DevtoolUtils;
import org.velriren.ee.devtool.endpoint.ConfigEndpoint;

/**
 * Utils for HTML vulnerability reports
 */
public class ReportUtils {

    /**
     * Merges the pack's attacks, vulnerabilities and dependencies into a fresh Vulnerabilities. It
     * then converts them to devtool data and renders the HTML report. The always-enabled license
     * keeps license checks from blocking the output.
     */
    public static String getVulnerabilityReport(VulnerabilityInfoPack pack) {

        List<DevtoolData> data = new ArrayList<>();

        Vulnerabilities v = new Vulnerabilities();
        v.getAttacks().addAll(pack.getAttacks());
        v.getVulnerabilities().addAll(pack.getVulnerabilities());
        v.getDependencies().addAll(pack.getDependencies());
        data = DevtoolUtils.getTraceFileDevtoolData(v,null);

        DevTool.Configuration configuration = DevTool.Configuration.builder()
                .devtoolData(data)
                .productLicense(new ReportProductLicense())
                .build();
        ConfigEndpoint configEndpoint = new ConfigEndpoint();

        return configEndpoint.getHtmlVulnReport(configuration);
    }
}
