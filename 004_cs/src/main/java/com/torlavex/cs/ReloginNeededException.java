package com.torlavex.cs;

public class ReloginNeededException extends Exception
{
}
