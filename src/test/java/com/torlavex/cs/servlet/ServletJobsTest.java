/*
 * Sends one request to each of PTweb, PTaction, WsUpdate and CsAPI on the shipped configuration.
 * activeUser builds the services the way start-up does: the session layer, cache manager,
 * privilege and database-info providers, licence manager, CR and object security, the process
 * service loaded from the system directory, and the transition and common APIs. It then activates
 * alice, and other test classes call it to get the same setup. Servlet pages go through
 * ServletRequests.page, which hands the parameters over directly, while CsAPI gets a real posted
 * XML_CONTENT parameter and so runs its own licence check. Synopses carry STAMP because the
 * database keeps CRs between runs.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SharedPreferencesOutsourcer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One request of each servlet. The licence stand-in refuses every user, so PTweb, PTaction and
 * WsUpdate start just behind RequestParameters.validateAToken's licence check, with the
 * parameters as it leaves them for an active user; CsAPI checks the licence itself and refuses.
 */
public class ServletJobsTest
{
    private static final String STAMP = Long.toString(System.nanoTime(), 36); // the database outlives the run
    private static SystemData data;
    private static UserInfo user;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setSharedPreferencesOutsourcer(new SharedPreferencesOutsourcer(false)); // as Bootstrap, standalone
        // A provider set by an earlier class is kept, so the caches it has already built stay in
        // use.
        if (ServiceLocator.cmPrivilegeProvider() == null) // one privilege cache per JVM
            ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setLicenseManager(new LicenseManagerImpl(PTUtility.getWsconfigDir() + "license_data.txt"));
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        PTUtility.setObjectProcessSecurity(new ObjectProcessSecurity()); // as Bootstrap
        // loadProcess runs before the service is registered and handed to the transition service,
        // so both see the loaded process.
        ProcessServiceImpl processService = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        processService.loadProcess();
        ServiceLocator.setProcessService(processService);
        ServiceLocator.setTransitionService(new TransitionServiceImpl(new TriggerService(), processService, new GeneralTriggerService(), data));
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        // alice is activated as a User on the default database; her token, role and database go
        // into every servlet request.
        user = api.GetActiveUserInfo(api.activateUserAndUpdate("alice", db, db, "User", true));
    }

    /**
     * Consecutive strings become a name, then its value: (XML_CONTENT, x) gives {XML_CONTENT=x}.
     */
    private static Map<String, String> params(String... nameValues)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            map.put(nameValues[i], nameValues[i + 1]);
        return map;
    }

    private static String submitCr(String synopsis) throws Exception
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
        // Submits the CR in state entered and returns the identifier that is used as
        // problem_number.
        return ServiceLocator.commonApi().submit(user, "entered", fd);
    }

    @Test
    public void ptwebShowsTheCrForm() throws Exception
    {
        String cr = submitCr("printer jams");
        // The DefaultCRShow template for an existing CR must offer modify_problem and show the
        // CR's synopsis.
        String page = ServletRequests.page(PTweb.class, user, "ACTION_FLAG", "problem_show_form",
                "TEMPLATE_FLAG", "DefaultCRShow", "problem_number", cr);
        assertTrue(page, page.contains("modify_problem") && page.contains("printer jams"));
    }

    @Test
    public void ptactionSubmitsTheCrForm() throws Exception
    {
        // With the BlockStatus template, the page must contain the crSubmitted text filled in with
        // the new CR's number; the timestamp sent is the configuration's load time.
        String page = ServletRequests.page(PTaction.class, user, "ACTION_FLAG", "submit_problem",
                "TEMPLATE_FLAG", "BlockStatus", "timestamp", data.GetConfigurationDataLoadTime(),
                "problem_synopsis", "from the form " + STAMP);
        ChangeApi api = new ChangeApi(new PTError());
        // The new CR is found by its stamped synopsis, taking the first cvid, and its
        // problem_number is read to build the expected message.
        String cvid = api.ccmCVQuery(user, "problem_synopsis='from the form " + STAMP + "'").ret_str.getValue()[0];
        String cr = api.ccmGetCVAttributeValues(user.getToken(), cvid, "problem_number", null)[0];
        assertTrue(page, page.contains(data.getResourceString("crSubmitted", cr)));
    }

    @Test
    public void wsUpdateShowsThePackageForm() throws Exception
    {
        String page = ServletRequests.page(WsUpdate.class, user, "ACTION_FLAG", "package_form");
        assertTrue(page, page.contains("install_package") && page.contains("uninstall_package"));
    }

    @Test
    public void wsUpdateReportsAFailedDeleteAmongSeveralPackages() throws Exception
    {
        // The temp directory is created inside the packages directory, so the delete request names
        // a directory within it.
        File dir = Files.createTempDirectory(new File(PTUtility.getPackagesDir()).toPath(), "packages").toFile();
        File there = new File(dir, "there_" + STAMP);
        assertTrue(there.createNewFile());
        // PACKAGE_NAME joins two names with a vertical bar: gone_ was never created and there_
        // exists. The existing file must still be removed, and the missing one must be named in
        // the failure text.
        String page = ServletRequests.page(WsUpdate.class, user, "ACTION_FLAG", "delete_package",
                "PACKAGE_DIRECTORY", dir.getPath(), "PACKAGE_NAME", "gone_" + STAMP + "|there_" + STAMP);
        assertFalse(there.exists());
        assertTrue(page, page.contains("Failed to remove package gone_" + STAMP));
    }

    @Test
    public void wsUpdateDeletesNoFileOutsideThePackagesFolder() throws Exception
    {
        // This temp directory is outside the packages directory; the request to delete kept_ from
        // it must leave the file in place and be reported as failed.
        File dir = Files.createTempDirectory("elsewhere").toFile();
        File kept = new File(dir, "kept_" + STAMP);
        assertTrue(kept.createNewFile());
        String page = ServletRequests.page(WsUpdate.class, user, "ACTION_FLAG", "delete_package",
                "PACKAGE_DIRECTORY", dir.getPath(), "PACKAGE_NAME", kept.getName());
        assertTrue(kept.exists());
        assertTrue(page, page.contains("Failed to remove package " + kept.getName()));
    }

    @Test
    public void csApiRequestOfAUserIsRefusedByTheLicenceCheck() throws Exception
    {
        // The envelope names the cs_host_name action and alice's token. The answer must carry
        // fault code 6 and the licenseNotAvailable text.
        String xml = "<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Request>"
                + "<csapi_action_flag>cs_host_name</csapi_action_flag><csapi_token>" + user.getToken() + "</csapi_token>"
                + "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML goes in the XML_CONTENT parameter of a POST with an empty body, and the response
        // double collects what CsAPI writes.
        new CsAPI().doPost(ServletRequests.request(params("XML_CONTENT", xml), new byte[0]), ServletRequests.response(out));
        String answer = out.toString("UTF-8");
        assertTrue(answer, answer.contains("<faultcode>6</faultcode>"));
        assertTrue(answer, answer.contains(data.getResourceString("licenseNotAvailable")));
    }

    @Test
    public void csApiAnswersATokenlessRequest() throws Exception
    {
        // getEncoding is sent with no token; the answer must carry fault code 0 and the configured
        // Java charset name.
        String xml = "<SOAP-ENV:Envelope><SOAP-ENV:Body><SOAP-ENV:Request>"
                + "<csapi_action_flag>getEncoding</csapi_action_flag>"
                + "</SOAP-ENV:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsAPI().doPost(ServletRequests.request(params("XML_CONTENT", xml), new byte[0]), ServletRequests.response(out));
        String answer = out.toString("UTF-8");
        assertTrue(answer, answer.contains("<faultcode>0</faultcode>"));
        assertTrue(answer, answer.contains(data.GetJavaStringCharSet()));
    }

    @Test
    public void aBatchOfCrsIsShownAndTransitionedByItsCvidList() throws Exception
    {
        ChangeApi api = new ChangeApi(new PTError());
        String a = submitCr("batch one"), b = submitCr("batch two");
        // The two CRs' cvids joined by a vertical bar form the CVID_LIST parameter.
        String cvids = api.ccmGetCRAttributeValue(user.getToken(), a, "cvid") + "|" + api.ccmGetCRAttributeValue(user.getToken(), b, "cvid");
        String form = ServletRequests.page(PTweb.class, user, "ACTION_FLAG", "problem_show_form", "TEMPLATE_FLAG", "DefaultCRShow", "CVID_LIST", cvids);
        assertTrue(form, form.contains("modify_problem"));
        String stamp = data.GetConfigurationDataLoadTime();
        // One bulk transition moves both CRs to assigned with bob as resolver; checking b shows
        // that the second CR in the list was moved too.
        ServletRequests.page(PTaction.class, user, "ACTION_FLAG", "transition_problem", "TEMPLATE_FLAG", "BlockStatus", "timestamp", stamp,
                "CVID_LIST", cvids, "crstatus", "assigned", "resolver", "bob");
        assertEquals("assigned", api.ccmGetCRAttributeValue(user.getToken(), b, "crstatus"));
        // Only a is moved on to resolved, so the two CRs are now in different states.
        ServletRequests.page(PTaction.class, user, "ACTION_FLAG", "transition_problem", "TEMPLATE_FLAG", "BlockStatus", "timestamp", stamp,
                "problem_number", a, "crstatus", "resolved", "resolution", "fixed");
        // A bulk transition over CRs in different states must be refused with the
        // bulkTransitionNotAllSameState text and leave each CR where it was.
        String refused = ServletRequests.page(PTaction.class, user, "ACTION_FLAG", "transition_problem", "TEMPLATE_FLAG", "BlockStatus",
                "timestamp", stamp, "CVID_LIST", cvids, "crstatus", "resolved", "resolution", "fixed");
        assertTrue(refused, refused.contains(data.getResourceString("bulkTransitionNotAllSameState")));
        assertEquals("resolved", api.ccmGetCRAttributeValue(user.getToken(), a, "crstatus"));
        assertEquals("assigned", api.ccmGetCRAttributeValue(user.getToken(), b, "crstatus"));
    }
}
