package com.torlavex.cs.util;

/**
 * Whether the shared preferences (the "_SHARED_PREFERENCES" user) are kept outside this server,
 * in the directory with a change timestamp, so that servers sharing the directory reload them
 * when another server changed them.
 */
public class SharedPreferencesOutsourcer
{
    private final boolean enabled;

    public SharedPreferencesOutsourcer(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
