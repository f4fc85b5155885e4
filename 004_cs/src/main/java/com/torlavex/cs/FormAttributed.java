package com.torlavex.cs;

public class FormAttributed
{
}
