package com.torlavex.cs.report.builder;
public class ReportMgrXml implements ReportMgrInterface {}
