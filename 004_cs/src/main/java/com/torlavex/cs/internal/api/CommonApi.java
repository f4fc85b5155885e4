package com.torlavex.cs.internal.api;

public class CommonApi
{
}
