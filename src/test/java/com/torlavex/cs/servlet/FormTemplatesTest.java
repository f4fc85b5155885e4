/*
 * Renders the PTweb, WsUpdate and PTaction pages through ServletRequests.page for a user and an
 * administrator who are activated once for the whole class. Each test looks for markers of the
 * data the page should show. form puts ACTION_FLAG and TEMPLATE_FLAG ahead of any further name and
 * value pairs. Other tests submit CRs, create an object, or begin tracked requests, then check the
 * cancel page and a CSV report's quoting.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PTweb forms render from the shipped templates with their data, for a user and an
 * administrator made active as validateAToken leaves them just behind the licence check.
 */
public class FormTemplatesTest
{
    private static SystemData data;
    private static UserInfo user;
    private static UserInfo admin;

    /**
     * The order follows the shown comments: directory first, then the active user and
     * configuration, security data, build number and thread pool, and finally the two activations.
     */
    @BeforeClass
    public static void activeUsers() throws Exception
    {
        DirectoryStandInTest.startDirectory(); // a report reads the user's preferences from the directory
        ServletJobsTest.activeUser();
        data = PTUtility.getSystemData();
        data.GetPTDataStruct().loadSecurityData(); // as Bootstrap: the CR process is loaded before the configuration
        // The admin form tests look for exactly "Build 4711".
        PTUtility.setBuildNumber("4711"); // as Bootstrap reads system/buildnum
        ServiceLocator.setGenericThreadPool(Executors.newCachedThreadPool());
        user = activate("alice", "User");
        admin = activate("admin", "Admin");
    }

    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    private static UserInfo activate(String name, String role) throws Exception
    {
        // The default database is passed as both database arguments of activateUserAndUpdate.
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        return api.GetActiveUserInfo(api.activateUserAndUpdate(name, db, db, role, true));
    }

    private static String form(UserInfo ui, String actionFlag, String templateFlag, String... more) throws Exception
    {
        // more must hold name and value pairs; for example, two extras give a six-element array
        // with ACTION_FLAG and TEMPLATE_FLAG in the first four slots.
        String[] nameValues = new String[more.length + 4];
        nameValues[0] = "ACTION_FLAG";
        nameValues[1] = actionFlag;
        nameValues[2] = "TEMPLATE_FLAG";
        nameValues[3] = templateFlag;
        System.arraycopy(more, 0, nameValues, 4, more.length);
        return ServletRequests.page(PTweb.class, ui, nameValues);
    }

    private static String packages(UserInfo ui, String actionFlag) throws Exception
    {
        return ServletRequests.page(WsUpdate.class, ui, "ACTION_FLAG", actionFlag);
    }

    private static String cancel(UserInfo ui, String requestId) throws Exception
    {
        return ServletRequests.page(PTaction.class, ui, "ACTION_FLAG", "cancel_long_request", "long_request_id", requestId);
    }

    @Test
    public void framesAndQueryFormsRenderWithTheirData() throws Exception
    {
        String frameset = form(user, "frameset_form", "Frameset");
        assertTrue(frameset, frameset.contains("NAME=\"buttonbar\"") && frameset.contains("NAME=\"workspace\""));
        String query = form(user, "query_form", "QueryForm");
        assertTrue(query, query.contains(">All CRs<") && query.contains(">Assigned to me<"));
        // The prompt maps placeholder_1 to severity, so the page shows the label and lists
        // severity values such as medium.
        String prompts = form(user, "prompting_query_form", "PromptingQuery", "XML_CONTENT",
                "<prompting_query><placeholder name=\"%placeholder_1%\" attribute=\"severity\" label=\"How bad\"/></prompting_query>");
        assertTrue(prompts, prompts.contains("How bad") && prompts.contains(">medium<"));
    }

    @Test
    public void crSubmitFormListsTheSubmitTransitionsAttributes() throws Exception
    {
        String page = form(user, "problem_submit_form", "START_HERE2entered");
        // The PTweb page and CsAPI.PreCRSubmit must each declare a JavaScript variable for every
        // listed attribute of the START_HERE2entered transition.
        String api = new CsAPI().PreCRSubmit("User", "START_HERE2entered", new PTError());
        for (String attribute : new String[] { "problem_synopsis", "problem_description", "severity" })
            assertTrue(page + api, page.contains("var " + attribute + " = ") && api.contains("var " + attribute + " = "));
    }

