/*
 * Starts an in-memory LDAP server from the directory.ldif stub once per class and points the
 * shared TDS connection settings at it as the administrator. It then drives TDSService,
 * LdapCacheService and UserPreferenceMgr against that server. Before the server starts, setup
 * loads the shipped configuration and installs a new cache manager and preferences outsourcer in
 * ServiceLocator. startDirectory, stopDirectory and port are public static so other test classes
 * can reuse the same setup. The static server field ties them together, so port and stopDirectory
 * work only after startDirectory has run.
 */
package com.torlavex.cs.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.ChangeException;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;
import com.torlavex.tds.standin.DirectoryStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The directory classes against the in-memory directory stand-in. */
public class DirectoryStandInTest
{
    /**
     * Null until startDirectory runs; shared by every test here and by any class that calls
     * startDirectory.
     */
    private static InMemoryDirectoryServer server;

    /** Also used by the other directory tests: configuration loaded, directory started and connected. */
    @BeforeClass
    public static void startDirectory() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false));
        // Port 0 lets the server pick a free port, which is why the URL below reads it back with
        // getListenPort.
        server = DirectoryStandIn.start(0, "stubs/directory.ldif");
        TDSConnectionParameters params = new TDSConnectionParameters();
        params.setUrl("ldap://localhost:" + server.getListenPort());
        params.setUser(DirectoryStandIn.ADMIN_DN);
        params.setPassword(DirectoryStandIn.ADMIN_PASSWORD, true);
        TDSInformation.getInstance().setTdsInformation(params); // the configured directory, as its setup page saves it
    }

    @AfterClass
    public static void stopDirectory()
    {
        server.shutDown(true);
    }

    public static int port()
    {
        return server.getListenPort();
    }

    @Test
    public void userAuthenticatesOnlyWithRightPassword() throws Exception
    {
        // Reads the tdsSYNERGYUserName attribute from the object authenticateUser returns,
        // confirming it is alice's entry.
        assertEquals("alice", TDSService.authenticateUser("alice", "alice123").getAttrIdVal("tdsSYNERGYUserName"));
        try
        {
            // The same user with a wrong password must throw LoginException; reaching the next
            // line fails the test.
            TDSService.authenticateUser("alice", "wrong");
            org.junit.Assert.fail("wrong password accepted");
        }
        catch (LoginException expected)
        {
        }
    }

    @Test
    public void usersAndNestedGroupsComeBack() throws Exception
    {
        List<String> users = TDSService.getMasterUserList(true);
        assertTrue(users.containsAll(java.util.Arrays.asList("alice", "bob", "carol")));
        // carol must come back in both testers and engineering.
        List<String> groups = TDSService.getTDSUsersGroups("carol");
        assertTrue(groups.contains("testers") && groups.contains("engineering"));
    }

    @Test
    public void preferenceIsReadBackFromDirectoryAfterCacheIsCleared() throws Exception
    {
        Map<String, Object> prefs = new Hashtable<String, Object>();
        prefs.put("user_cr_notes", "false");
        // True stores "false" in the directory, while the next call, with false, changes only the
        // cached copy to "true".
        LdapCacheService.setUserPreferences("bob", prefs, true);
        Map<String, Object> cachedOnly = new Hashtable<String, Object>();
        cachedOnly.put("user_cr_notes", "true");
        LdapCacheService.setUserPreferences("bob", cachedOnly, false);
        // Drops the cached preferences without touching the directory, so the read below must
        // fetch "false" from the directory rather than the cached "true".
        LdapCacheService.deletePreferences("bob", false);
        assertEquals("false", LdapCacheService.getUserPreferences("bob", true, false).get("user_cr_notes"));
    }

    @Test
    public void renamingAPreferenceOntoAnExistingOneKeepsIt() throws Exception
    {
        Map<String, Object> prefs = new Hashtable<String, Object>();
        prefs.put("user_cr_notes", "false");
        prefs.put("user_cr_colour", "blue");
        LdapCacheService.setUserPreferences("carol", prefs, true);
        Hashtable<String, String> rename = new Hashtable<String, String>();
        rename.put("user_cr_notes", "user_cr_colour");
        try
        {
            // Renaming user_cr_notes onto the existing user_cr_colour must throw ChangeException,
            // and the assertion after the catch checks that "blue" survived.
            UserPreferenceMgr.csapiEditUserPreferences("carol", rename, UserPreferenceMgr.NAMECHANGE, null);
            fail("rename onto an existing preference accepted");
        }
        catch (ChangeException expected)
        {
        }
        assertEquals("blue", LdapCacheService.getUserPreferences("carol", true, false).get("user_cr_colour"));
    }
}
