/*
 * Checked exception that carries a message, a cause, or both.
 */
package com.torlavex.cs;

public class ChangeException extends Exception
{
    public final static String SCCS_ID =
    "@(#) %full_filespec: ChangeException.java,2:java:W#1 %";

	public ChangeException(String s, Throwable cause)
	{
		super(s, cause);
	}

    /**
     * Copies the cause's message, so a null cause throws NullPointerException.
     */
    public ChangeException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }

    public ChangeException(String s)
    {
        super(s);
    }
}
