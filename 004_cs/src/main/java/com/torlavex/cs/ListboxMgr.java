package com.torlavex.cs;

public class ListboxMgr
{
}
