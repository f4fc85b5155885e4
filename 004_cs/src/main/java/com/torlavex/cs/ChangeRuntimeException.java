package com.torlavex.cs;

public class ChangeRuntimeException extends RuntimeException
{
}
