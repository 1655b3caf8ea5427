/*
 * Embedded Jetty host that serves a small greeting servlet under /shop, with the agent filter
 * placed in front of every request. main builds the server, starts it, prints the URL with the
 * port actually bound, then blocks in join. server only wires the context and does not start it,
 * so a caller can choose when to start; port reads the bound port back from the first connector.
 */
package org.velriren.ee.commons.servlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example host (README): embedded Jetty 9.4 on 127.0.0.1 serving one plain app servlet at
 * {@code /shop} behind the agent filter. Port from {@code -Dport} (default 8080).
 */
public class JettyExample {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads the "port" system property and falls back to 8080; with port 0
        // Jetty picks a free port, and port() reports the real one.
        Server server = server(Integer.getInteger("port", 8080));
        server.start();
        System.out.println("Example app: http://127.0.0.1:" + port(server) + "/shop/ (type help for the agent's commands)");
        server.join();
    }

    static Server server(int port) {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/shop");
        // The filter is mapped to every path for REQUEST dispatches only, so forwards and includes
        // inside the app do not pass through it a second time.
        context.addFilter(AgentFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(HelloServlet.class, "/*");
        server.setHandler(context);
        return server;
    }

    static int port(Server server) {
        // Assumes the first connector is a ServerConnector; getLocalPort gives the bound port only
        // once the server has started.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * The application: greets the name given as parameter.
     */
    public static class HelloServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String name = req.getParameter("name");
            resp.setContentType("text/html");
            // A missing "name" parameter gives "Hello world"; otherwise the parameter text is
            // printed as given.
            resp.getWriter().print("<html><body>Hello " + (name == null ? "world" : name) + "</body></html>");
        }
    }
}
