package com.torlavex.cs.report;

/**
 * A query could not be run or its results could not be read.
 */
public class QueryException extends Exception
{
	public QueryException(String message)
	{
		super(message);
	}

	public QueryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
