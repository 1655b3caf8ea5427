/*
 * Stream and byte helpers: reading streams into text or bytes, writing text, copying, opening
 * entries of the agent jar, finding the agent's directory, and compressing or decompressing byte
 * arrays. None of the stream methods closes the streams it is given; the caller owns them. A null
 * charset name means UTF-8, and an unknown name makes Charset.forName throw.
 */
package org.velriren.ee.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.ssl.JarUtils;

/**
 * Stream utilities. Text is UTF-8 unless a charset is given.
 */
public final class IOUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /**
     * Only IOException is swallowed: a runtime exception from close still propagates. Null is
     * ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static String toString(InputStream in) throws IOException {
        return toString(new InputStreamReader(in, UTF8));
    }

    public static String toString(InputStream in, String charset) throws IOException {
        return toString(new InputStreamReader(in, charset == null ? UTF8 : Charset.forName(charset)));
    }

    /**
     * Reads until end of stream, so it blocks until the source ends, and it leaves the reader
     * open.
     */
    public static String toString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    public static void write(byte[] data, OutputStream out) throws IOException {
        // Null data writes nothing and leaves the stream untouched.
        if (data != null) {
            out.write(data);
        }
    }

    public static void write(String data, OutputStream out) throws IOException {
        write(data, out, null);
    }

    public static void write(String data, OutputStream out, String charset) throws IOException {
        if (data != null) {
            out.write(data.getBytes(charset == null ? UTF8 : Charset.forName(charset)));
        }
    }

    /**
     * Returns the number of bytes copied, or -1 past Integer.MAX_VALUE.
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // The long counter lets copies past 2 GiB finish, and only the return value is capped. For
        // example, copying 3,000,000,000 bytes returns -1.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    /**
     * Hands each chunk read to the consumer as a new array holding exactly the bytes read.
     */
    public static void copy(InputStream in, Consumer<byte[]> consumer) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (n > 0) {
                // A fresh array per chunk lets the consumer keep it while the shared buffer is
                // overwritten by the next read. Zero-length reads are not passed on.
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                consumer.accept(chunk);
            }
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte count from copy is ignored here; the array is exactly as long as the data.
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Opens an entry of the agent jar. Throws FileNotFoundException when it is missing.
     */
    public static InputStream getJarEntryInputStream(String path) throws IOException {
        InputStream in;
        try {
            in = JarUtils.getJarEntryInputStream(IOUtils.class, path);
        } catch (RuntimeException e) {
            in = null;
        }
        // A runtime exception from the jar lookup is treated like a missing entry, so callers see
        // only FileNotFoundException.
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }

    /**
     * The directory holding the agent jar (or the classes directory), else the working directory.
     */
    public static String getAgentPath() {
        try {
            URL location = IOUtils.class.getProtectionDomain().getCodeSource().getLocation();
            File file = new File(location.toURI());
            // From a jar, the parent directory is used; from a classes directory, the directory
            // itself.
            if (file.isFile()) {
                file = file.getParentFile();
            }
            return file.getAbsolutePath();
        } catch (Throwable t) {
            // Any failure, such as a code source without a location or a URL that is not a file,
            // falls back to the working directory.
            return System.getProperty("user.dir");
        }
    }

    public static byte[] gzipIt(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // close finishes the stream and writes the gzip trailer; reading the array before that
        // would give truncated data.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] deflateIt(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        // close writes the last deflate block, as in gzipIt.
        deflater.close();
        return out.toByteArray();
    }

    /**
     * Returns the same array when the data is not gzip compressed.
     */
    public static byte[] gunzipIt(byte[] data) {
        try {
            // The gzip header is checked when the stream is built, so non-gzip input fails at
            // once. Corrupt data later in the stream also returns the input unchanged, not a
            // partial result.
            return toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return data;
        }
    }

    /**
     * Returns the same array when the data is not deflate compressed.
     */
    public static byte[] inflateIt(byte[] data) {
        try {
            // Invalid deflate data surfaces as an IOException while reading, so the original array
            // is returned.
            return toByteArray(new InflaterInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return data;
        }
    }
}
