// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.server;

/** Connection to the engine's object API server; the stand-in's server runs in this process. */
public final class ServerFactory
{
    /** The object API server: keeps the session manager factory the application gives it. */
    public static final class Server
    {
        private Object managerFactory;

        public void setManagerFactory(Object managerFactory)
        {
            this.managerFactory = managerFactory;
        }
    }

    private static Server server;

    private ServerFactory()
    {
    }

    public static synchronized Server connectToServer()
    {
        if (server == null)
        {
            server = new Server();
        }
        return server;
    }

    public static synchronized Server getServer()
    {
        return server;
    }
}
