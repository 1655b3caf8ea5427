/*
 * Holds what is known about one whitelist payload: the access types seen for it and the most
 * recent check result. toString and parse convert it to and from the text form
 * "payload;TYPE1,TYPE2;lastResult". equals, hashCode and compareTo all depend on the payload
 * alone. The nested Type enum lists the access kinds and maps a vulnerability type to the access
 * kinds it covers.
 */
package org.velriren.ee.commons.analyzers.info;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.velriren.ee.commons.threat.VulnerabilityType;

public class AssistedWhitelistRuleInfo implements Comparable<AssistedWhitelistRuleInfo> {

    String payload;

    @JsonIgnore
    String topPrivateDomain;

    /**
     * A TreeSet keeps the types in enum declaration order, so toString always lists them in the
     * same order.
     */
    Set<Type> types = new TreeSet<>();

    boolean lastResult;

    public String getPayload() {
        return payload;
    }

    public void setPayload(final String payload) {
        this.payload = payload;
    }

    @JsonIgnore
    @Deprecated
    public String getDomain() {
        return getPayload();
    }

    @JsonIgnore
    @Deprecated
    public void setDomain(final String domain) {
        setPayload(domain);
    }

    public String getTopPrivateDomain() {
        return topPrivateDomain;
    }

    public void setTopPrivateDomain(final String topPrivateDomain) {
        this.topPrivateDomain = topPrivateDomain;
    }

    public Set<Type> getTypes() {
        return types;
    }

    public void setTypes(final Set<Type> types) {
        this.types = types;
    }

    public boolean isLastResult() {
        return lastResult;
    }

    public void setLastResult(final boolean lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * Parses the format written by {@link #toString()}: payload;type1,type2;lastResult
     */
    public static AssistedWhitelistRuleInfo parse(final String data) {
        // Fields are split on ';', so a payload that contains ';' does not round-trip. For
        // example, "a.b;AJAX,SCRIPT;true" gives payload "a.b", types AJAX and SCRIPT, and
        // lastResult true.
        String[] parsed = data.split(";");
        AssistedWhitelistRuleInfo info = new AssistedWhitelistRuleInfo();
        info.payload = parsed[0];

        String[] typesString = parsed[1].split(",");
        for (String string : typesString) {
            // Type.valueOf throws IllegalArgumentException for any name that is not an enum
            // constant.
            info.types.add(Type.valueOf(string));
        }

        // Any text other than "true", ignoring case, yields false.
        info.lastResult = Boolean.parseBoolean(parsed[2]);
        return info;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(payload).append(';');
        boolean first = true;
        for (Type type : types) {
            if (!first) {
                sb.append(',');
            }
            sb.append(type);
            first = false;
        }
        sb.append(';').append(lastResult);
        return sb.toString();
    }

    public boolean addInfo(final Type type, final boolean result) {
        // Reports whether anything changed. With types {AJAX} and lastResult false, addInfo(AJAX,
        // true) adds nothing but flips the result, so it returns true; repeating the same call
        // returns false.
        boolean change = this.types.add(type);
        change |= result != this.lastResult;
        this.lastResult = result;
        return change;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the payload alone, matching equals, so infos with the same payload but different
        // types count as one element in hash-based sets.
        result = prime * result + (payload == null ? 0 : payload.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AssistedWhitelistRuleInfo other = (AssistedWhitelistRuleInfo) obj;
        if (payload == null) {
            if (other.payload != null) {
                return false;
            }
        } else if (!payload.equals(other.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final AssistedWhitelistRuleInfo o) {
        // Orders by payload text only, consistent with equals.
        return payload.compareTo(o.payload);
    }

    public enum Type {
        AJAX(true), IFRAME(true), SCRIPT(true), CSS(true), LINK(false), FORM(false), IMAGE(true), EXEC(true), SOCKET(
                true);

        /**
         * False only for LINK and FORM; all other types are true.
         */
        boolean executed;

        private Type(final boolean executed) {
            this.executed = executed;
        }

        public boolean isExecuted() {
            return executed;
        }

        public static Set<Type> getAccessTypes(final VulnerabilityType type) {
            switch (type) {
                case INSECURE_CLIENT_DOMAIN:
                    // Client-domain checks cover every type except EXEC and SOCKET. This set is a
                    // mutable HashSet, unlike the singleton and empty sets returned below.
                    return new HashSet<>(Arrays.asList(AJAX, IFRAME, SCRIPT, CSS, LINK, FORM, IMAGE));
                case UNVALIDATED_REDIRECT:
                case SSRF:
                    return Collections.singleton(LINK);
                case CSRF:
                    return Collections.singleton(FORM);
                case ARBITRARY_CODE_EXECUTION:
                    return Collections.singleton(EXEC);
                case ARBITRARY_SOCKET_CONNECTION:
                    return Collections.singleton(SOCKET);
                default:
                    return Collections.emptySet();
            }
        }
    }
}
