/*
 * Defines a monitored application as the rest of the agent sees it: its name, class loader,
 * deployment paths and config strings, its info pipeline, its per-vulnerability rules and its
 * counters. It also holds shared package-prefix arrays and the default empty pipeline.
 * ApplicationImpl is the implementation, and the Applications registry creates and tracks its
 * instances.
 */
package org.velriren.ee.commons.app;

import java.util.Collections;
import java.util.List;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.http.ToolbarHandler;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.pipeline.InfoPipelineContainer;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;

public interface Application {

    static final String ROOT = "root";
    /**
     * Container over an empty list, used as the default pipeline until subscribe installs real
     * ones.
     */
    static final InfoPipelineContainer NO_INFO_PIPELINE = new InfoPipelineContainer(Collections.<InfoPipeline> emptyList());
    
    /**
     * Passed through StringUtils.sort, so the final order comes from that helper, not from the
     * order listed here.
     */
    static final String[] CORE_STACKS = StringUtils.sort(
            "java",
            "org.velriren.enterprise",
            "org.velriren.ee.dataflow",
            "org.velriren.ee.agent.core",
            "javax",
            "com.sun",
            "sun.",
            "org.velriren.ee.commons"
            );

    /**
     * CORE_STACKS plus framework, ORM, JSON, database-driver and server prefixes. The appended
     * array is sorted again as a whole.
     */
    static final String[] COMMON_STACKS = StringUtils.sort(StringUtils.append(CORE_STACKS, new String[] {
            Packages.INTERNAL_ORG_SPRINGFRAMEWORK.dotFormat(),
            Packages.ORG_SPRINGFRAMEWORK.dotFormat(),
            Packages.INTERNAL_ORG_APACHE.dotFormat(),
            Packages.ORG_APACHE.dotFormat(),
            "javax",
            "com.sun",
            "sun.",
            "com.jolbox",
            "org.hibernate",
            Packages.COM_JACKSON.dotFormat(),
            Packages.INTERNAL_COM_JACKSON.dotFormat(),
            "com.mysql",
            "com.oracle",
            "com.ibm.db2",
            "org.postgresql.",
            "io.vertx.",
            "com.mongodb"
            }));
    
    /**
     * Connection-pool, JPA/JCA and MyBatis prefixes, kept apart from COMMON_STACKS.
     */
    static final String[] SQLI_STACKS = StringUtils.sort(
            "com.mchange.v2.c3p0",
            "com.jolbox.bonecp",
            "com.zaxxer.hikari",
            "org.jboss.as.jpa",
            "org.jboss.jpa",
            "org.jboss.as.jca",
            "org.jboss.jca",
            "org.mybatis");
    
    static final String[] ALWAYS_INCLUDED_STACKS = StringUtils.sort(
            Packages.ORG_SPRINGFRAMEWORK_SAMPLES.dotFormat());
     
    String getName();

    void setName(String name);
    
    ToolbarHandler getToolbar();

    void setToolbar(ToolbarHandler toolbar);
    
    ClassLoader getClassLoader();

    void setClassLoader(ClassLoader classLoader);

    /**
     * In ApplicationImpl this is broader than isAppLoader: it also accepts loaders in the other
     * direction of the parent check, and any JBoss modules loader.
     */
    boolean affectedBy(ClassLoader loader);    
    
    boolean isAppLoader(ClassLoader loader);

    void setWebXml(String webXml);

    String getWebXml();

    void setResolvedPath(String resolvedPath);
    
    String getResolvedPath();

    InfoPipeline getInfoPipeline();

    /**
     * In ApplicationImpl the given list gets a counter pipeline appended and then becomes the
     * active pipeline.
     */
    void subscribe(List<InfoPipeline> pipelines);

    boolean isStopped();

    String getErrorPage();

    void setErrorPage(String errorPage);

    /**
     * ApplicationImpl stores the rule wrapped in ObsoleteRule, so getLibraryRule returns the
     * wrapper.
     */
    void setLibraryRule(VulnerabilityType type, Rule rule);

    @Deprecated
    void setRule(VulnerabilityType type, Rule rule);
    
    /**
     * Unlike getLibraryRule, ApplicationImpl builds this rule lazily from the registered analyzer.
     */
    Rule getRule(VulnerabilityType type);

    Rule getLibraryRule(VulnerabilityType type);

    void setArtifact(Artifact artifact);
    
    Artifact getArtifact();

    String getLocalConfig();

    String getContextPath();

    void setContextPath(String contextPath);
    
    void setLocalConfig(String localConfig);

    boolean isFiltered();

    void setFiltered(boolean filtered);

    /**
     * vulnerabilityType must be the exact name of a VulnerabilityType constant.
     */
    void logVulnerabilityInfo(String vulnerabilityType, SecurityInfo info);

    boolean locks();
    
    int getNumTotalVulnerabilities();
    
    int getNumTotalAttacks();
    
    int getNumTotalVulnerableLibraries();

    void incNumTotalVulnerableLibraries();

}
