// Stand-in for the directory server the program uses (an LDAP server holding dc=torlavex,dc=com): UnboundID's
// in-memory LDAP server on localhost, loaded from stubs/directory.ldif, schema checking off.
// Run: java com.torlavex.tds.standin.DirectoryStandIn [port] [ldif]   (defaults 10389, stubs/directory.ldif)
package com.torlavex.tds.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class DirectoryStandIn
{
    private static final Logger log = Logger.getLogger(DirectoryStandIn.class);

    public static final String ADMIN_DN = "cn=Directory Manager";
    public static final String ADMIN_PASSWORD = "password";

    public static InMemoryDirectoryServer start(int port, String ldifPath) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=torlavex,dc=com");
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("localhost"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifPath);
        server.startListening();
        log.info("Directory stand-in listening on localhost:" + server.getListenPort() + " with " + ldifPath);
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String ldif = args.length > 1 ? args[1] : "stubs/directory.ldif";
        InMemoryDirectoryServer server = start(port, ldif);
        System.out.println("Directory stand-in on ldap://localhost:" + server.getListenPort() + " (bind " + ADMIN_DN + ")");
        Object forever = new Object();
        synchronized (forever)
        {
            forever.wait();
        }
    }
}
