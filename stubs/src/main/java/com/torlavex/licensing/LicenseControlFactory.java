/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

public class LicenseControlFactory
{
    private LicenseControlFactory()
    {
    }

    public static LicenseControl getLicenseControl(String licensePath, int[] version) throws LicenseException
    {
        return new LicenseControl(licensePath);
    }

    public static License newLicense(int[] feature, String user, int kind, int count, int flags, int[] expiryDays)
    {
        return new License(feature, null, user, count);
    }

    public static License newLicense(String featureName, String user, int kind, int count, int flags, int[] expiryDays)
    {
        return new License(null, featureName, user, count);
    }
}
