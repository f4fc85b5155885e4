/*
 * Wraps a UserInfo and forwards each getter to it on every call, so the values are whatever that
 * UserInfo holds at the time, not a copy taken at construction.
 */
package com.torlavex.cs.api;

import com.torlavex.cs.user.UserInfo;

/**
 * The view of a logged-in user given to pages, scripts and triggers.
 */
public class User
{
    private final UserInfo userInfo;

    public User(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    public String getToken()
    {
        return userInfo.getToken();
    }

    public String getUserName()
    {
        return userInfo.getUser();
    }

    public String getRole()
    {
        return userInfo.getRole();
    }

    public String getDatabase()
    {
        return userInfo.getDatabase();
    }

    public String getContextDatabase()
    {
        return userInfo.getContextDatabase();
    }

    public java.util.List<String> getPrivileges()
    {
        return userInfo.getPrivileges();
    }

    @Override
    public String toString()
    {
        // Printing a User, for example in a log message, shows only its user name.
        return getUserName();
    }
}
