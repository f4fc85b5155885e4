/*
 * Starts BootstrapContextListener the way a servlet container would, using a ServletContext built
 * as a dynamic proxy whose init parameters are read from the context-param entries of the shipped
 * web.xml. It then checks the server-role attributes the listener set, that struts-user.xml now
 * equals its master copy, and that web.xml is byte-for-byte what it was before the start. Finally
 * it stops the listener.
 */
package com.torlavex.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The start as Jetty runs it: the listener with the context parameters of the shipped web.xml. */
public class BootstrapContextListenerTest
{
    @Test
    public void startsStandaloneFromTheShippedWebXmlAndStops() throws Exception
    {
        File webXml = new File("src/main/webapp/WEB-INF/web.xml");
        // Read before the listener runs, so the final comparison can show that the start did not
        // rewrite web.xml.
        byte[] shippedWebXml = Files.readAllBytes(webXml.toPath());
        final Map<String, String> params = new HashMap<String, String>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml).getElementsByTagName("context-param");
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            // Only the first param-name and param-value of each context-param are used; if a name
            // appears twice, the later entry overwrites the earlier one in the map.
            params.put(p.getElementsByTagName("param-name").item(0).getTextContent(), p.getElementsByTagName("param-value").item(0).getTextContent());
        }
        final Map<String, Object> attributes = new HashMap<String, Object>();
        // The proxy answers only three methods by name; every other ServletContext call gets null
        // back.
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getInitParameter": return params.get(args[0]);
                        case "getServerInfo": return "test";
                        // Attributes the listener sets are stored here, and the assertions below
                        // read them back; null matches the void return of setAttribute.
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        default: return null;
                    }
                });
        BootstrapContextListener listener = new BootstrapContextListener();

        listener.contextInitialized(new ServletContextEvent(ctx));

        assertEquals(Boolean.TRUE, attributes.get("isStandAloneServer"));
        assertEquals(Boolean.FALSE, attributes.get("isCentralServer"));
        // the masters are in place for Struts, and web.xml (encoding filter first) was left as shipped
        assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/WEB-INF/wsconfig/system/struts-user.xml.master").toPath()),
                Files.readAllBytes(new File("src/main/webapp/WEB-INF/struts-user.xml").toPath()));
        assertArrayEquals(shippedWebXml, Files.readAllBytes(webXml.toPath()));
        listener.contextDestroyed(new ServletContextEvent(ctx));
    }
}
