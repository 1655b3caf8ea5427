/*
 * Static helpers that read a resource as a stream. The resource is read through the reference
 * class's own class loader or, for classes from the bootstrap loader, by opening the jar or
 * location that holds that class and reading the entry directly. Entries read from a zip are
 * copied fully into memory so the file can be closed before the stream is returned.
 */
package org.velriren.ee.commons.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class JarUtils {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private JarUtils() {
    }

    public static InputStream getJarEntryInputStream(String entryPath) throws IOException {
        return getJarEntryInputStream(JarUtils.class, entryPath);
    }

    public static InputStream getJarEntryInputStream(Class<?> referenceClass, String entryPath) throws IOException {
        // With a class loader available, getResourceAsStream is used and yields null when the
        // entry is absent; only the bootstrap case reaches the zip path.
        if (referenceClass.getClassLoader() != null) {
            return referenceClass.getClassLoader().getResourceAsStream(entryPath);
        }
        return getJarEntryInputStream(getJarFullPath(referenceClass), entryPath);
    }

    public static String getJarFullPath(Class<?> referenceClass) throws IOException {
        // only classes loaded by the bootstrap loader are resolved here
        if (referenceClass.getClassLoader() != null) {
            return null;
        }
        URL res = referenceClass.getResource(referenceClass.getSimpleName() + ".class");
        URLConnection urlConn = res.openConnection();
        if (urlConn instanceof JarURLConnection) {
            return ((JarURLConnection) urlConn).getJarFile().getName();
        }
        return referenceClass.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    public static InputStream getJarEntryInputStream(String zipPath, String entryPath) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryPath);
            InputStream is = zip.getInputStream(entry);
            // Copying the whole entry into memory lets the returned stream outlive the ZipFile
            // that is closed in the finally block.
            byte[] bytes = toByteArray(is);
            return new ByteArrayInputStream(bytes);
        } finally {
            try {
                zip.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Reads in 4 KiB chunks until read returns -1 and returns the total byte count; neither stream
     * is closed here.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count = 0;

        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
