package com.torlavex.cs;

public class InvalidTokenException extends Exception
{
}
