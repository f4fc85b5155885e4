package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.cmapi.DatabaseProtectedException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedSelectorException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handle all of the communication to establish and communicate with a CCM
 * session.
 * 
 */
class SimpleCi {

	private static final Logger log = Logger.getLogger(SimpleCi.class);

	/**
	 * Connection to CCM. We store the output stream from CM session in a stream
	 * reader.
	 */
	private CommandInterpreter cliConnection;

	/**
	 * Construct SimpleCi by running the command interpreter associated with the
	 * specified host. Can throw a SessionException if the
	 * process to start the communication is unsuccessful
	 * 
	 * @param username
	 *            name of user account
	 * @param password
	 *            Password of user account
	 * @param database
	 *            file path for database
	 * @param chost
	 *            details for host
	 * @throws SessionException
	 * @throws CcmApiException
	 */
	public SimpleCi(String username, char[] password, String database,
			CcmHost chost, TransactionSettings tx) throws SessionException,
			CcmApiException {
		this.chost = chost;
		this.tx = tx;
		this.database = database;
		cliConnection = startCommandInterpreter(username, password, database,
				this.chost, tx);
		try {
			rfcAddress = readStart();
		} catch (RuntimeException e) {
			kill();
			throw e;
		}
	}

	/**
	 * Return the hostname and socket port for the RFC connection; maintained as
	 * host_name:socket_port
	 * 
	 * @return the host:socket combination
	 */
	public String getRfcAddress() {
		return rfcAddress;
	}

	/**
	 * Return whether the command interpreter sustaining a connection to CM is
	 * still active. True indicates that the connection is active
	 * 
	 * @return true of the command interpreter is active, false otherwise
	 */
	public boolean isStillActive() {
		CommandInterpreter ci = cliConnection;

		if (null == ci) {
			return false;
		}

		return ci.isStillActive();
	}

    private static CommandInterpreter startCommandInterpreter( String username,
                                                               char[] password,    
                                                               String database,
                                                               CcmHost host,               
                                                               TransactionSettings settings )
            throws SessionException
    {
        CcmHost.Type hostType = host.getHostType();
        String hostname = host.getHostname();

        int portAddress = host.getPortAddress();
        if ( portAddress < 0 )
        {
            log.info( "Failed to get session start port; invalid port number (" + portAddress + ")" );
            throw new PortResolutionException( PTUtility.getSystemData().getResourceString( "invalidPortX", Integer
                    .valueOf( portAddress ) ) );
        }

        switch ( hostType )
        {
        case UNIX:
            return new UnixCi( hostname, portAddress, database, settings );
        case WINDOWS:
            return new WindowsCi( username, password, hostname, portAddress, database, settings );
        default:
            throw new RuntimeException( PTUtility.getSystemData().getResourceString( "unknownHostTypeX", host ) );
        }
    }

	/**
	 * Reads data from the communication stream until the end marker is reached
	 * or an IO exception is thrown.
	 * 
	 * @return Response from the session in the form of a string.
	 * @throws IOException
	 */

	private String readExit() throws IOException {
		String output = "";
		int endIndex = -1;
		do {

			// Interrupt current thread if interrupt is requested.
			if (Thread.currentThread().isInterrupted()) {
				kill();
				throw new java.io.IOException("The Read Operation was Interrupted");
				
			}

			try {
				byte[] data = new byte[1024];
				int len = cliConnection.readResult(data);

				if ( len < 0 ) {
					endIndex = output.indexOf( "" );
					break;
				}

				output += new String( data, 0, len );

				endIndex = output.indexOf( "" );

			} catch (SocketTimeoutException ste) {
				// A timeout is passed on to the caller
				throw ste;
			} catch  (IOException ioe){
				//EOF occur as no more data present
				endIndex = output.indexOf( "" );
				break;
			}
		} while (endIndex < 0);

		if ( endIndex >= 0 )
		{
			output = output.substring( 0, endIndex );
		}

		return output;
	}

