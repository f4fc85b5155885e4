package com.torlavex.cs.sync;

/**
 * The sync log cannot serve events from the ID a consumer asked for; the consumer must go on
 * from the new next ID this carries.
 */
public class ResetNextIdException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final long newNextId;

	public ResetNextIdException(long newNextId) {
		super("Next sync event ID reset to " + newNextId);
		this.newNextId = newNextId;
	}

	public long getNewNextId() {
		return newNextId;
	}
}
