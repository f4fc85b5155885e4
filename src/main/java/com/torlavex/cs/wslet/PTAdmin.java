/*
 * Builds the text an admin or user page embeds for one request: JavaScript variable declarations,
 * HTML OPTION lists, or bare values such as paths, formats, sizes and flags. doRun first reads the
 * shared PT_ERROR and CONTEXT_DATA globals. It then asks getControlType which known local
 * parameter is present, maps that parameter to a numeric code, and runs the matching switch
 * branch. Many branches delegate to private builders such as getAttributeData, getDatabaseData,
 * getServerConfigData, getSavedReports and getUserProfileValue. getAttributeData emits one
 * JavaScript object per attribute by chaining through getAttrType, getParamValueByIndex,
 * getEntryName and getAttrbiuteValueData. The one PTError object is shared by all branches, and a
 * fatal state before or after the switch makes doRun return null instead of the built text.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cm.objectapi.BusinessLogicException;
import com.torlavex.cm.objectapi.ServerCommunicationException;
import com.torlavex.cm.objectapi.helper.Attribute;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.ListboxMgr;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.process.trigger.TriggerMgr;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.report.ResultsMetadata;
import com.torlavex.cs.report.ResultsMetadataAccessor;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserMgr;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.CmBuildUtils;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.util.velocitytools.HtmlOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Request handler built on Wslet. doRun reassigns the instance field contextData once it has
 * passed its first error check, so branches that read the field see the current request's context,
 * not an earlier one.
 */
public class PTAdmin extends Wslet
{
	/**
	 * Class-wide logger. Its debug-enabled state is also output: case 300 prints it, and doDebug
	 * uses it to pick the image shown.
	 */
	static final Logger log = Logger.getLogger( PTAdmin.class );
    public static final String SCCS_ID = "@(#) %full_filespec: PTAdmin.java,287:java:W#1 %";


    /**
     * Local parameter name that selects the optimized listbox branch. getControlType maps it to
     * the code declared on the next line.
     */
    public static final String    OPT_LB_PROCESS_DATA     = "OPT_LB_PROCESS_DATA";
    /**
     * The id_ codes sit above 100000, away from the literal codes used in the switch.
     * getControlType returns each one for the parameter of the matching name.
     */
    public static final int       id_OPT_LB_PROCESS_DATA = 100149;
    public static final int       id_SUPPORT_ID          = 100152;
    public static final int       id_SUPPORT_PASSWORD    = 100153;
    public static final int       id_LISTBOX_SCRIPT_FILES  = 100154;
    public static final int       id_LISTBOX_ATTR_HIERARCHY= 100155;
    public static final int       id_USER_ON_CENTRAL_DATABASE= 100156;
    /**
     * These names double as the local parameter keys that getControlType tests. The first one
     * present in the request decides which branch runs.
     */
    public static final String ADMIN_WINDOW_OPTIONS             = "ADMIN_WINDOW_OPTIONS";
    public static final String USER_WINDOW_OPTIONS              = "USER_WINDOW_OPTIONS";
    public static final String REPORT_WINDOW_OPTIONS            = "REPORT_WINDOW_OPTIONS";
    public static final String UTILITY_WINDOW_OPTIONS           = "UTILITY_WINDOW_OPTIONS";
    public static final String UTILITY_SMALL_WINDOW_OPTIONS     = "UTILITY_SMALL_WINDOW_OPTIONS";
    public static final String FILE_DOWNLOAD_WINDOW_OPTIONS     = "FILE_DOWNLOAD_WINDOW_OPTIONS";
    public static final String CONTENT_TYPE_CHARSET             = "CONTENT_TYPE_CHARSET";
    public static final String SUPPORT_TASKS              		= "SUPPORT_TASKS";
    public static final String CAN_CREATE_TASKS              	= "CAN_CREATE_TASKS";
    public static final String USER_SCOPE_OPTIONS               = "USER_SCOPE_OPTIONS";
    public static final String USER_SCOPE_ALL_VALUE             = "USER_SCOPE_ALL_VALUE";
    public static final String USER_SCOPE_OTHER_VALUE           = "USER_SCOPE_OTHER_VALUE";
    public static final String NO_SORT                          = "NO_SORT";
    public static final String LISTBOX_SCRIPT_FILES             = "LISTBOX_SCRIPT_FILES";
    public static final String LISTBOX_ATTR_HIERARCHY           = "LISTBOX_ATTR_HIERARCHY";
    public static final String USER_ON_CENTRAL_DATABASE         = "USER_ON_CENTRAL_DATABASE";

    public static final String JAVA_APPLET_ENABLED= "JAVA_APPLET_ENABLED";

    /**
     * The date format keys map to codes 257 through 261. The CURRENT_DATE_FORMAT key runs the
     * common-format detection in case 257, not a plain format lookup.
     */
    public static final String  USERNAME_FORMAT         = "USERNAME_FORMAT";
    public static final String  CURRENT_DATE_FORMAT     = "CURRENT_DATE_FORMAT" ;
    public static final String  SUBMIT_DATE_FORMAT      = "SUBMIT_DATE_FORMAT";
    public static final String  QUERY_DATE_FORMAT       = "QUERY_DATE_FORMAT";
    public static final String  SHOW_DATE_FORMAT        = "SHOW_DATE_FORMAT";
    public static final String  REPORT_DATE_FORMAT      = "REPORT_DATE_FORMAT";

    /**
     * For SERVLET_PATH the value of the local parameter is compared in case 209 against literal
     * strings equal to these names. The constants themselves are not used there.
     */
    public static final String  PTWEB_SERVLET           = "PTWEB_SERVLET";
    public static final String  PTACTION_SERVLET        = "PTACTION_SERVLET";
    public static final String  PTADMINACTION_SERVLET   = "PTADMINACTION_SERVLET";
    public static final String  PTIMAGES_PATH           = "PTIMAGES_PATH";
    public static final String  RELATIONSHIP_IMAGES_PATH = "RELATIONSHIP_IMAGES_PATH";
    public static final String  IMAGES_PATH             = "IMAGES_PATH";
    public static final String  TRAPEZE_PATH            = "TRAPEZE_PATH";
    public static final String  BASE_PATH               = "BASE_PATH";
    public static final String  PTUPDATE_SERVLET        = "PTUPDATE_SERVLET";
    public static final String  PTSCRIPTS_PATH          = "PTSCRIPTS_PATH";
    public static final String  LISTBOX_DEFAULT_VALUE   = "LISTBOX_DEFAULT_VALUE";
    public static final String 	AVAILABLE_TRIGGERS		= "AVAILABLE_TRIGGERS";
    public static final String	USER_SEARCHBASE			= "USER_SEARCHBASE";
    public static final String  HOST_NAME               = "HOST_NAME";
    public static final String  HOST_PROTOCOL           = "HOST_PROTOCOL";
    public static final String  HOST_PORT               = "HOST_PORT";
    public static final String 	CS_HOME					= "CS_HOME";
    public static final String	LDAP_SEARCHBASE			= "LDAP_SEARCHBASE";
    public static final String	LDAP_UNIQUE_ID			= "LDAP_UNIQUE_ID";

    /**
     * getControlType maps SMTP_SERVER to 334 and FROM_EMAIL_ADDRESS to 335. Both branches emit a
     * quoted JavaScript string variable.
     */
    public static final String SMTP_SERVER                = "SMTP_SERVER";
    public static final String FROM_EMAIL_ADDRESS        = "FROM_EMAIL_ADDRESS";

	// Resource used by getAttributeData(); implies that all attribute controls on page should be skipped (don't write JS for controls)
	public static final String SKIP_UI_CONTORLS	= "SKIP_UI_CONTORLS";

	// Full path to Javascript source
	public static final String JS_PATH = "JS_PATH";

     /**
      * Holds the current request's context data, or null when the CONTEXT_DATA global is missing
      * or empty. Only the CAN_CREATE_TASKS and MIME_TYPE branches read it.
      */
     private ContextData contextData = null;

