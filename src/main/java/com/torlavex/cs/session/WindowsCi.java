/*
 * Starts a session on a Windows host: the superclass constructor connects, then this code sends
 * the username and password, each NUL-terminated, and expects a four-byte reply. It then sends a
 * start command for the database path and expects a second four-byte reply. A reply of the wrong
 * length, or any I/O failure, ends construction with a SessionException.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import org.apache.log4j.Logger;

class WindowsCi extends CommandInterpreter {

    static final Logger log = Logger.getLogger(WindowsCi.class);
	public static final String SCCS_ID_2 = "@(#) %full_filespec: WindowsCi.java,13:java:W#1 %";
    
	/*
	 * @see CommandInterpreter#CommandInterpreter(String hostname, int port,
	 *      TransactionSettings tx)
	 */
	WindowsCi(String username, char[] password, String hostname, int port, String dbPath,
			TransactionSettings tx) throws SessionException {
		super(hostname, port, tx);

		try {

			String initStr = "";

			getOutputStream().write(initStr.getBytes());

			getOutputStream().write(username.getBytes());
			getOutputStream().write(0x00);

			getOutputStream().write(new String(password).getBytes());
			getOutputStream().write(0x00);

			byte[] status = new byte[4];
			int actual = getInputStream().read(status);

			// Only the byte count is checked, not the values; a short read or end of stream (-1)
			// fails here.
			if (4 != actual) {
                log.info("bad response: expected 4 bytes, read " + actual);
                throw new SessionException(PTUtility.getSystemData().getResourceString("communicationErrorX", ""));
			}

			getOutputStream().write("StartWebClient:".getBytes());

			String cmdString = createStartupCommand(dbPath);

			getOutputStream().write(cmdString.getBytes());
			getOutputStream().write(0x00);

			byte temp[] = new byte[4];

			actual = getInputStream().read(temp);
			
			if (temp.length != actual) {
			    log.info("Socket Read Error: Invalid Return Value");
			    throw new SessionException(PTUtility.getSystemData().getResourceString("connectionFailedToHostX",hostname));
			}
			
			
		} catch (IOException e) {
		    // Every IOException, from any write or read above, is reported as a credentials
		    // failure for this username.
		    log.debug("Failed to start session.",e);
		    log.info("Could not start a session as '" + username + "'. Can this user start Torlavex Synergy sessions? Have you entered the right password?");
			throw new SessionException(PTUtility.getSystemData().getResourceString("userXWrongCredentials", username));
		}
	}

	private String createStartupCommand(String dbPath) {
		// The command is a fixed prefix, the database path, a space, then the optional start
		// arguments.
		return "" + dbPath + " " + getTransactionSettings().getOptionalStartArgs();
	}
}
