// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.jrfc.objreg;

/** Receives the object events other clients report for the same engine. */
public interface CcmObjectListener
{
    void reportObjectEvents(JEvent[] events);
}
