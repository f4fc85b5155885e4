package com.torlavex.cs.util;

import java.io.File;
import java.io.IOException;

/**
 * This class contains static methods for administrative tasks on the client,
 * based on AJAX calls.
 */
public final class AdminUtilsAjax 
{
	public static final String SCCS_ID = "@(#) %full_filespec: AdminUtilsAjax.java,2:java:W#1 %";
	
	private AdminUtilsAjax() 
	{	}

	/**
	 * Deletes a process definition file.
	 * 
	 * @param token session token of the user
	 * @param processFileName process definition file name
	 * @return true if the process definition file has been deleted,
	 * false otherwise
	 * @throws AjaxException
	 */
	public static boolean deleteProcessFile(String token, 
			String processFileName) throws AjaxException
	{
		return deleteFile(token, PTUtility.getCRProcessDir(), processFileName);
	}

	/**
	 * Deletes a report definition file.
	 * 
	 * @param token session token of the user
	 * @param reportFileName report definition file name
	 * @return true if the report definition file has been deleted,
	 * false otherwise
	 * @throws AjaxException
	 */
	public static boolean deleteReportDefinitionFile(String token, 
			String reportFileName) throws AjaxException
	{
		return deleteFile(token, PTUtility.getCSReportsDir(), reportFileName);
	}

	/**
	 * Deletes the file with the given name inside the given directory.
	 * 
	 * @param token session token of the user
	 * @param baseDir directory the file must reside in
	 * @param fileName file name relative to baseDir
	 * @return true if the file has been deleted, false otherwise
	 * @throws AjaxException
	 */
	private static boolean deleteFile(String token, String baseDir,
			String fileName) throws AjaxException
	{
		// No separator is inserted here, so baseDir must end with one; otherwise the joined name
		// lands beside the directory and the check below rejects it.
		String filePath = baseDir + fileName;
		// Containment is checked before the admin lookup, so a name that leaves baseDir (for
		// example through "..") returns false without contacting CM.
		if (!isInsideDir(baseDir, filePath))
		{
			return false;
		}
		return deleteFile(token, filePath);
	}

	private static boolean isInsideDir(String baseDir, String filePath)
	{
		try
		{
			// Canonical forms resolve "." and ".." segments, so the comparison is made on the real
			// locations rather than on the text given.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/reports2/x" from matching base
			// "/data/reports", and baseDir itself never counts as inside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside the directory.
			return false;
		}
	}
	
	/**
	 * Deletes the file indicated by the parameter filePath
	 * 
	 * @param token session token of the user
	 * @param filePath file path
	 * @return true if the file has been deleted, false otherwise
	 * @throws AjaxException
	 */
	private static boolean deleteFile(String token, String filePath) 
			throws AjaxException
	{
		// A non-admin gets an exception, not false; false only means the containment check or
		// File.delete failed.
		if (!AjaxUtils.isAdmin(token))
		{
			throw new AjaxException(PTUtility.getSystemData().getResourceString("adminRoleRequired"));
		}
		else
		{
			// User has admin role, perform the delete
			return new File(filePath).delete();
		}
	}
}
