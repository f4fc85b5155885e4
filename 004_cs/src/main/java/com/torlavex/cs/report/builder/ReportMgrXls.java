package com.torlavex.cs.report.builder;
public class ReportMgrXls implements ReportMgrInterface {}
