package org.velriren.ee.commons.analyzers.http;

/**
 * Mechanism for protecting against CSRF attacks
 */
public enum CSRFPolicy {

    /**
     * Whitelist approach
     */
    WHITELIST("whitelist"),
    /**
     * Token approach
     */
    TOKEN("token"),
    /**
     * Token approach for same domain requests and whitelist for inter domain requests.
     */
    TOKEN_WHITELIST("token_whitelist");

    public final String policy;

    private CSRFPolicy(String policy) {
        this.policy = policy;
    }
    
    /**
     * Matches the lower-case policy string, not the enum name, and is case-sensitive. For example,
     * "token_whitelist" gives TOKEN_WHITELIST. Null or unknown values throw
     * IllegalArgumentException.
     */
    public static CSRFPolicy policyOf(String policy) {
        for (CSRFPolicy item : values()) {
            if (item.policy.equals(policy)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No policy of type " + policy + " found");
    }

}
