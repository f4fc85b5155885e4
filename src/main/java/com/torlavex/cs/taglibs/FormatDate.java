/*
 * Custom JSP tag that formats a time with one of four date patterns from system data. The pattern
 * is chosen by the formatType name, and the time is either the current time or a millisecond value
 * passed to the tag. The formatted string is printed and the body is skipped.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This tag formats the given time in milliseconds, or the current time, with one of the configured date formats
 */
public class FormatDate extends TagSupport
{
	private static final long serialVersionUID = 1L;
	private boolean useCurrentTime;
	private String dateValue;
	private String formatType;

	enum DateFormats
	{
		SUBMIT_DATE_FORMAT, SHOW_DATE_FORMAT, QUERY_DATE_FORMAT, REPORTS_DATE_FORMAT
	}

	@Override
	public int doStartTag() throws JspException
	{
		evaluateExpressions();
		String pattern;

		// formatType is not EL-evaluated and must match a constant name exactly. Otherwise valueOf
		// throws before anything is printed.
		DateFormats formats = DateFormats.valueOf(formatType);
		switch (formats)
		{
		case SUBMIT_DATE_FORMAT:
			pattern = PTUtility.getSystemData().GetSubmitDateFormat();
			break;
		case SHOW_DATE_FORMAT:
			pattern = PTUtility.getSystemData().GetShowDateFormat();
			break;
		case QUERY_DATE_FORMAT:
			pattern = PTUtility.getSystemData().GetQueryDateFormat();
			break;
		case REPORTS_DATE_FORMAT:
			pattern = PTUtility.getSystemData().GetReportsFormat();
			break;
		default:
			pattern = PTUtility.getSystemData().GetShowDateFormat();
			break;
		}

		String res = "";
		// When useCurrentTime is true the value attribute is ignored.
		if (useCurrentTime)
		{
			CsDateFormat format = new CsDateFormat(pattern);
			res = format.format(new Date());
		}
		else
		{
			CsDateFormat format = new CsDateFormat(pattern);
			// dateValue must be decimal milliseconds since the epoch, for example "86400000" is
			// one day after it. A null or non-numeric value throws NumberFormatException.
			res = format.format(new Date(Long.parseLong(dateValue)));
		}
		try
		{
			pageContext.getOut().print(res);
		}
		catch (IOException e)
		{
			throw new JspTagException(e.getMessage());
		}
		return SKIP_BODY;
	}

	public void setFormatType(String formatType)
	{
		this.formatType = formatType;
	}

	public void setUseCurrentTime(String useCurrentTimeValue)
	{
		// Only "true", in any case, turns this on. A missing or other value means the value
		// attribute is used.
		this.useCurrentTime = Boolean.valueOf(useCurrentTimeValue);
	}

	/**
	 * The JSP attribute is value, while the EL evaluation below reports it under the name
	 * dateValue.
	 */
	public void setValue(String dateValue)
	{
		this.dateValue = dateValue;
	}

	private void evaluateExpressions() throws JspException
	{
		if (dateValue != null)
		{
			dateValue = (String) ExpressionEvaluatorManager.evaluate("dateValue", dateValue, String.class, this, pageContext);
		}
	}
}
