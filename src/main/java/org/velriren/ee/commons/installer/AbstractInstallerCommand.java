/*
 * Base for installer commands run by the console. Each execution detects and strips the standalone
 * marker, creates a fresh InstallerIO that forbids reads in standalone mode, runs the subclass
 * logic, and then, when interactive, asks whether to continue or to exit.
 */
package org.velriren.ee.commons.installer;

import com.prirarex.cmd.server.AbstractCommand;
import com.prirarex.cmd.server.Session;

import java.util.Arrays;

public abstract class AbstractInstallerCommand extends AbstractCommand {

    public static final String STANDALONE_COMMAND = "STANDALONE";

    private final Group group;

    /**
     * Replaced on every execute call, so it is only valid during and after executeLogic of the
     * current run.
     */
    protected InstallerIO io;

    public AbstractInstallerCommand(String name, Group group) {
        super(name);
        this.group = group;
    }

    @Override
    public String execute(Session session, String[] args) throws Exception {

        boolean isStandAlone = isStandaloneExecution(args);

        // Drops the trailing marker so that executeLogic sees only the user's arguments.
        String[] commandArguments = isStandAlone ? Arrays.copyOf(args, args.length - 1) : args;

        this.io = new InstallerIO(session, isStandAlone);

        executeLogic(commandArguments);

        io.printLineBreak();

        if (!isStandAlone) {
            // Only "Y" or "y" shows the help again. Any other answer ends the JVM with status 1.
            if (io.binaryQuestion("Do you want to execute another command?")) {
                session.printHelpInfo();
            } else {
                System.exit(1);
            }
        }

        return InstallerIO.NEWLINE;
    }

    /**
     * True only when the last argument equals the marker exactly, so a null or empty args array
     * counts as interactive.
     */
    private boolean isStandaloneExecution(String[] args) {
        return args != null &&
            args.length > 0 &&
            args[args.length - 1].equals(STANDALONE_COMMAND);
    }

    protected abstract void executeLogic(String[] args) throws Exception;

    public Group getGroup() {
        return this.group;
    }

}