    @Test
    public void objectAndBulkModifyFormsShowTheirData() throws Exception
    {
        // Creates an attachment object named notes.txt and returns its cvid, which the object form
        // then shows.
        String cvid = new ChangeApi(new PTError()).ccmObjectCreate(user.getToken(), "", "attachment", "notes.txt", "1", "working");
        String object = form(user, "object_attr_show_form", "cvtype", "cvid", cvid, "from_db_path", user.getDatabase());
        assertTrue(object, object.contains("notes.txt"));
        // Attribute names are separated by "|"; the page must carry resolver's label and the
        // severity value high.
        String bulk = form(user, "bulk_modify_form", "BulkModify", "attributeNames", "severity|resolver");
        assertTrue(bulk, bulk.contains("{\"name\":\"resolver\",\"label\":\"Resolver\"}") && bulk.contains(">high<"));
    }

    @Test
    public void adminFormsShowTheBuildNumberAndTheAclAttributes() throws Exception
    {
        assertTrue(form(admin, "admin_form", "Admin").contains("Build 4711"));
        assertTrue(form(admin, "buffered_admin_form", "Admin").contains("Build 4711"));
        String acl = form(admin, "acl_form", "AclForm", "ACL_ID", "CRs");
        assertTrue(acl, acl.contains("unescape('problem_synopsis')"));
        String packages = packages(admin, "package_form");
        assertTrue(packages, packages.contains("var token = \"" + admin.getToken() + "\""));
    }

    @Test
    public void statusPagesShowTheirMessage() throws Exception
    {
        // Begins a tracked request and cancels it by id; the page shows resource string java0132.
        String canceled = cancel(user, RequestTracker.instance().beginRequest(user, "long").getId());
        assertTrue(canceled, canceled.contains(data.getResourceString("java0132")));
        // A CR number assumed not to exist, so the show form answers with resource string
        // java0236.
        String unknownCr = form(user, "problem_show_form", "DefaultCRShow", "problem_number", "999999999");
        assertTrue(unknownCr, unknownCr.contains(data.getResourceString("java0236")));
        // install_package with no package name gives the "A package name is required" page.
        String noPackage = packages(admin, "install_package");
        assertTrue(noPackage, noPackage.contains("A package name is required"));
    }

    @Test
    public void reportOfARequestTheTrackerNoLongerKnowsAnswersTheCancelPage() throws Exception
    {
        // An id the tracker never issued, so the report request gets the same cancel message.
        String page = ServletRequests.page(PTaction.class, user, "ACTION_FLAG", "report", "CHOSEN_REPORT", "Basic Summary CSV",
                "REPORT_CONFIG_TYPE", "3", "long_request_id", "ended_" + System.nanoTime());
        assertTrue(page, page.contains(data.getResourceString("java0132")));
    }

    @Test
    public void csvReportQuotesEachValueOnce() throws Exception
    {
        FormData cr = new FormData();
        // Quotes inside the value, plus a nanoTime so the synopsis is unique.
        cr.addAttribute(new FormAttribute("problem_synopsis", "kettle \"leaks\" " + System.nanoTime(), true));
        String number = ServiceLocator.commonApi().submit(user, "entered", cr);
        RequestParameters params = new RequestParameters();
        params.addParameter("token", user.getToken());
        params.addParameter("REPORT_CONFIG_TYPE", "3");
        params.addParameter("QUERY_STRING", "cvtype='problem' and problem_number='" + number + "'");
        String file = "csv" + System.nanoTime();
        new ReportRunner(file, "Basic Summary CSV", null, params, null, false, null, null, null, false,
                RequestTracker.instance().beginRequest(user, "csv")).run();
        String csv = PTUtility.loadFile(new File(PTUtility.getWsfilesDir(user.getUser()) + file), "UTF-8");
        // CSV doubles each inner quote, so kettle "leaks" becomes "kettle ""leaks"" " following
        // the quoted CR number.
        assertTrue(csv, csv.contains("\"" + number + "\",\"kettle \"\"leaks\"\" "));
    }
}
