package com.torlavex.cs.util;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Each base name maps to two files, for example app.properties for system values and
 * app.user.properties for user values; reads prefer the user value and writes go only to the user
 * file.
 */
@Version("@(#) %full_filespec: Settings.java,6.1.2:java:W#1 %")
public class Settings 
{
    private static final Logger log = Logger.getLogger(Settings.class);

    /** Extension for user editable settings */
    static final String USER_EXT = ".user.properties";
    /** Extension for system editable settings */
    static final String SYSTEM_EXT = ".properties";

    // Settings
    /** The Settings containing some system stuff, install specific */
    public static final String APP_FILENAME = "app";
    /** The Settings used for synchronization */
    public static final String SYNC_FILENAME = "sync";

    private final File systemFile;
    private final File userFile;
    private final Properties systemProps;
    private final Properties userProps;
    
	/**
	 * Load (and create if necessary) a setting from the given directory with
	 * the given base name.
	 * @param settingDir
	 * @param baseName
	 */
	public Settings(File settingDir, String baseName){
		// Missing parent directories are created too; if that fails the constructor still continues,
		// and loads from the missing directory yield empty properties.
		if (!settingDir.exists()) {
			if (!settingDir.mkdirs() ) {
				log.warn("Unable to create directory '"+settingDir.getAbsolutePath()+"'. May not be able to read and write all settings.");
			}
		}
		this.systemFile = new File(settingDir, baseName+SYSTEM_EXT);
		this.systemProps = loadProperties(systemFile);
		
		this.userFile = new File(settingDir, baseName+USER_EXT);
		this.userProps = loadProperties(userFile);
	}
	
    public synchronized void reload() {
    	Properties newUserProperties = loadProperties(userFile);
    	Properties newSysProperties = loadProperties(systemFile);
    	// Clear old values and add the loaded ones, only when something was loaded.
    	if (!newSysProperties.isEmpty()) {
    		systemProps.clear();
    		systemProps.putAll(newSysProperties);
    	}
    	if (!newUserProperties.isEmpty()) {
    		userProps.clear();
    		userProps.putAll(newUserProperties);
    	}
    }

