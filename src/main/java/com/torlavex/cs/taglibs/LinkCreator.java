package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/** This taglib allows for the creation of various links */
public class LinkCreator extends TagSupport
{
	/** Preference key for the user report link target */
	private final static String USER_REPORT_LINK = "user_report_link_target";

	/** Valid Link Types */
	enum LinkTypes
	{
		CR_SHOW,
		CR_TRANSITION,
		TASK_SHOW,
		OBJECT_SHOW,
		SOURCE_DOWNLOAD
	}

	/** Link type (generic) */
	private String	 type;
	/** Text for the link */
	private String   text;
	/** CVID String */
	private String   cvid;
	/** Mouse over text */
	private String   mouseOver;
	/** CRID for transition link */
	private String   crid;
	/** CR Report var */
	private String   chosenReport;
	/** Source Download link */
	private String   sourceText;
	/** Database name */
	private String   database;
	/** Query Database */
	private String   fromDBPath;
	/** Whether the CM menu will be plugged */
	private boolean  showCmMenu = true;

	/**
	 * Set the type for the link to be created
	 *
	 * @param type	The link type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Set the text for the link to be created
	 *
	 * @param text	The text
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	public boolean isShowCmMenu()
	{
	    return showCmMenu;
	}

	/**
	 * Set if the CM menu will be plugged.
	 *
	 * @param showCmMenu	True if yes else false
	 */
	public void setShowCmMenu(boolean showCmMenu)
	{
	    this.showCmMenu = showCmMenu;
	}

	/**
	 * Set the CVID for the given link
	 *
	 * @param cvid	The cvid
	 */
	public void setCvid(String cvid)
	{
		this.cvid = cvid;
	}

	/**
	 * Set the CRID for the link (used in transition link)
	 *
	 * @param crid The crid
	 */
	public void setCrid(String crid)
	{
		this.crid = crid;
	}

    /**
     * Set the mouse over text
     *
     * @param mouseOver The mouse over string
     */
    public void setMouseOver(String mouseOver)
    {
        this.mouseOver = mouseOver;
    }

    /**
     * The preselected report (Used in Object Show link)
     *
     * @param chosenReport
     */
    public void setChosenReport(String chosenReport)
    {
        this.chosenReport = chosenReport;
    }

    /**
     * The source text (Used in source download link)
     *
     * @param sourceText
     */
    public void setSourceText(String sourceText)
    {
        this.sourceText = sourceText;
    }

	public void setDatabase(String database)
	{
	    this.database = database;
	}

	public void setFromDBPath(String fromDBPath)
	{
	    this.fromDBPath = fromDBPath;
	}

	/**
	 * Process the start tag
	 */
	public int doStartTag() throws JspException
	{
		// Evaluate in case were using any EL
		evaluateExpressions();

		// Retrieve the User from the request object
		User user = (User)(pageContext.getRequest().getAttribute("user"));

		// find out what type of link to create
		LinkTypes linkType;
		try
		{	
			linkType = LinkTypes.valueOf(type);	
		}
		catch (IllegalArgumentException iae)
		{
			throw new JspTagException(PTUtility.getSystemData().getResourceString("invalidLinkTypeArg", type));
		}
		
		// Based on link type call the appropriate helper object
		String link = "";
		switch(linkType)
		{
			case CR_SHOW:			link = createCRShowLink(user); break;
			case CR_TRANSITION:		link = createTransitionShowLink(user); break;
			case TASK_SHOW:			link = createTaskShowLink(user); break;
			case OBJECT_SHOW:		link = createObjectShowLink(user); break;
			case SOURCE_DOWNLOAD:	link = createObjectSrcDownloadLink(user); break;
		}
		try
        {
        	JspWriter out = pageContext.getOut();
            out.print(link);

            return SKIP_BODY;
        }
        catch (IOException e)
        {
        	throw new JspException(e);
        }
	}

