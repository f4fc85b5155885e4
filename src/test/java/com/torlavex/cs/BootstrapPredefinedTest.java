package com.torlavex.cs;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.homepage.BrowsableQueriesMgr;
import com.torlavex.cs.homepage.HomePageMgr;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Starts on a fresh directory: the shipped shared reports, home pages and browse queries, installed once per directory version. */
public class BootstrapPredefinedTest
{
    @Test
    public void startInstallsTheShippedReportsHomePagesAndBrowseQueriesOncePerDirectoryVersion() throws Exception
    {
        DirectoryStandInTest.startDirectory(); // a copy of the shipped web folder; its directory: the stand-in's LDIF
        List<URL> classPath = new ArrayList<URL>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            classPath.add(new File(path).toURI().toURL());
        for (int start = 1; start <= 3; start++)
        {
            if (start == 3) // as CsAPI FixTdsForMigration (586) behind its licence check
            {
                TDSService.deleteSharedAndSystemPreferences();
                TDSService.updateChangeVersionInLdap("1");
            }
            // each start a new program (its own classes and statics), on the same web folder and directory
            URLClassLoader program = new URLClassLoader(classPath.toArray(new URL[0]), null);
            Thread.currentThread().setContextClassLoader(program);
            program.loadClass(BootstrapPredefinedTest.class.getName()).getMethod("startAndCheck", String.class).invoke(null, PTUtility.getRootDir());
        }
    }

    /** Run in the new program: its start, then what alice and the directory have. */
    public static void startAndCheck(String root) throws Exception
    {
        Bootstrap.startup(new File(root), new File("stubs/ccm_home"), "test", "http", "localhost", 8080);
        String db = PTUtility.getSystemData().GetDefaultDatabase();
        CcmApi api = new CcmApi();
        UserInfo alice = api.GetActiveUserInfo(api.activateUserAndUpdate("alice", db, db, "User", true));
        // what HomePageLoaderAction and the browse page read behind their licence check
        assertEquals("Assigned to me", new HomePageMgr(alice, false).getHomePages().getHomePage("Default").getHomePageReports().get(0).getName());
        assertEquals("Assigned to me", new BrowsableQueriesMgr(alice, false).getBrowsableQueries(true).getBrowsableQueries().get(0).getName());
        assertEquals(Arrays.asList("\"Open\" CRs by Severity for Release 1.0", "Assigned to me", "Resolved within the last two weeks",
                "Resolver Workload for Release 1.0", "Resolver/Release matrix", "Status/Priority matrix for release 1.0",
                "Status/Severity matrix for release 1.0"), FolderMgr.getInstance(alice).getFolderMembers(2, "CRREPORTSHARED", "Dev"));
        assertEquals("2", TDSService.getObjectAttribtes("(objectClass=torlavexDirectoryVersion)",
                "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", new String[] { "torlavexVersion" }).get("torlavexVersion"));
    }
}
