package com.torlavex.cs.config;

public class ServerTypeService
{
}
