/*
 * Records one detected attack for reporting. All constructors funnel into the last one, which
 * packs the URL, both IPs and the user name into a RequestInfo, abbreviates the parameter value
 * through TaintedUtils and keeps the AttackLogSource list as given. The id, action, HTTP details
 * and additional-info map are filled in after construction: the id lazily on the first getId call,
 * and the details as a list that is turned into JSON on every read. Equality and hashing look only
 * at attack type, sources, parameter value and URL, so two logs of the same attack with different
 * times or ids compare equal.
 */
package org.velriren.ee.commons.app.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.HttpDetailsHolder;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.client.Vulnerabilities;

/**
 * Model that represents an attack
 *
 */
public class AttackLog implements Serializable, SecurityInfo, HttpDetails, HttpDetailsHolder {

    /**
     * Prefix for internal parameters
     */
    public static final String INTERNAL = "__";

    public static final String HASH = "HASH";
    public static final String REQUESTID = "REQUESTID";

    public static final String CALLER = "CALLER";

    private static final long serialVersionUID = -1129682193436453742L;

    /**
     * Not final: the constructors that take no id leave it null, and getId then sets it once.
     */
    private UUID id;

    private final Date dateTime;

    private final String attackType;

    private final String paramValue;

    private final String validationRuleName;

    private final Long vulnerabilityHash;

    /**
     * Set after construction through setActionTaken; it is null until then, and toString prints it
     * as null.
     */
    private ActionTaken action;

    private final RequestInfo info;

    /**
     * Null until setHttpDetails is called; getHttpDetails returns null in that state.
     */
    private List<HttpInfo> httpDetails;

    /**
     * Created on the first addAdditionalInfo call, so getAdditionalInfo returns null before then.
     */
    private Map<String, String> additionalInfo;

    /**
     * Kept exactly as passed in; the single-parameter constructors supply an immutable singleton
     * list. toString iterates it without a null check, so it must be non-null when toString runs.
     */
    private List<AttackLogSource> sources;

    /**
     * Use AttackLog(Date dateTime, String attackType, String url, String paramName,
     * String paramValue, String originalParamValue, VulnerabilityOriginType
     * vulnerabilityOriginType, String userIp, String serverIp, String userName, String
     * validationRuleName, Long vulnerabilityHash) instead.
     */
    @Deprecated // use non-deprecated version instead
    public AttackLog(Date dateTime, String attackType, String url, String paramName, String paramValue,
            String originalParamValue, String userIp, String serverIp, String userName,
            String validationRuleName, Long vulnerabilityHash) {
        // Delegates with the origin type fixed to PARAMETER and no id, so getId generates one
        // later.
        this(dateTime, attackType, url, paramValue, userIp, serverIp, userName, validationRuleName, vulnerabilityHash,
            Collections.singletonList(new AttackLogSource(VulnerabilityOriginType.PARAMETER, paramName, originalParamValue)));
    }

    public AttackLog(Date dateTime, String attackType, String url, String paramName, String paramValue,
            String originalParamValue, VulnerabilityOriginType vulnerabilityOriginType,
            String userIp, String serverIp, String userName, String validationRuleName,
            Long hash) {
        // Wraps the one parameter into a single-element source list and leaves the id null.
        this(null, dateTime, attackType, url, paramValue, userIp, serverIp,
            userName, validationRuleName, hash,
            Collections.singletonList(new AttackLogSource(vulnerabilityOriginType, paramName, originalParamValue)));
    }

    public AttackLog(Date dateTime, String attackType, String url,
        String paramValue, String userIp, String serverIp, String userName,
        String validationRuleName, Long vulnerabilityHash, List<AttackLogSource> sources) {

        // With a null id, a random UUID is assigned on the first getId call.
        this(null, dateTime, attackType, url, paramValue, userIp, serverIp,
                userName, validationRuleName, vulnerabilityHash, sources);
    }

    public AttackLog(UUID id, Date dateTime, String attackType, String url, String paramName, String paramValue,
            String originalParamValue, VulnerabilityOriginType vulnerabilityOriginType,
            String userIp, String serverIp, String userName, String validationRuleName,
            Long vulnerabilityHash) {

        // Uses the same single-source wrapping as above but keeps the caller's id.
        this(id, dateTime, attackType, url, paramValue, userIp, serverIp,
                userName, validationRuleName, vulnerabilityHash,
                Collections.singletonList(new AttackLogSource(vulnerabilityOriginType, paramName, originalParamValue)));
    }

    public AttackLog(UUID id, Date dateTime, String attackType, String url, String paramValue,
            String userIp, String serverIp, String userName, String validationRuleName,
            Long vulnerabilityHash, List<AttackLogSource> sources) {
        this.id = id;
        this.dateTime = dateTime;
        this.attackType = attackType;
        info = new RequestInfo(url, userIp, serverIp, userName);
        // Only this value goes through TaintedUtils; the original values inside the sources are
        // shortened separately by reduce in AttackLogSource.
        this.paramValue = TaintedUtils.abbreviateFormattedTainted(paramValue);
        this.validationRuleName = validationRuleName;
        this.vulnerabilityHash = vulnerabilityHash;
        this.sources = sources;
    }