	/**
	 * Create the link to the CR transition view.
	 *
	 * @param	user The User making the request
	 * @return	The appropriate string
	 */
	private String createTransitionShowLink(User user)
    {
		String target;
		if (getUserReportLink(user).equals("false"))
		{
			target = "' + (top == self ? '_self' : '"+escapeJsString(cvid)+"') +'";
		}
		else
		{
			target = escapeJsString(cvid);
		}

		// Create the URL
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(PTUtility.getPTweb());
		urlBuilder.append("?");
		urlBuilder.append("ACTION_FLAG");
        	urlBuilder.append("=");
        	urlBuilder.append("frameset_form");
        	urlBuilder.append("&");
        	urlBuilder.append("TEMPLATE_FLAG");
        	urlBuilder.append("=");
        	urlBuilder.append("ProblemTransitionView");
        	urlBuilder.append("&");
        	urlBuilder.append("token");
        	urlBuilder.append("=");
        	urlBuilder.append(user.getToken());
        	urlBuilder.append("&");
        	urlBuilder.append("role");
        	urlBuilder.append("=");
        	urlBuilder.append(PTUtility.urlEscape(user.getRole()));
        	urlBuilder.append("&");
        	urlBuilder.append("problem_number");
        	urlBuilder.append("=");
        	urlBuilder.append(PTUtility.urlEscape(crid));
        	urlBuilder.append("&");
        	urlBuilder.append("crstatus");
        	urlBuilder.append("=");
        	urlBuilder.append(PTUtility.urlEscape(text));

		// Create the entire link
        	StringBuilder linkBuilder = new StringBuilder();
        	String url = urlBuilder.toString();

		// form the link
		linkBuilder.append("<a ");
		linkBuilder.append("href=\"");
		linkBuilder.append(url);
		linkBuilder.append("\" ");
		linkBuilder.append("onclick=\"window.open('");
		linkBuilder.append(url);
		linkBuilder.append("', '");
		linkBuilder.append(target);
		linkBuilder.append("', '");
		linkBuilder.append(PTUtility.getSystemData().GetUserWindowOptions());
		linkBuilder.append("'); return false;\" ");

		// Add mouseover to the link if necessary
		if (mouseOver != null)
		{
			linkBuilder.append("title=\"").append(encodeHtml(mouseOver)).append("\"");
		}
		linkBuilder.append(">");
		linkBuilder.append(encodeHtml(text));
		linkBuilder.append("</a>");
	
		// Return the value
		return linkBuilder.toString();
    }

    /**
     * Create the link to the CR show form.
	 *
	 * @param	user The User making the request
	 * @return	The appropriate string
	 */
	private String createCRShowLink(User user)
    {
	    String target;
		if (getUserReportLink(user).equals("false"))
		{
			target = "' + (top == self ? '_self' : '"+escapeJsString(cvid)+"') +'";
		}
		else
		{
			target = escapeJsString(cvid);
		}

	    // Create the URL
	    String url;
		if (database != null && database.length() > 0)
		{
			url = LinkGenerator.buildCrShowFormUrl(text,
												   user.getRole(),
												   database);
		}
		else
		{
			url = LinkGenerator.buildCrShowFormUrlWithToken(text,
															user.getRole(),
															user.getToken());
		}

		// Create the entire link
	    StringBuilder linkBuilder = new StringBuilder();

		// form the link
		linkBuilder.append("<a ");
		linkBuilder.append("href=\"");
		linkBuilder.append(url);
		linkBuilder.append("\" ");
		linkBuilder.append("onclick=\"window.open('");
		linkBuilder.append(url);
		linkBuilder.append("', '");
		linkBuilder.append(target);
		linkBuilder.append("', '");
		linkBuilder.append(PTUtility.getSystemData().GetUserWindowOptions());
		linkBuilder.append("'); return false;\" ");

		// Add mouseover to the link if necessary
		if (mouseOver != null)
		{
			linkBuilder.append("title=\"").append(encodeHtml(mouseOver)).append("\"");
		}
		linkBuilder.append(">");
		linkBuilder.append(encodeHtml(text));
		linkBuilder.append("</a>");

		// Return the value
		return linkBuilder.toString();
    }

