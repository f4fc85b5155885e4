/*
 * Loads the shipped configuration as a remote-type server and creates its cluster info and
 * services. It then starts a JDK HttpServer on a free loopback port that serves
 * RemoteServerServiceImpl over Hessian at /RemoteService and hands every other path to the Struts
 * action the shipped struts XML maps it to. The tests reach it through the factory's
 * connectToUnregistered, and each first sets the central URL on the RemoteServerConfiguration
 * singleton, so no test depends on another's state. They cover registration with and without a
 * port, the ping answers for a registered server, an unregistered server and another cluster, and
 * saving the registered server to the remote servers file.
 */
package com.torlavex.cs.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.caucho.services.server.ServiceContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.struts.action.Action;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A remote server's Hessian service (RemoteServerServiceImpl) on a loopback HTTP server, called
 * through the program's RemoteServerServiceFactory as the central server calls it. Registration
 * starts just behind the central server's licence check.
 */
public class ClusterLoopbackTest
{
    /**
     * The three fields are set once before the class runs and read by every test; the server is
     * stopped after the last one.
     */
    private static HttpServer server;
    private static String remoteUrl;
    private static String clusterGuid;

    @BeforeClass
    public static void startRemoteService() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        // server_type must be set before ServerTypeService.load reads the settings; the loaded
        // service replaces the one loadShippedConfiguration installed.
        ServiceLocator.appSettings().putString("server_type", "remote");
        ServiceLocator.setServerTypeService(ServerTypeService.load());
        // The cluster guid created here is the one the tests ping with and send in the
        // registration's ClusterInfo.
        PTUtility.getSystemData().initializeClusterInfo();
        clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        ServiceLocator.setRemoteServerFactory(new RemoteServerServiceFactory());

