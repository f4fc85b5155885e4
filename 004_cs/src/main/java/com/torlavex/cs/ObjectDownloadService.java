package com.torlavex.cs;

public class ObjectDownloadService
{
}
