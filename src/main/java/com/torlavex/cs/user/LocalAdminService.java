package com.torlavex.cs.user;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * This class manages the 'Local Admin' user.
 * 
 * This user is authenticated directly by Change and does not need to exist in TDS.  
 * 
 * On successful authentication the TDS administrator id is returned
 * (see the 'local_admin_service.database_admin_id' setting).
 * The 'Local Admin' user credentials are stored in local_admin.xml.
 * 
 * This user has a limited number of login attempts (setting 'local_admin_service.max_login_attempts',
 * default 5) before the account is locked. A successful login resets the number of unsuccessful attempts.
 * 
 * To 'unlock' the local admin account:
 * a) Remove the tag with the name 'locked' from 'local_admin.xml'.
 *    Then, if you want to reset the password, 
 *    b) Replace the tag named 'password' with 'password-unencrypted' and enter the clear text password.
 *    This value will be encrypted the next time 'local_admin.xml' is accessed.
 */
public final class LocalAdminService extends ChangeConfigData {
	
	// Logger
	final static Logger log = Logger.getLogger(LocalAdminService.class);
	
	private final String fileName = "local_admin.xml";
	/**
	 * The directory and file name are joined by plain concatenation, so the directory string has
	 * to end with a separator.
	 */
	private final String localAdminFile = PTUtility.getWsconfigDir() + fileName;
	
	private String localAdminAccStatus = "";
	
	private String databaseAdmin;
	private int    maxLoginAttempts;

	/**
	 * Failed attempts are counted in memory only. The file never stores the count, only the locked
	 * tag once the limit is reached.
	 */
	private int noOfLoginAttempts = 0;

	// Returns unique instance of LocalAdminService object only
	private static LocalAdminService instance = new LocalAdminService();

	/**
	 * Private constructor. It is needed to enforce the Singleton nature
	 * of the class.
	 */
	private LocalAdminService() {
		databaseAdmin   = ServiceLocator.appSettings().getString("local_admin_service.database_admin_id", "_change_admin");
		maxLoginAttempts = ServiceLocator.appSettings().getAbsInteger("local_admin_service.max_login_attempts", 5);
		// Adds "locked" to the tags read from the file, so initialize can tell whether the lock
		// tag is present.
		tagList.add("locked");
		dataFile = new File(localAdminFile);
		// Taken before the first read, so later modification checks compare against the version
		// loaded here.
		lastModifiedTime = dataFile.lastModified();
		// Read failures are only logged, so the singleton is still created. authenticate then
		// rejects logins while the user id or password is empty.
		try {
			initialize();
		} catch (XMLStreamException e) {
			log.error ("Local admin configuration file is malformed. Local admin user's information has not been read.");
		} catch (IOException e) {
			log.error ("Error in reading local admin configuration file. Local admin user's information has not been read.");
		}
	}

	/**
	 * Gives the unique instance of LocalAdminService class to use.
	 */
	public static LocalAdminService getInstance() {
		return instance;
	}

	/**
	 * Check if the file has been modified and, if so, re-initialize
	 */
	private void reInitializeIfNecessary() throws IOException, XMLStreamException {
		boolean fileModified = super.isFileModified();
		if (fileModified) {
			initialize();
		}
		
	}
	
	/**
	 * Reads the local_admin.xml file and stores information.
	 * @throws XMLStreamException 
	 */
	@SuppressWarnings("unchecked")
	private void initialize() throws IOException, XMLStreamException {
		Map map = XMLService.readXML(localAdminFile, tagList);
		// Only the presence of the tag matters. An empty locked tag still marks the account
		// locked.
		localAdminAccStatus = (map.get("locked") != null ? "locked" : ""); 
		// Removing the lock tag unlocks the account, so the failed attempts counted so far are cleared.
		if (localAdminAccStatus.equals("") && noOfLoginAttempts >= maxLoginAttempts) {
			noOfLoginAttempts = 0;
		}
		if (map != null && map.size() > 0) {
			username      = (String)map.get("user-id");
			
			final String clearPassword = (String)map.get("password-unencrypted");
			// A non-empty clear-text password replaces the stored one and is saved at once. save
			// writes only the encrypted "password" tag, so the clear text leaves the file.
			if (clearPassword != null && clearPassword.length() > 0) {
				password  = encryptPassword(clearPassword);	
				save();
			} else {
				password  = (String)map.get("password");
			}

		}
	}

