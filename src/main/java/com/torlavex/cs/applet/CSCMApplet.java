/*
 * Launches a local client executable for a server-side action, run either as a browser applet or
 * through main with command-line arguments. init finds the enclosing frame and checks property
 * access to decide whether privileged work may proceed. It then detects Windows versus other
 * systems, builds the server interface from the code base and, on Windows, downloads a launcher
 * into the temp directory if it is absent. performOperation validates or obtains a login token and
 * caches it in tokenHash under tokenKey. It then reads router port, release and home from the
 * server, builds the command string and arguments, and hands them to CSCMLauncher in a privileged
 * block. init must run first because it sets scInterface and secureApplet.
 */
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
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

public class CSCMApplet extends Applet
{
	protected Frame myFrame = null;
	protected String appToLaunch = null;
	protected String release = null;
	protected String ccm_home = null;
	protected String command = null;
	protected String[] args = null;
	protected String routerPort = null;
	protected boolean isUnix = false;
	protected URL codeBase = null;
	protected SCInterface scInterface = null;
	/**
	 * Maps a token key to the token last accepted for it; getToken reads and fills it, and
	 * performOperation stores the token returned by the login dialog.
	 */
	protected Hashtable tokenHash = new Hashtable();
	protected String userName = null;
	protected boolean secureApplet = false;
	/**
	 * Static and cleared only by main, so init keeps the code base from the command line instead
	 * of calling getCodeBase.
	 */
	private static boolean isApplet = true;
	
	/**
    * Application entry point
    */
    public static void main(String[] args)
    {
		// Must be cleared before init runs so the code base set below is not replaced.
		isApplet = false;

    	// Expects seven positional arguments in this order; fewer makes these reads throw
    	// ArrayIndexOutOfBoundsException.
    	String userName  = args[0];
    	String token     = args[1];
    	String tokenKey  = args[2];
    	String cvid      = args[3];
    	String from_db   = args[4];
    	String action    = args[5];
    	String codeBaseUrl = args[6];
    	
    	CSCMApplet app = new CSCMApplet();
    	
    	try 
		{
			app.codeBase = new URL(codeBaseUrl);
		} 
    	catch (MalformedURLException e) 
		{
    		// On a malformed URL codeBase stays null and init still builds SCInterface with it.
    		e.printStackTrace();
		}
    	
    	app.init();
    	app.performOperation(userName, token, tokenKey, cvid, from_db, action);
    	
    }
 /**
 * This method is called to kick off the initial setup of
 * this application.
 */
	public void init()
	{
		SecurityManager sm = System.getSecurityManager();
			
		try
		{
			this.myFrame = this.findParentFrame();

			try 
			{
				if (sm != null)
				{
					// A SecurityException here makes init return early, leaving secureApplet false
					// and scInterface null; performOperation then only shows the trusted-applet
					// message.
					sm.checkPropertiesAccess();
				}
				this.secureApplet = true;
			} 
			catch (SecurityException se)
			{
				return;
			}
			
			// Any OS name without "Windows" counts as Unix; there the executable path is set later
			// from the server's home directory instead of here.
			if (System.getProperty("os.name").indexOf("Windows") == -1)
			{
				this.isUnix = true;
			}
			
			if (isApplet)
			{
				this.codeBase = getCodeBase();
			}
			
			this.scInterface = new SCInterface(this.codeBase);
				
			if (!this.isUnix)
			{
				this.appToLaunch = System.getProperty("java.io.tmpdir") + "CMLauncher.exe";
				AccessController.doPrivileged(new PrivilegedAction()
													 {
												       public Object run() 
												       {
												       		// Downloads only when the file is missing; a failure
												       		// only shows a message, and performOperation later
												       		// reports that the executable cannot be found.
												       		if (!Utilities.doesFileExist(appToLaunch, true))
															{
																try
																{
																	scInterface.downloadFileFromTrapezeDirectory( "CMLauncher.exe", appToLaunch);
																} catch (HTTPException he)
																{
																	MsgBox.MessageBox (myFrame, he.getMessage ()); 
																} catch (Exception e)
																{
																	MsgBox.MessageBox (myFrame, "Unable to download necessary file: " + e.getMessage ());
																}
															}
															return null;
												       }
												     }
												    );
			}		
		} catch (Exception e)
		{
			MsgBox.MessageBox (myFrame, e.getMessage ());
		}
	}
		
