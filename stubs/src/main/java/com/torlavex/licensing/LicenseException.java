/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

public class LicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String licenseError)
    {
        super(licenseError);
    }

    /**
     * The licence server's description of the failure.
     */
    public String getLicenseError()
    {
        return getMessage();
    }
}
