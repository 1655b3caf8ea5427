/*
 * Builds and writes a diagnosis zip. Callers set a description, details, an exception and a
 * per-file byte cap through chained setters, then call dump or dumpAndGet. dumpAndGet creates the
 * health folder under the config dir and writes report.txt from report(). It then adds the agent
 * trace and each top-level config file through addFile, and finally prunes older zips of the same
 * description with clean. The builder keeps its state, so each further dumpAndGet writes another
 * zip with the same contents.
 */
package org.velriren.ee.commons.app.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.config.ConfigProperty;
import org.slf4j.LoggerFactory;

/**
 * Writes a diagnosis zip into {config.dir}/health: a report (description, details, exception,
 * Java version and the configured properties), the agent trace log and the files of the config
 * dir, each cut to its last fileSize bytes.
 */
public class HealthReportBuilder {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(HealthReportBuilder.class.getSimpleName());

    /**
     * Subfolder of the config dir that holds the zips; dumpAndGet creates it when it is missing.
     */
    static final String FOLDER = "health";

    /**
     * Number of zips of one description that clean leaves; with keep 0, every zip of that
     * description is deleted, including the one just written.
     */
    private final int keep;

    /**
     * Written raw into report.txt and used, sanitized, as the zip name prefix that clean also
     * matches on.
     */
    private String description = "report";

    /**
     * Kept in call order and written one line each; duplicates are kept.
     */
    private final List<String> details = new ArrayList<String>();

    private Throwable exception;

    /**
     * Byte cap per added file, 1 MiB by default; addFile keeps the tail of each file, so the
     * newest log lines survive.
     */
    private int fileSize = 1024 * 1024;

    private HealthReportBuilder(int keep) {
        this.keep = keep;
    }

    public static HealthReportBuilder create() {
        // By default ten reports per description are kept.
        return create(10);
    }

    /**
     * @param keep how many reports stay in the health folder; older ones are deleted
     */
    public static HealthReportBuilder create(int keep) {
        return new HealthReportBuilder(keep);
    }

    public HealthReportBuilder description(String description) {
        this.description = description;
        return this;
    }

    public HealthReportBuilder detail(String detail) {
        details.add(detail);
        return this;
    }

    public HealthReportBuilder exception(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public HealthReportBuilder fileSize(int fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * Writes the report; a failure is only logged.
     */
    public void dump() {
        try {
            // Only IOException is caught; unchecked exceptions from building the report or from
            // the config lookups reach the caller.
            dumpAndGet();
        } catch (IOException e) {
            LOGGER.error("Error writing health report " + description, e);
        }
    }

    public File dumpAndGet() throws IOException {
        File folder = ConfigProperty.fileOnConfigDir(FOLDER);
        // Throws when the path can't be made a directory, for example when a regular file named
        // health is already there.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore:
        // "DB error!" gives "DB_error_-". The trailing hyphen separates the prefix from the
        // timestamp.
        final String prefix = description.replaceAll("[^A-Za-z0-9_-]", "_") + "-";
        // The timestamp pattern is fixed-width (17 digits), so names that share a prefix sort as
        // strings in time order.
        String name = prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".zip";
        File zip = new File(folder, name);
        // try-with-resources closes the zip before clean runs, also on failure; a failed write
        // leaves the partial zip in the folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("report.txt"));
            out.write(report().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // Logger here is the agent's own class, not slf4j; a null or missing trace is skipped
            // inside addFile.
            File trace = Logger.getTrace();
            addFile(out, trace, "log/");
            // Only top-level regular files are taken, so subfolders, health included, are skipped;
            // listFiles gives null when the dir is missing or unreadable.
            File[] files = ConfigProperty.fileOnConfigDir("").listFiles();
            if (files != null) {
                for (File file : files) {
                    // The trace is compared so that, when it lives in the config dir, it is stored
                    // once, under log/.
                    if (file.isFile() && !file.equals(trace)) {
                        addFile(out, file, "config/");
                    }
                }
            }
        }
        // Runs after the zip is closed, so the new file counts toward keep.
        clean(folder, prefix);
        return zip;
    }

    private String report() {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println("Description: " + description);
        writer.println("Date: " + new Date());
        writer.println("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        for (String detail : details) {
            writer.println("Detail: " + detail);
        }
        if (exception != null) {
            // The stack trace, causes included, follows the details and precedes the properties.
            exception.printStackTrace(writer);
        }
        writer.println("Properties:");
        // Every ConfigProperty is printed via getValue; a null value prints as "null".
        for (ConfigProperty property : ConfigProperty.values()) {
            writer.println(property.getPropertyName() + "=" + property.getValue());
        }
        writer.flush();
        return text.toString();
    }

    private void addFile(ZipOutputStream out, File file, String prefix) throws IOException {
        // A null trace, or a path that is not a regular file, adds no entry.
        if (file == null || !file.isFile()) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            // Starts at the last fileSize bytes: a 3 MiB file with the 1 MiB default is read from
            // offset 2 MiB, and a smaller file is read whole. The cut may fall mid-line.
            in.seek(Math.max(0, length - fileSize));
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.closeEntry();
        }
    }

    /**
     * Keeps the newest reports of this description; the names sort by their timestamp.
     */
    private void clean(File folder, final String prefix) {
        File[] reports = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches on the sanitized prefix and the .zip suffix, so reports of other
                // descriptions are not counted or deleted.
                return name.startsWith(prefix) && name.endsWith(".zip");
            }
        });
        // listFiles returns null on an I/O error; then nothing is deleted.
        if (reports == null || reports.length <= keep) {
            return;
        }
        // File ordering compares path names, so within one prefix the oldest timestamps come
        // first. With keep 10 and 13 zips, the first 3 are deleted.
        Arrays.sort(reports);
        for (int i = 0; i < reports.length - keep; i++) {
            // The result of delete is ignored; a zip that can't be removed just stays.
            reports[i].delete();
        }
    }
}
