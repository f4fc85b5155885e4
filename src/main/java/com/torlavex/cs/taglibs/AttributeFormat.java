/*
 * A JSP tag that turns one attribute value into display text. The setters only keep the raw tag
 * text; doStartTag evaluates it against the page, looks up the attribute's configuration entry,
 * maps its data type to a base web type and resolves the date format. It then formats the value
 * through AttributeFormatter, encodes it when asked, and either prints the result or stores it in
 * the page attribute named by var. The "{BLANK}" name, an undefined attribute and an unknown data
 * type end the tag early.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.AttributeFormatter;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class AttributeFormat extends TagSupport 
{
	private static final Logger LOG = Logger.getLogger(AttributeFormat.class);
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String encoding;
	private String dateFormat;
	private String nameExpr, valueExpr, encodingExpr, dateFormatExpr; // as set, evaluated again at each use
	private String var;
	private boolean escape;

	@Override
	public int doStartTag() throws JspException
	{
		// This overwrites name, value, encoding and dateFormat from their *Expr fields, so each
		// call works on values evaluated against the current page.
		evaluateExpressions();
		
		// The "{BLANK}" name gives an empty result without reading any configuration, printed or
		// stored in var like a normal result.
		if (name.equals("{BLANK}"))
		{
			if (var == null)
			{
				try
				{
					pageContext.getOut().print("");
				}
				catch (IOException e)
				{
					throw new JspTagException(e.getMessage());
				}
			}
			else
			{
				pageContext.setAttribute(var, "");
			}
			return SKIP_BODY;
		}
		ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(name);
		// An undefined attribute prints nothing and leaves var untouched, so a var set earlier
		// keeps its old value.
		if (entry == null)
		{
			LOG.info("AttributeFormat tag library failed to find attribute definition for the requested attribute: '" + name + "'");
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
		String controlType = "";
		try
		{
			controlType = PTUtility.getControlType(entry.GetDataType());
		}
		catch (NoSuchFieldException e)
		{
			LOG.info("The requested attribute '" + name + "'"+ " has an unknown webtype");
			return SKIP_BODY;
		}

		String baseWebtype = PTUtility.getCRProcessSecurity().getBaseWebType(controlType);
		SystemData systemData = PTUtility.getSystemData();
		String resolvedFormat;
		// Only "SHOW" and "REPORT" are accepted, in any case; anything else, such as "long", fails
		// the tag with the resource message.
		if (dateFormat.equalsIgnoreCase("SHOW"))
		{
			resolvedFormat = systemData.GetShowDateFormat();
		}
		else if (dateFormat.equalsIgnoreCase("REPORT"))
		{
			resolvedFormat = systemData.GetReportsFormat();
		}
		else
		{
			throw new JspTagException(PTUtility.getSystemData().getResourceString("XinvalidDateFormat",dateFormat));
		}

		String noEncodeField = ""; // Set to "CCM_TIMEREPORT" for logs, subscriptions and e-signatures, which must not be escaped.
		String ret = AttributeFormatter.getFormattedValue(baseWebtype, value, encoding, resolvedFormat);
		// Log, subscription and e-signature values are never encoded, even when escape is true.
		if ( baseWebtype.equals("CCM_LOG") || baseWebtype.equals("CCM_SUBSCRIPTION") || baseWebtype.equals("CCM_E_SIGNATURE"))
		{
			noEncodeField = "CCM_TIMEREPORT";
		}
		if (escape && !noEncodeField.equals("CCM_TIMEREPORT") )
		{
			// Encoding uses the evaluated encoding attribute, the same one passed to the
			// formatter.
			ret = StringUtils.encodeString(ret, encoding);
		}
		
		if (var == null)
		{
			try
			{
				pageContext.getOut().print(ret);
			}
			catch (IOException e)
			{
				throw new JspTagException(e.getMessage());
			}
		}
		else
		{
			pageContext.setAttribute(var, ret);
		}
		return SKIP_BODY;
	}

	public void setName(String name)
	{
		this.nameExpr = name;
	}

	public void setValue(String value)
	{
		this.valueExpr = value;
	}

	public void setDateFormat(String dateFormat)
	{
		this.dateFormatExpr = dateFormat;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case; null, "yes" or "1" turn escaping off.
	 */
	public void setEscape(String escapeValue)
	{
		this.escape = Boolean.valueOf(escapeValue);
	}

	/**
	 * var is used as the literal page attribute name and is never evaluated.
	 */
	public void setVar(String var)
	{
		this.var = var;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encodingExpr = encoding;
	}

	/**
	 * A null expression stays null; any other is evaluated through the JSTL expression evaluator
	 * and cast to String.
	 */
	private void evaluateExpressions() throws JspException
	{
		name = nameExpr;
		if (name != null)
		{
			name = (String) ExpressionEvaluatorManager.evaluate("name", name, String.class, this, pageContext);
		}
		value = valueExpr;
		if (value != null)
		{
			value = (String) ExpressionEvaluatorManager.evaluate("value", value, String.class, this, pageContext);
		}
		encoding = encodingExpr;
		if (encoding != null)
		{
			encoding = (String) ExpressionEvaluatorManager.evaluate("encoding", encoding, String.class, this, pageContext);
		}
		dateFormat = dateFormatExpr;
		if (dateFormat != null)
		{
			dateFormat = (String) ExpressionEvaluatorManager.evaluate("dateFormat", dateFormat, String.class, this, pageContext);
		}
	}
}
