package com.torlavex.cs.lifecycle;

/**
 * Source of the currently loaded CR process.
 */
public interface ProcessSource
{
    /**
     * @return the loaded process
     * @throws NoInstalledProcessException if no process is loaded
     */
    public abstract CrProcess getProcess();

    /**
     * @return true if a process is loaded
     */
    public abstract boolean isProcessLoaded();
}
