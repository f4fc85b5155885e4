package com.torlavex.cs;

public class DatabaseUnavailableException extends Exception
{
}
