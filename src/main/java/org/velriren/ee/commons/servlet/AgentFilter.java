/*
 * doFilter passes non-HTTP traffic straight down the chain and sends HTTP requests through
 * Pipeline. Pipeline's overrides make HdivFilter's protected registerServices, init, filter and
 * destroy callable from this class. Failures come back as a rejected promise and are rethrown as
 * ServletException where possible.
 */
package org.velriren.ee.commons.servlet;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.velriren.ee.commons.analyzers.http.BaseToolbarHandler;
import org.velriren.ee.commons.analyzers.http.FilterException;
import org.velriren.ee.commons.analyzers.http.HdivFilter;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.function.Promise;

/**
 * The agent in a web application, as a javax.servlet filter ({@code ServerType.Filter.JAVAX_SERVLET}).
 * init runs the bootstrap, which registers the agent's services, and only then builds the request
 * pipeline, since HdivFilter reads those services when it is built.
 */
public class AgentFilter implements Filter {

    /**
     * Set in init, which the container calls before doFilter and destroy.
     */
    private Pipeline pipeline;

    @Override
    public void init(FilterConfig config) {
        AgentBootstrap.start();
        pipeline = new Pipeline();
        pipeline.start(config.getServletContext().getContextPath());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }
        // Collects a rejection from the pipeline's promise; throwIfNeeded then rethrows it on the
        // request thread.
        HdivFilter.ExceptionAwarePromise errors = new HdivFilter.ExceptionAwarePromise();
        try {
            pipeline.run(new ServletFilterContext((HttpServletRequest) request, (HttpServletResponse) response, chain)).error(errors);
            errors.throwIfNeeded();
        } catch (FilterException e) {
            throw new ServletException(e);
        } catch (UndeclaredThrowableException e) {
            if (e.getCause() instanceof ServletException) {
                throw (ServletException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public void destroy() {
        pipeline.destroy();
    }

    static class Pipeline extends HdivFilter<BaseToolbarHandler, ServletFilterContext> {

        void start(String contextPath) {
            // Services are registered before init, which needs them.
            registerServices();
            init(contextPath);
            // A root context has an empty path, which is logged as "/".
            Logger.getLogger("AgentFilter").log(Level.INFO, "Agent filter started for " + (contextPath.isEmpty() ? "/" : contextPath));
        }

        Promise<Void> run(ServletFilterContext context) throws IOException, FilterException {
            return filter(context);
        }

        @Override
        protected void destroy() {
            // Redeclared in this package so AgentFilter can call it, since HdivFilter's protected
            // destroy is not reachable from a non-subclass in another package.
            super.destroy();
        }

        @Override
        protected BaseToolbarHandler doCreateToolbarController(Application app) {
            // Every application gets a plain BaseToolbarHandler.
            return new BaseToolbarHandler(app);
        }
    }
}
