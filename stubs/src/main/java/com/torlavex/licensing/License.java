/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

import java.util.Arrays;

/**
 * A licence request: a feature (coded, or by name) for a user and a count. Check-out and
 * validation always fail, since there is no licence server.
 */
public class License
{
    static final String NO_SERVER = "No license server is available; this installation has no license.";

    private final int[] feature;
    private final String featureName;
    private final String user;
    private final int numberOfLicenses;
    private String licensePath;

    License(int[] feature, String featureName, String user, int numberOfLicenses)
    {
        this.feature = feature;
        this.featureName = featureName;
        this.user = user;
        this.numberOfLicenses = numberOfLicenses;
    }

    public void Out() throws LicenseException
    {
        throw new LicenseNotAvailableException(NO_SERVER);
    }

    public void Out_Name() throws LicenseException
    {
        throw new LicenseNotAvailableException(NO_SERVER);
    }

    /**
     * Nothing is ever checked out, so there is nothing to check in.
     */
    public void In() throws LicenseException
    {
        throw new LicenseException("License " + getKeyString() + " is not checked out.");
    }

    public void In_Name() throws LicenseException
    {
        In();
    }

    public void Validate_License() throws LicenseException
    {
        throw new LicenseNotFoundException(NO_SERVER + (licensePath == null ? "" : " (" + licensePath.trim() + ")"));
    }

    public void setLicensePath(String licensePath)
    {
        this.licensePath = licensePath;
    }

    /**
     * The feature name of a licence requested by name; null for a coded feature.
     */
    public String getFeatureName()
    {
        return featureName;
    }

    public String getKeyString()
    {
        return user;
    }

    public int getNumberOfLicenses()
    {
        return numberOfLicenses;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof License))
        {
            return false;
        }
        License that = (License) other;
        return Arrays.equals(feature, that.feature) && String.valueOf(featureName).equals(String.valueOf(that.featureName))
            && String.valueOf(user).equals(String.valueOf(that.user));
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(user).hashCode();
    }
}
