package org.velriren.ee.commons.agent.services.dataflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.ConsoleBuilder;
import com.prirarex.cmd.server.ConsoleServerType;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.installer.Jvm;

class ProfileDataConsoleTest {

    /**
     * The agent start's console steps: build, register, load ProfileData, serve standard input.
     */
    public static void main(String[] args) throws Exception {
        ConsoleBuilder builder = ConsoleBuilder.get().helpCommand();
        ServiceRegistryFactory.get().registerService(CommandConsole.class, builder.build());
        Class.forName(ProfileData.class.getName());
        builder.activate(ConsoleServerType.SCLINE);
    }

    @Test
    void profileCommandsTypedOnTheConsole() throws Exception {
        File dir = Files.createTempDirectory("profile").toFile();
        Jvm run = Jvm.run("help\nprofile dump\nprofile expand a.B\nprofile clear\nprofile export\nprofile\n",
                Collections.singletonList("-Dhdiv.config.dir=" + dir), ProfileDataConsoleTest.class.getName());

        String out = run.out;
        assertTrue(out.contains("profile   dump - dumps profile info, expand classname"), out);
        assertTrue(out.contains("Profile dumped") && new File(dir, "local/profile_bootstrap.html").isFile(), out);
        assertTrue(out.contains("Expanded class a.B total 1") && out.contains("Profile cleared"), out);
        assertTrue(out.contains("\"callCount\":0,") && out.contains("\"data\":[]"), out);
        assertTrue(out.contains("Wrong number of arguments for profile"), out);
    }
}
