/*
 * Keeps one shared set of TDS connection parameters (URL, user and password) loaded from
 * tds_config.xml in the wsconfig directory. The constructor loads them once, reInitialize reloads
 * them and tells TDSClient whether that worked, and setTdsInformation applies new values, passes
 * them to TDSClient and writes the file back. isTDSParamsAvailable only turns true after a
 * successful load or apply. isTdsConfigured only checks that the file exists.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class TDSInformation extends ChangeConfigData {

	static final Logger log = Logger.getLogger(TDSInformation.class);
	private final String tdsFile = PTUtility.getWsconfigDir() + "tds_config.xml";
	/**
	 * Created eagerly, so the config file is read when the class loads, not on the first
	 * getInstance call.
	 */
	private static TDSInformation instance = new TDSInformation();
	private TDSConnectionParameters tdsConnectionParameters;
	private boolean isTDSParamsAvailable = false;

	private TDSInformation() {
		tdsConnectionParameters = new TDSConnectionParameters();
		// Add whatever tag you want to use for finding the data
		tagList.add("url");
		
		try {
			initialize();
			isTDSParamsAvailable = true;
		} catch (FileNotFoundException fnfe) {
			log.info("TDS configuration file does not exist. Change will be unable to contact TDS.");
		} catch (Exception ex){
			log.error("Failure while loading tds_config.xml file. Change will be unable to contact TDS.");
		}
	}

	public static TDSInformation getInstance() {
		return instance;
	}

	public void reInitialize() { 
		try {
			// A new object is filled, so values from the previous load don't carry over into the
			// reloaded set.
			tdsConnectionParameters = new TDSConnectionParameters();
			initialize();
			isTDSParamsAvailable = true;
			// TDSClient gets true after a successful reload and false on failure, where the
			// parameters are also reset.
			TDSClient.getInstance(true);
		}catch (Exception ex){
			log.error("Failure while loading tds_config.xml file. Change will be unable to contact TDS.");
			TDSClient.getInstance(false);
			releaseTDSInformation();
		}
	}

	/**
	 * @throws TDSConnectionException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private void initialize() throws UnsupportedEncodingException,
			FileNotFoundException, TDSConnectionException, IOException,
			XMLStreamException {
		Map<String, String> xmlData = XMLService.readXML(tdsFile, tagList);

		// A null or empty result becomes a TDSConnectionException, so callers treat it like any
		// other load failure.
		if (xmlData == null || xmlData.size() <= 0) {
			throw new TDSConnectionException(
					"TDS configuration file is malformed");
		}

		tdsConnectionParameters.setUser(xmlData.get("user-id"));
		tdsConnectionParameters.setUrl(xmlData.get("url"));
		
		String unencryptedPassword = xmlData.get("password-unencrypted");
		// A non-empty password-unencrypted tag wins over the password tag and is passed with true.
		// save then rewrites the file with only url, user-id and password, so the clear-text tag
		// is gone afterwards. An empty value falls through to the password tag.
		if (unencryptedPassword != null && unencryptedPassword.length() > 0)  {
			tdsConnectionParameters.setPassword(unencryptedPassword, true);
			this.save();
		} else {
			tdsConnectionParameters.setPassword(xmlData.get("password"), false);
		}
	}

	/**
	 * Applies a new TDS configuration. initializeTDS method will
	 * reinitialize the connection parameters in TDSClient.
	 * 
	 * @param tdsInfo
	 * @throws TDSConnectionException
	 */
	public void setTdsInformation(TDSConnectionParameters tdsInfo)
			throws TDSConnectionException {
		try {
			// A copy failure is only logged, so the current parameters are still passed to
			// TDSClient and saved.
			tdsConnectionParameters.copyProperties(tdsInfo);
		} catch (Exception ex) {
			log.error(ex.getMessage());
		}

		// TDSClient is updated before save; if save throws, the flag keeps its old value even
		// though TDSClient already has the new parameters.
		TDSClient.getInstance().initializeTDS(tdsConnectionParameters);
		save();
		isTDSParamsAvailable = true;
	}

	private void save() throws TDSConnectionException {
		try {
			StringBuilder commentBuilder = new StringBuilder();
			commentBuilder.append("\n");
			commentBuilder
					.append("Indicates the TDS server and admin user, which are used for user");
			commentBuilder.append("\n");
			commentBuilder
					.append("authentication and to store user data.");
			commentBuilder.append("\n");
			commentBuilder.append("\n");

			commentBuilder
					.append("Changes to this file are applied when configuration data is reloaded or the");
			commentBuilder.append("\n");
			commentBuilder
					.append("server is restarted. Alternatively, this file may be deleted and Torlavex");
			commentBuilder.append("\n");
			commentBuilder
					.append("Change will prompt for TDS configuration at Admin login.");
			commentBuilder.append("\n");
			commentBuilder.append("\n");

			commentBuilder
					.append("To override the existing encrypted password, delete the password tag");
			commentBuilder.append("\n");
			commentBuilder
					.append("and replace it with a password-unencrypted tag with a clear text password.");
			commentBuilder.append("\n");
			commentBuilder
					.append("The clear text password will be encrypted and removed the next time this file");
			commentBuilder.append("\n");
			commentBuilder.append("is accessed.");
			commentBuilder.append("\n");

			// LinkedHashMap keeps the insertion order of comments, root, url, user-id and password
			// for saveXML.
			Map<String, String> xmlData = new LinkedHashMap<String, String>();

			xmlData.put("comments", commentBuilder.toString());
			xmlData.put("root", "tds-config");

			xmlData.put("url", tdsConnectionParameters.getUrl());
			xmlData.put("user-id", tdsConnectionParameters.getUser());
			xmlData.put("password", tdsConnectionParameters.getPassword(false));

			XMLService.saveXML(tdsFile, xmlData);
		} catch (XMLStreamException ex) {
			// XML write failures surface as TDSConnectionException with a localized message, so
			// SecureFile.secure is skipped.
			throw new TDSConnectionException(PTUtility.getSystemData()
					.getResourceString("tdsXMLWriteFailure"));
		}
		

		/*
		 * Secure the file.
		 */
		SecureFile.secure(tdsFile);
	}

	/*
	 * This method is used as a helper to check the TDS integration whether it
	 * is enabled or not.
	 */
	public boolean isTdsConfigured() {
		// True for any existing file, even one that initialize would reject as malformed.
		File tdsConfigFile = new File(tdsFile);
		if (tdsConfigFile.exists()) {
			return true;
		}
		return false;
	}

	public TDSConnectionParameters getTdsConnectionParameters() {
		return tdsConnectionParameters;
	}

	public boolean isTDSParamsAvailable() {
		return isTDSParamsAvailable;
	}

	private void releaseTDSInformation() {
		isTDSParamsAvailable = false;
		// Callers of getTdsConnectionParameters get an empty object rather than null after a
		// failed reload.
		tdsConnectionParameters = new TDSConnectionParameters();
	}
}
