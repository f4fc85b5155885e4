package com.torlavex.cs;

public class XmlException extends Exception
{
}
