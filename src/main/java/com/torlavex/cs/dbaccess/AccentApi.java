package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Engine calls of the cluster (ghost CRs and tasks, snapshots, CR ids), of the database GUID and
 * of the session's UI temp directory that migrate packages pass through.
 */
public class AccentApi
{
	private static final Logger log = Logger.getLogger(AccentApi.class);
	private static final String MODULE = "cs_cmds";
	private static final String GHOST_RELATION = "associated_task";
	private static final String DATABASE_GUID = "database_guid";

	/** Relates the ghost task (created when missing) to the CR. */
	public void addGhostTaskToCr(UserInfo user, ClusterTask ghostTask, String crId) throws ModifyException
	{
		JApiCSReturn r = call(user, "CSapi_save_ghost", "task", ghostTask.taskId(), "");
		if (r.code.getValue() == 1)
		{
			throw new ModifyException(r.ret_str.getValue());
		}
		PTError error = new PTError();
		if (new RelationApi(error).relateCrToTaskNoAclsNoTriggers(user.getToken(), GHOST_RELATION, crId,
			ghostTask.taskId(), false) == null)
		{
			throw new ModifyException(error.getMessage());
		}
	}

	public void removeGhostTaskFromCr(UserInfo user, ClusterTask ghostTask, String crId) throws ModifyException
	{
		new RelationApi(new PTError()).unrelateCrToTaskNoAclsNoTriggers(user, GHOST_RELATION, crId, ghostTask.taskId());
	}

