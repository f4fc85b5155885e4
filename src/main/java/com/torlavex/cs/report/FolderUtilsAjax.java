/*
 * Exposes folder operations to Ajax callers. Each method turns the session token into a UserInfo
 * through AjaxUtils.activateUser, gets a FolderMgr for that user, forwards the call and wraps any
 * failure in AjaxException. FolderMgr.getInstance builds a new manager on every call, but managers
 * for the same user share one lock, so concurrent changes to that user's folders run one after
 * another. createFolder, renameFolder and moveFolderMembers catch Exception, so
 * InvalidNameException is wrapped as well.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;

import java.util.List;

public class FolderUtilsAjax
{
	public static final String SCCS_ID = "@(#) %full_filespec: FolderUtilsAjax.java,9:java:W#1 %";

	public static List getFolderList(String token, int folderType, String listName)
		throws AjaxException
	{

		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			return mgr.getFolderList(folderType, listName);
		}
		catch (FolderOperationException ex)
		{
			throw new AjaxException(ex);
		}
	}

	/**
	 * A null folder returns the sorted list members that sit in no folder.
	 */
	public static List getFolderMembers(String token, int folderType, String listName, String folder)
		throws AjaxException
	{

		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			return mgr.getFolderMembers(folderType, listName, folder);
		}
		catch (FolderOperationException ex)
		{
			throw new AjaxException(ex);
		}
	}

	public static boolean createFolder(String token, int folderType, String listName, String folder)
		throws AjaxException
	{
		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			// Returns false without saving when the folder already exists.
			return mgr.createFolder(folderType, listName, folder);
		}
		catch (Exception ex)
		{
			throw new AjaxException(ex);
		}
	}

	public static void deleteFolder(String token, int folderType, String listName, String folder)
		throws AjaxException
	{
		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			// Members of user and shared folders are deleted along with the folder; a system
			// folder must be empty.
			mgr.deleteFolder(folderType, listName, folder);
		}
		catch (FolderOperationException ex)
		{
			throw new AjaxException(ex);
		}
	}

	public static void renameFolder(String token, int folderType, String listName, String oldFolder, String newFolder)
		throws AjaxException
	{

		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			mgr.renameFolder(folderType, listName, oldFolder, newFolder);
		}
		catch (Exception ex)
		{
			throw new AjaxException(ex);
		}
	}

	public static void deleteFolderMembers(String token, int folderType, String listName, List folderMembers)
		throws AjaxException
	{

		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			mgr.deleteFolderMembers(folderType, listName, folderMembers);
		}
		catch (FolderOperationException ex)
		{
			throw new AjaxException(ex);
		}
	}

	/**
	 * A null targetFolder only takes the members out of their folders; a missing target folder is
	 * created.
	 */
	public static void moveFolderMembers(String token, int folderType, String listName, String targetFolder, List members)
		throws AjaxException
	{

		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			mgr.moveFolderMembers(folderType, listName, targetFolder, members);
		}
		catch (Exception ex)
		{
			throw new AjaxException(ex);
		}
	}

	/**
	 * Unlike the other methods, this one needs an instance.
	 */
	public List cleanSystemFolder(String token, String listName)
		throws AjaxException
	{
		UserInfo userInfo = AjaxUtils.activateUser(token);
		FolderMgr mgr = FolderMgr.getInstance(userInfo);

		try
		{
			// Returns the system folder items whose query or report no longer exists in the cfg.
			return mgr.cleanSystemFolder(listName);
		}
		catch (FolderOperationException ex)
		{
			throw new AjaxException(ex);
		}
	}
}
