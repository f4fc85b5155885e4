package com.torlavex.cs.session;

import com.torlavex.cm.util.StringEncoder;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Start and maintain a CCM process for communication.
 * 
 *         The UnixCi class handles the communication between the
 *         client and the process "ccm start", which provides the
 *         RFC connection to the CCM be used for running commands.
 */

class UnixCi extends CommandInterpreter {
	public static final String SCCS_ID_2 = "@(#) %full_filespec: UnixCi.java,12:java:W#1 %";

    private static final Logger log = Logger.getLogger( UnixCi.class );
    
	UnixCi(String hostname, int port, String dbPath, TransactionSettings tx) throws SessionException {
		super(hostname, port, tx);

		try {

			getOutputStream().write(0x00);
			// Provide user and password information to CI.
			getOutputStream().write(tx.getSessionUsername().getBytes());

			getOutputStream().write(0x00);

			String str = new String(tx.getSessionPassword());
			getOutputStream().write(str.getBytes());

			getOutputStream().write(0x00);

			// Provide command string to start the CI process on the host

			String cmdString = createStartupCommand(dbPath);

			getOutputStream().write(cmdString.getBytes());

			getOutputStream().write(0x00);

			int hostObcode = getInputStream().read();
			if (0 != hostObcode) {
			   log.info("Bad response from Torlavex Synergy: expected 0 (zero), found " + hostObcode);
			   throw new SessionException(PTUtility.getSystemData().getResourceString("communicationErrorX", ""));
			}

		} catch (IOException e) {
		    log.debug(e);
		    log.info("Could not start a session as '" + tx.getSessionUsername() + "'. Can this user start Torlavex Synergy sessions? Have you entered the right password?");
			throw new SessionException(PTUtility.getSystemData().getResourceString("userXWrongCredentials",
					tx.getSessionUsername()));
		}
	}

	private String createStartupCommand(String dbPath) {
		String cmdString = "" + dbPath + " "
				+ getTransactionSettings().getOptionalStartArgs() + "" +

				StringEncoder.encodeString(new String(getTransactionSettings().getSessionPassword()))
				+ " -level 1" + " -web";

		String env = "" + PTUtility.getCcmHome() + "/bin:$PATH;"
				+ "export PATH;" + "CCM_HOME=" + PTUtility.getCcmHome() + ";"
				+ "export CCM_HOME;";

		cmdString = env + cmdString + "'";
		return cmdString;
	}
}