	private String parseAddr(String addr) {
		int start = 0;
		int end = addr.lastIndexOf(PTUtility.Line_Separator);
		if (end == -1) {
			return addr;
		}
		return addr.substring(start, end);
	}

	/**
	 * This method reads the variable length start output that is returned by CLI 
	 * to get the port and node it is accompanied by 
	 * @return rfcAddress, which is a string for node:port. And if we don't recieve one,
	 * we will throw a CcmApiException
	 * 
	 * @throws CcmApiException
	 */
	private String readStart() throws CcmApiException {
		String beginString = null;

		while (true) {
			try {

				boolean foundEnd = false;

				do {

					byte[] data = new byte[1024];

					int actual = cliConnection.readResult(data);
					if (actual < 0) {
						break;
					}

					foundEnd = false;

					String separation = new String(data, 0, actual);
					String[] parseMessage = separation.split("");

					for (String tempString : parseMessage) {

						checkStartUpMessages(tempString);

						if (tempString.toLowerCase().indexOf(
								chost.getHostname().toLowerCase() + ":") >= 0) {
							beginString = parseAddr(tempString);
							log.info("New session address: " + beginString);

						} else {

							if (tempString.indexOf("") >= 0) {
								foundEnd = true;
								break;
							} else {
							    log.error(tempString);
							}
						}
					}

					if (foundEnd) {
						break;

					}
				} while (true);

			} catch (ClosedSelectorException cse) {
				// The channel was closed during the read; read the start output again
				continue;
			} catch (IOException e) {
				String errorMsg = e.getMessage();
				if (null == errorMsg) {
					throw new CcmApiException(PTUtility.getSystemData()
							.getResourceString("communicationErrorX", ""), false);
				}
				throw new CcmApiException(PTUtility.getSystemData()
						.getResourceString("communicationErrorX", errorMsg), false);
			}

			if (beginString == null) {
				throw new CcmApiException(PTUtility.getSystemData()
						.getResourceString("rfcAddressNotProperX", chost.getHostname().toLowerCase()));
			}
			
			return beginString;
		}
	}

	private String RemoveReturns(String returns) {
		if (returns.length() == 0)
			return "";

		String temps = returns.replaceAll("", " ");
		return temps.replaceAll("", " ");
	}

