/*
 * Serves template-based HTML forms as a servlet. doGet and doPost both call initializeRequest and
 * then PerformAction, which turns the ACTION_FLAG parameter into an integer action type and
 * dispatches to one handler per type. Each handler fills a Hashtable of template parameters, most
 * of them after checking the role and token and resolving the user through CcmApi, and passes it
 * with a template file chosen by TEMPLATE_FLAG and role to loadTemplate to produce the page. One
 * PTError per request is threaded through handler, loadTemplate and the existence helpers; a
 * handler signals failure by setting it and returning null, and PerformAction then renders the
 * BlockStatus error template. BufferedAdminForm instead writes its own reply by streaming a
 * template rendered into a temporary file.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.bulk.BulkModifyUtils;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.process.CrProcessMerger;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import com.torlavex.cs.process.trigger.TriggerStoppedTransitionException;
import com.torlavex.cs.report.KeywordLexer;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.CrNotReadableException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.scripting.TaskNotWritableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Every reply goes out through the inherited sendResponse, either as a rendered page or as a
 * PTFailed message.
 */
public class PTweb extends ServletBase
{
	private static final long serialVersionUID = 6938136718855998895L;
	/**
	 * Static, so the static helpers reportFilePath callers and firePreTransitionTriggers log
	 * through the same logger; the parameter dump in loadTemplate only runs when its debug level
	 * is enabled.
	 */
	static final Logger log = Logger.getLogger(PTweb.class);
	
