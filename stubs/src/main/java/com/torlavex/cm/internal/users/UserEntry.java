// Stand-in for the engine client library (com.torlavex.cm): a small working replacement, see README.md, "Stand-ins (`stubs/`)".
package com.torlavex.cm.internal.users;

import java.util.ArrayList;
import java.util.List;

/** A users text line "user role role ...". */
public class UserEntry implements UserListEntry
{
    private final String username;
    private final List<String> roles;

    public UserEntry(String username, List<String> roles)
    {
        this.username = username;
        this.roles = new ArrayList<String>(roles);
    }

    public String getUsername()
    {
        return username;
    }

    public List<String> getRoles()
    {
        return roles;
    }

    public void acceptVisitor(Visitor visitor)
    {
        visitor.visitUser(this);
    }
}
