/*
 * Renders one form attribute's value as text for a template slot. doRun reads the error object and
 * context data from the global parameters and works out a control-type code from which local
 * parameters are present. It then dispatches. An empty CCM_USER gives the current user's name.
 * HTML_ENCODE or ENCODE give HTML-escaped text or a JavaScript variable declaration. Otherwise,
 * text and log types go through handleTextWebType and all other known types through
 * handleNonTextWebTypes. doRun sets the contextData and token fields that the handlers read, so it
 * must run first.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import org.apache.log4j.Logger;

public class PTText extends Wslet {

	// Log category
	static final Logger log = Logger.getLogger(PTText.class);
	
	static final String HTML_ENCODE = "HTML_ENCODE";

	/**
	 * Reset on each doRun from the CONTEXT_DATA global. An empty context is stored as null, so the
	 * handlers need only a null check before looking up an attribute.
	 */
	private ContextData contextData = null;
	private String token = null;
	/**
	 * Read once at construction. Used only to look up an attribute's configured data type when
	 * user names are shown by display name.
	 */
	private ConfigFile cfg = PTUtility.getSystemData()
										.GetPTDataStruct();

	
	public PTText()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.torlavex.cs.wslet.Wslet#doRun()
	 */
	@Override
	protected String doRun()
	{
		String			attrName = null;
		PTError			error = (PTError)getGlobalParam("PT_ERROR");

		// With no PT_ERROR global, or with one already fatal, nothing is rendered. A null result
		// makes the template expansion write nothing for this slot.
		if(error == null || error.isFatalError())
			return null;

		contextData = (ContextData)getGlobalParam("CONTEXT_DATA");
		if(contextData != null && contextData.size() == 0)
			contextData = null;
		
		token = (String)getGlobalParam("token");

		// An empty CCM_USER parameter means the current user. It is handled before any attribute
		// lookup, so no attribute name is needed.
		if(getLocalParam("CCM_USER") != null && 
				((String)getLocalParam("CCM_USER")).length() == 0)
			return handleSubmitterControl();

		try
		{
			// The code from getControlType is mapped back to a parameter name. That parameter's
			// value is the attribute name to render.
			attrName = (String)getLocalParam(PTUtility.getControlType(getControlType()));
		}
		catch (NoSuchFieldException e)
		{
			error.setGeneralError(e.getMessage());
			return null;
		}
		if(attrName == null)
		{
			error.setGeneralError("Cannot Identify the Chosen Attribute");
			return null;
		}

		// Encoding requests take precedence over the control-type dispatch, and HTML_ENCODE is
		// checked before ENCODE.
		if(getLocalParam(HTML_ENCODE) != null)
			return htmlEncode(attrName);
		else if(getLocalParam("ENCODE") != null)
			return handleEncode(attrName);
		else
		{
			switch(getControlType())
			{
				case 12:	// CCM_TEXT
				case 306:	// CCM_LOG
				case 336:	// CCM_ANNOTATED_TEXT
					return handleTextWebType(attrName);

				case 6:		// CCM_STRING
				case 122:	// CCM_DATE
				case 173:	// CCM_NUMBER
				case 11:	// CCM_LISTBOX
				case 157:	// CCM_READONLY
				case 7:		// CCM_TOGGLE
				case 172:	// CCM_USER
				case 9:		// CCM_BUTTON
				case 201:	// CCM_HIDDEN
				case 285:	// CCM_E_SIGNATURE
				case 296:	// CCM_SUBSCRIPTION
				case 71:	// CCM_VALUELISTBOX
					return handleNonTextWebTypes(attrName);

				// Codes with no case fall through to an empty string after logging. These are 199
				// from CCM_RELATION and -1 when no control parameter is present.
				default:
				log.info("PTText: Invalid Type");
			}
		}
			
		return "";
	}
	
	private final String handleSubmitterControl()
	{
		String value = (String)getGlobalParam("user");
		
		if(value == null)
			value = "";
		
		// Any format other than "userID" replaces the login with its directory display name.
		if(!PTUtility.getSystemData().getUserNameFormat().equals("userID"))
			value = LdapCacheService.getUserDisplayName(value);

		return value;
	}
	
	/**
	 * Like handleEncode, but only applies HTML encoding (XML-style 
	 * encoding of '<', '>', '&', etc.), best encoding method needed for HTML
	 * pages.
	 * 
	 * @param attrName	attribute name whose value needs to be html-encoded
	 */
	private final String htmlEncode(String attrName)
	{
		FormAttribute	formAttr = null;
		String			value = null;
		
		if(contextData != null)
		{
			formAttr = contextData.getContextDataAttribute(attrName);
			if(formAttr != null)
				value = formAttr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
		}
		// A missing attribute or an empty formatted value yields an empty string, which is still
		// passed through the encoder.
		if(StringUtils.valueIsEmty(value))
			value = "";

		return StringUtils.encodeString(value, "HTML_MARKUP_ONLY");
	}

	/**
	 * Encodes text so that it's safe to used in JavaScript
	 */
	private final String handleEncode(String attrName)
	{
		FormAttribute	formAttr = null;
		String			value = null,
						format = null;
		
		if(contextData != null)
		{
			formAttr = contextData.getContextDataAttribute(attrName);
			if(formAttr != null)
			{
				format = (String)getLocalParam("REPORT_DATE_FORMAT");
				value = formAttr.getShowFormattedValue(format);
				// Only non-empty values go through REPORT_ENCODING. Empty ones take the fallback
				// below.
				if(value != null && value.length() > 0)
				{
					value = StringUtils.encodeString(value, (String)getLocalParam("REPORT_ENCODING"));
				}
			}
		}
		if(StringUtils.valueIsEmty(value))
			value = getControlType() == 7 ? "false" : "";
		return "var " + attrName + " = " + StringUtils.valueToJSString(value) + ";";
	}

	
	private final String handleNonTextWebTypes(String attrName)
	{
		FormAttribute	formAttr = null;
		String			value = null,
						format = null;
		ConfigEntry		ent = null;
		
		if(contextData != null)
		{
			formAttr = contextData.getContextDataAttribute(attrName);
			if(formAttr != null)
			{
				format = (String)getLocalParam("REPORT_DATE_FORMAT");
				
				value = formAttr.getShowFormattedValue(format);
				if(value != null)
				{
					// The display-name swap applies only to attributes whose configured data type
					// is 172. For example, a user attribute holding a login is shown by name
					// unless the format is "userID".
					if(!PTUtility.getSystemData().getUserNameFormat().equals("userID"))
					{
						ent = cfg.GetAttributeEntry(attrName);
						// user attributes are shown by display name
						if(ent != null && ent.GetDataType() == 172)
							value = LdapCacheService.getUserDisplayName(value);
					}
					// Length is checked after the display-name swap, so a lookup that returns an
					// empty name skips encoding and falls back below.
					if(value.length() > 0)
					{
						value = StringUtils.encodeString(value, (String)getLocalParam("REPORT_ENCODING"));
					}
				}
			}
		}
		if(StringUtils.valueIsEmty(value))
			value = getControlType() == 7 ? "false" : getNullValue();
		return value;
	}
	
	private final String handleTextWebType(String attrName)
	{
		FormAttribute	formAttr = null;
		String			value = null;
		
		if(contextData != null)
		{
			formAttr = contextData.getContextDataAttribute(attrName);
			if(formAttr != null)
			{
				// Unlike the other handlers, this one takes the raw value rather than the
				// date-formatted one.
				value = formAttr.getValue();
				// Either log parameter routes the value through formatLogValue. An empty log
				// renders as a non-breaking space instead of the null placeholder.
				if(getLocalParam("CCM_LOG_FORMAT") != null ||
					getLocalParam("CCM_LOG") != null)
				{
					value = StringUtils.valueIsEmty(value) ? "&nbsp;" : formatLogValue(value);
				}
				else if(value != null && value.length() > 0)
					value = StringUtils.encodeString(value, (String)getLocalParam("REPORT_ENCODING"));
			}

		}
		if(StringUtils.valueIsEmty(value))
			value = getNullValue();
		return value;
	}
	
	private final String getNullValue()
	{
		String value = (String) getLocalParam("TEXT_NULL_VALUE");
		
		// Without TEXT_NULL_VALUE, empty values render as nothing.
		if (value == null)
			return "";
		
		String color = (String)getLocalParam("TEXT_NULL_VALUE_COLOR");
		
		// With TEXT_NULL_VALUE "none" and color "gray", this builds <SPAN STYLE="font-style:
		// italic; color: gray">none</SPAN>.
		StringBuffer sb = new StringBuffer();
		sb.append("<SPAN STYLE=\"font-style: italic;");
		if (color != null)
			sb.append(" color: " + color);
		sb.append("\">");
		sb.append(value);
		sb.append("</SPAN>");

		return sb.toString();
	}
	
	private final String formatLogValue(String formatData)
	{
		if(StringUtils.valueIsEmty(formatData))
			return "&nbsp;";

		String				fontTag = null,
							modifyFont = null,
							commentsFont = null,
							encoding = null;
		boolean				showTransitions = false,
							showModifications = false,
							showNotes = false;
		
		encoding = (String)getLocalParam("REPORT_ENCODING");
		// RTF_FORMAT overrides any REPORT_ENCODING.
		if(getLocalParam("RTF_FORMAT") != null)
			encoding = "RTF";
		fontTag = (String)getLocalParam("TRANSITION_FONT");
		modifyFont = (String)getLocalParam("MODIFY_FONT");
		commentsFont = (String)getLocalParam("NOTE_FONT");

		String showTransitionComments = (String) getLocalParam("SHOW_TRANSITION_COMMENTS");
		// An explicit parameter wins, parsed by Boolean.parseBoolean, so any value other than a
		// case-insensitive "true" is false. When the parameter is absent, the preference stored
		// for the session token decides.
		showTransitions = null != showTransitionComments ? Boolean
				.parseBoolean(showTransitionComments) : DbUtils
				.isUserShowingTransitions(token);
		
		String showModifyEvents = (String) getLocalParam("SHOW_MODIFY_EVENTS");
		showModifications = null != showModifyEvents ? Boolean
				.parseBoolean(showModifyEvents) : DbUtils
				.isUserShowingModifications(token);
		
		String showNotesParam = (String) getLocalParam("SHOW_NOTES");
		showNotes = null != showNotesParam ? Boolean
				.parseBoolean(showNotesParam) : DbUtils
				.isUserShowingNotes(token);
		
		// Only the presence of PREFER_INTERACTIVE matters; its value is ignored.
		return DbUtils.formatLog(formatData, fontTag, modifyFont,
				commentsFont, showTransitions, showModifications, showNotes,
				encoding, getLocalParams().containsKey("PREFER_INTERACTIVE"));
	}
	
	private final int getControlType()
	{
		// The first parameter found decides the type, so order matters. With both CCM_TEXT and
		// CCM_LISTBOX present, the result is 11 and the text path is never taken.
		if(getLocalParam("CCM_LISTBOX") != null)
			return 11;
		if(getLocalParam("CCM_VALUELISTBOX") != null)
			return 71;
		if(getLocalParam("CCM_READONLY") != null)
			return 157;
		if(getLocalParam("CCM_HIDDEN") != null)
			return 201;
		if(getLocalParam("CCM_TOGGLE") != null)
			return 7;
		if(getLocalParam("CCM_E_SIGNATURE") != null)
			return 285;
		if(getLocalParam("CCM_SUBSCRIPTION") != null)
			return 296;
		if(getLocalParam("CCM_RELATION") != null)
			return 199;
		if(getLocalParam("CCM_BUTTON") != null)
			return 9;
		if(getLocalParam("CCM_TEXT") != null)
			return 12;
		if(getLocalParam("CCM_STRING") != null)
			return 6;
		if(getLocalParam("CCM_DATE") != null)
			return 122;
		if(getLocalParam("CCM_USER") != null)
			return 172;
		if(getLocalParam("CCM_NUMBER") != null)
			return 173;
		if(getLocalParam("CCM_LOG") != null)
			return 306;
		if(getLocalParam("CCM_ANNOTATED_TEXT") != null)
			return 336;
		
		return -1;
	}

}
