package com.torlavex.cs.report;
public class MatrixColumnTotal {}
