package com.torlavex.cs.taglibs;

import com.torlavex.cs.search.SearchIndexInformation;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.DateUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class SearchInfo extends TagSupport
{
	
	enum SearchProperties
	{
		LAST_INDEX_TIME,
		NEXT_INDEX_TIME,
		STATUS,
		CURRENT_DATABASE,
		IS_SEARCH_OWNER,
		SEARCH_OWNER_URL,
		DATABASE_INFO
	}
	
	/** Added to make compiler happy */
    private static final long serialVersionUID = 1L;
    
    /** The search property we are interested in */
    private String value;
    /** The name of the variable, otherwise we output it */
    private String var;
    /** Escape HTML ? */
    private boolean escape;

    /**
     * So search property can be dynamic.
     *
     * @param valueString	The EL expression
     */
    public void setValue(String valueString)
	{
		this.value = valueString;
	}
    
    /**
     * Set if we escape HTML string or not
     *
     * @param escapeValue
     */
    public void setEscape(String escapeValue)
    {
    	escape = Boolean.valueOf(escapeValue);
    }
    
    /**
     * If this is set then we assume the data is meant to go into a
     * variable that scoped by the page.
     *
     * @param var Name of the variable.
     */
    public void setVar(String var)
    {
    	this.var = var;
    }

	/**
	 * Process the start tag
	 */
    public int doStartTag() throws JspException
	{
		// Evaluate in case were using any EL
		evaluateExpressions();
		
		// Get search property
		SearchProperties properties = SearchProperties.valueOf(value);
		
		// Get the search manager
		SearchIndexerThread searchMgr = PTUtility.getSessionTable().getSearchMgr();
		SearchIndexInformation searchIndexInformation = searchMgr.getSearchIndexInformation();
		
		switch (properties)
		{
			case CURRENT_DATABASE:
				handleDataOutput(searchMgr.getCurrentDatabaseBeingIndexed(), true);
				break;
			case LAST_INDEX_TIME:
				long lastIndexCompleteTime = searchIndexInformation.getLastIndexCompleteTime();
				if (lastIndexCompleteTime == 0)
				{
					handleDataOutput(PTUtility.getSystemData().getResourceString("never"), true);
				}
				else
				{
					handleDataOutput(DateUtils.formatDate(new Date(lastIndexCompleteTime), "yyyy/MM/dd HH:mm:ss"), true);
				}
				break;
			case NEXT_INDEX_TIME:
				if (searchMgr.getBusyIndexing())
				{
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchCurrentlyIndexing"), true);
				}
				else
				{
					long nextIndexTime = searchIndexInformation.getNextIndexTime();
					if (nextIndexTime == 0)
					{
						handleDataOutput(PTUtility.getSystemData().getResourceString("notApplicable"), true);
					}
					else
					{
						handleDataOutput(DateUtils.formatDate(new Date(nextIndexTime), "yyyy/MM/dd HH:mm:ss"), true);
					}
				}
				break;
			case STATUS:
				if (searchMgr.getBusyIndexing())
				{
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchBusy"), true);
				}
				else
				{
					handleDataOutput(PTUtility.getSystemData().getResourceString("searchIdle"), true);
				}
				break;
			case DATABASE_INFO:
				handleDataOutput(searchIndexInformation.getAllDatabaseInfos(), false);
				break;
			case IS_SEARCH_OWNER:
				handleDataOutput(searchMgr.isSearchOwner(), false);
				break;
			case SEARCH_OWNER_URL:
				handleDataOutput(searchMgr.getSearchOwnerUrl(), true);
				break;
		}
		
		// All done
		return TagSupport.SKIP_BODY;
	}
    
    private void handleDataOutput(Object data, boolean isString) throws JspTagException
    {
    	// String return values
    	if (isString)
    	{
    		// Escape the data!
    		String text = (String) data;
    		if (escape)
    		{
    			text = StringUtils.encodeString(text, "HTML");
    		}
    		
    		// Output to var or writer?
    		if (var == null)
    		{
    			try
    			{
    				JspWriter out = pageContext.getOut();
	    	        out.print(text);
    			}
    			catch (IOException e)
    			{
    				throw new JspTagException(e.getMessage());
    			}
    		}
    		else
    		{
	    		pageContext.setAttribute(var, text);
    		}
    	}
    	else
    	{
    		// Must set into a var
    		if (var == null)
    		{
    			throw new JspTagException("Non-string return values must specify");
    		}
    		pageContext.setAttribute(var, data);
    	}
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
		// Check if the search property is an expression to be evaluated
		if (value != null)
		{
			value = (String) ExpressionEvaluatorManager.evaluate("value", value, String.class, this, pageContext);
		}
	}
}