    /**
     * Returns the text for the control chosen by getControlType. It returns null when the error
     * object is missing or already fatal on entry, on the default branch, on branch-specific
     * validation failures, or when the error object is fatal after the switch.
     */
    @Override
    protected String doRun()
    {
    	PTError             errorObj = (PTError) getGlobalParam("PT_ERROR");
    	StringBuilder   j = new StringBuilder("");

		if ( errorObj == null || errorObj.isFatalError() ){
			return null;
		}
		// grab values we need to pass to other subMethods
		contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
		// An empty context is turned into null so that later branches need only one null test
		// before calling getContextDataAttribute.
		if( contextData == null || contextData.size() == 0 ) {
			contextData = null;
		}
	    // Codes come from getControlType. A code with no case here, including -1 when no known
	    // parameter is present, reaches default and is reported as an invalid action.
	    switch( getControlType() )
	    {
		    case 83:								// CCM_DEBUG
			{
		        j.append(doDebug());
		        break;
		    }

			case 202:								// return <OPTIONS> for system roles
			{
				j.append(getLoginRolesAsOptions());
			    break;
			}

		    case 171:								/* return all attributes from config file */
		    {
		        j.append(getAttributeData());
		        break;
		    }

		    case 210:								// SERVER_CONFIG_DATA
		    {
		    	j.append(getServerConfigData());
		    	break;
		    }

		    case 211:								// SERVER_PROPERTY
		    {
		    	j.append(getServerProperty());
		    	break;
		    }

		    case 154:								// CR_PROCESS_DATA: create the lifecycle XML file if missing and return its data
		    {
		    	CrProcessMgr    manager = new CrProcessMgr();
		    	String          processXml = (String) getGlobalParam( "CR_PROCESS_XML" );

		    	// A missing or empty CR_PROCESS_XML is rejected with resource message java0380
		    	// before any file path is built.
		    	if( processXml == null || processXml.length() == 0 ) {
		    		log.info("PTAdmin: CR_PROCESS_DATA: Invalid Lifecycle XML File");
		    		errorObj.appendMessage(PTUtility.getSystemData().getResourceString("java0380"));
		    		errorObj.setGeneralError();
		    		return( null );
		    	}

		    	// The name is simply appended to the process directory, so a name containing ".."
		    	// segments could resolve somewhere else. isInsideDirectory compares canonical
		    	// paths and the request is refused when the result falls outside that directory.
		    	String processFile = PTUtility.getCRProcessDir() + processXml;
		    	if( !isInsideDirectory(new File(PTUtility.getCRProcessDir()), new File(processFile)) ) {
		    		log.info("PTAdmin: CR_PROCESS_DATA: Invalid Lifecycle XML File");
		    		errorObj.appendMessage(PTUtility.getSystemData().getResourceString("java0380"));
		    		errorObj.setGeneralError();
		    		return( null );
		    	}
		    	// When the lifecycle file does not exist yet, it is created from the template
		    	// returned by getNewCRProcess. The template is written in the configured Java
		    	// charset before the data is read back below.
		    	if( !new File(processFile).exists() ) {
		    		try {
		    			FileOutputStream out = new FileOutputStream(processFile);
		    			try {
		    				// Closing the writer closes its underlying stream. The finally block
		    				// still closes out if the write threw before writer.close ran. Any
		    				// failure during creation sets error java0381 and returns null.
		    				OutputStreamWriter writer = new OutputStreamWriter(out,
		    						PTUtility.getSystemData().GetJavaStringCharSet());
		    				writer.write(manager.getNewCRProcess());
		    				writer.close();
		    			} finally {
		    				out.close();
		    			}
		    		} catch( Exception e ){
		    			log.info("PTAdmin: CR_PROCESS_DATA: Could not Create Lifecycle XML File: " + e.getMessage());
		    			errorObj.setGeneralError(PTUtility.getSystemData().getResourceString("java0381"));
		    			return( null );
		    		}
		    	}
		    	// GetCRProcessData receives the bare file name, not the path built above. The
		    	// existence check and the file creation use the full path.
		    	j.append(manager.GetCRProcessData(processXml, errorObj));
		        break;
		    }

		    case 153:								// CR_PROCESS_PATH
		    {
		    	j.append(PTUtility.getCRProcessDir());
		    	break;
		    }

            case 277:                    // send admin-designated list of transition users
		    {
		    	String          token = (String) getGlobalParam( "token" );

		    	// Any failure while loading transition users sets a general error and is logged.
		    	// Whether the page then receives null is decided by the fatal-error check after
		    	// the switch.
		    	try {
		            UserMgr userMgr = new UserMgr();
		            String          text = userMgr.transitionUserDataJS( token );
		            j.append(text );
		    	} catch( Exception e ){
		    		errorObj.setGeneralError(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0379"));
		            log.error("PTAdmin: TRANSITION_USER_LIST: Failed to load users.", e);
		    	}
		        break;

		    }

            case 331:                       // TOGGLE_FILTER_ENABLED: unchecked when ALL_USERS_THRESHOLD is positive
            {
				// Checkbox state text. A positive integer in ALL_USERS_THRESHOLD gives UNCHECKED;
				// for example "25" gives UNCHECKED. A value of "0" or "-1", a missing value, or
				// non-numeric text all leave the default CHECKED.
				String      writeValue = "CHECKED";


                String allUsersThreshold =com.torlavex.cs.util.PTUtility.getSystemData().getSystemValue( "ALL_USERS_THRESHOLD" );

                if( allUsersThreshold != null ){
                	try {
                		if ( Integer.parseInt(allUsersThreshold) > 0 ) {
                			writeValue = "UNCHECKED";
                		}
                	}
                	catch ( Exception e ) {
                		j.append("");
                	}
                }

                j.append(writeValue);
                break;
            }
            
            case 311:                       // return username format direction
            {
                // escape16 output is wrapped in a client-side unescape call, so the page decodes
                // the value back to its original characters inside a single-quoted literal.
                j.append( "var username_format = unescape('" + PTUtility.escape16(PTUtility.getSystemData().getUserNameFormat()) + "');" );
                break;
            }

            case 305:                       // return user's role list for the current session
            {
                try {
                	String token = (String) getGlobalParam( "token" );
                	UserInfo userInfo = new CcmApi().GetUserInfo( token );
                	// Joins the session user's privileges with "|". For example, privileges admin
                	// and user become var user_roles = unescape('admin|user');. Any failure,
                	// including a lookup error, logs and emits an empty role string instead of
                	// setting an error.
                	j.append("var user_roles = unescape('");
                	boolean firstRole = true;
		    	    for ( String role : userInfo.getPrivileges() ){
	    	    		if (firstRole) {
			    		    firstRole = false;
		    		    }
		    		    else {
			        	    j.append("|");
		    		    }

            		    j.append( role );
   		    	    }
                	j.append("');");
                } catch (Exception e) {
                    log.error("Failed to get user role list: " + e.getMessage(), e);
                    j.append("var user_roles = unescape('');");
                }

                break;
            }

            case 307:			// JAVA_APPLET_ENABLED
            {
                // Emits the configured applet flag as an unquoted JavaScript value.
                j.append( "var java_applet_enabled = " + com.torlavex.cs.util.PTUtility.getSystemData().getCSJavaAppletEnabled() + ";" );
            	break;
            }

            case 258:			// SUBMIT_DATE_FORMAT
            {
                // The four date-format branches share one shape: a JavaScript variable holding the
                // escape16 form of the matching SystemData format, decoded client-side by
                // unescape.
                j.append( "var SubmitDateFormat = unescape('" + PTUtility.escape16(com.torlavex.cs.util.PTUtility.getSystemData().GetSubmitDateFormat()) + "');" );
                break;
            }

            case 259:			// QUERY_DATE_FORMAT
            {
                j.append( "var QueryDateFormat = unescape('" + PTUtility.escape16(com.torlavex.cs.util.PTUtility.getSystemData().GetQueryDateFormat()) + "');" );
            	break;
            }

            case 260:			// REPORT_DATE_FORMAT
            {
                j.append( "var ReportDateFormat = unescape('" + PTUtility.escape16(com.torlavex.cs.util.PTUtility.getSystemData().GetReportsFormat()) + "');" );
                break;
            }

            case 261:			// SHOW_DATE_FORMAT
            {
                j.append( "var ShowDateFormat = unescape('" + PTUtility.escape16(com.torlavex.cs.util.PTUtility.getSystemData().GetShowDateFormat()) + "');" );
            	break;
            }

            case 262:			// SUPPORT_TASKS
            {
            	// The boolean is spelled out as the literals true or false, so the emitted
            	// statement is valid JavaScript either way.
            	j.append( "var SupportTasks = " +
            			(com.torlavex.cs.util.PTUtility.getSystemData().SupportTasks() ? "true" : "false") + ";" );
            	break;
            }

            case 349:			// CAN_CREATE_TASKS
            {
            	boolean canCreateTasks = false;

            	// Whether tasks can be created depends on the crstatus value in the request
            	// context. The process definition's state of that name is asked canAssociateTasks.
            	// A missing context, a missing attribute or an unknown state (ProcessException)
            	// all leave the result false.
            	FormAttribute formAttr = (contextData != null) ? contextData.getContextDataAttribute("crstatus") : null;

            	if( formAttr != null ) {
            		try {
            			canCreateTasks = ServiceLocator.processService().getProcess().getStateDef(formAttr.getValue()).canAssociateTasks();
            		} catch( ProcessException e ) {
            			// unknown state: tasks cannot be created
            		}
            	}
		    	j.append( "var canCreateTasks = " + canCreateTasks + ";" );
		    	break;
            }

            case 266:			// USER_SCOPE_OPTIONS
            {
				// The value of USER_SCOPE_OPTIONS names which scope to preselect;
				// getUserScopeOptions interprets it.
				String              scope = null;
				scope = (String) getLocalParam("USER_SCOPE_OPTIONS");
                j.append( getUserScopeOptions( scope ) );
                break;
            }

            case 279:			// ADMIN_WINDOW_OPTIONS
            {
                // The window-option branches pass the configured option strings through unchanged,
                // with no JavaScript wrapping.
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetAdminWindowOptions() );
                break;
            }

            case 280:			// USER_WINDOW_OPTIONS
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetUserWindowOptions() );
                break;
            }

