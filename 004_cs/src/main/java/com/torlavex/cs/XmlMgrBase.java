package com.torlavex.cs;

public class XmlMgrBase
{
}
