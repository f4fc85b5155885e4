// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.objectapi;

/** Object API configuration: which application uses the API in this process. */
public final class CmConfiguration
{
    private static String localApplication;

    private CmConfiguration()
    {
    }

    public static synchronized void enableLocalUsage(String application)
    {
        localApplication = application;
    }
}