    /**
	 * Create the link to the task show form.
	 *
	 * @param	user The User making the request
	 * @return	The appropriate string
	 */
	private String createTaskShowLink(User user)
    {
	    String target;
		if (getUserReportLink(user).equals("false"))
		{
			target = "' + (top == self ? '_self' : '"+escapeJsString(cvid)+"') +'";
		}
		else
		{
			target = escapeJsString(cvid);
		}

	    // Create the URL
	    String url;
		if (database != null && database.length() > 0)
		{
			url = LinkGenerator.buildTaskShowFormUrl(text,
												     user.getRole(),
												     database,
												     fromDBPath);
		}
		else
		{
			url = LinkGenerator.buildTaskShowFormUrlWithToken(text,
															  user.getRole(),
															  user.getToken(),
															  fromDBPath);
		}

		// Create the entire link
	    StringBuilder linkBuilder = new StringBuilder();

		// form the link
		linkBuilder.append("<a ");
		linkBuilder.append("href=\"");
		linkBuilder.append(url);
		linkBuilder.append("\" ");
		linkBuilder.append("onclick=\"window.open('");
		linkBuilder.append(url);
		linkBuilder.append("', '");
		linkBuilder.append(target);
		linkBuilder.append("', '");
		linkBuilder.append(PTUtility.getSystemData().GetUserWindowOptions());
		linkBuilder.append("'); return false;\" ");

		// Add mouseover to the link if necessary
		if (mouseOver != null)
		{
			linkBuilder.append("title=\"").append(encodeHtml(mouseOver)).append("\"");
		}
		linkBuilder.append(">");
		linkBuilder.append(encodeHtml(text));
		linkBuilder.append("</a>");

		// Append the Change Manager link if necessary
		linkBuilder.append(createCSCMLink(user, false));

		// Return the value
		return linkBuilder.toString();
    }

	/**
	 * Create the link to the object report.
	 *
	 * @param	user The User making the request
	 * @return	The appropriate string
	 */
	private String createObjectShowLink(User user)
    {
		String target;
		if (getUserReportLink(user).equals("false"))
		{
			target = "' + (top == self ? '_self' : '"+escapeJsString(cvid)+"') +'";
		}
		else
		{
			target = escapeJsString(cvid);
		}

		// Create the URL
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(PTUtility.getPTaction());
		urlBuilder.append("?");
		urlBuilder.append("ACTION_FLAG");
		urlBuilder.append("=");
		urlBuilder.append("objectreport");
		if (database != null && database.length() > 0)
		{
			urlBuilder.append("&");
			urlBuilder.append("database");
			urlBuilder.append("=");
			urlBuilder.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
		}
		else
		{
			urlBuilder.append("&");
			urlBuilder.append("token");
			urlBuilder.append("=");
			urlBuilder.append(user.getToken());
		}
		urlBuilder.append("&");
		urlBuilder.append("role");
		urlBuilder.append("=");
		urlBuilder.append(PTUtility.urlEscape(user.getRole()));
		urlBuilder.append("&");
		urlBuilder.append("cvid");
		urlBuilder.append("=");
		urlBuilder.append(PTUtility.urlEscape(cvid));
		urlBuilder.append("&");
		urlBuilder.append("REPORT_TITLE");
		urlBuilder.append("=");
		urlBuilder.append(PTUtility.urlEscape(PTUtility.getSystemData().getResourceString("lbl00208")));
		urlBuilder.append("&");
		urlBuilder.append("CHOSEN_REPORT");
		urlBuilder.append("=");
		urlBuilder.append(PTUtility.urlEscape(chosenReport));
		if (fromDBPath != null)
		{
			urlBuilder.append("&");
			urlBuilder.append("QUERY_DBS");
			urlBuilder.append("=");
			urlBuilder.append(PTUtility.urlEscape(StringUtils.convertChar(fromDBPath, "\\\\", "|")));
		}

		// Create the entire link
		StringBuilder linkBuilder = new StringBuilder();
		String url = urlBuilder.toString();

		// form the link
		linkBuilder.append("<a ");
		linkBuilder.append("href=\"");
		linkBuilder.append(url);
		linkBuilder.append("\" ");
		linkBuilder.append("onclick=\"window.open('");
		linkBuilder.append(url);
		linkBuilder.append("', '");
		linkBuilder.append(target);
		linkBuilder.append("', '");
		linkBuilder.append(PTUtility.getSystemData().GetUserWindowOptions());
		linkBuilder.append("'); return false;\" ");

		// Add mouseover to the link if necessary
		if (mouseOver != null)
		{
			linkBuilder.append("title=\"").append(encodeHtml(mouseOver)).append("\"");
		}
		linkBuilder.append(">");
		linkBuilder.append(encodeHtml(text));
		linkBuilder.append("</a>");

		// Append the Change Manager link if necessary
		linkBuilder.append(createCSCMLink(user, true));

		// Return the value
		return linkBuilder.toString();
    }