	private static Properties loadProperties(File sysPropFile) {
		Properties sysProp = new Properties();
		// A missing file gives empty properties rather than an error, and a read failure is only
		// logged.
		if(sysPropFile.exists()) {
			FileInputStream in;
			try {
				in = new FileInputStream(sysPropFile);
			
				try {
					sysProp.load(in);
				}finally{
					IoUtils.closeQuietly(in);
				}
			} catch (IOException e) {
				log.warn("Unable to read settings from '"+sysPropFile.getAbsolutePath() +". Default settings will be used.");
				if (log.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
		}
		return sysProp;
	}
    
	/**
	 * Gets the property from the user or the system.
	 * @param key
	 * @return The property or null if none is found.
	 */
	private String getUserOrSystemProperty(String key) {
		// Callers must hold this object's monitor; every public reader is synchronized or wraps
		// the call in a synchronized block.
		assert Thread.holdsLock(this);
		String property = userProps.getProperty(key);
		if (property != null) {
			return property;
		} else {
			return (String) systemProps.get(key);
		}
	}
	
	// ################# Primitives and Basic #################
		
	/**
	 * Gets a string from the settings, or default if not found.
	 * @param key
	 * @param dflt
	 * @return
	 */
	synchronized public String getString(String key, String dflt) {
		String val = getUserOrSystemProperty(key);
		return val != null ? val : dflt;
	}

	/**
     * Gets a number of strings in one go, for performance reasons. The default
     * values are ommitted. It is up to the caller to set the default values for
     * missing properties.
     * @param keys An array of keys whose values to get.
     */
    synchronized public Map<String, String> getSomeStrings(String... keys){
        // Keys without a value are left out of the map rather than mapped to null, and duplicate
        // keys collapse into one entry.
        Map<String, String> values = Generic.hashMap(keys.length);
        for (String key : keys) {
            String value = getUserOrSystemProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
    
	/**
	 * Puts a string to the settings. It is saved directly.
	 * @param key
	 * @param val
	 */
	synchronized public void putString(String key, String val) {
		putAndSave(key, val);
	}

	/**
	 * Gets a long from the settings, or the given default if not found.
	 * @param key
	 * @param dflt
	 * @return
	 */
	synchronized public long getLong(String key, long dflt) {
		String val = getUserOrSystemProperty(key);
		try {
			// The value is trimmed before parsing; malformed text falls back to dflt and is logged
			// only at debug level.
			return null == val ? dflt : Long.parseLong(val.trim());
		} catch (NumberFormatException e) {
			log.debug("Malformed long for '" + key+"' in file '"+userFile.getAbsolutePath()+"'."
					+"Using default of "+dflt);
			return dflt;
		}
	}

	/**
	 * Saves the given long to the given key.
	 * @param key
	 * @param val
	 */
	synchronized public void putLong(String key, long val) {
		putAndSave(key, String.valueOf(val));
	}
	
	/**
     * Gets a non-negative long from the settings, or the given default if not found.
	 * @param key The key to lookup
	 * @param dflt Must be >= 0.
	 */
    synchronized public long getAbsLong(String key, long dflt) {
        assert dflt >= 0;
        // abs is applied to the stored value, so a stored -5 reads as 5 and Long.MIN_VALUE reads
        // as Long.MAX_VALUE.
        return abs(getLong(key, dflt));
    }

    /**
	 * Saves the given long to the given key.
     * @param key
     * @param value must be >= 0
     */
    synchronized public void putAbsLong(String key, long value) {
        // A negative value is stored as its magnitude, for example -7 is saved as 7.
        putLong(key, abs(value));
    }

    /**
	 * Gets an int from the settings, or the given default if not found.
	 * @param key
	 * @param dflt
	 * @return
	 */
	synchronized public int getInteger(String key, int dflt) {
		String val = getUserOrSystemProperty(key);
		try {
			return null == val ? dflt : Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			log.debug("Malformed integer for '" + key+"' in file '"+userFile.getAbsolutePath()+"'."
					+"Using default of "+dflt);
			return dflt;
		}
	}

	/**
	 * Saves the given integer to the given key
	 * @param key
	 * @param val
	 */
	synchronized public void putInteger(String key, int val) {
		putAndSave(key, String.valueOf(val));
	}

    /**
     * Gets a non-negative int from the settings, or the given default if not found.
     * @param key The key to lookup
     * @param dflt Must be >= 0.
     */
    synchronized public int getAbsInteger(String key, int dflt) {
        assert dflt >= 0;
        return abs(getInteger(key, dflt));
    }

    /**
     * Saves the given int to the given key.
     * @param key
     * @param value must be >= 0
     */
    synchronized public void putAbsInteger(String key, int value) {
        putInteger(key, abs(value));
    }

    private static long abs(long l) {
        // Math.abs leaves Long.MIN_VALUE negative, so clamp it to Long.MAX_VALUE
        return l == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(l);
    }
    
    private static int abs(int i) {
        // Math.abs leaves Integer.MIN_VALUE negative, so clamp it to Integer.MAX_VALUE
        return i == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(i);
    }

	/**
	 * Gets a boolean from the settings, or the dflt if not found.
	 * @param key
	 * @param dflt
	 * @return
	 */
	synchronized public boolean getBoolean(String key, boolean dflt) {
		String val = getUserOrSystemProperty(key);
		// Any present text other than true, ignoring case, gives false rather than dflt, so "yes"
		// reads as false.
		return null == val ? dflt : Boolean.parseBoolean(val.trim());
	}

	/**
	 * Puts the given boolean to the key.
	 * @param key
	 * @param val
	 */
	synchronized public void putBoolean(String key, boolean val) {
		putAndSave(key, String.valueOf(val));
	}
	
	// ################# Complex types (arrays, lists etc.) #################

	public void putStrings(String key, Collection<String> values) {
		// Serializing happens outside the lock and only the put and save hold it; a serialize
		// failure is logged and nothing is stored.
		JSONArray jsonVal = new JSONArray();
		jsonVal.addAll(values);
		try {
			String strValue = jsonVal.serialize();
			synchronized (this) {
				putAndSave(key, strValue);
			}
		} catch (IOException e) {
			log.warn("Could not save new values for setting "+key+".", e);
		}
	}
	
	/**
	 * Gets a list of string values.
	 * @param key The key to get
	 * @param defaultValues Values to use if they aren't found.
	 * @return
	 */
	public List<String> getStrings(String key, List<String> defaultValues) {
		String value;
		// Only the lookup holds the lock, and parsing happens outside it; every element must be a
		// string, or the cast throws ClassCastException.
		synchronized (this) {
			value = getUserOrSystemProperty(key);
		}
		if (value == null) {
			// The caller's own list is returned, not a copy.
			return defaultValues;
		}
		// Must be a list
		try {
			JSONArray jsonVal = JSONArray.parse(value);
			List<String> strings = Generic.arrayList(jsonVal.size());
			for (int i=0; i<jsonVal.size(); i++) {
				strings.add((String) jsonVal.get(i));
			}
			return strings;
		} catch (IOException e) {
			log.error("Could not parse array value for key '"+key+"'.", e);
			return defaultValues;
		}
	}

	private void putAndSave(String key, String val) {
		assert Thread.holdsLock(this);
		// These asserts run only with -ea; without them a null key or value still fails in
		// setProperty with a NullPointerException.
		assert key != null;
		assert val != null;
		try {
			// The value is set in memory before saving, so if the save fails it stays visible to
			// readers but is lost on restart.
			userProps.setProperty(key, val);
			saveUserProps();
		} catch (IOException e) {
			log.warn("Unable to save settings to '"+userFile.getAbsolutePath()+"'");
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
		}
	}

	private void saveUserProps() throws IOException {
		assert Thread.holdsLock(this);
		// Every put rewrites the whole user file with all user properties.
		FileOutputStream out = new FileOutputStream(userFile);
		try {
			userProps.store(out, null);
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

}
