package com.torlavex.cs.search;

/**
 * The search index could not be built or updated.
 */
public class SearchException extends Exception
{
	public SearchException(String message)
	{
		super(message);
	}
}
