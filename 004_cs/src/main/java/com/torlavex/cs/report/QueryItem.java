package com.torlavex.cs.report;
public class QueryItem {}
