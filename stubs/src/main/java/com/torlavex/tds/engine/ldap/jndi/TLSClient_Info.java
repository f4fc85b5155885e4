// Stand-in for the directory client library's TLSClient_Info (com.torlavex.tds.engine.ldap.jndi): what the
// client tells the directory about itself. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

public class TLSClient_Info
{
    final String clientHost;

    public TLSClient_Info()
    {
        String host;
        try
        {
            host = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (java.net.UnknownHostException e)
        {
            host = "localhost";
        }
        clientHost = host;
    }
}
