/*
 * Checks two discovery rules: how a request body type is flattened into property names, and which
 * protection an input parameter gets from its Java type. The nested classes are small beans shaped
 * to hit each case.
 */
package org.velriren.ee.commons.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.discovery.affordance.descriptor.AnnotableActionInputParameter;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.CustomizableActionParameterType;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.services.ProtectionType;
import org.velriren.services.SecureIdentifiable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

class DiscoveryRulesTest {

    public static class Line {
        public int getQty() { return 0; }
    }

    public static class Node {
        public Node getParent() { return null; }
        public List<Line> getLines() { return null; }
        @JsonIgnore
        public String getSecret() { return null; }
        @JsonProperty("node_id")
        public Long getNodeId() { return null; }
        public boolean isActive() { return false; }
    }

    enum Kind { A, B }

    public static class Account implements SecureIdentifiable<Long> {
        public Long getId() { return null; }
    }

    @Test
    void bodyPropertiesWalkBeansAndCollectionsSkippingIgnoredAndCycles() {
        List<String> names = new ArrayList<String>();
        for (InternalActionInputParameter p : HandlerSummary.findSubEntities(Node.class)) {
            names.add(p.getName());
        }
        // parent is left out, so the self-reference is not followed. lines gives both the list and
        // its element property lines[*].qty, secret is skipped, node_id uses the JSON name, and
        // active comes from the is-getter, all in alphabetical order.
        assertEquals(Arrays.asList("active", "lines", "lines[*].qty", "node_id"), names);
    }

    @Test
    void protectionFollowsType() {
        // Free text gets BLACKLIST, closed value sets such as an enum or Boolean get WHITELIST,
        // and a SecureIdentifiable type gets ENTITY.
        assertEquals(ProtectionType.BLACKLIST, protection(String.class));
        assertEquals(ProtectionType.WHITELIST, protection(Kind.class));
        assertEquals(ProtectionType.WHITELIST, protection(Boolean.class));
        assertEquals(ProtectionType.ENTITY, protection(Account.class));
    }

    private static ProtectionType protection(Class<?> type) {
        // Wraps the type in a parameter named v with the other two constructor arguments null, so
        // the type is the only input behind the protection.
        return new AnnotableActionInputParameter(new CustomizableActionParameterType("v", type), null, null).getProtectionType();
    }
}
