/*
 * Checks that checkLDAPConnection, with "test connection" set on the setup form, forwards back to
 * ldapConfigure and saves Struts messages. It saves a "Success" message when the URL reaches the
 * directory that DirectoryStandInTest starts for this class, and a message under "exception" when
 * the URL names a port with no listener. The check helper wires the action up with a map-backed
 * DynaActionForm, a proxy request whose attributes live in a map, and a mapping with one forward.
 * It then reads the saved ActionMessages back from the request attributes.
 */
package com.torlavex.cs.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlavex.cs.ldap.DirectoryStandInTest;
import com.torlavex.tds.standin.DirectoryStandIn;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The directory connection check of the setup page, against the stand-in and against a closed port. */
public class TDSConnectionCheckActionTest
{
    /**
     * Starts the directory once, before both tests; each URL is built from
     * DirectoryStandInTest.port() of that running instance.
     */
    @BeforeClass
    public static void startDirectory() throws Exception
    {
        DirectoryStandInTest.startDirectory();
    }

    @AfterClass
    public static void stopDirectory()
    {
        DirectoryStandInTest.stopDirectory();
    }

    @Test
    public void connectionCheckReportsSuccessAgainstTheDirectory() throws Exception
    {
        // The port comes from the running directory, so the action's connection attempt reaches
        // it.
        ActionMessages messages = check("ldap://localhost:" + DirectoryStandInTest.port());
        // Exactly one message is expected under the "Success" property, not merely at least one.
        assertEquals(1, messages.size("Success"));
        assertEquals("TCSConnection was successful", ((org.apache.struts.action.ActionMessage) messages.get("Success").next()).getKey());
    }

    @Test
    public void connectionCheckReportsFailureAgainstClosedPort() throws Exception
    {
        // Binding port 0 lets the system choose a free port; closing the socket when the try block
        // ends leaves a port number with no listener, so the connection attempt is expected to
        // fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        ActionMessages messages = check("ldap://localhost:" + closedPort);
        assertEquals(0, messages.size("Success"));
        // Only a non-empty key is required under "exception", so the exact failure text is not
        // fixed by this test.
        assertFalse(((org.apache.struts.action.ActionMessage) messages.get("exception").next()).getKey().isEmpty());
    }

    /** Runs checkLDAPConnection with "test connection" set and returns the messages it saved. */
    private static ActionMessages check(String url)
    {
        // Holds the values the setup page would post, keyed by property name;
        // testConnectionEnabled is the only Boolean, the rest are strings.
        final Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("url", url);
        fields.put("user", DirectoryStandIn.ADMIN_DN);
        fields.put("password", DirectoryStandIn.ADMIN_PASSWORD);
        fields.put("loginAttribute", "uid");
        fields.put("searchBase", "ou=People,dc=torlavex,dc=com");
        fields.put("filterCriteria", "(objectClass=inetOrgPerson)");
        fields.put("searchSubTree", "on");
        fields.put("groupNameAttribute", "cn");
        fields.put("groupMemberAttribute", "uniqueMember");
        fields.put("groupObjectValue", "groupOfUniqueNames");
        fields.put("configureSecondaryDS", "off");
        fields.put("testConnectionEnabled", Boolean.TRUE);
        // Overriding get lets the form answer without a DynaClass; any property not put into the
        // map reads as null.
        DynaActionForm form = new DynaActionForm()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Object get(String name)
            {
                return fields.get(name);
            }
        };
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy implements setAttribute, removeAttribute and getAttribute over the map and
        // returns null for every other method; a called method with a primitive return type would
        // therefore throw NullPointerException on unboxing.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setAttribute"))
                        attributes.put((String) args[0], args[1]);
                    else if (method.getName().equals("removeAttribute"))
                        attributes.remove(args[0]);
                    return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
                });
        // The mapping knows only the "ldapConfigure" forward, so a forward by any other name would
        // come back null and the getName check below would throw.
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("ldapConfigure", "/ldapConfigure.jsp", false));
        ActionForward forward = new TDSConnectionCheckAction().checkLDAPConnection(mapping, form, request, null);
        // Success and failure both lead back to the configure page; the outcome is told only by
        // the messages.
        assertEquals("ldapConfigure", forward.getName());
        // Globals.MESSAGE_KEY is the request attribute under which Struts saveMessages stores the
        // messages.
        return (ActionMessages) attributes.get(Globals.MESSAGE_KEY);
    }
}
