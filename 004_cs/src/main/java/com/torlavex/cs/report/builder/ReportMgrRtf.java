package com.torlavex.cs.report.builder;
public class ReportMgrRtf implements ReportMgrInterface {}
