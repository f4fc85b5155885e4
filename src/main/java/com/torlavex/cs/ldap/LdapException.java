package com.torlavex.cs.ldap;

/**
 * A checked exception, so callers must catch or declare it; it adds no state beyond Exception.
 */
public class LdapException extends Exception {

	public static final String SCCS_ID = "@(#) %full_filespec: LdapException.java,3:java:W#1 %";

	/**
	 * Fixed serial version; changing it stops previously serialized instances from being read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new exception with null as its detail message.  The cause
	 * is not initialized, and may subsequently be initialized by a call to
	 * {@link #initCause}.
	 */
	public LdapException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 * <p><u>Example:</u><blockquote><pre>
	 *	throw new LdapException("minimum pwd length");
	 * </pre></blockquote>
	 * @param message the detail message. The detail message is saved for
	 *        later retrieval by the {@link #getMessage()} method.
	 */
	public LdapException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of <code>(cause==null ? null : cause.toString())</code> (which
	 * typically contains the class and detail message of <code>cause</code>).
	 * This constructor is useful for exceptions that are little more than
	 * wrappers for other throwables.
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <code>null</code> value is
	 *         permitted, and indicates that the cause is nonexistent or
	 *         unknown.)
	 */
	public LdapException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.
	 * 
	 * @param  message the detail message (which is saved for later retrieval
	 *         by the {@link #getMessage()} method).
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <code>null</code> value is
	 *         permitted, and indicates that the cause is nonexistent or
	 *         unknown.)
	 */
	public LdapException(String message, Throwable cause) {
		super(message, cause);
	}
}
