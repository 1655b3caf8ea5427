/*
 * Runs installer diagnostics and prints each result as a labelled CommandStatus through
 * InstallerIO. The checks cover HTTP reachability of given URLs, a licensing-server probe, the
 * MainConfig license check, config-directory permissions, JAVA_HOME/JRE_HOME, disk space and
 * maximum heap. The OS and Java details go into a caller-owned list as "[INFO]"/"[ERROR]" lines,
 * in call order. Every network check opens its connection through getHttpURLConnection, which
 * applies the configurable timeout. Network exceptions are caught inside each check and reported
 * as KO with the exception message, so callers see a status rather than an exception.
 */
package org.velriren.ee.commons.installer;

import com.prirarex.cmd.server.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.velriren.ee.commons.config.main.MainConfig;

public class StatusUtils {

    /**
     * The licensing server that RemoteLicenseReader reads, from the same hdiv.licensing.url setting.
     */
    public static final String LICENSING_SERVER_URL = System.getProperty("hdiv.licensing.url", "https://licensing.vendor.example/enterprise-license-admin") + "/alive";

    public static final String NVD_SERVER_URL = "https://nvd.nist.gov/vuln";

    public static final String MAVEN_SERVER_URL = "https://search.maven.org/";

    public static final String HDIV_URL = "http://vendor.example";

    public static final String HDIV_PROXY_URL = "http://p.vendor.example";

    /**
     * Default in milliseconds, applied to both the connect and the read timeout when the property
     * below is absent or empty.
     */
    private static final int CONNECTION_TIMEOUT = 2000;

    /**
     * Read with System.getProperty, not from the process environment, so it is set with -D.
     */
    private static final String TIME_OUT_ENV = "hdiv.installer.check.connection.timeout";

    private static final long KB = 1024;

    private static final long MB = KB * KB;

    /**
     * 1024 * 1024 * 1024 = 1073741824 bytes; byte counts are divided by this with integer
     * division.
     */
    private static final long GB = MB * KB;

    private static final int REQUERIMENTS_PADDING = 20;

    private static final int JAVA_SYSTEM_PROPERTIES_PADDING = 30;

    private static final String[] JAVA_SYSTEM_PROPERTIES = new String[] {
            "java.version",
            "java.version.date",
            "java.vendor",
            "java.vendor.version",
            "java.vendor.url",
            "java.vendor.url.bug",
            "java.specification.name",
            "java.specification.vendor",
            "java.specification.version",
            "java.vm.name",
            "java.vm.vendor",
            "java.vm.version",
            "java.vm.info",
            "java.vm.specification.name",
            "java.vm.specification.vendor",
            "java.vm.specification.version",
            "java.runtime.name",
            "java.runtime.version",
            "java.class.version",
            "jdk.debug",
            "sun.java.launcher",
            "sun.management.compiler" };

    public static boolean isRedirection(int httpStatus) {
        // True only for 301, 302 and 303, so 307 or 308 responses are returned unfollowed and then
        // judged by their own code.
        return httpStatus != HttpURLConnection.HTTP_OK
                && (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP || httpStatus == HttpURLConnection.HTTP_MOVED_PERM || httpStatus == HttpURLConnection.HTTP_SEE_OTHER);

    }

    /**
     * getResponseCode sends the GET, so the timeouts must be set before it. Only one redirect hop
     * is followed, and the Location target is opened with the same timeouts but without setting
     * the method here.
     */
    public static HttpURLConnection getHttpURLConnection(String url) throws Exception {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(getConnectionTimeOut());
        conn.setReadTimeout(getConnectionTimeOut());
        if (isRedirection(conn.getResponseCode())) {
            String newUrl = conn.getHeaderField("Location");
            // A 3xx reply without a Location header makes this URL construction throw, and the
            // exception propagates to the calling check.
            conn = (HttpURLConnection) new URL(newUrl).openConnection();
            conn.setConnectTimeout(getConnectionTimeOut());
            conn.setReadTimeout(getConnectionTimeOut());
        }
        return conn;
    }

    private static int getConnectionTimeOut() {
        String timeOutEnv = System.getProperty(TIME_OUT_ENV);
        if (timeOutEnv != null && !timeOutEnv.isEmpty()) {
            // A non-numeric value throws NumberFormatException, which the checks catch as KO. For
            // example, "5000" gives 5 seconds, and "0" means no timeout in HttpURLConnection.
            return Integer.valueOf(timeOutEnv);
        }
        return CONNECTION_TIMEOUT;
    }

