package com.torlavex.cs.config;
public class ReportingAttr {}
