/*
 * Acts as a ResourceBundle.Control, so bundles come only from .properties files in one directory,
 * checked to exist when constructed; getFormats limits lookup to the properties format and
 * newBundle turns each base name and locale into a file name there.
 */
package com.torlavex.cs.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads resource bundles from .properties files in one directory (not from the class path), read
 * as UTF-8 or, by default, as ISO-8859-1.
 */
class PropertiesFileLoader extends ResourceBundle.Control
{
    private final File directory;
    private final boolean useUTF8;

    PropertiesFileLoader(File directory, boolean useUTF8) throws FileNotFoundException
    {
        if (!directory.isDirectory())
        {
            throw new FileNotFoundException(directory.getPath());
        }
        this.directory = directory;
        this.useUTF8 = useUTF8;
    }

    @Override
    public List<String> getFormats(String baseName)
    {
        return FORMAT_PROPERTIES;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
        throws IOException
    {
        // For example, base name "messages" with locale "de" gives "messages_de.properties"; dots
        // in a base name become slashes, i.e. subdirectories.
        File file = new File(directory, toResourceName(toBundleName(baseName, locale), "properties"));
        if (!file.isFile())
        {
            // Returning null lets ResourceBundle go on to the next candidate locale.
            return null;
        }
        InputStream in = new FileInputStream(file);
        try
        {
            // PropertyResourceBundle reads every key in its constructor, so the stream can be
            // closed right after.
            return useUTF8 ? new PropertyResourceBundle(new InputStreamReader(in, "UTF-8")) : new PropertyResourceBundle(in);
        }
        finally
        {
            in.close();
        }
    }
}