	/**
	 * The CR's built-in and extra attributes as they are now; a CR that does not exist gives a
	 * deleted snapshot.
	 */
	public Snapshot loadImmediateSnapshot(UserInfo user, String crId, List<String> extraAttributes)
	{
		Set<String> names = new LinkedHashSet<String>(Snapshot.BUILT_IN);
		names.addAll(extraAttributes);
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("problem_number", crId, false));
		for (String name : names)
		{
			if (!fd.hasAttribute(name))
			{
				fd.addAttribute(new FormAttribute(name, false));
			}
		}
		PTError error = new PTError();
		ChangeApi api = new ChangeApi(error);
		if (!api.ccmProblemShow(user.getToken(), fd, false))
		{
			if (api.ccmProblemExists(user.getToken(), crId))
			{
				throw new ChangeRuntimeException(error.getMessage());
			}
			return new Snapshot(crId, true, null, new HashMap<String, String>());
		}
		Map<String, String> attributes = new HashMap<String, String>();
		for (String name : names)
		{
			attributes.put(name, fd.getAttribute(name).getValue());
		}
		return new Snapshot(crId, false, attributes.get("modifiable_in"), attributes);
	}

	/** Writes the snapshots into the user's database as ghost CRs; deleted ones are removed. */
	public void saveSnapshots(UserInfo user, List<Snapshot> snapshots)
	{
		for (Snapshot snapshot : snapshots)
		{
			if (snapshot.isDeleted())
			{
				PTError error = new PTError();
				ChangeApi api = new ChangeApi(error);
				if (api.ccmProblemExists(user.getToken(), snapshot.getCrid())
					&& !api.ccmProblemDelete(user.getToken(), snapshot.getCrid()))
				{
					throw new ChangeRuntimeException(error.getMessage());
				}
				continue;
			}
			AccentEnvelope env = new AccentEnvelope();
			env.writeBObjectTagLine();
			for (Map.Entry<String, String> e : snapshot.getAttributes().entrySet())
			{
				if (!"problem_number".equals(e.getKey()))
				{
					env.setName(e.getKey());
					env.setValue(e.getValue());
					env.writeLine();
				}
			}
			env.writeEObjectTagLine();
			RFC_Argument[] base = args(user, "problem", snapshot.getCrid());
			env.setAccentModule(MODULE);
			env.setAccentFunction("CSapi_save_ghost");
			env.setAccentArguments(base);
			try
			{
				new CcmApi().PTCommandExecute(user, env);
			}
			catch (CcmApiException e)
			{
				throw new ChangeRuntimeException(e.getMessage(), e);
			}
			if (env.getAccentCode() == 1)
			{
				throw new ChangeRuntimeException(env.getAccentReturn());
			}
			log.debug("Saved ghost CR " + snapshot.getCrid());
		}
	}

	/** @return the number the next CR of the user's database gets, -1 when it cannot be read */
	public int getNextCrNumber(UserInfo user)
	{
		JApiCSReturn r = call(user, "CSapi_next_cr_number");
		try
		{
			return r.code.getValue() == 1 ? -1 : Integer.parseInt(r.ret_str.getValue().trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** @return the CR ids (problem_number) of the CRs */
	public Collection<String> getCrids(UserInfo user, List<CV> crs) throws CcmApiException
	{
		List<String> crids = new ArrayList<String>(crs.size());
		if (crs.isEmpty())
		{
			return crids;
		}
		StringBuilder cvids = new StringBuilder();
		for (CV cv : crs)
		{
			cvids.append(cvids.length() == 0 ? "" : "|").append(cv.getCvid());
		}
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cvid", cvids.toString(), false));
		fd.addAttribute(new FormAttribute("problem_number", false));
		PTError error = new PTError();
		if (!new ChangeApi(error).ccmObjectShowBulk(user.getToken(), fd))
		{
			throw new CcmApiException(error.getMessage());
		}
		for (CV cv : crs)
		{
			String key = String.valueOf(cv.getCvid());
			if (fd.hasItem(key) && fd.getItem(key).hasAttribute("problem_number"))
			{
				crids.add(fd.getItem(key).getAttribute("problem_number").getValue());
			}
		}
		return crids;
	}

	/** @return the GUID stored in the user's database, or null when none is */
	public String getDatabaseGuid(UserInfo user)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute(DATABASE_GUID, false));
		PTError error = new PTError();
		if (!new ChangeApi(error).ccmGetSystemInfo(user.getToken(), fd))
		{
			throw new ChangeRuntimeException(error.getMessage());
		}
		String guid = fd.getAttribute(DATABASE_GUID).getValue();
		return guid == null || guid.length() == 0 ? null : guid;
	}

	public void setDatabaseGuid(UserInfo user, String guid)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute(DATABASE_GUID, guid, false));
		PTError error = new PTError();
		if (!new ChangeApi(error).ccmSetSystemInfo(user.getToken(), fd))
		{
			throw new ChangeRuntimeException(error.getMessage());
		}
	}

	/** @return whether the engine sees the path */
	public boolean pathIsThere(UserInfo user, String path)
	{
		return call(user, "CSapi_path_exists", path).code.getValue() == 0;
	}

	/** Copies the directory into the session's UI temp directory, under its own name. */
	public void copyDirToUiTemp(UserInfo user, File dir)
	{
		try
		{
			FileUtils.copyDirectory(dir, new File(uiTempDir(user), dir.getName()));
		}
		catch (IOException e)
		{
			throw new ChangeRuntimeException(e);
		}
	}

	/** Deletes a file or directory of the session's UI temp directory. */
	public void deleteUiTempFile(UserInfo user, String name)
	{
		File file = new File(uiTempDir(user), name);
		if (!FileUtils.deleteQuietly(file))
		{
			log.info("Could not delete '" + file + "' from the UI temp directory.");
		}
	}

	/**
	 * Copies the files of a directory of the session's UI temp directory (named by its path or
	 * its name) into a local directory.
	 */
	public void copyFilesFromUiTempDir(UserInfo user, CmSession session, String path, File localDir) throws IOException
	{
		JApiCSReturn r = session.ExecuteCommand(args(user), MODULE, "CSapi_ui_temp_dir");
		File source = new File(r.ret_str.getValue(), new File(path).getName());
		FileUtils.copyDirectory(source, localDir);
	}

	private File uiTempDir(UserInfo user)
	{
		JApiCSReturn r = call(user, "CSapi_ui_temp_dir");
		if (r.code.getValue() == 1)
		{
			throw new ChangeRuntimeException(r.ret_str.getValue());
		}
		return new File(r.ret_str.getValue());
	}

	private static RFC_Argument[] args(UserInfo user, String... values)
	{
		RFC_Argument[] a = new RFC_Argument[values.length + 2];
		a[0] = new Acc_String(user.getUser());
		a[1] = new Acc_String(user.getLicenseKey());
		for (int i = 0; i < values.length; i++)
		{
			a[i + 2] = new Acc_String(values[i]);
		}
		return a;
	}

	/** Calls a function with USER, LIC and the values; a failed call throws. */
	private static JApiCSReturn call(UserInfo user, String function, String... values)
	{
		try
		{
			return new CcmApi().executeCommand(user, MODULE, function, args(user, values), JApiCSReturn.RFC_TYPE);
		}
		catch (IOException e)
		{
			throw new ChangeRuntimeException(e.getMessage(), e);
		}
	}
}
