/*
 * Gathers diagnostic data for one request: source code vulnerabilities grouped by hash and
 * de-duplicated by content, vulnerable dependencies, attack logs, SQL queries and validation info,
 * plus request metadata such as URI, method, dates and status code. Attack logs and queries pass
 * through a capped add that, once MAX_SIZE elements are held, replaces the newest element instead
 * of growing the list. The vulnerability map is guarded by its own monitor and by a lock on each
 * hash's list. The dependency list is a synchronized wrapper, and the other lists have no locking.
 * Two static maps are shared by every instance.
 */
package org.velriren.ee.commons.app.model;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerableDependency;

/**
 * Model used to retrieve data to the Devtool View
 *
 */
public class DevtoolData implements Serializable {

    private static final long serialVersionUID = -4371503062421439192L;

    /**
     * The maximum number of elements stored in the attack log and query lists.
     */
    public static final int MAX_SIZE = 200;

    /**
     * Vulnerabilities that are stored. Each vulnerability (hash) has a list of, possible
     * more than one, vulnerability. In order to garantee that a vulnerability is unique,
     * its content is checked
     */
    private final Map<Long, List<SourceCodeVulnerability>> vulnerabilities = new HashMap<>();

    /**
     * Each single call on the wrapper is synchronized. The getter returns the wrapper itself, and
     * iterating it needs a lock on that list.
     */
    private final List<VulnerableDependency> vulnerableDependencies = Collections
            .synchronizedList(new ArrayList<>());

    /**
     * Capped at MAX_SIZE through add; the getter returns the live list.
     */
    private final List<AttackLog> attackLogs = new ArrayList<>(2);

    private final List<SQLQuery> queries = new ArrayList<>(2);

    /**
     * Not capped: addValidationInfo appends with no size limit.
     */
    private final List<ValidationInfo> validationInfo = new ArrayList<>(2);

    private final UUID id;

    private boolean isStartPage;

    private String uri;

    private String method;

    private Date initialRequestDate;

    private Date endRequestDate;

    private boolean isAjaxRequest;

    /**
     * Also exposed through the deprecated redirect accessors, and toString prints it as
     * isRedirect.
     */
    private boolean showLater;

    private int statusCode;

    /**
     * Makes addInitialVulnerableDependencies take effect only once per instance.
     */
    private boolean initialDependencies = false;

    private DevtoolDataId devtoolDataId;

    /**
     * Initial vulnerable dependencies, stored in a shared map.
     */
    private static final Map<String, List<VulnerableDependency>> serverDependencies = new ConcurrentHashMap<>();

    /**
     * Initial source code vulnerabilities, stored in a shared map.
     */
    private static final Map<String, List<SourceCodeVulnerability>> codeVulnerabilities = new ConcurrentHashMap<>();

    public DevtoolData() {
        this(UUID.randomUUID());
    }

