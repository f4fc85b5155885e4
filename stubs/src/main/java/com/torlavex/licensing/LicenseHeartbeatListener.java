package com.torlavex.licensing;

public class LicenseHeartbeatListener
{
}
