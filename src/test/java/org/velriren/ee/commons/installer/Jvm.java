/*
 * Launches a main class in a child JVM that uses the running JVM's java binary and classpath. It
 * feeds the child typed input from a temporary file and waits up to a minute. It then returns the
 * exit status together with stdout and stderr merged.
 */
package org.velriren.ee.commons.installer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a main class in a new JVM on the test classpath, as a user starts it, with the given
 * typed input, and keeps its exit status and its output.
 */
public final class Jvm {

    /**
     * Exit status of the child process.
     */
    public final int exit;

    /**
     * Merged stdout and stderr of the child, decoded with the platform default charset.
     */
    public final String out;

    private Jvm(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    public static Jvm run(String input, List<String> jvmArgs, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // JVM options go before the main class, and program arguments go after it.
        cmd.addAll(jvmArgs);
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        File in = File.createTempFile("jvm-in", ".txt");
        File out = File.createTempFile("jvm-out", ".txt");
        // Input is read from a file, so the program sees end of input right after the given text.
        Files.write(in.toPath(), input.getBytes());
        Process process = new ProcessBuilder(cmd).redirectInput(in).redirectOutput(out).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not end");
        Jvm result = new Jvm(process.exitValue(), new String(Files.readAllBytes(out.toPath())));
        in.delete();
        out.delete();
        return result;
    }
}