    /**
     * Utility method for truncating strings that are too long (more than 10k)
     *
     * @param data input
     * @return Truncated output, if needed
     */
    public static String reduce(String data) {
        // The cut applies at 10,000 characters or more. A 10,000-character input becomes its first
        // 9,997 characters plus "...", which is 10,000 long again. A 9,999-character input or null
        // passes through unchanged.
        if (data != null && data.length() >= 10_000) {
            return data.substring(0, 9997) + "...";
        }
        return data;
    }

    /**
     * Synchronized so two threads calling this first at the same time see the same UUID;
     * JsonIgnore keeps the id out of Jackson output.
     */
    @JsonIgnore
    public synchronized UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public void setActionTaken(ActionTaken action) {
        this.action = action;
    }

    public ActionTaken getActionTaken() {
        return action;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getAttackType() {
        return attackType;
    }

    public String getUrl() {
        return info.url;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getUserIp() {
        return info.localIp;
    }

    public String getServerIp() {
        return info.remoteIp;
    }

    public String getUserName() {
        return info.userName;
    }

    public String getValidationRuleName() {
        return validationRuleName;
    }

    public Long getVulnerabilityHash() {
        return vulnerabilityHash;
    }

    @Override
    public String getHttpDetails() {
        // Serializes the stored list anew on each call rather than caching the string.
        return generateHttpDetails();
    }

    @Override
    public void setHttpDetails(List<HttpInfo> info) {
        httpDetails = info;
    }

    public List<AttackLogSource> getSources() {
        return sources;
    }

    private String generateHttpDetails() {
        if (httpDetails == null) {
            return null;
        }
        // A fresh mapper is created per call, so nothing is shared between calls.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The Java literal is a backslash followed by t, which is how JSON escapes a tab
            // character, so escaped tabs are dropped from the output text.
            return objectMapper.
                writeValueAsString(httpDetails).replace("\\t", "");
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only when serialization fails. It gives an empty string, unlike the null
        // returned when no details were set.
        return "";
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps the two consistent; date, id, rule
        // name, hash and action take no part.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attackType == null) ? 0 : attackType.hashCode());
        result = prime * result + ((sources == null) ? 0 : sources.hashCode());
        result = prime * result + ((paramValue == null) ? 0 : paramValue.hashCode());
        // info is created in every constructor, so only its url can be null here.
        result = prime * result + ((info.url == null) ? 0 : info.url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AttackLog other = (AttackLog) obj;
        if (attackType == null) {
            if (other.attackType != null) {
                return false;
            }
        } else if (!attackType.equals(other.attackType)) {
            return false;
        }
        if (sources == null) {
            if (other.sources != null) {
                return false;
            }
        } else if (!sources.equals(other.sources)) {
            return false;
        }
        if (paramValue == null) {
            if (other.paramValue != null) {
                return false;
            }
        } else if (!paramValue.equals(other.paramValue)) {
            return false;
        }
        if (info.url == null) {
            if (other.info.url != null) {
                return false;
            }
        } else if (!info.url.equals(other.info.url)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Attack [type=").append(getAttackType()).append(", url=").append(getUrl())
            .append(", paramValue=").append(getParamValue()).append(", validation rule=")
            .append(getValidationRuleName()).append(", actionTaken=").append(action);
        sb.append(", sources={");
        for (int i = 0; i < sources.size(); i++) {
            AttackLogSource source = sources.get(i);
            if (i > 0) {
                sb.append(" ; ");
            }
            // Each non-null field is written with a trailing ", ", and the last one is trimmed
            // below.
            if (source.getParamName() != null) {
                sb.append("paramName=");
                sb.append(source.getParamName());
                sb.append(", ");
            }
            if (source.getOriginalParamValue() != null) {
                sb.append("originalParamValue=");
                sb.append(source.getOriginalParamValue());
                sb.append(", ");
            }
            if (source.getParamType() != null) {
                sb.append("paramType=");
                sb.append(source.getParamType());
                sb.append(", ");
            }
            // Drops this source's last ", ". With only paramName set to "id", the text
            // "paramName=id, " becomes "paramName=id". A source with every field null adds
            // nothing, so the check sees "={" or "; " and trims nothing.
            if (", ".equals(sb.substring(sb.length() - 2))) {
                sb.setLength(sb.length() - 2);
            }
        }
        sb.append("}");
        // The hash is shown only when it is present.
        if (vulnerabilityHash != null) {
            sb.append(", vulnerabilityHash=").append(vulnerabilityHash);
        }
        sb.append(']');
        return sb.toString();
    }

    public enum ActionTaken {
        NOTIFY, BLOCK
    }

    public void addAdditionalInfo(String key, String value) {
        // A plain HashMap is created on first use; a repeated key replaces its earlier value.
        if (additionalInfo == null) {
            additionalInfo = new HashMap<>();
        }
        additionalInfo.put(key, value);
    }

    public Map<String, String> getAdditionalInfo() {
        return additionalInfo;
    }

    public static List<AttackLogSource> mapAttackSources(VulnerabilityOriginType type,
            List<? extends Vulnerabilities.AttackSource> info) {
        // Builds one source per item, in the input's order, all with the same origin type. An
        // empty input yields an empty list, and a null input throws. Each item's value becomes the
        // original value and is shortened by reduce.
        List<AttackLogSource> list = new ArrayList<>(info.size());
        for (Vulnerabilities.AttackSource item : info) {
            list.add(new AttackLogSource(type, item.getParamName(), item.getParamValue()));
        }
        return list;
    }
}
