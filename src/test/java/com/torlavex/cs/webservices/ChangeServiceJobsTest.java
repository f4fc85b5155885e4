/*
 * Runs ChangeServiceSkeleton operations end to end for one active user. Class setup starts the
 * directory, loads the shipped configuration and starts the session layer. It registers in
 * ServiceLocator the services the skeleton reaches, installs and loads cr_process.xml, activates
 * alice to get a session token, and copies the process into the engine database through ChangeApi.
 * Each test submits fresh CRs through the skeleton, and some check results through the engine's
 * ccmCVQuery. The static session, user and engine are shared by all tests, and the directory is
 * stopped after the last one.
 */
package com.torlavex.cs.webservices;

import static org.junit.Assert.assertEquals;

import com.torlavex.cs.AttachmentService;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.types.ChangeRequest;
import com.torlavex.cs.webservices.types.SubmitState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.activation.DataHandler;

import net.sf.ehcache.CacheManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOAP attachments, next states, submit details and related CRs of a user whose session exists (the
 * state a login leaves once the licence check has passed), on the shipped CR process.
 */
public class ChangeServiceJobsTest
{
    /**
     * JUnit builds one test instance per test method, so each test gets its own skeleton, while
     * all share the static session.
     */
    private final ChangeServiceSkeleton service = new ChangeServiceSkeleton();
    /**
     * Token of the active user; every skeleton call takes it as its session argument.
     */
    private static String session;
    /**
     * Kept for ccmCVQuery, which takes the UserInfo instead of a token.
     */
    private static UserInfo user;
    /**
     * Engine API used to install the process and to check results without going through the
     * skeleton.
     */
    private static ChangeApi engine;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        // as Bootstrap starts the session layer and the services the skeleton calls
        DirectoryStandInTest.startDirectory(); // the users, whose display names the relations record
        // This one SystemData feeds the session layer, CommonApi, TransitionServiceImpl and the
        // default database name below.
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        // Ehcache's CacheManager.create() returns its singleton manager, creating it on first use,
        // so test classes in the same JVM share one manager.
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setAttachmentService(new AttachmentService());
        ServiceLocator.setGeneralTriggerService(new GeneralTriggerService());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        File xml = new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml");
        // Processes are installed into a new temporary directory, so nothing installed by an
        // earlier run is picked up.
        ProcessServiceImpl process = new ProcessServiceImpl(Files.createTempDirectory("system").toFile(), new XmlProcessLoader());
        process.installProcess(xml);
        process.loadProcess();
        ServiceLocator.setProcessService(process);
        CommonApi commonApi = new CommonApi(data);
        ServiceLocator.setCommonApi(commonApi);
        // TransitionServiceImpl receives the loaded process directly, together with its own new
        // GeneralTriggerService, separate from the one registered above.
        ServiceLocator.setTransitionService(new TransitionServiceImpl(new TriggerService(), process, new GeneralTriggerService(), data));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        // Both database arguments of the user are the configured default database.
        String db = data.GetDefaultDatabase();
        user = UserInfo.forChangeUser("User", "alice", db, db);
        // Making the user active in the session table's user table is what gives it the token read
        // next.
        PTUtility.getSessionTable().getUserTable().makeUserActive(user);
        session = user.getToken();
        // the process as a package install copies it into the engine database
        engine = new ChangeApi(new PTError());
        // This call already needs the session token, so it must follow user activation; the
        // process XML is read as UTF-8 text.
        engine.ccmSetCRProcess(session, new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
    }

    @AfterClass
    public static void stopDirectory()
    {
        // Only the directory is stopped; the session layer, ServiceLocator registrations and the
        // cache manager remain for the rest of the JVM.
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void fileIsUploadedDownloadedAndDeleted() throws Exception
    {
        String crid = service.submit(session, "entered", ChangeServiceSkeletonTest.attrs("problem_synopsis", "screen flickers"));
        service.uploadAttachment(session, crid, new DataHandler("flicker at 60 Hz", "text/plain"), "notes.txt", "what I saw");
        assertEquals("notes.txt", service.listAttachments(session, crid).getAttachment()[0].getLabel());
        // The attachment id comes from an engine query for objects attached to the CR. The first
        // result is taken because exactly one file was uploaded to this new CR.
        String id = engine.ccmCVQuery(user, "is_attachment_of(cr('" + crid + "'))").ret_cvs.getValue()[0].toString();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The returned DataHandler's content is written to memory and decoded as UTF-8 to compare
        // with the uploaded text.
        service.downloadAttachment(session, id).writeTo(content);
        assertEquals("flicker at 60 Hz", content.toString("UTF-8"));
        service.deleteAttachment(session, id);
        // The same query now returns no objects, so the attachment is no longer linked to the CR.
        assertEquals(0, engine.ccmCVQuery(user, "is_attachment_of(cr('" + crid + "'))").ret_cvs.getValue().length);
    }

    @Test
    public void nextStatesAndSubmitDetailsComeFromTheProcess() throws Exception
    {
        String crid = service.submit(session, "entered", ChangeServiceSkeletonTest.attrs("problem_synopsis", "wrong colours"));
        // Under the shipped process, the first next state of a freshly entered CR is expected to
        // be "assigned".
        assertEquals("assigned", service.getNextStates(session, crid).getString()[0]);
        // The first submit state is expected to be "entered", the state every test here submits
        // into.
        SubmitState submit = service.getAllSubmitDetails(session).getSubmitState()[0];
        assertEquals("entered", submit.getValue());
    }

    @Test
    public void relatedCrsAreFoundBothWays() throws Exception
    {
        String from = service.submit(session, "entered", ChangeServiceSkeletonTest.attrs("problem_synopsis", "parent"));
        String to = service.submit(session, "entered", ChangeServiceSkeletonTest.attrs("problem_synopsis", "child"));
        // One relation is created from the first CR to the second. getRelatedFrom on the source
        // and getRelatedTo on the target must each find the other CR.
        service.relate(session, from, "related_cr", to);
        ChangeRequest[] related = service.getRelatedFrom(session, from, "related_cr", ChangeServiceSkeletonTest.names("problem_synopsis")).getChangeRequest();
        assertEquals(to, related[0].getCrid());
        related = service.getRelatedTo(session, to, "related_cr", ChangeServiceSkeletonTest.names("problem_synopsis")).getChangeRequest();
        assertEquals(from, related[0].getCrid());
    }
}
