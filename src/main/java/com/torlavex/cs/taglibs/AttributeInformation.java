/*
 * Custom JSP tags that look up a named attribute in system data and print either its alias or its
 * control type, optionally HTML-encoded. attributeName and requestType are evaluated as EL when
 * the tag starts. An attribute with no definition is logged and produces empty output, and the tag
 * never evaluates its body.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This tag fetches the alias and webtype of an attribute from system data
 */
public class AttributeInformation extends TagSupport 
{
	private static final Logger LOG = Logger.getLogger(AttributeInformation.class);
	private static final long serialVersionUID = 1L;
	private String attributeName;
	private String requestType;
	private boolean escape;

	/**
	 * requestType must match a constant name exactly. Types.valueOf throws
	 * IllegalArgumentException for "alias", and NullPointerException if the attribute is missing.
	 */
	enum Types
	{
		ALIAS, WEBTYPE
	}

	@Override
	public int doStartTag() throws JspException
	{
		evaluateExpressions();

		ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attributeName);
		// An unknown attribute is logged at info level only, and prints an empty string without
		// applying escape.
		if (entry == null)
		{
			LOG.info("AttributeInformation tag library failed to find attribute definition for the requested attribute: '" + attributeName + "'");
			try
			{
				pageContext.getOut().print("");
			}
			catch (IOException e)
			{
				throw new JspTagException(e.getMessage());
			}
			return SKIP_BODY;
		}

		Types types = Types.valueOf(requestType);
		String result = "";

		switch (types)
		{
		case ALIAS:
			result = entry.GetAlias(null);
			break;
		case WEBTYPE:
			try
			{
				// If the data type has no mapping, the NoSuchFieldException is logged and result
				// stays "", which is still printed.
				result = PTUtility.getControlType(entry.GetDataType());
			}
			catch (NoSuchFieldException e)
			{
				LOG.info("The requested attribute '" + attributeName + "'" + " has an unknown webtype");
			}
			break;
		default:
			result = "Unknown type specified for attributeInformation tag.";
		}
		// Escaping applies to whichever value the switch produced.
		if (escape)
		{
			result = StringUtils.encodeString(result, "HTML");
		}
		try
		{
			pageContext.getOut().print(result);
		}
		catch (IOException e)
		{
			throw new JspTagException(e.getMessage());
		}
		return SKIP_BODY;
	}

	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public void setRequestType(String requestType)
	{
		this.requestType = requestType;
	}

	public void setEscape(String escapeValue)
	{
		// Boolean.valueOf gives true only for "true", in any case, so null or "yes" leaves
		// escaping off.
		this.escape = Boolean.valueOf(escapeValue);
	}

	/**
	 * Only these two attributes go through EL. escape is parsed from the literal string its setter
	 * receives.
	 */
	private void evaluateExpressions() throws JspException
	{
		if (attributeName != null)
		{
			attributeName = (String) ExpressionEvaluatorManager.evaluate("attributeName", attributeName, String.class, this, pageContext);
		}
		if (requestType != null)
		{
			requestType = (String) ExpressionEvaluatorManager.evaluate("requestType", requestType, String.class, this, pageContext);
		}
	}
}
