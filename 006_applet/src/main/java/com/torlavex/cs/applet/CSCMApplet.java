package com.torlavex.cs.applet;

import com.torlavex.cs.applet.gui.LoginDialog;
import com.torlavex.cs.applet.gui.MsgBox;
import com.torlavex.cs.applet.util.APIException;
import com.torlavex.cs.applet.util.HTTPException;
import com.torlavex.cs.applet.util.SCInterface;
import com.torlavex.cs.applet.util.Utilities;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

/**
 * Applet that is responsible for locating the destination program, validating
 * the user, and launching the destination program.
 */
public class CSCMApplet extends Applet
{
    public CSCMApplet()
    {
        myFrame = null;
        appToLaunch = null;
        release = null;
        ccm_home = null;
        command = null;
        args = null;
        routerPort = null;
        isUnix = false;
        codeBase = null;
        scInterface = null;
        tokenHash = new Hashtable();
        userName = null;
        secureApplet = false;
    }

    /**
     * Initialize the Applet with the correct values.
     */
    public void init()
    {
        SecurityManager sm = System.getSecurityManager();

        try
        {
            myFrame = findParentFrame();

            try
            {
                sm.checkPropertiesAccess();
                secureApplet = true;
            }
            catch(SecurityException se)
            {
                return;
            }

            if(System.getProperty("os.name").indexOf("Windows") == -1)
            {
                isUnix = true;
            }

            codeBase = getCodeBase();

            scInterface = new SCInterface(codeBase);

            // Try to download the Windows executable to the temporary directory on the client machine
            if(!isUnix)
            {
                appToLaunch = (new StringBuffer(System.getProperty("java.io.tmpdir"))).append(System.getProperty("file.separator")).append("CMLauncher.exe").toString();

                AccessController.doPrivileged(new PrivilegedAction() {
                   public Object run() {
                        if(!Utilities.doesFileExist(appToLaunch, true))
                        {
                            try
                            {
                                scInterface.downloadFileFromTrapezeDirectory("CMLauncher.exe", appToLaunch);
                            }
                            catch(HTTPException httpe)
                            {
                                MsgBox.MessageBox(myFrame, httpe.getMessage());
                            }
                            catch(Exception e)
                            {
                                MsgBox.MessageBox(myFrame, "Unable to download necessary file: " + e.getMessage());
                            }
                        }
                        return null;
                    }
                });
            }
        }
        catch(Exception ge)
        {
            MsgBox.MessageBox(myFrame, ge.getMessage());
        }
     }