    public static CommandStatus checkLicensingStatus(InstallerIO printer) {
        // Starting at KO means every failure path reports KO unless the body check below succeeds.
        CommandStatus commandStatus = CommandStatus.KO;
        String response = null;
        try {
            HttpURLConnection conn = getHttpURLConnection(LICENSING_SERVER_URL);
            // For a 4xx/5xx response getInputStream throws an IOException, so an error page never
            // reaches the comparison.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String inputLine;
            StringBuffer html = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                html.append(inputLine);
            }
            in.close();
            // Lines are joined without separators, so a body of "YES" (with the quotes) followed
            // by a newline still passes, but any extra whitespace or text fails.
            commandStatus = html.toString().equals("\"YES\"") ? CommandStatus.OK : CommandStatus.KO;
            conn.disconnect();
        } catch (Exception e) {
            commandStatus = CommandStatus.KO;
            response = e.getMessage();
        }
        // Printed after the try so the status appears once on both paths; the message line appears
        // only when an exception occurred.
        printer.printStatus("Checking licensing server status: ", commandStatus);
        if (response != null) {
            printer.printNewLine(response);
        }
        return commandStatus;

    }

    public static CommandStatus checkURLConnectivity(InstallerIO printer, String msg, String url) {
        CommandStatus status = CommandStatus.KO;
        String response = null;
        try {
            HttpURLConnection conn = getHttpURLConnection(url);
            // The second getResponseCode call returns the cached code without sending another
            // request.
            status = checkHTTPCodeStatus(conn.getResponseCode());
            response = "HTTP " + conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            status = CommandStatus.KO;
            response = e.getMessage();
        }
        printer.printStatus(msg, status);
        printer.printNewLine(response);
        return status;
    }

    public static CommandStatus checkHDIVLicense(InstallerIO io) {
        CommandStatus status = MainConfig.checkLicense() ? CommandStatus.OK : CommandStatus.KO;
        io.printStatus("Checking HDIV License: ", status);
        return status;
    }

    private static CommandStatus checkHTTPCodeStatus(int code) {
        // OK for 200 through 399 inclusive: 200 and 304 pass, 199 and 404 fail. A second redirect
        // that was not followed therefore still counts as OK.
        if (code < HttpURLConnection.HTTP_OK || code > 399) {
            return CommandStatus.KO;
        }
        return CommandStatus.OK;
    }

    public static int countFilesInDirectory(File directory) {
        int count = 0;
        // directory must be an existing, listable directory, because listFiles returns null
        // otherwise and the loop would then throw. Only regular files are counted, recursing into
        // subdirectories without counting the directories themselves.
        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                count++;
            }
            if (file.isDirectory()) {
                count += countFilesInDirectory(file);
            }
        }
        return count;
    }

    public static CommandStatus checkConfigDirPermissions(InstallerIO io, String configDir) {
        File f = new File(configDir);
        // Both permissions are required; a path that does not exist returns false for both and
        // gives KO.
        CommandStatus status = f.canRead() && f.canWrite() ? CommandStatus.OK : CommandStatus.KO;
        io.printStatus("Check config dir permissions: ", status);
        io.printStatus("Read permission", f.canRead() ? CommandStatus.OK : CommandStatus.KO);
        io.printStatus("Write permission", f.canWrite() ? CommandStatus.OK : CommandStatus.KO);
        return status;
    }

    public static CommandStatus checkJavaHome(InstallerIO io, List<String> infoLog) {
        CommandStatus status = CommandStatus.KO;
        String javaHome = System.getenv("JAVA_HOME");
        String jreHome = System.getenv("JRE_HOME");
        // Either variable being non-empty is enough. Both are still logged, so an unset one
        // appears as "JAVA_HOME = null".
        if ((javaHome != null && !javaHome.isEmpty()) || (jreHome != null && !jreHome.isEmpty())) {
            status = CommandStatus.OK;
            addInfo("JAVA_HOME = " + javaHome, infoLog);
            addInfo("JRE_HOME = " + jreHome, infoLog);
        } else {
            // On this path nothing is logged as INFO; the caller only sees the ERROR line and the
            // KO status.
            StatusUtils.addError("JAVA_HOME/JRE_HOME is not defined", infoLog);
        }
        io.printStatus("Checking JAVA_HOME/JRE_HOME: ", status);
        return status;
    }

    public static void addError(String msg, List<String> infoLog) {
        infoLog.add("[ERROR]: " + msg);
    }

    public static void addInfo(String msg, List<String> infoLog) {
        infoLog.add("[INFO]: " + msg);
    }

    // Disk space
    public static CommandStatus getSystemDiskUsableSpace(int minUsableSpace, InstallerIO io, List<String> infoLog) {
        // Usable space is summed over every file-system root and then truncated to whole GB. For
        // example, 5.9 GB free across drives gives 5, which is KO when minUsableSpace is 6.
        long diskSpace = getDiskUsableSpace(infoLog) / GB;
        CommandStatus diskStatus = diskSpace < minUsableSpace ? CommandStatus.KO : CommandStatus.OK;
        printRequeriments(io, "Disk space (GB)", String.valueOf(diskSpace), diskStatus,
                REQUERIMENTS_PADDING);
        return diskStatus;
    }

    private static long getDiskUsableSpace(List<String> infoLog) {
        File[] roots = File.listRoots();
        long freeSpace = 0L;
        for (File root : roots) {
            // Each root's figures are logged before its usable space is added, so the log shows
            // the per-root breakdown behind the total.
            addInfo(InstallerIO.padRight("File system root: ", REQUERIMENTS_PADDING) + root.getAbsolutePath(), infoLog);
            addInfo(InstallerIO.padRight("Total space (GB): ", REQUERIMENTS_PADDING) + root.getTotalSpace() / GB, infoLog);
            addInfo(InstallerIO.padRight("Free space (GB): ", REQUERIMENTS_PADDING) + root.getFreeSpace() / GB, infoLog);
            addInfo(InstallerIO.padRight("Usable space (GB): ", REQUERIMENTS_PADDING) + root.getUsableSpace() / GB, infoLog);
            freeSpace += root.getUsableSpace();
        }
        return freeSpace;
    }

    private static void printRequeriments(InstallerIO io, String name, String value, CommandStatus status,
                                          int padding) {
        // The name gets ": " appended and is padded to 20 characters so the values line up in a
        // column.
        io.printStatus(InstallerIO.padRight(name + ": ", REQUERIMENTS_PADDING) + value, status);
    }

    // Memory
    public static CommandStatus getSystemMemory(InstallerIO io, List<String> infoLog) {
        // Long division happens before the float conversion, so a 3.9 GB maximum heap becomes 3.0
        // and fails the 4 GB threshold. This measures the JVM's max heap, not system RAM.
        float memory = Runtime.getRuntime().maxMemory() / GB;
        CommandStatus memoryStatus = memory < 4 ? CommandStatus.KO : CommandStatus.OK;
        printRequeriments(io, "Memory (GB)", String.valueOf(memory), memoryStatus, REQUERIMENTS_PADDING);
        return memoryStatus;
    }

    // CPU
    public static CommandStatus getSystemCPU(InstallerIO io, List<String> infoLog) {
        // TODO
        CommandStatus cpuStatus = CommandStatus.UNKNOWN;
        printRequeriments(io, "CPU", "TODO", cpuStatus, REQUERIMENTS_PADDING);
        return cpuStatus;
    }

    public static void getOSProperties(InstallerIO io, List<String> infoLog) {
        // Only appended to infoLog; nothing is printed through io.
        addInfo(InstallerIO.padRight("O.S. Name: ", REQUERIMENTS_PADDING) + System.getProperty("os.name"), infoLog);
        addInfo(InstallerIO.padRight("O.S. Version: ", REQUERIMENTS_PADDING) + System.getProperty("os.version"), infoLog);
        addInfo(InstallerIO.padRight("O.S. Arch: ", REQUERIMENTS_PADDING) + System.getProperty("os.arch"), infoLog);
    }

    public static void addJavaSystemPropertiesToLog(List<String> infoLog) {
        for (String prop : JAVA_SYSTEM_PROPERTIES) {
            // Properties that the running JVM does not define come back null and are logged as
            // "null".
            addInfo(InstallerIO.padRight(prop, JAVA_SYSTEM_PROPERTIES_PADDING) + System.getProperty(prop), infoLog);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only the licensing probe against a console session on standard input and output.
        checkLicensingStatus(new InstallerIO(new Session(System.in, System.out)));
    }

}
