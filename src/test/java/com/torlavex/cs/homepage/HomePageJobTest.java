package com.torlavex.cs.homepage;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Home pages stored in and loaded from the directory, with the reports they run. */
public class HomePageJobTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        DirectoryStandInTest.startDirectory();
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void predefinedHomePageIsCreatedAndLoadedWithItsReport() throws Exception
    {
        HomePageMgr mgr = new HomePageMgr(null, true);
        mgr.setLdapHomePages(PackageInstaller.ReadFile(PTUtility.getSystemDir() + "predefinedHomePages.xml", false));
        HomePage page = mgr.getHomePages().getHomePage("Default");
        assertEquals("Assigned to me", page.getHomePageReports().get(0).getName());
        assertEquals("cvtype='problem' and crstatus='assigned' and resolver='%user'",
                page.getConfigFile().GetQueryEntry(page.getConfigFile().GetRelReportEntry("Assigned to me").GetQuery()).GetQryString());
    }
}
