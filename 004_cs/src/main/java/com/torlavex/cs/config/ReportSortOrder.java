package com.torlavex.cs.config;
public class ReportSortOrder {}
