/*
 * Sets up a central and a source database, flags the central one as the central CR database in its
 * engine.properties, and checks that ExportSessions refuses it with SessionException. An engine
 * session opened just before the refused call and another opened just after it bracket any
 * sessions the call opened. Each of those must be closed again.
 */
package com.torlavex.cs.migrate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torlavex.cm.engine.Engine;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.consume.GhostCrSyncTest;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportSessionsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The session started to export from the central CR database, which cannot be migrated, is stopped again. */
    @Test
    public void sessionOnTheCentralDatabaseIsStoppedWhenRefused() throws Exception
    {
        String central = folder.getRoot() + "/central";
        SystemData data = GhostCrSyncTest.twoDatabases(central, folder.getRoot() + "/source");
        // The final true appends the flag to the engine.properties that twoDatabases wrote.
        FileUtils.write(new File(central, "engine.properties"), "s.central_cr_database=true\n", "UTF-8", true);
        ExportSessions sessions = new ExportSessions(PTUtility.getSessionTable().getHostList(), new SystemDataTransactionSettings(data));
        // Opening and closing a session gives a number just below any session getSession may open;
        // the second probe after the call gives the upper bound.
        int before = Engine.open(central);
        Engine.close(before);
        try
        {
            sessions.getSession(central);
            fail("the central CR database was opened for export");
        }
        catch (SessionException expected)
        {
        }
        int after = Engine.open(central);
        Engine.close(after);
        // Every number strictly between the probes belongs to the refused call: for example,
        // probes 3 and 6 check sessions 4 and 5.
        for (int session = before + 1; session < after; session++)
            assertFalse("session " + session + " still runs", Engine.isOpen(session));
    }
}
