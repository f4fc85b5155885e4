/*
 * Turns the results of one relationship lookup into JavaScript that builds a browser-side object.
 * doRun checks the shared PT_ERROR object and the session token, resolves the active user, then
 * gets the relation type, name and source identifier through BaseRelation helpers. It parses the
 * requested objects into a FormData and calls the matching RelationApi lookup with no truncation.
 * On success getValuesAsJavascript emits one variable holding the relation name, parent
 * identifier, type label and an array of related objects. Failures after the first check append a
 * message to PT_ERROR, mark a general error and return null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class PTRelation extends BaseRelation
{
	static final Logger log = Logger.getLogger(PTRelation.class);

	public PTRelation()
	{
		super();
	}

	@Override
	protected String doRun()
	{
		// A missing PT_ERROR, or one already fatal, ends the run with null and adds no message, so
		// nothing here runs after an earlier step has failed.
		PTError error = (PTError)getGlobalParam("PT_ERROR");
		if (error == null || error.isFatalError())
			return null;

		String sToken = (String)getGlobalParam("token");
		if (sToken == null)
		{
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return null;
		}

		UserInfo userInfo = null;
		try
		{
			// A CcmApiException from the token lookup is reported with the same message as a
			// missing token.
			userInfo = new CcmApi().GetActiveUserInfo(sToken);
		}
		catch (CcmApiException cae)
		{
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return null;
		}

		// from_db_path is passed only to the task-to-object lookup below.
		String fromDbPath = (String)getGlobalParam("from_db_path");
		int relationType = getRelationType();
		String relationName = getRelationName(relationType);
		String identifierValue = getIdentifierValue(relationType);

		if (relationName == null)
		{
			error.appendMessage("Invalid relationship identifier.");
			error.setGeneralError();
			return null;
		}

		if (identifierValue == null)
		{
			error.appendMessage("Invalid source identifier specified.");
			error.setGeneralError();
			return null;
		}

		FormData forms = null;
		// ParseObjects reports problems through error rather than its return value, so the fatal
		// check must come before forms is used.
		forms = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);
		if (error.isFatalError())
		{
			error.appendMessage("Failed to parse objects.");
			return null;
		}

		RelationApi relApi = new RelationApi(error);
		boolean bRet = false;
		switch (relationType)
		{
			case CCM_PROBLEM_PROBLEM:
				// The trailing 0 is the truncate count, fixed here, while PTDBListBox reads it
				// from the TRUNCATE parameter.
				bRet = relApi.lookupProblemToProblemRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_PROBLEM_TASK:
				bRet = relApi.lookupProblemToTaskRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_PROBLEM_OBJECT:
				bRet = relApi.lookupProblemToObjectRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_TASK_PROBLEM:
				bRet = relApi.lookupTaskToProblemRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_TASK_TASK:
				bRet = relApi.lookupTaskToTaskRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_TASK_OBJECT:
				bRet = relApi.lookupTaskToObjectRelationship(userInfo, forms, relationName, identifierValue, fromDbPath,0);
				break;
			case CCM_OBJECT_PROBLEM:
				bRet = relApi.lookupObjectToProblemRelationship(userInfo, forms, relationName, identifierValue, 0 );
				break;
			case CCM_OBJECT_TASK:
				bRet = relApi.lookupObjectToTaskRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			case CCM_OBJECT_OBJECT:
				bRet = relApi.lookupObjectToObjectRelationship(userInfo, forms, relationName, identifierValue, 0);
				break;
			// An unknown relation type is treated as an error here, whereas PTDBListBox returns
			// "&nbsp;" for it.
			default:
				error.appendMessage("Failed finding related items.");
				error.setGeneralError();
				return null;
		}

		if (bRet)
		{
			// A lookup can return true and still leave a fatal error in the shared object, so both
			// are checked before output is built.
			if (error.isFatalError())
			{
				error.appendMessage("PTRelation Wslet failure.");
				error.setGeneralError();
				return null;
			}
			else
				return getValuesAsJavascript(forms, relationType, relationName, identifierValue);
		}
		else
		{
			error.appendMessage("Failed finding related items.");
			error.setGeneralError();
			return null;
		}
	}

	/**
	 * There is no handling of nulls.
	 * 
	 * @param forms a FormData object containing valid FormItem objects.
	 * @return a String containing the javascript that will initialize all of
	 *         the objects in the specified FormData.
	 */
	private String getValuesAsJavascript
	(
		FormData forms, 
		int relationType,
		String relationName,
		String identifierValue
	)
	{
		// Every character other than a letter, digit, underscore or dollar sign becomes an
		// underscore; e.g. "has child" gives Relation_has_child. Two relation names that differ
		// only in such characters map to the same variable.
		String varName = "Relation_" + relationName.replaceAll("[^A-Za-z0-9_$]", "_");
		StringBuilder sbValues = new StringBuilder("");
		
		Enumeration en = forms.enumValues();
		sbValues.append("var ")
			.append(varName)
			.append(" = new Object();")
			.append(PTUtility.Line_Separator);
		// The relation name and parent go through PTUtility.escape16 and are decoded by unescape()
		// in the browser.
		sbValues.append(varName).append(".relation = unescape(\"").append(PTUtility.escape16(relationName)).append("\");").append(PTUtility.Line_Separator);
		sbValues.append(varName).append(".parent = unescape(\"").append(PTUtility.escape16(identifierValue)).append("\");").append(PTUtility.Line_Separator);
		sbValues.append(varName).append(".type = \"");
		
		switch (relationType)
		{
			case CCM_PROBLEM_PROBLEM:
				sbValues.append("CCM_PROBLEM_PROBLEM");
				break;
			case CCM_PROBLEM_TASK:
				sbValues.append("CCM_PROBLEM_TASK");
				break;
			case CCM_PROBLEM_OBJECT:
				sbValues.append("CCM_PROBLEM_OBJECT");
				break;
			case CCM_TASK_PROBLEM:
				sbValues.append("CCM_TASK_PROBLEM");
				break;
			case CCM_TASK_TASK:
				sbValues.append("CCM_TASK_TASK");
				break;
			case CCM_TASK_OBJECT:
				sbValues.append("CCM_TASK_OBJECT");
				break;
			case CCM_OBJECT_PROBLEM:
				sbValues.append("CCM_OBJECT_PROBLEM");
				break;
			case CCM_OBJECT_TASK:
				sbValues.append("CCM_OBJECT_TASK");
				break;
			case CCM_OBJECT_OBJECT:
				sbValues.append("CCM_OBJECT_OBJECT");
				break;
			// An unknown type leaves the type string empty, but doRun has already returned null
			// for such types before this method is called.
			default :
				log.info("PTRelation: Invalid Relation Type");
		}// End Switch

		sbValues.append("\";");
		sbValues.append(PTUtility.Line_Separator);
		
		sbValues.append(varName).append(".objects = new Array();")
			.append(PTUtility.Line_Separator);
		
		int nLoop = 0;

		while (en.hasMoreElements())
		{
			// Objects are numbered from 0 in the FormData's value enumeration order, so objects[n]
			// is the n-th item enumerated.
			FormItem item = (FormItem)en.nextElement();
			int nCount = item.attributeCount();
			String linkVar = varName + ".objects[" + Integer.toString(nLoop) + "]";

			sbValues.append(linkVar + " = new Object();").append(PTUtility.Line_Separator);

			nLoop++;

			// now iterate through the attributes of this object
			for (int nLoop1 = 0; nLoop1 < nCount; nLoop1++)
			{
				FormAttribute attr = item.getAttribute(nLoop1);    
				String Name = attr.getName();
				String sValue = attr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));

				// Each attribute becomes a property named exactly as the attribute, e.g.
				// objects[0].status, with its value formatted by REPORT_DATE_FORMAT.
				sbValues.append(linkVar).append(".").append(Name);
				sbValues.append(" = unescape(\"").append(PTUtility.escape16(sValue)).append("\");");
				sbValues.append(PTUtility.Line_Separator);
			}
		}
		
		return sbValues.toString();
	}
}
