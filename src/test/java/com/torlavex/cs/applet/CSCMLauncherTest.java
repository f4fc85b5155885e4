/*
 * Starts CSCMLauncher on Unix with a built MAC string and argument array, and checks what the
 * client process received by reading a file the client writes. The first test runs the client
 * under stubs/ccm_home and expects the first log line to be "-r " followed by the command. The
 * second writes its own shell script that prints each argument on its own line, so a database path
 * containing a space shows whether it arrives as one argument. Both tests poll for the log up to
 * 50 times at 100 ms, about five seconds.
 */
package com.torlavex.cs.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlavex.cs.applet.util.Utilities;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The launch of the CM client for a chosen database and role, with the stand-in client: the request
 * is signed with the router port that the start reads (before SystemData exists) and
 * getCcmProperties answers.
 */
public class CSCMLauncherTest
{
    @Test
    public void commandForDatabaseIsBuiltAndRun() throws Exception
    {
        File log = new File("/tmp/cmsynergy-args.txt");
        // Removing an old log first means the poll below only succeeds on a file written by this
        // run.
        log.delete();
        PTUtility.setCcmHome("stubs/ccm_home");
        // Reads the router port from the ccm home set just above, so it must follow setCcmHome.
        PTUtility.setCcmRouterPort();
        String command = Utilities.createMACString("alice", "/dbs/change", "show", new String[] { "42" },
                PTUtility.getCcmRouterPort());
        assertNotNull(command);
        CSCMLauncher launcher = new CSCMLauncher();
        launcher.setApp(new File("stubs/ccm_home/bin/cmsynergy").getAbsolutePath());
        launcher.setCommand(command);
        // The last argument is the MAC, the text after the final space of the command.
        launcher.setArgs(new String[] { "alice", "/dbs/change", "show", "42", command.substring(command.lastIndexOf(' ') + 1) });
        launcher.setIsUnix(true);
        launcher.run();
        for (int i = 0; i < 50 && !log.exists(); i++)
            Thread.sleep(100);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals("-r " + command, lines.get(0));
    }

    @Test
    public void databaseWithSpaceReachesClientAsOneArgument() throws Exception
    {
        File dir = Files.createTempDirectory("cmclient").toFile();
        File client = new File(dir, "cmsynergy");
        File log = new File(dir, "args.txt");
        // The script writes to a .tmp file and renames it with mv, so the log appears only when
        // complete and the poll never reads a half-written file.
        Files.write(client.toPath(), ("#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + log + ".tmp' && mv '" + log + ".tmp' '" + log + "'\n").getBytes());
        client.setExecutable(true);
        // The router port is given directly as "2000", so this test needs no ccm home.
        String command = Utilities.createMACString("alice", "/dbs/my change", "show", new String[] { "42" }, "2000");
        String mac = command.substring(command.lastIndexOf(' ') + 1);
        CSCMLauncher launcher = new CSCMLauncher();
        launcher.setApp(client.getAbsolutePath());
        launcher.setCommand(command);
        launcher.setArgs(new String[] { "alice", "/dbs/my change", "show", "42", mac });
        launcher.setIsUnix(true);
        launcher.run();
        for (int i = 0; i < 50 && !log.exists(); i++)
            Thread.sleep(100);
        // "/dbs/my change" on a single line proves the path was not split at its space.
        assertEquals(Arrays.asList("-r", "alice", "/dbs/my change", "show", "42", mac), Files.readAllLines(log.toPath()));
    }
}