    public DevtoolData(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public List<ValidationInfo> getValidationInfo() {
        return validationInfo;
    }

    public void addValidationInfo(ValidationInfo info) {
        validationInfo.add(info);
    }

    public boolean isAjaxRequest() {
        return isAjaxRequest;
    }

    public void setAjaxRequest(boolean isAjaxRequest) {
        this.isAjaxRequest = isAjaxRequest;
    }

    public Date getEndRequestDate() {
        return endRequestDate;
    }

    public void setEndRequestDate(Date endRequestDate) {
        this.endRequestDate = endRequestDate;
    }

    /**
     * Adds a vulnerability grouped by SourceCodeVulnerability.getHash, skipping it if
     * one with the same content is already stored
     *
     * @param sourceCodeVulnerability newly parsed vulnerability
     */
    public void addVulnerability(SourceCodeVulnerability sourceCodeVulnerability) {
        Long value = sourceCodeVulnerability.getHash();
        // Holding the map lock across the lookup and the put keeps two threads from each creating
        // a list for the same hash.
        synchronized (vulnerabilities) {
            List<SourceCodeVulnerability> vulnerabilities = this.vulnerabilities.get(value);
            if (vulnerabilities != null) {
                // Also locks the list itself, which is the same monitor getVulnerabilities takes
                // when copying it.
                synchronized (vulnerabilities) {
                    boolean equals = false;
                    for (SourceCodeVulnerability sourceCodeVulnerability2 : vulnerabilities) {
                        // Duplicates are judged by contentEquals, not equals, through a linear
                        // scan of the entries that share this hash.
                        if (sourceCodeVulnerability2.contentEquals(sourceCodeVulnerability)) {
                            equals = true;
                            break;
                        }
                    }
                    if (!equals) {
                        vulnerabilities.add(sourceCodeVulnerability);
                    }
                }
            } else {
                // The first vulnerability with this hash starts a new list.
                vulnerabilities = new ArrayList<>();
                vulnerabilities.add(sourceCodeVulnerability);
                this.vulnerabilities.put(value, vulnerabilities);
            }
        }
    }

    public boolean emptyVulnerabilities() {
        // True only when no hash is stored. removeVulnerabilities drops a hash's whole list, so no
        // empty lists are left behind.
        return vulnerabilities.isEmpty();
    }

    public List<SourceCodeVulnerability> getVulnerabilities() {
        // Returns a new flattened list, so callers can change it without touching the stored data.
        // Its order follows HashMap iteration and is not fixed.
        List<SourceCodeVulnerability> vulnerabilities = new ArrayList<>();
        synchronized (this.vulnerabilities) {
            for (List<SourceCodeVulnerability> v : this.vulnerabilities.values()) {
                synchronized (v) {
                    vulnerabilities.addAll(v);
                }
            }
        }
        return vulnerabilities;
    }

    /**
     * Removes the stored vulnerabilities with this hash.
     */
    public void removeVulnerabilities(long hash) {
        synchronized (vulnerabilities) {
            // Removes every stored variant for the hash at once; the long is boxed to match the
            // Long keys.
            vulnerabilities.remove(hash);
        }
    }

    public void addVulnerableDependency(VulnerableDependency dependency) {
        vulnerableDependencies.add(dependency);
    }

    public void addInitialVulnerableDependencies(List<VulnerableDependency> dependencies) {
        // Only the first call adds anything. Later calls are ignored even when they pass a
        // different list, and an empty first list still sets the flag.
        if (!initialDependencies) {
            vulnerableDependencies.addAll(dependencies);
            initialDependencies = true;
        }
    }

    public List<VulnerableDependency> getVulnerableDependencies() {
        return vulnerableDependencies;
    }

    public void addAttackLog(AttackLog attackLog) {
        add(attackLogs, attackLog);
    }

    public List<AttackLog> getAttackLogs() {
        return attackLogs;
    }

    public void addQueries(SQLQuery query) {
        // Only queries from the proxy are de-duplicated. One is skipped when a stored query has
        // the same non-null class name, the same line number and the same non-null SQL, so a
        // stored query with a null class name or null SQL never matches.
        if (query.isFromProxy()) {
            for (int i = 0; i < queries.size(); i++) {
                SQLQuery oquery = queries.get(i);
                if (oquery.getClassName() != null && oquery.getClassName().equals(query.getClassName())
                        && oquery.getLineNumber() == query.getLineNumber() && oquery.getSql() != null
                        && oquery.getSql().equals(query.getSql())) {
                    return;
                }
            }
        }
        add(queries, query);
    }

    private <T> void add(List<T> list, T element) {
        // At the limit, the last element is removed before appending, so the size stays at
        // MAX_SIZE and the first 199 entries are kept. For example, with 200 stored, adding a
        // 201st removes entry 200 and puts the new one in its place.
        if (list.size() >= MAX_SIZE) {
            list.remove(list.size() - 1);
        }
        list.add(element);
    }

    public List<SQLQuery> getSQLQueries() {
        return queries;
    }

    public boolean isStartPage() {
        return isStartPage;
    }

    public void setStartPage(boolean isStartPage) {
        this.isStartPage = isStartPage;
    }

    public Date getInitialRequestDate() {
        return initialRequestDate;
    }

    public void setInitialRequestDate(Date initialRequestDate) {
        this.initialRequestDate = initialRequestDate;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setShowLater(boolean show) {
        this.showLater = show;
    }

    public boolean isShowLater() {
        return showLater;
    }

    public void setStatusCode(int status) {
        this.statusCode = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Transient
    public DevtoolDataId getDevtoolDataId() {
        return devtoolDataId;
    }

    public void setDevtoolDataId(DevtoolDataId devtoolDataId) {
        this.devtoolDataId = devtoolDataId;
    }

    /**
     * Static and shared by all instances; callers get the live ConcurrentHashMap.
     */
    public static Map<String, List<VulnerableDependency>> getServerDependencies() {
        return serverDependencies;
    }

    public static Map<String, List<SourceCodeVulnerability>> getCodeVulnerabilities() {
        return codeVulnerabilities;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DevtoolData [");
        // These fields are final and set at declaration, so these null checks always pass.
        if (vulnerabilities != null) {
            builder.append("vulnerabilities=");
            builder.append(vulnerabilities);
            builder.append(", ");
        }
        if (vulnerableDependencies != null) {
            builder.append("vulnerableDependencies=");
            builder.append(vulnerableDependencies);
            builder.append(", ");
        }
        if (attackLogs != null) {
            builder.append("attackLogs=");
            builder.append(attackLogs);
            builder.append(", ");
        }
        if (queries != null) {
            builder.append("queries=");
            builder.append(queries);
            builder.append(", ");
        }
        if (validationInfo != null) {
            builder.append("validationInfo=");
            builder.append(validationInfo);
            builder.append(", ");
        }
        if (id != null) {
            builder.append("id=");
            builder.append(id);
            builder.append(", ");
        }
        builder.append("isStartPage=");
        builder.append(isStartPage);
        builder.append(", ");
        if (uri != null) {
            builder.append("uri=");
            builder.append(uri);
            builder.append(", ");
        }
        if (method != null) {
            builder.append("method=");
            builder.append(method);
            builder.append(", ");
        }
        if (initialRequestDate != null) {
            builder.append("initialRequestDate=");
            builder.append(initialRequestDate);
            builder.append(", ");
        }
        if (endRequestDate != null) {
            builder.append("endRequestDate=");
            builder.append(endRequestDate);
            builder.append(", ");
        }
        builder.append("isAjaxRequest=");
        builder.append(isAjaxRequest);
        // The showLater flag is printed under the label isRedirect.
        builder.append(", isRedirect=");
        builder.append(showLater);
        builder.append(", statusCode=");
        builder.append(statusCode);
        builder.append("]");
        return builder.toString();
    }

    /**
    * @deprecated use {@link #setShowLater(boolean)}
    */
    @Deprecated
    public void setRedirect(boolean redirect) {
        // Kept as an alias that writes the same showLater flag.
        setShowLater(redirect);
    }

    /**
    * @deprecated use {@link #isShowLater()}
    */
    @Deprecated
    public boolean isRedirect() {
        return isShowLater();
    }
}
