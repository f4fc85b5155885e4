package com.torlavex.cs.cmapi;

/**
 * A call to the engine failed. The return code tells why: 3 the database does not respond, 5 the
 * users and roles could not be read, 6 the session could not be started; 0 otherwise.
 */
public class CcmApiException extends RuntimeException
{
	private final int returnCode;

	public CcmApiException(String message)
	{
		this(message, 0);
	}

	/**
	 * @param debug when true the stack of this exception is kept for the log
	 */
	public CcmApiException(String message, boolean debug)
	{
		this(message, 0);
		if (!debug)
		{
			setStackTrace(new StackTraceElement[0]);
		}
	}

	public CcmApiException(String message, int returnCode)
	{
		super(message);
		this.returnCode = returnCode;
	}

	public CcmApiException(String message, Throwable cause)
	{
		super(message, cause);
		this.returnCode = 0;
	}

	public CcmApiException(String message, Throwable cause, int returnCode)
	{
		super(message, cause);
		this.returnCode = returnCode;
	}

	public CcmApiException(Throwable cause)
	{
		this(cause.getMessage(), cause);
	}

	public int getReturnCode()
	{
		return returnCode;
	}
}
