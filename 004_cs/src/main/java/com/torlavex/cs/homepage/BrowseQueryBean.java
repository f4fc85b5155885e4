package com.torlavex.cs.homepage;
public class BrowseQueryBean {}
