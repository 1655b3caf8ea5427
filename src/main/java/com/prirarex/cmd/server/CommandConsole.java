/*
 * Holds one console's commands by key and turns a typed line into a call. execute splits the line,
 * looks the first token up in a snapshot of the map and passes the remaining tokens as arguments.
 * getHelp lists from the same kind of snapshot. Registration and snapshotting share one lock, so
 * commands may be added while sessions are running.
 */
package com.prirarex.cmd.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The commands of one console, by key in registration order, and the running of a typed line.
 */
public class CommandConsole {

    /**
     * Line ending appended to help text, and by the console server after each printed result.
     */
    static final String NEWLINE = "\r\n";

    /**
     * Insertion order is kept, so help lists commands in registration order. Registering an
     * existing key replaces its command but keeps its original place.
     */
    private final Map<String, Command> commands = new LinkedHashMap<String, Command>();

    public CommandRegistration cmd(String name) {
        return new CommandRegistration(this, name);
    }

    public synchronized void register(String key, Command command) {
        commands.put(key, command);
    }

    public synchronized Map<String, Command> getCommands() {
        // The copy is taken under the lock, so callers iterate without holding it and don't see
        // later registrations.
        return Collections.unmodifiableMap(new LinkedHashMap<String, Command>(commands));
    }

    /**
     * Runs the command named by the line's first token with the other tokens. Returns the text to
     * print, or null for an empty line or a command that prints nothing.
     */
    String execute(Session session, String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // The line is trimmed first, so splitting on whitespace runs yields no empty tokens: "
        // set  a b " gives set, a and b.
        String[] tokens = trimmed.split("\\s+");
        Command command = getCommands().get(tokens[0]);
        if (command == null) {
            return "Unknown command '" + tokens[0] + "', type help for the list";
        }
        String[] args = new String[tokens.length - 1];
        System.arraycopy(tokens, 1, args, 0, args.length);
        try {
            return command.execute(session, args);
        } catch (Exception e) {
            // Any exception from the command becomes the printed result, so one failing command
            // does not end the session's read loop.
            return "Command " + tokens[0] + " failed: " + e;
        }
    }

    String getHelp() {
        StringBuilder sb = new StringBuilder("Commands:");
        for (Map.Entry<String, Command> entry : getCommands().entrySet()) {
            Command command = entry.getValue();
            boolean expert = command instanceof AbstractCommand && ((AbstractCommand) command).isExpert();
            // The key is padded to ten columns, so "help" prints as "  help      " before the
            // command's text. Longer keys are not cut, so they push that text to the right.
            sb.append(NEWLINE).append(String.format("  %-10s%s", entry.getKey(), command)).append(expert ? " (expert)" : "");
        }
        return sb.append(NEWLINE).toString();
    }
}
