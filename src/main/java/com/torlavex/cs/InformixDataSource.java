package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

@Version("%full_filespec: InformixDataSource.java,2.1.1:java:W#1 %")
public class InformixDataSource extends AbstractDataSource {
	
	private final String username;
	
	private final String password;
	
	private final String databaseHostName;
	
	private final int port;
	
	private final String databaseServerName;
	
	private final String databaseName;
	
	private final String changeDatabasePath;
	
	/**
	 * A Change Informix database data source.
	 * 
	 * @param username
	 *            Database username
	 * @param password
	 *            Database password (or encrypted password)
	 * @param databaseHostName
	 *            Hostname of where the database server is running
	 * @param port
	 *            TCP port number that database is listening to
	 * @param databaseServerName
	 *            Informix server name
	 * @param databaseName
	 *            Informix database name
	 * @param changeDatabasePath
	 *            Path to the Change database
	 */
	public InformixDataSource(final String username, final String password, final String databaseHostName,
			final int port, final String databaseServerName, final String databaseName,
			final String changeDatabasePath) {
		
		this.username = username;
		this.password = password;
		this.databaseHostName = databaseHostName;
		this.port = port;
		this.databaseServerName = databaseServerName;
		this.databaseName = databaseName;
		this.changeDatabasePath = changeDatabasePath;
		
	}
	
	/**
	 * The stored password may be encrypted, so it goes through getDecryptedPassword here. The
	 * two-argument overload takes it in clear.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return getConnection(this.username, getDecryptedPassword(this.password));
	}
	
	/**
	 * Opens a JDBC connection to the Informix database.
	 * 
	 * @param username
	 *            Database username
	 * @param password
	 *            Unencrypted database password
	 * @return New database connection
	 */
    @Override
	public Connection getConnection(final String username, final String password) throws SQLException {
		
		// The driver class is loaded on every call. If it is missing, the failure surfaces as an
		// SQLException naming the Change database path.
		try {
			// Load the JDBC Driver
			Class.forName("com.informix.jdbc.IfxDriver");

		} catch(ClassNotFoundException e) {
			throw new SQLException("Failed to create JDBC connection to database: " + this.changeDatabasePath, e);
		}

		return DriverManager.getConnection("jdbc:informix-sqli://" + this.databaseHostName + ":" + this.port + "/" + this.databaseName + ":INFORMIXSERVER=" + this.databaseServerName, 
				username, password);
	}
	
	@Override
	public String getUsername() {
		return this.username;
	}
	
	/**
	 * Returns the password as stored, which may be the encrypted form.
	 */
	@Override
	public String getPassword() {
		return this.password;
	}
	
	@Override
	public String getHostname() {
		return this.databaseHostName;
	}
	
	@Override
	public int getPort() {
		return this.port;
	}
	
	@Override
	public String getOracleSid() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getChangeDatabasePath() {
		return this.changeDatabasePath;
	}
	
	@Override
	public boolean isInformixDatabase() {
		return true;
	}
	
	@Override
	public String getInformixDatabaseName() {
		return this.databaseName;
	}
	
	@Override
	public String getInformixServerName() {
		return this.databaseServerName;
	}
	
	@Override
	public String getOracleDatabaseName() {
		throw new UnsupportedOperationException();
	}
	
}
