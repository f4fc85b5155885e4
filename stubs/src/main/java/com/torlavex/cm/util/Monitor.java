// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.util;

/** Told of status changes of a Monitorable: 1 connection lost, 2 connection back. */
public interface Monitor
{
    void onStatusChange(Monitorable monitorable, int status);
}
