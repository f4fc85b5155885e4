/*
 * Renders one text value for a page, choosing it by which local parameter is present: an attribute
 * label, a supplemental data item, a resource string or a timestamp line. doRun takes the shared
 * PTError from the "PT_ERROR" global parameter, dispatches on getControlType, and turns any fatal
 * error into a null result. Lookups draw on global parameters set for the request (role, token,
 * placeholder, supplemental data table) and on the configuration held in ptDS. Optional flags such
 * as ENCODE, ESCAPE and REPORT_ENCODING change how the value is escaped for its target.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * Wslet that resolves attribute labels, resource strings, supplemental
 * data items and timestamps.
 */
public class PTString extends Wslet
{
	static final Logger log = Logger.getLogger(PTString.class);



	private static final String BUNDLE = "BUNDLE";

	/**
	 * Read from the system data once, when the wslet object is constructed, not on each run.
	 */
	private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

	protected String doRun() 
	{

		String result = "";

		PTError ptError = (PTError)getGlobalParam("PT_ERROR");
		if (ptError == null)	return null;
		if (ptError.isFatalError())	return null;

		// With none of the recognised local parameters set, getControlType returns -1, which
		// equals TIMESTAMP_ID, so the timestamp branch runs and the default branch is never
		// reached.
		switch (getControlType())
		{
			case TIMESTAMP_ID: result = getTimestamp(); break;
			case SUPPLEMENTAL_ID: result = getSupplementalData(ptError); break; 
			case RESOURCE_STRING_ID: result = getResourceString(ptError); break;
			case CCM_STRING_ID: {
				// find the data tag
				String rTmp = (String) getLocalParam("CCM_STRING");
				// A missing CCM_STRING parameter is an error, but an empty one yields an empty
				// result.
				if (rTmp == null) {
					ptError.setGeneralError("Cannot Identify the Chosen Attribute");
					break;
				}
				// swap in a field dimension override if it was assigned and not blank
				String sub_label = (String)getGlobalParam("SUB_LABEL");
				// A non-empty global SUB_LABEL replaces the requested attribute name.
				if ( sub_label != null && sub_label.length() > 0 )
				{
					rTmp = sub_label;
				}
				// resolve the label if not empty
				if (rTmp.length() > 0) {
					String tmpField = null;
					// the placeholder may supply the label, e.g. for a field dimension override
					Placeholder placeHolder = (Placeholder) getGlobalParam("PLACEHOLDER");
					// A placeholder label takes precedence over the configured alias; the
					// attribute is looked up only when there is no placeholder or its label is
					// null.
					if (placeHolder != null) {
						tmpField = placeHolder.getLabel();
					}
					if (tmpField == null) {
						// no field dimension overriding is taking place
						String role = (String) getGlobalParam("role");
						// resolve the alias via role
						if (role == null || role.length() == 0)
							role = null;

						// An empty role is passed on as null. Any exception during the lookup
						// becomes a general error naming the attribute and role, and the break
						// leaves the result empty.
						try {
							tmpField = ptDS.GetAttributeEntry(rTmp).GetAlias(role);
						}
						catch (Exception e) {
							ptError.setGeneralError("Cannot Identify the Chosen Attribute: (" +
							                              rTmp + ") for Role: " + role);
							break;
						}
					}
					
					if (getLocalParam("ENCODE") != null) {
						// ENCODE wraps the escape16 form of the label in a JavaScript
						// unescape(...) call.
						tmpField = "unescape(\"" + PTUtility.escape16(tmpField) + "\")";
					}

					String rptEncoding=(String) getLocalParam("REPORT_ENCODING");
					// Only an RTF report encoding is applied to labels; other encodings leave the
					// label unchanged, whereas getResourceString passes any non-null encoding on.
					if(rptEncoding!=null&&rptEncoding.equalsIgnoreCase("RTF")){
						tmpField = StringUtils.encodeString(tmpField, rptEncoding);
					}
					
					result = tmpField;
				}
				break;
			}
			default:
				log.info("PTString: Invalid Type");
		}

		// If the error object is fatal after the branch, null is returned in place of any value.
		if (ptError.isFatalError()) {
			ptError.setGeneralError("PTString Wslet Failure");
			return null;
		}
		else return result;
	}

	/**
	 * Looks the key up in the named bundle, or in the default bundle when BUNDLE is absent. A
	 * missing key falls back to a non-empty DEFAULT local parameter and is otherwise an error
	 * returning null. The value is encoded with REPORT_ENCODING when that is set and returned
	 * as-is when it is not.
	 */
	private String getResourceString(PTError ptError)
	{
		String resourceKey = (String)getLocalParam("RESOURCE_STRING");
		String rptEncoding=(String) getLocalParam("REPORT_ENCODING");
		String bundleName = (String)getLocalParam(BUNDLE);//bundle is optional 

		if (resourceKey == null || resourceKey.length() == 0) {
			ptError.setGeneralError("PTString: The name of the resource string was not supplied");
			return null;
		}

		String value;
		try {
			value = (bundleName == null) ?
					StringBundle.getDefault().getResourceString(resourceKey) :
					StringBundle.forName(bundleName).getResourceString(resourceKey);
		} catch (MissingResourceException ex) {
			// try the default value
			if ((value = (String)getLocalParam("DEFAULT")) == null
					|| value.length() == 0) {
				ptError.setGeneralError("PTString: '" + resourceKey + "' is not a valid resource string key");
				return null;
			}
		}
		//if report encoding is null, treat it as Plain text
		if(rptEncoding==null)
			return value;
		// encode for the report encoding
		return StringUtils.encodeString(value, rptEncoding);
	}

