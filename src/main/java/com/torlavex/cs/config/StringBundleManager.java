package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Allows access to the default string bundle within
 * {@link PTUtility#getSystemDir()} and to named string bundles within the
 * bundle directory. Named bundles are cached by name.
 * 
 * 
 */

class StringBundleManager
{
	public static final String SCCS_ID = "@(#) %full_filespec: StringBundleManager.java,1:java:W#1 %";

	/**
	 * name of string bundle used for convenience methods.
	 */
	private static final String DEFAULT_BUNDLE = "resource_strings";

	/** has strings in UTF-8 form. */
	private final boolean utf8;

	/** the default bundle. */
	private final StringBundle defaultBundle;

	/** directory where string bundles are stored. */
	private final File bundleDirectory;

	/** cache of string providers for messages. keyed on resource name. */
	private final Map<String, StringBundle> customProviders;

	StringBundleManager( StringBundle defaultBundle, File dir, boolean utf8 )
	{
		this.defaultBundle = defaultBundle;
		// Keys are bundle base names. ConcurrentHashMap rejects null keys, so a null name fails on
		// lookup.
		this.customProviders = new ConcurrentHashMap<String, StringBundle>();
		this.bundleDirectory = dir;
		this.utf8 = utf8;
	}

	/**
	 * The default bundle comes from the system directory; bundleDirectory holds only the named
	 * bundles. The default bundle is loaded eagerly, so a missing system directory fails here
	 * rather than on first use.
	 */
	static StringBundleManager create( File bundleDirectory, boolean utf8 )
	{
		try
		{
			// use default bundle
			StringBundle defaultBundle = new StringBundle( new File(
				PTUtility.getSystemDir() ), DEFAULT_BUNDLE, utf8 );
			return new StringBundleManager( defaultBundle, bundleDirectory,
				utf8 );
		}
		catch( FileNotFoundException ex )
		{
			// repackage as MissingResourceException
			throw new MissingResourceException( "missing system directory "
				+ PTUtility.getSystemDir(), null, null );
		}
	}

	/**
	 * @return a string provider based on the default strings bundle.
	 */
	public StringBundle getDefaultBundle()
	{
		return this.defaultBundle;
	}

	/**
	 * Get the {@link StringBundle} instance for the <tt>name</tt> specified,
	 * loaded from the bundle directory.
	 * 
	 * @param baseName
	 *            the base name of the resource, without language names,
	 *            countries or extensions.
	 * @return a string provider for the resource of a particular name. never
	 *         returns <tt>null</tt>
	 */
	public StringBundle getNamedBundle( String baseName )
	{
		// Only successful loads are cached, so a failed load is retried on the next call.
		StringBundle stringProvider = this.customProviders.get( baseName );
		if( stringProvider != null )
		{
			return stringProvider;
		}

		// ain't cached: create a new and cache for next time. note that
		// concurrentHashMap guarantees that values stored in it are visible to
		// subsequent get operations. also note that it's possible that two
		// threads will duplicate-load the bundle here; we accept this and merely
		// favor speed.
		try
		{
			stringProvider = new StringBundle( this.bundleDirectory, baseName,
				this.utf8 );
			this.customProviders.put( baseName, stringProvider );
			return stringProvider;
		}

		catch( FileNotFoundException ex )
		{
			// Rethrown unchecked, with null class and key, so callers see the same exception type
			// as for a missing key.
			throw new MissingResourceException( "missing messages directory: "
				+ this.bundleDirectory, null, null );
		}
	}
}
