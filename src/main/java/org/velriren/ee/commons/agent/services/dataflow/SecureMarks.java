/*
 * The one predefined SecureMark kind, stored in a TaintedRange's mark set.
 */
package org.velriren.ee.commons.agent.services.dataflow;

public enum SecureMarks implements SecureMark {

    /**
     * The value was validated as a safe ORDER BY item.
     */
    SQL_OB

}