	/**
	 * Create the link to download the object source.
	 *
	 * @param	user The User making the request
	 * @return	The appropriate string
	 */
	private String createObjectSrcDownloadLink(User user)
    {
		// Create the URL
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(PTUtility.getPTweb());
		urlBuilder.append("?");
		urlBuilder.append("ACTION_FLAG");
        	urlBuilder.append("=");
        	urlBuilder.append("object_show_form");
        	urlBuilder.append("&");
        	urlBuilder.append("TEMPLATE_FLAG");
        	urlBuilder.append("=");
        	urlBuilder.append("DownloadObject");
        	urlBuilder.append("&");
        	urlBuilder.append("RELATION_NAME");
        	urlBuilder.append("=");
        	urlBuilder.append("attachment");
        	urlBuilder.append("&");
        	urlBuilder.append("token");
        	urlBuilder.append("=");
        	urlBuilder.append(user.getToken());
        	urlBuilder.append("&");
        	urlBuilder.append("role");
        	urlBuilder.append("=");
        	urlBuilder.append(PTUtility.urlEscape(user.getRole()));
        	urlBuilder.append("&");
        	urlBuilder.append("cvid");
        	urlBuilder.append("=");
        	urlBuilder.append(PTUtility.urlEscape(cvid));
        	if (fromDBPath != null)
        	{
        	    urlBuilder.append("&");
        	    urlBuilder.append("from_db_path");
        	    urlBuilder.append("=");
        	    urlBuilder.append(PTUtility.urlEscape(StringUtils.convertChar(fromDBPath, "\\\\", "|")));
        	}

		// Create the entire link
        	StringBuilder linkBuilder = new StringBuilder();
        	String url = urlBuilder.toString();

		// form the link
        	linkBuilder.append("<a ");
		linkBuilder.append("href=\"");
		linkBuilder.append(url);
		linkBuilder.append("\" ");
		linkBuilder.append("onclick=\"window.open('");
		linkBuilder.append(url);
		linkBuilder.append("', '");
		linkBuilder.append("related_obj");
		linkBuilder.append("', '");
		linkBuilder.append(PTUtility.getSystemData().GetUserWindowOptions());
		linkBuilder.append("'); return false;\" ");

		// Add mouseover to the link if necessary
		if (mouseOver != null)
		{
			linkBuilder.append("title=\"").append(encodeHtml(mouseOver)).append("\"");
		}
		linkBuilder.append(">");
		linkBuilder.append(encodeHtml(sourceText));
		linkBuilder.append("</a>");

		// Return the value
		return linkBuilder.toString();
    }

	/**
	 * Encode a plain text value for output in HTML content or attributes.
	 *
	 * @param value	The text to encode
	 * @return		The encoded text, or null if value is null
	 */
	private static String encodeHtml(String value)
	{
		return (value == null) ? null : StringUtils.encodeString(value, "HTML");
	}

