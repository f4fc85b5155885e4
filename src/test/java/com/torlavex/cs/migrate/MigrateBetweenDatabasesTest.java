package com.torlavex.cs.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.consume.GhostCrSyncTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The migrate page's calls (MigrateUtilsAjax, just behind its licence check) start, stop and watch
 * a migrate of a database's CRs, exported in blocks and imported into the central CR database.
 */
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
        String[] crs = { GhostCrSyncTest.submitCr(GhostCrSyncTest.admin(source), "problem_synopsis", "paper out"),
                GhostCrSyncTest.submitCr(GhostCrSyncTest.admin(source), "problem_synopsis", "toner low") };
        ExportSessions sessions = new ExportSessions(PTUtility.getSessionTable().getHostList(),
                new SystemDataTransactionSettings(data));
        ServiceLocator.setLocalExporter(new LocalExporter(sessions));
        ServiceLocator.setMigrateService(MigrateService.forCentralServer(new Importer(), 100, null));
        UserInfo admin = GhostCrSyncTest.admin(central);
        StringBundle ids = StringBundle.forName("51_patch");
        assertEquals(ids.getResourceString("centralDatabaseXCannotBeMigrated", central), MigrateUtilsAjax.migrateFrom(admin, central, null));
        assertEquals(ids.getResourceString("onlyAdminsCanMigrate"),
                MigrateUtilsAjax.migrateFrom(UserInfo.forChangeUser("User", "alice", central, central), source, null));

        synchronized (sessions) // holds the migrate in its first export until it is canceled
        {
            assertEquals(2, ((MigrateProgress) MigrateUtilsAjax.migrateFrom(admin, source, null)).getTotalCrs());
            assertEquals(null, MigrateUtilsAjax.cancel(admin, source));
        }
        awaitDone();
        assertTrue(ServiceLocator.migrateService().awaitProgress(source, 0).isCanceled());

        MigrateUtilsAjax.migrateFrom(admin, source, null);
        awaitDone();
        for (int i = 0; i < crs.length; i++)
        {
            FormData migrated = new FormData();
            migrated.addAttribute(new FormAttribute("problem_number", crs[i], false));
            migrated.addAttribute(new FormAttribute("problem_synopsis", false));
            assertTrue(new ChangeApi(new PTError()).ccmProblemShow(admin.getToken(), migrated, false));
            assertEquals(i == 0 ? "paper out" : "toner low", migrated.getAttribute("problem_synopsis").getValue());
        }
    }

    /** Reads the progress as the page does until no migrate runs. */
    private static void awaitDone() throws InterruptedException
    {
        for (int i = 0; i < 300 && MigrateUtilsAjax.checkProgress() instanceof MigrateProgress; i++)
            Thread.sleep(100);
        assertEquals(null, MigrateUtilsAjax.checkProgress());
    }
}
