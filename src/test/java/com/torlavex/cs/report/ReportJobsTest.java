/*
 * Brings up the directory, sessions, privilege cache, process and users once, then submits three
 * CRs: two with a severity unique to the run and one low. Tests run ReportRunner with parameters
 * from params, covering result counts, HTML and CSV output in the user's files directory,
 * cancellation, syntax errors and saved queries stored through FolderMgr. Others check
 * MatrixReport column totals and date differences on QueryItem and QueryData. The last renders an
 * object report's attachment link and follows it twice through the servlet layer to the stored
 * bytes. All tests share the class-wide user and the CRs submitted once.
 */
package com.torlavex.cs.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.ObjectProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.servlet.ServletRequests;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Queries, reports and saved queries against the engine stand-in, as PTaction runs them. */
public class ReportJobsTest
{
    /**
     * Set once in submitThreeCrs and read by submit, params and every test for its token, database
     * and files directory.
     */
    static UserInfo user;
    /** A severity no earlier run used, so the engine database may hold older CRs. */
    static final String HIGH = "high" + System.nanoTime();

    @BeforeClass
    public static void submitThreeCrs() throws Exception
    {
        // Started before anything else and stopped in stop after all tests.
        DirectoryStandInTest.startDirectory();
        user = startSessions();
        submit("gearbox rattles", HIGH);
        submit("door squeaks", HIGH);
        // The low CR lets each severity query show that non-matching CRs are excluded.
        submit("paint fades", "low");
    }

