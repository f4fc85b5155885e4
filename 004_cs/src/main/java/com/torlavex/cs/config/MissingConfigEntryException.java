package com.torlavex.cs.config;

public class MissingConfigEntryException extends Exception
{
}
