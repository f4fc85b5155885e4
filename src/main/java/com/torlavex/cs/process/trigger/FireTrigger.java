/*
 * Runs one trigger command as a child process through the platform shell (cmd.exe /c on Windows,
 * sh -c elsewhere), starting in a given directory. The Perl directory is put ahead of the search
 * path, and Perl library and encoding variables are set. run() counts running triggers in a
 * class-wide counter and refuses to start once a configured maximum is exceeded. It reads STDOUT
 * on a helper thread while the calling thread collects STDERR, then checks the exit status.
 * Failures are recorded rather than thrown, so the getters are meaningful only after run()
 * returns.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runnable wrapper for calling triggers.
 */
public class FireTrigger implements Runnable
{
	static final Logger log = Logger.getLogger(FireTrigger.class);
	
	private String[] commands;
	private String seperator;
	private String pathStr;
	private File startDirectory;
	private File tmpTriggerFile; // Kept for inspection when debug is on, deleted otherwise.
	private StringBuilder errMessages;
	private boolean isUnix;
	private boolean exceptionOccured;
	private String exceptionMessage;
	/**
	 * Shared by every instance and changed only inside synchronized (FireTrigger.class); it counts
	 * the triggers currently inside run().
	 */
	private static int triggerCount = 0;

	public FireTrigger(String command, File startDirectory, File tmpTriggerFile)
	{
		this.startDirectory = startDirectory;
		this.tmpTriggerFile = tmpTriggerFile;
		this.errMessages = new StringBuilder("");
		this.exceptionOccured = false;
		this.exceptionMessage = "";
		this.commands = new String[3];
		String cmd = command;
		// For example, "perl x.pl" becomes "ratlperl x.pl"; any other command is passed to the
		// shell unchanged.
		if (cmd.startsWith("perl "))
		{
			cmd = "ratl" + cmd;
		}
		// The os.name test picks the shell, the path-list separator and the spelling of the path
		// variable ("Path" on Windows, "PATH" elsewhere).
		if (System.getProperty("os.name").indexOf("Windows") != -1)
		{
			this.commands[0] = "cmd.exe";
			this.commands[1] = "/c";
			this.commands[2] = cmd;
			this.seperator = ";";
			this.pathStr = "Path";
			this.isUnix = false;
		}
		else
		{
			this.commands[0] = "sh";
			this.commands[1] = "-c";
			this.commands[2] = cmd;
			this.seperator = ":";
			this.isUnix = true;
			this.pathStr = "PATH";
		}
	}

