package com.torlavex.licensing;

public class LicenseNotAvailableException extends LicenseException
{
}
