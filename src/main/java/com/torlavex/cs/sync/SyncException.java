package com.torlavex.cs.sync;

/**
 * CRs could not be synced; the message says why.
 */
public class SyncException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}

	public SyncException(Throwable cause) {
		super(cause);
	}
}
