package com.torlavex.cs.trends.util;
public class TrendDataLoader {}
