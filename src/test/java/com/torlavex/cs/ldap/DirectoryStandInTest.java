package com.torlavex.cs.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.util.LoginException;
import com.torlavex.tds.standin.DirectoryStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The directory classes against the in-memory directory stand-in. */
public class DirectoryStandInTest
{
    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        server = DirectoryStandIn.start(0, "stubs/directory.ldif");
        TDSConnectionParameters params = new TDSConnectionParameters();
        params.setUrl("ldap://localhost:" + server.getListenPort());
        params.setUser(DirectoryStandIn.ADMIN_DN);
        params.setPassword(DirectoryStandIn.ADMIN_PASSWORD, true);
        TDSClient.getInstance().initializeTDS(params);
    }

    @AfterClass
    public static void stopDirectory()
    {
        server.shutDown(true);
    }

    @Test
    public void userAuthenticatesOnlyWithRightPassword() throws Exception
    {
        assertEquals("alice", TDSService.authenticateUser("alice", "alice123").getAttrIdVal("tdsSYNERGYUserName"));
        try
        {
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
        List<String> groups = TDSService.getTDSUsersGroups("carol");
        assertTrue(groups.contains("testers") && groups.contains("engineering"));
    }

    @Test
    public void preferenceIsReadBackFromDirectory() throws Exception
    {
        Map<String, Object> prefs = new Hashtable<String, Object>();
        prefs.put("user_cr_notes", "false");
        TDSService.setUserPreferences("bob", prefs);
        assertEquals("false", TDSService.getUserPreferences("bob").get("user_cr_notes"));
    }
}
