/*
 * Runs a small installer built on AbstractInstaller in a separate JVM and checks its console
 * behaviour from the output. It covers the grouped command menu, the prompt loop after each typed
 * command, and the standalone mode. In standalone mode a command given as program arguments runs
 * once and may not read input.
 */
package org.velriren.ee.commons.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AbstractInstallerTest {

    /**
     * Group whose prefix "S" numbers its commands S1 and S2 in the menu, as the assertions expect.
     */
    static final Group SETUP = new Group() {
        @Override
        public String getName() {
            return "SETUP";
        }

        @Override
        public String getPrefix() {
            return "S";
        }
    };

    /**
     * A product installer as one is written against the framework.
     */
    public static class Demo extends AbstractInstaller {

        Demo(String[] args) throws Exception {
            // main only constructs the installer, so everything the tests observe happens within
            // this constructor call.
            super(args, null);
        }

        @Override
        protected String getInstallerName() {
            return "Demo";
        }

        @Override
        protected AbstractInstallerCommand[] getCommandList() {
            // The array order fixes the command codes: Echo args is S1 and Ask name is S2.
            return new AbstractInstallerCommand[] { new AbstractInstallerCommand("- Echo args", SETUP) {
                @Override
                protected void executeLogic(String[] args) {
                    io.printInfo(Arrays.toString(args));
                }
            }, new AbstractInstallerCommand("- Ask name", SETUP) {
                @Override
                protected void executeLogic(String[] args) throws Exception {
                    io.printInfo("hello " + io.askForInput("Name?"));
                }
            } };
        }

        public static void main(String[] args) throws Exception {
            new Demo(args);
        }
    }

    private static Jvm demo(String input, String... args) throws Exception {
        return Jvm.run(input, Collections.<String> emptyList(), Demo.class.getName(), args);
    }

    @Test
    void typedCommandsRunUntilTheUserDeclinesAnother() throws Exception {
        // Trace of the typed input: "?", then S2 with the answer Bob, Y for another command, S1
        // with the arguments a and b, and finally n to stop.
        Jvm run = demo("?\r\nS2\r\nBob\r\nY\r\nS1 a b\r\nn\r\n");

        // Declining further commands still ends the program with exit status 1.
        assertEquals(1, run.exit, run.out);
        String out = run.out;
        assertTrue(out.contains(":: Demo ::"), out);
        int setup = out.indexOf("#  SETUP");
        int others = out.indexOf("#  OTHERS");
        // Menu layout: the SETUP heading comes before S1, S2 comes before the OTHERS heading, and
        // exit is listed after that heading.
        assertTrue(0 <= setup && setup < out.indexOf("#  [S1]   - Echo args") && out.indexOf("#  [S2]   - Ask name") < others, out);
        assertTrue(others < out.indexOf("#  [exit] - Quit installer"), out);
        assertTrue(out.contains("[INFO]: hello Bob"), out);
        assertTrue(out.contains("[INFO]: [a, b]"), out);
        // The menu is printed again after the prompt that asks whether to continue.
        assertTrue(out.indexOf("Do you want to execute another command? (Y/N)") < out.lastIndexOf("Commands:"), out);
    }

    @Test
    void standaloneRunsOneCommandWithTheArgumentsAndForbidsReads() throws Exception {
        // No input is typed here; S1 and its arguments are passed as program arguments.
        Jvm echo = demo("", "S1", "x", "y");
        assertEquals(1, echo.exit, echo.out);
        assertTrue(echo.out.contains("[INFO]: [x, y]"), echo.out);
        assertFalse(echo.out.contains("Do you want to execute another command?"), echo.out);

        Jvm ask = demo("", "S2");
        assertEquals(1, ask.exit, ask.out);
        // S2 asks for a name, which standalone mode refuses, so no greeting is printed.
        assertTrue(ask.out.contains("Forbidden read action for standalone command execution"), ask.out);
        assertFalse(ask.out.contains("hello"), ask.out);
    }
}
