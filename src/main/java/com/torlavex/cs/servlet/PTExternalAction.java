/*
 * Handles external requests: reads ACTION_FLAG, runs RemoteSubmit for the remote-submit action
 * type, and sends either its result or an error template. doGet and doPost both call
 * initializeRequest and then PerformAction. On any Throwable they log it and send a PTFailed
 * reply. Inside PerformAction, errors are collected in a PTError. A second switch on its error
 * code then chooses between the result text and LoadRemoteErrorTemplate. TEMPLATE_FLAG is passed
 * through to whichever template is loaded.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PTExternalAction extends PTactionBase 
{
	static final Logger log = Logger.getLogger(PTExternalAction.class);
	
	private static final long serialVersionUID = 7009746491246423912L;
    /**
     * Invoke the servlet
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
    {   
        try 
        {
        	// initializeRequest runs before PerformAction for both GET and POST, so the two entry
        	// points behave the same.
        	initializeRequest(request);
            PerformAction(request, response);
        } 
        catch(Throwable e) 
        {
        	PTUtility.printMemoryUsage("PTExternalAction");
        	log.error("PTExternalAction: Throwable Exception: ", e);
        	super.sendResponse(response, PTFailed("Fatal Torlavex Change servlet error"));
        }
    }

    /**
     * Invoke the servlet
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
    {   
        try 
        {
        	initializeRequest(request);
            PerformAction(request, response);
        } 
        catch(Throwable e) 
        {
        	PTUtility.printMemoryUsage("PTExternalAction");
        	log.error("PTExternalAction: Throwable Exception: ", e);
        	super.sendResponse(response, PTFailed("Fatal Torlavex Change servlet error"));
        }
    }

    /**
     * Perform the requested action
     */
    public void PerformAction(HttpServletRequest request, HttpServletResponse response)
        throws IOException 
    {
    	PTUtility.printMemoryUsage("PTExternalAction");
        RequestParameters t_requestParams = null;
        try
        {
        	t_requestParams = getRequestParameters(request,response,true, false, false, -1);
        }
        catch(Exception e)
        {
           // An error message has already been delivered
           return;
        }
        String retval = null;
        PTError rc = new PTError();
        // ACTION_FLAG selects the action. TEMPLATE_FLAG is only forwarded to the template loaders
        // and may be null.
        String actionFlag = t_requestParams.getParameter("ACTION_FLAG"); 
        String tplFlag = t_requestParams.getParameter("TEMPLATE_FLAG");
        // A missing flag gets a status error page built from the java0228 resource string, the
        // same text used for unknown actions below.
        if(actionFlag == null)
        {
        	super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0228"), tplFlag, null, null, null, rc, "false"));
            return;
        }
        // getActionType turns the flag string into an int. Only 86 is handled here; every other
        // value becomes a general error.
        switch(PTUtility.getActionType(actionFlag))
        {
	        case 86: // remote submit
	        	try
	        	{
	        		// RemoteSubmit can add to rc itself. A thrown exception is logged only at info
	        		// level and converted into a general error with the java0228 message.
	        		retval = RemoteSubmit(t_requestParams, rc);
	        	}
	        	catch (Exception e)
	        	{
	        		log.info("PTExternalAction: RemoteSubmit: " + e.getMessage());
	        		rc.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
	        		rc.setGeneralError();
	        	}
	        	break;
	        default:
	        	rc.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
            	rc.setGeneralError();
	        	break;
        }
        
        // Error code 0 means nothing was recorded in rc. Even then, a null or empty result from
        // RemoteSubmit is answered with the "Failed to Load the Template" error page.
        switch(rc.getErrorCode())
        { 
           case 0: // success
              if((retval != null) && (retval.length() > 0))
                 super.sendResponse(response, retval);
              else
            	  super.sendResponse(response, LoadRemoteErrorTemplate("Failed to Load the Template", tplFlag, rc));
              break;
           default:
        	   String error = null;
        	   // In debug mode the client sees every collected message; otherwise only the first
        	   // one.
        	   if(PTUtility.getDebug()) {
        		   error=rc.getMessage();
        	   }
        	   else {
        		   error=rc.getFirstMessage();
        	   }
              super.sendResponse(response, LoadRemoteErrorTemplate(error, tplFlag, rc));
              break;
        }          
    }
}