	/**
	 * Fills the "dateXNameXTimestamp" resource string with the current time, in the configured
	 * display date format, and the display name of the user behind the "token" global parameter,
	 * and returns it as a JavaScript string literal. Any failure is logged and yields an empty
	 * string without touching the error object.
	 */
	private String getTimestamp() {

		String ticket = (String) getGlobalParam("token");
		try {
			String user = new CcmApi().GetUserInfo(ticket).getUser();
			String username = LdapCacheService.getUserDisplayName(user);
			String date = new CsDateFormat(
					PTUtility.getSystemData().GetShowDateFormat()).format(new Date());
	
			return StringUtils.valueToJSString(
					PTUtility.getStringProvider().getResourceString("dateXNameXTimestamp",date, username));
		} catch (Exception ex) {
			log.error("Failed to get timestamp", ex);
		}
		return "";
	}

	/**
	 * The key must start with "SUPP_". The value is returned as a JavaScript var statement when
	 * ENCODE is set, URL-encoded in the configured Java charset when only ESCAPE is set, and
	 * unchanged otherwise. An unsupported charset is logged and the value is returned unchanged.
	 */
	private String getSupplementalData(PTError ptError) {
		String key = (String) getLocalParam("SUPPLEMENTAL_DATA");
		if (key == null || ! key.startsWith("SUPP_")) {
			// the name of the supplemental data item was missing from the wslet or not prefixed with SUPP_
			ptError.setGeneralError("The name of the supplemental data item to look up was missing from the wslet or not prefixed with \"SUPP_\"");
	        return "";
		}
		String q = lookUpSupplementalDataItem(key);
		if (q == null) {
			String errorMessage = 
				"The requested supplemental data item doesn't exist and " +
				"doesn't have a default value: " + key;
			log.error(errorMessage);
			ptError.setGeneralError(errorMessage);
	        return "";
		}
		if (getLocalParam("ENCODE") != null) {
			// turn the value into an embeddable string
			String name = 
				(String) getLocalParam("JAVASCRIPT_IDENTIFIER");
			if (name == null)
				name = key;
			
			// For key SUPP_X with value ' a"b ' and no identifier, the result is: var SUPP_X =
			// "a\"b";
			return "var " + name + " = " + asAlmostJson(q.trim()) + ";";
		}
		if (getLocalParam("ESCAPE") != null) {
			// URL-encode the value
			try {
				return URLEncoder.encode(q, 
						PTUtility.getSystemData().GetJavaStringCharSet());
			}
			catch (UnsupportedEncodingException ex) {
				log.error("Unable to encode supplemental data.", ex);
			}
		}
		// return the value as-is
		return q;
	}

	/**
	 * Checks the global table first and falls back to DFLT_VALUE; returns null only when both are
	 * missing.
	 */
	private String lookUpSupplementalDataItem(String key) {
		@SuppressWarnings("unchecked")
		Hashtable<String, String> suppData = 
			(Hashtable<String, String>) 
				getGlobalParam("SUPPLEMENTAL_DATA");
		String q = 
			suppData == null ? null : suppData.get(key);
		if (q == null)	{// look for a default value
			q = (String) getLocalParam("DFLT_VALUE");
		}
		return q;
	}

	/*-------------------------------------------------------------------------
	 * Determines the control type from the parameters
	 *-----------------------------------------------------------------------*/

	private final String TIMESTAMP = "TIMESTAMP";
	private final int TIMESTAMP_ID = -1;
	private final String RESOURCE_STRING = "RESOURCE_STRING";
	private final int RESOURCE_STRING_ID = 290;
	private final String CCM_STRING = "CCM_STRING";
	private final int CCM_STRING_ID = 6;
	private final String SUPPLEMENTAL_DATA = "SUPPLEMENTAL_DATA";
	private final int SUPPLEMENTAL_ID = 244;
	/**
	 * Tests the parameters in a fixed order, so when several are present CCM_STRING wins over
	 * SUPPLEMENTAL_DATA, which wins over RESOURCE_STRING, then TIMESTAMP.
	 */
	private int getControlType()
	{
		int type = -1;

		if (getLocalParam(CCM_STRING) != null) {
			type = CCM_STRING_ID;
		}
		else if (getLocalParam(SUPPLEMENTAL_DATA) != null) {
			type = SUPPLEMENTAL_ID;
		}
		else if (getLocalParam(RESOURCE_STRING) != null) {
			type = RESOURCE_STRING_ID;
		}
		else if (getLocalParam(TIMESTAMP) != null) {
			type = TIMESTAMP_ID;
		}

		return type;
	}

	/**
	 * Escapes only backslash, double quote, newline and carriage return; backslashes are handled
	 * first so the backslashes added for quotes and line breaks are not doubled again. Tabs and
	 * other control characters pass through unchanged.
	 */
	private static String asAlmostJson(String value) {
		if (value== null || value.length()==0)
			return "\"\"";
		
		value = value.replace("\\", "\\\\");
		value = value.replace("\"", "\\\"");
		value = value.replace("\n", "\\n");
		value = value.replace("\r", "\\r");
		return "\"" + value + "\"";
	}
}
