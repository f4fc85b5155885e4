/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

/**
 * The connection to the licence server named by the licence path. There is no server, so the
 * version check fails and heartbeats report nothing.
 */
public class LicenseControl
{
    private final String licensePath;
    private LicenseHeartbeatListener listener;
    private boolean manualHeartbeats;

    LicenseControl(String licensePath)
    {
        this.licensePath = licensePath;
    }

    public void checkServerVersion(License license) throws LicenseException
    {
        throw new LicenseException(License.NO_SERVER + " (" + String.valueOf(licensePath).trim() + ")");
    }

    public void useManualHeartbeats()
    {
        manualHeartbeats = true;
    }

    /**
     * No licence is ever held, so a heartbeat has nothing to confirm or lose.
     */
    public void doHeartbeat() throws LicenseException
    {
        if (!manualHeartbeats)
        {
            throw new LicenseException("Manual heartbeats are not enabled.");
        }
    }

    public void setHeartbeatListener(LicenseHeartbeatListener listener)
    {
        this.listener = listener;
    }

    public String getSupportId()
    {
        return "";
    }

    public String getSupportPassword()
    {
        return "";
    }
}