	private void checkStartUpMessages(String tempString) throws CcmApiException {
		String returnString = RemoveReturns(tempString);

		Map<String, String> errors = tx.getKnownStartupErrorMessages();
		for (String key : errors.keySet()) {

			if (tempString.indexOf(errors.get(key)) >= 0) {

				ErrorConstants.ErrorCode errorCode = null;

				if (key.equals("[DB_PROTECTED]"))
					errorCode = ErrorConstants.ErrorCode.DB_PROTECTED;
				else if (key
				        .equals("[DB_SESSION_NOT_ALLOWED]"))
					errorCode = ErrorConstants.ErrorCode.DB_SESSION_NOT_ALLOWED;
				else if (key.equals("[DB_OBJ_REGISTRAR_NOT_LOCATED]"))
					errorCode = ErrorConstants.ErrorCode.DB_OBJ_REGISTRAR_NOT_LOCATED;
				else if (key.equals("[DB_ENGINE_CONNECTION_LOST]"))
					errorCode = ErrorConstants.ErrorCode.DB_ENGINE_CONNECTION_LOST;
				else if (key.equals("[DB_SECURITY_LEVEL_NOT_OBTAINED]"))
					errorCode = ErrorConstants.ErrorCode.DB_SECURITY_LEVEL_NOT_OBTAINED;
				else if (key.equals("[DB_LICENSE_MANAGER_DOWN]"))
					errorCode = ErrorConstants.ErrorCode.DB_LICENSE_MANAGER_DOWN;
				else if (key.equals("[DB_INVALID_ROLE]"))
					errorCode = ErrorConstants.ErrorCode.DB_INVALID_ROLE;
				else if (key.equals("[DB_ILLEGAL_USER_OR_ROLE]"))
					errorCode = ErrorConstants.ErrorCode.DB_ILLEGAL_USER_OR_ROLE;
				else if (key.equals("[DB_DOES_NOT_EXIST]"))
					errorCode = ErrorConstants.ErrorCode.DB_DOES_NOT_EXIST;

				if (errorCode != null) {
					DatabaseConfigEntry dbEntry = PTUtility.getSystemData()
							.getCcmDatabase(database);
					if (dbEntry != null) {
						String dbAlias = dbEntry.getAlias();

                        String centralServerName = "";
                        if ( ServiceLocator.getServerTypeService().isCentralServer() )
                        {
                            // Set centralServerName
                            ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo(); 
                            if ( clusterInfo != null )
                            {
                                centralServerName = clusterInfo.getCentralServerName();
                            }
                        }
                        else if ( ServiceLocator.getServerTypeService().isRemoteServer() )
                        {
                            RemoteServerConfiguration remoteServerConfiguration = RemoteServerConfiguration.getInstance();
                            centralServerName = remoteServerConfiguration.getServerName();
                        }
						ErrorUtils
								.logComponentError(new DatabaseError(dbAlias,
										errorCode ,
										new String[] { returnString }, database, centralServerName));
					}
				}

				switch (errorCode) {
				case DB_PROTECTED:
					throw new DatabaseProtectedException(returnString);
				case DB_DOES_NOT_EXIST:
					StringBundle sb = StringBundle.forName("51_patch");
					String aMessage = sb.getResourceString("databaseXNotOnHostX", database, chost.getHostname());
					throw new CcmApiException(aMessage, 3);
				default:
					throw new CcmApiException(returnString,
							3);
				}
			}
		}
		
        ServerError dbError = ErrorUtils.getDatabaseError(database);
        if (dbError != null)
        {
            ErrorConstants.ErrorCode errorCode = ErrorConstants.ErrorCode.valueOf(dbError.getErrorCode());
            switch (errorCode)
            {
                case DB_PROTECTED:
                case DB_DOES_NOT_EXIST :
                case DB_UNABLE_TO_START_SESSIONS_ON_HOST:
                case DB_SESSION_NOT_ALLOWED:
                case DB_OBJ_REGISTRAR_NOT_LOCATED:
                case DB_ENGINE_CONNECTION_LOST:
                case DB_SECURITY_LEVEL_NOT_OBTAINED:
                case DB_LICENSE_MANAGER_DOWN:
                case DB_INVALID_ROLE:
                case DB_ILLEGAL_USER_OR_ROLE:
                    ErrorUtils.removeComponentError(dbError);
                    break;
                default:
                    break;
            }
        }
	}

	/**
	 * Stop this connection to the CCM process.
	 * 
	 * @throws IOException if a mishap occurs communicating to the ccm process.
	 * 
	 * @return the exit output of the session, or a message if the session was killed.
	 */
	public String stop() throws IOException {
		if (!isStillActive()) {
			log.info("Session already stopped");
			return "Session already stopped";
		}
		
	    boolean threadInterrupted = Thread.interrupted();
		try {
			
			cliConnection.runCommand("quit\n");
			return readExit();

		} catch (IOException e) {
			// Read back may fail; Drop the connection in this case
			kill();
			return "Session was killed";
		} finally {
			if (threadInterrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Kill this connection to CCM.
	 * 
	 * @return a fixed message stating that the connection was dropped
	 */
	public String kill() {
		CommandInterpreter ci = cliConnection;

		try {
			if (isStillActive()) {
				cliConnection = null;
				if ( null != ci ) {
					ci.close();
				}
			}
		} catch (Exception e) {
		}

		return "Connection dropped.";
	}

	private final String rfcAddress;

	private final CcmHost chost;

	private final String database;

	private final TransactionSettings tx;
}
