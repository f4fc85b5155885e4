package com.torlavex.cs.report;

/**
 * A folder could not be read, created, changed or saved; the message is shown to the user.
 */
public class FolderOperationException extends Exception
{
	public FolderOperationException(String message)
	{
		super(message);
	}

	public FolderOperationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
