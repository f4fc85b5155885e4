/*
 * Stores directory server settings as XML properties files in the wsconfig directory, one file per
 * server. load and save convert through LDAPConnectionParameters.fromProperties and toProperties.
 * The only-primary-ds flag lives in the primary file next to the connection settings and is
 * carried over on each save. Reads return null when a file is absent or cannot be read. Writes go
 * to a .tmp file that is then moved over the target, and a failed write throws
 * IllegalStateException.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Where the generic directory settings live: the primary server in ldap_config.xml and the secondary one
 * in ldap_config2.xml of the wsconfig directory (XML properties files; passwords encrypted).
 */
public class LdapUtil
{
	private static final Logger log = Logger.getLogger(LdapUtil.class);

	static final String PRIMARY_CONFIG = "ldap_config.xml";
	static final String SECONDARY_CONFIG = "ldap_config2.xml";

	/** Generic LDAP is configured when it is enabled and the primary server's settings exist. */
	public static boolean isLDAPConfigured()
	{
		return PTUtility.getSystemData().isLdapEnabled() && isLdapConfigFileExists();
	}

	public static boolean isLdapConfigFileExists()
	{
		return configFile(PRIMARY_CONFIG).exists();
	}

	/** True when only the primary server is used (no secondary server is to be set up). */
	public static boolean getOnlyPrimaryDS()
	{
		Properties p = read(PRIMARY_CONFIG);
		// No file, or any value other than "false", means primary only; only an explicit "false"
		// allows a secondary server.
		return p == null || !"false".equals(p.getProperty("only-primary-ds"));
	}

	public static void setOnlyPrimaryDS(boolean onlyPrimary)
	{
		Properties p = read(PRIMARY_CONFIG);
		// Without a primary file there is nowhere to record the flag, so the call does nothing.
		if (p == null)
			return;
		p.setProperty("only-primary-ds", String.valueOf(onlyPrimary));
		write(PRIMARY_CONFIG, p);
	}

	static File configFile(String name)
	{
		// The path is built by plain concatenation, so the wsconfig directory string must end with
		// a separator.
		return new File(PTUtility.getWsconfigDir() + name);
	}

	static LDAPConnectionParameters load(String name)
	{
		Properties p = read(name);
		return p == null ? null : LDAPConnectionParameters.fromProperties(p);
	}

	static void save(String name, LDAPConnectionParameters params)
	{
		Properties p = params.toProperties();
		Properties old = read(name);
		// toProperties knows nothing of this flag, so it is copied from the existing file. Without
		// this copy, saving new settings would drop the flag, and getOnlyPrimaryDS would fall back
		// to primary only.
		if (old != null && old.getProperty("only-primary-ds") != null)
			p.setProperty("only-primary-ds", old.getProperty("only-primary-ds"));
		write(name, p);
	}

	private static Properties read(String name)
	{
		File file = configFile(name);
		if (!file.exists())
			return null;
		Properties p = new Properties();
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			p.loadFromXML(in);
			return p;
		}
		catch (IOException e)
		{
			log.error("Failed to read " + file + ": " + e.getMessage());
			return null;
		}
		finally
		{
			close(in);
		}
	}

	private static void write(String name, Properties p)
	{
		File file = configFile(name);
		// The target is replaced only after the new content has been written in full and closed
		// under the temporary name.
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(tmp);
			p.storeToXML(out, "Directory server settings");
			// Closed before the move so the content is flushed. Setting out to null keeps the
			// finally block from closing it again.
			out.close();
			out = null;
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			log.error("Failed to write " + name + ": " + e.getMessage());
			close(out);
			out = null;
			// Removes the temporary file; the target is touched only by the move.
			tmp.delete();
			throw new IllegalStateException("Failed to write " + name, e);
		}
		finally
		{
			close(out);
		}
	}

	/**
	 * Errors on close are only logged at debug level.
	 */
	private static void close(java.io.Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (IOException e)
		{
			log.debug(e.getMessage());
		}
	}
}
