/*
 * Keeps one installed change request process as the file cr_process.xml in a given directory, plus
 * a parsed copy in memory. installProcess copies a file there and uninstallCurrentProcess deletes
 * it; both drop the in-memory copy. loadProcess parses the stored file through the ProcessLoader,
 * and getProcess throws until that succeeds. The public operations synchronize on the instance, so
 * they share currentProcess consistently.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ProcessServiceImpl implements ProcessService
{
    public static final String SCCS_ID = "@(#) %full_filespec: ProcessServiceImpl.java,12:java:W#1 %";

    private static final Logger log = Logger.getLogger(ProcessServiceImpl.class);    
    static final String CURRENT_PROCESS_NAME = "cr_process.xml";

    private CrProcess currentProcess;
    private final File currentProcessDir;
    private final ProcessLoader loader;
        
    public ProcessServiceImpl(File currentProcessDir, ProcessLoader loader)
    {
        // The directory is created or checked before the loader null check, so a null loader can
        // still leave a new directory behind.
        createDirIfMissing(currentProcessDir);
        this.currentProcessDir = currentProcessDir;
        if (loader == null) throw new NullPointerException("loader was null");
        this.loader = loader;
    }

    private static void createDirIfMissing(File file)
    {
        if (file.exists())
        {
            if (!file.isDirectory()) throw new IllegalArgumentException(file + " is not a directory");
        } 
        else if (!file.mkdir()) throw new IllegalArgumentException("unable to create process dir " + file);
    }
    
    public synchronized void installProcess(File processFile) throws IOException
    {
        // Unloading first means getProcess throws after a new install until loadProcess parses the
        // new file.
        unloadProcess();
        File currentFile = buildCurrentProcessFilePath();
        currentFile.createNewFile();
        IoUtils.copyFile(processFile, currentFile);
    }
    
    public synchronized void uninstallCurrentProcess()
    {
        unloadProcess();
        buildCurrentProcessFilePath().delete();        
    }
    
    public synchronized boolean loadProcess() throws IOException
    {
        File crProcessFile = buildCurrentProcessFilePath();
        // With no installed file, currentProcess is left as it was and false is returned.
        if (!crProcessFile.exists()) return false;
        FileInputStream inputStream = new FileInputStream(crProcessFile);
        try
        {
            // If the loader throws, currentProcess keeps its previous value and the finally block
            // still closes the stream.
            this.currentProcess = loader.loadProcess(inputStream);
            log.debug("loaded CR process: " + crProcessFile.getName());
            return true;
        } finally
        {
            IoUtils.closeQuietly(inputStream);
        }
    }
    
    public synchronized void unloadProcess()
    {
        if (currentProcess != null) log.debug("unloaded CR process");
        this.currentProcess = null;
    }
    
    public synchronized CrProcess getProcess() 
    {
        if (currentProcess != null) 
        {
            return currentProcess;
        } 
        else
        {
            throw new NoInstalledProcessException(PTUtility.getStringProvider().getResourceString("noLoadedProcess"));
        }
    }
    
    public synchronized boolean isProcessLoaded()
    {
        return currentProcess != null;
    }

    private File buildCurrentProcessFilePath()
    {
        return new File(currentProcessDir, CURRENT_PROCESS_NAME);
    }
    
    File getCurrentProcessFile()
    {
        File result = buildCurrentProcessFilePath(); 
        // Null signals that no process file is installed.
        return result.exists() ? result : null;
    }
}
