// Stand-in for the directory client library's TDSStatus (com.torlavex.tds.engine.ldap.jndi.appregistry): state of a
// registered facility. Not the real library.
package com.torlavex.tds.engine.ldap.jndi.appregistry;

public enum TDSStatus
{
    ON
}
