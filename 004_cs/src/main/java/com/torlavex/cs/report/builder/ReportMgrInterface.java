package com.torlavex.cs.report.builder;
public interface ReportMgrInterface {}
