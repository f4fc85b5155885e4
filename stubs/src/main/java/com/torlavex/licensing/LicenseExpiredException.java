/*
 * STAND-IN for the licence server client library (com.torlavex.licensing), which cannot be had.
 * There is no licence server behind it: no licence can ever be checked out or validated; every
 * check-out, validation and server check is refused with a LicenseException. Called members only.
 */
package com.torlavex.licensing;

public class LicenseExpiredException extends LicenseException
{
    private static final long serialVersionUID = 1L;

    public LicenseExpiredException(String licenseError)
    {
        super(licenseError);
    }
}
