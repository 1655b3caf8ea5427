/*
 * Wraps an input stream and a print stream for one console user. Reads return whole lines and turn
 * end of input into EOFException, which the server loop uses to stop. A session made through the
 * public constructor has no console, so it prints no help.
 */
package com.prirarex.cmd.server;

import java.io.BufferedReader;
import java.io.Console;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * One user's connection to a console: the lines typed and the text printed back.
 */
public class Session {

    private final CommandConsole console;

    private final BufferedReader in;

    private final PrintStream out;

    public Session(InputStream in, PrintStream out) {
        this(null, in, out);
    }

    Session(CommandConsole console, InputStream in, PrintStream out) {
        this.console = console;
        // Bytes are decoded with the platform default charset, since no charset is given.
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
    }

    public void print(String value) {
        out.print(value);
        // Flushing on every call makes output appear at once, even without a trailing newline.
        out.flush();
    }

    /**
     * Next typed line; EOFException once the input has ended.
     */
    public String read() throws IOException {
        String line = in.readLine();
        if (line == null) {
            throw new EOFException("End of console input");
        }
        return line;
    }

    /**
     * Not echoed when the process has a terminal; otherwise read as a plain line.
     */
    public String readPassword() throws IOException {
        // System.console() is null when the process has no terminal, for example when input is
        // redirected. The terminal path reads from the terminal, not from this session's input
        // stream.
        Console terminal = System.console();
        if (terminal != null) {
            return new String(terminal.readPassword());
        }
        return read();
    }

    /**
     * Prints the console's command list.
     */
    public void printHelpInfo() {
        if (console != null) {
            print(console.getHelp());
        }
    }
}
