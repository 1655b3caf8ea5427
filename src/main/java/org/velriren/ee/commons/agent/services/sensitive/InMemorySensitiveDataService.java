/*
 * Keeps classifiers in a list and column classifications in an insertion-ordered set. Every method
 * that touches either one is synchronized on this object. Columns are classified by
 * updateClassification and then looked up by classifier id in getDataSource and
 * getTrackeableColumns, which resolve ids through getClassifier. The property and target methods
 * load the value-checker or transformation class named by SensitiveUtils.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.agent.services.sensitive.utils.GenericFactory;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * The classifiers and the classified data source columns, held in memory; the configuration
 * service saves them with the rest of the configuration.
 */
public class InMemorySensitiveDataService implements SensitiveDataService {

    /**
     * Order is kept: setClassifier replaces an entry at its index, so an updated classifier keeps
     * its position.
     */
    private final List<Classifier> classifiers = new ArrayList<Classifier>();

    /**
     * Equality is by column id only, so each column appears at most once.
     */
    private final Set<SensitivityInfo> sensitivityInfo = new LinkedHashSet<SensitivityInfo>();

    /**
     * The columns classified with the given classifier.
     */
    @Override
    public synchronized Set<DataSourceInfo> getDataSource(String type) {
        // A new set is built on each call, so callers can change it without touching the stored
        // classifications.
        Set<DataSourceInfo> sources = new LinkedHashSet<DataSourceInfo>();
        for (SensitivityInfo info : sensitivityInfo) {
            if (info.getClassifiers().contains(type)) {
                sources.add(info);
            }
        }
        return sources;
    }

    /**
     * Classifies the column "schema.table.column" with the comma-separated classifier ids.
     */
    @Override
    public synchronized void updateClassification(String column, String text) {
        Set<String> ids = new HashSet<String>();
        // Example: text " pii, ,email" gives ids {"pii", "email"}; blank entries are dropped and
        // spaces are trimmed.
        for (String id : text.split(",")) {
            if (id.trim().length() > 0) {
                ids.add(id.trim());
            }
        }
        Application app = ContextHolder.getApplication();
        // The application name comes from the calling thread's context and is null when no
        // application is current.
        SensitivityInfo info = new SensitivityInfo(app != null ? app.getName() : null, column, ids);
        // Remove then add: equality uses only the column id, so add alone would keep the old entry
        // and its old classifiers. The re-added entry moves to the end of the iteration order.
        sensitivityInfo.remove(info);
        sensitivityInfo.add(info);
    }

    @Override
    public synchronized List<Classifier> getClassifications(String classifierType) {
        return new ArrayList<Classifier>(classifiers);
    }

    @Override
    public synchronized boolean toggleClassifier(String name) {
        Classifier classifier = getClassifier(name);
        if (classifier == null) {
            return false;
        }
        // Returns the new state: true when the classifier is now enabled, and false when it is now
        // disabled or was not found.
        classifier.setEnabled(!classifier.isEnabled());
        return classifier.isEnabled();
    }

    @Override
    public synchronized void removeClassifier(String name) {
        classifiers.remove(getClassifier(name));
    }

    @Override
    public synchronized void setClassifier(Classifier classifier) {
        // A classifier whose id is already present replaces the old one at the same index;
        // otherwise it is appended.
        Classifier previous = getClassifier(classifier.getId());
        if (previous != null) {
            classifiers.set(classifiers.indexOf(previous), classifier);
        } else {
            classifiers.add(classifier);
        }
    }

    @Override
    public synchronized Classifier getClassifier(String name) {
        return SensitiveUtils.getClassifier(name, classifiers);
    }

    @Override
    public List<String> getTransformationTypes() {
        return SensitiveUtils.TRANFORMATION_TYPES;
    }

    @Override
    public List<String> getValueParserTypes() {
        return SensitiveUtils.VALUE_PARSER_TYPES;
    }

    @Override
    public String getType(String beanId, Class<?> classType) {
        return SensitiveUtils.getType(beanId, classType);
    }

    /**
     * The properties of the classifier's value checker when it is of that type, else the type's
     * defaults.
     */
    @Override
    public Map<String, String> getValueParserProperties(String beanId, String className) throws Exception {
        Classifier classifier = getClassifier(beanId);
        // Uses a new default instance of the type when no classifier has that id, or when its
        // value parser is of another class.
        return properties(SensitiveUtils.getName(NoPredicate.class, className, TYPE_VALUE_CHECKER), classifier != null ? classifier.getValueParser() : null);
    }

    @Override
    public List<Classifier.Target> getValueParserTargets(String beanId, String className) throws Exception {
        return GenericFactory.getTargets(SensitiveUtils.getName(NoPredicate.class, className, TYPE_VALUE_CHECKER));
    }

    @Override
    public Map<String, String> getTransformationProperties(String beanId, String className) throws Exception {
        Classifier classifier = getClassifier(beanId);
        return properties(SensitiveUtils.getName(NoTransformation.class, className, TYPE_TRANSFORMATION), classifier != null ? classifier.getTransformation() : null);
    }

    private static Map<String, String> properties(Class<?> type, Object current) throws Exception {
        return GenericFactory.getProperties(type, type.isInstance(current) ? current : type.newInstance());
    }

    @Override
    public synchronized void updateClassifier(String name, Map<String, Object> properties) {
        Classifier previous = getClassifier(name);
        // Reuses the stored classifier when it is a ClassifierAdapter; any other kind, or none at
        // all, is replaced by a new adapter with that name. The nested synchronized calls re-enter
        // the lock this thread already holds.
        ClassifierAdapter classifier = previous instanceof ClassifierAdapter ? (ClassifierAdapter) previous : new ClassifierAdapter(name);
        setClassifier(SensitiveUtils.updateClassifier(classifier, properties));
    }

    @Override
    public synchronized List<SensitivityInfoDTO> getInfo() {
        return SensitiveUtils.getInfo(classifiers, sensitivityInfo);
    }

    /**
     * Columns with an enabled classifier that tracks access.
     */
    @Override
    public synchronized Set<String> getTrackeableColumns() {
        // Example: a column classified "pii,email" where only "email" is enabled and has a
        // TrackingType is added once. The set also removes duplicates when several classifiers
        // match the same column.
        Set<String> columns = new LinkedHashSet<String>();
        for (SensitivityInfo info : sensitivityInfo) {
            for (String id : info.getClassifiers()) {
                Classifier classifier = getClassifier(id);
                if (classifier != null && classifier.isEnabled() && tracks(classifier)) {
                    columns.add(info.id);
                }
            }
        }
        return columns;
    }

    private static boolean tracks(Classifier classifier) {
        // True as soon as the classifier has any TrackingType, so a classifier with none never
        // makes a column trackable.
        for (TrackingType type : Arrays.asList(TrackingType.values())) {
            if (classifier.hasTrackingType(type)) {
                return true;
            }
        }
        return false;
    }
}
