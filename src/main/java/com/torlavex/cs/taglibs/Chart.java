/*
 * Custom JSP tag that draws a chart for the current user. It reads the "user" and "dataset"
 * request attributes, resolves the user's token to UserInfo through CcmApi, and builds a
 * ChartProvider from the title, height and width. The chart type chooses which provider method
 * renders the dataset, and the result is printed. Attribute EL is evaluated first, so every later
 * step uses the evaluated strings. A missing user or dataset, or a user that cannot be resolved,
 * aborts with a JspException before anything is written.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This tag renders a chart from the dataset stored in the servlet request.
 */
public class Chart extends TagSupport
{
	private static final long serialVersionUID = 1L;

	enum ChartTypes
	{
		HBarChart, VBarChart, LineChart, PieChart
	}

	private ChartDataset<String, Number> dataset;
	private String width;
	private String height;
	private String type;
	private String title;
	private String attribute;
	private User user;

	/**
	 * Renders a pie/bar/line chart from the "dataset" request attribute for the user in the "user" request attribute.
	 */
	@Override
	public int doStartTag() throws JspException
	{
		evaluateExpressions();

		user = (User) pageContext.getRequest().getAttribute("user");
		if (null == user)
			throw new JspException("user attribute must be defined in the servlet request to use this library.");

		UserInfo userInfo;
		try
		{
			// Any failure here, including a bad token, becomes a generic JspException, and the
			// original cause is dropped.
			userInfo = new CcmApi().GetActiveUserInfo(user.getToken());
		}
		catch (Exception e)
		{
			throw new JspException("Unable to validate user");
		}

		// The cast is unchecked, so the dataset's key and value types are not verified at runtime.
		dataset = (ChartDataset<String, Number>) pageContext.getRequest().getAttribute("dataset");
		if (null == dataset)
			throw new JspException("dataset attribute must be defined in the servlet request to use this library.");

		// Create chart
		ChartProvider chartProvider = new ChartProvider(userInfo, title, Integer.parseInt(height), Integer.parseInt(width));
		// The provider above needs height and width as plain integer strings. "300" works, but
		// "300px" or a missing attribute throws NumberFormatException.
		String chart;

		// The name is case-sensitive: "PieChart" is accepted, while "piechart" throws
		// IllegalArgumentException.
		ChartTypes types = ChartTypes.valueOf(type);
		switch (types)
		{
		case VBarChart:
			chart = chartProvider.createBarChart(dataset, false, false);
			break;
		case HBarChart:
			// The first flag is the only difference between the vertical and horizontal bar cases:
			// false for VBarChart, true here.
			chart = chartProvider.createBarChart(dataset, true, false);
			break;
		case PieChart:
			chart = chartProvider.createPieChart(dataset);
			break;
		case LineChart:
			chart = chartProvider.createLineChart(dataset, false);
			break;
		default:
			chart = "Invalid chart type!";
			break;
		}

		try
		{
			pageContext.getOut().print(chart);
		}
		catch (IOException e)
		{
			throw new JspTagException(e.getMessage());
		}
		return SKIP_BODY;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setAttribute(String attribute)
	{
		this.attribute = attribute;
	}

	/**
	 * Each attribute that was set is replaced by its evaluated string. Attributes that were never
	 * set stay null.
	 */
	private void evaluateExpressions() throws JspException
	{
		if (width != null)
			width = (String) ExpressionEvaluatorManager.evaluate("width", width, String.class, this, pageContext);
		if (height != null)
			height = (String) ExpressionEvaluatorManager.evaluate("height", height, String.class, this, pageContext);
		if (type != null)
			type = (String) ExpressionEvaluatorManager.evaluate("type", type, String.class, this, pageContext);
		if (title != null)
			title = (String) ExpressionEvaluatorManager.evaluate("title", title, String.class, this, pageContext);
		if (attribute != null)
			attribute = (String) ExpressionEvaluatorManager.evaluate("attribute", attribute, String.class, this, pageContext);
	}
}
