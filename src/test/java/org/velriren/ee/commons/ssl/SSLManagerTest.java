/*
 * Checks that SSLManager refuses a self-signed certificate by default, and accepts it once a host
 * pattern disables validation. It also checks that the installed manager covers plain
 * HttpsURLConnections, and that the console certificate setting applies only to the configured
 * console address. A loopback HTTPS server with a one-day keystore generated by the JDK's keytool
 * answers every path with "200 ok". SSLManager.INSTANCE and system properties are global, so the
 * finally block clears the properties, re-initializes the manager and stops the server.
 */
package org.velriren.ee.commons.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class SSLManagerTest {

    /**
     * A loopback TLS server with a throwaway self-signed certificate
     */
    private static HttpsServer startServer(Path dir) throws Exception {
        Path keystore = dir.resolve("tls.p12");
        // Runs keytool from the running JDK to write a self-signed RSA key into a PKCS12 file;
        // inheritIO shows its output, and a non-zero exit fails the check.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tls", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit",
                "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs to
        // present its own certificate.
        context.init(keys.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free loopback port, and backlog 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // Content length equals the body length, so the client reads exactly "ok".
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Opens through SSLManager with the given settings and returns "code body", e.g. "200 ok";
     * disconnect runs in finally even when reading fails.
     */
    private static String get(String url, ConnectionSettings settings) throws IOException {
        HdivHttpConnection connection = SSLManager.INSTANCE.openHttpConnection(url, settings);
        try (InputStream in = connection.getInputStream()) {
            return connection.getResponseCode() + " " + new String(JarUtils.toByteArray(in), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    void untrustedCertificateIsRefusedUntilTheHostIsConfigured(@TempDir Path dir) throws Exception {
        HttpsServer server = startServer(dir);
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Default settings validate certificates, so the self-signed one is refused.
            assertThrows(IOException.class, () -> get(base + "/x", ConnectionSettings.builder().build()));

            // A host pattern covering 127.0.0.* with validation off lets the same request succeed.
            SSLManager.INSTANCE.configureHost("127.0.0.*", SSLConfigurations.validate(false));
            assertEquals("200 ok", get(base + "/x", ConnectionSettings.builder().build()));

            // Installed, it also serves plain HttpsURLConnections
            SSLManager.INSTANCE.install();
            // Uninstalling in finally restores the JVM-wide HTTPS defaults even if the request
            // fails.
            try {
                assertEquals(200, ((HttpsURLConnection) new URL(base + "/y").openConnection()).getResponseCode());
            } finally {
                SSLManager.INSTANCE.uninstall();
            }
            // Once uninstalled, a plain connection uses the defaults again and is refused.
            assertThrows(IOException.class, () -> ((HttpsURLConnection) new URL(base + "/y").openConnection()).getResponseCode());

            // Reconfiguring the same pattern with validation on replaces the earlier setting.
            SSLManager.INSTANCE.configureHost("127.0.0.*", SSLConfigurations.validate(true));
            assertThrows(IOException.class, () -> get(base + "/x", ConnectionSettings.builder().build()));

            // The console's own setting applies to the console address only
            System.setProperty("hdiv.console.url", base + "/console");
            System.setProperty("hdiv.console.validate.certificate", "false");
            // The console URL has the server's host and port, so the console's "validate false"
            // setting applies to this request.
            assertEquals("200 ok", get(base + "/x", ConnectionSettings.builder().consoleAware().build()));
            // Pointing the console URL at port 1 means the server's address no longer matches, and
            // validation applies again.
            System.setProperty("hdiv.console.url", "https://127.0.0.1:1/console");
            assertThrows(IOException.class, () -> get(base + "/x", ConnectionSettings.builder().consoleAware().build()));
        } finally {
            // Global properties and manager state are reset so later checks in the JVM see the
            // defaults.
            System.clearProperty("hdiv.console.url");
            System.clearProperty("hdiv.console.validate.certificate");
            SSLManager.INSTANCE.initialize();
            server.stop(0);
        }
    }
}
