/*
 * Posts form parameters to CsInterfaceApiServlet through proxy request and response objects and
 * parses the XML written to the response body. With ACTION_FLAG get_roles, the ROLES element holds
 * the roles joined by "|", and its first part must equal SystemData's first role. With
 * authenticate_token and an unknown token, the reply must contain an ERROR element.
 */
package com.torlavex.cs.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlavex.cs.applet.xml.XMLParser;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.w3c.dom.Node;

/** The applet's requests to the CS interface API, answered as the applet reads them. */
public class CsInterfaceApiServletTest
{
    private static Node post(Map<String, String> params) throws Exception
    {
        final Map<String, String> form = params;
        // The request answers getParameterNames, getParameter and getContentType from the map;
        // other methods return null, and one with a primitive return type would throw
        // NullPointerException on unboxing.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass(HttpServletRequest.class),
            new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    if (m.getName().equals("getParameterNames")) return Collections.enumeration(form.keySet());
                    if (m.getName().equals("getParameter")) return form.get(a[0]);
                    if (m.getName().equals("getContentType")) return "application/x-www-form-urlencoded";
                    return null;
                }
            });
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only getOutputStream is answered; each call gets a new stream, but every stream writes
        // into the same body buffer.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass(HttpServletResponse.class),
            new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    if (!m.getName().equals("getOutputStream")) return null;
                    return new ServletOutputStream() {
                        public void write(int b) { body.write(b); }
                    };
                }
            });
        new CsInterfaceApiServlet().doPost(request, response);
        // The body is decoded as UTF-8, and the document's first child is the reply's root
        // element.
        return XMLParser.loadDocument(body.toString("UTF-8")).getFirstChild();
    }

    private static ClassLoader getClass(Class<?> c)
    {
        return c.getClassLoader();
    }

    @Test
    public void rolesComeBackJoinedForTheApplet() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        Map<String, String> form = new HashMap<String, String>();
        form.put("ACTION_FLAG", "get_roles");
        String roles = XMLParser.getElementValue(XMLParser.getElementByTagName(post(form), "ROLES"), true);
        // split takes a regular expression, so "|" is escaped; for example "A|B" splits to "A" and
        // "B" and the first part is compared.
        assertEquals(PTUtility.getSystemData().GetRoles().get(0), roles.split("\\|")[0]);
    }

    @Test
    public void unknownTokenIsAnError() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        Map<String, String> form = new HashMap<String, String>();
        form.put("ACTION_FLAG", "authenticate_token");
        form.put("user", "alice");
        form.put("token", "no-such-token");
        // Only the presence of ERROR is checked, not its text.
        assertNotNull(XMLParser.getElementByTagName(post(form), "ERROR"));
    }
}