	public void performOperation (final String userName, final String token
										 , final String tokenKey
										 , final String cvid
										 , final String from_db
										 , final String action)
		{
			
		    if (!this.secureApplet) 
		    {
		    	MsgBox.MessageBox(this.myFrame
		    					  , "The requested operation requires a trusted Applet \n" +
                                    "and could not be completed. \n \n" +
                                    "To correct this, close all your browser windows and \n" +
                                    "accept the Applet's certificate when Rational Change \n" +
                                    "next prompts you.");

		    	return;
		    }

			// An empty name keeps the stored one, except on the first call, when even "" replaces
			// the null.
			if (!userName.equals ("") || this.userName == null)
			{
				this.userName = userName;
			}

			try
			{
				if (this.userName.startsWith("\""))
				{
					this.userName = this.userName.substring(1);
				}

				// When no usable token exists, a modal login dialog is shown; its constructor
				// blocks until the user logs in, cancels or closes it, and a non-zero status means
				// no login.
				if (!this.validateToken (token, tokenKey))
				{
					String []roles   = this.getRoles ();
					LoginDialog ld = new LoginDialog (this.myFrame, this.userName, tokenKey, from_db, roles, this.scInterface);

					if (ld.getExistStatus () != 0)
					{
					    ld.dispose ();
					    return;
					}

					this.userName = ld.getUserName ();
					// Caching the new token lets a later call with the same key and an empty token
					// reuse it.
					this.tokenHash.put(tokenKey, ld.getValidatedToken());
					ld.dispose ();
				}

				// Both branches leave a token under tokenKey: getToken stores or reads it, and the
				// dialog path puts it above.
				this.scInterface.populateCcmProperties ((String)this.tokenHash.get(tokenKey), from_db);
				this.routerPort = this.scInterface.getCcmRouterPort();
				this.release = this.scInterface.getCcmRelease();
				this.ccm_home = this.scInterface.getCcmHome ();
			} 
			catch (HTTPException he)
			{
				// Shows the server root as protocol, host, port and the path before "/trapeze",
				// e.g. path "/x/trapeze/app" gives "/x".
				MsgBox.MessageBox(this.myFrame, "Unable to connect to Rational Change server at: '" + this.codeBase.getProtocol() + "://" + this.codeBase.getHost ()
                                        + ":" + this.codeBase.getPort() 
										+ this.codeBase.getPath().substring(0, this.codeBase.getPath().indexOf("/trapeze")) + "'.");
				return;
			} 
			catch (APIException ae)
			{
                MsgBox.MessageBox(this.myFrame, "Rational Change server error: " + ae.getMessage());
				return;
			} 
			
			if (this.isUnix)
			{
				// Drops one trailing separator so the join adds no double separator, e.g.
				// "/opt/ccm/" gives "/opt/ccm/bin/cmsynergy".
				if (this.ccm_home.endsWith("/") || this.ccm_home.endsWith("\\"))
				{
					this.ccm_home = this.ccm_home.substring (0, this.ccm_home.length() - 1);
				}
				
				this.appToLaunch = this.ccm_home +
									 System.getProperty("file.separator") +
									 "bin" + 
									  System.getProperty("file.separator") +
									 "cmsynergy";
			}
			
			
			AccessController.doPrivileged(new PrivilegedAction()
			{
			  public Object run() 
			  {
				if (Utilities.doesFileExist(appToLaunch, false))
				{
					String []cvids = {cvid};
					try
					{
						command = Utilities.createMACString (CSCMApplet.this.userName, from_db, action, cvids, routerPort);
						// The last argument is the text after the final space of the command
						// string.
						args = new String[] {CSCMApplet.this.userName, from_db, action, cvid, command.substring(command.lastIndexOf(' ') + 1)};
						// Every backslash is doubled in the command and each argument, e.g.
						// "C:\db" becomes "C:\\db".
						command = command.replaceAll("\\\\", "\\\\\\\\");
						for (int i = 0; i < args.length; i++)
						{
							args[i] = args[i].replaceAll("\\\\", "\\\\\\\\");
						}
					} catch (Exception e)
					{
						System.out.println (e);
					    MsgBox.MessageBox(myFrame, "Unable successfully create command string, view Java console.");
						return null;
					}
					// LaunchApp reads the command, args, release and isUnix fields set above.
					LaunchApp();
				} else
				{
					MsgBox.MessageBox(myFrame, "Unable to find executable '" + appToLaunch + "'.");
				}
				return null;
			  }
			}
			);
		}
		
		 /**
		  * Reconciles the passed token with the cache. An empty token takes the cached one, or
		  * stays "" if none is cached. A token for a new key is cached. For a known key the cached
		  * value wins, e.g. cached "A" and passed "B" returns "A".
		  */
		 private String getToken(String token, String tokenKey)
		{
			if (token.equals(""))
			{
				if (this.tokenHash.containsKey(tokenKey))
				{
					token = (String)this.tokenHash.get(tokenKey);
				}
			} else 
			{
				if (!this.tokenHash.containsKey(tokenKey))
				{
					this.tokenHash.put(tokenKey, token);
				} else
				{
					String tmpToken = (String)this.tokenHash.get(tokenKey);

					if (!token.equals(tmpToken))
					{
						token = tmpToken;
					}
				}
			}
			return token;
		}

		private boolean validateToken (String token, String tokenKey) throws HTTPException, APIException
		{
			token = this.getToken(token, tokenKey);
			if (token.equals(""))
			{
				// No server call is made when no token is available, which sends performOperation
				// to the login dialog.
				return false;
			} else
			{
				return this.scInterface.authenticateToken(this.userName, token, tokenKey);
			}
		}

		private String []getRoles() throws HTTPException, APIException
		{
			// The server's role list is split at each "|" into the choices the login dialog
			// offers.
			return Utilities.parseValues (this.scInterface.getRoles(), "|");
		}
		
		private void LaunchApp()
		{
			// A null or empty path launches nothing and shows no message.
			if (this.appToLaunch == null || this.appToLaunch.length() == 0)
			{
				return;
			}
			
			try
 			{
 				CSCMLauncher cmLauncher = new CSCMLauncher();

 				cmLauncher.setApp(this.appToLaunch);
 				cmLauncher.setFrame(this.myFrame);
 				cmLauncher.setCommand(this.command);
 				cmLauncher.setArgs(this.args);
 				cmLauncher.setRelease (this.release);
 				cmLauncher.setIsUnix (this.isUnix); 

 				// Runs the launcher with this code's privileges; it relies on the setters above
 				// having configured it first.
 				AccessController.doPrivileged(cmLauncher);
 			} catch (Exception e)
			{
				MsgBox.MessageBox (this.myFrame, e.getMessage ());
			} 
		}
		
		/**
		 * Walks up the container chain to the nearest Frame; returns null when none encloses the
		 * component, as when run from main.
		 */
		private Frame findParentFrame()
		{
			Container parent = this;
			while (parent != null)
			{
				if (parent instanceof Frame)
				{
					return (Frame) parent;				
				}
				parent = parent.getParent ();
			}
			
			return null;
		}
}
