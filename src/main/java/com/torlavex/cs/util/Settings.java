package com.torlavex.cs.util;

import com.ibm.json.java.JSONArray;
import com.torlavex.cm.annotations.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Server settings. There are both system and user settings. A user's settings take the precedence over
 * the system settings. For example, <code>accent.properties</code> is a system settings file whereas
 * <code>accent.user.properties</code> is the user's settings file.
 * 
 */
@Version("@(#) %full_filespec: Settings.java,5:java:W#1 %")
public class Settings {

    private static final Logger log = Logger.getLogger(Settings.class);

    static final String USER_EXT = ".user.properties";
    static final String SYSTEM_EXT = ".properties";
    public static final String APP_FILENAME = "app";
    public static final String SYNC_FILENAME = "sync";

    /**
     * Only the user file is ever written. System values are copied once at construction and never
     * change afterwards.
     */
    private final File userFile;
    private final Map<String, String> systemProps;
    /**
     * The user values stay a Properties object because putAndSave stores it back to disk; it also
     * serves as the lock object for writes.
     */
    private final Properties userProps;

    /**
     * Loads the system and user settings files from the given directory, creating the directory if it
     * does not exist. Missing files yield empty settings.
     * 
     * @param directory The directory where the settings file is stored
     * @param baseName Base name of settings file, e.g. "accent"
     */
    public Settings(final File directory, final String baseName) {
        // Ensure the directory exists
        if (!directory.exists() && !directory.mkdirs()) {
            // mkdirs also creates any missing parent directories. If it fails, construction still
            // goes on, and both files then load as empty.
            log.warn("Unable to create directory '" + directory.getAbsolutePath()
                    + "'. May not be able to read and write all settings.");
        }

        // Both files are read only here; changes made to them later by other processes are not
        // seen by this instance.
        systemProps = asMap(loadProperties(new File(directory, baseName + SYSTEM_EXT)));
        userFile = new File(directory, baseName + USER_EXT);
        userProps = loadProperties(userFile);
    }

    private static Map<String, String> asMap(Properties properties) {
        final Map<String, String> map = new HashMap<String, String>(properties.size());

        // Note that values in a Properties object are values of Object and not String so we need this
        // loop to convert Properties to Map<String, String>
        final Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
        for (final Entry<Object, Object> entry : entrySet) {
            try {
                // Properties loaded from a file hold only strings, so when loadProperties is the
                // source this catch never fires.
                map.put((String)entry.getKey(), (String)entry.getValue());
            } catch (ClassCastException cce) {
                log.debug("not a string key or value for " + entry.getKey());
            }
        }

        return map;
    }

    private static Properties loadProperties(File file) {
        Properties result = new Properties();

        // A missing file is not an error: it yields empty settings and logs no warning.
        if (!file.exists())
            return result;

        try {
            FileInputStream fin = new FileInputStream(file);
            try
            {
                result.load(fin);
            } finally {
                IoUtils.closeQuietly(fin);
            }
        } catch (IOException e) {
            log.warn("Unable to read settings from '" + file.getAbsolutePath() + ". Default settings will be used.");
            if (log.isDebugEnabled())
                e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks to the user file first for the property, then the system file. If neither the user or system
     * files have that property, then null is returned.
     * 
     * @param key The setting name
     * @return The value if the setting exists as either a user or system setting, otherwise null.
     */
    private String getUserOrSystemProperty(String key) {
        // Any user value, including an empty string, hides the system value for the same key.
        String userpv = userProps.getProperty(key);
        if (userpv != null)
            return userpv;
        return systemProps.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = getUserOrSystemProperty(key);
        return value != null ? value : defaultValue;
    }

    public void putString(String key, String value) {
        putAndSave(key, value);
    }

    public long getLong(String key, long defaultValue) {
        String value = getUserOrSystemProperty(key);
        try {
            // A malformed value falls back to the default, e.g. "42L" or " 42" with a space gives
            // defaultValue rather than 42.
            return null == value ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            log.debug("Malformed long for '" + key + "' in file '" + userFile.getAbsolutePath() + "'."
                    + "Using default of " + defaultValue);
            return defaultValue;
        }
    }

    public void putLong(String key, long value) {
        putAndSave(key, String.valueOf(value));
    }

    public long getAbsLong(final String key, final long defaultValue) {
        // The assert only runs when assertions are enabled with -ea.
        assert defaultValue >= 0;
        // A stored -5 reads back as 5, so the result is never negative.
        return abs(getLong(key, defaultValue));
    }

    public void putAbsLong(final String key, final long value) {
        putLong(key, abs(value));
    }

    public int getInteger(String key, int defaultValue) {
        String value = getUserOrSystemProperty(key);
        try {
            return null == value ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            log.debug("Malformed integer for '" + key + "' in file '" + userFile.getAbsolutePath() + "'."
                    + "Using default of " + defaultValue);
            return defaultValue;
        }
    }

    public void putInteger(String key, int value) {
        putAndSave(key, String.valueOf(value));
    }

    public int getAbsInteger(final String key, final int defaultValue) {
        assert defaultValue >= 0;
        return abs(getInteger(key, defaultValue));
    }

    public void putAbsInteger(final String key, final int value) {
        putInteger(key, abs(value));
    }

    private static long abs(long value) {
        // Math.abs(Long.MIN_VALUE) is still Long.MIN_VALUE, so it is clamped to Long.MAX_VALUE to
        // keep the result non-negative.
        return value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
    }

    private static int abs(int value) {
        return value == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getUserOrSystemProperty(key);
        // Only "true" in any letter case gives true. Any other present value, such as "yes" or
        // "1", gives false rather than the default.
        return null == value ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        putAndSave(key, String.valueOf(value));
    }

    public void putStrings(final String key, final Collection<String> values) {
        final JSONArray array = new JSONArray();
        array.addAll(values);
        try {
            // The stored value is the JSON text of the collection, e.g. ["a","b"].
            putAndSave(key, array.serialize());
        } catch (IOException e) {
            // Serialization failures are ignored; the setting is left unchanged.
        }
    }

    public List<String> getStrings(final String key, final List<String> defaultValue) {
        final String value = getUserOrSystemProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            final JSONArray array = JSONArray.parse(value);
            final List<String> strs = Generic.arrayList(array.size());
            for (int i = 0; i < array.size(); ++i)
                strs.add((String)array.get(i));
            return strs;
        } catch (IOException e) {
            log.error("Could not parse array value for key '" + key + "'.", e);
            return defaultValue;
        }
    }

    private void putAndSave(String key, String value) {
        assert key != null;
        assert value != null;
        try {
            // Holding the lock across both set and save keeps concurrent puts from writing the
            // file at the same time; saveUserProps asserts that the lock is held.
            synchronized (userProps) {
                userProps.setProperty(key, value);
                saveUserProps();
            }
        } catch (IOException e) {
            // After a failed save the new value stays in memory, and later gets return it until
            // the process ends.
            log.warn("Unable to save settings to '" + userFile.getAbsolutePath() + "'");
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
    }

    private void saveUserProps() throws IOException {
        assert Thread.holdsLock(userProps);

        // Every put rewrites the whole user file. Comments and layout in the file are lost, and
        // store adds its own timestamp comment line at the top.
        FileOutputStream fout = new FileOutputStream(userFile);
        try
        {
            userProps.store(fout, null);
        } finally {
            IoUtils.closeQuietly(fout);
        }
    }
}
