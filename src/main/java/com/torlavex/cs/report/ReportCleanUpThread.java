package com.torlavex.cs.report;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class will run until its stop state is set. It will sleep for one 
 * hour between cleanups of the wsfiles directory.
 * 
 */
public class ReportCleanUpThread extends Thread {

	static final Logger log = Logger.getLogger(ReportCleanUpThread.class);
	private volatile boolean StopState = false; // false to allow this thread to run
										// until turned off, at which time it
										// will be true.
	private volatile boolean pauseThread = false;

	// Constructor
	public ReportCleanUpThread() {
		
        setName("Report Expunger");
	}

	/**
	 * This is where the real work is done. Once the thread is started, it will
	 * periodically remove files from the wsfiles directory that are older than
	 * the report save limit found in System Data
	 */
	@Override
	public void run() {
		// The stop flag is only checked between sleeps, so stopping can take up to an hour to take
		// effect.
		while (!getStopState()) {
			try {
				if (getPauseThread()) {
					//sleep for 5 minutes or until this thread has been
					// resumed.
					sleep(5 * 60 * 1000);
				} else {
					// The thread sleeps before working, so the first cleanup happens one hour
					// after start.
					sleep(60 * 60 * 1000);
					// Pause is checked again after the sleep, so pausing during the hour skips
					// that cleanup.
					if (!getPauseThread()) {
						cleanWsfilesDir();
					}
				}
			} catch (Exception e) {
				// Any exception, including an InterruptedException from sleep, is logged and the
				// loop carries on. An interrupt alone does not end the thread.
				log.error("Exception in ReportCleanUpThread:",e);
			}
		}
	}

	/**
	 * Cleans the expired files in the designated directory and in its
	 * immediate sub directories
	 */
	private void cleanWsfilesDir() {
		if (getPauseThread()) {
			return;
		}

		long currentTime = new java.util.Date().getTime(); // Milliseconds from Jan 1, 1970
		long lastModified;
		File f = new File(PTUtility.getWsfilesDir());
		if (!f.exists()) {
			log
					.info("Error: cleanWsfilesDir: Visible Web directory "
							+ f.toString()
							+ " doesn't exist. Problem with Torlavex Change Installation");
			return;
		}
		// Get list of files in the WsfilesDir
		String fileList[] = f.list();
		// Only top-level entries and entries one level down are examined. A directory found at the
		// second level is passed to delete(), which for a directory succeeds only when it is
		// empty.
		for (int i = 0; i < fileList.length; i++) {
			f = new File(PTUtility.getWsfilesDir(), fileList[i]);
			if (f.isDirectory()) {
				String userReportList[] = f.list();
				if (userReportList == null) {
					continue;
				}
				for (int j = 0; j < userReportList.length; j++) {
					f = new File(PTUtility.getWsfilesDir(fileList[i]),
							userReportList[j]);
					// An entry expires once lastModified plus the save limit, in milliseconds, is
					// before now. With a limit of 3,600,000, a file modified at 10:00 is removed
					// by the first run after 11:00.
					lastModified = f.lastModified(); // Get time of last
													// modification
					if (((lastModified + PTUtility.getSystemData()
							.GetReportSaveLimit()) < currentTime) // report is
																	// very old
					) {
						// Entries that cannot be written are skipped without logging.
						if (f.canWrite()) // if can't be cleaned, skip.
						{
							if (!f.delete()) {
								log.info("cleanWsfilesDir: Unable to delete user file : "
										+ fileList[i]
										+ ": "
										+ f.toString());
							}
						}
					}
				}// end inner for loop
			} else { // not a directory
				lastModified = f.lastModified(); // Get time of last modification
				if (((lastModified + PTUtility.getSystemData()
						.GetReportSaveLimit()) < currentTime) // report is very
																// old
				) {
					if (f.canWrite()) // if can be cleaned, then remove file.
					{
						if (!f.delete()) {
							log.info("cleanWsfilesDir: Unable to delete file "
									+ f.toString());
						}
					}
				}
			}
		}// end outter for loop
	}// end cleanWsfilesDir()

	public boolean getStopState() {
		return (StopState);
	}

	public void setStopState(boolean ss) {
		StopState = ss;
	}

	public void setPauseThread(boolean ps) {
		pauseThread = ps;
		if (ps) {
			// These messages are logged at info level, but only when debug is enabled.
			if (log.isDebugEnabled())
				log.info("Pausing the Report Session Manager");
		} else {
			if (log.isDebugEnabled())
				log.info("Resuming Report Session Manager");
		}
	}

	public boolean getPauseThread() {
		return (pauseThread);
	}

}
