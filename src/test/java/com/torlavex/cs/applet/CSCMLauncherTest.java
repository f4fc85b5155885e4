package com.torlavex.cs.applet;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.applet.util.Utilities;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The launch of the CM client for a chosen database and role, with the stand-in client. */
public class CSCMLauncherTest
{
    @Test
    public void commandForDatabaseIsBuiltAndRun() throws Exception
    {
        File log = new File("/tmp/cmsynergy-args.txt");
        log.delete();
        String command = Utilities.createMACString("alice", "/dbs/change", "show", new String[] { "42" }, "8830");
        CSCMLauncher launcher = new CSCMLauncher();
        launcher.setApp(new File("stubs/ccm_home/bin/cmsynergy").getAbsolutePath());
        launcher.setCommand(command);
        launcher.setIsUnix(true);
        launcher.run();
        for (int i = 0; i < 50 && !log.exists(); i++)
            Thread.sleep(100);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("-r " + command, lines.get(0));
    }
}
