/*
 * Names session attributes. Each constant builds SessionAttribute objects named from a fixed
 * prefix, the constant name, an underscore and a postfix, and each attribute stays bound to the
 * constant that made it.
 */
package org.velriren.ee.commons.analyzers;

public enum Session {

    DIGGEST, TOOLBAR, CSRF_TOKEN;

    public SessionAttribute toAttribute() {
        // An empty postfix still leaves the name ending in an underscore.
        return toAttribute("");
    }

    public SessionAttribute toAttribute(final String postfix) {
        return new SessionAttribute("HDIV_" + name() + "_" + postfix);
    }

    public class SessionAttribute {
        String name;

        /**
         * Private, so only toAttribute creates attributes.
         */
        private SessionAttribute(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Session toSession() {
            // The enclosing constant; splitting the name fails for constants containing '_'
            return Session.this;
        }
    }

}
