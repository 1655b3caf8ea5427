/*
 * Holds the state of one filtered request, configured through fluent setters that return the
 * self-type C. The expected order is to set the request first, then the application and analyzers.
 * After that, start opens a transaction and creates the controller, and the onRequestStart,
 * onResponseEnd and onResponseError hooks drive the controller. Finally, end closes the
 * transaction and clears thread-bound state. restop and restart pause and resume the transaction
 * across a suspension. The instance is its own Function and Runnable, so doFilter and doEnd hand
 * it out as callbacks. The data flow and the on-demand toolbar flag are static and shared by every
 * context.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Date;
import java.util.List;

import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.dataflow.EmptyTaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.RequestIdProcessor;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.app.TransactionManager;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.DevtoolDataId;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Promise;

public abstract class FilterContext<Rq extends HttpRequest, Rs extends HttpResponse, C extends FilterContext<Rq, Rs, C>>
        implements Function<Void, Promise<Void>>, Runnable, CommonFilterContext {

    /**
     * Null means data-flow tracking is off, in which case analyzers installs empty tainted
     * objects.
     */
    private static DataFlow dataFlow;
    private static boolean invalidOnDemand;
    protected Rq request;
    protected Rs response;
    
    boolean toolbarEnabled;
    private boolean toolbarPreparedIfNeeded;
    protected Application app;
    Analyzers analyzers;
    private boolean analyzerRequest;
    protected boolean shouldResponseBeCached;
    private boolean contentRequired;
    protected TaintedObjects taintedObjects;
    private LocalDataFlow localDataFlow;
    private boolean internalRequest;
    protected Transaction t;
    protected AnalyzersController controller;
    private DevtoolData devtoolData;

    static {
        // The flag is re-read from configuration each time the property changes, so every context
        // sees the current value.
        ConfigProperty.TOOLBAR_ENABLED_ON_DEMAND.bind(v -> invalidOnDemand = ConfigProperty.TOOLBAR_ENABLED_ON_DEMAND.isEnabled());
    }
    
    /**
     * Filter application. Should be called before next
     */
    final C app(Application app) {
        // setApp reads request.getContextPath, so request must be set before app.
        setApp(app);
        return (C)this;
    }
    
    protected final void setApp(Application app) {
        this.app = app;
        // The context path is filled only while unset, so the first request seen for an
        // application fixes it.
        if (app != null && app.getContextPath() == null) {
            app.setContextPath(request.getContextPath());
        }
    }
    
    /**
     * Custom analyzers defined by user
     */
    public final C analyzers(Analyzers analyzers) {
        this.analyzers = analyzers;
        return (C)this;
    }

    protected final C request(Rq request) {
        this.request = request;
        return (C)this;
    }

    public final C response(Rs response) {
        this.response = response;
        return (C)this;
    }

    public final C shouldResponseBeCached(boolean shouldResponseBeCached) {
        this.shouldResponseBeCached = shouldResponseBeCached;
        return (C)this;
    }

    /**
     * Tells if it is required to cache the result of the requested resource (toolbar)
     * 
     * @param contentRequired
     *            True or false
     */
    public final C contentRequired(boolean contentRequired) {
        // Also marks the request as already filtered.
        setFilterExecuted(Boolean.TRUE);
        this.contentRequired = contentRequired;
        return (C)this;
    }
    
    /**
     * Overrides any earlier shouldResponseBeCached call, since caching follows the toolbar state.
     */
    protected void toolbarEnabled(boolean toolbarEnabled) {
        this.toolbarEnabled = toolbarEnabled;
        // the response is cached when the toolbar is enabled
        shouldResponseBeCached = toolbarEnabled;
    }

    /**
     * Creates a filter transaction associated to application
     */
    protected Transaction getTransaction() {
        return getTransaction(prepareToolbarIfNeeded());
    }
    
    /**
     * The decision is memoised per context. Example: toolbar enabled and on-demand mode on, but no
     * toolbar cookie, gives false, which also turns response caching off.
     */
    protected final boolean prepareToolbarIfNeeded() {
        if (toolbarPreparedIfNeeded) {
            return toolbarEnabled;
        }
        ToolbarHandler toolbar = getToolbar();
        final boolean toolBarIsEnabled = toolbar != null && toolbar.isEnabled() && !invalidOnDemand(request);
        toolbarEnabled(toolBarIsEnabled);
        toolbarPreparedIfNeeded = true;
        return toolBarIsEnabled;
    }
    
    protected Transaction getTransaction(boolean devtool) {
        // Requesting devtool data creates a fresh DevtoolData on each call, replacing the field.
        return TransactionManager.filterTransaction(app, request, response, devtool ? devtoolData() : null);
    }

    protected void setFilterExecuted(Boolean value) {
        request.setFilterExecuted(value);
    }
    
    /**
     * The local data flow saved here is what restart reinstalls after a pause.
     */
    public C analyzers(List<HttpAnalyzer> httpAnalyzers) {
        // Get the global data flow instance if it exists
        if (dataFlow != null) {
            final LocalDataFlowHolder t = dataFlow.getLocalDataFlow();
            localDataFlow = t.getLocalDataFlow();
            taintedObjects = t.getTaintedObjects();
            // Detailed tainting is switched on only for requests where ID propagation is active.
            if (taintedObjects != null && RequestIdProcessor.PROPAGATION.isActive(request)) {
                taintedObjects.withDetails();
            }
        } else {
            taintedObjects = new EmptyTaintedObjects();
        }
        request.setAnalyzers(httpAnalyzers);
        return (C) this;
    }
    
    /**
     * Returns its argument so the call can be used directly inside a condition.
     */
    boolean internalRequest(boolean internalRequest) {
        this.internalRequest = internalRequest;
        return internalRequest;
    }

    /**
     * @return the request
     */
    public final Rq getRequest() {
        return request;
    }

    /**
     * @return the response
     */
    public final Rs getResponse() {
        return response;
    }

    /**
     * @return the app
     */
    public final Application getApplication() {
        return app;
    }

    public final <T extends ToolbarHandler> T getToolbar() {
        // Unchecked cast; requires the application to be set.
        return (T) app.getToolbar();
    }

    /**
     * @return the toolbarEnabled
     */
    public final boolean isToolbarEnabled() {
        return toolbarEnabled;
    }

    /**
     * @return the contentRequired
     */
    public final boolean isContentRequired() {
        return contentRequired;
    }

    /**
     * @return the internalRequest
     */
    public final boolean isInternalRequest() {
        return internalRequest;
    }

    public final boolean isFilterExecuted() {
        // Reads the executed flag through ContextHolder rather than from a field of this object.
        return ContextHolder.isFilterExecuted(request);
    }

    void analyzerRequest() {
        this.analyzerRequest = true;
    }

    protected abstract AnalyzersController createController();


    public abstract Promise<Void> next();
    
    @Override
    public final Promise<Void> apply(Void t) {
        return next();
    }

    public final Function<Void, Promise<Void>> doFilter() {
        return this;
    }

    /**
     * Creates a ResponseContent object associated to response
     * 
     * @return ResponseContent object
     */
    public final ResponseContent buildResponse() {
        return new ResponseContentImpl(response);
    }

    /**
     * Does nothing unless start created a transaction. Afterwards app is null, so a later restart
     * has no effect.
     */
    public void end() {
        if (t != null) {
            // dump tainted info only for non-analyzer requests
            if (!analyzerRequest && HdivFilter.logger.isDebugEnabled()) {
                HdivFilter.logger.debug(TaintedUtils.dumpTaintedInfo(request.getUri()+" ["+request.getMethod()+"]"));
            }
            t.close();
            app = null;
            internalStop();
        }
    }

    /**
     * Uses the devtool data only if an earlier devtoolData call created it; otherwise it passes
     * null.
     */
    Transaction helperTransaction() {
        return TransactionManager.transaction(app, request, devtoolData);
    }

    /**
     * The transaction is opened before the controller is created, and the toolbar decision is made
     * here.
     */
    public void start() {
        t = getTransaction();
        controller = createController();
    }
    
    final boolean invalidOnDemand(HttpRequest request) {
        // With on-demand mode on, a request lacking the "HdivToolbarCookie" cookie is excluded
        // from the toolbar.
        return invalidOnDemand && !request.getCookies().containsKey("HdivToolbarCookie");
    }

    // start/stop support
    
    public final void restart() {
        // Resumes only while both an application and a transaction exist.
        if (app != null && t != null) {
            t.resume();
            // Restore localDataFlow for reuse on next filter
            if (dataFlow != null) {
                dataFlow.setLocalDataFlow(localDataFlow);
            }
        }
    }


    /**
     * Pausing also clears the blocking exception, the local data flow and the executed flag held
     * for the current thread.
     */
    public final void restop() {
        if (t != null) {
            t.pause();
            internalStop();
        }
    }
    
    private final void internalStop() {
        ContextHolder.clearBlockingException();
        ContextHolder.clearLocalDataFlow();
        setFilterExecuted(null);
    }

    public final Context getContext() {
        if (t != null) {
            return t.getContext();
        }
        return ContextHolder.getInfo();
    }

    static void setDataFlow(DataFlow dataFlow) {
        FilterContext.dataFlow = dataFlow;
    }
    
    // request state changes
    
    void onRequestStart() {
        // Requires start to have run first, since controller is created there.
        controller.onRequestStart();
    }
    
    ResponseContent onResponseEnd() {
        return controller.processResponseEnd();
    }
    
    boolean onResponseError(Throwable e) {
        if (controller != null) {
            // controller is only set once start() has been called
            return controller.processResponseError(e);
        }
        HdivFilter.logger.error("Error processing responseError, no controller", e);
        return false;
    }

    public final Runnable doEnd() {
        return this;
    }

    @Override
    public final void run() {
        // Lets doEnd be passed wherever a Runnable end-of-request callback is expected.
        end();
    }

    /**
     * Records the current time, URI, method and an identifier derived from the request.
     */
    protected DevtoolData devtoolData() {
        this.devtoolData = new DevtoolData();
        devtoolData.setInitialRequestDate(new Date());
        devtoolData.setUri(request.getUri());
        devtoolData.setMethod(request.getMethod());
        devtoolData.setDevtoolDataId(DevtoolDataId.createFromRequest(request));
        return this.devtoolData;
    }

    @Override
    public DevtoolData getDevtoolData() {
        return this.devtoolData;
    }
    
}
