// Stand-in for the outside licensing server (not part of the product): a loopback HTTP server that
// refuses every licence request. Every path answers 403 with the header "hdivMsg" and a JSON error;
// it never answers 200 and never hands out a licence. Each request line is printed.
// Start: java stubs/LicensingServer.java [port]   (or -Dlicensing.port=P; 0 or none = any free port)
// Point the agent at it over http: -Dhdiv.licensing.url=http://127.0.0.1:P (online licences) or
// -Dhdiv.console.url=http://127.0.0.1:P/console (console first).
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicensingServer {

    static final String MESSAGE = "License refused by stand-in";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Accept="
                    + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = "{\"error\":\"license refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("hdivMsg", MESSAGE);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("licensing.port", 0);
        HttpServer server = start(port);
        System.out.println("Licensing server stand-in (always refuses) on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
