/*
 * Signals a query rejected for its syntax, a kind of QueryException.
 */
package com.torlavex.cs.report;
public class QuerySyntaxException extends QueryException { public QuerySyntaxException(String m){super(m);} }
