package com.torlavex.cs.report.builder;
public class ReportMgrCsv implements ReportMgrInterface {}
