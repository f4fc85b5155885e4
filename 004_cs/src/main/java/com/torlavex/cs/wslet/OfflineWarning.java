package com.torlavex.cs.wslet;
public class OfflineWarning {}
