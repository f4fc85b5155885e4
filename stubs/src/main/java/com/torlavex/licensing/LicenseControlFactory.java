package com.torlavex.licensing;

public class LicenseControlFactory
{
}
