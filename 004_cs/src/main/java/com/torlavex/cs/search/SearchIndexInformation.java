package com.torlavex.cs.search;
public class SearchIndexInformation {}
