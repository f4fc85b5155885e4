package com.torlavex.cs;

public class DatabaseAndRole
{
}
