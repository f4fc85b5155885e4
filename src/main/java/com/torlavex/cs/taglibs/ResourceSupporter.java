package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.StringBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ResourceSupporter extends BodyTagSupport
{
	/** Added to make compiler happy */
	private static final long serialVersionUID = 1L;

	/** The key to the resource string */
    protected String keyName;

    /** The bundle the resource resides in */
    protected String bundleName;

    /** List of parameters to apply to the resource string */
    private List params = new ArrayList();

    /** Whether keyName was taken from the tag body rather than set explicitly */
    private boolean keyFromBody;

    /**
     * Add a parameter.
     *
     * @param param The parameter to add.
     */
    public void addParam(Object param)
    {
    	params.add(param);
    }

    /**
     * We override this method to guarantee that the parameter list is
     * cleared and not used for multiple strings.
     */
    @Override
    public int doStartTag() throws JspException
    {
    	// Keep processing the body
	    params.clear();
	    if (keyFromBody)
	    {
	        keyName = null;
	        keyFromBody = false;
	    }
	    return BodyTagSupport.EVAL_BODY_BUFFERED;
    }

    /**
     * Output the resource string.
     */
    public int doEndTag() throws JspException
    {
    	// If keyName has been explicitly set, then don't trim tag body, if any.
    	if (keyName == null &&
		    bodyContent != null &&
   		    bodyContent.getString() != null)
    	{
   		    keyName = bodyContent.getString().trim();
   		    keyFromBody = true;
    	}

    	// Must have a key name
    	if (keyName == null || keyName.equals(""))
    	{
    		try
        	{
        		JspWriter out = pageContext.getOut();
        		out.print("Missing resource string key.");
        	}
        	catch (IOException e)
        	{
        		throw new JspTagException(e.getMessage());
        	}
        	return BodyTagSupport.EVAL_PAGE;
    	}

    	// Get the resource string
    	String resourceString;
    	if (bundleName == null)
        {
    		resourceString = (params.size() == 0)?
    						 StringBundle.getDefault().getResourceString(keyName):
                             StringBundle.getDefault().getResourceString(keyName, params.toArray());
        }
        else
        {
        	resourceString = (params.size() == 0)?
        					  StringBundle.forName(bundleName).getResourceString(keyName):
        					  StringBundle.forName(bundleName).getResourceString(keyName, params.toArray());
        }

        try
        {
        	JspWriter out = pageContext.getOut();
            out.print(resourceString);
        }
        catch (IOException e)
        {
        	throw new JspTagException(e.getMessage());
        }

        return BodyTagSupport.EVAL_PAGE;
    }
}
