/*
 * Exercises ChangeServiceSkeleton's submit, getAttributes, transition, query and setAttributes for
 * one active user. Class setup loads the shipped configuration, starts the session layer and
 * installs cr_process.xml from a temporary directory. It registers the services the skeleton
 * calls, including a ChangeTriggerApi built on the same CommonApi, process and transition service,
 * and activates alice so every test has the session token. The package-level helpers attrs and
 * names build the SOAP arrays and are also used by ChangeServiceJobsTest.
 */
package com.torlavex.cs.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.api.ChangeTriggerApi;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.session.SessionJobsTest;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.Attribute;
import com.torlavex.cs.webservices.types.ChangeRequest;

import java.io.File;
import java.nio.file.Files;

import net.sf.ehcache.CacheManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SOAP operations of a user whose session exists (the state a login leaves once the licence check
 * has passed), on the shipped CR process and the configured database (which outlives the run).
 */
public class ChangeServiceSkeletonTest
{
    /**
     * System.nanoTime in base 36 gives a short text that differs from run to run. A synopsis
     * carrying it matches only this run's CR, although CRs from earlier runs remain in the
     * database.
     */
    private static final String STAMP = Long.toString(System.nanoTime(), 36);
    private final ChangeServiceSkeleton service = new ChangeServiceSkeleton();
    private static String session;

    @BeforeClass
    public static void activeUser() throws Exception
    {
        // as Bootstrap starts the session layer and the services the skeleton calls
        SystemData data = SystemDataTest.loadShippedConfiguration();
        SessionJobsTest.startSessionLayer(data);
        ServiceLocator.setCacheManager(CacheManager.create());
        ServiceLocator.setCmPrivilegeProvider(new CmPrivilegeProvider());
        PTUtility.setCRProcessSecurity(new CrProcessSecurity());
        ProcessServiceImpl process = new ProcessServiceImpl(Files.createTempDirectory("system").toFile(), new XmlProcessLoader());
        process.installProcess(new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml"));
        process.loadProcess();
        ServiceLocator.setProcessService(process);
        CommonApi commonApi = new CommonApi(data);
        ServiceLocator.setCommonApi(commonApi);
        // One TransitionServiceImpl instance is both registered and handed to ChangeTriggerApi, so
        // both work through the same object.
        TransitionServiceImpl transitions = new TransitionServiceImpl(new TriggerService(), process, new GeneralTriggerService(), data);
        ServiceLocator.setTransitionService(transitions);
        ServiceLocator.setChangeTriggerApi(new ChangeTriggerApi(commonApi, process, transitions));
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        String db = data.GetDefaultDatabase();
        UserInfo user = UserInfo.forChangeUser("User", "alice", db, db);
        PTUtility.getSessionTable().getUserTable().makeUserActive(user);
        session = user.getToken();
    }

    /**
     * Takes names and values in alternating order, so ("problem_synopsis", "x") gives one
     * attribute with a string value. Length / 2 truncates: three arguments give one attribute and
     * drop the last name, and no arguments give an empty array.
     */
    static ArrayOfAttribute attrs(String... nameValues)
    {
        Attribute[] list = new Attribute[nameValues.length / 2];
        for (int i = 0; i < list.length; i++)
        {
            list[i] = new Attribute();
            list[i].setName(nameValues[2 * i]);
            list[i].setStringValue(nameValues[2 * i + 1]);
        }
        ArrayOfAttribute array = new ArrayOfAttribute();
        array.setAttribute(list);
        return array;
    }

    /**
     * Wraps attribute names in the ArrayOfString form the skeleton takes to choose which
     * attributes it returns.
     */
    static ArrayOfString names(String... names)
    {
        ArrayOfString array = new ArrayOfString();
        array.setString(names);
        return array;
    }

    @Test
    public void submittedCrIsReturnedWithItsAttributes() throws Exception
    {
        String crid = service.submit(session, "entered", attrs("problem_synopsis", "printer jams"));
        Attribute[] got = service.getAttributes(session, crid, names("problem_synopsis")).getAttribute();
        // Only one name was requested, so the single returned attribute is the synopsis.
        assertEquals("printer jams", got[0].getStringValue());
    }

    @Test
    public void transitionChangesTheState() throws Exception
    {
        String crid = service.submit(session, "entered", attrs("problem_synopsis", "disk full"));
        // The resolver attribute is supplied together with the move to "assigned".
        service.transition(session, crid, "assigned", attrs("resolver", "bob"));
        // the shipped process defines no crstatus attribute for getAttributes; a query reads the state
        ChangeRequest[] found = service.query(session, "problem_number='" + crid + "' and crstatus='assigned'", names("resolver")).getChangeRequest();
        // The query pins both the CR id (problem_number) and the new state, so a hit shows that
        // this CR itself reached "assigned".
        assertEquals(crid, found[0].getCrid());
    }

    @Test
    public void queryReturnsMatchingCrs() throws Exception
    {
        String crid = service.submit(session, "entered", attrs("problem_synopsis", "soap query " + STAMP));
        ChangeRequest[] found = service.query(session, "problem_synopsis='soap query " + STAMP + "'", names("problem_synopsis")).getChangeRequest();
        // Exactly one match holds only because STAMP makes the synopsis unique across runs.
        assertEquals(1, found.length);
        assertEquals(crid, found[0].getCrid());
    }

    @Test
    public void modifyOfUnknownAttributeIsAModifyFault() throws Exception
    {
        try
        {
            // CR id "1" is fixed, and any ModifyFault passes, since its message is not checked.
            service.setAttributes(session, "1", attrs("no_such_attribute", "x"));
            fail("modified an unknown attribute");
        }
        catch (ModifyFault e)
        {
            // the process names the attribute it does not know
        }
    }
}
