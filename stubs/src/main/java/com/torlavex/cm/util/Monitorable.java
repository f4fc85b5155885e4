// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.util;

/** Something whose connection status can be watched. */
public interface Monitorable
{
    void addMonitor(Monitor monitor);
}