    /***********************************************************
    *   This is the initial entry point for a client connection 
    *   via the GET method.
    ************************************************************/
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// initializeRequest runs before PerformAction, and PerformAction sends the reply itself,
    	// so this method only adds the last-resort handling for whatever escapes it.
    	try
    	{
    		initializeRequest(request);
        	PerformAction(request, response);
    	}
    	catch (SocketException e)
		{
			// A SocketException is treated as a client connection that has gone away: it is logged
			// at info with the user request parameter and no reply is attempted.
			printBrokenSocketMessage(e, request.getParameter("user"));
		}
		catch (Throwable t) 
		{
			// Any other failure, including a MissingRequiredFieldException thrown by
			// handlePlaceholderForm through PerformAction, is logged with memory usage and
			// answered with a PTFailed page built from unexpectedErrorX and the throwable's
			// message.
			PTUtility.printMemoryUsage("PTweb");
			log.error("PTweb: Throwable Exception: ", t);
			super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("unexpectedErrorX", t.getMessage())));
		}
    }
    
	/**
	 * Logs at info rather than error. A null exception message is replaced by "No details.", and
	 * the user name appears only when the user parameter was sent, e.g. user "u1" with "Connection
	 * reset" logs both inside the text.
	 */
	private void printBrokenSocketMessage(IOException e, String user)
	{
		String detailsStr = e.getMessage() == null ? "No details." : e.getMessage();
		log.info(user == null 
    			? "Unable to return the requested web page. The user likely closed his or her browser. (" + detailsStr + ")"
    			: "Unable to return the requested web page. The user '" + user + "' likely closed his or her browser. (" + detailsStr + ")");
	}


	/***********************************************************
    *   This is the initial entry point for a client connection 
    *   via the POST method.
    ************************************************************/
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	// Same sequence and error handling as doGet, so a form may be posted or fetched and takes
    	// the identical path through PerformAction.
    	try
    	{
    		initializeRequest(request);
        	PerformAction(request, response);    		
    	}
    	catch (SocketException e)
		{
    		printBrokenSocketMessage(e, request.getParameter("user"));
		}
		catch (Throwable t) 
		{
			PTUtility.printMemoryUsage("PTweb");
			log.error("PTweb: Throwable Exception: ", t);
			super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("unexpectedErrorX", t.getMessage())));
		}
    }

   /****************************************************************
    * Process Command.  Parameters can be defined via both the
    * GET and POST method.  This method will indirect to a Form
    * Processing Manager (Acceptance Screen, Query Screen) before
    * ending. 
    *****************************************************************/
    public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException, MissingRequiredFieldException
    {
        // Starts empty; the dispatched handler replaces it with a page or null, and a null or
        // empty result with no error recorded is turned into the java0069 error page further down.
        String RESULT_HTML = "";
        PTError ptError;
        PTUtility.printMemoryUsage("PTweb");
    	RequestParameters requestParameters = null;
        try
        {
            // If building the request parameters throws, the method returns here and writes
            // nothing itself.
            requestParameters = getRequestParameters(request, response, false, false, false, RequestParameters.NOT_CSAPI_MODE);
        }
        catch (Exception ex)
        {
            return;
        }

        // One PTError per request: handlers, loadTemplate and the existence helpers record into
        // it, and its error code after dispatch decides between sending the page and sending the
        // error template.
        ptError = new PTError();

        String SESSION_TOKEN = requestParameters.getParameter("token");
        String SESSION_ROLE = requestParameters.getParameter("role");
        String ACTION_FLAG = requestParameters.getParameter("ACTION_FLAG");
        String TEMPLATE_FLAG = requestParameters.getParameter("TEMPLATE_FLAG");

        String localizedString = "";

        // Both ACTION_FLAG and TEMPLATE_FLAG must be present; with either missing the else branch
        // renders java0228, so handlers reached through this switch can rely on TEMPLATE_FLAG
        // being non-null.
        if(ACTION_FLAG != null && TEMPLATE_FLAG != null)
        {
        	// Types 85 (RemoteForm) and 49 (FramesetForm) are the only ones served without a
        	// token; any other type, for example 46, arriving without a token parameter is
        	// answered with the java0353 failure page before any handler runs.
        	int actionType = PTUtility.getActionType(ACTION_FLAG);
            if (actionType != 85
							&& actionType != 49
							&& SESSION_TOKEN == null)
            {
            	///////// Fail to process command. This is not a valid session.
                localizedString = PTUtility.getSystemData().getResourceString("java0353");
                super.sendResponse(response, PTFailed(localizedString));
                return;
            }
        	
           // Paired codes such as 45 and 75, 47 and 76, or 48 and 77 share one handler, which
           // reads the action type again to choose between a template named directly and one
           // chosen by an attribute value. Codes with no case fall to AnonymousForm.
           switch (actionType)
           {
                case 45:
                case 75:
                     // The cookie receives user, database, role and token from this request before
                     // the show is built; the task show cases below do the same, while the object
                     // show cases do not.
                     new CookieMgr(request, response).updateCookie(requestParameters.getParameter("user"),
                             requestParameters.getParameter("database"), SESSION_ROLE, SESSION_TOKEN);
                     RESULT_HTML = ProblemShowForm(requestParameters, ptError);
                     break;

                case 46:
                     RESULT_HTML = ProblemSubmitForm(requestParameters, ptError);
                     break;

                case 47:
                case 76:
                     new CookieMgr(request, response).updateCookie(requestParameters.getParameter("user"),
                             requestParameters.getParameter("database"), SESSION_ROLE, SESSION_TOKEN);
                     RESULT_HTML = TaskShowForm(requestParameters, ptError);
                     break;

                case 70:
                     RESULT_HTML = TaskSubmitForm(requestParameters, ptError);
                     break;
                     
                case 48:
                case 77:
                     RESULT_HTML = ObjectShowForm(requestParameters, ptError);
                     break;

                case 43:
                     RESULT_HTML = ReportForm(requestParameters, ptError);
                     break;

                case 44:
                     RESULT_HTML = QueryForm(requestParameters, ptError);
                     break;
                     
                case 85:
                     RESULT_HTML = RemoteForm(requestParameters, ptError);
                     break;

                case 51:
                     RESULT_HTML = ButtonBarForm(requestParameters, ptError);
                     break;

                case 96:
                     RESULT_HTML = Main_ButtonBarForm(requestParameters, ptError);
                     break;

                case 52:
                     RESULT_HTML = StatusForm(requestParameters, ptError);
                     break;

                case 53:
                     RESULT_HTML = WorkSpaceForm(requestParameters, ptError);
                     break;

                case 54:
                     RESULT_HTML = AdminForm(requestParameters, ptError);
                     break;

                // BufferedAdminForm writes the response itself, including its own failures, so the
                // method returns here instead of reaching the shared send logic below.
                case 295:
                     BufferedAdminForm(response, requestParameters, ptError);
                     return;

                case 55:
                     RESULT_HTML = ExitForm(requestParameters, ptError);
                     break;

                case 49:
                case 50:
                     RESULT_HTML = FramesetForm(requestParameters, ptError);
                     break;

                case 321:
                     RESULT_HTML = handleBulkModifyForm(requestParameters, ptError);
                     break;
                     
                case 330:
                	RESULT_HTML = handleDependentListboxForm(requestParameters, ptError);
                	break;
                     
                case 322:
                     RESULT_HTML = handlePromptingQueryForm(requestParameters, ptError);
                     break;
                     
                case 331:
                	RESULT_HTML = handlePlaceholderForm(requestParameters, ptError);
                	break;
                     
                case 327:
                     RESULT_HTML = loadAclForm(requestParameters, ptError);
                     break;

                // Any unlisted action type renders the template named by TEMPLATE_FLAG with only
                // lifecycle and supplemental data.
                default:
                     RESULT_HTML = AnonymousForm(requestParameters, ptError);
                     break;
           }

           // Error code 0 means no handler or helper recorded an error, so the handler's result is
           // sent unless it is null or empty.
           if (ptError.getErrorCode() == 0)
           {
                // A handler may return null without recording an error, e.g. when loadTemplate
                // yields nothing; the generic java0069 page is sent in that case so the client
                // never gets an empty body.
                if (RESULT_HTML == null || RESULT_HTML.length() == 0)
                {
                    localizedString = PTUtility.getSystemData().getResourceString("java0069");
                    RESULT_HTML = loadWorkspaceErrorTemplate(requestParameters, localizedString, SESSION_ROLE, ptError);
                }
                super.sendResponse(response, RESULT_HTML);
           }
           else
           {
        	   String ERROR_STATE = null;
        	   // Debug mode shows the whole accumulated error text; otherwise only the first
        	   // message is put on the error page.
        	   if(PTUtility.getDebug())
        		   ERROR_STATE = ptError.getMessage();
        	   else
        		   ERROR_STATE = ptError.getFirstMessage();
                RESULT_HTML = loadWorkspaceErrorTemplate(requestParameters, ERROR_STATE, SESSION_ROLE, ptError);
                super.sendResponse(response, RESULT_HTML);
           }

        } // if (ACTION_FLAG != null)
        else
        {
            // Missing ACTION_FLAG or TEMPLATE_FLAG ends here with the java0228 message on the
            // BlockStatus page.
            localizedString = PTUtility.getSystemData().getResourceString("java0228");
            RESULT_HTML = loadWorkspaceErrorTemplate(requestParameters, localizedString, SESSION_ROLE, ptError);
            super.sendResponse(response, RESULT_HTML);
        }
    }

    /*****************************************************************
    *   Process BulkModify
    ******************************************************************/
    private String handleBulkModifyForm(RequestParameters rp, PTError ptError)
    {
    	// Unlike most handlers, the table starts from every request parameter, so the template
    	// sees all submitted fields plus the recomputed attribute list.
    	Hashtable<Object, Object> templateParamTable = rp.asParamTable();
    	// split takes a regular expression, so the bar is escaped; unescaped it would split
    	// between every character. "a|b|c" gives [a, b, c]. The attributeNames parameter must be
    	// present, since a null value cannot be split.
    	List<String> attrsFromWeb = Arrays.asList(rp.getParameter("attributeNames").split("\\|"));
		BulkModifyUtils modifyUtils = new BulkModifyUtils();
		// The raw bar-separated string already copied from the request is replaced under the same
		// key by the list calculateRequiredAttributes returns for the submitted names.
		templateParamTable.put("attributeNames", modifyUtils.calculateRequiredAttributes(attrsFromWeb));  //overwrite
		
    	String SESSION_ROLE = rp.getParameter("role");
    	String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
    	
    	// Supplemental request data is merged into the table last, after the handler's own keys,
    	// just before rendering; nearly every handler follows this order.
    	PTUtility.collectSupplementalData(rp, templateParamTable);
        	
    	return loadTemplate(templateParamTable, 
    			PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
		        ptError);
    }
    
    
	/**
	 * Builds the list of attribute names the template needs for a dependent listbox: the ancestors
	 * of the named attribute followed by the attribute itself, e.g. ancestors [A, B] of C give [A,
	 * B, C]. Without an attributeName parameter it records attributeNameNull and returns null.
	 */
	private String handleDependentListboxForm(RequestParameters rp, PTError ptError)
	{
		Hashtable<Object, Object> templateParamTable = rp.asParamTable();
		List<String> keys = null;
		String attributeName = rp.getParameter("attributeName");
		if(attributeName != null) {
			// The list returned by getAncestors is extended in place by the next line before being
			// stored in the table.
			keys = PTUtility.getCRProcessSecurity().getListboxDependencies().getAncestors(attributeName);
			keys.add(attributeName);
		}
		else {
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("attributeNameNull"));
			return null;
		}
		templateParamTable.put("attributeNames", keys);
		
		String SESSION_ROLE = rp.getParameter("role");
		String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
		
		PTUtility.collectSupplementalData(rp, templateParamTable);
			
		return loadTemplate(templateParamTable,
				PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE),
				ptError);
	}
    

    /*****************************************************************
    *   Process Prompting Query
    ******************************************************************/
    private String handlePromptingQueryForm(RequestParameters rp, PTError ptError)
	{
    	// Parses a prompting query definition from the XML_CONTENT parameter and exposes it to the
    	// template as PROMPTING_QUERY_DEF alongside all request parameters.
    	PromptingQueryDef pqd = null;
    	
		try
		{
			// The parameter is unescaped with unescape16 before parsing; a missing parameter
			// reports the exception's own text, while unparsable XML reports invalidXmlDataX with
			// the parser message, both ending in null.
			pqd = PromptingQueryDef.fromXml(PTUtility.unescape16(rp.getRequiredParameter("XML_CONTENT")));
		}
		catch (MissingRequiredFieldException e)
		{
			ptError.setGeneralError(e.getMessage());
	   		return null;
		}
		catch (XmlException e)
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("invalidXmlDataX", e.getMessage()));
	   		return null;
		}
		
    	String SESSION_ROLE = rp.getParameter("role");
    	String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
    	
    	Hashtable<Object, Object> templateParamTable = rp.asParamTable();
    	templateParamTable.put("PROMPTING_QUERY_DEF", pqd);
    	
    	PTUtility.collectSupplementalData(rp, templateParamTable);
        	
    	return loadTemplate(templateParamTable, 
    			PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
		        ptError);
	}
    

    /*****************************************************************
    *   Mind the Store!  This is the main entry point to the template
    *   parsing engine.  This will load and process all html based
    *   template files using the TemplateParser class.  Every call
    *   to this method should return a complete HTML file.
    *
    *   Parameter Table String Constants for this method:
    *       CONTEXT_DATA : ContextData
    *       PT_ERROR : PTError
    ******************************************************************/
    private String loadTemplate(Hashtable<Object, Object> ParamTable, String TEMPLATE_NAME, String SESSION_ROLE, int ACTION, PTError ptError)
    {
        // Used by the show handlers for types 75, 76 and 77: TEMPLATE_NAME arrives as an attribute
        // name, do_Show shows the CR, task or object and returns that attribute's value, and the
        // value is resolved with getTemplateFile for the role. E.g. a flag "form_attr" on a CR
        // whose form_attr holds "Bug" renders the file mapped to "Bug". Types 45, 47 and 48
        // resolve TEMPLATE_NAME directly; any other type is rejected with java0230.
        String localizedString = null;
        String RESULT_PAGE = "";
        String TEMPLATE_FLAG = "";

        // Adds the attribute name as a key with an empty value before the show; do_Show reads this
        // table to build its page data and removes the key again once the value has been read.
        ParamTable.put(TEMPLATE_NAME, "");  // saves state
   		switch (ACTION)
   		{
			case 75:	// CR show
	           		try
	           		{
	           			TEMPLATE_NAME = do_Show(ParamTable, ACTION, TEMPLATE_NAME, ptError);
	         
	                    // do_Show may record a fatal error without throwing; the CR-specific
	                    // java0297 message is then recorded and the page abandoned.
	                    if (ptError.isFatalError())
	                    {
	                    	localizedString = PTUtility.getSystemData().getResourceString("java0297");
	                   		ptError.setGeneralError(localizedString);
	                    	return null;
	                	}
	                }
	                catch (CrNotReadableException e) 
	                {
	                    localizedString = PTUtility.getSystemData().getResourceString("java0322");
	            		ptError.setGeneralError(localizedString);
	                    return null;
	                }
	                catch (TaskNotReadableException e) 
	                {
	                    localizedString = PTUtility.getSystemData().getResourceString("java0328");
	            		ptError.setGeneralError(localizedString);
	                    return null;
            		}
            		catch (ObjectNotReadableException e) 
            		{
                        localizedString = PTUtility.getSystemData().getResourceString("java0334");
                		ptError.setGeneralError(localizedString);
                        return null;
                	}
	                catch (IdException e)
	                {
	                	ptError.setGeneralError(e.getMessage());
	                	return null;
	                }
	                catch (Exception e)
	                {
	                    log.info("loadTemplate Exception: " + e.getMessage() );
					localizedString = PTUtility.getSystemData().getResourceString("java0069");
					ptError.setGeneralError(localizedString);
	                    return null;
	                }
                
	                // An empty attribute value leaves nothing to select a template by and is
	                // reported as java0227.
	                if (TEMPLATE_NAME.length() == 0)
	                {
	        			log.info("Failed to retrieve attribute value");
	        			localizedString = PTUtility.getSystemData().getResourceString("java0227");
	                	ptError.setGeneralError(localizedString);
	                    return null;
	                }

	                // Only CR shows have a fallback: an attribute value that maps to no file uses
	                // the role's DefaultCRShow template, whereas task and object shows go straight
	                // to the java0226 check below.
	                TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
	                if (TEMPLATE_FLAG == null || TEMPLATE_FLAG.length() == 0)
	                	TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile("DefaultCRShow", SESSION_ROLE);
					break;

			case 76:	// task show
                try
                {
                	TEMPLATE_NAME = do_Show(ParamTable, ACTION, TEMPLATE_NAME, ptError);
                
               		if (ptError.isFatalError())
               		{
                   		// Task shows report a fatal error from do_Show as java0257.
                   		localizedString = PTUtility.getSystemData().getResourceString("java0257");
                   		ptError.setGeneralError(localizedString);
               			return null;
               		}
            	}
            	catch (Exception e) 
            	{
                    // Task and object shows catch every exception alike, so their not-readable
                    // cases also surface as the generic java0069 message.
                    log.info("loadTemplate Exception: " + e.getMessage() );
    			    localizedString = PTUtility.getSystemData().getResourceString("java0069");
    			    ptError.setGeneralError(localizedString);
                    return null;
                }

	            if (TEMPLATE_NAME.length() == 0)
	            {
        			log.info("Failed to retrieve attribute value");
        			localizedString = PTUtility.getSystemData().getResourceString("java0227");
                	ptError.setGeneralError(localizedString);
	                return null;
	            }

	        	TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
				break;

			case 77:	// object show
                try
                {
                	TEMPLATE_NAME = do_Show(ParamTable, ACTION, TEMPLATE_NAME, ptError);
            
               		if (ptError.isFatalError())
               		{
                   		// Object shows report a fatal error from do_Show as java0300.
                   		localizedString = PTUtility.getSystemData().getResourceString("java0300");
                   		ptError.setGeneralError(localizedString);
               			return null;
               		}
            	}
            	catch (Exception e)
				{
                    log.info("loadTemplate Exception: " + e.getMessage() );
    			    localizedString = PTUtility.getSystemData().getResourceString("java0069");
    			    ptError.setGeneralError(localizedString);
                    return null;
                }

	            if (TEMPLATE_NAME.length() == 0)
	            {
					// The log text for this case is itself a localized resource, java0354, unlike
					// the literal used for CR and task shows.
					log.info(PTUtility.getSystemData().getResourceString("java0354"));
        			localizedString = PTUtility.getSystemData().getResourceString("java0227");
                	ptError.setGeneralError(localizedString);
	                return null;
	            }

            	TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
				break;

            case 45:
                TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
				break;

			case 47:
                TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
				break;

			case 48:
                TEMPLATE_FLAG = PTUtility.getSystemData().getTemplateFile(TEMPLATE_NAME, SESSION_ROLE);
				break;

			default:
            	TEMPLATE_NAME = PTUtility.getSystemData().getResourceString("java0230");
            	ptError.setGeneralError(TEMPLATE_NAME);
                return null;
   		}

    	// A null and an empty file name are both reported as java0226, so the evaluation below
    	// always receives a non-empty file name.
    	if (TEMPLATE_FLAG == null)
    	{
		    localizedString = PTUtility.getSystemData().getResourceString("java0226");
		    ptError.setGeneralError(localizedString);
            return null;
    	}
        if (TEMPLATE_FLAG.length() == 0)
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0226");
		    ptError.setGeneralError(localizedString);
            return null;
        }
        
        Enumeration<Object> debugParms;
        String debugKey = null;

        if (log.isDebugEnabled())
        {
            // The full template path is forms directory plus file name; the loop then dumps every
            // table entry, which requires each key to be a String because of the cast.
            log.info("PTweb: loadTemplate: " + PTUtility.getFormsDir() + TEMPLATE_FLAG);

            debugParms = ParamTable.keys();
            if (debugParms.hasMoreElements())
            {
                while (debugParms.hasMoreElements())
                {
                    debugKey = (String)debugParms.nextElement();
                    // the session token is not written to the log
                    log.info("Global Template Data:" + debugKey + ":"
                            + ("token".equals(debugKey) ? "***" : ParamTable.get(debugKey)));
                }
            }
        }

		try
		{
			// A fresh ContextData is created for every evaluation, so context set while rendering
			// one page does not carry into another.
			ContextData contextData = new ContextData();
			
			// External context data parsed by a handler is taken out of the table and placed into
			// the context data marked as set from external, so the template receives it through
			// CONTEXT_DATA rather than as a plain table entry.
			FormData externalContextData = (FormData) ParamTable.remove("EXTERNAL_CONTEXT_DATA");
			if(externalContextData != null) {
				contextData.put(externalContextData, ContextData.CONTEXT_SET_FROM_EXTERNAL);
			}
			
			// These keys are written after all handler and request entries, so they replace any
			// request value of the same name; TEMPLATE_NAME is the resolved name, which on show
			// paths is the attribute value.
			ParamTable.put("PT_ERROR", ptError);
			ParamTable.put("CONTEXT_DATA", contextData);
			ParamTable.put("TEMPLATE_NAME", TEMPLATE_NAME);
			
			TemplateParser processor = new TemplateParser();
			// The template file is read from the forms directory and evaluated against the table;
			// the returned string is the complete page.
			RESULT_PAGE = processor.evaluate(ParamTable, new File(PTUtility.getFormsDir() + TEMPLATE_FLAG));
			
			// A fatal error recorded while the template ran discards the page: java0068 is
			// appended to the existing message and null returned.
			if(ptError.isFatalError()) 
			{
				ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
				return null;
			}
		}
		catch (WsletException e)
		{
            // Template engine failures and any other exception both end with java0069 and null;
            // only the log prefix tells them apart.
            log.info("loadTemplate WsletException: " + e.getMessage() );
		    localizedString = PTUtility.getSystemData().getResourceString("java0069");
    		ptError.setGeneralError(localizedString);
            return null;
		}
		catch (Exception e)
		{
            log.info("loadTemplate Exception: " + e.getMessage() );
		    localizedString = PTUtility.getSystemData().getResourceString("java0069");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return RESULT_PAGE;
    }

    /****************************************************************
    *   This is the WorkSpace Error generic template.  You can
    *   customize the HTML file all you want -- see the Sample
    *   template folder for details.
    *****************************************************************/
    private String loadWorkspaceErrorTemplate(RequestParameters rp, String ERROR_STATE, String SESSION_ROLE, PTError ptError)
    {
        // Builds the BlockStatus error page for the given message, keeping the request's session
        // values so the page can still offer session-bound links.
        String SESSION_USER = rp.getParameter("user");
        String SESSION_TOKEN = rp.getParameter("token");
        
    	// Works on its own copy of the request parameters, so the status entry and overrides added
    	// here stay out of rp.
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>(rp.asParamTable());
    	PTactionBase.putStatus(ParamTable, ERROR_STATE, "false"); // the template reads it from the context data
    	
    	// Hashtable rejects null values, so user and token are put only when present; the same
    	// guard is used for optional keys throughout this class.
    	if(null != SESSION_USER)
    		ParamTable.put("user", SESSION_USER);
    	
    	if(null != SESSION_TOKEN)
    		ParamTable.put("token", SESSION_TOKEN);
    	
    	ParamTable.put("role", SESSION_ROLE);
    	
    	PTUtility.collectSupplementalData(rp, ParamTable);

    	// The error state is cleared before rendering, since the message has already been copied
    	// into the table and loadTemplate returns null when it finds a fatal error after
    	// evaluation.
    	ptError.ClearError();
        return loadTemplate(ParamTable, 
        		            PTUtility.getSystemData().getTemplateFile("BlockStatus", SESSION_ROLE), 
        		            ptError);
    }

    /*****************************************************************
    *   Process Anonymous
    ******************************************************************/
    private String AnonymousForm(RequestParameters rp, PTError ptError)
    {
        // No session check and no copy of request parameters: the template gets only
        // TEMPLATE_NAME, an optional LIFECYCLE_FLAG and supplemental data.
        String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();
    	String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
    	
    	if(LIFECYCLE_FLAG != null)
    		ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);
    	
    	// TEMPLATE_FLAG cannot be null here because PerformAction only dispatches when it is
    	// present, so this put cannot fail on a null value.
    	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
    	
    	PTUtility.collectSupplementalData(rp, ParamTable);
        	
    	return loadTemplate(ParamTable, PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, rp.getParameter("role")), ptError);
    }

    /*****************************************************************
    *   Process Main_ButtonBar
    ******************************************************************/
    String Main_ButtonBarForm(RequestParameters rp, PTError ptError)
    {
        // Renders the main button bar for a live session, swapping in the CRProcessErrorButtonBar
        // template for non-Admin roles when the CR process package is not installed.
        UserInfo ui = null;
        String USER = "";
        String localizedString = "";
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        String SESSION_ROLE = rp.getParameter("role");
        String SESSION_TOKEN = rp.getParameter("token");
        String SESSION_CONTEXT_DB = rp.getParameter("database");
        // The configuration load time is passed to the template as "timestamp".
        String LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        // Session check shared by most handlers: role and token must both be present (java0355
        // otherwise), and the token must resolve to an active user through CcmApi (java0356
        // otherwise); the user name then comes from the server, not from the request.
        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("Main_ButtonBarForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // Starts from an empty table rather than the request parameters, so only the keys set here
        // and by collectSupplementalData reach the template.
        ParamTable = new Hashtable<Object, Object>();

        ParamTable.put("role", SESSION_ROLE);
        ParamTable.put("token", SESSION_TOKEN);
        // Put without a null guard, outside any try; since Hashtable rejects null values, a
        // request without a database parameter fails here and ends in doGet's generic failure
        // page.
        ParamTable.put("database", SESSION_CONTEXT_DB);
        ParamTable.put("timestamp", LOAD_TIME);
        ParamTable.put("user", USER);
        ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
        	
        String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
        	
        if(LIFECYCLE_FLAG != null)
        	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

        PTUtility.collectSupplementalData(rp, ParamTable);

        try
        {
            // The Admin role skips the package check entirely; any exception from
            // isCRProcessInstalled is reported as java0357.
            if (!SESSION_ROLE.equals("Admin"))
            {
                if (!PackageInstaller.isCRProcessInstalled())
                {
                	// A non-Admin session without the CR process package installed gets the error
                	// button bar instead of the one named by TEMPLATE_FLAG.
                	return loadTemplate(ParamTable,
                			            PTUtility.getSystemData().getTemplateFile("CRProcessErrorButtonBar", SESSION_ROLE), 
                			            ptError);
                }
            }
        }
        catch (Exception e)
        {
            log.info("Main_ButtonBarForm Exception: " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0357");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process ButtonBar
    ******************************************************************/
    String ButtonBarForm(RequestParameters rp, PTError ptError)
    {
        UserInfo ui = null;
        String USER = "";
        String localizedString = "";
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        // Same session check and table as Main_ButtonBarForm, plus optional handling of a report
        // file named by CS_REPORT_XML.
        String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        String SESSION_ROLE = rp.getParameter("role");
        String SESSION_TOKEN = rp.getParameter("token");
        String SESSION_CONTEXT_DB = rp.getParameter("database");
        String CS_REPORT_XML = rp.getParameter("CS_REPORT_XML");
        String LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("ButtonBarForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        ParamTable = new Hashtable<Object, Object>();

        try
        {
	        ParamTable.put("role", SESSION_ROLE);
	        ParamTable.put("token", SESSION_TOKEN);
	        ParamTable.put("timestamp", LOAD_TIME);
	        ParamTable.put("user", USER);
	        ParamTable.put("database", SESSION_CONTEXT_DB);
	        ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
	        
	        String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
	        
	        if(LIFECYCLE_FLAG != null)
	        	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            // Report name rule: if neither the file nor a package of that name exists,
            // new_report_file.xml is copied to the name (java0358 if the copy fails). If either
            // exists and CS_REPORT_ALLOWOVERWRITE is sent with any value other than "true" in any
            // case, DbUtils supplies a fresh name; with the parameter absent the name is kept.
            if (CS_REPORT_XML != null)
            {
                // reportFilePath throws IOException for a name that resolves outside the reports
                // directory; the catch below turns that into java0359.
                File report = new File(reportFilePath(CS_REPORT_XML));
                if (!report.exists())
                {
                	if (!DbUtils.doesPackageExist(CS_REPORT_XML))
                	{
                		if (!PackageInstaller.copy(PTUtility.getCSReportsDir() + "new_report_file.xml", PTUtility.getCSReportsDir() + CS_REPORT_XML))
                		{
	                        localizedString = PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir() + "new_report_file.xml");
	                		ptError.setGeneralError(localizedString);
	                        return null;
                		}
                	}
                	else
                	{
                        String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
                        // E.g. existing "r.xml" with CS_REPORT_ALLOWOVERWRITE=false becomes the
                        // next generated report name, while "TRUE" or no parameter keeps "r.xml".
                        if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
                        	CS_REPORT_XML = DbUtils.GetNextReportName();
                	}
                }
                else
                {
                    String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
                    if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
                    	CS_REPORT_XML = DbUtils.GetNextReportName();
                }
                // The final, possibly regenerated name is what the template receives, not the
                // requested one.
                ParamTable.put("CS_REPORT_XML", CS_REPORT_XML);
            }
            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            // Any exception while filling the table, including a null value rejected by Hashtable
            // or a report path outside the reports directory, is reported as java0359.
            log.info("ButtonBarForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0359");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), ptError);
    }

    /*****************************************************************
    *   Process Status
    ******************************************************************/
    String StatusForm(RequestParameters rp, PTError ptError)
    {
        // Unlike the other session handlers, a missing role or token is not an error here: the
        // table stays empty and the template is still rendered for a null role.
        UserInfo ui = null;
        String USER = "";
        String localizedString = "";
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();

        ui = null;

        String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        String SESSION_ROLE = rp.getParameter("role");
        String SESSION_TOKEN = rp.getParameter("token");
        String SESSION_CONTEXT_DB = rp.getParameter("database");
        String LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("StatusForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }

            // A null value such as a missing database parameter makes Hashtable.put throw inside
            // this try, which is reported as java0360.
            try
            {
            	ParamTable.put("role", SESSION_ROLE);
            	ParamTable.put("token", SESSION_TOKEN);
            	ParamTable.put("timestamp", LOAD_TIME);
            	ParamTable.put("user", USER);
            	ParamTable.put("database", SESSION_CONTEXT_DB);
            	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            	
            	String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            	
            	if(LIFECYCLE_FLAG != null)
            		ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            	PTUtility.collectSupplementalData(rp, ParamTable);
            }
            catch (Exception e)
            {
                log.info("StatusForm Exception: Invalid Format. " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0360");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        } // SESSION_ROLE != null && SESSION_TOKEN != null

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process WorkSpace
    ******************************************************************/
    String WorkSpaceForm(RequestParameters rp, PTError ptError)
    {
        // Same session handling as StatusForm, including rendering with an empty table when role
        // or token is missing.
        UserInfo ui = null;
        String USER = "";
        String localizedString = "";
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();

        ui = null;

        String TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        String SESSION_ROLE = rp.getParameter("role");
        String SESSION_TOKEN = rp.getParameter("token");
        String SESSION_CONTEXT_DB = rp.getParameter("database");
        String LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("WorkSpaceForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
            
            try
            {
            	ParamTable.put("role", SESSION_ROLE);
            	ParamTable.put("token", SESSION_TOKEN);
            	ParamTable.put("timestamp", LOAD_TIME);
            	ParamTable.put("user", USER);
            	ParamTable.put("database", SESSION_CONTEXT_DB);
            	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            	
            	String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            	
            	if(LIFECYCLE_FLAG != null)
            		ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

                // The CVID list is forwarded unchanged when present.
                String CVID_LIST = rp.getParameter("CVID_LIST");
                if (CVID_LIST != null)
                	ParamTable.put("CVID_LIST", CVID_LIST);

            	PTUtility.collectSupplementalData(rp, ParamTable);

	            // Copies every request parameter whose name is a configured attribute, e.g.
	            // priority=high when "priority" has an attribute entry, while an unrelated
	            // parameter such as "foo" is skipped; these are put after supplemental data and so
	            // overwrite it.
	            Enumeration<String> paramNames = rp.getParameterNames();
	            String paramName;
	            if (paramNames.hasMoreElements())
	            {
	                while (paramNames.hasMoreElements())
	                {
	                    paramName = paramNames.nextElement();
	                    if (PTUtility.getSystemData().GetAttributeEntry(paramName) != null)
	                    	ParamTable.put(paramName, rp.getParameter(paramName));
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            log.info("WorkSpaceForm Exception: Invalid Format. " + e.getMessage() );
	            localizedString = PTUtility.getSystemData().getResourceString("java0361");
	    		ptError.setGeneralError(localizedString);
	            return null;
	        }
        } // SESSION_ROLE != null && SESSION_TOKEN != null

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process Admin
    ******************************************************************/
    String AdminForm(RequestParameters rp, PTError ptError)
    {
        // Admin form handler: the shared session check, optional creation of a CR process XML by
        // merging two others, the report name rule of ButtonBarForm, and an optional long-request
        // id.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String USER = "";
        String SESSION_CONTEXT_DB = "";
        String CR_PROCESS_XML = "";
        String CR_MERGE_XML1 = "";
        String CR_MERGE_XML2 = "";
        String CS_REPORT_XML = "";
        String listbox_attribute = "";
        String username = "";
        String localizedString = "";
        String LOAD_TIME = "";
    	Hashtable<Object, Object> ParamTable = null;
    	
        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_CONTEXT_DB = rp.getParameter("database");
        SESSION_TOKEN = rp.getParameter("token");
        CR_PROCESS_XML = rp.getParameter("CR_PROCESS_XML");
        CR_MERGE_XML1 = rp.getParameter("CR_MERGE_XML1");
        CR_MERGE_XML2 = rp.getParameter("CR_MERGE_XML2");
        CS_REPORT_XML = rp.getParameter("CS_REPORT_XML");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();
        listbox_attribute = rp.getParameter("listbox_attribute");
        username = rp.getParameter("username");

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("AdminForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	ParamTable = new Hashtable<Object, Object>();

    	try
        {
    		ParamTable.put("role", SESSION_ROLE);
    		ParamTable.put("token", SESSION_TOKEN);
    		ParamTable.put("timestamp", LOAD_TIME);
    		ParamTable.put("user", USER);
    		ParamTable.put("database", SESSION_CONTEXT_DB);
    		ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            
            if (username != null)
            	ParamTable.put("username", username);
            
            if (listbox_attribute != null)
            	ParamTable.put("listbox_attribute", listbox_attribute);
            
            // CR_PROCESS_XML is always passed to the template when sent; a merge only happens when
            // both CR_MERGE_XML1 and CR_MERGE_XML2 are also sent.
            if (CR_PROCESS_XML != null)
            {
                ParamTable.put("CR_PROCESS_XML", CR_PROCESS_XML);
                if ((CR_MERGE_XML1 != null) && (CR_MERGE_XML2 != null))
                {
                    // An existing target file in the CR process directory is never overwritten:
                    // the request fails with java0362 naming the full path.
                    File crp = new File(PTUtility.getCRProcessDir() + CR_PROCESS_XML);
                    if (crp.exists())
                    {
                        localizedString = PTUtility.getSystemData().getResourceString("java0362", PTUtility.getCRProcessDir() + CR_PROCESS_XML);
                		ptError.setGeneralError(localizedString);
                        return null;
                    }
                    else
                    {
                        try
                        {
                            CrProcessMerger merger = new CrProcessMerger();
                            // The merger combines the two source files into the new
                            // CR_PROCESS_XML; any exception is logged with its stack trace and
                            // reported as java0363.
                            merger.Merge(CR_MERGE_XML1, CR_MERGE_XML2, CR_PROCESS_XML, ptError);
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to merge new CR process XML file", e);
                            localizedString = PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir() + CR_PROCESS_XML);
                    		ptError.setGeneralError(localizedString);
                            return null;
                        }
                    }
                }
            }
            
            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            // Same report name rule as ButtonBarForm; here a path outside the reports directory is
            // reported as java0364 by the catch below.
            if (CS_REPORT_XML != null)
            {
                File report = new File(reportFilePath(CS_REPORT_XML));
                if (!report.exists())
                {
                	if (!DbUtils.doesPackageExist(CS_REPORT_XML))
                	{
                		if (!PackageInstaller.copy(PTUtility.getCSReportsDir() + "new_report_file.xml", PTUtility.getCSReportsDir() + CS_REPORT_XML))
                		{
	                        localizedString = PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir() + "new_report_file.xml");
	                		ptError.setGeneralError(localizedString);
	                        return null;
                		}
                	}
                	else
                	{
                        String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
                        if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
                        	CS_REPORT_XML = DbUtils.GetNextReportName();
                	}
                } 
                else
                {
                    String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
                    if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
                    	CS_REPORT_XML = DbUtils.GetNextReportName();
                }
                ParamTable.put("CS_REPORT_XML", CS_REPORT_XML);
            }
            
            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("AdminForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0364");
    		ptError.setGeneralError(localizedString);
            return null;
        }
        
        // Runs only after the table was filled without error, so a long request is registered only
        // for a page that is about to be rendered.
        addLongRequestToParamTable(SESSION_TOKEN, rp, ParamTable);

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }
    
    /**
     * Registers a long-running request with RequestTracker and exposes its id to the template as
     * long_request_id.
     */
    private void addLongRequestToParamTable(String SESSION_TOKEN, RequestParameters rp, Hashtable<Object, Object> ParamTable)
    {
    	// Only the exact, case-sensitive value "true" starts tracking; "TRUE" or any other value
    	// leaves the table unchanged.
    	if (!"true".equals(rp.getParameter("beginLongRequest")))
    	{
    		return;
    	}
    	
    	try
    	{
    		UserInfo ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
    		String operation = rp.getParameter("SUPP_CHOSEN_REPORT");
    		// The operation label comes from SUPP_CHOSEN_REPORT, defaulting to "Operation" when it
    		// is not sent.
    		if (null == operation)
    			operation = "Operation";
    		// A CcmApiException from resolving the user is swallowed, so the page still renders,
    		// just without a long_request_id.
    		ParamTable.put("long_request_id", RequestTracker.instance().beginRequest(ui, operation).getId());
    	}
    	catch (CcmApiException e) { }	// ignore
    }

    /** Returns the path of a report file, which must lie inside the reports directory. */
    private static String reportFilePath(String name) throws IOException
    {
    	// Compares canonical paths so that ".." segments and symbolic links are resolved before
    	// the containment test.
    	String dir = PTUtility.getCSReportsDir();
    	// An empty reports directory setting is treated as the current directory for the base
    	// path.
    	String basePath = new File(dir.length() == 0 ? "." : dir).getCanonicalPath();
    	// The trailing separator keeps a sibling directory from passing the prefix test, e.g. base
    	// "/data/reports/" rejects "/data/reports2/x.xml", which a bare "/data/reports" prefix
    	// would accept.
    	if (!basePath.endsWith(File.separator))
    		basePath += File.separator;
    	String targetPath = new File(dir + name).getCanonicalPath();
    	// E.g. dir "/data/reports/" with name "../etc/x" canonicalizes to "/data/etc/x", which
    	// lacks the base prefix and raises IOException.
    	if (!targetPath.startsWith(basePath))
    		throw new IOException("Report file name is outside the reports directory: " + name);
    	// Returns the plain concatenation, not the canonical path, so callers build the same path
    	// string they would have without the check.
    	return dir + name;
    }

    /*****************************************************************
    *   Process BufferedAdmin
    ******************************************************************/
    private void BufferedAdminForm(HttpServletResponse response, RequestParameters rp, PTError ptError)
    {
    	// Admin form variant that renders into a temporary file and streams it to the client;
    	// every failure is answered here with PTFailed rather than through PTError and
    	// PerformAction.
    	try {
    		UserInfo ui = null;
	        String TEMPLATE_FLAG = "";
	        String SESSION_ROLE = "";
	        String SESSION_TOKEN = "";
	        String USER = "";
	        String SESSION_CONTEXT_DB = "";
	        String CR_PROCESS_XML = "";
	        String CR_MERGE_XML1 = "";
	        String CR_MERGE_XML2 = "";
	        String CS_REPORT_XML = "";
	        String USER_SEARCHBASE = "";		
	        String LOAD_TIME = "";
	        String localizedString = "";
	    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();
	    	ContextData contextData = new ContextData();
	
	        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
	        SESSION_ROLE = rp.getParameter("role");
	        SESSION_CONTEXT_DB = rp.getParameter("database");
	        SESSION_TOKEN = rp.getParameter("token");
	        CR_PROCESS_XML = rp.getParameter("CR_PROCESS_XML");
	        CR_MERGE_XML1 = rp.getParameter("CR_MERGE_XML1");
	        CR_MERGE_XML2 = rp.getParameter("CR_MERGE_XML2");
	        CS_REPORT_XML = rp.getParameter("CS_REPORT_XML");
	        USER_SEARCHBASE = rp.getParameter("USER_SEARCHBASE");
	        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();
	
	        // Missing role or token is answered immediately with java0355, before any user lookup.
	        if (SESSION_ROLE == null || SESSION_TOKEN == null)
	        {
	            localizedString = PTUtility.getSystemData().getResourceString("java0355");
	    		super.sendResponse(response, PTFailed(localizedString));
	    		return;
	        }
	
	        try
	        {
	            ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
	            USER = ui.getUser();
	        }
	        catch (CcmApiException e) 
	        {
	            log.info("BufferedAdminForm Exception: User: " + e.getMessage() );
	            localizedString = PTUtility.getSystemData().getResourceString("java0356");
	    		super.sendResponse(response, PTFailed(localizedString));
	    		return;
	        }
	        
	        try
	        {
	        	ParamTable.put("role", SESSION_ROLE);
	        	ParamTable.put("token", SESSION_TOKEN);
	        	ParamTable.put("timestamp", LOAD_TIME);
	        	ParamTable.put("user", USER);
	            ParamTable.put("database", SESSION_CONTEXT_DB);
	        	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
	            if (USER_SEARCHBASE != null)
	            	ParamTable.put("USER_SEARCHBASE", USER_SEARCHBASE);
	            
	            // Same merge rule as AdminForm: an existing target file is refused with java0362,
	            // and a merge exception is reported as java0363.
	            if (CR_PROCESS_XML != null)
	            {
	                ParamTable.put("CR_PROCESS_XML", CR_PROCESS_XML);
	                if ((CR_MERGE_XML1 != null) && (CR_MERGE_XML2 != null))
	                {
	                    File crp = new File(PTUtility.getCRProcessDir() + CR_PROCESS_XML);
	                    if (crp.exists())
	            		{
	                        localizedString = PTUtility.getSystemData().getResourceString("java0362", PTUtility.getCRProcessDir() + CR_PROCESS_XML);
	            			super.sendResponse(response, PTFailed(localizedString));
	            			return;
	                    }
	                    try
	                    {
	                        CrProcessMerger merger = new CrProcessMerger();
	                        merger.Merge(CR_MERGE_XML1, CR_MERGE_XML2, CR_PROCESS_XML, ptError);
	                    }
	                    catch (Exception e)
	                    {
	                        log.error("Failed to merge new CR process XML file", e);
	                        localizedString = PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir() + CR_PROCESS_XML);
	                		ptError.setGeneralError(localizedString);
	                        localizedString = PTUtility.getSystemData().getResourceString("java0363", PTUtility.getCRProcessDir() + CR_PROCESS_XML);
	            			super.sendResponse(response, PTFailed(localizedString));
	                    }
	                }
	            }
	            
	            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");

	            if(LIFECYCLE_FLAG != null)
	            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);
	
	            if (CS_REPORT_XML != null)
	            {
	                // reportFilePath rejects names outside the reports directory with IOException,
	                // which the catch below turns into java0364.
	                File report = new File(reportFilePath(CS_REPORT_XML));
	                if (!report.exists())
	                {
	                	if (!DbUtils.doesPackageExist(CS_REPORT_XML))
	                	{
	                		if (!PackageInstaller.copy(PTUtility.getCSReportsDir() + "new_report_file.xml", PTUtility.getCSReportsDir() + CS_REPORT_XML))
	                		{
		                        localizedString = PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir() + "new_report_file.xml");
		                		ptError.setGeneralError(localizedString);
		                        localizedString = PTUtility.getSystemData().getResourceString("java0358", PTUtility.getCSReportsDir() + "new_report_file.xml");
		            			super.sendResponse(response, PTFailed(localizedString));
	                		}
	                	}
	                	else
	                	{
	                        String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
	                        if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
	                        	CS_REPORT_XML = DbUtils.GetNextReportName();
	                	}
	                } 
	                else
	                {
	                    String OverwriteReportXmlFileOK = rp.getParameter("CS_REPORT_ALLOWOVERWRITE");
	                    if ((OverwriteReportXmlFileOK != null) && !(OverwriteReportXmlFileOK.equalsIgnoreCase("true")))
	                    	CS_REPORT_XML = DbUtils.GetNextReportName();
	                }
	                ParamTable.put("CS_REPORT_XML", CS_REPORT_XML);
	            }

	            PTUtility.collectSupplementalData(rp, ParamTable);
	        }
	        catch (Exception e)
	        {
	            log.info("BufferedAdminForm Exception: Invalid Format: " + e.getMessage() );
	            localizedString = PTUtility.getSystemData().getResourceString("java0364");
				super.sendResponse(response, PTFailed(localizedString));
	        }         
	          
	        try
	        {        
	            // The temporary file gets a random name prefixed "admin_" in the configured temp
	            // directory.
	            String tempFilePath = PTUtility.getTempDir() + DbUtils.GetRandomFileName("admin_");
	            // The writer uses the charset from the system configuration, so the streamed bytes
	            // are in that encoding.
	            OutputStreamWriter BUFFER_FILE = new OutputStreamWriter(new FileOutputStream(tempFilePath), PTUtility.getSystemData().GetJavaStringCharSet());
	            try
	            {
	            ParamTable.put("PT_ERROR", ptError);
	            ParamTable.put("CONTEXT_DATA", contextData);
	            // The template receives the writer under BUFFER_FILE and the writer-taking
	            // evaluate overload, so output goes to the file rather than to a returned string.
	            ParamTable.put("BUFFER_FILE", BUFFER_FILE);
	    		TemplateParser processor = new TemplateParser();
	            processor.evaluate(ParamTable, new File(PTUtility.getFormsDir() + PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE)), BUFFER_FILE);
	            }
	            finally
	            {
	            	// Closing in finally flushes the writer's buffered characters to the file and
	            	// releases it even when evaluation throws, before the file is streamed.
	            	BUFFER_FILE.close();
	            }
	            BUFFER_FILE = null;							
	                       
	            // A fatal error is only logged here; the file rendered so far is still streamed to
	            // the client.
	            if (ptError.isFatalError())
	            	log.info(ptError.getMessage());
	            
	            streamFileToClient(response, tempFilePath);
	        }
	        catch (Exception e)
	        {
	            log.info("BufferedAdminForm Exception: File write error: " + e.getMessage());
	            localizedString = PTUtility.getSystemData().getResourceString("java0364");
	    		super.sendResponse(response, PTFailed(localizedString));
	        }
    	}
    	catch (IOException e)
    	{
    		// IOExceptions escaping the inner handlers, such as from sending a failure page, are
    		// only logged, since the response can no longer be written.
    		log.info("BufferedAdminForm Exception: " + e.getMessage() );
    	}  
    } 

    /*****************************************************************
    *   Process Exit
    ******************************************************************/
    String ExitForm(RequestParameters rp, PTError ptError)
    {
        // Renders the exit template and then logs the session out; a failed logout replaces the
        // rendered page with the java0231 error page.
        String RESULT_PAGE = "";
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String SESSION_CONTEXT_DB = "";
        String LOAD_TIME = "";
        String localizedString = "";
    	Hashtable<Object, Object> ParamTable = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        SESSION_CONTEXT_DB = rp.getParameter("database");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            boolean LoggedOutSuccess = true;

        	ParamTable = new Hashtable<Object, Object>();

        	try
            {
            	ParamTable.put("role", SESSION_ROLE);
            	ParamTable.put("token", SESSION_TOKEN);
            	ParamTable.put("timestamp", LOAD_TIME);
            	ParamTable.put("database", SESSION_CONTEXT_DB);
            	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            	
            	String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            	
            	if(LIFECYCLE_FLAG != null)
            		ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);
            	
	            PTUtility.collectSupplementalData(rp, ParamTable);
	        }
	        catch (Exception e)
	        {
	            log.info("ExitForm Exception: Invalid Format. " + e.getMessage() );
	            localizedString = PTUtility.getSystemData().getResourceString("java0365");
	    		ptError.setGeneralError(localizedString);
	            return null;
	        }

	    	// The template is evaluated while the token is still active; logout happens only
	    	// afterwards.
	    	RESULT_PAGE = loadTemplate(ParamTable, 
	    			                   PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
	    			                   ptError);
            
            try
            {
            	// A CcmApiException from logout is logged and marks the exit as failed rather than
            	// propagating.
            	LoginUtils.logout(SESSION_TOKEN);
            }
            catch (CcmApiException e)
            {
                log.info("ExitForm Exception: " + e.getMessage() );
            	LoggedOutSuccess = false;
            }

            if (LoggedOutSuccess == false)
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0231");
                return loadWorkspaceErrorTemplate(rp, localizedString, SESSION_ROLE, ptError);
            }
        }
        else
        {
            // Missing role or token is reported as java0355 with no logout attempt.
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

		return RESULT_PAGE;
    }
    
    /*****************************************************************
    *   Process LoadFormsFrameset
    ******************************************************************/
    String FramesetForm(RequestParameters rp, PTError ptError)
    {
    	// Renders a frameset through PTUtility.parseTemplate, which takes the request parameters
    	// directly instead of a template table.
    	String RESULT_HTML = "";
    	String SESSION_ROLE = null;
    	String SESSION_TOKEN = null;
    	String localizedString = "";

        int actionType = PTUtility.getActionType(rp.getParameter("ACTION_FLAG"));
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");

        // Type 50 needs both token and role (java0355 if either is missing); type 49 has no case
        // and needs neither, matching PerformAction, which lets 49 through without a token.
        switch (actionType)
        {
	        case 50:	// this frameset needs a session
	        {
	            if (SESSION_TOKEN == null)
	            {
	                localizedString = PTUtility.getSystemData().getResourceString("java0355");
	        		ptError.setGeneralError(localizedString);
	                return null;
	            }
	            if (SESSION_ROLE == null)
	            {
	                localizedString = PTUtility.getSystemData().getResourceString("java0355");
	        		ptError.setGeneralError(localizedString);
	                return null;
	            }
	            break;
	        }
        }
        
        try
        {
            RESULT_HTML = PTUtility.parseTemplate(rp, ptError);
            // A null result and a fatal error are treated alike; both, like any exception, are
            // reported as java0366.
            if (RESULT_HTML == null || ptError.isFatalError())
            {
                log.info("FramesetForm Exception: Parse Error");
            	localizedString = PTUtility.getSystemData().getResourceString("java0366");
        		ptError.setGeneralError(localizedString);
                return null;
            }
		}
		catch (Exception e)
		{
            log.info("FramesetForm Exception: " + e.getMessage() );
			localizedString = PTUtility.getSystemData().getResourceString("java0366");
    		ptError.setGeneralError(localizedString);
            return null;
		}

    	return RESULT_HTML;
    }

    /*****************************************************************
    *   Process Report
    ******************************************************************/
    String ReportForm(RequestParameters rp, PTError ptError)
    {
        // Standard session handler; unlike most, it does not put a database key into the table.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String USER = "";
        String localizedString = "";
        String LOAD_TIME = "";
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("ReportForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }
        
    	ParamTable = new Hashtable<Object, Object>();

        try
        {
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", LOAD_TIME);
            ParamTable.put("user", USER);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            
            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("ReportForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0367");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process Query
    ******************************************************************/
    String QueryForm(RequestParameters rp, PTError ptError)
    {
        // Standard session handler that also forwards RELEASE and dependent_attr when they are
        // sent.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String SESSION_CONTEXT_DB = "";
        String USER = "";
        String localizedString = "";
        String LOAD_TIME = "";
        String dependent_attr ="";
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_CONTEXT_DB = rp.getParameter("database");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        String RELEASE = rp.getParameter("RELEASE");
        dependent_attr = rp.getParameter("dependent_attr");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("QueryForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	ParamTable = new Hashtable<Object, Object>();

        try
        {
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", LOAD_TIME);
            ParamTable.put("user", USER);
            ParamTable.put("database", SESSION_CONTEXT_DB);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);

            if (RELEASE != null)
            	ParamTable.put("RELEASE", RELEASE);
            
            if(dependent_attr != null)
            	ParamTable.put("dependent_attr", dependent_attr);
            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("QueryForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0368");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /**
     * Compiled once; "2" has no regular expression meaning, so splitting on it divides a
     * transition flag at each literal "2".
     */
    private static final Pattern TWO = Pattern.compile("2");

    /**
     * Runs pre-transition triggers for a CR before its form is shown. Only TriggerException and
     * its subclasses leave this method, so callers handle one type.
     */
    private static void firePreTransitionTriggers(UserInfo ui, String objectId, String actionFlag) throws TriggerException
    {
    	// Admin role cannot execute triggers.
    	if ("Admin".equals(ui.getRole())) return;

    	// Split the flag at "2"; the two parts identify the transition for triggers.
    	String[] arr = TWO.split(actionFlag);
    	// Exactly two parts are required: "open2fixed" gives [open, fixed] and fires; "a2b2c"
    	// gives three parts and "abc2" gives [abc] (trailing empty parts are dropped), so neither
    	// fires; "2abc" gives ["", abc] and fires with an empty first part.
    	if (arr.length != 2) return;

    	try
    	{
    		FormData pageData = new FormData();
    		// A new, empty FormData is passed as the page data, since no form has been filled in
    		// at this point.
    		ServiceLocator.triggerService().firePreTransition(ui, objectId, arr[0], arr[1], pageData, true);
    	}
    	catch (TriggerStoppedTransitionException e)
    	{
    		// A trigger that stops the transition is rethrown unchanged so its message reaches the
    		// caller's error handling.
    		if (log.isDebugEnabled())
    			log.debug("Transition " + actionFlag + " not allowed by pre-trigger: " + e.getMessage());
    		throw e;
    	}
    	catch (TriggerFileException e)
    	{
    		// Trigger file failures are logged with the file name at warn and with the stack trace
    		// at debug, then rethrown unchanged.
    		log.warn("Pre-transition trigger failed for CR " + objectId + ". " + e.getFileName() + ": " + e.getMessage());
    		log.debug("Pre-transition trigger failed", e);
    		throw e;
    	}
    	catch (Exception e)
    	{
    		log.warn("Pre-transition trigger failed for CR " + objectId + ". " + e.getMessage());
    		log.debug("Pre-transition trigger failed", e);
    		// Any other exception is wrapped in TriggerException so the method's declared contract
    		// holds.
    		throw new TriggerException(e);
    	}
    }
    
    /*****************************************************************
    *   Process Problem Show
    ******************************************************************/
    String ProblemShowForm(RequestParameters rp, PTError ptError)
    {
        // Shows one CR by problem number, or several by CVID list, after checking the session and
        // that a given problem exists; can fire pre-transition triggers first.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String SESSION_CONTEXT_DB = "";
        String PROBLEM_NUMBER = "";
        String LIFECYCLE_FLAG = "";
        String USER = "";
        String localizedString = "";
        // Re-derived from ACTION_FLAG; PerformAction only sends types 45 and 75 here, which the
        // final switch tells apart.
        int ACTION = PTUtility.getActionType(rp.getParameter("ACTION_FLAG"));
        String RELATION_NAME = rp.getParameter("RELATION_NAME");
        String LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        SESSION_CONTEXT_DB = rp.getParameter("database");

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
                ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("ProblemShowForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        PROBLEM_NUMBER = rp.getParameter("problem_number");
        String CVID_LIST = rp.getParameter("CVID_LIST");

    	ParamTable = new Hashtable<Object, Object>();

    	// Exactly one of problem number and CVID list must be given.
        if (PROBLEM_NUMBER != null && PROBLEM_NUMBER.length() == 0)
            PROBLEM_NUMBER = null;
        
        // Empty strings count as absent for both values, so problem_number="" with a non-empty
        // CVID_LIST is a valid CVID-list request.
        if (CVID_LIST != null && CVID_LIST.length() == 0)
            CVID_LIST = null;
        
        // Both present fails with java0369 and neither present fails with java0370.
        if (PROBLEM_NUMBER != null && CVID_LIST != null)
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0369");
    		ptError.setGeneralError(localizedString);
            return null;
        }
        else if (PROBLEM_NUMBER == null && CVID_LIST == null)
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0370");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // Only a problem number is checked for existence; a CVID list is passed on unchecked. A
        // non-existent CR gives java0236; a lookup failure recorded as fatal gives java0321.
        if (PROBLEM_NUMBER != null && CVID_LIST == null)
        {
            if (!DoesObjectExist(SESSION_TOKEN, ACTION, PROBLEM_NUMBER, ptError))
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0236");
        		ptError.setGeneralError(localizedString);
                return null;
            }
            else if (ptError.isFatalError())
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0321");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }

        try
        {
        	// The parameter only has to be present; its value is not inspected, and triggers fire
        	// only for a single problem number.
        	String earlyTriggers = rp.getParameter("early_pre_transition_triggers");
        	if (earlyTriggers != null && PROBLEM_NUMBER != null)
        	{
	        	try
				{
					ui = ApiUtils.activateUser(SESSION_TOKEN);
					// The user is activated from the token and TEMPLATE_FLAG is passed as the
					// transition flag, so it must contain exactly one "2" for triggers to run.
					firePreTransitionTriggers(ui, PROBLEM_NUMBER, TEMPLATE_FLAG);
				}
				catch (Exception e)
				{
					// SUPP_CRID is added to the request parameters so that the error page, built
					// from a copy of them, can name the CR whose trigger failed.
					rp.addParameter("SUPP_CRID", PROBLEM_NUMBER);
					ptError.setGeneralError(e.getMessage());
					return null;
				}
        	}
        	
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", LOAD_TIME);
            ParamTable.put("user", USER);
            ParamTable.put("database", SESSION_CONTEXT_DB);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            
            LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
                ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);
            
            if (PROBLEM_NUMBER != null)
            	ParamTable.put("problem_number", PROBLEM_NUMBER);
            
            if (CVID_LIST != null)
            {
            	// With a CVID list, problem_number is set to an empty string so the template
            	// always finds the key.
            	ParamTable.put("problem_number", "");
            	ParamTable.put("CVID_LIST", CVID_LIST);
            }

            if (RELATION_NAME != null)
            	ParamTable.put("RELATION_NAME", RELATION_NAME);

            if (rp.getParameter("IS_MODIFIABLE") != null)
                ParamTable.put("SUB_IS_MODIFIABLE", rp.getParameter("IS_MODIFIABLE"));

            PTUtility.collectSupplementalData(rp, ParamTable);
            
            // Parse failures that surface as NullPointerException are logged and the external data
            // dropped; the page still renders without it.
            String externalData = rp.getParameter("EXTERNAL_CONTEXT_DATA");
            if(externalData != null && externalData.length() > 0)
            {
            	try {
            		FormData fd = ContextData.parseExternalContextData(externalData, false);
            		ParamTable.put("EXTERNAL_CONTEXT_DATA", fd);
            	} catch(NullPointerException e){
            		// we are ignoring external context data
            		log.info("Ignoring external context data");
            	}
            }
            
        }
        catch (Exception e)
        {
            log.info("ProblemShowForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0371");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // Type 75 selects the template by attribute value through the five-argument loadTemplate;
        // type 45 renders TEMPLATE_FLAG directly; any other type gets the java0232 error page.
        switch (ACTION)
        {
	        case 75:
	       		return loadTemplate(ParamTable, TEMPLATE_FLAG, SESSION_ROLE, ACTION, ptError);
	
	        case 45:
	     		return loadTemplate(ParamTable, 
    			                    PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			                    ptError);
    			                    
	    	default:
	            localizedString = PTUtility.getSystemData().getResourceString("java0232");
	            return loadWorkspaceErrorTemplate(rp, localizedString, SESSION_ROLE, ptError);
        }
    }

    /** Maps an ACL id type to the name of its attribute data. */
    private static String getAclAttributeDataName(String type)
    {
		// "Tasks" and "Objects" have their own names; any other value, including null, yields the
		// CR name SOURCE_ATTRIBUTES.
		if ("Tasks".equals(type))
		{
			return "TASK_SOURCE_ATTRIBUTES";
		}
		else if ("Objects".equals(type))
		{
			return "OBJECT_SOURCE_ATTRIBUTES";
		}
		else	// CR
		{
			return "SOURCE_ATTRIBUTES";
		}
    }

    /** Handles loading ACL configuration form. */
    private String loadAclForm(RequestParameters rp, PTError ptError)
    {
    	// No session check is made here; each request value is added only when present, since
    	// Hashtable rejects null.
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();
    	String aclType = rp.getParameter("ACL_ID");
    	String role = rp.getParameter("role");
    	String token = rp.getParameter("token");
    	String user = rp.getParameter("user");

    	if (null != aclType) ParamTable.put("ACL_ID", aclType);
    	if (null != role) ParamTable.put("role", role);
    	if (null != token) ParamTable.put("token", token);
    	if (null != user) ParamTable.put("user", user);
        // Always set, because getAclAttributeDataName never returns null even when ACL_ID is
        // missing.
        ParamTable.put("ATTRIBUTE_DATA", getAclAttributeDataName(aclType));

        PTUtility.collectSupplementalData(rp, ParamTable);
        String template = rp.getParameter("TEMPLATE_FLAG");

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(template, role),
    			            ptError);
    }

    /**
     * Process placeholder query prompt.
     */
    private String handlePlaceholderForm(RequestParameters rp, PTError ptError) throws MissingRequiredFieldException
    {
    	// Renders a prompt for a query's placeholder keywords, or the
    	// QueryPromptMissingPlaceholders template when the query has none.
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();

    	// A missing required parameter throws MissingRequiredFieldException out of PerformAction,
    	// where doGet or doPost answers with the generic failure page.
    	String role = rp.getRequiredParameter("role");
    	String token = rp.getRequiredParameter("token");
    	String database = rp.getRequiredParameter("database");
    	String queryString = rp.getRequiredParameter("QUERY_STRING");
    	String attributeData = rp.getParameter("ATTRIBUTE_DATA");
    	
    	ParamTable.put("database", database);
    	ParamTable.put("role", role);
    	ParamTable.put("token", token);
    	
    	if (null != attributeData)
    		ParamTable.put("ATTRIBUTE_DATA", attributeData);

        String promptingQueryXml = rp.getParameter("PROMPTING_QUERY_XML");
        if (promptingQueryXml != null)
        {
        	PromptingQueryDef promptingQuery;
			try
			{
				promptingQuery = PromptingQueryDef.fromXml(promptingQueryXml);
				ParamTable.put("PROMPTING_QUERY_DEF", promptingQuery);
			}
			catch (XmlException e)
			{
				// Invalid prompting query XML is rethrown unchecked and also ends in the generic
				// failure page of doGet or doPost.
				throw new RuntimeException(e);
			}
        }
    	
    	ParamTable.put("QUERY_STRING", queryString);

    	// Only int keywords are examined; a query with none, e.g. one without placeholders, gets
    	// the missing-placeholders template, rendered without supplemental data.
    	if (KeywordLexer.forIntKeywords(queryString).getKeywordNames().isEmpty())
    		return loadTemplate(ParamTable,
    				            PTUtility.getSystemData().getTemplateFile("QueryPromptMissingPlaceholders", role),
    				            ptError);
    	
    	PTUtility.collectSupplementalData(rp, ParamTable);
        String template = rp.getParameter("TEMPLATE_FLAG");

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(template, role),
    			            ptError);
    }

    /******************************************************************
    *   Process Remote
    *******************************************************************/
    private String RemoteForm(RequestParameters rp, PTError ptError)
    {
    	// Served without a token, since PerformAction exempts type 85; only values actually sent
    	// are put into the table.
    	Hashtable<Object, Object> ParamTable = new Hashtable<Object, Object>();

    	String template = rp.getParameter("TEMPLATE_FLAG");
    	String user = rp.getParameter("user"); 
    	String database = rp.getParameter("database"); 
    	String context = rp.getParameter("context");
    	String role = rp.getParameter("role"); 
    	
    	if (null != database) ParamTable.put("database", database);
    	if (null != user) ParamTable.put("user", user);
    	if (null != context) ParamTable.put("context", context);
    	if (null != role) ParamTable.put("role", role);

    	String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
    	
    	if(LIFECYCLE_FLAG != null)
    		ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

    	ParamTable.put("TEMPLATE_NAME", template);
        
        PTUtility.collectSupplementalData(rp, ParamTable);
        
    	return loadTemplate(ParamTable,
    			            PTUtility.getSystemData().getTemplateFile(template, role),
    			            ptError);
    }

    /*****************************************************************
    *   Process Problem (Report) Submit
    ******************************************************************/
    String ProblemSubmitForm(RequestParameters rp, PTError ptError)
    {
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String SESSION_CONTEXT_DB = "";
        String USER = "";
        String localizedString = "";
        int ACTION = PTUtility.getActionType(rp.getParameter("ACTION_FLAG"));
        String RELATION_NAME = rp.getParameter("RELATION_NAME");
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        SESSION_CONTEXT_DB = rp.getParameter("database");

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
				ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("ProblemSubmitForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	ParamTable = new Hashtable<Object, Object>();

        // The problem number is optional here and not normalized, so an empty value still goes
        // through the existence check and fails it with java0236.
        String PROBLEM_NUMBER = rp.getParameter("problem_number");
        if (PROBLEM_NUMBER != null)
        {
            if (!DoesObjectExist(SESSION_TOKEN, ACTION, PROBLEM_NUMBER, ptError))
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0236");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        // Checked even when no problem number was given, so a fatal error already recorded stops
        // the submit with java0321.
        if (ptError.isFatalError())
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0321");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        try
        {
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
            ParamTable.put("user", USER);
            ParamTable.put("database", SESSION_CONTEXT_DB);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            
            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            if (PROBLEM_NUMBER != null)
            	ParamTable.put("problem_number", PROBLEM_NUMBER);

            if (RELATION_NAME != null)
            	ParamTable.put("RELATION_NAME", RELATION_NAME);

            PTUtility.collectSupplementalData(rp, ParamTable);
            
            String externalData = rp.getParameter("EXTERNAL_CONTEXT_DATA");
            if(externalData != null && externalData.length() > 0)
            {
            	try {
            		FormData fd = ContextData.parseExternalContextData(externalData, false);
            		ParamTable.put("EXTERNAL_CONTEXT_DATA", fd);
            	} catch(NullPointerException e){
            		// we are ignoring external context data
            		log.info("Ignoring external context data");
            	}
            }
            
        }
        catch (Exception e)
        {
            log.info("ProblemSubmitForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0372");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process Task Submit
    ******************************************************************/
    String TaskSubmitForm(RequestParameters rp, PTError ptError)
    {
        // Standard session handler for submitting a task; the database path for the template comes
        // from the user's context database, not from the request.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String USER = "";
        String localizedString = "";
        String LOAD_TIME = "";
    	Hashtable<Object, Object> ParamTable = null;

        ui = null;

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

        if (SESSION_ROLE != null && SESSION_TOKEN != null)
        {
            try
            {
				ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("TaskSubmitForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("java0355");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	ParamTable = new Hashtable<Object, Object>();

        try
        {
        	ParamTable.put("role", SESSION_ROLE);
        	ParamTable.put("token", SESSION_TOKEN);
        	ParamTable.put("timestamp", LOAD_TIME);
        	ParamTable.put("user", USER);
        	ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
        	// from_db_path is taken from the resolved UserInfo; a null context database would make
        	// this put throw and be reported as java0373.
        	ParamTable.put("from_db_path", ui.getContextDatabase());
            
            String LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("TaskSubmitForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0373");
    		ptError.setGeneralError(localizedString);
            return null;
        }

    	return loadTemplate(ParamTable, 
    			            PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), 
    			            ptError);
    }

    /*****************************************************************
    *   Process Task Show
    ******************************************************************/
    String TaskShowForm(RequestParameters rp, PTError ptError)
    {
        // Shows a task; besides role and token it requires from_db_path, missing any of which
        // gives roleOrTokenOrLocationDbMissing.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String LIFECYCLE_FLAG = "";
        String USER = "";
        String TASK_NUMBER = "";
        String FROM_DB_PATH = "";
        String LOAD_TIME = "";
        String localizedString = "";
        int ACTION = PTUtility.getActionType(rp.getParameter("ACTION_FLAG"));
    	Hashtable<Object, Object> ParamTable = null;

        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        FROM_DB_PATH = rp.getParameter("from_db_path");

        if (SESSION_ROLE != null && SESSION_TOKEN != null && FROM_DB_PATH != null)
        {
            try
            {
				ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("TaskShowForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("roleOrTokenOrLocationDbMissing");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // The task number is read from task_number, then from task, and defaults to "-1"; no
        // existence check is made before rendering.
        TASK_NUMBER = rp.getParameter("task_number");
        if (TASK_NUMBER == null)
        {
        	TASK_NUMBER = rp.getParameter("task");
        	if (TASK_NUMBER == null)
            	TASK_NUMBER = "-1";
        }

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

    	ParamTable = new Hashtable<Object, Object>();

        try
        {
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", LOAD_TIME);
            ParamTable.put("user", USER);
            ParamTable.put("task_number", TASK_NUMBER);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            ParamTable.put("from_db_path", FROM_DB_PATH);
            // The resolved UserInfo itself is passed to the template under USERINFO.
            ParamTable.put("USERINFO", ui);
            
            LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            if (rp.getParameter("IS_MODIFIABLE") != null)
                ParamTable.put("SUB_IS_MODIFIABLE", rp.getParameter("IS_MODIFIABLE"));

            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("TaskShowForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0374");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // Type 47 renders TEMPLATE_FLAG directly, type 76 selects the template by attribute value,
        // and any other type gets the java0232 error page.
        switch (ACTION)
        {
           	case 47:
           		return loadTemplate(ParamTable, PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), ptError);

           	case 76:
           		return loadTemplate(ParamTable, TEMPLATE_FLAG, SESSION_ROLE, ACTION, ptError);

           	default:
           		localizedString = PTUtility.getSystemData().getResourceString("java0232");
           		return loadWorkspaceErrorTemplate(rp, localizedString, SESSION_ROLE, ptError);
        }
    }

    /*****************************************************************
    *   Process Object Show
    ******************************************************************/
    private String ObjectShowForm(RequestParameters rp, PTError ptError)
    {
        // Shows an object after checking the session, from_db_path and the object's existence,
        // optionally within a named relation.
        UserInfo ui = null;
        String TEMPLATE_FLAG = "";
        String SESSION_ROLE = "";
        String SESSION_TOKEN = "";
        String LIFECYCLE_FLAG = "";
        String USER = "";
        String FROM_DB_PATH = "";
        String localizedString = "";
        String LOAD_TIME = "";
        int ACTION = PTUtility.getActionType(rp.getParameter("ACTION_FLAG"));
        String RELATION_NAME = rp.getParameter("RELATION_NAME");
    	Hashtable<Object, Object> ParamTable = null;

        SESSION_ROLE = rp.getParameter("role");
        SESSION_TOKEN = rp.getParameter("token");
        FROM_DB_PATH = rp.getParameter("from_db_path");

        if (SESSION_ROLE != null && SESSION_TOKEN != null && FROM_DB_PATH != null)
        {
            try
            {
				ui = new CcmApi().GetActiveUserInfo(SESSION_TOKEN);
                USER = ui.getUser();
            }
            catch (CcmApiException e) 
            {
                log.info("ObjectShowForm Exception: " + e.getMessage() );
                localizedString = PTUtility.getSystemData().getResourceString("java0356");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            localizedString = PTUtility.getSystemData().getResourceString("roleOrTokenOrLocationDbMissing");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // A missing cvid defaults to "-1", which is non-empty and so is still looked up by the
        // existence check.
        String CVID = rp.getParameter("cvid");
        if (CVID == null)
            CVID = "-1";

        // Without a relation the existence check goes by action type; with one, objectExists
        // checks the cvid within that relation. Both report java0236 for not found and java0333
        // for a fatal lookup error.
        if (RELATION_NAME == null)
        {
            if (!DoesObjectExist(SESSION_TOKEN, ACTION, CVID, ptError))
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0236");
        		ptError.setGeneralError(localizedString);
                return null;
            }
            else if (ptError.isFatalError())
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0333");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }
        else
        {
            if (!objectExists(SESSION_TOKEN, CVID, RELATION_NAME, ptError))
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0236");
        		ptError.setGeneralError(localizedString);
                return null;
            }
            else if (ptError.isFatalError())
            {
                localizedString = PTUtility.getSystemData().getResourceString("java0333");
        		ptError.setGeneralError(localizedString);
                return null;
            }
        }

        TEMPLATE_FLAG = rp.getParameter("TEMPLATE_FLAG");
        LOAD_TIME = PTUtility.getSystemData().GetConfigurationDataLoadTime();

    	ParamTable = new Hashtable<Object, Object>();

        try
        {
            ParamTable.put("role", SESSION_ROLE);
            ParamTable.put("token", SESSION_TOKEN);
            ParamTable.put("timestamp", LOAD_TIME);
            ParamTable.put("user", USER);
            ParamTable.put("cvid", CVID);
            ParamTable.put("TEMPLATE_NAME", TEMPLATE_FLAG);
            ParamTable.put("from_db_path", FROM_DB_PATH);
            ParamTable.put("USERINFO", ui);
            
            LIFECYCLE_FLAG = rp.getParameter("LIFECYCLE_FLAG");
            
            if(LIFECYCLE_FLAG != null)
            	ParamTable.put("LIFECYCLE_FLAG", LIFECYCLE_FLAG);

            PTUtility.collectSupplementalData(rp, ParamTable);
        }
        catch (Exception e)
        {
            log.info("ObjectShowForm Exception: Invalid Format. " + e.getMessage() );
            localizedString = PTUtility.getSystemData().getResourceString("java0375");
    		ptError.setGeneralError(localizedString);
            return null;
        }

        // Type 48 renders TEMPLATE_FLAG directly, type 77 selects the template by attribute value,
        // and any other type gets the java0232 error page.
        switch (ACTION)
        {
           case 48:
          		return loadTemplate(ParamTable, PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, SESSION_ROLE), ptError);

           case 77:
           		return loadTemplate(ParamTable, TEMPLATE_FLAG, SESSION_ROLE, ACTION, ptError);

           default:
           		localizedString = PTUtility.getSystemData().getResourceString("java0232");
           		return loadWorkspaceErrorTemplate(rp, localizedString, SESSION_ROLE, ptError);
        }
    }

    /*****************************************************************
    * Shows a CR, task or object and returns the value of the
    * attribute named by Param.
    ******************************************************************/
    private String do_Show(Hashtable<Object, Object> hparms, int Action, String Param, PTError ptError) throws CcmApiException, CrNotReadableException, TaskNotReadableException, ObjectNotReadableException 
    {
        // Returns the value of attribute Param on the shown CR, task or object, or null after
        // recording java0376 when the show fails or the action is not 75, 76 or 77.
        ChangeApi api = new ChangeApi(ptError);
        String token = (String)hparms.get("token");
        // The user is resolved for every action, so an inactive token throws CcmApiException
        // before any show, even though only the task and object branches use the result.
        UserInfo ui = new CcmApi().GetActiveUserInfo(token);
        String NewSelectedAttributeValue = null;

        FormData trackerPageData = null;
        switch (Action)
        {
            case 75:	// CR
            {
                // The process security builds the page data from the table for the named
                // attribute; the table still holds the empty placeholder added by loadTemplate.
                trackerPageData = PTUtility.getCRProcessSecurity().AttributeTemplateShow(hparms, Param);
                boolean success = api.ccmProblemShow(token, trackerPageData, false);

                if (success == false)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
                    return null;
                }
                // A CR that shows successfully but is not readable by the user's groups throws
                // CrNotReadableException, which loadTemplate reports as java0322.
                if (!new GroupSecurity(token, 0).isObjectReadable(trackerPageData))
                    throw new CrNotReadableException("User not allowed to view cr.");

                // Removing Param drops the placeholder from the table, and dropping forced-in
                // attributes leaves the page data with the attributes actually shown before the
                // value is read.
                hparms.remove(Param);
                trackerPageData.removeAllForcedInAttributes();
                NewSelectedAttributeValue = trackerPageData.getAttribute(Param).getValue();
                break;
            }
            
            case 76:	// task
            {
                trackerPageData = PTUtility.getTaskProcessSecurity().AttributeTemplateShow(hparms, Param);
                // Tasks and objects are read through the database access for from_db_path, which
                // the show handlers always put into the table.
                DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess((String)hparms.get("from_db_path"), ptError);
                
                // A TaskNotWritableException is ignored, so a task that can be read but not
                // written is still shown and its attribute value returned.
                try {
					boolean success = da.showTask(ui, trackerPageData, true, false, false);
	
	                if (!success)
	                {
	                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
	                    return null;
	                }
                } catch (TaskNotWritableException e) {
                	// ignored
                }

                hparms.remove(Param);
                trackerPageData.removeAllForcedInAttributes();
                NewSelectedAttributeValue = trackerPageData.getAttribute(Param).getValue();
                break;
            }
                
            case 77:	// object
            {
                trackerPageData = PTUtility.getObjectProcessSecurity().AttributeTemplateShow(hparms, Param);
                DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess((String)hparms.get("from_db_path"), ptError);
                // The object show's result is not checked; the attribute value is read whatever it
                // returns.
                da.showObject(ui, trackerPageData, true);
                hparms.remove(Param);
                trackerPageData.removeAllForcedInAttributes();
                NewSelectedAttributeValue = trackerPageData.getAttribute(Param).getValue();
                break;
            }
            
            
            default:
            {
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0376"));
                return null;
            }
        }
        return NewSelectedAttributeValue;
    }

    /***************************************************
    *   A helper method to determine if an object exists in a database.
    ***************************************************/
    private static boolean objectExists(String token, String cvid, String relation, PTError ptError) 
    {
        // An empty or null cvid is reported as java0332 without a lookup; otherwise the result of
        // the relation-aware ccmObjectExists is returned.
        if (cvid == null || cvid.length() == 0)
        {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0332"));
            return false;
        }

        ChangeApi api = new ChangeApi(ptError);
        if (api.ccmObjectExists(token, cvid, relation))
            return true;
        else
            return false;
    }

    /***************************************************
    *   A helper method to determine if a database object exists.
    ***************************************************/
    private boolean DoesObjectExist(String token, int Action, String objectId, PTError ptError)
    {
        // Checks existence of a CR (45, 46, 75), task (47, 76) or object (48, 77); an empty id
        // records that kind's own message and returns false.
        try
        {
        	ChangeApi api = new ChangeApi(ptError);
            switch (Action)
            {
	            case 45: // fall-thru
	            case 46: // fall-thru
	            case 75:
	                if (objectId == null || objectId.length() == 0)
	                {
	                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0320"));
	                    return false;
	                }
	                return api.ccmProblemExists(token, objectId);

	            case 47: // fall-thru
	            case 76:
	                if (objectId == null || objectId.length() == 0)
	                {
	                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0326"));
	                    return false;
	                }
	                return api.ccmTaskExists(token, objectId);
	
	            case 48: // fall-thru
	            case 77:
	                if (objectId == null || objectId.length() == 0)
	                {
	                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0332"));
	                    return false;
	                }
	                return api.ccmObjectExists(token, objectId);
	
	            // Any other action type records java0377 and returns false without a lookup.
	            default:
	                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0377"));
	                break;
            }
        }
        catch (Exception e)
        {
            // An exception during a lookup is logged and recorded as java0333, so callers see
            // false together with a recorded error.
            log.info("DoesObjectExist Exception: " + e.getMessage() );
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0333"));
        }
        // Reached only by the default case or an exception; found and not-found results return
        // directly from their cases.
        return false;
    }
}
