/*
 * Collects a command's expert flag, argument bounds and description through chained setters. It
 * then wraps an ArgsCommand or Runnable as a Command and registers it under the name on the
 * console it came from. The wrapper rebuilds the full token array with the name in front, checks
 * the count and calls the ArgsCommand.
 */
package com.prirarex.cmd.server;

/**
 * Fluent registration of a named command. A registration made without a console builds the
 * command and adds it nowhere.
 */
public class CommandRegistration {

    /**
     * args[0] is the command word, the typed arguments follow.
     */
    public interface ArgsCommand {
        String execute(String[] args) throws Exception;
    }

    private final CommandConsole console;

    private final String name;

    private boolean expert;

    /**
     * Both bounds are read when the command runs, not when it is registered, so a later argsNum
     * call still changes an already registered command.
     */
    private int minArgs = 0;

    private int maxArgs = Integer.MAX_VALUE;

    private String[] desc = new String[0];

    public CommandRegistration() {
        this(null, null);
    }

    CommandRegistration(CommandConsole console, String name) {
        this.console = console;
        this.name = name;
    }

    public CommandRegistration expert() {
        expert = true;
        return this;
    }

    /**
     * Bounds on the token count, command word included.
     */
    public CommandRegistration argsNum(int min, int max) {
        // argsNum(2, 2) accepts exactly one typed argument: "set x" gives two tokens.
        minArgs = min;
        maxArgs = max;
        return this;
    }

    public CommandRegistration desc(String... lines) {
        desc = lines;
        return this;
    }

    public Command register(final ArgsCommand command) {
        // The expert flag and description are fixed at this point. With no description, help shows
        // the name itself beside the key.
        Command registered = new AbstractCommand(expert, desc.length > 0 ? desc : new String[] { name }) {
            @Override
            public String execute(Session session, String[] args) throws Exception {
                String[] all = new String[args.length + 1];
                all[0] = name;
                System.arraycopy(args, 0, all, 1, args.length);
                if (all.length < minArgs || all.length > maxArgs) {
                    // The message ends with this command's toString, the description lines joined,
                    // as a usage hint.
                    return "Wrong number of arguments for " + name + ": " + this;
                }
                return command.execute(all);
            }
        };
        // A registration made through the public constructor has no console and a null name, so
        // its command is only returned.
        if (console != null) {
            console.register(name, registered);
        }
        return registered;
    }

    public Command register(final Runnable command) {
        return register(new ArgsCommand() {
            @Override
            public String execute(String[] args) {
                // The arguments are dropped, but the count check in the wrapper still applies. The
                // null return makes the console print nothing.
                command.run();
                return null;
            }
        });
    }
}
