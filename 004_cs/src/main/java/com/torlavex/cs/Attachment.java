package com.torlavex.cs;

public class Attachment
{
}
