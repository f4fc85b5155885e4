package com.torlavex.licensing;

public class LicenseNotFoundException extends LicenseException
{
}
