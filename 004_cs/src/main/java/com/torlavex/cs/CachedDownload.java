package com.torlavex.cs;

public class CachedDownload
{
}
