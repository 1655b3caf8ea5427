/*
 * Gives static access to the current Context, the shared data-flow holder and the
 * blocking-exception state, with each accessor reading from one of these two sources. Readers use
 * getInfo, while setters write through getInternalInfo, which skips the holder's checks. The
 * data-flow holder is one static field for all callers: setThreadLocalDataFlow replaces it, and
 * resetDataFlowHolder then wraps or unwraps it in a DebuggingLocalDataFlowHolder according to
 * LOG_CALLS. Whether a filter already ran is tracked both in the Context and as an attribute on
 * the request. Class initialisation registers the throughput strategy as a service.
 */
package org.velriren.ee.commons.app;

import java.util.List;

import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.agent.services.dataflow.DebuggingLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedRange;
import org.velriren.ee.commons.agent.services.dataflow.ThreadLocalDataFlow;
import org.velriren.ee.commons.agent.throughtput.FilterExecutionStrategyServiceImpl;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.AttributesSource;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Static class that provides access to context information for the current thread.
 */
public class ContextHolder {

    /**
     * Attribute key placed on the request itself, so isFilterExecuted can find a filtered request
     * from its attributes and not only from the context flag.
     */
    private static final String
            IS_FILTERED_ATTR = ContextHolder.class.getName() + ".REQUEST_FILTERED";

    /**
     * Resolved once at class load, and getWorkingMode always returns this value.
     */
    private static final WorkingMode mode = WorkingMode.valueOf();

    /**
     * Static rather than per-caller, so replacing it affects every user; starts as EMPTY, which
     * resetDataFlowHolder never wraps.
     */
    private static LocalDataFlowHolder dataFlowHolder = SharedLocalDataFlowHolder.EMPTY;
    /**
     * The same instance is registered as the service and consulted by isFilterExecuted, so both
     * see one set of decisions.
     */
    private static FilterExecutionStrategyServiceImpl strategy = new FilterExecutionStrategyServiceImpl();

    /**
     * Read once into a final field, so whether blocking exceptions are stored and rethrown is
     * fixed for the life of the class.
     */
    private static final boolean
            BLOCK_WITH_HDIV_PAGE = ConfigProperty.BLOCK_WITH_HDIV_PAGE.isEnabled();

    static final LocalContextHolder holder = new PureThreadLocalContextHolder();

    static {
        // Static initialisers run in textual order, so strategy is already assigned when this
        // runs.
        registerService();
    }

    /**
     * Register {@link FilterExecutionStrategyService} implementation to be used by the agent.
     */
    public static void registerService() {
        // Any failure to get the registry or register is swallowed, so class initialisation still
        // succeeds, just without the service.
        try {
            ServiceRegistryFactory.get().registerService(FilterExecutionStrategyService.class, strategy);
        } catch (Exception ignored) {}
    }

    /**
     * Get complete information about current context.
     * @return context instance.
     */
    public static Context getInfo() {
        return holder.get();
    }

    /**
     * Updates the internal values. Returns existed values.
     */
    public static ContextData updateData(final ContextData value) {
        // Java evaluates arguments left to right, so the data flow is updated before the context;
        // the constructor keeps a new Context built from what holder.update returns.
        return new ContextData(
                dataFlowHolder.update(value.dataFlow),
                holder.update(value.context)
        );
    }

    /**
     * Use for direct update of data. No safety checks are applied.
     */
    static Context getInternalInfo() {
        return holder.internalGet();
    }

    public static void setCallerInfo(long locationId) {
        getInternalInfo().callerSpot = locationId;
    }

    public static long getCallerInfo() {
        return getInfo().callerSpot;
    }

    public static Application getApplication() {
        return getInfo().application;
    }

    public static HttpRequest getHttpRequest() {
        return getInfo().request;
    }

    public static HttpResponse getHttpResponse() {
        return getInfo().response;
    }

    /**
     * The Boolean is stored as given, null and false included; only true also marks the request,
     * and nothing here removes that mark, so a later false still leaves isFilterExecuted able to
     * return true through the attribute.
     */
    public static void setFilterExecuted(final HttpRequest request, Boolean isFilterExecuted) {
        getInfo().isFilterExecuted = isFilterExecuted;
        if (isFilterExecuted != null && isFilterExecuted) {
            AttributesSource attributes = getRequestAttributes(request);
            if (attributes != null) {
                attributes.setAttribute(IS_FILTERED_ATTR, true);
            }
        }
    }

    /**
     * Checks in order: a true context flag, then the strategy (a request it skips is marked on the
     * request and counts as filtered), then the request attribute.
     */
    public static boolean isFilterExecuted(HttpRequest request) {
        Boolean executed = getInfo().isFilterExecuted;
        if (executed != null && executed) {
            return true;
        }

        if (!strategy.shouldExecute(request)) {
            request.setFilterExecuted(Boolean.TRUE);
            return true;
        }

        AttributesSource attributes = getRequestAttributes(request);
        return attributes != null && attributes.hasAttribute(IS_FILTERED_ATTR);
    }

    private static AttributesSource getRequestAttributes(final HttpRequest request) {
        // Requests that do not implement AttributesSource give null, leaving only the context flag
        // for both checks.
        return request instanceof AttributesSource ? (AttributesSource) request : null;
    }

    public static WorkingMode getWorkingMode() {
        return mode;
    }

