/*
 * One column's classification: the application it was recorded in, its id and its classifier ids.
 * equals and hashCode use only id, so two entries for the same column match whatever their
 * classifiers or application. This is what lets a set keep one entry per column.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.Set;

/**
 * The classifiers that apply to one data source column; id is "schema.table.column".
 */
public class SensitivityInfo implements DataSourceInfo {

    final String applicationName;

    final String id;

    /**
     * The set is kept as given, not copied, so getClassifiers returns this same set.
     */
    final Set<String> classifiers;

    public SensitivityInfo(final String applicationName, final String id, final Set<String> classifiers) {
        this.applicationName = applicationName;
        this.id = id;
        this.classifiers = classifiers;
    }

    @Override
    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Set<String> getClassifiers() {
        return classifiers;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof SensitivityInfo && id.equals(((SensitivityInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