        server = loopbackRemote();
        // Built from the port actually bound, since the server was created on port 0.
        remoteUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * A remote server on a loopback port: its Hessian service and the Struts actions (*.do) that the
     * shipped struts-admin.xml and struts-user.xml map, as the remote server's web application answers them.
     */
    public static HttpServer loopbackRemote() throws IOException
    {
        // One skeleton, built once and shared by all requests, dispatches Hessian calls on
        // RemoteServerService to a single RemoteServerServiceImpl.
        final HessianSkeleton skeleton = new HessianSkeleton(new RemoteServerServiceImpl(), RemoteServerService.class);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer loopback = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        loopback.createContext("/RemoteService", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try
                {
                    ServiceContext.begin(loopbackRequest(null), "RemoteService", null);
                    skeleton.invoke(new HessianInput(exchange.getRequestBody()), new HessianOutput(reply));
                }
                catch (Exception e)
                {
                    // A handler may only throw IOException, so a failed call is wrapped, and no
                    // response is sent from this handler in that case.
                    throw new IOException(e);
                }
                finally
                {
                    ServiceContext.end();
                }
                exchange.sendResponseHeaders(200, reply.size());
                exchange.getResponseBody().write(reply.toByteArray());
                exchange.close();
            }
        });
        loopback.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int status = 500; // as Struts answers a path it maps to no action, or an action that throws
                try
                {
                    Map<String, String> parameters = new HashMap<String, String>();
                    // Parameters come from the raw query and are URL-decoded; for example
                    // "a=1&b=x%20y" gives a as "1" and b as "x y". A request without a query, or a
                    // pair without "=", throws here and is answered with 500.
                    for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
                    {
                        String[] nameValue = pair.split("=", 2);
                        parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
                    }
                    // "/foo.do" becomes "/foo", the path form the struts XML uses.
                    String type = strutsActionType(exchange.getRequestURI().getPath().replaceFirst("\\.do$", ""));
                    ((Action) Class.forName(type).newInstance()).execute(null, null, loopbackRequest(parameters), response(reply));
                    status = 200;
                }
                catch (Exception e)
                {
                    // A partly written body is dropped so a 500 is sent with no body.
                    reply.reset();
                }
                // -1 tells HttpServer there is no body; 0 would mean a chunked body of any length.
                exchange.sendResponseHeaders(status, reply.size() == 0 ? -1 : reply.size());
                exchange.getResponseBody().write(reply.toByteArray());
                exchange.close();
            }
        });
        loopback.start();
        return loopback;
    }

    /** The class that the shipped Struts configuration maps to the action path ("" for none). */
    private static String strutsActionType(String path) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Keeps the parser from loading the DTD named in each file's DOCTYPE.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        String type = "";
        // Both modules are searched and the results concatenated: a path mapped in one yields its
        // class name, and a path in neither yields "", which Class.forName rejects, giving a 500.
        for (String module : new String[] { "struts-admin.xml.master", "struts-user.xml.master" })
            type += XPathFactory.newInstance().newXPath().evaluate("//action[@path='" + path + "']/@type",
                    factory.newDocumentBuilder().parse(new File(PTUtility.getSystemDir(), module)));
        return type;
    }

    @AfterClass
    public static void stopRemoteService()
    {
        // stop(0) closes the server without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The servlet request the servlets would give: only the caller's address and the parameters are read. */
    private static HttpServletRequest loopbackRequest(final Map<String, String> parameters)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return "getRemoteAddr".equals(method.getName()) ? "127.0.0.1"
                                : "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null;
                    }
                });
    }

    /** The servlet response whose body goes to out. */
    private static HttpServletResponse response(final ByteArrayOutputStream out)
    {
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[] { HttpServletResponse.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        // Each getOutputStream call gets a new stream, but all of them write into
                        // the same buffer.
                        return "getOutputStream".equals(method.getName()) ? new ServletOutputStream() {
                            public void write(int b)
                            {
                                out.write(b);
                            }
                        } : null;
                    }
                });
    }

    @Test
    public void remoteRegistersWithCentral() throws Exception
    {
        // A null central URL starts the remote as unregistered; the singleton is shared, so each
        // test resets it.
        RemoteServerConfiguration.getInstance().setCentralServerUrl(null);
        RemoteServerService remote = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl);
        RemoteServer remoteServer = remote.getRemoteServer(clusterGuid);
        // Setting the URL on the returned object lets the saved entry be found by remoteUrl below.
        remoteServer.setUrl(remoteUrl);

        remote.registerWithRemoteServer(registration("http://localhost:8080/"));

        assertEquals("http://127.0.0.1:8080/", RemoteServerConfiguration.getInstance().getCentralServerUrl());
        // After registration, a ping with the same cluster guid and the same 175 sent as
        // RELEASE_LEVEL answers "OK".
        assertEquals("OK", remote.pingRemoteServer(clusterGuid, 175).getRemoteResponse());

        // Saved to the wsconfig directory and read back by a new RemoteServers, so the lookup goes
        // through the file.
        RemoteServers central = new RemoteServers(PTUtility.getWsconfigDir());
        central.add(remoteServer);
        central.saveToFile();
        assertNotNull(new RemoteServers(PTUtility.getWsconfigDir()).getRemoteServer(remoteUrl));
    }

    @Test
    public void remoteRegistersWithACentralUrlWithoutPort() throws Exception
    {
        RemoteServerConfiguration.getInstance().setCentralServerUrl(null);
        ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl).registerWithRemoteServer(registration("http://localhost/change/"));

        // With no port in the URL none is added; only the host is rewritten and the /change/ path
        // is kept.
        assertEquals("http://127.0.0.1/change/", RemoteServerConfiguration.getInstance().getCentralServerUrl());
    }

    /** What the central server sends a remote server it registers. */
    private static Map<String, Object> registration(String centralUrl)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ENCODING", PTUtility.getSystemData().GetJavaStringCharSet());
        map.put("CENTRAL_SERVER_URL", centralUrl);
        // The ClusterInfo carries the remote's own cluster guid, which the ping above then
        // matches.
        map.put("CLUSTER_INFO", new ClusterInfo(clusterGuid, "Central"));
        map.put("USER_ID", "admin");
        map.put("RELEASE_LEVEL", 175);
        return map;
    }

    @Test
    public void pingOfUnregisteredRemoteReportsItUnregistered()
    {
        RemoteServerConfiguration.getInstance().setCentralServerUrl(null);
        RemoteServerPingResponse response = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl)
                .pingRemoteServer(clusterGuid, 175);
        // With the central URL reset to null, the ping answers NOT_REGISTERED.
        assertEquals(ServiceUtils.RemoteServerResponse.NOT_REGISTERED.name(), response.getRemoteResponse());
    }

    @Test
    public void pingFromAnotherClusterReportsRegisteredToAnother()
    {
        // A central URL is set, but "another-cluster" differs from the remote's cluster guid, so
        // the answer is REGISTERED_TO_ANOTHER.
        RemoteServerConfiguration.getInstance().setCentralServerUrl("http://localhost:8080/");
        RemoteServerPingResponse response = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl)
                .pingRemoteServer("another-cluster", 175);
        assertEquals(ServiceUtils.RemoteServerResponse.REGISTERED_TO_ANOTHER.name(), response.getRemoteResponse());
    }
}
