/*
 * Declares per-application code coverage queries: a summary, detail lists either overall or
 * filtered by CoverageType, CodeCoverageInfo entries prepared for sending, and a report of details
 * for one type.
 */
package org.velriren.ee.commons.agent.services;

import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.agent.services.coverage.CodeCoverageDetail;
import org.velriren.ee.commons.agent.services.coverage.CodeCoverageInfo;
import org.velriren.ee.commons.agent.services.coverage.CodeCoverageSummary;
import org.velriren.ee.commons.agent.services.coverage.CoverageType;
import org.velriren.ee.commons.app.Application;

public interface CodeCoverageService {

    CodeCoverageSummary getSummary(Application application);

    List<CodeCoverageDetail> getDetails(Application application);

    List<CodeCoverageDetail> getDetails(Application application, CoverageType coverageType);

    List<CodeCoverageInfo> getInfoToSend(Application application);

    List<CodeCoverageDetail> reportCoverageDetails(Application application, CoverageType coverageType);

    /**
     * Returns the active coverage types; unlike the other methods, it takes no application.
     */
    Set<CoverageType> getActive();

}
