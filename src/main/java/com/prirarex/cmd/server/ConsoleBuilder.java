/*
 * Lazily creates a single CommandConsole, optionally seeded with a help command, and hands it to a
 * server type to start. Options must be set before the first build, because later builds return
 * the console already made.
 */
package com.prirarex.cmd.server;

/**
 * Builds one console and starts servers for it.
 */
public class ConsoleBuilder {

    private boolean helpCommand;

    private CommandConsole console;

    public static ConsoleBuilder get() {
        return new ConsoleBuilder();
    }

    /**
     * The console gets a "help" command that lists every command.
     */
    public ConsoleBuilder helpCommand() {
        helpCommand = true;
        return this;
    }

    /**
     * The same console on every call.
     */
    public synchronized CommandConsole build() {
        if (console == null) {
            final CommandConsole built = new CommandConsole();
            if (helpCommand) {
                // Registered before any other command, so help lists itself first. It reads its
                // console on every run, so commands added later appear too.
                built.register("help", new AbstractCommand("- List the commands") {
                    @Override
                    public String execute(Session session, String[] args) {
                        return built.getHelp();
                    }
                });
            }
            console = built;
        }
        return console;
    }

    public void activate(ConsoleServerType type) {
        // Each call starts another server on the same console.
        type.start(build());
    }
}
