package com.torlavex.licensing;

public class License
{
}
