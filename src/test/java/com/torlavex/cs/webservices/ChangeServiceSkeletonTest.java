package com.torlavex.cs.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessServiceImpl;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.Attribute;
import com.torlavex.cs.webservices.types.ChangeRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * SOAP operations of a user whose session exists (the state a login leaves once the licence check
 * has passed), on the shipped CR process.
 */
public class ChangeServiceSkeletonTest
{
    private final ChangeServiceSkeleton service = new ChangeServiceSkeleton();
    private String session;

    @Before
    public void activeUser() throws Exception
    {
        SystemData data = SystemDataTest.loadShippedConfiguration();
        ProcessServiceImpl process = new ProcessServiceImpl(Files.createTempDirectory("system").toFile(), new XmlProcessLoader());
        process.installProcess(new File("src/main/webapp/WEB-INF/wsconfig/system/cr_process.xml"));
        process.loadProcess();
        ServiceLocator.setProcessService(process);
        ServiceLocator.setCommonApi(new CommonApi(data));
        String db = Files.createTempDirectory("changedb").toString();
        UserInfo user = UserInfo.forChangeUser("User", "alice", db, db);
        PTUtility.getSessionTable().getUserTable().makeUserActive(user);
        session = user.getToken();
    }

    private static ArrayOfAttribute attrs(String... nameValues)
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

    private static ArrayOfString names(String... names)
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
        assertEquals("printer jams", got[0].getStringValue());
    }

    @Test
    public void transitionChangesTheState() throws Exception
    {
        String crid = service.submit(session, "entered", attrs("problem_synopsis", "disk full"));
        service.transition(session, crid, "assigned", attrs());
        assertEquals("assigned", service.getAttributes(session, crid, names("crstatus")).getAttribute()[0].getStringValue());
    }

    @Test
    public void queryReturnsMatchingCrs() throws Exception
    {
        String crid = service.submit(session, "entered", attrs("problem_synopsis", "unique soap query"));
        ChangeRequest[] found = service.query(session, "problem_synopsis='unique soap query'", names("problem_synopsis")).getChangeRequest();
        assertEquals(1, found.length);
        assertEquals(crid, found[0].getCrid());
    }

    @Test
    public void modifyOfUnknownAttributeIsAModifyFault() throws Exception
    {
        try
        {
            service.setAttributes(session, "1", attrs("no_such_attribute", "x"));
            fail("modified an unknown attribute");
        }
        catch (ModifyFault e)
        {
            // the process names the attribute it does not know
        }
    }
}
