package com.torlavex.cs.lifecycle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a CrProcess from a process definition stream.
 */
public interface ProcessLoader
{
    public abstract CrProcess loadProcess(InputStream inputStream) throws IOException;
}
