package com.torlavex.cs.sync.consume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.sync.SavedId;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import net.sf.ehcache.CacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A CR changed in the central CR database is logged by the central server's SyncService and
 * written by the task database's consumer (PerDatabaseConsumer, GhostCrUpdater) as a ghost CR.
 */
public class GhostCrSyncTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Loads a copy of the shipped configuration that lists the two databases, the first as the
     * central CR database (dcm_dbid "central"), on a central server, with sessions as Bootstrap
     * starts them.
     */
    public static SystemData twoDatabases(String central, String other) throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        try (Writer cfg = new FileWriter(PTUtility.getWsconfigDir() + "pt.cfg", true))
        {
            for (String db : new String[] { central, other })
                cfg.write("[CCM_SYSTEM][CCM_DATABASE][NAME]" + db + "[/NAME][ALIAS]" + new File(db).getName()
                        + "[/ALIAS][MIN_SESSIONS]0[/MIN_SESSIONS][MAX_SESSIONS]3[/MAX_SESSIONS][/CCM_DATABASE][/CCM_SYSTEM]\n");
            cfg.write("[CCM_SYSTEM][CENTRAL_CR_DATABASE]" + central + "[/CENTRAL_CR_DATABASE][/CCM_SYSTEM]\n");
        }
        data.loadConfigurationFiles();
        new File(central).mkdirs();
        try (Writer engine = new FileWriter(new File(central, "engine.properties")))
        {
            engine.write("s.dcm_dbid=central\n");
        }
        ServiceLocator.appSettings().putString("server_type", "central");
        ServiceLocator.setServerTypeService(ServerTypeService.load());
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false));
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setAccentApi(new AccentApi());
        if (ServiceLocator.databaseInfoProvider() == null) // its cache can be added once per JVM
            ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        return data;
    }

    public static UserInfo admin(String database)
    {
        return new CcmApi().GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(database));
    }

    /** Submits a CR with the attributes (name, value, ...) as the user; returns its number. */
    public static String submitCr(UserInfo user, String... attributes) throws Exception
    {
        AccentEnvelope env = new AccentEnvelope();
        env.setAccentModule("cs_cmds");
        env.setAccentFunction("CSapi_submit");
        env.setAccentArguments(new RFC_Argument[] { new Acc_String(user.getUser()), new Acc_String(user.getReadSecurityValue()),
                new Acc_String(user.getLicenseKey()), new Acc_Integer(0), new Acc_String("problem") });
        env.writeBObjectTagLine();
        for (int i = 0; i < attributes.length; i += 2)
        {
            env.setName(attributes[i]);
            env.setValue(attributes[i + 1]);
            env.writeLine();
        }
        env.writeEObjectTagLine();
        new CcmApi().PTCommandExecute(user, env);
        assertEquals(env.getAccentReturn(), 0, env.getAccentCode());
        return env.getAccentReturn();
    }

    @Test
    public void aCrChangedOnCentralReachesTheTaskDatabaseAsAGhostCr() throws Exception
    {
        String central = folder.getRoot() + "/central";
        String task = folder.getRoot() + "/task";
        twoDatabases(central, task);
        ServiceLocator.setSyncSettings(new Settings(folder.newFolder("system"), Settings.SYNC_FILENAME));
        SyncService sync = SyncService.forCentralServer(folder.newFolder("sync"));
        ServiceLocator.setSyncService(sync);
        sync.start();
        // as submitted on the central server: the engine makes the new CR modifiable in the central CR database
        String cr = submitCr(admin(central), "problem_synopsis", "disk full", "crstatus", "entered");

        sync.sync(cr);
        PerDatabaseConsumer consumer = new PerDatabaseConsumer(task, new GhostCrUpdater(),
                new SavedId(new File(folder.getRoot(), "task.next_id")));
        consumer.awaitSnapshotsAndUpdate();
        sync.stop();

        FormData ghost = new FormData();
        ghost.addAttribute(new FormAttribute("problem_number", cr, false));
        ghost.addAttribute(new FormAttribute("problem_synopsis", false));
        assertTrue(new ChangeApi(new PTError()).ccmProblemShow(admin(task).getToken(), ghost, false));
        assertEquals("disk full", ghost.getAttribute("problem_synopsis").getValue());
    }

    /**
     * What CsAPI GetCRFullName reads behind the licence check: a database without DCM has no
     * delimiter (probtrac/problem/problem1/1), a DCM database its own and its id (central/problem/problem1/1).
     */
    @Test
    public void onlyADcmDatabaseHasADcmDelimiter() throws Exception
    {
        String central = folder.getRoot() + "/central";
        String task = folder.getRoot() + "/task";
        twoDatabases(central, task);
        assertEquals("1", submitCr(admin(task), "problem_synopsis", "disk full")); // the sessions read the databases' DCM settings
        assertEquals("1", submitCr(admin(central), "problem_synopsis", "disk full"));
        assertNull(DbUtils.GetDCMDelimiter(admin(task).getToken()));
        assertEquals("#", DbUtils.GetDCMDelimiter(admin(central).getToken()));
        assertEquals("central", DbUtils.GetDCM_dbid(admin(central).getToken()));
    }
}
