package com.torlavex.cs.search;
public class SearchDatabaseInfo {}
