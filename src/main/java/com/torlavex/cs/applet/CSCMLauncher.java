package com.torlavex.cs.applet;

import com.torlavex.cs.applet.gui.MsgBox;

import java.awt.Frame;
import java.security.PrivilegedAction;

/**
 * Launches the destination program. This class should be initialized prior to
 * calling run() by setting the application, command, its arguments, release
 * and platform through the setters.
 */
public class CSCMLauncher implements PrivilegedAction
{
    /**
     * Method to start the destination program.
     * 
     * @see java.security.PrivilegedAction#run()
     */
    public Object run()
    {
        if(appToLaunch == null || appToLaunch.length() == 0)
            return null;

        try
        {
            Process p = null;
            
            if(isUnix)
            {
                // Setup the command and print to *stdout*, debug help
                System.out.println(appToLaunch + " -r " + getSanitizeCmd());
                    
                String execArray[] = new String[2 + args.length];
                execArray[0] = appToLaunch;
                execArray[1] = "-r";
                System.arraycopy(args, 0, execArray, 2, args.length);

                p = Runtime.getRuntime().exec(execArray);

            }
            else
            {
                // Setup the command and print to *stdout*, debug help
                String command2Exec[] = new String[4 + args.length];
                System.arraycopy(new String[] {appToLaunch, "-release", release, "-command"}, 0, command2Exec, 0, 4);
                System.arraycopy(args, 0, command2Exec, 4, args.length);
                System.out.println("\"" + appToLaunch + "\" -release " + release + " -command " + getSanitizeCmd());
                p = Runtime.getRuntime().exec(command2Exec);
            }
            
            // capture any error messages
            StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), myFrame, true);

            // capture output messages
            StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), myFrame, false);

            errorGobbler.start();
            outputGobbler.start();
        }
        catch(Exception ge)
        {
            MsgBox.MessageBox(myFrame, "An error has occured while trying to launch CM: " + ge.getMessage());
        }
        
        return null;
    }
    
    /**
     *  Sanitize the command string so that the users sToken is not
     * printed.
     * @return the command with everything before the first ':' replaced
     */
    private String getSanitizeCmd()
    {  
        // Sanitize the command
        int idx = command.indexOf(':');
        if (idx != -1)
        {
            return "signature" + command.substring(idx);
        }
        else
        {
            System.err.println("Improperly formed command: " + command);
            return command;
        }
         
    }

    /**
     * Set the parent frame
     */
    public void setFrame(Frame parentFrame)
    {
        myFrame = parentFrame;
    }

    /**
     * Set the name of the destination program
     * 
     * @param destinationApp
     *            the destination program
     */
    public void setApp(String destinationApp)
    {
        appToLaunch = destinationApp;
    }

    /**
     * Set the command to run in the destination program, as printed
     */
    public void setCommand(String userSuppliedCmd)
    {
        command = userSuppliedCmd;
    }

    /**
     * Set the arguments of the command, each passed to the destination program as one argument
     */
    public void setArgs(String[] commandArgs)
    {
        args = commandArgs;
    }

    /**
     * Set the release of the Torlavex Change client
     */
    public void setRelease(String releaseName)
    {
        release = releaseName;
    }

    /**
     * Set whether running on a Unix or Windows machine
     */
    public void setIsUnix(boolean isDeterminedUnix)
    {
        isUnix = isDeterminedUnix;
    }

    protected Frame myFrame = null;
    protected String appToLaunch = null;
    protected String command = null;
    protected String[] args = null;
    protected String release = null;
    protected boolean isUnix = false;

}
