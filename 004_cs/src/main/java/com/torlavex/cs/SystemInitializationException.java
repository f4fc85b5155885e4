package com.torlavex.cs;

public class SystemInitializationException extends Exception
{
}
