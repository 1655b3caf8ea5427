/*
 * Wraps a console session with formatted output and guarded input. Output helpers put a CRLF
 * before each message and pad labels into columns with padRight. The input helpers throw an
 * IOException when the instance is in standalone mode, so scripted runs cannot block waiting for a
 * reply. The ask methods loop until they get an acceptable answer or the user gives up.
 */
package org.velriren.ee.commons.installer;

import com.prirarex.cmd.server.AbstractCommand;
import com.prirarex.cmd.server.Session;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.velriren.ee.commons.config.ConfigProperty;

public class InstallerIO {

    public static final String NEWLINE = "\r\n";
    public static final String INFO_CODE = "[INFO]: ";
    public static final String ERROR_CODE = "[ERROR]: ";
    public static final String WARN_CODE = "[WARN]: ";

    private static final String DOUBLE_NEWLINE = NEWLINE + NEWLINE;

    public static final int PADDING = 50;
    private static final int INFO_ERROR_PADDING = 10;
    public static final int HELP_OPTION_PADDING = 10;
    private static final int ENV_PROPERTIES_PADDING = 30;

    private static final String BINARY_QUESTION = " (Y/N): ";

    private static final int OPTION_PADDING = 25;

    private final Session session;
    private final boolean isStandalone;

    /**
     * Defaults to standalone, which means every read method on this instance throws.
     */
    public InstallerIO(Session session) {
        this(session, true);
    }

    public InstallerIO(Session session, boolean isStandalone) {
        this.session = session;
        this.isStandalone = isStandalone;
    }

    public void print(String value) {
        session.print(value);
    }

    public void printTitle(String value) {
        session.print(DOUBLE_NEWLINE + value + DOUBLE_NEWLINE);
    }

    public void printLineBreak() {
        session.print(NEWLINE);
    }

    public void printDoubleLineBreak() {
        session.print(DOUBLE_NEWLINE);
    }

    public void printNewLine(String value) {
            session.print(NEWLINE + value);
    }

    /**
     * padRight pads to at least 10 characters, and "[ERROR]: " plus any text is already 9 or more,
     * so little or no padding is added.
     */
    public void printError(String value) {
        printNewLine(padRight(ERROR_CODE + value, INFO_ERROR_PADDING));
    }

    public void printWarn(String value) {
        printNewLine(padRight(WARN_CODE + value, INFO_ERROR_PADDING));
    }

    public void printInfo(String value) {
        printNewLine(padRight(INFO_CODE + value, INFO_ERROR_PADDING));
    }

    public void printStatus(String value, CommandStatus status) {
        printNewLine(padRight(value, PADDING) + status);
    }

    /**
     * Left-justifies s within n characters and never truncates. For example, padRight("abc", 5)
     * gives "abc  ", while a 7-character string is returned as it is.
     */
    public static String padRight(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    public void printEnvProperty(String key, String value) {
        printNewLine(padRight(key, ENV_PROPERTIES_PADDING) + value);
    }

    public void printConfigProperty(ConfigProperty cp) {
        printLineBreak();
        printNewLine(String.format("#---------------------------------------------------------------------\n" +
                "#  %s            \n" +
                "#---------------------------------------------------------------------", cp.getPropertyName()));
        // The key is marked "(NOT DEFAULT)" when ConfigProperty.notDefault() contains it.
        printNewLine(padRight("Value" + (ConfigProperty.notDefault().contains(cp) ? "(NOT DEFAULT)" : "") + ":", ENV_PROPERTIES_PADDING) + cp.getValue());
        printNewLine(padRight("Description:", ENV_PROPERTIES_PADDING) + cp.getDesc());
    }

    public void printHelpSection(Group group) {
        printNewLine(String.format("#---------------------------------------------------------------------\n" +
                "#  %s            \n" +
                "#---------------------------------------------------------------------", group.getName()));
    }

    public void printFramed(String msg) {
        printNewLine(String.format("#---------------------------------------------------------------------\n" +
                "#  %s            \n" +
                "#---------------------------------------------------------------------", msg));
    }

    public void printHelpOption(String key, AbstractCommand command) {
        printNewLine(padRight("#  ["+key+"]", HELP_OPTION_PADDING) + command.toString());
    }

    public void printHelpOption(String key, AbstractInstallerCommand command, Group group) {
        // Prints only when the code starts with the group's prefix, which is how the help menu
        // splits commands into sections.
        if (key.startsWith(group.getPrefix())) {
            printNewLine(padRight("#  [" + key + "]", HELP_OPTION_PADDING) + command.toString());
        }
    }

    public String askForInput(String question) throws IOException {
        validateReadAction();
        printNewLine(question);
        return session.read();
    }

    public String askForPassword(String question) throws IOException {
        validateReadAction();
        printNewLine(question);
        return session.readPassword();
    }

    public boolean binaryQuestion(String question) throws IOException {
        validateReadAction();
        printNewLine(question + BINARY_QUESTION);
        // The answer is upper-cased first, so "y" and "Y" both count as yes and any other text
        // counts as no.
        return session.read().toUpperCase().equals("Y");
    }

    public String read() throws IOException {
        validateReadAction();
        return session.read();
    }

    public String readPassword() throws IOException {
        validateReadAction();
        return session.readPassword();
    }

    private void validateReadAction() throws IOException {
        if (isStandalone) {
            throw new IOException("Forbidden read action for standalone command execution");
        }
    }

    /**
     * Shows the options and reads until the entered text equals one option's key exactly, with no
     * trimming or case folding. The options are listed again after each wrong answer.
     */
    public Option askForOption(String question, List<Option> options) throws IOException {
        validateReadAction();
        boolean matchOption = false;

        printNewLine(question);
        printLineBreak();

        while (!matchOption) {

            for (Option option : options) {
                printNewLine(padRight(option.getKey() + " - " + option.getLabel(), OPTION_PADDING));
            }

            String selectedOptionKey = session.read();

            for (Option option : options) {
                if (option.getKey().equals(selectedOptionKey)) {
                    return option;
                }
            }

            printNewLine("Selected option is not correct. Please select again");
            printLineBreak();
        }

        return null;
    }

    /**
     * Keeps asking until the path exists and is both readable and writable. If the user declines
     * to type it again, it returns null.
     */
    public File askForFilePath(String question) throws IOException {
        validateReadAction();
        printNewLine(question);

        boolean askForFilePath = true;
        File file = null;

        while (askForFilePath) {
            file = new File(session.read());

            if (!file.exists()) {
                printNewLine(file.getAbsolutePath() + " not exist.");
                printLineBreak();
                file = null;
            } else if (!file.canRead() || !file.canWrite()) {
                printNewLine(file.getAbsolutePath() + " needs read/write permissions");
                printLineBreak();
                file = null;
            } else {
                askForFilePath = false;
            }

            if (askForFilePath && !binaryQuestion("You want to type it again?")) {
                askForFilePath = false;
            }
        }

        return file;
    }

    /**
     * A null list prints nothing. Otherwise each entry goes on its own line.
     */
    public void printNewLine(List<String> lines) {
        if (lines != null) {
            for (String line : lines) {
                printNewLine(line);
            }
        }
    }

}
