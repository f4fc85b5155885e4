/*
 * Appends text messages to a UTF-8 log file in a given directory and reads it back, either whole
 * or as its last lines. When the file passes a size threshold it is rolled over to a single backup
 * name. The constructor opens one append-mode writer, which logMessage uses and which deleteDebug
 * closes and reopens around the rename. I/O problems are printed to System.err and turned into
 * return values instead of being thrown.
 */
package com.torlavex.cs.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PTDebug {

	private static final String ENCODING = "UTF-8";

	/**
	 * Null when opening failed in the constructor or after close().
	 */
	private BufferedWriter debugFile = null;
	private String logName;
	private String oldName;
	/**
	 * Size in bytes, checked before every write, above which the log is rolled over.
	 */
	private long deleteSize = 9000000; // 9MB 
	
	public PTDebug(String logName, String oldLogName, String logDir) {
	    
        // The directory is joined by plain concatenation, so logDir must already end with a
        // separator.
        this.logName = logDir + logName;
        this.oldName = logDir + oldLogName;
	    
		try {
			debugFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.logName, true), ENCODING));
		} catch (IOException e) {
			System.err.println("Cannot open log file: " + this.logName +  ": " + e.getMessage());
		}
	}

	/**
	 * Reads lines backwards from the end of the file, newest first, stopping at nLines or at the
	 * start of the file. If the count was reached, a "more" marker is added and the list is then
	 * reversed, which leaves the marker first and the lines oldest to newest. Example: nLines=3
	 * with lines a,b,c,d reads d,c,b, adds the marker, and reverses to marker,b,c,d. With nLines=0
	 * the result is the marker alone.
	 */
	private static List readFileTail(File file, int nLines) throws IOException {

		ReverseLineReader lr = new ReverseLineReader(file, Charset.forName(ENCODING), 2048);

		try {
			String l;
			List ret = new ArrayList(nLines + 1);

			// Add lines up to the requested count
			for (int i = 0;  i < nLines;  i++) {
				l = lr.readLine();
				if (null == l)
					break;
				ret.add(l);
			}

			// Indicate if there may be more
			if (ret.size() >= nLines)
				ret.add(PTUtility.getSystemData().getResourceString("java0601"));

			// Restore proper order
			Collections.reverse(ret);

			return ret;
		}
		finally {
			// Closes the reader in finally so the file handle is released even if a read fails.
			lr.close();
		}
	}

	private static String concatLines(List lines) {

		StringBuilder sb = new StringBuilder();

		// Every line gets a trailing separator, including the last one.
		for (String line : (List<String>) lines) {
			sb.append(line);
			sb.append(PTUtility.Line_Separator);
		}

		return sb.toString();
	}

	/**
	 * Problems come back as the exception text in place of the log content, so the caller always
	 * gets a string.
	 */
	public String readLogTail(int nLines) {
		try {
			return concatLines(readFileTail(new File(logName), nLines));
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return e.getMessage();
		}
	}

	public void close() {
		try {
			if (debugFile != null) {
				debugFile.close();
				debugFile = null;
			}
		} catch (IOException e) {
		}
	}

	public void logError(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		logMessage("Stack trace: " + sw.toString());
	}
	
	public void logMessage(String strMessage) {
		// The size check runs before the write, so the file can go past the threshold by one
		// message. The rollover then happens on the next call.
		if (debugSize() > deleteSize) deleteDebug(); 
		try {
			if (null != debugFile) {
				debugFile.write(strMessage + PTUtility.Line_Separator);
				// Flushed after each message so that readDebug and readLogTail see it at once.
				debugFile.flush();
			} else {
				// This condition should not occur in normal execution
				System.err.println("Attempted to write to closed log file: " + logName + ".");
			}
		} catch (IOException e) {
			System.err.println("Cannot write log file: " + e.getMessage());
		}
	}

	/**
	 * Returns true when there is no log file. Otherwise it closes the writer, removes the old
	 * backup, renames the current log to the backup name and opens a new writer at the log name.
	 * The return value is the result of the rename.
	 */
	public boolean deleteDebug() {
		try {
			File f = new File(logName);
			if (!f.exists()) return true;
			try {
				if (debugFile != null) {
					debugFile.close();
				}
			} catch (IOException e) {
				System.err.println("Cannot close log file: " + e.getMessage());
			}
			
			// Remove the old log if it exists.
			File oldFile = new File(oldName);
			// If the old backup cannot be deleted, no rename is attempted. The writer is reopened
			// on the existing file so logging continues, and false is returned.
			if (oldFile.exists() && !oldFile.delete()) {
			    debugFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logName, true), ENCODING));
			    return false;
			}

			boolean retval = f.renameTo(oldFile);
			// Reopened whether or not the rename worked. After a failed rename, writes keep
			// appending to the same file.
			debugFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logName, true), ENCODING));

			
			
			return retval;
			
		} catch (FileNotFoundException e) {
			System.err.println("Cannot delete the log file: " + e.getMessage());
			return false;
		} catch (NullPointerException E)  {
			System.err.println("Cannot delete the log file: " + E.getMessage());
			return false;
		} catch (SecurityException SE)  {
			System.err.println("No permissions to delete the log file: " + SE.getMessage());
			return false;
		} catch (UnsupportedEncodingException e) {
		    System.err.println("UnsupportedEncodingException : " + e.getMessage());
            return false;
        }
	}
	
	public boolean debugExists() {
		try {
			File f = new File(logName);
			return f.exists();
		} catch (NullPointerException E)  {
			System.err.println("Cannot find the log file: " + E.getMessage());
			return false;
		}
	}
	
	public long debugSize() {
		try {
			File f = new File(logName);
			// A missing file counts as size 0, so logMessage never triggers a rollover before the
			// file exists.
			if (!f.exists()) return 0;
			return f.length();
		} catch (NullPointerException E)  {
			System.err.println("Cannot find the log file: " + E.getMessage());
			return 0;
		}
	}
	
	/**
	 * Returns the whole log with each line ending converted to PTUtility.Line_Separator. An absent
	 * file gives an empty string, and so does any read error.
	 */
	public String readDebug() {
        BufferedReader bufferedReader = null;
        String line;
        StringBuilder sb = new StringBuilder("");
        try {
        	if (debugExists()) {
        		bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(logName),ENCODING));
        		while ((line = bufferedReader.readLine()) != null) {
        		    sb.append(line + PTUtility.Line_Separator);
        		}
        	}
        }catch (FileNotFoundException e) {
        	System.err.println("Cannot find the log file: " + e.getMessage());
			return "";
        } catch (IOException e) {
			System.err.println("Cannot read the log file: " + e.getMessage());
			return "";
		}finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				System.err.println("Failed to close file handle");
			}
		}
		return sb.toString(); 
	}
	
}
