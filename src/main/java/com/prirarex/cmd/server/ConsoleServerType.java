/*
 * Each constant starts a server that feeds typed lines from a Session into a CommandConsole and
 * prints the non-null results. SCLINE reads standard input on its own thread, so start returns at
 * once.
 */
package com.prirarex.cmd.server;

import java.io.EOFException;

/**
 * Servers that take typed lines to a console.
 */
public enum ConsoleServerType {

    /**
     * Lines from standard input, results to standard output, on a background thread that ends
     * with the input. Standard input is taken when the thread starts.
     */
    SCLINE {
        @Override
        void start(final CommandConsole console) {
            Thread server = new Thread(new Runnable() {
                @Override
                public void run() {
                    Session session = new Session(console, System.in, System.out);
                    // The command list is printed once, before the first line is read.
                    session.printHelpInfo();
                    try {
                        while (true) {
                            // Command failures are already turned into text by execute, so only
                            // input errors leave this loop. End of input stops it silently; any
                            // other error prints why. A null result, such as the one for an empty
                            // line, prints nothing.
                            String result = console.execute(session, session.read());
                            if (result != null) {
                                session.print(result + CommandConsole.NEWLINE);
                            }
                        }
                    } catch (EOFException e) {
                        // input ended
                    } catch (Exception e) {
                        session.print("Console stopped: " + e + CommandConsole.NEWLINE);
                    }
                }
            }, "console-scline");
            server.start();
        }
    };

    abstract void start(CommandConsole console);
}
