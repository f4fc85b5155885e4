/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

/**
 * Told by the licence control when a checked-out licence is confirmed or lost.
 */
public interface LicenseHeartbeatListener
{
    void gotLicense(License license, int tries);

    void lostLicense(License license, int tries);
}