    /**
     * As Bootstrap: the session pool on the loaded configuration, the local admin and the CR
     * process; returns a user made active as a login leaves it once the licence check has passed.
     */
    public static UserInfo startSessions() throws Exception
    {
        SystemData data = PTUtility.getSystemData();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        // A provider left by an earlier test class in the same JVM is kept rather than replaced.
        if (ServiceLocator.cmPrivilegeProvider() == null) // one privilege cache per JVM
            ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        ProcessServiceImpl processService = new ProcessServiceImpl(new File(PTUtility.getSystemDir()), new XmlProcessLoader());
        processService.loadProcess();
        ServiceLocator.setProcessService(processService);
        ServiceLocator.setCommonApi(new CommonApi(data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        CcmApi api = new CcmApi();
        FormData users = new FormData();
        // Each newline-separated line lists a user name followed by its roles; only the last line
        // includes ccm_admin.
        users.addAttribute(new FormAttribute("raw_users", "alice developer reporter\nbob developer\ncarol developer\nadmin developer ccm_admin", false));
        // The user list is stored through a database admin session activated on the default
        // database.
        new ChangeApi(new PTError()).ccmSetSystemInfo(api.activateDatabaseAdmin(data.GetDefaultDatabase()), users);
        ServiceLocator.setGenericThreadPool(Executors.newCachedThreadPool());
        // Refreshed only after the user list above has been stored and the thread pool registered.
        ServiceLocator.cmPrivilegeProvider().getCmPrivilegeCache().updateAllDatabases();
        // Activates the user on the default database, then looks the result up as a UserInfo; that
        // object is the user every test works as.
        return api.GetActiveUserInfo(api.activateUserAndUpdate("alice", data.GetDefaultDatabase(), data.GetDefaultDatabase(), "User", true));
    }

    @AfterClass
    public static void stop()
    {
        DirectoryStandInTest.stopDirectory();
    }

    static String submit(String synopsis, String severity) throws Exception
    {
        FormData data = new FormData();
        data.addAttribute(new FormAttribute("problem_synopsis", synopsis, false));
        data.addAttribute(new FormAttribute("severity", severity, false));
        // Submits in the entered state and returns what CommonApi.submit gives back, which later
        // tests use as the CR id.
        return new CommonApi(PTUtility.getSystemData()).submit(user, "entered", data);
    }

    /**
     * The token ties each report request to the shared user. A null query leaves QUERY_STRING out,
     * so a saved query named by CHOSEN_QUERY can supply the text instead.
     */
    static RequestParameters params(String query)
    {
        RequestParameters params = new RequestParameters();
        params.addParameter("token", user.getToken());
        params.addParameter("REPORT_CONFIG_TYPE", "3");
        if (query != null)
            params.addParameter("QUERY_STRING", query);
        return params;
    }

    static QueryData query(String report, String query, PTError error)
    {
        // Each run registers a fresh LongRequest under the report name. run executes in the
        // calling thread, so getQueryData holds the results as soon as it returns.
        ReportRunner runner = new ReportRunner(report, null, params(query), error,
                RequestTracker.instance().beginRequest(user, report));
        runner.run();
        return runner.getQueryData();
    }

    @Test
    public void queryReturnsOnlyTheMatchingCrs()
    {
        QueryData data = query("Basic Summary", "cvtype='problem' and severity='" + HIGH + "'", new PTError());
        // Two, because only the two CRs submitted with HIGH match; HIGH is unique to this run, so
        // older CRs in the database cannot add to the count.
        assertEquals(2, data.size());
    }

    @Test
    public void reportRendersTheAttributesAsHtmlAndCsv() throws Exception
    {
        // The same query is rendered through an HTML report and a CSV report.
        for (String report : new String[] { "Basic Summary", "Basic Summary CSV" })
        {
            // A fresh name per run keeps outputs in the shared files directory from colliding.
            String file = "rep" + System.nanoTime();
            new ReportRunner(file, report, null, params("cvtype='problem' and severity='" + HIGH + "'"), null, false,
                    null, null, null, false, RequestTracker.instance().beginRequest(user, report)).run();
            // The directory string is concatenated directly with the file name, so it has to end
            // with a separator.
            String text = PTUtility.loadFile(new File(PTUtility.getWsfilesDir(user.getUser()) + file), "UTF-8");
            // The whole output is the assertion message, so a failure shows what was rendered.
            assertTrue(text, text.contains("gearbox rattles") && text.contains("door squeaks") && !text.contains("paint fades"));
        }
    }

    @Test
    public void canceledReportIsNotMarkedFinished() throws Exception
    {
        String file = "rep" + System.nanoTime();
        LongRequest request = RequestTracker.instance().beginRequest(user, "canceled");
        // Canceled before the runner starts, so the run sees a request that is already canceled.
        request.cancel();
        new ReportRunner(file, "Basic Summary", null, params("cvtype='problem' and severity='" + HIGH + "'"), null, false,
                null, null, null, false, request).run();
        assertFalse(new File(PTUtility.getWsfilesDir(user.getUser()) + file + "_lck").exists());
    }

    @Test
    public void syntaxErrorInTheQueryIsReported()
    {
        PTError error = new PTError();
        // The unbalanced parenthesis must be flagged on the PTError passed in and also as a
        // nonzero query error code on the returned data.
        QueryData data = query("Basic Summary", "cvtype='problem' and (", error);
        assertTrue(error.isSyntaxError());
        assertTrue(data.getQueryError() != 0);
    }

    @Test
    public void savedQueryIsStoredListedAndRun() throws Exception
    {
        FolderMgr folders = FolderMgr.getInstance(user);
        folders.createQueryMember(1, "CRQUERYUSER", null, "My high CRs", "All CRs",
                "cvtype='problem' and severity='" + HIGH + "'", user.getUser(), "saved");
        assertTrue(folders.getFolderMembers(1, "CRQUERYUSER", null).contains("My high CRs"));
        RequestParameters params = params(null);
        // No QUERY_STRING is set, so a count of 2 shows the runner took the stored query text from
        // the member named in CHOSEN_QUERY.
        params.addParameter("QUERY_CONFIG_TYPE", "1");
        params.addParameter("CHOSEN_QUERY", "My high CRs");
        ReportRunner runner = new ReportRunner("Basic Summary", null, params, new PTError(),
                RequestTracker.instance().beginRequest(user, "saved"));
        runner.run();
        assertEquals(2, runner.getQueryData().size());
    }

    @Test
    public void matrixColumnTotalsCountEachCellOnce()
    {
        MatrixReport matrix = new MatrixReport();
        // Three cells are built: high/open, high/closed and low/open, each with its own CR number.
        matrix.update(new QueryResultsAttribute("severity", "Severity", "high", "", 1, false), new QueryResultsAttribute("crstatus", "Status", "open", "", 1, false));
        matrix.update(new QueryResultsAttribute("severity", "Severity", "high", "", 2, false), new QueryResultsAttribute("crstatus", "Status", "closed", "", 2, false));
        matrix.update(new QueryResultsAttribute("severity", "Severity", "low", "", 3, false), new QueryResultsAttribute("crstatus", "Status", "open", "", 3, false));
        // Normalized before totals are read; open then totals 2 (CRs 1 and 3) and closed totals 1
        // (CR 2).
        matrix.normalize();
        assertEquals(2, matrix.getMatrixColumnTotal("open").getSize());
        assertEquals(1, matrix.getMatrixColumnTotal("closed").getSize());
    }

    @Test
    public void dateDifferenceRunsFromTheFromAttributeToTheAttribute()
    {
        // as numbers give attr - fromAttr, a CR modified two days after its creation spans +2 days
        CsDateFormat accent = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
        long created = 1577880000000L; // 2020-01-01 12:00 UTC
        QueryData data = new QueryData();
        QueryItem cr = new QueryItem(data, "1", user.getDatabase(), 1, null);
        cr.addAttribute(new QueryAttribute("create_time", accent.format(new Date(created)), 0, user.getDatabase(), cr));
        // 2 * 86400000 ms is exactly two days after the creation time.
        cr.addAttribute(new QueryAttribute("modify_time", accent.format(new Date(created + 2 * 86400000L)), 0, user.getDatabase(), cr));
        data.addItem(cr);
        // getDiff returns a formatted string with one decimal and the unit, while calDiffDate
        // returns the bare number, 2.0.
        assertEquals("2.0 days", cr.getDiff("modify_time", "create_time", "date", null, null, "days"));
        assertEquals(2.0, data.calDiffDate("modify_time", "create_time", null, "days", false), 0.0);
        // a lone REPORT_DIFF attribute with REPORT_TO_DATE comes as fromAttr: it runs to the to-date
        assertEquals("3.0 days", cr.getDiff(null, "create_time", "date", new Date(created + 3 * 86400000L), null, "days"));
    }

    /** The page PTweb or PTaction answers to the first link address in the text. */
    private static String follow(String text) throws Exception
    {
        // Captures the first HREF or SRC value, in any letter case, that contains a '?'. For
        // example, HREF="PTweb?a=1" captures PTweb?a=1.
        Matcher link = Pattern.compile("(?i)(?:HREF|SRC)=\"([^\"?]*\\?[^\"]*)\"").matcher(text);
        assertTrue(text, link.find());
        // The captured address is requested as the shared user, and the answer body is returned.
        return ServletRequests.get(link.group(1), user);
    }

    @Test
    public void attachmentLinkOfAnObjectReportStreamsTheAttachment() throws Exception
    {
        // The attachment and trigger services and object process security are registered here
        // because only this test adds an attachment.
        ServiceLocator.setAttachmentService(new AttachmentService());
        ServiceLocator.setGeneralTriggerService(new GeneralTriggerService());
        PTUtility.setObjectProcessSecurity(new ObjectProcessSecurity()); // as Bootstrap
        File upload = new File(PTUtility.getTempDir(), "upload_" + HIGH); // as CsOBJ stores an upload
        Files.write(upload.toPath(), ("drip " + HIGH).getBytes("UTF-8"));
        String cr = submit("tap drips", "low");
        ServiceLocator.attachmentService().addAttachment(user, cr, upload, "drip.log", "attachment", "the log");
        // The new CR has exactly one attachment, so the first listed entry is the one just added.
        String cvid = ServiceLocator.attachmentService().listAttachments(user, cr).get(0).getId();

        // a row of a report on objects, as the report's attribute template renders it
        QueryData objects = new QueryData();
        objects.setQueryObjectType(19);
        // The cvid serves both as the row's id string and, parsed, as its number.
        QueryItem row = new QueryItem(objects, cvid, user.getDatabase(), Integer.parseInt(cvid), null);
        row.addAttribute(new QueryAttribute("cvid", cvid, 0, user.getDatabase(), row));
        Hashtable<Object, Object> global = new Hashtable<Object, Object>();
        global.put("PT_ERROR", new PTError());
        global.put("QUERY_DATA", row);
        // Output the template writes to the buffer goes into memory and is discarded.
        global.put("BUFFER_FILE", new OutputStreamWriter(new ByteArrayOutputStream()));
        global.put("role", user.getRole());
        global.put("token", user.getToken());
        global.put("database", user.getDatabase());
        global.put("user", user.getUser());
        // evaluate returns the rendered markup. The first follow fetches the page the link leads
        // to, and the second follows that page's own link to the attachment content.
        String link = new TemplateParser().evaluate(global, "<!-- WSLET CODE=PTReport REPORT_ALLOW_MODIFY REPORT_VIEW_ATTACHMENT /WSLET -->");
        assertEquals("drip " + HIGH, follow(follow(link)));
    }
}
