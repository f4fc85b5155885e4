package com.torlavex.licensing;

public class LicenseControl
{
}
