package org.velriren.ee.license.loader;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.license.LicenseCheckContext;

import com.sun.net.httpserver.HttpServer;

import stubs.LicensingServer;

class RemoteLicenseReaderTest {

    @Test
    void serverRefusalIsLoggedAndNothingStored(@TempDir Path dir) throws Exception {
        final List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger(RemoteLicenseReader.class.getName());
        String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
        HttpServer server = LicensingServer.start(0);
        log.addHandler(handler);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/console";
            LicenseCheckContext context = new LicenseCheckContext("00000000000000000000000000000000");
            context.setNumInstances(2);
            context.addProperty(LicenseCheckContext.PropertyName.APP, "AGENT");

            assertNull(RemoteLicenseReader.fetchFromServer(base, context));
            assertTrue(logged.contains("Can`t fetch license from server: License refused by stand-in" + base
                    + "/api/license/check?token=00000000000000000000000000000000&numInstances=2&onlineLicense=false&app=AGENT"
                    + " HTTP error code: 403"), logged.toString());
            assertNull(context.getCentralData());
        } finally {
            log.removeHandler(handler);
            server.stop(0);
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
