package com.torlavex.licensing;

public class LicenseExpiredException extends LicenseException
{
}