    public static DevtoolData getDevtoolData() {
        return getInfo().devtoolData;
    }

    public static void setDevtoolData(final DevtoolData value) {
        getInternalInfo().devtoolData = value;
    }

    @Deprecated
    public static ThreadLocalDataFlow getThreadLocalDataFlow() {
        LocalDataFlow localDataFlow = dataFlowHolder.getLocalDataFlow();
        return localDataFlow instanceof ThreadLocalDataFlow
                ? ((ThreadLocalDataFlow) localDataFlow)
                : null;
    }

    /**
     * Returns Local Data Flow. Method is only for internal types. For the external usage use {@link #getDataFlowProxy()}.
     */
    public static LocalDataFlow getLocalDataFlow() {
        return dataFlowHolder.getLocalDataFlow();
    }

    public static TaintedObjects getTaintedObjects() {
        return dataFlowHolder.getTaintedObjects();
    }

    public static LocalDataFlowHolder getInternalHolder() {
        // Unwraps a single debugging layer, so callers get the underlying holder whatever
        // LOG_CALLS says.
        return dataFlowHolder instanceof DebuggingLocalDataFlowHolder
                ? ((DebuggingLocalDataFlowHolder) dataFlowHolder).getInternalHolder()
                : dataFlowHolder;
    }

    public static DataflowProxy getDataFlowProxy() {
        return getLocalDataFlow();
    }

    public static void clearLocalDataFlow() {
        // Also drops the context's cached data, so getCachedData misses after this.
        dataFlowHolder.clearLocalDataFlow();
        getInternalInfo().cachedData = null;
    }

    /**
     * The returned holder can differ from the argument: with LOG_CALLS not "NONE", passing a plain
     * holder h returns a DebuggingLocalDataFlowHolder around h.
     */
    public static LocalDataFlowHolder setThreadLocalDataFlow(final LocalDataFlowHolder tldf) {
        dataFlowHolder = tldf;

        resetDataFlowHolder();

        return dataFlowHolder;
    }

    static void resetDataFlowHolder() {
        // EMPTY is kept as is so identity checks against it keep working.
        if (dataFlowHolder == SharedLocalDataFlowHolder.EMPTY) {
            return;
        }

        // Any LOG_CALLS value other than "NONE" turns wrapping on; the instanceof check stops
        // repeated calls from nesting wrappers.
        if (!ConfigProperty.LOG_CALLS.isEqualTo("NONE")) {
            if (!(dataFlowHolder instanceof DebuggingLocalDataFlowHolder)) {
                dataFlowHolder = new DebuggingLocalDataFlowHolder(dataFlowHolder);
            }
        }
        // Translate to original
        else {
            if (dataFlowHolder instanceof DebuggingLocalDataFlowHolder) {
                dataFlowHolder = ((DebuggingLocalDataFlowHolder) dataFlowHolder).getInternalHolder();
            }
        }
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public static <T> T getCachedData(final Object target) {
        // The unchecked cast only surfaces where the caller uses the result as T, so a wrong type
        // fails there with ClassCastException.
        return getInfo().getCacheData(target);
    }

    @Deprecated
    public static void putCachedData(final Object target, final Object value) {
        getInternalInfo().putCacheData(target, value);
    }

    public static AttackBlocked blockingException(final String detected, final TaintedInfo<?> info) {

        // BLOCK_WITH_ERROR is checked on every call, unlike the cached page flag; a null info
        // gives a null detail string.
        AttackBlocked exception = (
                ConfigProperty.BLOCK_WITH_ERROR.isEnabled()
                        ? new AttackBlockedError(detected, serializeTainted(info))
                        : new AttackBlockedException(detected, serializeTainted(info))
        );

        // Stored only when the page flag is on so that rethrowBlockingExceptionIfExisted can raise
        // it later; it is returned either way for the caller to throw.
        if (BLOCK_WITH_HDIV_PAGE) {
            getInternalInfo().exception = exception;
        }

        return exception;
    }

    public static void clearBlockingException() {
        if (BLOCK_WITH_HDIV_PAGE) {
            getInfo().exception = null;
        }
    }

    public static void rethrowBlockingExceptionIfExisted() {
        if (BLOCK_WITH_HDIV_PAGE) {
            // Read before clearing, so the stored exception is handed to throwAttack only once.
            AttackBlocked t = getInfo().exception;
            clearBlockingException();

            AttackBlockedException.throwAttack(t);
        }
    }

    private static String serializeTaintedRanges(final List<TaintedRange> infoRanges) {
        if (infoRanges.size() == 1) {
            TaintedRange range = infoRanges.get(0);
            return range.getParameterName() + "@@@" + range.getParameterValue();
        }

        StringBuilder builder = new StringBuilder();

        for (TaintedRange range : infoRanges) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(range.getParameterName()).append("@@@").append(range.getParameterValue());
        }
        return builder.toString();
    }

    private static String serializeTainted(final TaintedInfo<?> info) {
        if (info == null) {
            return null;
        }

        return serializeTaintedRanges(info.getRanges());
    }

    /**
     * Pairs a data flow with a copied Context; its private fields are read directly by updateData
     * in the enclosing class.
     */
    public static class ContextData {

        private final LocalDataFlow dataFlow;
        private final Context context;

        public ContextData(LocalDataFlow dataFlow, Context context) {
            this.dataFlow = dataFlow;
            this.context = new Context(context);
        }
    }
}
