package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.date.AmPm;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides methods to access {@link ResourceBundle} bundles, and parameterize
 * resources with values using {@link MessageFormat}.
 * 
 * 
 */

public class StringBundle implements StringProvider
{
	public static final String SCCS_ID = "@(#) %full_filespec: StringBundle.java,2:java:W#1 %";

	// using the volatile pattern to make access lock-free.
	private static volatile StringBundleManager manager;

	private final ResourceBundle bundle;

	private final String bundleName;

	private AmPm amPm;

	/**
	 * Loads bundleName from bundleDir for the JVM default locale, with useUTF8 passed to the
	 * loader.
	 */
	StringBundle( File bundleDir, String bundleName, boolean useUTF8 )
		throws FileNotFoundException
	{
		this( bundleName, ResourceBundle.getBundle( bundleName, Locale
			.getDefault(), new PropertiesFileLoader( bundleDir, useUTF8 ) ) );
	}

	public StringBundle( String name, ResourceBundle bundle )
	{
		this.bundleName = name;
		this.bundle = bundle;
		this.amPm = new AmPm();
	}

	private static StringBundleManager getManager()
	{
		// Two threads may both see null and each build a manager; the last assignment wins. This
		// trades a possible duplicate build for no locking.
		StringBundleManager current = manager;
		if( current != null )
		{
			return current;
		}
		// UTF-8 is chosen only on an exact match of the charset name.
		boolean useUTF8 = PTUtility.getSystemData().GetJavaStringCharSet()
			.equals( "UTF-8" );
		return manager = StringBundleManager.create(
			new File( PTUtility.getMessagesDir() ), useUTF8 );
	}

	public static StringBundle forName( String name )
	{
		return getManager().getNamedBundle( name );
	}

	public static StringBundle getDefault()
	{
		return getManager().getDefaultBundle();
	}

	public static void reloadAll()
	{
		// The next lookup rebuilds the manager, re-reading the charset setting and directories.
		// StringBundle instances already handed out keep their old content.
		manager = null;
	}

	/**
	 * Return the resource string for a specified key.
	 * 
	 * @param key
	 *            the key to look for.
	 * @return the resource string
	 * @throws MissingResourceException
	 *             if the key is not found.
	 */
	@Override
	public String getResourceString( String key )
	{
		// first let's check the AM/PM strings
		if( "am".equals( key ) )
		{
			return this.amPm.getAm();
		}
		else if( "pm".equals( key ) )
		{
			return this.amPm.getPm();
		}

		// ResourceBundle.getString throws MissingResourceException for an absent key. Entries
		// named am or pm in the file are never reached.
		return this.bundle.getString( key );
	}

	/**
	 * Return a resource string for a specified key, with two parameters.
	 */
	@Override
	public String getResourceString( String key, Object arg0, Object arg1 )
	{
		return getResourceString( key, new Object[]
		{ arg0, arg1 } );
	}

	/**
	 * Return a resource string for a specified key, with one parameter.
	 */
	@Override
	public String getResourceString( String key, Object param )
	{
		// A single Object[] argument binds to the Object[] overload at compile time, not to this
		// one.
		return getResourceString( key, new Object[]
		{ param } );
	}

	/**
	 * Return a resource string for a specified key, with parameters.
	 */
	@Override
	public String getResourceString( String key, Object[] parms )
	{
		String string = getResourceString( key );
		if( string == null )
			throw new MissingResourceException( "resource string not found",
				this.bundleName, key );
		// Parameters fill {0}, {1} and so on: "{0} of {1}" with 2 and 5 gives "2 of 5". Single
		// quotes in the string act as MessageFormat escapes.
		return new MessageFormat( string ).format( parms );
	}

}
