package com.torlavex.cs;

import java.io.File;

/**
 * A file fetched for download: the local copy, the name shown to the user and its type ("BINARY"
 * streams the bytes unchanged). A copy from the engine's own cache stays in place after the
 * download; any other copy lives in the temp directory and is deleted afterwards.
 */
public class CachedDownload
{
    private final File tempFile;
    private final String displayName;
    private final String objectType;
    private final boolean fromCmCache;

    public CachedDownload(File tempFile, String displayName, String objectType, boolean fromCmCache)
    {
        this.tempFile = tempFile;
        this.displayName = displayName;
        this.objectType = objectType;
        this.fromCmCache = fromCmCache;
    }

    public File getTempFile()
    {
        return tempFile;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public boolean isFromCmCache()
    {
        return fromCmCache;
    }
}
