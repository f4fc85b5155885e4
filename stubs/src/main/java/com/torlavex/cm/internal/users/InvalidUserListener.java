// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

/** Told of users text lines that are skipped because the user name is not valid. */
public interface InvalidUserListener
{
    void invalidUserSkipped(String user);
}
