// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc;

/** Told when a connection to an engine process is lost. */
public interface RFC_ConnectionCallback
{
    void reportConnectionFailure(RFC_Address address, Exception e);
}
