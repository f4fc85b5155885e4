// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

import com.torlavex.cm.objectapi.database.DatabaseUtils;
import com.torlavex.cm.objectapi.update.BaselineUtils;
import com.torlavex.cm.objectapi.update.ReleaseUtils;

/** Entry to the object API in this process. */
public class CmRootImpl
{
    private static final CmRootImpl instance = new CmRootImpl();

    private String namespace;

    public static CmRootImpl getInstance()
    {
        return instance;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public DatabaseUtils databaseUtils() throws ServerCommunicationException
    {
        return new DatabaseUtils();
    }

    public ReleaseUtils releaseUtils()
    {
        return new ReleaseUtils();
    }

    public BaselineUtils baselineUtils()
    {
        return new BaselineUtils();
    }
}