    /**
     * Attempt to validate the user and launch the given application.
     * 
     * @param user
     *            The User Name to connect with.
     * @param sToken
     *            The sToken used to authenticate the user.
     * @param sServerName
     *            The Server Name to use.
     * @param id
     *            The CV ID of the object to create
     * @param sDatabase
     *            The database to connect to.
     * @param sAction
     *            The action to perform on the given CVID
     */
    public void performOperation(String user, String sToken, String sServerName, String id, String sDatabase, String sAction)
    {
        if(!secureApplet)
        {
            MsgBox.MessageBox(myFrame, "The requested operation requires a trusted Applet \nand could not be completed. \n \nTo correct this, close all your browser windows and \naccept the Applet's certificate when Torlavex Change \nnext prompts you.");
            return;
        }

        if(!user.equals("") || userName == null)
        {
            userName = user;
        }

        try
        {
            boolean isValidated = validateToken(sToken, sServerName);

            if(!isValidated)
            {
                String[] sRoles = getRoles();
                LoginDialog ld = new LoginDialog(myFrame, userName, sServerName, sDatabase, sRoles, scInterface);

                // check login was successful
                if(ld.getExistStatus() != 0)
                {
                    ld.dispose();
                    return;
                }

                userName = ld.getUserName();
                tokenHash.put(sServerName, ld.getValidatedToken());

                ld.dispose();
            }

            scInterface.populateCcmProperties((String)tokenHash.get(sServerName), sDatabase);
            routerPort = scInterface.getCcmRouterPort();
            release = scInterface.getCcmRelease();
            ccm_home = scInterface.getCcmHome();
        }
        catch(HTTPException httpe)
        {
            MsgBox.MessageBox(myFrame, "Unable to connect to Torlavex Change server at: '" + codeBase.getProtocol() + "://" + codeBase.getHost() + ":" + codeBase.getPort() + "'.");
            return;
        }
        catch(APIException httpe)
        {
            MsgBox.MessageBox(myFrame, "Torlavex Change server error: " + httpe.getMessage());
            return;
        }

        // Get path to cmsynergy for unix machine
        if(isUnix)
        {
            if(ccm_home.endsWith("/") || ccm_home.endsWith("\\"))
            {
                ccm_home = ccm_home.substring(0, ccm_home.length() - 1);
            }

            appToLaunch = ccm_home + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "cmsynergy";
        }

        // Check to see if the executable exists
        final String cvid = id;
        final String action = sAction;
        final String database = sDatabase;

        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if(Utilities.doesFileExist(appToLaunch, false))
                {
                    String[] ids = {cvid};
                    try
                    {
                        command = Utilities.createMACString(userName, database, action, ids, routerPort);
                        args = new String[] {userName, database, action, cvid, command.substring(command.lastIndexOf(' ') + 1)};
                        if(!isUnix)
                        {
                            command = command.replaceAll("\\\\", "\\\\\\\\");
                            for(int i = 0; i < args.length; i++)
                                args[i] = args[i].replaceAll("\\\\", "\\\\\\\\");
                        }
                    }
                    catch(Exception ce)
                    {
                        System.out.println(ce);
                        MsgBox.MessageBox(myFrame, "Unable successfully create command string, view Java console.");
                        return null;
                    }

                    LaunchApp();
                }
                else
                {
                    MsgBox.MessageBox(myFrame, "Unable to find executable '" + appToLaunch + "'.");
                }
                return null;
            }
        });

    }

    /**
     * Retrieve the given sToken for a server
     * 
     * @param sToken
     *            the sToken that was passed into the Applet
     * @param sServer
     *            the name of the server
     */
    private String getToken(String sToken, String sServer)
    {
        if(sToken.equals(""))
        {
            if(tokenHash.containsKey(sServer))
            {
                sToken = (String)tokenHash.get(sServer);
            }
        }
        else
        {
            if(!tokenHash.containsKey(sServer))
            {
                tokenHash.put(sServer, sToken);
            }
            else
            {
                String sOldToken = (String)tokenHash.get(sServer);
                if(!sToken.equals(sOldToken))
                {
                    sToken = sOldToken;
                }
            }
        }

        return sToken;
    }

    /**
     * Validate a sToken to see if it can authenticate the user
     * 
     * @param sToken
     *            the sToken that was passed into the Applet
     * @param sServer
     *            the name of the server
     */
    private boolean validateToken(String sToken, String sServer) throws HTTPException, APIException
    {
        boolean isValidated = false;
        // Get the sToken
        sToken = getToken(sToken, sServer);

        if(!sToken.equals(""))
        {
            isValidated = scInterface.authenticateToken(userName, sToken, sServer);
        }

        return isValidated;
    }

    /**
     * Retrieve the list of available roles from a Torlavex Change server
     */
    private String[] getRoles() throws HTTPException, APIException
    {
        String sAllRoles = scInterface.getRoles();
        String[] sRoles = Utilities.parseValues(sAllRoles, "|");

        return sRoles;
    }

    /**
     * Launch the destination program.
     */
    private void LaunchApp()
    {
        if(appToLaunch == null || appToLaunch.length() == 0)
            return;

        try
        {
            CSCMLauncher csmc = new CSCMLauncher();
            csmc.setApp(appToLaunch);
            csmc.setFrame(myFrame);
            csmc.setCommand(command);
            csmc.setArgs(args);
            csmc.setRelease(release);
            csmc.setIsUnix(isUnix);

            AccessController.doPrivileged(csmc);
        }
        catch(Exception ge)
        {
            MsgBox.MessageBox(myFrame, ge.getMessage());
        }
    }

    /**
     * Find the parent frame of the Applet.
     */
    private Frame findParentFrame()
    {
        Container parent = this;

        while(parent != null)
        {
            if(parent instanceof java.awt.Frame)
                return (java.awt.Frame)parent;
            else
                parent = parent.getParent();
        }

        return null;
    }

    protected Frame myFrame;
    protected String appToLaunch;
    protected String release;
    protected String ccm_home;
    protected String command;
    protected String[] args;
    protected String routerPort;
    protected boolean isUnix;
    protected URL codeBase;
    protected SCInterface scInterface; // Responsible for communicating with the server
    protected Hashtable tokenHash; // HashTable used to keep track of sTokens
    protected String userName;
    protected boolean secureApplet;
}
