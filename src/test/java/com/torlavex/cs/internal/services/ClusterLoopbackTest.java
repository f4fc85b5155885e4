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
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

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
    private static HttpServer server;
    private static String remoteUrl;
    private static String clusterGuid;

    @BeforeClass
    public static void startRemoteService() throws Exception
    {
        SystemDataTest.loadShippedConfiguration();
        ServiceLocator.appSettings().putString("server_type", "remote");
        ServiceLocator.setServerTypeService(ServerTypeService.load());
        PTUtility.getSystemData().initializeClusterInfo();
        clusterGuid = PTUtility.getSystemData().getClusterInfo().getClusterGuid();
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setDatabaseInfoProvider(new DatabaseInfoProvider());
        ServiceLocator.setRemoteServerFactory(new RemoteServerServiceFactory());

        final HessianSkeleton skeleton = new HessianSkeleton(new RemoteServerServiceImpl(), RemoteServerService.class);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/RemoteService", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try
                {
                    ServiceContext.begin(loopbackRequest(), "RemoteService", null);
                    skeleton.invoke(new HessianInput(exchange.getRequestBody()), new HessianOutput(reply));
                }
                catch (Exception e)
                {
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
        server.start();
        remoteUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopRemoteService()
    {
        server.stop(0);
    }

    /** The servlet request the Hessian servlet would give: only the caller's address is read. */
    private static ServletRequest loopbackRequest()
    {
        return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(),
                new Class[] { ServletRequest.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return "getRemoteAddr".equals(method.getName()) ? "127.0.0.1" : null;
                    }
                });
    }

    @Test
    public void remoteRegistersWithCentral() throws Exception
    {
        RemoteServerConfiguration.getInstance().setCentralServerUrl(null);
        RemoteServerService remote = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl);
        RemoteServer remoteServer = remote.getRemoteServer(clusterGuid);
        remoteServer.setUrl(remoteUrl);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ENCODING", PTUtility.getSystemData().GetJavaStringCharSet());
        map.put("CENTRAL_SERVER_URL", "http://localhost:8080/");
        map.put("CLUSTER_INFO", new ClusterInfo(clusterGuid, "Central"));
        map.put("USER_ID", "admin");
        map.put("RELEASE_LEVEL", 175);
        remote.registerWithRemoteServer(map);

        assertEquals("http://127.0.0.1:8080/", RemoteServerConfiguration.getInstance().getCentralServerUrl());
        assertEquals("OK", remote.pingRemoteServer(clusterGuid, 175).getRemoteResponse());

        RemoteServers central = new RemoteServers(PTUtility.getWsconfigDir());
        central.add(remoteServer);
        central.saveToFile();
        assertNotNull(new RemoteServers(PTUtility.getWsconfigDir()).getRemoteServer(remoteUrl));
    }

    @Test
    public void pingOfUnregisteredRemoteReportsItUnregistered()
    {
        RemoteServerConfiguration.getInstance().setCentralServerUrl(null);
        RemoteServerPingResponse response = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl)
                .pingRemoteServer(clusterGuid, 175);
        assertEquals(ServiceUtils.RemoteServerResponse.NOT_REGISTERED.name(), response.getRemoteResponse());
    }

    @Test
    public void pingFromAnotherClusterReportsRegisteredToAnother()
    {
        RemoteServerConfiguration.getInstance().setCentralServerUrl("http://localhost:8080/");
        RemoteServerPingResponse response = ServiceLocator.remoteServerFactory().connectToUnregistered(remoteUrl)
                .pingRemoteServer("another-cluster", 175);
        assertEquals(ServiceUtils.RemoteServerResponse.REGISTERED_TO_ANOTHER.name(), response.getRemoteResponse());
    }
}
