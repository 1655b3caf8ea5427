/*
 * Checks that an application's error page is kept in the ERROR_PAGES property. The property holds
 * "app;page" entries separated by ":", so setting or clearing a page rewrites it.
 */
package org.velriren.ee.commons.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.config.ConfigProperty;

class ApplicationsTest {

    @Test
    void errorPagesFollowTheProperty() {
        Application app = Applications.getApplication("errshop");
        try {
            // Closing the handle at once puts the previous value back, so errshop starts with no
            // error page.
            ConfigProperty.ERROR_PAGES.setValueForRecover("errshop;/error.jsp:other;/e").close();
            assertNull(app.getErrorPage());
            app.setErrorPage("/error.jsp");
            assertEquals("/error.jsp", app.getErrorPage());
            // After the set, the property holds only errshop's entry, because the "other" entry
            // went away when the old value was restored.
            assertEquals("errshop;/error.jsp", ConfigProperty.ERROR_PAGES.getValue());
            app.setErrorPage(null);
            assertNull(app.getErrorPage());
        } finally {
            // Removes the application from the shared registry so other tests do not see it.
            Applications.removeApplication("errshop");
        }
    }
}
