/*
 * Sends change request, task, object and system-information commands to the engine, all in module
 * cs_cmds. Most public methods resolve a token to a UserInfo and build an argument list with args.
 * They then either run an AccentEnvelope whose object blocks carry attribute names and values, or
 * call PTCommandExecute directly to get a JApiCSReturn. System-information calls run on a
 * CmSession with fixed leading arguments instead. A reply code of 1, or a thrown engine or session
 * exception, is recorded in the shared ptError and returned as false, null or the error message.
 * FormData serves as both input and output: show methods fill its attributes in place, and
 * ccmObjectShowBulk replaces them with one item per object.
 */
package com.torlavex.cs;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_Struct;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Change request, task and object calls to the engine (module cs_cmds). Failures are reported in
 * the PTError given to the constructor; boolean methods then return false, others null.
 */
public class ChangeApi extends CcmApi
{
	private static final Logger log = Logger.getLogger(ChangeApi.class);
	private static final String MODULE = "cs_cmds";

	/**
	 * Shared by every call on this instance. Each failure overwrites the message, so callers
	 * should read it right after the call that failed.
	 */
	private final PTError ptError;

	public ChangeApi(PTError error)
	{
		this.ptError = error;
	}

	public PTError getPtError()
	{
		return ptError;
	}

	/** A CR the user may not write. */
	public static class CrInfo
	{
		private final String cr;

		CrInfo(String cr)
		{
			this.cr = cr;
		}

		public String getCr()
		{
			return cr;
		}
	}

	/** Reply struct of CSapi_central_db_info. */
	public static class CentralRemoteDatabaseInfo extends Acc_Struct
	{
		/**
		 * Type descriptor passed by getCentralRemoteDatabaseInfo so the session decodes the reply
		 * into this struct.
		 */
		public static final RFCType<CentralRemoteDatabaseInfo> RFC_TYPE = RFCType.forStruct(CentralRemoteDatabaseInfo.class);
		public Acc_Boolean is_central_cr_database;
	}

	// ---------------------------------------------------------------- helpers

	private static RFC_Argument[] args(UserInfo ui, boolean withSecurity, String... values)
	{
		// The engine depends on the argument order. With security it is: user, read security
		// value, license key, debug flag (1 or 0), then the values. Without security it is: user,
		// license key, then the values. Null values are sent as empty strings, so args(ui, true,
		// "cr('12')", null) ends with "cr('12')" and "".
		List<RFC_Argument> list = new ArrayList<RFC_Argument>();
		list.add(new Acc_String(ui.getUser()));
		if (withSecurity)
		{
			list.add(new Acc_String(ui.getReadSecurityValue()));
		}
		list.add(new Acc_String(ui.getLicenseKey()));
		if (withSecurity)
		{
			list.add(new Acc_Integer(PTUtility.getDebug() ? 1 : 0));
		}
		for (String v : values)
		{
			list.add(new Acc_String(v == null ? "" : v));
		}
		return list.toArray(new RFC_Argument[list.size()]);
	}

	private static RFC_Argument[] sessionArgs(String... values)
	{
		// Two fixed leading arguments take the place of a user's identity, followed by the values,
		// with null values sent as empty strings.
		RFC_Argument[] a = new RFC_Argument[values.length + 2];
		a[0] = new Acc_String("%CS_ADMIN%");
		a[1] = new Acc_String("standard_cs");
		for (int i = 0; i < values.length; i++)
		{
			a[i + 2] = new Acc_String(values[i] == null ? "" : values[i]);
		}
		return a;
	}

	/** Runs the envelope on the user's session; false (with the message in ptError) on failure. */
	private boolean run(UserInfo ui, AccentEnvelope env, String function, RFC_Argument[] args)
	{
		env.setAccentModule(MODULE);
		env.setAccentFunction(function);
		env.setAccentArguments(args);
		try
		{
			PTCommandExecute(ui, env);
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
			return false;
		}
		catch (SessionException e)
		{
			ptError.setGeneralError(e.getMessage());
			return false;
		}
		// Code 1 is the engine's error signal, and the envelope's return text then holds the
		// message. Any other code counts as success.
		if (env.getAccentCode() == 1)
		{
			ptError.setGeneralError(env.getAccentReturn());
			return false;
		}
		return true;
	}

	private UserInfo user(String token)
	{
		try
		{
			return GetActiveUserInfo(token);
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
			return null;
		}
	}