	/**
	 * Escape a value for use inside a quoted JavaScript string literal
	 * that is itself placed in an HTML attribute.
	 *
	 * @param value	The value to escape
	 * @return		The escaped value, or null if value is null
	 */
	private static String escapeJsString(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ' ')
			{
				builder.append(c);
			}
			else
			{
				builder.append(String.format("\\u%04x", (int) c));
			}
		}
		return builder.toString();
	}

	/**
	 * Retrieve the user specified user report link target.
	 *
	 * @param user
	 * @return
	 */
	private String getUserReportLink(User user)
	{
		// Need to get the user report link
		Hashtable ldapPreferences = new Hashtable();
		ldapPreferences.put(USER_REPORT_LINK, "");
	
		// DO we have a valid setting?
		if (!UserPreferenceMgr.getUserLdapInfoCached(user.getUserName(), user.getToken(), ldapPreferences))
		{
			return "false";
		}
					
		// Return the value
		return (String) ldapPreferences.get(USER_REPORT_LINK);
	}

	/**
	 * Create the Change Manager menu
	 *
	 * @param user		The user obj
	 * @param isObject	Is this CM Menu for object manipulation
	 * @return			The string which contains menu or empty string if CM not applicable
	 */
	private String createCSCMLink(User user, boolean isObject)
	{
		StringBuilder builder = new StringBuilder();
		String database = user.getDatabase();
		String contextDatabase = user.getContextDatabase();
		
		// Check that Applet can be displayed for this user
		if (PTUtility.canDisplayApplet(user) && showCmMenu)
		{
			builder.append("<A HREF='' ONCLICK='return false' ONMOUSEOVER='DropDownMenu(this, event,");
			if (isObject)
			{
				builder.append("objectMenu,");
			}
			else
			{
				builder.append("taskMenu,");
			}
			
			// Now add the rest of the parameters
			String escapedDatabase = database.replaceAll("\\\\", "\\\\\\\\");
			builder.append("\"" + escapedDatabase + "\",");
			builder.append("\"" + escapeJsString(cvid) + "\",");
			builder.append("\"" + contextDatabase.replaceAll("\\\\", "\\\\\\\\") + "\"");
			builder.append(")' ONMOUSEOUT='DelayHideMenu()'> <IMG SRC='");
			builder.append(PTUtility.getPTImages() + "integrationMenu.gif' BORDER=0 VALIGN=middle></A>");
		}
		
		// All done
		return builder.toString();
	}
	
	/**
     * Evaluates the expressions contained within the attributes of the tag.
     * This is important because often a properties value will contain an
     * expression that needs to be evaluated.  The best way to find out if an
     * attribute (that can be of the type <code>String</code>) has an
     * expression associated with it, is to evaluate it.  The
     * <code>ExpressionEvaluatorManager</code> properly handles this for us
     * by evaluating the expression in the context of the tag.
     *
     * @exception JspException thrown by
     *                         <code>ExpressionEvaluatorManager.evaluate</code>
     */
    private void evaluateExpressions() throws JspException
    {
        if (text != null)
        {
        	text = (String) ExpressionEvaluatorManager.evaluate("text", text, String.class, this, pageContext);
        }
        if (cvid != null)
        {
        	cvid = (String) ExpressionEvaluatorManager.evaluate("cvid", cvid, String.class, this, pageContext);
        }
        if (crid != null)
        {
        	crid = (String) ExpressionEvaluatorManager.evaluate("crid", crid, String.class, this, pageContext);
        }
        if (mouseOver != null)
        {
        	mouseOver = (String) ExpressionEvaluatorManager.evaluate("mouseOver", mouseOver, String.class, this, pageContext);
        }
        if (chosenReport != null)
        {
            chosenReport = (String) ExpressionEvaluatorManager.evaluate("choosenReport", chosenReport, String.class, this, pageContext);
        }
        if (sourceText != null)
        {
            sourceText = (String) ExpressionEvaluatorManager.evaluate("sourceText", sourceText, String.class, this, pageContext);
        }
        if (database != null)
        {
            database = (String) ExpressionEvaluatorManager.evaluate("database", database, String.class, this, pageContext);
        }
        if (fromDBPath != null)
        {
            fromDBPath = (String) ExpressionEvaluatorManager.evaluate("fromDBPath", fromDBPath, String.class, this, pageContext);
        }
    }
}
