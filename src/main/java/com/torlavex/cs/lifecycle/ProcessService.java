package com.torlavex.cs.lifecycle;

import java.io.File;
import java.io.IOException;

/**
 * The expected order is install, load, unload, uninstall. loadProcess reports a concurrent load or
 * unload by returning false rather than by throwing, so callers must check its result.
 */
public interface ProcessService extends ProcessSource
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: ProcessService.java,2:java:W#1 %";
    
    /**
     * Installs a process file. Must call either @link{#loadProcess} or 
     * @link{#unloadProcess} to use the file.
     * 
     * @param file process definition file
     * @throws IOException for errors while handling file, such file not 
     *  existing.
     */
    public abstract void installProcess(File file) throws IOException;

    /**
     * Uninstalls the currently installed process file. Must be called
     * after @link{#unloadProcess}.
     *
     */
    public abstract void uninstallCurrentProcess();

    /**
     * Loads a process file in a new process instance. An unload must be 
     * called when the process is no longer needed.
     * 
     * @return true if load successfull. False if another
     *          load or unload is already in progress.
     * @throws IOException for IO problems
     */
    public abstract boolean loadProcess() throws IOException;

    /**
     * Unloads all files of the current process, cleaning up all resources.
     *
     */
    public abstract void unloadProcess();
    
}
