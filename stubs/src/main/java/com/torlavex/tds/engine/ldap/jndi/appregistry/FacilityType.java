// Stand-in for the directory client library's FacilityType (com.torlavex.tds.engine.ldap.jndi.appregistry): kind of
// a registered facility. Not the real library.
package com.torlavex.tds.engine.ldap.jndi.appregistry;

public enum FacilityType
{
    FACILITY_WEB_SERVICE, FACILITY_WEB_CLIENT
}
