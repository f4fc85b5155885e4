package com.torlavex.cs.dbaccess;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Looks up the objects related to one object. A relation name "R" gives the objects the keyed
 * object relates to with R; "has_R" (or a full "is_R_of") gives the objects relating to it.
 * Failures are reported in the PTError given to the constructor.
 */
public class RelationshipApi
{
	private static final Logger log = Logger.getLogger(RelationshipApi.class);
	private static final String MODULE = "cs_cmds";

	private final UserInfo user;
	private final PTError ptError;

	public RelationshipApi(UserInfo user, PTError error)
	{
		this.user = user;
		this.ptError = error;
	}

	/**
	 * Replaces the form's content by one item per related object, with the form's attributes;
	 * items are keyed by problem_number, task_number or (other objects) cvid.
	 * @param relType 61 to 69: from and to kinds (CR, task, object); for a plain relation name
	 *            only objects of the to kind count
	 * @param maxRows most objects to read (0 or less: all)
	 */
	public boolean lookupRelationship(String token, FormData form, String relName, int relType, String keyAttr,
			String keyValue, int maxRows)
	{
		String query = relationQuery(relName, keyAttr + "='" + keyValue + "'");
		if (!relName.startsWith("has_") && !relName.startsWith("is_"))
		{
			query = "(" + query + ")" + targetFilter(relType);
		}
		return fillRelated(token, query, form, maxRows);
	}

	/**
	 * Runs the show of the related objects in the envelope, whose reply is then read by the
	 * caller; an envelope of a lookup without related objects holds no reply.
	 * @param withSecurity pass the user's read security value to the engine
	 */
	public boolean lookupRelationshipFromDatabase(String token, String relName, AccentEnvelope env, String keyAttr,
			String keyValue, boolean withSecurity)
	{
		String spec = relatedSpec(token, relationQuery(relName, keyAttr + "='" + keyValue + "'"), -1);
		if (spec == null)
		{
			return false;
		}
		if (spec.length() == 0)
		{
			return true;
		}
		env.setAccentModule(MODULE);
		env.setAccentFunction("CSapi_show");
		env.setAccentArguments(args(withSecurity, spec, ""));
		try
		{
			new CcmApi().PTCommandExecute(token, env);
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
		if (env.getAccentCode() == 1)
		{
			ptError.setGeneralError(env.getAccentReturn());
			return false;
		}
		return true;
	}

	/** The query of the objects related to those of base by the relation. */
	static String relationQuery(String relation, String base)
	{
		if (relation.startsWith("has_") || relation.startsWith("is_"))
		{
			return relation + "(" + base + ")";
		}
		return "is_" + relation + "_of(" + base + ")";
	}

	/** The cvtype condition of the to kind of a relation type 61 to 69 ("" for objects). */
	static String targetFilter(int relType)
	{
		switch ((relType - 61) % 3)
		{
			case 0:
				return " and cvtype='problem'";
			case 1:
				return " and cvtype='task'";
			default:
				return "";
		}
	}

	/**
	 * Fills the form with one item per object of the query, keyed as in lookupRelationship.
	 */
	boolean fillRelated(String token, String query, FormData form, int maxRows)
	{
		List<String> names = form.getAttributeNameList();
		String spec = relatedSpec(token, query, maxRows);
		if (spec == null)
		{
			return false;
		}
		form.reuse();
		if (spec.length() == 0)
		{
			return true;
		}
		StringBuilder attrs = new StringBuilder("cvid cvtype problem_number task_number");
		for (String name : names)
		{
			attrs.append(' ').append(name);
		}
		AccentEnvelope env = new AccentEnvelope();
		if (!lookupShow(token, env, spec, attrs.toString()))
		{
			return false;
		}
		while (env.parseObjects())
		{
			FormItem item = new FormItem();
			String cvtype = "";
			String cvid = "";
			String number = "";
			while (env.getData())
			{
				String name = env.getName();
				if ("cvtype".equals(name))
				{
					cvtype = env.getValue();
				}
				else if ("cvid".equals(name))
				{
					cvid = env.getValue();
				}
				if (("problem_number".equals(name) && "problem".equals(cvtype))
					|| ("task_number".equals(name) && "task".equals(cvtype)))
				{
					number = env.getValue();
				}
				if (names.contains(name))
				{
					item.addAttribute(attribute(name, env.getValue(), env.getReadOnlySet()));
				}
			}
			for (String name : names)
			{
				if (!item.hasAttribute(name))
				{
					item.addAttribute(attribute(name, "", false));
				}
			}
			form.addItem(number.length() > 0 ? number : cvid, item);
		}
		return true;
	}

	/** A name without a configuration entry (as an attachment's comment) becomes a generic attribute. */
	private static FormAttribute attribute(String name, String value, boolean readOnly)
	{
		return PTUtility.getSystemData().GetAttributeEntry(name) == null ? ChangeApi.generic(name, value)
			: new FormAttribute(name, value, false, readOnly, false);
	}

	private boolean lookupShow(String token, AccentEnvelope env, String spec, String attrs)
	{
		env.setAccentModule(MODULE);
		env.setAccentFunction("CSapi_show");
		env.setAccentArguments(args(true, spec, attrs));
		try
		{
			new CcmApi().PTCommandExecute(token, env);
		}
		catch (Exception e)
		{
			ptError.setGeneralError(e.getMessage());
			return false;
		}
		if (env.getAccentCode() == 1)
		{
			ptError.setGeneralError(env.getAccentReturn());
			return false;
		}
		return true;
	}

	/**
	 * @return the engine spec of the objects of the query ("" when there are none), or null when
	 *         the query failed
	 */
	private String relatedSpec(String token, String query, int maxRows)
	{
		String max = maxRows <= 0 || maxRows == Integer.MAX_VALUE ? "-1" : String.valueOf(maxRows);
		JApiCSQuery found;
		try
		{
			found = new CcmApi().QueryCommandExecute(token, args(true, query, "%cvid", max), MODULE, "CSapi_query");
		}
		catch (CcmApiException e)
		{
			ptError.setGeneralError(e.getMessage());
			return null;
		}
		catch (SessionException e)
		{
			ptError.setGeneralError(e.getMessage());
			return null;
		}
		found.interrogateErrorResults(ptError, false);
		if (ptError.isFatalError())
		{
			log.debug("Relationship query failed: " + query);
			return null;
		}
		StringBuilder spec = new StringBuilder();
		for (CV cv : found.ret_cvs.getValue())
		{
			spec.append(spec.length() == 0 ? "" : " or ").append("cvid='").append(cv.getCvid()).append('\'');
		}
		return spec.toString();
	}

	private RFC_Argument[] args(boolean withSecurity, String... values)
	{
		RFC_Argument[] a = new RFC_Argument[values.length + 4];
		a[0] = new Acc_String(user.getUser());
		a[1] = new Acc_String(withSecurity ? user.getReadSecurityValue() : "");
		a[2] = new Acc_String(user.getLicenseKey());
		a[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
		for (int i = 0; i < values.length; i++)
		{
			a[i + 4] = new Acc_String(values[i]);
		}
		return a;
	}
}
