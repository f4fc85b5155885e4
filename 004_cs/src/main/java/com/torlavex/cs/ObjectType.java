package com.torlavex.cs;

public class ObjectType
{
}