	private JApiCSReturn call(String token, String function, String... values)
	{
		UserInfo ui = user(token);
		// A token that resolves to no user gives null, with the message already in ptError.
		return ui == null ? null : call(ui, function, values);
	}

	private JApiCSReturn call(UserInfo ui, String function, String... values)
	{
		try
		{
			// Always sends the security arguments. Both exception paths fall through to return
			// null.
			JApiCSReturn r = PTCommandExecute(ui.getToken(), args(ui, true, values), MODULE, function);
			if (r.code.getValue() == 1)
			{
				ptError.setGeneralError(r.ret_str.getValue());
				return null;
			}
			return r;
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		catch (SessionException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		return null;
	}

	private JApiCSReturn callOn(CmSession session, String function, String... values)
	{
		try
		{
			JApiCSReturn r = session.ExecuteCommand(sessionArgs(values), MODULE, function);
			if (r.code.getValue() == 1)
			{
				ptError.setGeneralError(r.ret_str.getValue());
				return null;
			}
			return r;
		}
		catch (IOException e)
		{
			ptError.setGeneralError(e.getMessage());
			return null;
		}
	}

	private static String output(JApiCSReturn r)
	{
		// Null for a failed call or for a reply without output.
		return r == null || r.output == null ? null : r.output.getValue();
	}

	/** The engine spec of the object a form names: by cvid, problem_number or task_number. */
	private static String spec(FormData fd)
	{
		if (hasValue(fd, "cvid"))
		{
			// The first filled one of cvid, problem_number and task_number is used. For example, a
			// form with an empty cvid and problem_number 42 gives cr('42').
			return "cvid='" + fd.getAttribute("cvid").getValue() + "'";
		}
		if (hasValue(fd, "problem_number"))
		{
			return "cr('" + fd.getAttribute("problem_number").getValue() + "')";
		}
		if (hasValue(fd, "task_number"))
		{
			return "task('" + fd.getAttribute("task_number").getValue() + "')";
		}
		return null;
	}

	private static boolean hasValue(FormData fd, String name)
	{
		return fd.hasAttribute(name) && fd.getAttribute(name).getValue() != null
			&& fd.getAttribute(name).getValue().length() > 0;
	}

	private static String attrNames(FormData fd)
	{
		StringBuilder sb = new StringBuilder();
		// A space-separated list of every attribute name in the form, which tells CSapi_show which
		// attributes to return.
		for (String name : Collections.list(fd.enumKeys()))
		{
			sb.append(sb.length() == 0 ? "" : " ").append(name);
		}
		return sb.toString();
	}

	/** Writes the form's submitted attributes as one object block. */
	private static void writeObject(AccentEnvelope env, FormData fd, boolean task)
	{
		if (task)
		{
			env.writeBTaskTagLine();
		}
		else
		{
			env.writeBObjectTagLine();
		}
		// Every attribute in the form is written, not only the changed ones, each with its
		// engine-formatted value.
		for (String name : Collections.list(fd.enumKeys()))
		{
			env.setName(name);
			env.setValue(fd.getAttribute(name).getAccentJavaFormattedValue());
			env.writeLine();
		}
		if (task)
		{
			env.writeETaskTagLine();
		}
		else
		{
			env.writeEObjectTagLine();
		}
	}

	/** Shows the object named by the form and sets the form's attributes from it. */
	private boolean show(UserInfo ui, FormData fd)
	{
		String spec = spec(fd);
		if (spec == null)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
			return false;
		}
		AccentEnvelope env = new AccentEnvelope();
		// Asks for exactly the form's own attribute names, which the reply then fills.
		if (!run(ui, env, "CSapi_show", args(ui, true, spec, attrNames(fd))))
		{
			return false;
		}
		// Only the first object block is read, so the spec is expected to name a single object.
		if (!env.parseObjects())
		{
			ptError.setGeneralError(env.getAccentReturn());
			return false;
		}
		while (env.getData())
		{
			// An attribute already in the form gets the value and becomes read-only if the engine
			// marks it so. Names the engine returns that were not in the form are added as new
			// attributes.
			if (fd.hasAttribute(env.getName()))
			{
				FormAttribute fa = fd.getAttribute(env.getName());
				fa.setValue(env.getValue());
				if (env.getReadOnlySet())
				{
					fa.setReadOnly();
				}
			}
			else
			{
				fd.addAttribute(new FormAttribute(env.getName(), env.getValue(), false, env.getReadOnlySet(), false));
			}
		}
		return true;
	}

	private boolean exists(String token, String spec)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return false;
		}
		AccentEnvelope env = new AccentEnvelope();
		env.setAccentModule(MODULE);
		env.setAccentFunction("CSapi_show");
		env.setAccentArguments(args(ui, true, spec, "cvid"));
		try
		{
			PTCommandExecute(ui, env);
		}
		catch (Exception e)
		{
			ptError.setGeneralError(e.getMessage());
			return false;
		}
		// Asks only for cvid. Both a code 1 reply and a reply with no object block count as
		// absent. Any exception, not only an engine one, also counts as absent, with its message
		// placed in ptError.
		return env.getAccentCode() != 1 && env.parseObjects();
	}

	// ---------------------------------------------------------------- existence and show

	public boolean ccmProblemExists(String token, String problemNumber)
	{
		return exists(token, "cr('" + problemNumber + "')");
	}

	public boolean ccmTaskExists(String token, String taskNumber)
	{
		return exists(token, "task('" + taskNumber + "')");
	}

	public boolean ccmObjectExists(String token, String cvid)
	{
		return exists(token, "cvid='" + cvid + "'");
	}

	/**
	 * @param relation the relation the object is checked for (RelationApi, PTweb); any object may be its end
	 * @return whether the object exists
	 */
	public boolean ccmObjectExists(String token, String cvid, String relation)
	{
		// Gives the same result as the cvid-only check.
		return ccmObjectExists(token, cvid);
	}

	/**
	 * Fills fd with the attributes of the CR named by its problem_number.
	 */
	public boolean ccmProblemShow(String token, FormData fd, boolean readOnly)
	{
		UserInfo ui = user(token);
		// A form with COMPVER_ARR is checked by a bulk show of its cvids on a separate form, so fd
		// gets no values in that case. Otherwise show fills fd.
		if (ui == null || !(hasValue(fd, "COMPVER_ARR") ? showsAll(token, fd.getAttribute("COMPVER_ARR").getValue()) : show(ui, fd)))
		{
			return false;
		}
		if (readOnly)
		{
			// Every attribute becomes read-only, including those the show added.
			for (String name : Collections.list(fd.enumKeys()))
			{
				fd.getAttribute(name).setReadOnly();
			}
		}
		return true;
	}

	/** A batch form (COMPVER_ARR) shows when its CRs do; it holds no one CR's values. */
	private boolean showsAll(String token, String cvids)
	{
		FormData crs = new FormData();
		crs.addAttribute(new FormAttribute("COMPVER_ARR", cvids, false));
		return ccmObjectShowBulk(token, crs);
	}

	public boolean ccmObjectShow(UserInfo ui, FormData fd)
	{
		return show(ui, fd);
	}

	/**
	 * Fills fd with the requested attributes of the objects it names (COMPVER_ARR or cvid: cvids,
	 * or problem_number; several separated by '|', ',' or blanks): one item per object, keyed by its cvid,
	 * in place of the request's attributes.
	 */
	public boolean ccmObjectShowBulk(String token, FormData fd)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return false;
		}
		// The id list comes from the first filled one of COMPVER_ARR, cvid and problem_number,
		// with task_number as the fallback. When that is empty too, there is nothing to show and
		// the call succeeds.
		String key = hasValue(fd, "COMPVER_ARR") ? "COMPVER_ARR" : hasValue(fd, "cvid") ? "cvid"
			: hasValue(fd, "problem_number") ? "problem_number" : "task_number";
		if (!hasValue(fd, key))
		{
			return true;
		}
		StringBuilder query = new StringBuilder();
		// Ids are split on |, comma or whitespace and joined into an or query. COMPVER_ARR holds
		// cvids, so "5|7" gives cvid='5' or cvid='7', and problem_number "3, 4" gives
		// problem_number='3' or problem_number='4'.
		for (String id : fd.getAttribute(key).getValue().split("[|,\\s]+"))
		{
			if (id.length() > 0)
			{
				query.append(query.length() == 0 ? "" : " or ").append("COMPVER_ARR".equals(key) ? "cvid" : key)
					.append("='").append(id).append('\'');
			}
		}
		AccentEnvelope env = new AccentEnvelope();
		// cvid is added to the request when the form lacks it, because each reply block is stored
		// under its cvid.
		String names = fd.hasAttribute("cvid") ? attrNames(fd) : attrNames(fd) + " cvid";
		if (!run(ui, env, "CSapi_show", args(ui, true, query.toString(), names)))
		{
			return false;
		}
		// The request attributes are replaced only after the command has succeeded, so a failed
		// call leaves fd as it was.
		fd.reuse();
		while (env.parseObjects())
		{
			FormItem item = new FormItem();
			String cvid = "";
			while (env.getData())
			{
				if ("cvid".equals(env.getName()))
				{
					cvid = env.getValue();
				}
				item.addAttribute(new FormAttribute(env.getName(), env.getValue(), false, env.getReadOnlySet(), false));
			}
			// A block that contains no cvid is stored under the empty key.
			fd.addItem(cvid, item);
		}
		return true;
	}

	public boolean ccmCRTransitionShow(String token, FormData fd, String problemNumber, String toState, boolean readOnly)
	{
		fd.addAttribute(new FormAttribute("problem_number", problemNumber, false));
		return ccmProblemShow(token, fd, readOnly);
	}

	public boolean ccmCRCopyShow(String token, String problemNumber, FormData fd, String fromState, String toState)
	{
		fd.addAttribute(new FormAttribute("problem_number", problemNumber, false));
		if (!ccmProblemShow(token, fd, false))
		{
			return false;
		}
		// The number is removed after the show, so the form keeps the CR's values without naming
		// that CR.
		fd.removeAttribute("problem_number");
		return true;
	}

	public String ccmGetCRAttributeValue(String token, String problemNumber, String attribute)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("problem_number", problemNumber, false));
		fd.addAttribute(new FormAttribute(attribute, false));
		// Null when the show fails.
		return ccmProblemShow(token, fd, false) ? fd.getAttribute(attribute).getValue() : null;
	}

	/**
	 * @param objects CVs ('|' or ',' separated cvids)
	 * @return the attribute's value for each object, in order
	 */
	public String[] ccmGetCVAttributeValues(String token, String objects, String attribute, String format)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cvid", objects, false));
		fd.addAttribute(new FormAttribute(attribute, false));
		if (!ccmObjectShowBulk(token, fd))
		{
			return null;
		}
		List<String> values = new ArrayList<String>();
		// Values follow the order of the given ids. An id the reply did not return, or one that
		// lacks the attribute, is skipped, so the array can be shorter than the id list.
		for (String id : objects.split("[|,\\s]+"))
		{
			if (fd.hasItem(id) && fd.getItem(id).hasAttribute(attribute))
			{
				values.add(fd.getItem(id).getAttributes().getAttribute(attribute).getValue());
			}
		}
		return values.toArray(new String[values.size()]);
	}

	// ---------------------------------------------------------------- queries

	private JApiCSQuery query(UserInfo ui, String query, String format, String max)
	{
		try
		{
			return QueryCommandExecute(ui, args(ui, true, query, format, max), MODULE, "CSapi_query");
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		catch (SessionException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		return null;
	}

	public JApiCSQuery ccmCVQuery(UserInfo ui, String query) throws CcmApiException
	{
		// Throws instead of using ptError, and asks for every match (-1) in %cvid format.
		return QueryCommandExecute(ui, args(ui, true, query, "%cvid", "-1"), MODULE, "CSapi_query");
	}

	public JApiCSQuery ccmCRCVQuery(LongRequest request, String query)
	{
		return ccmCRCVQuery(request, request.getOwner().getDatabase(), query, "%displayname", "-1");
	}

	public JApiCSQuery ccmCRCVQuery(LongRequest request, String db, String query, String format, String max)
	{
		// The caller's query is put in parentheses before being combined with AND, so an or inside
		// it stays within the type restriction: "a or b" gives cvtype='problem' and (a or b).
		return longQuery(request, db, "cvtype='problem' and (" + query + ")", format, max);
	}

	public JApiCSQuery ccmTaskCVQuery(LongRequest request, String db, String query, String format, String max)
	{
		return longQuery(request, db, "cvtype='task' and (" + query + ")", format, max);
	}

	public JApiCSQuery ccmObjectCVQuery(LongRequest request, String db, String query, String format, String max)
	{
		return longQuery(request, db, query, format, max);
	}

	private JApiCSQuery longQuery(LongRequest request, String db, String query, String format, String max)
	{
		UserInfo ui = request.getOwner();
		try
		{
			return longQueryCommandExecute(request, db, args(ui, true, query, format, max),
				MODULE, "CSapi_query");
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		catch (SessionException e)
		{
			ptError.setGeneralError(e.getMessage());
		}
		return null;
	}

	// ---------------------------------------------------------------- changes

	/**
	 * Sets the form's submitted attributes on the CRs named by its problem_number ('|' or ','
	 * separated for several).
	 */
	public BulkModifySummary ccmModifyProblem(String token, FormData fd) throws IOException
	{
		BulkModifySummary summary = new BulkModifySummary();
		UserInfo ui = user(token);
		// problem_number is taken out so writeObject does not send it as an attribute to set, and
		// it is put back after the loop.
		FormAttribute numbers = fd.removeAttribute("problem_number");
		if (ui == null || numbers == null)
		{
			return summary;
		}
		// Each CR gets its own envelope and command, so a failure is recorded in the summary for
		// that CR and the remaining CRs are still modified.
		for (String cr : numbers.getValue().split("[|,\\s]+"))
		{
			AccentEnvelope env = new AccentEnvelope();
			writeObject(env, fd, false);
			if (run(ui, env, "CSapi_modify", args(ui, true, "cr('" + cr + "')")))
			{
				summary.addModifed(cr, new ArrayList<String>());
			}
			else
			{
				summary.addFailed(cr, env.getAccentReturn());
			}
		}
		fd.addAttribute(numbers);
		return summary;
	}

	/**
	 * Sets crstatus (and the form's other attributes) on one CR.
	 * @return the engine's message, or null on failure
	 */
	public String updateCrstatus(UserInfo ui, String problemNumber, FormData fd, boolean checkOnly)
	{
		AccentEnvelope env = new AccentEnvelope();
		writeObject(env, fd, false);
		// The envelope is always built. With checkOnly, nothing is sent and "" is returned.
		// Otherwise a failed modify gives null, and success gives the engine's message.
		if (checkOnly || !run(ui, env, "CSapi_modify", args(ui, true, "cr('" + problemNumber + "')")))
		{
			return checkOnly ? "" : null;
		}
		return env.getAccentReturn();
	}

	public ClusterTask ccmSubmitTask(String token, FormData fd)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return null;
		}
		AccentEnvelope env = new AccentEnvelope();
		writeObject(env, fd, true);
		if (!run(ui, env, "CSapi_submit", args(ui, true, "task")))
		{
			return null;
		}
		String taskNumber = null;
		// The last task_number in the reply wins; a reply without one gives a ClusterTask whose
		// number is null.
		while (env.parseTasks())
		{
			while (env.getData())
			{
				if ("task_number".equals(env.getName()))
				{
					taskNumber = env.getValue();
				}
			}
		}
		return new ClusterTask(ui.getDatabase(), taskNumber);
	}

	public boolean ccmProblemDelete(String token, String problemNumber)
	{
		return call(token, "CSapi_delete", "cr('" + problemNumber + "')") != null;
	}

	public boolean ccmTaskDelete(String token, String taskNumber)
	{
		return call(token, "CSapi_delete", "task('" + taskNumber + "')") != null;
	}

	public String ccmCVDelete(String token, String cvid)
	{
		JApiCSReturn r = call(token, "CSapi_delete", "cvid='" + cvid + "'");
		// Both outcomes give a message string: ptError's message on failure, or the engine's
		// return text on success.
		return r == null ? ptError.getMessage() : r.ret_str.getValue();
	}

	public String ccmCVGet(String token, String cvid)
	{
		// An empty attribute list is passed, and the object's text comes back as the reply output,
		// or null on failure.
		return output(call(token, "CSapi_show", "cvid='" + cvid + "'", ""));
	}

	private static String objectQuery(String subsys, String type, String name, String version)
	{
		return "subsystem='" + subsys + "' and cvtype='" + type + "' and name='" + name + "' and version='" + version + "'";
	}

	/** @return the object, or null */
	public CV ccmObjectGet(String token, String subsys, String type, String name, String version)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return null;
		}
		// At most one match is requested, and the first returned CV is the result.
		JApiCSQuery q = query(ui, objectQuery(subsys, type, name, version), "%cvid", "1");
		if (q == null || q.ret_cvs.getValue().length == 0)
		{
			return null;
		}
		return q.ret_cvs.getValue()[0];
	}

	/** @return the cvid of the new object, or null */
	public String ccmObjectCreate(String token, String subsys, String type, String name, String version, String state)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return null;
		}
		AccentEnvelope env = new AccentEnvelope();
		env.writeBObjectTagLine();
		// The type is not one of these attributes; it is the argument to CSapi_submit.
		String[][] attrs = { { "subsystem", subsys }, { "name", name }, { "version", version }, { "status", state } };
		for (String[] a : attrs)
		{
			env.setName(a[0]);
			env.setValue(a[1]);
			env.writeLine();
		}
		env.writeEObjectTagLine();
		if (!run(ui, env, "CSapi_submit", args(ui, true, type)))
		{
			return null;
		}
		while (env.parseObjects())
		{
			while (env.getData())
			{
				if ("cvid".equals(env.getName()))
				{
					// Returns at the first cvid found in the reply.
					return env.getValue();
				}
			}
		}
		return null;
	}

	public String ccmObjectDelete(String token, String subsys, String type, String name, String version)
	{
		JApiCSReturn r = call(token, "CSapi_delete", objectQuery(subsys, type, name, version));
		return r == null ? ptError.getMessage() : r.ret_str.getValue();
	}

	/**
	 * Sets the attributes on each object (the engine keeps attribute values as text, so the types
	 * do not change what is stored).
	 * @return the engine's message, or the error message on failure
	 */
	public String ccmObjectCreateAttrs(String token, CV[] objects, String[] attributes, String[] types, String[] values)
	{
		return setObjectAttrs(token, objects, attributes, values);
	}

	public String ccmObjectModifyAttrs(String token, CV[] objects, String[] attributes, String[] values)
	{
		return setObjectAttrs(token, objects, attributes, values);
	}

	/** Removes the attributes from each object (an empty value removes an attribute). */
	public String ccmObjectDeleteAttrs(String token, CV[] objects, String[] attributes)
	{
		return setObjectAttrs(token, objects, attributes, null);
	}

	private String setObjectAttrs(String token, CV[] objects, String[] attributes, String[] values)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return ptError.getMessage();
		}
		// Stays "" when objects is empty; otherwise it ends up as the engine message for the last
		// object.
		String message = "";
		for (CV cv : objects)
		{
			AccentEnvelope env = new AccentEnvelope();
			env.writeBObjectTagLine();
			for (int i = 0; i < attributes.length; i++)
			{
				env.setName(attributes[i]);
				// Without values, every attribute is sent empty, which removes it. When values is
				// given, it needs at least as many entries as attributes.
				env.setValue(values == null ? "" : values[i]);
				env.writeLine();
			}
			env.writeEObjectTagLine();
			if (!run(ui, env, "CSapi_modify", args(ui, true, "cvid='" + cv.getCvid() + "'")))
			{
				// Stops at the first object that fails; objects before it stay modified.
				return ptError.getMessage();
			}
			message = env.getAccentReturn();
		}
		return message;
	}

	/**
	 * Creates an attachment object from the attribute table (problem_number and relation_name name
	 * the relation, which the caller, AttachmentService, creates right after).
	 * @return the cvid of the attachment, or null
	 */
	public String ccmCreateAttachment(String token, Hashtable attributes, boolean relate) throws CcmApiException
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return null;
		}
		FormData fd = new FormData();
		for (Object key : attributes.keySet())
		{
			// Each value is turned into text with String.valueOf, so a null value becomes "null".
			fd.addAttribute(generic((String) key, String.valueOf(attributes.get(key))));
		}
		// the uploaded file (source) stays in the temp directory; its size is the attachment's, and its
		// unique name names the object (its path instance/cvtype/name/version finds its CR)
		String source = fd.getAttribute("source").getValue();
		// The size is read from the file in the temp directory; File.length gives 0 for a file
		// that does not exist.
		fd.addAttribute(generic("attachment_size", String.valueOf(new java.io.File(PTUtility.getTempDir(), source).length())));
		fd.addAttribute(generic("name", source));
		fd.addAttribute(generic("version", "1"));
		fd.addAttribute(generic("instance", "1"));
		// These two name the relation rather than the object, so they are kept out of the
		// submitted attributes.
		fd.removeAttribute("problem_number");
		fd.removeAttribute("relation_name");
		AccentEnvelope env = new AccentEnvelope();
		writeObject(env, fd, false);
		if (!run(ui, env, "CSapi_submit", args(ui, true, "attachment")))
		{
			return null;
		}
		String cvid = null;
		while (env.parseObjects())
		{
			while (env.getData())
			{
				if ("cvid".equals(env.getName()))
				{
					cvid = env.getValue();
				}
			}
		}
		return cvid;
	}

	public boolean ccmDeleteAttachment(String token, int problemNumber, int attachmentCvid, String relation)
	{
		return call(token, "CSapi_delete", "cvid='" + attachmentCvid + "'") != null;
	}

	// ---------------------------------------------------------------- system information

	/**
	 * Sets each attribute of fd to the database's system information of that name.
	 * @param maxUsers limit for the user lists (-1 = all)
	 */
	public boolean ccmGetSystemInfo(CmSession session, FormData fd, int maxUsers)
	{
		for (String name : Collections.list(fd.enumKeys()))
		{
			// One command per attribute, with the attribute name as the info key and maxUsers sent
			// as text, such as "-1". The first failure stops the loop, and attributes filled
			// before it keep their values.
			JApiCSReturn r = callOn(session, "CSapi_get_system_info", name, String.valueOf(maxUsers));
			if (r == null)
			{
				return false;
			}
			fd.getAttribute(name).setValue(r.ret_str.getValue());
		}
		return true;
	}

	public boolean ccmGetSystemInfo(CmSession session, FormData fd)
	{
		return ccmGetSystemInfo(session, fd, -1);
	}

	public boolean ccmGetSystemInfo(String token, FormData fd, int maxUsers)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return false;
		}
		// The user's session is reserved for these calls and freed in finally, also when they
		// fail.
		CmSession session = ui.reserveMySession();
		try
		{
			return ccmGetSystemInfo(session, fd, maxUsers);
		}
		finally
		{
			ui.freeMySession();
		}
	}

	public boolean ccmGetSystemInfo(String token, FormData fd)
	{
		return ccmGetSystemInfo(token, fd, -1);
	}

	public boolean ccmSetSystemInfo(CmSession session, FormData fd)
	{
		for (String name : Collections.list(fd.enumKeys()))
		{
			// Stops at the first setting that fails; settings sent before it stay set.
			if (callOn(session, "CSapi_set_system_info", name, fd.getAttribute(name).getValue()) == null)
			{
				return false;
			}
		}
		return true;
	}

	public boolean ccmSetSystemInfo(String token, FormData fd)
	{
		UserInfo ui = user(token);
		if (ui == null)
		{
			return false;
		}
		CmSession session = ui.reserveMySession();
		try
		{
			return ccmSetSystemInfo(session, fd);
		}
		finally
		{
			ui.freeMySession();
		}
	}

	/** A generic attribute, for a name that is no attribute of the configuration. */
	public static FormAttribute generic(String name, String value)
	{
		FormAttribute attribute = new FormAttribute(name);
		attribute.setValue(value);
		return attribute;
	}

	private boolean setInfo(CmSession session, String name, String value) throws CcmApiException
	{
		FormData fd = new FormData();
		fd.addAttribute(generic(name, value));
		if (!ccmSetSystemInfo(session, fd))
		{
			// Turns a failure into an exception carrying ptError's message. As a result, setInfo
			// only ever returns true, and the && chains in its callers stop by throwing, never by
			// a false result.
			throw new CcmApiException(ptError.getMessage());
		}
		return true;
	}

	public String ccmSetCRProcess(String token, String xml)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cr_process", xml, false));
		return ccmSetSystemInfo(token, fd) ? "" : ptError.getMessage();
	}

	/**
	 * @param cr the CR (problem_number) whose state the information starts from, as TransitionServiceImpl
	 *            passes it; null for none
	 */
	public boolean ccmGetCRProcessInfo(String token, String user, String cr, String fromState, String toState,
			String infoName, FormData fd)
	{
		// The engine takes the CR's cvid, so the problem number is resolved first. With no CR, or
		// when that lookup fails, args sends an empty cvid.
		String cvid = cr == null ? null : ccmGetCRAttributeValue(token, cr, "cvid");
		JApiCSReturn r = call(token, "CSapi_get_process_info", user, cvid, fromState, toState, infoName);
		if (r == null)
		{
			return false;
		}
		// The reply text is added to fd as a generic attribute named infoName.
		fd.addAttribute(generic(infoName, r.ret_str.getValue()));
		return true;
	}

	public String ccmGetAUsersRoles(UserInfo ui, String username)
	{
		JApiCSReturn r;
		try
		{
			// Sent without security arguments: user, license key, then the name whose roles are
			// asked for.
			r = PTCommandExecute(ui.getToken(), args(ui, false, username), MODULE, "CSapi_user_roles");
		}
		catch (Exception e)
		{
			ptError.setGeneralError(e.getMessage());
			return "";
		}
		return r == null ? "" : r.ret_str.getValue();
	}

	public boolean ccmUserHasRole(UserInfo ui, String database, String role)
	{
		// The roles reply is split on whitespace; a failed lookup gives "", so no role matches.
		for (String r : ccmGetAUsersRoles(ui, ui.getUser()).split("\\s+"))
		{
			if (r.equals(role))
			{
				return true;
			}
		}
		return false;
	}

	public String ccmMailFix(String token, String mailDir)
	{
		JApiCSReturn r = call(token, "CSapi_mail_fix", mailDir);
		return r == null ? ptError.getMessage() : r.ret_str.getValue();
	}

	public String ccmProcessEmail(String token)
	{
		JApiCSReturn r = call(token, "CSapi_process_email");
		return r == null ? ptError.getMessage() : r.ret_str.getValue();
	}

	public CentralRemoteDatabaseInfo getCentralRemoteDatabaseInfo(CmSession session) throws IOException
	{
		// No values follow the fixed session arguments, and the reply is decoded into the struct
		// instead of a JApiCSReturn.
		return session.executeCommand(MODULE, "CSapi_central_db_info", sessionArgs(), CentralRemoteDatabaseInfo.RFC_TYPE);
	}

	public boolean setCentralRemoteDatabaseInfo(CmSession session, String clusterGuid, String centralServer, boolean central) throws CcmApiException
	{
		return setInfo(session, "cluster_guid", clusterGuid) && setInfo(session, "central_server", centralServer)
			&& setInfo(session, "central_cr_database", String.valueOf(central));
	}

	public boolean setChangeUserInfo(CmSession session, String user, String password) throws CcmApiException
	{
		return setInfo(session, "cs_session_user", user) && setInfo(session, "cs_session_password", password);
	}

	public boolean clearChangeUserInfo(CmSession session) throws CcmApiException
	{
		// Clearing means setting both values to empty strings.
		return setChangeUserInfo(session, "", "");
	}

	public boolean setPtAppInfo(CmSession session, boolean enabled, String url, String role) throws CcmApiException
	{
		return setInfo(session, "cs_app_enabled", String.valueOf(enabled)) && setInfo(session, "cs_app_url", url)
			&& setInfo(session, "cs_app_role", role);
	}

	/** @return the database's banner text, or null when the session does not answer */
	public String pingCmSession(CmSession session, String user)
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("banner", false));
		// Reading the banner serves as the liveness check; any failure along the way gives null.
		return ccmGetSystemInfo(session, fd) ? fd.getAttribute("banner").getValue() : null;
	}

	/** @return true when the engine's router issued the token (password) of that router (username) */
	public boolean validateToken(String token, String username, String password) throws CcmApiException
	{
		// Errors are thrown rather than recorded in ptError, and only reply code 0 counts as
		// valid.
		UserInfo ui = GetActiveUserInfo(token);
		try
		{
			return PTCommandExecute(token, args(ui, false, username, password), MODULE, "CSapi_validate_router_token")
				.code.getValue() == 0;
		}
		catch (SessionException e)
		{
			throw new CcmApiException(e.getMessage(), e);
		}
	}

	/**
	 * @param single whether the list names one CR by its problem_number; else it holds cvids (a bulk transition's COMPVER_ARR)
	 * @return the CRs of the list ('|' or ',' separated) the user may not write
	 */
	public List<CrInfo> enforceCRWriteSecurity(UserInfo ui, Object security, String problemNumbers, boolean single)
	{
		List<CrInfo> violations = new ArrayList<CrInfo>();
		for (String cr : problemNumbers.split("[|,\\s]+"))
		{
			// Each entry gets its own CSapi_check_write call. A call that fails for any reason,
			// including an engine error, marks that entry as a violation. Empty entries from
			// doubled separators are skipped.
			if (cr.length() > 0 && call(ui, "CSapi_check_write", single ? "cr('" + cr + "')" : "cvid='" + cr + "'") == null)
			{
				violations.add(new CrInfo(cr));
			}
		}
		return violations;
	}

	/** @return the attachment's download, or null when it cannot be read */
	public CachedDownload getAttachment(UserInfo ui, String cvid) throws CcmApiException
	{
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cvid", cvid, false));
		fd.addAttribute(new FormAttribute("attachment_name", false));
		fd.addAttribute(new FormAttribute("source", false));
		fd.addAttribute(new FormAttribute("object_web_type", false));
		// Shows the object by cvid to read the display name, the stored file name and the web
		// type. The download is marked as coming from the cache, so the file in the temp directory
		// is kept after the download.
		if (!show(ui, fd))
		{
			return null;
		}
		// the uploaded file stays in the temp directory it was uploaded to
		return new CachedDownload(new java.io.File(PTUtility.getTempDir(), fd.getAttribute("source").getValue()),
			fd.getAttribute("attachment_name").getValue(), fd.getAttribute("object_web_type").getValue(), true);
	}
}
