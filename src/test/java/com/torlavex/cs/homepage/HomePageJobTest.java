/*
 * Works against the directory started for the class. The first test installs the pages from
 * predefinedHomePages.xml and checks the Default page's first report and the query text behind it.
 * The second starts sessions through ReportJobsTest, submits one CR, and installs the predefined
 * reports into the directory. It builds a page from JSON with two reports, saves it for the user,
 * and runs each report through ReportRunner, expecting at least one row.
 */
package com.torlavex.cs.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.report.ReportJobsTest;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;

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
        // The query is found in two steps: the report entry gives a query name, whose query entry
        // gives the string.
        assertEquals("cvtype='problem' and crstatus='assigned' and resolver='%user'",
                page.getConfigFile().GetQueryEntry(page.getConfigFile().GetRelReportEntry("Assigned to me").GetQuery()).GetQryString());
    }

    /**
     * A page made as CreateHomePage makes it from a report of pt.cfg and one of the predefined
     * shared reports (installed as the admin form installs them); each report runs as
     * HomePageUtilsAjax.runHomePageReport runs it.
     */
    @Test
    public void homePageMadeFromShippedReportsRunsThem() throws Exception
    {
        UserInfo user = ReportJobsTest.startSessions();
        FormData cr = new FormData();
        cr.addAttribute(new FormAttribute("problem_synopsis", "home page row", false));
        // One CR in state "entered" gives the reports a row to return; without it the row-count
        // checks at the end could not pass.
        ServiceLocator.commonApi().submit(user, "entered", cr);
        new InstallPredefinedReports().updateLdapServer();
        HomePage page = HomePageFactory.convertToHomePage(user, JSONObject.parse("{\"name\":\"Shipped\",\"pageLayout\":\"1\","
                + "\"drop1\":[{\"name\":\"Basic Summary\",\"configType\":\"3\"},{\"name\":\"Resolver/Release matrix\",\"configType\":\"2\"}]}"), "");
        // The list is built by hand: setHomePages gets an empty list, which add then fills.
        HomePages pages = new HomePages();
        pages.setHomePages(new ArrayList<HomePage>());
        pages.getHomePages().add(page);
        // save returns true when the pages are stored.
        assertTrue(new HomePageMgr(user, false).save(pages));
        for (HomePageReport report : page.getHomePageReports())
        {
            RequestParameters params = new RequestParameters();
            params.addParameter("REPORT_CONFIG_TYPE", "4");
            params.addParameter("QUERY_CONFIG_TYPE", "4");
            // CHOSEN_QUERY is the query name the page's config file holds for this report.
            params.addParameter("CHOSEN_QUERY", page.getConfigFile().GetRelReportEntry(report.getName()).GetQuery());
            params.addParameter("database", user.getDatabase());
            params.addParameter("token", user.getToken());
            // Each run gets its own request from RequestTracker, named after the report.
            ReportRunner runner = new ReportRunner(user.getToken(), report.getName(), "Shipped",
                    RequestTracker.instance().beginRequest(user, report.getName()), params);
            runner.run();
            // The report name is the failure message, so the failing report is named.
            assertTrue(report.getName(), runner.getQueryData().size() > 0);
        }
    }
}
