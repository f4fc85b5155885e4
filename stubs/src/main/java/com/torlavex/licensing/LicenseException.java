package com.torlavex.licensing;

public class LicenseException extends Exception
{
}