	@Override
	public void run()
	{
		ProcessBuilder pb = new ProcessBuilder(this.commands);
		pb.directory(this.startDirectory);
		Map<String, String> env = pb.environment();
		if (this.isUnix)
		{
			StringBuilder perl5Lib = new StringBuilder();
			perl5Lib.append(PTUtility.getPerlDir()).append("lib")
			         .append(PTUtility.File_Separator).append("perl5").append(PTUtility.File_Separator)
			         .append("5.8.6").append(this.seperator);
			perl5Lib.append(PTUtility.getPerlDir()).append("lib")
			         .append(PTUtility.File_Separator).append("perl5").append(PTUtility.File_Separator)
			         .append("site_perl").append(PTUtility.File_Separator).append("5.8.6");
			// Two directories joined by the separator: perlDir + lib/perl5/5.8.6, then perlDir +
			// lib/perl5/site_perl/5.8.6.
			env.put("PERL5LIB", perl5Lib.toString());  
		}
		else
		{
			env.put("PERL5LIB", "");
		}
		// Putting the Perl directory first makes its executables win over any others on the
		// inherited path.
		env.put(this.pathStr, PTUtility.getPerlDir() + this.seperator + env.get(this.pathStr));
		env.put("SYNERGYChange_encoding", PTUtility.getSystemData().GetJavaStringCharSet());
		Process process = null;
		BufferedReader stdInputReader = null;
		BufferedReader stdErrorReader = null;
		int currentCount;
		// The count is raised before the try, and the finally always lowers it, so a rejected
		// trigger still leaves the count balanced. For example, with a maximum of 2, a third
		// concurrent run sees 3 > 2 and fails. A maximum of 0 or less disables the check.
		synchronized (FireTrigger.class) { currentCount = ++triggerCount; }
		if(PTUtility.getDebug()) log.info("Incrementing trigger thread count to: " + currentCount);
		try 
		{
			int maxThreads = PTUtility.getSystemData().GetMaxTriggerThreads();
			if(maxThreads > 0 && currentCount > maxThreads)
				throw new Exception("Failed to Execute Trigger: " + this.commands[2] + " (Max trigger thread threshold reached).");
			
			process = pb.start();
			try 
			{
				if (PTUtility.getSystemData().TriggerOutputIsUtf8())
				{
					stdInputReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					stdErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
				}
				else
				{
					stdInputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					stdErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				}
			}
			catch (Exception ex)
			{
				if (!PTUtility.getDebug()) tmpTriggerFile.delete();
				// The output readers could not be created, so kill the process.
				process.destroy();
				throw ex;
			}
			// STDOUT is only logged; STDERR is also collected as the error message.
			final BufferedReader outReader = stdInputReader;
			// STDOUT is drained on its own thread while this thread drains STDERR, so neither pipe
			// can fill up and stall the child.
			Thread stdOutThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						String line;
						while ((line = outReader.readLine()) != null)
						{
							log.info(line);
						}
					}
					catch (IOException e)
					{
						log.info(e.getMessage());
					}
				}
			});
			stdOutThread.start();
			String errLine = null;
			while ((errLine = stdErrorReader.readLine()) != null)
			{
				this.errMessages.append(errLine);
				this.errMessages.append(PTUtility.Line_Separator);
				log.info(errLine);
			}
			// Joining ensures all output has been logged before the exit status is examined.
			stdOutThread.join();
			// Removes the separator appended after the last STDERR line, so the message ends with
			// that line.
			if (this.errMessages.length() > 0) this.errMessages.setLength(this.errMessages.length() - PTUtility.Line_Separator.length());
			try
			{
				if (process.waitFor() != 0) {
					if (!PTUtility.getDebug()) tmpTriggerFile.delete();
					String errStr = null;
					// If for some reason, we get an exit code but no error messages, say so.
					errStr = (this.errMessages.length() > 0 ? this.errMessages.toString() : PTUtility.getSystemData().getResourceString("triggerErrorStatus", this.commands[2]));
					throw new Exception(errStr);
				}
			}
			catch (Exception ex)
			{
				// Waiting failed or the trigger exited with an error, so kill the process.
				process.destroy();
				throw ex;
			}
		}
		catch (Exception ex) 
		{
			// A message equal to the collected STDERR was already logged line by line, so it is
			// not logged again.
			if (!ex.getMessage().equals(this.errMessages.toString()))
			{
				log.info(ex.getMessage());
			}
			// Error occured executing trigger
			this.exceptionMessage = ex.getMessage();
			this.exceptionOccured = true;
		}
		finally
		{
			if (!PTUtility.getDebug()) tmpTriggerFile.delete();
			int remainingCount;
			synchronized (FireTrigger.class) { remainingCount = --triggerCount; }
			if(PTUtility.getDebug()) log.info("Decrementing trigger thread count to: " + remainingCount);
			try 
			{
				if (stdInputReader != null) stdInputReader.close();
				if (stdErrorReader != null) stdErrorReader.close();
			}
			catch (IOException ex) {}
		}
	}
	
	/**
	 * Returns the STDERR lines joined by the line separator, or an empty string if the trigger
	 * wrote nothing there.
	 */
	public String getErrorMessages()
	{
		return this.errMessages.toString();
	}
	
	public String getExceptionMessage()
	{
		return this.exceptionMessage;
	}
	
	public boolean getExceptionOccured()
	{
		return this.exceptionOccured;
	}
}
