package com.torlavex.cs.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.consume.GhostCrSyncTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A migrate exports the CRs of a database in blocks and imports them into the central CR database. */
public class MigrateBetweenDatabasesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMigrateMovesTheCrsOfADatabaseIntoTheCentralCrDatabase() throws Exception
    {
        String central = folder.getRoot() + "/central";
        String source = folder.getRoot() + "/source";
        SystemData data = GhostCrSyncTest.twoDatabases(central, source);
        String cr = GhostCrSyncTest.submitCr(GhostCrSyncTest.admin(source), "problem_synopsis", "paper out", "crstatus", "entered");
        UserInfo admin = GhostCrSyncTest.admin(central);
        LocalExporter exporter = new LocalExporter(new ExportSessions(PTUtility.getSessionTable().getHostList(),
                new SystemDataTransactionSettings(data)));
        CvidQueue crs = CvidQueue.create(exporter.getExportCandidates(admin, source),
                new CvidFileStore(new File(folder.getRoot(), "source.migrate_cvids")), 100);

        new Migrator(crs, source, "central", new Importer(), exporter, null, null).migrate(admin);

        FormData migrated = new FormData();
        migrated.addAttribute(new FormAttribute("problem_number", cr, false));
        migrated.addAttribute(new FormAttribute("problem_synopsis", false));
        assertTrue(new ChangeApi(new PTError()).ccmProblemShow(admin.getToken(), migrated, false));
        assertEquals("paper out", migrated.getAttribute("problem_synopsis").getValue());
        assertEquals(0, crs.size());
    }
}
