/*
 * Sets up an interactive installer console: prints a banner, registers the subclass's commands
 * under per-group numbered codes, and adds an exit command and a "?" help command. When
 * command-line arguments are given, they are turned into a scripted standard input that runs one
 * command in standalone mode and then exits. Subclasses supply the command list and the installer
 * name. The group counter is the only shared state, and it is filled while the constructor
 * registers commands.
 */
package org.velriren.ee.commons.installer;

import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.ConsoleBuilder;
import com.prirarex.cmd.server.ConsoleServerType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.config.ConfigProperty;

public abstract class AbstractInstaller {

    private final static String EXIT_COMAND_NAME = "exit";

    /**
     * Next number to hand out per group, so codes within a group run 1, 2, 3 in registration
     * order.
     */
    private final Map<Group, Integer> commandGroupCounter = new HashMap<Group, Integer>();

    protected final EnvPropertiesManager epm;

    public AbstractInstaller(String[] args, EnvPropertiesManager epm) throws Exception {

        this.epm = epm;

        System.out.println(getInstallerInfoASCII());

        final ConsoleBuilder builder = ConsoleBuilder.get().helpCommand();

        final CommandConsole console = builder.build();
        final AbstractInstallerCommand[] commands = getCommandList();

        for (int i = 0; i < commands.length; i++) {
            registerCommand(console, commands[i]);
        }

        // The exit command stops the JVM with status 1.
        console.cmd(EXIT_COMAND_NAME).desc("- Quit installer").register(() -> System.exit(1));

        console.register("?", new InstallerHelpCommand(console));

        // Execute the installer with the arguments provided
        if (args != null && args.length > 0) {
            // Standard input must be replaced before the console is activated below, so that the
            // console reads the scripted line instead of the keyboard.
            executeStadAloneCommand(args);
        }

        // Activation comes last, after every command is registered and any scripted input is in
        // place.
        builder.activate(ConsoleServerType.SCLINE);
    }

    /**
     * Builds one input line from the arguments followed by the STANDALONE marker, then a second
     * line holding the exit command. For args {"A1", "x"}, the input is "A1 x STANDALONE\r\nexit".
     * This makes the marker the last token of the command, which AbstractInstallerCommand checks
     * for.
     */
    private void executeStadAloneCommand(String[] args) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]).append(" ");
        }

        sb.append(AbstractInstallerCommand.STANDALONE_COMMAND).append(InstallerIO.NEWLINE).append(EXIT_COMAND_NAME);

        InputStream in = new ByteArrayInputStream(sb.toString().getBytes());
        System.setIn(in);
    }

    /**
     * Codes are the group prefix plus a per-group counter. With prefix "A", the first command gets
     * "A1" and the second "A2". Groups are HashMap keys, so they are matched by the Group
     * implementation's equals and hashCode.
     */
    private void registerCommand(CommandConsole console, AbstractInstallerCommand command) {

        int count = commandGroupCounter.containsKey(command.getGroup()) ? (commandGroupCounter.get(command.getGroup())) : 1;

        commandGroupCounter.put(command.getGroup(), count + 1);

        console.register(command.getGroup().getPrefix() + count, command);
    }

    protected abstract AbstractInstallerCommand[] getCommandList() throws Exception;

    protected abstract String getInstallerName();

    private String getInstallerInfoASCII() {
        String version = ConfigProperty.APPLICATION_VERSION.getValue();
        return "\n#---------------------------------------------------------------------" +
                "\n# " +
                " _   _______ _____ _   _   _____          _        _ _           \n" +
                "# | | | |  _  \\_   _| | | | |_   _|        | |      | | |          \n" +
                "# | |_| | | | | | | | | | |   | | _ __  ___| |_ __ _| | | ___ _ __ \n" +
                "# |  _  | | | | | | | | | |   | || '_ \\/ __| __/ _` | | |/ _ \\ '__|\n" +
                "# | | | | |/ / _| |_\\ \\_/ /  _| || | | \\__ \\ || (_| | | |  __/ |   \n" +
                "# \\_| |_/___/  \\___/ \\___/   \\___/_| |_|___/\\__\\__,_|_|_|\\___|_|   \n" +
                "#                                                                 \n" +
                "# :: " + getInstallerName() + " :: (" + version + ")                           \n" +
                "#                                                                 \n" +
                "#---------------------------------------------------------------------\n" +
                "";
    }
}
