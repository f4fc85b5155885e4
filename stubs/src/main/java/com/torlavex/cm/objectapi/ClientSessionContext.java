// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

/** Which database and user object API calls run for. */
public class ClientSessionContext
{
    private final String database;
    private final String user;

    private ClientSessionContext(String database, String user)
    {
        this.database = database;
        this.user = user;
    }

    public static ClientSessionContext forWindowsClient(String database, String host, String user, String password)
    {
        return new ClientSessionContext(database, user);
    }

    public String getDatabase()
    {
        return database;
    }

    public String toString()
    {
        return user + "@" + database;
    }
}