            case 281:			// REPORT_WINDOW_OPTIONS
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetReportWindowOptions() );
                break;
            }

            case 282:			// UTILITY_WINDOW_OPTIONS
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetUtilityWindowOptions() );
                break;
            }

            case 283:			// UTILITY_SMALL_WINDOW_OPTIONS
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetUtilitySmallWindowOptions() );
                break;
            }

            case 296:			// FILE_DOWNLOAD_WINDOW_OPTIONS
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetFileDownloadWindowOptions() );
                break;
            }

            case 291:			// USER_SCOPE_ALL_VALUE
            {
            	j.append( "var user_all_value = \"" + com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopeAllValue() + "\";" );
            	break;
            }

            case 292:			// USER_SCOPE_OTHER_VALUE
            {
            	j.append("var user_other_value = \"" + com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopeOtherValue() + "\";" );
            	break;
            }

            case 297:			// MIME_TYPE: mime type derived from the file extension
            {
                FormAttribute   attribute = null;
                String          fName = null;
				// MIME_TYPE's value names a context attribute that holds the file name. When
				// CCM_REPORT is present, the name comes from the CCM_FILE global instead and the
				// context is not consulted.
				String reportKey = (String) getLocalParam("MIME_TYPE");

				String ccmReport = (String) getLocalParam("CCM_REPORT");

				if (ccmReport != null) {
                	fName = (String) getGlobalParam("CCM_FILE");
	            } else {
	            	attribute = (contextData != null) ? contextData.getContextDataAttribute(reportKey) : null;
    	            if ( attribute != null ) {

						// An attribute whose value counts as empty is treated the same as a
						// missing attribute, so the error branch below handles it.
						if (StringUtils.valueIsEmty(attribute.getValue())) {
							fName = null;
						} else {
                			fName = attribute.getValue();
                		}
                	}
                }

                // Extension trace: "result.csv-2" gives "csv-2" after the last dot, and cutting at
                // the last dash leaves "csv". A name without a dot passes null to GetMimeType, and
                // a name ending in a dot passes "".
                if ( fName != null && fName.length() != 0) {
					String extension = null;
					int dotIdx;
					if ((dotIdx = fName.lastIndexOf(".")) >= 0) {
						dotIdx++;
						try {
							extension = fName.substring(dotIdx, fName.length());
							// strip a trailing "-..." suffix from the extension
							int dashIdx = extension.lastIndexOf("-");
							if (dashIdx >= 0) {
								extension = extension.substring(0, dashIdx);
							}
						} catch (Exception e) {
							extension = null;
						}
					}
					j.append(PTUtility.getSystemData().GetMimeType(extension, false, ""));
                } else {
					// When no usable file name is found, resource message java0386 is appended and
					// null is returned. The general-error flag is not set here.
					log.info("PTAdmin: " + reportKey + " does not exist in call for " + "MIME_TYPE.");
	                errorObj.appendMessage(PTUtility.getSystemData().getResourceString("java0386"));
					return null;
                }
                break;
            }

            case 298:			// REPORT_SIZE: size of the user's report file
            {
				// A missing CCM_FILE sets a report error and returns null before any file system
				// access.
				String fName = (String) getGlobalParam("CCM_FILE");

				if (fName == null) {
					log.info("Required parameter: CCM_FILE was not passed in the request.");
					errorObj.setReportError("Missing required parameter.");
					return null;
				}

				// The file is looked up in the requesting user's wsfiles directory. A name that
				// resolves outside that directory, or a file that does not exist, reports size 0
				// rather than an error.
				String userDir = PTUtility.getWsfilesDir((String) getGlobalParam("user"));
				File file = new File(userDir + fName);
				if (isInsideDirectory(new File(userDir), file) && file.exists()) {
					j.append(file.length());
				} else {
					j.append("0");
				}
                break;
            }

			case 299:			// SESSION_INFORMATION
			{
				String encoding =  (String) getLocalParam("REPORT_ENCODING");
				// Session information from CcmApi is encoded with the REPORT_ENCODING parameter
				// through StringUtils.encodeString before it is output.
				String session_information = new CcmApi().SessionInformation();

				String encoded_session_informatin = StringUtils.encodeString(session_information, encoding);
				j.append(encoded_session_informatin);
				break;
			}

			case 245:			// CS_REPORT_DATA
			{
				try
				{
					ReportMgr reportMgr = new ReportMgr();
					// With no CS_REPORT_XML, a fresh name from DbUtils.GetNextReportName is used,
					// which is the same path CS_REPORT_NEW always takes.
					String reportXml = (String) getGlobalParam("CS_REPORT_XML");
					if (reportXml != null && reportXml.length() != 0) {
						j.append( reportMgr.GetCSReportData(reportXml, errorObj) );
					} else {
						j.append( reportMgr.GetCSReportData(DbUtils.GetNextReportName(), errorObj) );
					}
				}catch( Exception e ){
					// Any exception while loading report data sets a general error and returns
					// null at once, skipping the post-switch check.
					errorObj.setGeneralError(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0382"));
					log.error("Failed to Open Report XML File", e);
					return null;
				}
				break;
			}

			case 246:			// CS_REPORT_NEW
			{
				try
				{
					ReportMgr reportMgr = new ReportMgr();
					j.append( reportMgr.GetCSReportData(DbUtils.GetNextReportName(), errorObj) );
				}catch( Exception e ){
					errorObj.setGeneralError("Failed to Create New Report XML File");
					log.error(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0383"), e);
					return null;
				}
				break;
			}

			case 294:			// BUILD_NUMBER
			{
	            j.append(PTUtility.getBuildNumber());
				break;
			}

			case 230:			// WSCONFIG_PATH
			{
				j.append(PTUtility.getWsconfigDir());
				break;
			}

			case 300:					// print out is_debug flag
			{
			    // Prints true or false as text, reflecting only this class's logger.
			    j.append(log.isDebugEnabled());
			    break;
			}

			case 301:	//get last n lines of log file
			{
				String get_last_log_lines =  (String) getLocalParam("GET_LAST_LOG_LINES");
				String last_n_log_lines = null;
				int last_n_log_lines_value = 0;
				try
				{
					// Integer.valueOf throws NumberFormatException both for non-numeric text and
					// for a missing (null) parameter. Either case falls back to reading the last
					// 500 lines.
					last_n_log_lines_value = Integer.valueOf(get_last_log_lines);
					last_n_log_lines =  PTUtility.readLogTail(last_n_log_lines_value);
				}
				catch ( NumberFormatException nfe )
				{
					// default to 500 on invalid arg.
					last_n_log_lines_value = 500;
					last_n_log_lines = PTUtility.readLogTail(last_n_log_lines_value);
				}

				String encoding =  (String) getLocalParam("REPORT_ENCODING");

				// The log tail is encoded with REPORT_ENCODING, the same way as the
				// session-information and server-property outputs.
				String encoded_last_n_log_lines = StringUtils.encodeString( last_n_log_lines, encoding );
				j.append( encoded_last_n_log_lines );
				break;
			}

            case 302:			// RELEASE
            {
            	j.append(PTUtility.getRelease());
            	break;
            }

            case 304:			// CM_REPORTING_DEPENDENCIES
            {
                CmBuildUtils        cmUtils;
                List                results = null;
	    		String              userToken;
                int                 i;
				boolean             isError = false;
				String 				cmObjectsJsDataIdentifier;
				String              dependentAttrib;
				String					attr_release;

	    		// The RELEASE and dependent_attr globals choose the release and whether purposes
	    		// or builds are listed. Any other dependent_attr value emits only the empty array
	    		// declaration.
	    		attr_release = (String) getGlobalParam("RELEASE");
	    		dependentAttrib = (String) getGlobalParam("dependent_attr");
	    		cmObjectsJsDataIdentifier = getJSIdentifier("values");

				try {
	    			userToken = (String)getGlobalParam("token");
	    			cmUtils = new CmBuildUtils(userToken);

					// The array is always declared, so client code can test its length even when
					// no element lines follow.
					j.append("var " + cmObjectsJsDataIdentifier + " = new Array();" + PTUtility.Line_Separator);
					if(dependentAttrib.equalsIgnoreCase("purpose")) {
						results = cmUtils.getPrepPurposes(attr_release);
						// An empty result is not an exception, but it still sets
						// ACTION_STATUS_VALUE to false and sets an ERROR_STATE message built with
						// the release name.
						if (results.size() == 0) {
							addGlobalParam("ACTION_STATUS_VALUE","false");
							addGlobalParam("ERROR_STATE",PTUtility.getSystemData().getResourceString("java0605", attr_release));
						} else {
							for (i=0; i<results.size(); i++) {
								j.append(cmObjectsJsDataIdentifier + "[" + i + "] = " +
											"unescape(\"" + PTUtility.escape16((String)results.get(i)) + "\");" + PTUtility.Line_Separator );
							}
						}
					} else if(dependentAttrib.equalsIgnoreCase("build")) {
						results = cmUtils.getBaselinesForRelease(attr_release);
						if (results.size() == 0) {
							addGlobalParam("ACTION_STATUS_VALUE","false");
							addGlobalParam("ERROR_STATE",PTUtility.getSystemData().getResourceString("java0606", attr_release));
						} else {
							for (i=0; i<results.size(); i++) {
								// Each build row is a map of Attribute values keyed name, build,
								// purpose and create_time. The displayname joins them as "build -
								// name - purpose - date", leaves out the build part when it is
								// absent, and formats the date in the query date format.
								j.append(cmObjectsJsDataIdentifier + "[" + i + "] = new Object();" + PTUtility.Line_Separator );
								Map buildObj = (Map) results.get(i);
								j.append(cmObjectsJsDataIdentifier + "[" + i + "].fullname = " +
											"unescape(\"" + PTUtility.escape16((String)((Attribute)buildObj.get("name")).getValue()) + "\");" + PTUtility.Line_Separator );
								j.append(cmObjectsJsDataIdentifier + "[" + i + "].displayname = " +
											"unescape(\"");
								if(buildObj.get("build")!=null) {
									j.append(PTUtility.escape16((String)((Attribute)buildObj.get("build")).getValue()) + " - ");
								}
								j.append(PTUtility.escape16((String)((Attribute)buildObj.get("name")).getValue()) + " - ");
								j.append(PTUtility.escape16((String)((Attribute)buildObj.get("purpose")).getValue()) + " - ");
								CsDateFormat sdf = new CsDateFormat(com.torlavex.cs.util.PTUtility.getSystemData().GetQueryDateFormat());
								j.append(sdf.format((Date)((Attribute)buildObj.get("create_time")).getValue()) + "\");");
								j.append(PTUtility.Line_Separator);
							}
						}
					}
				} catch (CcmApiException e) {
				// The three checked exceptions are handled the same way: they are logged here,
				// then flagged below with a message chosen by dependent_attr. Any elements already
				// appended stay in the output.
				isError = true;
					log.error("Failed to retrieve CM query objects for"+dependentAttrib,e);
				} catch (ServerCommunicationException e) {
				isError = true;
					log.error("Failed to retrieve CM query objects for"+dependentAttrib,e);
				} catch (BusinessLogicException e) {
				isError = true;
					log.error("Failed to retrieve CM query objects for"+dependentAttrib,e);
				}

				// On a failure, ACTION_STATUS_VALUE and ERROR_STATE are set through global params
				// rather than the PTError object, so the branch still returns its partial text.
				if(isError == true) {
					addGlobalParam("ACTION_STATUS_VALUE","false");
					if(dependentAttrib.equalsIgnoreCase("purpose")) {
						addGlobalParam("ERROR_STATE",PTUtility.getSystemData().getResourceString("java0604"));
					} else if(dependentAttrib.equalsIgnoreCase("build")) {
						addGlobalParam("ERROR_STATE",PTUtility.getSystemData().getResourceString("java0603"));
					}
				}

	    		break;
            }

            case 233:			// DCM_DELIMETER
            {
    			StringBuilder              dcmDelimeter = new StringBuilder();
				String          token = (String) getGlobalParam( "token" );
				dcmDelimeter.append("var dcm_delimeter = unescape(\"");
				// The delimiter is fetched per user token and escaped for a double-quoted unescape
				// literal.
				dcmDelimeter.append( PTUtility.escape16(DbUtils.GetDCMDelimiter( token ) ));
				dcmDelimeter.append("\");" );
				j.append(dcmDelimeter.toString());
    			break;
            }

            case 289:			// CONTENT_TYPE_CHARSET
            {
                j.append( com.torlavex.cs.util.PTUtility.getSystemData().GetJavaStringCharSet() );
            	break;
            }

            case 240:			// LISTBOX_DEFAULT_VALUE
            {
            	String              defValue;
				defValue = com.torlavex.cs.util.PTUtility.getSystemData().GetListboxDefault();
                // The default listbox value is placed between double quotes without escaping.
                j.append("var default_listbox_value = "+"\""+defValue+"\";");
                break;
            }

            case 243:			// DEFAULT_DATABASE
            {
            	String          defaultDb = com.torlavex.cs.util.PTUtility.getSystemData().GetDefaultDatabase();
            	// The default database name is escaped and followed by a line separator, unlike
            	// most single-statement branches here.
            	j.append( "var default_database = unescape('" + PTUtility.escape16(defaultDb) + "');" + PTUtility.Line_Separator );
                break;
            }

            case 228:			// DATABASE_DATA
            {
            	j.append( getDatabaseData() );
            	break;
            }

            case 229:			// DATABASE_ALIAS
            {
                String              token;
				CcmApi			ccmApi;
                UserInfo            userInfo = null;

                try {
                    token = (String) getGlobalParam( "token" );
					ccmApi = new CcmApi();
                    userInfo = ccmApi.GetActiveUserInfo( token );

                    // Returns the alias of the active user's database config entry. Any failure,
                    // including having no active user, appends an empty string and sets no error.
                    j.append(com.torlavex.cs.util.PTUtility.getSystemData().getCcmDatabase( userInfo.getDatabase() ).getAlias());
               } catch (Exception e) {
					j.append("");
				}
				break;
            }

            case 232:			// USER_PROFILE_VALUE
            {
            	// getUserProfileValue can leave a fatal error behind. It is cleared here so the
            	// post-switch check does not turn the profile value into null.
            	j.append( getUserProfileValue( errorObj ) );
            	if ( errorObj.isFatalError() ) {
            		errorObj.ClearError();
            	}
            	break;
            }

            case 286:			// AVAILABLE_TRIGGERS
            {
            	String availableTriggers = (String) getLocalParam( "AVAILABLE_TRIGGERS" );
            	TriggerMgr mgr = new TriggerMgr();
            	// TriggerMgr builds the script from the raw value of the AVAILABLE_TRIGGERS
            	// parameter.
            	j.append( mgr.generateTriggerJavaScript( availableTriggers ) );
            	break;
            }

            case 151:			// CCM_ROLE_ASSIGNMENTS
            {
				String token = (String) getGlobalParam("token");
				String database = (String) getGlobalParam("database");
				UserMgr userMgr = new UserMgr();
				// UserMgr reports its failures through errorObj, which the post-switch check then
				// evaluates.
				j.append(userMgr.getCCMRoleAssignments(token, database, errorObj));
                break;
            }

            case 180:			// CCM_ROLE_LIST
            {
				String token = (String) getGlobalParam("token");
				UserMgr userMgr = new UserMgr();
				j.append(userMgr.getCCMRoleListJS(token, errorObj));
                break;
            }

            case 247:	//return array of relationship attributes
            {
				ConfigEntry     configEntry;
				ConfigEntry     attributeEntry;
				// Walks the SOURCE_ATTRIBUTES value list, skips NONE, and keeps only attributes
				// whose definition has data type 199. temp_i counts only the kept entries, so the
				// array stays dense. For example, values NONE, a and b with only b of type 199
				// give one element at index 0.
				configEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetValueListBoxEntry( "SOURCE_ATTRIBUTES" );
                j.append("var RELATION_ATTRIBUTES = new Array();" + PTUtility.Line_Separator);
				int temp_i = 0;
				for (int i = 0; i < configEntry.SizeValues();i++){

					if (configEntry.GetValuebyIndex(i).equals("NONE")){
						continue;
					}
                	attributeEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetAttributeEntry( configEntry.GetValuebyIndex(i) );
                	// only relation typed attributes (data type 199)
                	if (attributeEntry == null || attributeEntry.GetDataType() != 199){
                		continue;
                	}

                	j.append("RELATION_ATTRIBUTES[" + Integer.toString(temp_i) + "] = new Object();" + PTUtility.Line_Separator);
                	j.append("RELATION_ATTRIBUTES[" + Integer.toString(temp_i) + "].name  = \"" + attributeEntry.GetName() + "\";" + PTUtility.Line_Separator);
                	j.append("RELATION_ATTRIBUTES[" + Integer.toString(temp_i) + "].alias = \"" + attributeEntry.GetAlias(null) + "\";" + PTUtility.Line_Separator);

					temp_i++;
                }
                break;
            }

            case 209:			// SERVLET_PATH
            {
				// Maps the value of SERVLET_PATH to a URL or path from PTUtility. A value matching
				// none of the names appends nothing and the branch still succeeds.
				String controlName = (String) getLocalParam("SERVLET_PATH");
            	if (controlName.equals("PTWEB_SERVLET")) {
					j.append(PTUtility.getPTweb());
					break;
				}
            	else
            		if (controlName.equals("PTACTION_SERVLET")) {
						j.append(PTUtility.getPTaction());
						break;
					}
				else
            		if (controlName.equals("PTADMINACTION_SERVLET")) {
						j.append(PTUtility.getPTAdminAction());
						break;
					}
				else
            		if (controlName.equals("RELATIONSHIP_IMAGES_PATH")) {
						j.append(PTUtility.getRelationshipImages());
						break;
					}
				else
            		if (controlName.equals("PTIMAGES_PATH")) {
						j.append(PTUtility.getPTImages());
						break;
					}
				else
            		if (controlName.equals("IMAGES_PATH")) {
						j.append(PTUtility.getImages());
						break;
					}
				else
            		if (controlName.equals("TRAPEZE_PATH")) {
						j.append(PTUtility.getTrapeze());
						break;
					}
				else
            		if (controlName.equals("PTUPDATE_SERVLET")) {
						j.append(PTUtility.getWsUpdate());
						break;
					}
				else
            		if (controlName.equals("PTSCRIPTS_PATH")) {
						j.append(PTUtility.getTrapeze());
						break;
					} else
					if ((controlName.equals("BASE_PATH"))) {
					j.append(PTUtility.getUrlVir());
					break;
					} else
						if ((controlName.equals("JS_PATH"))) {
							j.append(PTUtility.getJsUrl());
						break;
					}
            		break;
            }

            case id_OPT_LB_PROCESS_DATA: {
		        try {
	        		// Any exception from optimizedParseListbox is logged and leaves the output
	        		// empty. No error is set here, so the page receives "".
	        		ListboxMgr listboxMgr = new ListboxMgr();

					String lb_result = listboxMgr.optimizedParseListbox(errorObj);
					j.append(lb_result);
		        	break;
		        }
		        catch( Exception e ){
	    	        log.error("Failed to load listbox data.", e);
	        		break;
				}
		    }

            case id_SUPPORT_ID:
            {
            	// The support id and password are appended exactly as PTUtility returns them.
            	j.append(PTUtility.getSupportId());
            	break;
            }

            case id_SUPPORT_PASSWORD:
            {
            	j.append(PTUtility.getSupportPassword());
            	break;
            }

			case 184:			// CR_BASE_TEMPLATES
		    {
	    	    CrProcessMgr    manager = new CrProcessMgr();

				// Both template and etc-file listings report problems through errorObj rather than
				// by throwing.
				j.append(manager.GetCRBaseTemplates(errorObj));
		        break;
		    }

			case 185:	// given an action, return the appropriate etc file info
			{
				ListboxMgr  manager = new ListboxMgr();

				j.append(manager.getEtcFiles(errorObj));
				break;
			}

            case 152:                     // return <OPTIONS> for xml files in the crprocess directory
            {
				try {
					// When listing the process files throws IOException, its message becomes the
					// general error.
					j.append(CrProcessMgr.getProcessFilesAsOptions());
	            } catch( IOException e ){
					errorObj.setGeneralError( e.getMessage() );
	            }
	            break;
            }

            case 251:			// CS_REPORT_PATH
            {
				j.append(com.torlavex.cs.util.PTUtility.getCSReportsDir());
				break;
        	}

            case 252:			// AVAILABLE_CS_REPORTS
            {
				try {
					j.append(ReportMgr.getReportDefinitionsAsOptions());
				} catch( IOException e ){
					errorObj.setGeneralError( e.getMessage() );
	            }
                break;
            }

            case id_LISTBOX_SCRIPT_FILES:           // return listbox script files
            {
                ListboxMgr    manager = new ListboxMgr();
 	           	j.append(manager.getListboxScriptFiles(errorObj));
	            break;
            }

            case id_LISTBOX_ATTR_HIERARCHY:             //return listbox attribute details as java script array
            {
                ListboxMgr    manager = new ListboxMgr();
                String          listboxAttribute;

                listboxAttribute = (String) getGlobalParam( "listbox_attribute" );
                // The listbox_attribute global is required. The AsJavaScriptArray local parameter
                // is passed to ListboxMgr unchanged.
                if( listboxAttribute == null ) {
	                errorObj.appendMessage(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
    	            errorObj.setGeneralError();

        	        return( null );
                }
 	           	j.append(manager.getListboxAttrHierarchy(listboxAttribute,(String) getLocalParam("AsJavaScriptArray")));
	            break;
            }

            case id_USER_ON_CENTRAL_DATABASE: //return true if the user is on the central database, otherwise false
            {
            	// Only a central server can answer true, and only when the user's context database
            	// equals the configured central CR database. Non-central servers and any lookup
            	// failure give false.
            	if ( ServiceLocator.getServerTypeService().isCentralServer() ) {
	            	CcmApi 		ccmApi;
	            	String 		token;
	            	UserInfo 	userInfo = null;
	            	String 		centralDb;

		            try {
	    	            token = (String) getGlobalParam( "token" );
						ccmApi = new CcmApi();
		    	        userInfo = ccmApi.GetUserInfo( token );
						centralDb = com.torlavex.cs.util.PTUtility.getSystemData().getCentralCrDatabase();
		        	    j.append(userInfo.getContextDatabase().equals(centralDb));
	 	 		    } 
		            catch (Exception e) {
						j.append("false");
					}
	            }
	            else {
	            	j.append("false");
		        }
		        break;
            }

            case 351:             // return whether the predefined reports need an upgrade
            {
				// Prints whether InstallPredefinedReports reports that an upgrade is needed.
				j.append(new InstallPredefinedReports().needsUpgrade());
	            break;
            }
            case 218:             // return report save limit in days
            {

				// Converts the save limit from milliseconds to whole days with truncating
				// division. For example, 604800000 gives 7, and 129600000 (one and a half days)
				// gives 1.
				long timeInMillis = com.torlavex.cs.util.PTUtility.getSystemData().GetReportSaveLimit();
				int timeInDays = (int) (timeInMillis / 1000/ 60 / 60 / 24);
				j.append( timeInDays );
	            break;
            }

            case 219:			// USER_SAVED_REPORTS
            {
            	j.append( getSavedReports( errorObj ) );
            	break;
            }

            case 257:             // return the common date format id
            {
            	// Returns id 1 to 8 for the first listed pattern that checkAllDateFormats accepts,
            	// and 0 when none match. For example, all four formats set to "dd.MM.yyyy H:mm:ss"
            	// with API format LONG give 6.
            	if (checkAllDateFormats("MM/dd/yyyy H:mm:ss") == true)
            	{
					j.append("1");
					break;
				}
            	else
                    if (checkAllDateFormats("MM/dd/yyyy h:mm:ss a") == true)
					{
						j.append("2");
						break;
					}
                else
                    if (checkAllDateFormats("yyyy/MM/dd H:mm:ss") == true)
					{
						j.append("3");
						break;
					}
                else
                    if (checkAllDateFormats("yyyy/MM/dd h:mm:ss a") == true)
					{
						j.append("4");
						break;
					}
                else
                    if (checkAllDateFormats("dd/MM/yyyy H:mm:ss") == true)
						{
						j.append("5");
						break;
					}
                else
                    if (checkAllDateFormats("dd.MM.yyyy H:mm:ss") == true)
					{
						j.append("6");
						break;
					}
                else
                    if (checkAllDateFormats("yyyy-MM-dd HH:mm:ss") == true)
					{
						j.append("7");
						break;
					}
                else
                    if (checkAllDateFormats("yyyy-MM-dd'T'HH:mm:ssZ") == true)
					{
						j.append("8");
						break;
					}
				else
				{
					j.append("0");
					break;
				}
            }

            case 340:             // return audit log date in query format
            {
       			Date           	dteTmp = null;
       			String 			date = null;

       			try{
					// AUDIT_DATE is parsed with a literal 'Z' suffix, then reformatted in the
					// query date format. A parse failure, or a missing parameter, is logged and
					// the branch emits nothing.
					CsDateFormat s2csDateFormat = new CsDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
					dteTmp = s2csDateFormat.parse((String) getLocalParam("AUDIT_DATE"));

					CsDateFormat csDateFormat = new CsDateFormat( com.torlavex.cs.util.PTUtility.getSystemData().GetQueryDateFormat() );
					date = csDateFormat.format( dteTmp );
					j.append(date);
					break;
	    		} catch( Exception e2 ){
    	        	log.error("PTAdmin:id_FORMAT_AUDIT_DATE: " + e2.getMessage());
        	    }

        	    break;
            }

            case 341:             // return audit log detail in html format
            {
		    	String action_detail = (String) getLocalParam("AUDIT_DETAIL");
				// Line separators in AUDIT_DETAIL become <BR/> tags, so multi-line details keep
				// their breaks in HTML.
				j.append(action_detail.replace(PTUtility.Line_Separator,"<BR/>"));
  	            break;
            }
            case 338:                       // determine if the audit is enabled
            {
            	// Emits the admin audit flag as an unquoted JavaScript boolean.
            	StringBuilder        auditEnabledJs = new StringBuilder("var isAuditEnabled = ");
            	auditEnabledJs.append(String.valueOf(com.torlavex.cs.util.PTUtility.getSystemData().adminAuditEnabled()));
            	auditEnabledJs.append(";");
                j.append( auditEnabledJs.toString() );
                break;
            }

            case 213:             // return search index timer in minutes
            {

				// Converts the search index timer from milliseconds to whole minutes, truncated.
				// For example, 900000 gives 15 and 90000 gives 1.
				long timeInMillis = com.torlavex.cs.util.PTUtility.getSystemData().GetSearchIndexTimer();
				int timeInMinutes = (int) (timeInMillis / 1000/ 60 );

				j.append( timeInMinutes );
 				break;
            }

            case 223:    // determine if the search indexing is disabled.
            {
            	// The two indexing branches are inverses. SEARCH_INDEX_DISABLED yields CHECKED
            	// when indexing is off, and SEARCH_INDEX_ENABLED (case 222) yields CHECKED when it
            	// is on; otherwise each yields an empty string.
            	if(!com.torlavex.cs.util.PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled())
            	{
            		j.append( "CHECKED" );
            	}
            	else
            	{
            		j.append( "" );
            	}
                break;
            }
            case 222:       // determine if the search indexing is enabled.
            {
            	if(com.torlavex.cs.util.PTUtility.getSessionTable().getSearchMgr().isIndexingEnabled())
            	{
            		j.append( "CHECKED" );
            	}
            	else
            	{
            		j.append( "" );
            	}
                break;
            }

            case 308:     // determine status of lifecycle integration.
            {
            	// The status is 0 when no lifecycle process is loaded, 1 when one is loaded
            	// without active integration, and 2 when it is loaded with integration active.
            	j.append("var lifecycle_integration_status = ");
            	if(com.torlavex.cs.util.PTUtility.getCRProcessSecurity().isCRProcessLoaded()) {
            		if(com.torlavex.cs.util.PTUtility.getCRProcessSecurity().getIntegrationActive()) {
						j.append("2;");
            		}
            		else {
						j.append("1;");
            		}
            	}
            	else {
					j.append("0;");
            	}
                break;
            }

            case 312:			// USER_NAME_FORMAT
            {
            	// valueToJSString supplies the quoting here, whereas case 311 wraps an escape16
            	// value in unescape.
            	j.append("var user_name_format = " + StringUtils.valueToJSString(PTUtility.getSystemData().getUserNameFormat()) + ";");
                break;
            }

            case 317:			// LDAP_UNIQUE_ID
            {
            	// Both LDAP branches return fixed strings written into the code, not values read
            	// from configuration.
            	j.append("tdsSYNERGYUserName");
                break;
            }

            case 318:			// LDAP_SEARCHBASE
            {
            	j.append("ou=people,dc=company,dc=example");
                break;
            }

            case 316:			// DATABASE_INTEGRATION_ENABLED
            {
        		// Emits CmIntegration's enabled status as an unquoted JavaScript boolean.
        		j.append("var database_integration_enabled = "+CmIntegration.instance().status().isEnabled()+";");
            	break;
            }

            case 334:			// return SMTP Server
            {
                // The SMTP server and the from-address are placed between double quotes exactly as
                // configured.
                j.append("var smtpServer = \"" + com.torlavex.cs.util.PTUtility.getSystemData().getSMTPServer() + "\";" );
            	break;
            }

            case 335:		// return From Email Address
            {
                j.append("var fromEmailAddress = \"" + com.torlavex.cs.util.PTUtility.getSystemData().getFromEmailAddr() + "\";" );
            	break;
            }

			default:
			{
    	        // Unknown codes log, append java0385, set a general error and return null
    	        // directly.
    	        log.info("PTAdmin: Invalid Action");
				errorObj.appendMessage(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0385"));
				errorObj.setGeneralError();

    	        return( null );
			}

		}
		// Branches that only set an error keep running until here. A fatal error now replaces the
		// whole output with null and appends message java0386.
		if (errorObj.isFatalError()) {
			errorObj.appendMessage(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0386"));
			errorObj.setGeneralError();
			return null;
		}
		return j.toString();
    }

    /**
     * Tests local parameters in a fixed order and returns the code of the first one present, or -1
     * when none is. Only presence counts, not the value. A request carrying both
     * ADMIN_WINDOW_OPTIONS and USER_SCOPE_OPTIONS gets only 279, so reordering these tests changes
     * which branch runs.
     */
    private int getControlType()
    {
    	String          action = (String) getLocalParam( ADMIN_WINDOW_OPTIONS );
        if( action != null ){
            return( 279 );
        }

        action = (String) getLocalParam( USER_WINDOW_OPTIONS );
        if( action != null ){
            return( 280 );
        }

        action = (String) getLocalParam( REPORT_WINDOW_OPTIONS );
        if( action != null ){
            return( 281 );
        }

        action = (String) getLocalParam( UTILITY_WINDOW_OPTIONS );
        if( action != null ){
            return( 282 );
        }

        action = (String) getLocalParam( UTILITY_SMALL_WINDOW_OPTIONS );
        if( action != null ){
            return( 283 );
        }

        action = (String) getLocalParam( FILE_DOWNLOAD_WINDOW_OPTIONS );
        if( action != null ){
            return( 296 );
        }

        action = (String) getLocalParam( CONTENT_TYPE_CHARSET );
        if( action != null ){
            return( 289 );
        }    

	action = (String) getLocalParam( AVAILABLE_TRIGGERS );
        if( action != null ){
                return( 286 );
        }
        
        action = (String) getLocalParam( SUPPORT_TASKS );
        if( action != null ){
                return( 262 );
        }

        action = (String) getLocalParam( CAN_CREATE_TASKS );
        if( action != null ){
        	return( 349 );
        }

        action = (String) getLocalParam( USER_SCOPE_OPTIONS );
        if( action != null ){
            return( 266 );
        }

        action = (String) getLocalParam( USER_SCOPE_ALL_VALUE );
        if( action != null ){
            return( 291 );
        }

        action = (String) getLocalParam( USER_SCOPE_OTHER_VALUE );
        if( action != null ){
            return( 292 );
        }

        action = (String) getLocalParam( REPORT_DATE_FORMAT );
        if( action != null ){
            return( 260 );
        }

        action = (String) getLocalParam( SHOW_DATE_FORMAT );
        if( action != null ){
            return( 261 );
        }

        action = (String) getLocalParam( QUERY_DATE_FORMAT );
        if( action != null ){
            return( 259 );
        }

        action = (String) getLocalParam( SUBMIT_DATE_FORMAT );
        if( action != null ){
            return( 258 );
        }

        action = (String) getLocalParam( CURRENT_DATE_FORMAT );
        if( action != null ){
            return( 257 );
        }

        action = (String) getLocalParam( JAVA_APPLET_ENABLED );
        if( action != null ){
            return( 307 );
        }
        
        action = (String) getLocalParam( USERNAME_FORMAT );
        if( action != null ){
            return( 311 );
        }

	action = (String) getLocalParam( LISTBOX_DEFAULT_VALUE );
        if( action != null ){
            return( 240 );
        }

        action = (String) getLocalParam( "SYSTEM_ROLES" );
        if( action != null ){
            return( 202 );
        }

        action = (String) getLocalParam( "CCM_RELATION_ATTRIBUTES" );
        if( action != null ){
            return( 247 );
        }

        action = (String) getLocalParam( "DATABASE_DATA" );
        if( action != null ){
            return( 228 );
        }

        action = (String) getLocalParam( "DCM_DELIMETER" );
        if( action != null ){
            return( 233 );
        }

		action = (String) getLocalParam( "AUDIT_ENABLED" );
		if( action != null ){
    	    return( 338 );
		}

		action = (String) getLocalParam( "FORMAT_AUDIT_DATE" );
		if( action != null ){
    	    return( 340 );
		}
		action = (String) getLocalParam( "FORMAT_AUDIT_DETAIL" );
		if( action != null ){
    	    return( 341 );
		}
		
		action = (String) getLocalParam( "USER_SAVED_REPORTS" );
		if( action != null ){
			return( 219 );
		}

		action = (String) getLocalParam( "USER_PROFILE_VALUE" );
		if( action != null ){
			return( 232 );
		}

	action = (String) getLocalParam( "SEARCH_INDEX_TIMER" );
	if( action != null ){
		return( 213 );
	}
	action = (String) getLocalParam( "SEARCH_INDEX_DISABLED" );
	if( action != null ){
		return( 223 );
	}
	action = (String) getLocalParam( "TOGGLE_FILTER_ENABLED" );
	if( action != null ){
		return( 331 );
	}
	action = (String) getLocalParam( "DEFAULT_HOME_PAGES_INSTALL_ENABLED" );
	if( action != null ){
		return( 351 );
	}
	action = (String) getLocalParam( "DATABASE_ALIAS" );
	if( action != null ){
	    return( 229 );
	}
	action = (String) getLocalParam( "SEARCH_INDEX_ENABLED" );
	if( action != null ){
	    return( 222 );
	}
	action = (String) getLocalParam( "USER_REPORT_EXPIRATION_DATE" );
        if( action != null ){
            return( 218 );
        }
        action = (String) getLocalParam( "ATTRIBUTE_DATA" );
        if( action != null ){
            return( 171 );
        }
        action = (String) getLocalParam( "TRANSITION_USER_LIST" );
        if( action != null ){
            return( 277 );
        }
        action = (String) getLocalParam( "LDAP_URL" );
        if( action != null ){
            return( 267 );
        }
        action = (String) getLocalParam( LDAP_SEARCHBASE );
        if( action != null ){
            return( 318 );
        }
        action = (String) getLocalParam( LDAP_UNIQUE_ID );
        if( action != null ){
            return( 317 );
        }
        action = (String) getLocalParam( "USER_NAME_FORMAT" );
        if( action != null ){
            return( 312 );
        }
        action = (String) getLocalParam( "DEFAULT_DATABASE" );
        if( action != null ){
            return( 243 );
        }
        action = (String) getLocalParam( "CCM_ROLE_ASSIGNMENTS" );
        if( action != null ){
            return( 151 );
        }
        action = (String) getLocalParam( "CCM_ROLE_LIST" );
        if( action != null ){
            return( 180 );
        }


        action = (String) getLocalParam( "CCM_USER_ROLE_LIST" );
        if( action != null ){
            return( 305 );
        }
        action = (String) getLocalParam( "CCM_DEBUG" );
        if( action != null ){
            return( 83 );
        }
        action = (String) getLocalParam( "AVAILABLE_CR_PROCESSES" );
        if( action != null ){
            return( 152 );
        }
        action = (String) getLocalParam( "AVAILABLE_CS_REPORTS" );
        if( action != null ){
            return( 252 );
        }

        action = (String) getLocalParam( "SERVLET_PATH" );
        if( action != null ){
            return( 209 );
        }
        action = (String) getLocalParam( "CR_PROCESS_PATH" );
        if( action != null ){
            return( 153 );
        }
        action = (String) getLocalParam( "CS_REPORT_PATH" );
        if( action != null ){
            return( 251 );
        }
        action = (String) getLocalParam( "WSCONFIG_PATH" );
        if( action != null ){
            return( 230 );
        }

        action = (String) getLocalParam( "CR_BASE_TEMPLATES" );
        if( action != null ){
            return( 184 );
        }
        action = (String) getLocalParam( "ETC_DIRECTORY_FILES" );
        if( action != null ){
            return( 185 );
        }

        action = (String) getLocalParam( LISTBOX_SCRIPT_FILES );
        if( action != null ){
            return( id_LISTBOX_SCRIPT_FILES );
        }
        
        action = (String) getLocalParam( LISTBOX_ATTR_HIERARCHY );
        if( action != null ){
            return( id_LISTBOX_ATTR_HIERARCHY );
        }

	// This test checks presence directly, without casting the value to String.
	if( getLocalParam( USER_ON_CENTRAL_DATABASE ) != null ){
            return( id_USER_ON_CENTRAL_DATABASE );
        }

        action = (String) getLocalParam( "CR_PROCESS_DATA" );
        if( action != null ){
            return( 154 );
        }


        action = (String) getLocalParam( "CS_REPORT_DATA" );
        if( action != null ){
            return( 245 );
        }

        action = (String) getLocalParam( "CS_REPORT_NEW" );
        if( action != null ){
            return( 246 );
        }

        action = (String) getLocalParam( OPT_LB_PROCESS_DATA );
        if( action != null ){
            return( id_OPT_LB_PROCESS_DATA );
        }

        action = (String) getLocalParam( "SERVER_CONFIG_DATA" );
        if( action != null ){
            return( 210 );
        }
        action = (String) getLocalParam( "SERVER_PROPERTY" );
        if( action != null ){
            return( 211 );
        }
        action = (String) getLocalParam( "BUILD_NUMBER" );
        if( action != null ){
            return( 294 );
        }
        action = (String) getLocalParam( "SUPPORT_ID" );
        if( action != null ){
            return( id_SUPPORT_ID );
        }
        action = (String) getLocalParam( "SUPPORT_PASSWORD" );
        if( action != null ){
            return( id_SUPPORT_PASSWORD );
        }
        action = (String) getLocalParam( "RELEASE" );
        if( action != null ){
            return( 302 );
        }
        action = (String) getLocalParam( "MIME_TYPE" );
        if( action != null ){
            return( 297 );
        }
        action = (String) getLocalParam( "REPORT_SIZE" );
        if( action != null ){
            return( 298 );
        }
        action = (String) getLocalParam( "SESSION_INFORMATION" );
        if( action != null ){
            return( 299 );
        }
        action = (String) getLocalParam( "IS_DEBUG" );			// trapeze require static is_debug
        if( action != null ){
            return( 300 );
        }
        action = (String) getLocalParam( "GET_LAST_LOG_LINES" );
        if( action != null ){
            return( 301 );
        }

        action = (String) getLocalParam( "CM_REPORTING_DEPENDENCIES" );
        if( action != null ){
            return( 304 );
        }

        action = (String) getLocalParam( "LIFECYCLE_INTEGRATION_STATUS" );
        if( action != null ){
            return( 308 );
        }

		// DATABASE_INTEGRATION_ENABLED is also tested by presence alone.
		if (getLocalParam("DATABASE_INTEGRATION_ENABLED") != null) {
			return(316);
		}
	
	    action = (String) getLocalParam(SMTP_SERVER);
	    if( action != null ){
	    	return( 334 );
	    }
		
        action = (String) getLocalParam(FROM_EMAIL_ADDRESS);
        if( action != null ){
            return( 335 );
        } 

		// resync_all maps to 347, and -1 below signals that no known parameter was found.
		if (getLocalParam("resync_all") != null) {
			return(347);
		}
        return( -1 );
    }

    /**
     * Builds one OPTION per configured scope prefix, with the prefix index as the value and the
     * prefix as the text. An empty or null scope preselects the default prefix. "All" and "Other"
     * preselect the configured all or other prefix, and any other scope selects nothing. For
     * example, prefixes A and B with default B and scope null give <OPTION
     * VALUE='0'>A</OPTION><OPTION VALUE='1' SELECTED>B</OPTION>.
     */
    private static String getUserScopeOptions( String scope )
    {
        Vector              prefixes = com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopePrefixes();
        String              defaultScope = com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopeDefault();
		String              all_scope = com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopeAllValue();
        String              other_scope = com.torlavex.cs.util.PTUtility.getSystemData().GetUserScopeOtherValue();
        StringBuilder       builder = new StringBuilder();

        for( int i = 0; i < prefixes.size(); ++i ){
            String          prefix;

            builder.append("<OPTION VALUE='");
            builder.append(i);

     		prefix = (String) prefixes.get( i );
            if ((scope == null) || (scope.length() == 0)){
	        	builder.append( prefix.equals( defaultScope ) ? "' SELECTED>" : "'>" );
		    }
		    else{
				if (scope.equals("All")){
	        		builder.append( prefix.equals( all_scope ) ? "' SELECTED>" : "'>" );
				}
				else{
					if (scope.equals("Other")){
						builder.append( prefix.equals( other_scope ) ? "' SELECTED>" : "'>" );
					}
					else{
						builder.append("'>");
					}
	 			}
			}
            builder.append(prefix);
            builder.append("</OPTION>");
        }
        return( builder.toString() );
    }

/**
 * Writes database alias, name and description information into 
 * JScript array and returns it.
 * @return JScript array containing database alias, name and description information
 */
    private String getDatabaseData()
    {
        String              defaultDb = com.torlavex.cs.util.PTUtility.getSystemData().GetDefaultDatabase();
        String              databases_identifier = getJSIdentifier( "databases" );
        StringBuilder       builder = new StringBuilder();

        builder.append(PTUtility.Line_Separator);
        builder.append("var " + databases_identifier + " = new Array();" + PTUtility.Line_Separator);

        // dflt carries the configured default database name so the client can preselect it.
        builder.append(databases_identifier + ".dflt = " + StringUtils.valueToJSString(defaultDb) + ";" + PTUtility.Line_Separator);

        // central is blank on non-central servers, so no entry there gets the central label or can
        // match it.
        String crDb = com.torlavex.cs.util.PTUtility.getSystemData().getCentralCrDatabase();

        if ( !ServiceLocator.getServerTypeService().isCentralServer() ){
        	crDb = "";
        }

        builder.append(databases_identifier + ".central = " + StringUtils.valueToJSString(crDb) + ";" + PTUtility.Line_Separator);

		// A local PTError, not the request's, collects errors from ChangeApi role checks. Those
		// errors are only logged and never fail the request.
		PTError errorObj = new PTError();
        ChangeApi ch = new ChangeApi( errorObj );
        boolean disable_non_admins = (getLocalParam("DISABLE_NON_ADMINS") != null);
        boolean validate_ccm_login = (getLocalParam("VALID_ONLY") != null);
		UserInfo userInfo = null;
		// User info is fetched only when DISABLE_NON_ADMINS or VALID_ONLY is present. If that
		// fetch fails, the returned script has dflt and central but no database entries.
		if (disable_non_admins || validate_ccm_login) {
			String token = (String) getGlobalParam( "token" );
			try {
				userInfo = ch.GetUserInfo( token );
			} catch (CcmApiException ae) {
				log.info("PTAdmin: DATABASE_DATA: Failed to get UserInfo: " + ae + "");
				return builder.toString();
			}
		}
		List<String> validDatabases = Collections.emptyList();

		// In central mode only the central CR database is listed. Otherwise all databases are
		// listed, sorted by label unless NO_SORT is present.
		boolean central_srv_mode =
			ServiceLocator.getServerTypeService().isCentralServer() && disable_non_admins;

		List<DatabaseEntry> entries;
		if (central_srv_mode){
	        String centralDb = com.torlavex.cs.util.PTUtility.getSystemData().getCentralCrDatabase();
			entries = new ArrayList<DatabaseEntry>(1);
			entries.add(ServiceLocator.databaseInfoProvider().getDatabase(centralDb));
			if(validate_ccm_login){
				validDatabases = userInfo.getLoginDatabases();
			}
		} else {
			entries = ServiceLocator.databaseInfoProvider().getAllDatabases();
			if (getLocalParam(NO_SORT) == null)
				Collections.sort(entries, getDatabaseEntryComparator());
			if(validate_ccm_login){
				validDatabases = userInfo.getLoginDatabases();
			}
		}

		int idx = 0;
		for (DatabaseEntry dbEntry : entries){
        	String ccmDatabase = dbEntry.getName();
			// With VALID_ONLY, any database not in the user's login databases is skipped. idx
			// advances only for entries actually written, so the array stays dense.
			if(validate_ccm_login){
				if(!validDatabases.contains(ccmDatabase)){
					continue;
				}
			}
			// The central database's label is wrapped through the centralCrDatabaseLbl resource
			// string. Every other entry keeps its plain label.
			String alias = ccmDatabase.equals(crDb)
				? PTUtility.getStringProvider().getResourceString("centralCrDatabaseLbl", dbEntry.getLabel())
				:	dbEntry.getLabel();

			builder.append(databases_identifier + "[" + idx + "] = new Object();" + PTUtility.Line_Separator);
			builder.append(databases_identifier + "[" + idx + "].name = unescape(\"" + PTUtility.escape16(ccmDatabase) + "\");" + PTUtility.Line_Separator);
			builder.append(databases_identifier + "[" + idx + "].alias = unescape(\"" + PTUtility.escape16(alias) + "\");" + PTUtility.Line_Separator);
			builder.append(databases_identifier + "[" + idx + "].description = unescape(\"" + PTUtility.escape16(dbEntry.getDescription()) + "\");" + PTUtility.Line_Separator);
			builder.append(databases_identifier + "[" + idx + "].status = unescape(\"" + PTUtility.escape16(DbUtils.getStatusDisplayString(dbEntry.isInvalid(), dbEntry.getStatus())) + "\");"+ PTUtility.Line_Separator);

			// With DISABLE_NON_ADMINS, databases where the user lacks the ccm_admin role are
			// written as enabled = false regardless of their configured state.
			if ( disable_non_admins && !ch.ccmUserHasRole(userInfo, ccmDatabase, "ccm_admin") ) {
				if (errorObj.isFatalError())
					log.info(errorObj.getMessage());
				builder.append(databases_identifier + "[" + idx + "].enabled = false;" + PTUtility.Line_Separator);
			} else {
				builder.append(databases_identifier + "[" + idx + "].enabled = " + dbEntry.isEnabled() + ";" + PTUtility.Line_Separator);
			}
			// In central mode the loop stops after the first written entry and marks it visible.
			// If VALID_ONLY filtered out the central database, no entry is written.
			if (central_srv_mode) {
				builder.append(databases_identifier + "[" + idx + "].visible = " + true + ";" + PTUtility.Line_Separator);
				break;
			}
			++idx;
		}
	    return( builder.toString() );
    }


	/** 
	 * @return	Comparator which orders the entries based on label
	 */
	public static Comparator<Object> getDatabaseEntryComparator(){
		// Orders entries by getLabel using String.compareTo, so the order is case-sensitive:
		// "Zeta" sorts before "alpha". Arguments that are not DatabaseEntry instances throw
		// ClassCastException.
		return new Comparator<Object>(){

			@Override
			public int compare(Object o1, Object o2){
				DatabaseEntry n1 = (DatabaseEntry) o1;
				DatabaseEntry n2 = (DatabaseEntry) o2;

				return n1.getLabel().compareTo(n2.getLabel());
			}
		};
	}

    /**
     * Takes the role names from the GetSystemRoles keys, drops ReportBuilder when no lifecycle
     * process is loaded, sorts them case-insensitively and emits them as bare OPTION elements.
     */
    private static String getLoginRolesAsOptions()
    {
	List<String> roles_list = new ArrayList<String>(PTUtility.getSystemData().GetSystemRoles().keySet());
	boolean crloaded = PTUtility.getCRProcessSecurity().isCRProcessLoaded();

	if( crloaded == false ){
            roles_list.remove("ReportBuilder");
        }

        /* Sort the role names. */
        Collections.sort(roles_list, String.CASE_INSENSITIVE_ORDER);

        StringBuilder rval = new StringBuilder();
	for ( String role : roles_list){
		rval.append("<OPTION>"+role+"</OPTION>");
	}
	return( rval.toString() );
    }

    /**
     * Builds a link from the HREF parameter around an image from the PT images path. The image is
     * IMG_OFF when debug logging is enabled and IMG_ON otherwise. BORDER and ALT are copied in
     * unescaped.
     */
    protected String doDebug()
    {
		StringBuilder   out = new StringBuilder("");

		out.append("<A HREF=\""+(String) getLocalParam( "HREF" )+"\">");
		if ( log.isDebugEnabled()  ) {
			out.append("<IMG SRC=\""+com.torlavex.cs.util.PTUtility.getPTImages()+(String) getLocalParam( "IMG_OFF" )+"\"");
		} else {
			out.append("<IMG SRC=\""+com.torlavex.cs.util.PTUtility.getPTImages()+(String) getLocalParam( "IMG_ON" )+"\"");
		}
		out.append(" BORDER="+(String) getLocalParam( "BORDER" ));
		out.append(" ALT=\""+(String) getLocalParam( "ALT" )+"\"></A>");
    	return( out.toString() );
    }

    /**
     * Emits a JavaScript array named attribute + "_DATA" unless JAVASCRIPT_IDENTIFIER is given;
     * for example, attribute crstatus gives crstatus_DATA. Each element has label, name, type,
     * isDependent and values, which describe how the client should render that attribute.
     */
    private String getAttributeData()
    {
        StringBuilder              values = new StringBuilder();
        String          attribute = (String) getLocalParam( "ATTRIBUTE_DATA" );
	
	// The local ATTRIBUTE_DATA value falls back to the global of the same name when it is null or
	// empty.
	if( attribute == null || attribute.equals("") )
		attribute = (String) getGlobalParam( "ATTRIBUTE_DATA" );

        String              jdi = attribute + "_DATA";

        String jsIdentifier = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");

        if (null != jsIdentifier) jdi = jsIdentifier;

	//for additional attributes ("|" separated)
	String additionalAttribs = (String) getLocalParam( "ADDITIONAL_ATTRIBUTES" );
	String[] aAttribs = new String[0];

	if( additionalAttribs != null ){
		// Splits on a literal "|", so "a|b" yields the two extra attribute names a and b.
		aAttribs = additionalAttribs.split("[|]");
	}

        ConfigEntry         attributeEntry = null;
		String lc_flag = (String) getGlobalParam("LIFECYCLE_FLAG");
		// A LIFECYCLE_FLAG other than empty or NO_ACTION selects the value list
		// "<attribute>_<flag>". For example, attribute X with flag F reads list "X_F".
		if ((lc_flag != null) && (lc_flag.length() > 0) && (!lc_flag.equals("NO_ACTION"))) {
     		attributeEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetValueListBoxEntry( attribute + "_" + lc_flag );
		}
		else {
        	attributeEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetValueListBoxEntry( attribute );
		}
        
        int					 i = 0;

        values.append("var " + jdi + " = new Array();" + PTUtility.Line_Separator);

	// A missing or empty value list, or having no lifecycle process loaded, returns only the empty
	// array declaration.
	if( attributeEntry == null || attributeEntry.SizeValues() == 0 ) {
            log.info("PTAdmin: getAttributeData: No attributes found for CCM_VALUELISTBOX: " + attribute);
            return( values.toString() );
        }

	if (PTUtility.getCRProcessSecurity().isCRProcessLoaded() == false) {
        	return( values.toString() );
        }

	// used as a worksheet to sort the attribute list
	List worklist = new ArrayList<HtmlOption>(attributeEntry.SizeValues()+aAttribs.length);
	for (int id = 0; id < attributeEntry.SizeValues(); id++) {
		String label2 = attributeEntry.GetLabelbyIndex(id);
		String value2 = attributeEntry.GetValuebyIndex(id);
	    	worklist.add(new HtmlOption(label2, value2));
	}

	String roleName = (String) getGlobalParam("role");
	// Add additional attributes to work list
	for (int id = 0; id < aAttribs.length; id++){
		ConfigEntry def = com.torlavex.cs.util.PTUtility.getSystemData().GetAttributeEntry( aAttribs[id] );

		if( def == null ) {
			log.error(new StringBuilder("PTAdmin:ATTRIBUTE_DATA wslet contains an invalid additional attribute: ")
					.append("'").append(aAttribs[id]).append("'.").toString());
		} else {
			worklist.add(new HtmlOption(def.GetAlias(roleName), aAttribs[id]));
		}
	}

	Collections.sort(worklist);

	ListboxDependencies lbdep = PTUtility.getCRProcessSecurity().getListboxDependencies();
	// The pattern matches names made of a leading underscore followed only by uppercase letters or
	// underscores, such as "_AB_C"; "_ab" does not match. When SKIP_UI_CONTORLS is "true",
	// matching entries are left out.
	String pat = "^_[_A-Z]+";
	Pattern pattern = Pattern.compile(pat);
	for(HtmlOption pl : (List<HtmlOption>) worklist) {
		String name = pl.getValue();		
		// Skip white-listed attributes.
		String skipUiControls = (String) getLocalParam("SKIP_UI_CONTORLS");
		boolean skipControls = (null == skipUiControls) ? false : skipUiControls.equals("true");

		if (skipControls && pattern.matcher(name).matches()) {
			continue;
		} 

                int webControlType = getAttrType(name);

		// i counts emitted entries only, so skipped entries leave no gap in the array.
		values.append(jdi + "[" + i + "] = new Object();" + PTUtility.Line_Separator);
		values.append(jdi + "[" + i + "].label  = unescape('" + PTUtility.escape16(pl.getText()) + "');" + PTUtility.Line_Separator);
		values.append(jdi + "[" + i + "].name   = unescape('" + PTUtility.escape16(name) + "');" + PTUtility.Line_Separator);
		try {
	        // An unmapped control type raises NoSuchFieldException, which is logged, and the type
	        // falls back to "CCM_STRING".
	        values.append(jdi + "[" + i + "].type   = unescape('" + PTUtility.escape16(com.torlavex.cs.util.PTUtility.getControlType( webControlType )) + "');" + PTUtility.Line_Separator);
		} catch (NoSuchFieldException nfe) {
			log.error(nfe);
			values.append(jdi + "[" + i + "].type   = unescape('" + PTUtility.escape16("CCM_STRING") + "');" + PTUtility.Line_Separator);
		}

		// isDependent is true when ListboxDependencies reports any ancestor for this attribute.
		List parents = lbdep.getAncestors(name);
		values.append(jdi + "[" + i + "].isDependent = " + !parents.isEmpty() + ";" + PTUtility.Line_Separator);

		values.append(getAttrbiuteValueData( name, webControlType, i, jdi ) + PTUtility.Line_Separator);

                ++i;
	}

    return( values.toString() );
    }

    /**
     * Takes the web type from the first segment of the local parameter named after the attribute.
     * When there is no such segment, it uses the attribute definition's data type instead. A
     * failed lookup or an unmapped type leaves -1, which is logged and replaced by 6.
     */
    private int getAttrType(String attributeName){
	String webType = getParamValueByIndex(attributeName, 0);
        int controlType = -1;
	// no web type parameter means check the data type

	if ( webType == null ){
		try {
			ConfigEntry attrDefinition = com.torlavex.cs.util.PTUtility.getSystemData().GetAttributeEntry(attributeName);
			controlType = attrDefinition.GetDataType();
		}catch(Exception e){
                       log.info("Unknown attribute: " + attributeName);
		}
	}
	else {
		controlType = com.torlavex.cs.util.PTUtility.getControlType(webType);
	}

        if ( controlType == -1 ){
		if (webType == null){
                	log.info("Invalid web type for the attribute "+attributeName+" in config file");
		}
		else {
			log.info("Invalid web type for the attribute "+attributeName+" in PTAdmin wslet: "+webType);
		}
                log.info("Defaulting to type CCM_STRING");
                controlType = 6;
        }
	return controlType;
    }

    /**
     * Returns part number index of the local parameter named attrName, as split by
     * parseValuesMultiDelim on ":". Any exception, such as a missing parameter or too few parts,
     * yields null.
     */
    private String getParamValueByIndex(String attrName, int index){
	try {
		String attrParams = (String) getLocalParam( attrName );
    		String[] attrParamsParts = com.torlavex.cs.util.PTUtility.parseValuesMultiDelim(attrParams, ":");
		return attrParamsParts[index];
	} catch (Exception pe){
		return null;
	}
    }

    /**
     * The second segment names the config entry that holds the values. Without it, the attribute
     * name itself is used as the entry name.
     */
    private String getEntryName(String attrName){
	String entry = getParamValueByIndex(attrName, 1);
	// no defined entry means the key works too
	if ( entry == null ){
		entry = attrName;
	}
	return entry;
    }

    /**
     * Emits "<identifier>[seq].values" according to the control type. Type 11 reads a listbox,
     * type 71 reads label/value pairs, type 7 gives a fixed boolean triple, and any other type
     * gives null. Any exception discards the partial text and emits values = null instead.
     */
    private String getAttrbiuteValueData( String name, int webControlType, int seq, String jsIdentifier )
    {
	StringBuilder          values = new StringBuilder();
    try {

    switch (webControlType)
	{

	    case 11:				// listbox values
			{
				ConfigEntry listBoxEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetListBoxEntry( getEntryName(name) );
				values.append(jsIdentifier + "[" + seq + "].values = new Array();" + PTUtility.Line_Separator);
				String tokenString = (String) getGlobalParam( "token" );
				String dbname = null;
				try{
				   // dbname comes from the token's user info. On CcmApiException it stays null,
				   // and that null selects the all-databases merge below.
				   dbname =  new CcmApi().GetUserInfo(tokenString).getDatabase();
				}catch (CcmApiException e){
			  	   log.error(e.getMessage());
				}

				// without a database, collect the values of all databases
				if ((dbname == null) || ((dbname.equals("")) && ("FROM_DATABASE_ATTRIBUTE".equals(listBoxEntry.GetDatabaseListboxType())))) {
					Set<String> values_set = new TreeSet<String>();
					for ( DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllDatabases()){
						String dbname2 = dbEntry.getName();
							int line = listBoxEntry.SizeValues(dbname2);
						for (int j = 0; j < line; j++){
							values_set.add(listBoxEntry.GetValuebyIndex(dbname2,j));
						}
					}
					int k = 0;
						for (String value2 : values_set){
							values.append(jsIdentifier + "[" + seq + "].values[" + k++ + "] = unescape('" +  PTUtility.escape16(value2) + "');" + PTUtility.Line_Separator);
					}
					break;
				}

				// A non-empty external setting fetches the values through ExternalListboxFetcher
				// in QUERY mode with an empty parameter map, ignoring the database-specific list.
				if ( listBoxEntry.getExternal().length() > 0 ){
					UserInfo userInfo = new CcmApi().GetUserInfo(tokenString);
					ExternalListboxFetcher fetcher = new ExternalListboxFetcher(userInfo);
					List<String> out = fetcher.getListboxValues(name,"QUERY",Collections.emptyMap());
					int k = 0;
					for (String value2 : out){
						values.append(jsIdentifier + "[" + seq + "].values[" + k++ + "] = unescape('" +  PTUtility.escape16(value2) + "');" + PTUtility.Line_Separator);
					}
					break;
				}

				// Otherwise the values come from the list stored for the user's own database, in
				// stored order.
				int size = listBoxEntry.SizeValues(dbname);
				for (int j = 0; j < size; j++)
				{
					values.append(jsIdentifier + "[" + seq + "].values[" + j + "] = unescape('" +  PTUtility.escape16(listBoxEntry.GetValuebyIndex(dbname, j)) + "');" + PTUtility.Line_Separator);
				}
				break;
			}

	    case 71:						// label/value pairs
			{
				ConfigEntry listBoxEntry = com.torlavex.cs.util.PTUtility.getSystemData().GetValueListBoxEntry( getEntryName(name) );

				values.append(jsIdentifier + "[" + seq + "].values = new Array();" + PTUtility.Line_Separator);
				for (int j = 0; j < listBoxEntry.SizeLabels(); j++)
				{
					values.append(jsIdentifier + "[" + seq + "].values[" + j + "] = new Object();" + PTUtility.Line_Separator);
					values.append(jsIdentifier + "[" + seq + "].values[" + j + "].label = unescape('" + PTUtility.escape16(listBoxEntry.GetLabelbyIndex(j)) + "');" + PTUtility.Line_Separator);
					values.append(jsIdentifier + "[" + seq + "].values[" + j + "].value = unescape('" + PTUtility.escape16(listBoxEntry.GetValuebyIndex(j)) + "');" + PTUtility.Line_Separator);
				}
				break;
			}
	    case 7:						// boolean values
			{
				values.append(jsIdentifier + "[" + seq + "].values = new Array();" + PTUtility.Line_Separator);
				// Three values: the listbox default, 'true' and 'false'. The default is quoted
				// without escape16, unlike the listbox values.
				values.append(jsIdentifier + "[" + seq + "].values[0] = '" + com.torlavex.cs.util.PTUtility.getSystemData().GetListboxDefault() + "';" + PTUtility.Line_Separator);
				values.append(jsIdentifier + "[" + seq + "].values[1] = 'true';" + PTUtility.Line_Separator);
				values.append(jsIdentifier + "[" + seq + "].values[2] = 'false';" + PTUtility.Line_Separator);
				break;
			}
	    default:
			values.append(jsIdentifier + "[" + seq + "].values = null;" + PTUtility.Line_Separator);
            		break;
	}

    } catch (Exception e) {
            log.info("PTAdmin: getAttributeValueData: Failed to get attribute value(s) for " + name + ": " + e);
            values = new StringBuilder();
	   values.append (jsIdentifier + "[" + seq + "].values = null;" + PTUtility.Line_Separator);
		return ( values.toString() );
    }

    return( values.toString() );
    }

    /**
     * Emits one object with the server settings, the databases (sorted unless NO_SORT) and the
     * hosts (always sorted). Every database and host carries added, deleted, modified and
     * status_changed flags initialised to false, for the client to track edits.
     */
    private String getServerConfigData()
    {
        String jsIdentifier = getJSIdentifier( "SERVER_CONFIG_DATA" );
        StringBuilder        values = new StringBuilder();
        SystemData systemData = com.torlavex.cs.util.PTUtility.getSystemData();

        values.append(PTUtility.Line_Separator);
        values.append("var " + jsIdentifier + " = new Object();" + PTUtility.Line_Separator);
        // Converts the offload wait from milliseconds to seconds with long division; for example,
        // 45500 gives "45". Session timer and user timeout go through msToMin, and maximum session
        // age through msToHours.
        values.append(jsIdentifier + ".offload_wait = \"" + systemData.GetOffloadWait()/1000L + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".optional_start_args = unescape(\"" + PTUtility.escape16(systemData.GetOptionalStartArgs()) + "\");" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".resize_interval = \"" + DateUtils.msToMin(systemData.GetSessionManagerTimer()) + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".retry_count = \"" + systemData.GetRequestRetry() + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".start_offload = \"" + systemData.GetStartOffload() + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".user_timeout = \"" + DateUtils.msToMin(systemData.GetActiveUserTimeout()) + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".max_session_age = \"" + DateUtils.msToHours(systemData.GetMaxSessionAge()) + "\";" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".cm_session_user = unescape(\"" + PTUtility.escape16(systemData.GetRootUser()) + "\");" + PTUtility.Line_Separator);
        values.append(jsIdentifier + ".cm_session_user_changed = false;" + PTUtility.Line_Separator);

        //databases
        values.append(jsIdentifier + ".databases = new Array();" + PTUtility.Line_Separator);
        Hashtable ccmDatabases = systemData.getCcmDatabases();
        List ccmDbNames = new ArrayList( ccmDatabases.keySet() );

        if (getLocalParam(NO_SORT) == null)
        	Collections.sort(ccmDbNames );

        String ccmDb;
        int idx;

        for(idx = 0; idx < ccmDbNames.size(); ++idx){
            ccmDb = (String) ccmDbNames.get(idx);
            DatabaseConfigEntry dbEntry = (DatabaseConfigEntry) ccmDatabases.get(ccmDb);
            String msg = ""; // error message, to display, if any
            // ErrorStatus.valueOf throws IllegalArgumentException for a status string that names
            // no enum constant.
            ErrorConstants.ErrorStatus dbStat = ErrorConstants.ErrorStatus.valueOf(dbEntry.getStatus());
            // session_message holds the database's recorded error message, or an empty string when
            // ErrorUtils has none.
            DatabaseError errorObj = ErrorUtils.getDatabaseError(ccmDb);
            if (null != errorObj){
                msg = errorObj.getErrorMessage();
            }

            values.append(jsIdentifier + ".databases[" + idx + "]");
            values.append("                 = new Object();" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].name            = unescape(\"" + PTUtility.escape16(ccmDb) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].alias           = unescape(\"" + PTUtility.escape16(dbEntry.getAlias()) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].description     = unescape(\"" + PTUtility.escape16(dbEntry.getDescription()) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].db_id           = unescape(\"" + PTUtility.escape16(dbEntry.getUid()) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].session_message = unescape(\"" + PTUtility.escape16(msg) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].session_ratio   = " + dbEntry.getSessionRatio() + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].min_sessions    = " + dbEntry.getMinSessions() + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].max_sessions    = " + dbEntry.getMaxSessions() + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].enabled         = " + dbEntry.isEnabled() + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].status         = unescape(\"" + PTUtility.escape16(DbUtils.getStatusDisplayString(dbEntry.isInvalid(), dbStat)) + "\");"+ PTUtility.Line_Separator);

            values.append("// meta-properties for tracking changes" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].added          = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].deleted        = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].modified       = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].status_changed = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".databases[" + idx + "].isInvalid		= " + dbEntry.isInvalid() + PTUtility.Line_Separator); //not the same as status_message
            // isStartupErrorMessage tells the client whether the shown message is the same as the
            // last startup error recorded for this database.
            values.append(jsIdentifier + ".databases[" + idx + "].isStartupErrorMessage		= " + (msg.equals(PTUtility.getSessionTable().getLastStartupError(ccmDb))) + PTUtility.Line_Separator);
            // centralCrDB is written only on a central server, so on other servers the property is
            // absent rather than false.
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
            	if (dbEntry.getName().equals(com.torlavex.cs.util.PTUtility.getSystemData().getCentralCrDatabase()))
            		values.append(jsIdentifier + ".databases[" + idx + "].centralCrDB = true;" + PTUtility.Line_Separator);
            	else
            		values.append(jsIdentifier + ".databases[" + idx + "].centralCrDB = false;" + PTUtility.Line_Separator);
  			}
        }

        //hosts
        values.append(jsIdentifier + ".hosts = new Array();" + PTUtility.Line_Separator);
        Hashtable hosts = systemData.GetCcmHosts();
        List hostNames = new ArrayList( hosts.keySet() );

        // Host names are always sorted; NO_SORT is not consulted here.
        Collections.sort(hostNames);

        String host;
        HostSettings set;

        for(idx = 0; idx < hostNames.size(); ++idx){
            host = (String) hostNames.get(idx);
            set = (HostSettings) hosts.get(host);

            values.append(jsIdentifier + ".hosts[" + idx + "] = new Object();" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].name = unescape(\"" + PTUtility.escape16(host) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].type = unescape(\"" + PTUtility.escape16(set.getHostType()) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].max_sessions = " + set.getMaxSessions()     + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].description = unescape(\"" + PTUtility.escape16(set.getDescription()) + "\");" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].priority = " + set.getPriority()         + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].threshold = " + set.getThreshold()        + ";" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].enabled = " + set.getEnabled()          + ";" + PTUtility.Line_Separator);


            values.append("// meta-properties for tracking changes" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].added = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].deleted = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].modified = false;" + PTUtility.Line_Separator);
            values.append(jsIdentifier + ".hosts[" + idx + "].status_changed = false;" + PTUtility.Line_Separator);

            // The host status message comes from ErrorUtils and defaults to an empty string.
            HostError errorObj = ErrorUtils.getHostError(host);
	        String msg = "";
    	    if (null != errorObj){
        	    msg = errorObj.getErrorMessage();
        	}
    	    values.append(jsIdentifier + ".hosts[" + idx + "].status_message = \"" + msg + "\";" + PTUtility.Line_Separator);
		}
        return( values.toString() );
    }

    /**
     * Canonical paths resolve "." and ".." and, where the file system supports them, symbolic
     * links. The check accepts the base itself or any path starting with the base plus a
     * separator. With base /data/cr: /data/cr/x.xml is accepted, /data/cr/../y.xml becomes
     * /data/y.xml and is rejected, and /data/crx/z.xml is rejected. IOException gives false.
     */
    private static boolean isInsideDirectory( File baseDir, File file )
    {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch ( IOException e ) {
            return false;
        }
    }

    /**
     * Returns the JAVASCRIPT_IDENTIFIER parameter when present, else the given default name.
     */
    private String getJSIdentifier( String def )
    {
        String jsIdentifier = (String) getLocalParam( "JAVASCRIPT_IDENTIFIER" );

        return( jsIdentifier == null ? def : jsIdentifier );
    }

    /**
     * HOST_NAME, HOST_PORT and HOST_PROTOCOL come from PTUtility. HOST_TYPE is "NT" when os.name
     * contains "Windows" and "UNIX" otherwise. CS_HOME cuts the root directory before its
     * cs_app/webapps/synergy segment, so /opt/cs/cs_app/webapps/synergy/ gives /opt/cs. Any other
     * name is read as a JVM system property, with "" when unset.
     */
    private String getServerProperty()
    {
        String              server_property = (String) getLocalParam("SERVER_PROPERTY");
        String              rval;

        if( server_property == null || server_property.length() == 0 ){
	       log.info("PTAdmin: SERVER_PROPERTY: Missing property");
	       rval = "";
        } else {
			if (server_property.equals(HOST_NAME)) {
				rval = com.torlavex.cs.util.PTUtility.getServerName();
			} else if (server_property.equals(HOST_PORT)) {
				rval = Integer.toString(com.torlavex.cs.util.PTUtility.getServerPort());
			} else if (server_property.equals(HOST_PROTOCOL)) {
				rval = com.torlavex.cs.util.PTUtility.getServerProtocol();
			} else if (server_property.equals("HOST_TYPE")) {
            		rval = (System.getProperty("os.name").indexOf("Windows") >= 0)
				? "NT"
				: "UNIX";
       		} else if (server_property.equals(CS_HOME)) {
				// install directory above cs_app/webapps/synergy
				String cs_home = com.torlavex.cs.util.PTUtility.getRootDir(); 
				rval = cs_home.substring(0, cs_home.lastIndexOf(File.separator + "cs_app"+ File.separator +"webapps"+ File.separator +"synergy"+ File.separator));
       		} else {
	                rval = System.getProperty(server_property);

               		if( rval == null ){

        	            log.info("PTAdmin: SERVER_PROPERTY: No value exists for property '" +
					server_property + "'." );
	                rval="";
        	        }
       		} 
	}

	// Every result, including "", is encoded with REPORT_ENCODING before it is returned.
	String encoding =  (String) getLocalParam("REPORT_ENCODING");
        return( StringUtils.encodeString( rval, encoding ) );
    }

    /**
     * Reads the active user's saved-results metadata and lists only entries whose result file
     * exists under the root directory plus its result directory. A fatal read error or a
     * CcmApiException sets error java0071 and returns null.
     */
    private String getSavedReports( PTError errorObj )
    {
    	List<ResultsMetadata> rMetadataList;

	    try
	    {
	    	String token = (String) getGlobalParam( "token" );
			UserInfo userInfo = new CcmApi().GetActiveUserInfo( token );
			ResultsMetadataAccessor ra = ResultsMetadataAccessor.forUser( userInfo.getUser() );

			rMetadataList = ra.readAllMetadata( token, errorObj );

			if ( errorObj.isFatalError() )
			{
				errorObj.setGeneralError(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0071"));
				return( null );
			}

	    	int         idx = 0;
	    	StringBuilder       builder = new StringBuilder("var USER_SAVED_REPORTS = new Array();" + PTUtility.Line_Separator);

            for (ResultsMetadata rMetadata : rMetadataList) {
	            File    f = new File(com.torlavex.cs.util.PTUtility.getRootDir() + rMetadata.getResultDirectory(), rMetadata.getResultFileName());

				if (!f.exists()){
	            	continue;
				}

				builder.append("USER_SAVED_REPORTS[" + idx + "] = new Object();" + PTUtility.Line_Separator);
				builder.append("USER_SAVED_REPORTS[" + idx + "].file = unescape(\"" + PTUtility.escape16(rMetadata.getResultFileName()) + "\");" + PTUtility.Line_Separator);
				builder.append("USER_SAVED_REPORTS[" + idx + "].name = unescape(\"" + PTUtility.escape16(rMetadata.getDisplayname()) + "\");" + PTUtility.Line_Separator);
				builder.append("USER_SAVED_REPORTS[" + idx + "].type = unescape(\"" + PTUtility.escape16(rMetadata.getFileType()) + "\");" + PTUtility.Line_Separator);
				builder.append("USER_SAVED_REPORTS[" + idx + "].path = unescape(\"" + PTUtility.escape16(rMetadata.getResultDirectory()) + "\");" + PTUtility.Line_Separator);
				builder.append("USER_SAVED_REPORTS[" + idx + "].formattedLastRun = unescape(\"" + PTUtility.escape16(rMetadata.getFormattedReportRunDate()) + "\");" + PTUtility.Line_Separator);
				// saved is true when the file is not writable. lastRunDate is emitted only when a
				// run date exists, as epoch milliseconds passed to the JavaScript Date
				// constructor.
				builder.append("USER_SAVED_REPORTS[" + idx + "].saved = " + (f.canWrite() ? "false;" : "true;" ) + PTUtility.Line_Separator);

				Date              rundate = rMetadata.getReportRunDate();

				if(( rundate != null )){
					builder.append("USER_SAVED_REPORTS[" + idx + "].lastRunDate = new Date(" + String.valueOf(rundate.getTime()) + ");" + PTUtility.Line_Separator);
				}
				// idx advances only for listed reports, so missing files leave no gap in the
				// array.
				++idx;
            }

            return( builder.toString() );
        }
	    catch ( CcmApiException ex )
	    {
			errorObj.setGeneralError(com.torlavex.cs.util.PTUtility.getSystemData().getResourceString("java0071") + ": " + ex.getMessage());
			return( null );
		}
    }

	/**
	 * Returns true only when the submit, show, reports and query formats all equal the given
	 * pattern and the API date format is "LONG".
	 */
	private boolean checkAllDateFormats( String dateFormat )
	{
		if (com.torlavex.cs.util.PTUtility.getSystemData().GetSubmitDateFormat().equals(dateFormat) &&
				com.torlavex.cs.util.PTUtility.getSystemData().GetShowDateFormat().equals(dateFormat) &&
				com.torlavex.cs.util.PTUtility.getSystemData().GetReportsFormat().equals(dateFormat) &&
				com.torlavex.cs.util.PTUtility.getSystemData().GetApiDateFormat().equals("LONG") &&
				com.torlavex.cs.util.PTUtility.getSystemData().GetQueryDateFormat().equals(dateFormat))
				return true;
		return false;
	}

    /**
     * Returns the first entry, in the map's iteration order, whose key differs from key. Returns
     * null when the map is empty or every key equals key.
     */
    private static Map.Entry getFirstNonMatchingEntry( Map map, Object key )
    {
    	for ( Map.Entry entry : (Set<Map.Entry>) map.entrySet() ) {
    		if ( !key.equals(entry.getKey()) ) {
    			return entry;
    		}
    	}
    	return null;
    }

    /**
     * Reads JAVASCRIPT_IDENTIFIER and ENCODE first, then removes them from the shared local
     * parameter map, so later readers no longer see them. The remaining entry other than
     * USER_PROFILE_VALUE names the profile key, and its value is the default. For example,
     * parameters USER_PROFILE_VALUE, ENCODE and theme=blue produce var theme = <looked-up value,
     * default blue>;.
     */
    private String getUserProfileValue( PTError errorObj )
    {
    	String jsIdentifier = (String) getLocalParam( "JAVASCRIPT_IDENTIFIER" );
    	boolean encode = getLocalParam( "ENCODE" ) != null;

    	// drop the control parameters; the remaining one names the profile key
    	getLocalParams().remove( "JAVASCRIPT_IDENTIFIER" );
    	getLocalParams().remove( "ENCODE" );
    	Map.Entry profileEntry = getFirstNonMatchingEntry( getLocalParams(), "USER_PROFILE_VALUE" );

    	String profileValue = "";
    	String profileKey = null;
    	if ( null != profileEntry ) {
    		profileKey = (String) profileEntry.getKey();
    		String paramValue = (String) profileEntry.getValue();
    		String defaultValue = null == paramValue ? "" : paramValue;
    		// A fatal error or a missing token returns the default without any lookup. A
    		// CcmApiException leaves userInfo null, and UserPreferenceMgr is still called with it.
    		if ( errorObj.isFatalError() ) {
    			profileValue = defaultValue;
    		} else {
    			String token = (String) getGlobalParam( "token" );
    			if ( token == null ) {
    				profileValue = defaultValue;
    			} else {
    				UserInfo userInfo = null;
    				try {
    					userInfo = new CcmApi().GetActiveUserInfo( token );
    				} catch ( CcmApiException e ) {
    					// no active user: the default value is used
    				}
    				profileValue = UserPreferenceMgr.getUserProfileValue( userInfo, profileKey, defaultValue );
    			}
    		}
    	}

    	// Without ENCODE, or when no key was found, the bare value is returned; that value is ""
    	// when there was no profile key.
    	if ( encode && profileKey != null ) {
    		if ( jsIdentifier == null ) {
    			jsIdentifier = profileKey;
    		}
    		return "var " + jsIdentifier + " = " + StringUtils.valueToJSString( profileValue ) + ";";
    	}
    	return profileValue;
    }

}
