package com.torlavex.cs.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.internal.services.ClusterLoopbackTest;
import com.torlavex.cs.internal.services.RemoteServerServiceFactory;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.session.SystemDataTransactionSettings;
import com.torlavex.cs.sync.consume.GhostCrSyncTest;
import com.torlavex.cs.user.TaskTokens;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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

    private ExportSessions sessions;

    @Test
    public void aMigrateMovesTheCrsOfADatabaseIntoTheCentralCrDatabase() throws Exception
    {
        String central = folder.getRoot() + "/central";
        String source = folder.getRoot() + "/source";
        String[] crs = twoCrsToMigrate(central, source);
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
        assertMigrated(admin, crs);
    }

    /**
     * A migrate from a database of a running remote server (on a loopback port, known to central as
     * that database's server): central fetches the package files the remote exported from
     * <remote>/move_temp_file.do, which moves them. A request with an unknown token gets no file.
     */
    @Test
    public void aMigrateFromARemoteServersDatabaseMovesItsPackageFromTheRemote() throws Exception
    {
        String central = folder.getRoot() + "/central";
        final String source = folder.getRoot() + "/remote";
        String[] crs = twoCrsToMigrate(central, source);
        HttpServer remote = ClusterLoopbackTest.loopbackRemote();
        final String remoteUrl = "http://localhost:" + remote.getAddress().getPort() + "/";
        ServiceLocator.setRemoteServerFactory(new RemoteServerServiceFactory());
        RemoteServer server = new RemoteServer(remoteUrl, "remote", null, 0);
        server.setReleaseLevel(175);
        ServiceLocator.setRemoteServers(new RemoteServers(PTUtility.getWsconfigDir()));
        ServiceLocator.remoteServers().add(server);
        DatabaseInfoProvider databases = ServiceLocator.databaseInfoProvider();
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider(null, false) { // central's view of the cluster
            public boolean isDatabaseLocal(String database) { return !database.equals(source); }
            public String getRemoteServerUrlFromDatabaseName(String database) { return remoteUrl; }
            public List<DatabaseEntry> getRemoteServerDatabaseList(String url) { return Collections.singletonList(new DatabaseEntry(source)); }
        });
        // the admin task token central got from the remote server (its authorizeOnDatabase asks central back)
        ServiceLocator.setTaskTokens(new TaskTokens());
        ServiceLocator.taskTokens().addTaskToken(ServiceLocator.getLocalAdminService().getDatabaseAdmin(), source,
                GhostCrSyncTest.admin(source).getToken());
        try
        {
            UserInfo admin = GhostCrSyncTest.admin(central);
            MigrateUtilsAjax.migrateFrom(admin, source, null);
            awaitDone();
            ServiceLocator.migrateService().awaitProgress(source, 0); // throws what stopped the migrate
            assertMigrated(admin, crs);
            assertEquals(0, FileUtils.listFiles(new File(source, "export"), null, true).size());

            File exported = new File(source, "export/pkg/package.properties");
            FileUtils.write(exported, "o.1.cvtype=problem\n");
            try
            {
                IOUtils.toByteArray(new URL(remoteUrl + "move_temp_file.do?token=unknown&file=" + exported));
                fail();
            }
            catch (IOException e)
            {
                assertTrue(exported.exists());
            }
        }
        finally
        {
            ServiceLocator.setDatabaseInfoProvider(databases);
            remote.stop(0);
        }
    }

    /**
     * The central and the source database, the source holding two CRs ("paper out", "toner low"), and
     * the migrate service with the local exporter over sessions; returns the CRs' numbers.
     */
    private String[] twoCrsToMigrate(String central, String source) throws Exception
    {
        SystemData data = GhostCrSyncTest.twoDatabases(central, source);
        String[] crs = { GhostCrSyncTest.submitCr(GhostCrSyncTest.admin(source), "problem_synopsis", "paper out"),
                GhostCrSyncTest.submitCr(GhostCrSyncTest.admin(source), "problem_synopsis", "toner low") };
        sessions = new ExportSessions(PTUtility.getSessionTable().getHostList(), new SystemDataTransactionSettings(data));
        ServiceLocator.setLocalExporter(new LocalExporter(sessions));
        ServiceLocator.setMigrateService(MigrateService.forCentralServer(new Importer(), 100, null));
        return crs;
    }

    /** The central CR database shows the CRs, their synopses "paper out" and "toner low". */
    private static void assertMigrated(UserInfo admin, String[] crs) throws Exception
    {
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
