package com.torlavex.cs.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the small XML settings files that hold a user id and an encrypted password
 * (synergy_user.xml, local_admin.xml, tds_config.xml). The password may be given in clear text
 * under password-unencrypted; subclasses then store it encrypted.
 */
public abstract class ChangeConfigData {
	protected File dataFile;
	protected long lastModifiedTime;
	protected String username = "";
	protected String password = "";
	/** The tags read from the file; subclasses add their own. */
	protected List<String> tagList = new ArrayList<String>();

	protected ChangeConfigData() {
		tagList.add("user-id");
		tagList.add("password");
		tagList.add("password-unencrypted");
	}

	/** True, once, after the file's modification time has changed since the last check. */
	protected boolean isFileModified() {
		long modified = dataFile.lastModified();
		if (modified != lastModifiedTime) {
			lastModifiedTime = modified;
			return true;
		}
		return false;
	}

	/** Encrypts a clear text password for storing; the result is returned, not kept. */
	protected String encryptPassword(String clearPassword) {
		return new PasswordManager().encrypt(clearPassword);
	}

	/** The stored password in clear text; "" when none is stored. */
	protected String getDecryptedPassword() {
		if (password == null || password.length() == 0) {
			return "";
		}
		return new PasswordManager().decrypt(password);
	}
}
