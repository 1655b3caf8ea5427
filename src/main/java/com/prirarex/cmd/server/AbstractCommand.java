/*
 * Base for commands that carry an expert flag and the names that help prints. Subclasses supply
 * execute, and CommandConsole.getHelp reads isExpert and toString.
 */
package com.prirarex.cmd.server;

/**
 * Base command. Its names, joined, are the text the help lists beside its key.
 */
public abstract class AbstractCommand implements Command {

    private final boolean expert;

    private final String[] names;

    protected AbstractCommand(String... names) {
        this(false, names);
    }

    protected AbstractCommand(boolean expert, String... names) {
        this.expert = expert;
        this.names = names;
    }

    public boolean isExpert() {
        return expert;
    }

    @Override
    public String toString() {
        // The names ("get", "g") give "get, g". No names give an empty string.
        return String.join(", ", names);
    }
}
