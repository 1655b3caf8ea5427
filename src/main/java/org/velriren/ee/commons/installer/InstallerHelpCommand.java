/*
 * Prints the help menu by reading every command registered on the console. Installer commands are
 * printed in one section per group, and all other commands, such as exit and "?", are printed in a
 * final "OTHERS" section. It builds its InstallerIO with the one-argument constructor, so it can
 * print but cannot read.
 */
package org.velriren.ee.commons.installer;

import com.prirarex.cmd.server.AbstractCommand;
import com.prirarex.cmd.server.Command;
import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.Session;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InstallerHelpCommand extends AbstractCommand {

    private final CommandConsole console;

    InstallerIO printer;

    public InstallerHelpCommand(CommandConsole console) {
        super("- Display this help menu.");
        this.console = console;
    }

    @Override
    public String execute(Session session, String[] args) throws Exception {

        this.printer = new InstallerIO(session);

        printer.printNewLine("Please type code between []...");

        printer.printLineBreak();

        Map<String, Command> commands = console.getCommands();

        // Groups come from a HashSet, so the section order is not fixed from run to run.
        for (Group group : getAvailableGroups(commands)) {
            printHelpSection(group, commands);
        }

        printOtherCommands(commands);

        return InstallerIO.NEWLINE;
    }

    private Set<Group> getAvailableGroups(Map<String, Command> commands) {

        final Set<Group> availableGroups = new HashSet<Group>();

        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            if (entry.getValue() instanceof AbstractInstallerCommand) {
                availableGroups.add(((AbstractInstallerCommand) entry.getValue()).getGroup());
            }
        }

        return availableGroups;
    }

    private void printOtherCommands(Map<String, Command> commands) {

        // Its prefix is never read here, because printHelpSection uses only the name.
        Group group = new Group() {
            @Override
            public String getPrefix() {
                return null;
            }

            @Override
            public String getName() {
                return "OTHERS";
            }
        };

        printer.printHelpSection(group);

        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            if (!(entry.getValue() instanceof AbstractInstallerCommand)) {
                // The cast assumes that every non-installer command extends AbstractCommand.
                printer.printHelpOption(entry.getKey(), (AbstractCommand) entry.getValue());
            }
        }
    }

    private void printHelpSection(Group group, Map<String, Command> commands) {

        printer.printHelpSection(group);

        // All installer commands are passed in, and the prefix filter inside printHelpOption keeps
        // only those whose code starts with this group's prefix.
        for (Map.Entry<String, Command> entry : commands.entrySet()) {
            if (entry.getValue() instanceof AbstractInstallerCommand) {
                printer.printHelpOption(entry.getKey(), (AbstractInstallerCommand) entry.getValue(), group);
            }
        }
    }
}
