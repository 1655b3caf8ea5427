package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.services.InfoPipeline;

/**
 * Handles the projection of the Toolbar and displaying of data gathered from the controller
 */
public interface ToolbarHandler extends InfoPipeline {

    public boolean isEnabled();

    /**
     * This toggles the handler at runtime, and isEnabled reports the last value set.
     */
    public void setEnabled(boolean enabled);

    /**
     * Checks if the specified request is targeted at the toolbar
     *
     * @param uriWithoutContext the uri without the context
     * @param request           the current request
     * @param response          the current response
     * @return {@code true} if the specified request is targeted at the toolbar
     * @throws IOException if an I/O error occurs
     */
    boolean isToolBarRequest(String uriWithoutContext, HttpRequest request, HttpResponse response) throws IOException;

    /**
     * Modifies the body of the response and appends the information to display in the Toolbar.
     *
     * @param response the wrapped response
     * @param fcontext the common filter context
     */
    void processDevToolResponse(ResponseContent response, CommonFilterContext fcontext);

    /**
     * Adds the toolbar to the given response content. The final modifier on an interface parameter
     * does not bind implementations.
     */
    void appendToolbar(final ResponseContent responseContent, CommonFilterContext fcontext);

    /**
     * Saves the dev tool data in the in-memory repository.
     *
     * @param fcontext the common filter context
     */
    void saveDevToolDataInMemoryRepository(CommonFilterContext fcontext);
}