	/**
	 * Writes local_admin.xml
	 */
	@SuppressWarnings("unchecked")
	private void save() {
		StringBuilder s = new StringBuilder();
		s.append("\n");
		s.append("Indicates the local admin user. Unlike regular users, this user is");
		s.append("\n");
		s.append("authenticated directly by Torlavex Change and does not need to exist");
		s.append("\n");
		s.append("in TDS.");
		s.append("\n");
		s.append("\n");
		s.append("Changes to this file are applied automatically.");
		s.append("\n");
		s.append("\n");
		s.append("To enabled a locked account, remove the locked tag.");
		s.append("\n");
		s.append("\n");
		s.append("To override the existing encrypted password, delete the password tag");
		s.append("\n");
		s.append("and replace it with a password-unencrypted tag with a clear text password.");
		s.append("\n");
		s.append("The clear text password will be encrypted and removed the next time this file");
		s.append("\n");
		s.append("is accessed.");
		s.append("\n");
		
		Map properties = new LinkedHashMap();
		properties.put("comments", s.toString());
		properties.put("root", "local-admin");
		properties.put("user-id", username);
		properties.put("password", password);
		// The locked tag is written when the account is already locked or failed attempts have
		// reached the limit. With the default of 5, the fifth wrong password locks the file.
		if (localAdminAccStatus.equals("locked") || noOfLoginAttempts >= maxLoginAttempts) {
			properties.put("locked", "");
		}
		try {
			XMLService.saveXML(localAdminFile, properties);	
		} catch (XMLStreamException xmle) {
			// Only XML errors are caught here, and the file is secured even when writing failed.
			log.info("XML Error while writing the file: " + localAdminFile);
		}
		SecureFile.secure(localAdminFile);
	}
	
	/**
	 * Returns the user id of local admin user.
	 */
	public synchronized String getLocalAdminUserId() {
		try {
			reInitializeIfNecessary();
		} catch (Exception e) {
			log.error ("Local admin's information is not available.");
		}
		return username; 
	}
	
	/**
	 * On success this returns the database admin id, not the local admin user name.
	 */
	public synchronized String authenticate(String pwd) throws LoginException {
		try {
			try {
				reInitializeIfNecessary();
			} catch (Exception e) {
				log.error ("Failure while reading '" + fileName + "'.");
				throw new LoginException(PTUtility.getSystemData().getResourceString("authenticationFailed"));
			}
			if (username.equals("") || getDecryptedPassword().equals("")) {
				// Will come here if local_admin.xml is corrupt.
				log.error ("Failure while reading '" + fileName + "'.");
				throw new LoginException(PTUtility.getSystemData().getResourceString("XfileNotValidErrMsg", fileName));	
			}
			if (localAdminAccStatus.equals("locked")) {
				log.info("The local admin account is locked.");
				throw new LoginException(PTUtility.getSystemData().getResourceString("localAdminAccountLockMsg"));
			}
			if (!pwd.equals(getDecryptedPassword())) {
				noOfLoginAttempts++;
				// This save writes the locked tag and changes the file, so the next re-read sets
				// the account status to locked.
				if (noOfLoginAttempts >= maxLoginAttempts) {
					save();	
				}
				log.info("Authentication failed for user '" + username + "'.");
				throw new LoginException(PTUtility.getSystemData().getResourceString("authenticationFailed"));
			} else {
				// local admin successfully logged in.  Reset noOfLoginAttempts count.
				noOfLoginAttempts = 0;
			}
			
		} catch (LoginException le) {
			throw new LoginException(le.getMessage(), le);
		}
		return databaseAdmin;
	}
	
	public synchronized void changePassword(String pwd) throws ChangeRuntimeException {
		PasswordManager pwdManager = new PasswordManager();
		try {
			password = pwdManager.encrypt(pwd);
		} catch (ChangeRuntimeException cre) {
			log.error("Failed to encrypt local admin user password.", cre);
			// The stored password is blanked and the file is not written.
			password = "";
			throw new ChangeRuntimeException(cre);
		}
		save();
	}
	
	public String getDatabaseAdmin() {
		return databaseAdmin;
	}

}
