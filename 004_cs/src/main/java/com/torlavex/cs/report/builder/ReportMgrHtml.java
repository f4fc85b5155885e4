package com.torlavex.cs.report.builder;
public class ReportMgrHtml implements ReportMgrInterface {}
