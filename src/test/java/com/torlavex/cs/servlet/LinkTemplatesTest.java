/*
 * Follows the links that the program's link builders make and checks what each one opens.
 * activeUser reuses ServletJobsTest's setup, adds the task, attachment and trigger services, and
 * activates alice, whose token, role and database go into every request. frame requests a URL
 * through ServletRequests.get, takes the first SRC attribute of the returned frameset and requests
 * that address too, so each assertion reads the inner page. href calls one of LinkCreator's link
 * makers by reflection and pulls out the link's address. Every synopsis carries STAMP, so text
 * checks match only this run's CRs and objects.
 */
package com.torlavex.cs.servlet;

import static org.junit.Assert.assertTrue;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.process.TaskProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.taglibs.LinkCreator;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.ChangeServiceSkeleton;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The links the program's link builders make (CR, task, submit, transition and object source
 * links) open what they name: each URL, with what validateAToken adds for the user just behind the
 * licence check, gives a frameset whose frame shows the CR, task, submit form or source.
 */
public class LinkTemplatesTest
{
    /**
     * Base-36 form of System.nanoTime. Appending it to each synopsis and file name keeps earlier
     * runs' records out of the matches.
     */
    private static final String STAMP = Long.toString(System.nanoTime(), 36); // the database outlives the run
    private static SystemData data;
    private static UserInfo user;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        // The directory started here is stopped in stopDirectory once all tests have run.
        DirectoryStandInTest.startDirectory(); // the transition link reads the user's link target preference
        // ServletJobsTest's setup loads the shipped configuration, starts the session layer and
        // registers the licence, process, transition and common API services that these servlets
        // and submitCr rely on.
        ServletJobsTest.activeUser();
        data = PTUtility.getSystemData();
        data.GetPTDataStruct().loadSecurityData(); // as Bootstrap: the CR process is loaded before the configuration
        PTUtility.setTaskProcessSecurity(new TaskProcessSecurity());
        ServiceLocator.setAttachmentService(new AttachmentService());
        ServiceLocator.setGeneralTriggerService(new GeneralTriggerService());
        String db = data.GetDefaultDatabase();
        CcmApi api = new CcmApi();
        // Activates alice as a User on the default database; the returned UserInfo supplies the
        // token and role for the links below.
        user = api.GetActiveUserInfo(api.activateUserAndUpdate("alice", db, db, "User", true));
    }

    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    /** What the frame of the URL's page shows, as a browser requests it. */
    private static String frame(String url) throws Exception
    {
        String page = ServletRequests.get(url, user);
        // Only the first double-quoted SRC attribute is used, so any later frames are ignored; if
        // none is found, the assertion message is the whole page.
        Matcher src = Pattern.compile("SRC=\"([^\"]*)\"").matcher(page);
        assertTrue(page, src.find());
        // The frame address is requested as it stands, so it must itself be a PTweb or PTaction
        // URL with a query string, as ServletRequests.get needs.
        return ServletRequests.get(src.group(1), user);
    }

    /** The address of the link that the report tag makes. */
    private static String href(LinkCreator tag, String maker) throws Exception
    {
        // The maker is looked up by name with a single User parameter, and setAccessible lets the
        // call through whatever its access level is.
        Method method = LinkCreator.class.getDeclaredMethod(maker, User.class);
        method.setAccessible(true);
        // The maker returns markup, and the link address is the quoted value of its first href
        // attribute.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher((String) method.invoke(tag, new User(user)));
        assertTrue(href.find());
        return href.group(1);
    }

    private static String submitCr(String synopsis) throws Exception
    {
        FormData cr = new FormData();
        cr.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
        // Submits the CR in state entered with only the synopsis set, and returns the identifier
        // that the links name.
        return ServiceLocator.commonApi().submit(user, "entered", cr);
    }

    @Test
    public void linksShowWhatTheyName() throws Exception
    {
        String role = user.getRole(), token = user.getToken();
        String cr1 = submitCr("kettle " + STAMP), cr2 = submitCr("toaster " + STAMP);
        // The token link and the database link each lead to their own CR, so the synopsis seen in
        // the frame proves which CR was opened.
        String page = frame(LinkGenerator.buildCrShowFormUrlWithToken(cr1, role, token));
        assertTrue(page, page.contains("kettle " + STAMP));
        page = frame(LinkGenerator.buildCrShowFormUrl(cr2, role, user.getDatabase()));
        assertTrue(page, page.contains("toaster " + STAMP));
        // No submitted CR has this number, so the frame must show the java0236 resource text
        // instead of a CR.
        page = frame(LinkGenerator.buildCrShowFormUrlWithToken("999999999", role, token));
        assertTrue(page, page.contains(data.getResourceString("java0236")));

        FormData task = new FormData();
        task.addAttribute(new FormAttribute("task_synopsis", "descale " + STAMP, true));
        // The task is submitted with the token, and taskId gives the number that the task link
        // names.
        String number = new ChangeApi(new PTError()).ccmSubmitTask(token, task).taskId();
        page = frame(LinkGenerator.buildTaskShowFormUrlWithToken(number, role, token, user.getDatabase()));
        assertTrue(page, page.contains("descale " + STAMP));

        // The submit URL for state entered must give a frame with a problem submit form and a
        // synopsis field.
        page = frame(new ChangeServiceSkeleton().getSubmitUrl(token, "entered"));
        assertTrue(page, page.contains("submit_problem") && page.contains("problem_synopsis"));

        // The tag is set for a transition of cr1 to assigned, with cvid 1 for this link; the cvid
        // is replaced below by the attachment's.
        LinkCreator tag = new LinkCreator();
        tag.setCrid(cr1);
        tag.setText("assigned");
        tag.setCvid("1");
        String url = href(tag, "createTransitionShowLink");
        // Requested directly, the transition URL answers the transition form with assigned as a
        // value; following its frame then shows cr1 itself.
        page = ServletRequests.get(url, user);
        assertTrue(page, page.contains("transition_problem") && page.contains("VALUE=\"assigned\""));
        page = frame(url);
        assertTrue(page, page.contains("kettle " + STAMP));

        // The file sits in the temp directory under a name unique to this run, which
        // CreateCRObject takes as the object's source.
        File upload = new File(PTUtility.getTempDir(), "upload_" + STAMP); // as CsOBJ stores an upload
        byte[] source = ("spout " + STAMP).getBytes("UTF-8");
        Files.write(upload.toPath(), source);
        // Attaches the file to cr1 as a BINARY attachment shown as spout.log, with its byte count
        // as the size; the text is ASCII, so "spout " plus the stamp gives one byte per character.
        new CsAPI().CreateCRObject(token, cr1, "attachment", "BINARY", "", "the log", true,
                upload.getName(), "spout.log", Integer.toString(source.length), new PTError());
        // The object's cvid comes from a query on its source name, and the first hit is taken; the
        // run-unique name keeps older objects out of the hits.
        tag.setCvid(new ChangeApi(new PTError()).ccmCVQuery(user, "source='" + upload.getName() + "'").ret_cvs.getValue()[0].toString());
        tag.setFromDBPath(user.getDatabase());
        url = href(tag, "createObjectSrcDownloadLink");
        // Each of three downloads in a row must show the content, so a download that consumed the
        // stored source would fail on the second pass.
        for (int i = 0; i < 3; i++) // view_object streams a copy: the object keeps its source
            assertTrue(page = frame(url), page.contains("spout " + STAMP));
    }
}
