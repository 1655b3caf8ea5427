/*
 * Plain holder for one summary row: a table label, a comma-joined list of classifiers and the
 * matching roles text, as built by SensitiveUtils.getInfo. The constructor's tableName fills
 * tableInfo.
 */
package org.velriren.ee.commons.agent.services.sensitive;

public class SensitivityInfoDTO {
    public String tableInfo;
    public String classifiers;
    public String roles;

    public SensitivityInfoDTO(String tableName, String classifiers, String roles) {
        this.tableInfo = tableName;
        this.classifiers = classifiers;
        this.roles = roles;
    }

    public String getTableInfo() {
        return tableInfo;
    }

    public String getClassifiers() {
        return classifiers;
    }

    public String getRoles() {
        return roles;
    }
}
