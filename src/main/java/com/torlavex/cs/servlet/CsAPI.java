/*
 * Serves an XML API. Each request carries an XML document in the XML_CONTENT parameter.
 * PerformAction reads the action name from that document and maps it to a numeric code with
 * getActionType, then dispatches on the code in one large switch. Apart from a few login, version
 * and lookup actions, each call needs a token, which is resolved to a UserInfo and
 * license-checked; the role and database come from the XML or, when absent there, from that user.
 * A handler either writes its own XML error and returns, or leaves result, a return code and a
 * message for one shared response at the end. Report actions only set a flag, and the block after
 * the switch runs the report synchronously or on a watched thread. The helpers lower down build
 * host and database settings XML, merge CM roles for users grouped by database with optional
 * auditing, drop objects the caller may not write, and pack two integers into a short byte string.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ObjectDownloadService;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditUserDetail;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.scripting.UnsupportedLanguageException;
import com.torlavex.cs.search.SearchException;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.CsApiMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.DoorsMgr;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Methods called here without a receiver, such as xmlResponse, getRequestParameters, LoadForm and
 * streamFileToClient, are inherited from CsApiBase or its ancestors. This class adds the action
 * dispatch and the role, settings, security and encoding helpers below it.
 */
public class CsAPI extends CsApiBase {
	private static final Logger log = Logger.getLogger(CsAPI.class);
	
	private static final long serialVersionUID = 8655946400396463778L;
	/**
	 * Sent with code 1000 by the admin-only cases when the role is not Admin.
	 * refreshCmSecurityAndUsers also throws it inside a CsApiException.
	 */
	private static final String NOT_ADMIN_MESSAGE = "You must use the Torlavex Change Admin role to perform this operation.";

	/**
	 * Runs the same dispatch as doPost. Any failure, checked or not, is only logged with a
	 * memory-usage print, and no error response is written from here, so the client receives only
	 * what PerformAction had already written.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			initializeRequest(request);
			PerformAction(request, response);
		}
		catch (Throwable e) {
			PTUtility.printMemoryUsage("CsAPI");
			log.error("CsAPI: Throwable Exception: ", e);
		}
	}

	/**
	 * Unlike doGet, an Exception escaping PerformAction becomes an XML error with code 1000 and
	 * the exception's message. Only throwables that are not Exceptions, such as Errors, reach the
	 * second catch, which just logs them.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			initializeRequest(request);
			PerformAction(request, response);
		}
		catch(Exception e)
        {
        	xmlResponse(response, 1000, e.getMessage(), "");
        }
		catch(Throwable e) {
			PTUtility.printMemoryUsage("CsAPI");
			log.error("CsAPI: Throwable Exception: ", e);
		}
	}

	/**
	 * Handles one call in four stages: parse and check XML_CONTENT, authenticate unless the action
	 * needs no token, dispatch on the action code, then run a report or send the result. The
	 * return codes used are 1 for missing or malformed input, 2 for a failed login, 3 for an
	 * unknown action, 5 for a report-runner error, 6 for licensing and 1000 for other failures.
	 * The default is 0 with the message Completed Transaction.
	 */
	public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
		RequestParameters rqp = null;
		PTError error = null;
		String result = "";
		String actionFlag = null;
		Document xmlData = null;
		// True when result already holds XML markup. The final step XML-encodes result only while
		// this stays false, so a handler that returns tags must set it or its markup will be
		// escaped.
		boolean resultEncoded = false;
		// Set by the query and report actions. Their cases do no work inside the dispatch switch;
		// the block after the switch runs the report.
		boolean runReport = false;
		int actionType;
		String token = null;
		String role = null;
		String user = null;
		String database = null;
		UserInfo userInfo = null;
		CsApiMgr csapiMgr = null;

		PTUtility.printMemoryUsage("CsAPI");
		
		//------------------------------------------------------------------------
		//	Get the request parameters.
		//------------------------------------------------------------------------
		try {
			// On any failure in this call the method returns without writing a response itself.
			rqp = getRequestParameters(request, response, true, true, false, RequestParameters.CSAPI_MODE);
			
		}
		catch (Exception e) {
			return;
		}

        //------------------------------------------------------------------------
       	//	Get the parameter list off the request
       	//------------------------------------------------------------------------
		String ccmXmlData = rqp.getParameter("XML_CONTENT");

		// The action name, token and every argument travel inside this one XML parameter, so
		// nothing else can be read without it.
		if (ccmXmlData == null) {
			xmlResponse(response, 1, "Missing required xml data", "");
			return;
		}
		
		error = new PTError();
		csapiMgr = new CsApiMgr();

		// A null document and a fatal parse error are both reported with code 1, each with its own
		// message. A non-fatal entry in error lets processing go on.
		if ((xmlData=csapiMgr.LoadXMLData(ccmXmlData, error)) == null) {
			String msg = "Failed to Load XML Data";
			xmlResponse(response, 1, msg, "");
			return;
		}
        else if (error.isFatalError()) {
			String msg = "Failed to parse xml action data";
			xmlResponse(response, 1, msg, "");
			return;
        }

		actionFlag = csapiMgr.getActionFlag(xmlData);

		if (actionFlag == null) {
			String msg = "Missing required action data";
			xmlResponse(response, 1, msg, "");
			return;
		}

		// An unknown action name maps to -1. That value still passes through the token check below
		// before it reaches the dispatch default, so an unknown action sent without a token is
		// answered with Missing token rather than Unknown request action.
		actionType = getActionType(actionFlag);

		// These defaults are reported when a handler sets only result. A handler overwrites both
		// when it fails.
		int error_rc = 0;
		String error_msg = "Completed Transaction";
		userInfo = null;

        // This first pass over the action code decides whether a token is needed. When one is, it
        // fills userInfo, role, database and user for the handlers in the second switch.
        switch (actionType)
        {
                //------------------------------------------------------------
				// The following commands are handled without a token.
                //------------------------------------------------------------
                case 232:
				// Per getActionType, these codes are login, app_login, getTDSURL, getEncoding,
				// validateDbPath, APIVersion and ServerVersion. They run with token, userInfo,
				// role, user and database all still null, so their handlers read what they need
				// from the XML or need nothing.
				case 242:
				case 569:
				case 574:
				case 572:
				case 536:
				case 584:
					break;
				default:
					// Every other code, unknown ones included, needs a token that CcmApi resolves
					// to a user. A failed lookup is code 1 and a failed license check is code 6.
					token = csapiMgr.getToken(xmlData);
					
					if (token == null) {
						xmlResponse(response, 1, "Missing token", "");
						return;
					}
					
					try {
						userInfo = new CcmApi().GetUserInfo(token);
					} catch (CcmApiException ex) {
						xmlResponse(response, 1, ex.getMessage(), "");
						return;
					}
					
					try {
						userInfo.performLicenseCheck();
					} catch (LicensingException e) {
						xmlResponse(response, 6, e.getMessage(), "");
						return;
					}
					
					// A role named in the XML overrides the token's role. A request for Admin is
					// accepted only when the token's own role is Admin, while any other requested
					// role is used as given. With no role in the XML, the token's role is used.
					role = csapiMgr.getRole(xmlData);
					if (role == null) {
						role = userInfo.getRole();
					}
					else if (role.equals("Admin")) {
						if (!role.equals(userInfo.getRole())) {
							xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
							return;
						}
					}

					// The database likewise falls back to the one bound to the token when the XML
					// names none.
					database = csapiMgr.getDatabase(xmlData);
					if (database == null) {
						database = userInfo.getDatabase();
					}

					user = userInfo.getUser();
					break;
        }

	// In this second pass, each case either writes its own response and returns, or sets result,
	// error_rc, error_msg and resultEncoded and breaks to the shared tail through this label.
	outerLoop:
		switch (actionType) {
			// get_central_cr_database_name: on a central server, the configured central CR
			// database name is the result, and a missing or empty setting is code 1000. On any
			// other server the result is an empty string.
			case 585: {
				if (ServiceLocator.getServerTypeService().isCentralServer()) {
					String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
					if (centralCrDatabase != null && !centralCrDatabase.equals("")) {
						result = centralCrDatabase;
					}
					else {
						xmlResponse(response, 1000, "A central CR database is not configured. Contact your administrator.", "");
						return;
					}
				} else {
					result = "";
				}
				break outerLoop;
			}

			// The form actions (report, query, buttonbar, status, workspace, admin, exit, task
			// submit, main buttonbar and buffered admin forms) all share one LoadForm call. That
			// call receives actionFlag together with the template flag, and the template flag is
			// required.
			case 43:
			case 44:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 70:
			case 96:
			case 295: {
				try {
					String template_flag;

					template_flag = csapiMgr.getTemplateFlag(xmlData);
					if (template_flag != null) {
						result = LoadForm(token, role, user, database, actionFlag, template_flag, error);
						// LoadForm reports problems through the shared PTError. A fatal entry
						// becomes code 1000 with its message, and the result is still sent as
						// already-encoded XML.
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: template flag";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch (CsApiException e) {
					// A CsApiException carries its own return code and text, and these replace the
					// defaults for the shared response.
					error_rc = e.getReturnCode();
					error_msg = e.getReturnString();
					break outerLoop;
				}
			}
				
			// toggledebug, admin only. With no action item the debug flag is flipped. Otherwise
			// Boolean.valueOf sets it, so TRUE or true turns it on and any other text, such as
			// yes, turns it off.
			case 79: {
				if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				String action = csapiMgr.getActionItem(xmlData);

				if (action == null) {
					if (PTUtility.getDebug())
						PTUtility.setDebug(false);
					else
						PTUtility.setDebug(true);
				}
				else {
					Boolean debug = Boolean.valueOf(action);
					PTUtility.setDebug(debug);
				}

				// The message reports the state read back after the change, not the value that was
				// requested.
				if (PTUtility.getDebug()) {
					result = "Toggled the debug flag to ON";
				}
				else {
					result = "Toggled the debug flag to OFF";
				}
				break outerLoop;
			}

			// login. On a remote server the LoginException thrown here falls to the outer catch
			// and becomes code 1000, not the code 2 used for bad credentials.
			case 232:
				try {
					if ((ServiceLocator.getServerTypeService().isRemoteServer())) {
						throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg") );
					}

					role = csapiMgr.getRole(xmlData);
					user = csapiMgr.getUser(xmlData);
					database = csapiMgr.getDatabase(xmlData);
					String passWord = csapiMgr.getPassword(xmlData);

					// Role, user and password are always required. Only the Admin role may leave
					// the database out, and a null database then becomes an empty string. So Admin
					// with no database logs in with an empty database, while any other role with a
					// null or empty database is rejected with code 1.
					if ((role == null) || (user == null) || (passWord == null)) {
						String msg = "Missing required login data";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if((!role.equals("Admin")) && ((database == null) || database.length() == 0)) {
						String msg = "Missing required login data";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else {
						if ((database == null) && role.equals("Admin")) {
							database = "";
						}
						
						try {
							// On success, result holds whatever LoginUtils.login returns, and a
							// null return counts as a failed login. A failure whose cause is a
							// LicensingException is code 6; any other failure is code 2.
							result = LoginUtils.login(user, passWord, role, database);
							
							if (result == null) {
								throw new LoginException(
										PTUtility.getSystemData()
												.getResourceString("invalidDbAndRole")
										);
							}
						}
						catch(Exception ex) {
							if (ex.getCause() instanceof LicensingException) {
								xmlResponse(response, 6, ex.getMessage(), "");
							}
							else {
								xmlResponse(response, 2, ex.getMessage(), "");
							}
							
							return;
						}
					}
				}
				catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
				}
				break outerLoop;
				
			// app_login requires role, user, database, password, application ID and license key,
			// each non-null. keyID is read as an int and is not checked here.
			case 242:
				try {
					if (ServiceLocator.getServerTypeService().isRemoteServer()) {
						throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
					}

					role = csapiMgr.getRole(xmlData);
					user = csapiMgr.getUser(xmlData);
					database = csapiMgr.getDatabase(xmlData);
					String password = csapiMgr.getPassword(xmlData);
					String appID = csapiMgr.getAppID(xmlData);
					String licenseKey = csapiMgr.getLicenseKey(xmlData);
					int keyID = csapiMgr.getKeyID(xmlData);

					if ((role == null) || (user == null) || (database == null) || (password == null) || (appID == null) || (licenseKey == null)) {
						xmlResponse(response, 1, "Missing required login data", "");
						return;
					}

					try {
						UserInfo userInfoTemporaryApp = LoginUtils.appLogin(user, password, role, database, appID, licenseKey, keyID);
						
						if (userInfoTemporaryApp == null) {
							throw new LoginException(PTUtility.getSystemData().getResourceString("invalidDbAndRole"));
						}
						
						// If the new application session fails its license check, the user entry
						// just created is expired from the session table before code 6 is sent.
						try {
							userInfoTemporaryApp.performLicenseCheck();
						} catch (LicensingException ex) {
							PTUtility.getSessionTable().getUserTable().expireUser(userInfoTemporaryApp);
							xmlResponse(response, 6, ex.getMessage(), "");
							return;
						}

						// The token of the newly created session is returned as the result.
						result = userInfoTemporaryApp.getToken();
					} catch (LoginException ex) {
						xmlResponse(response, 2, ex.getMessage(), "");
						return;
					}
				} catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
				}
				break outerLoop;	
				
			// query, report, immediate_report, problemreport and data_report only set runReport.
			// The report itself runs after the switch.
			case 38:
			case 39:
			case 72:
			case 198:
			case 233:
				runReport = true;
				break outerLoop;

			// taskreport and objectreport are refused on a central server when the user's database
			// equals the context database. Otherwise they also run as reports.
			case 41:
			case 42:
				if (ServiceLocator.getServerTypeService().isCentralServer()
						&& userInfo.getDatabase().equalsIgnoreCase(userInfo.getContextDatabase())) {
					xmlResponse(response, 1000, "Task or object lookup in central database is not valid", "");
					return;
				}
				runReport = true;
				break outerLoop;
		        
                    //------------------------------------------------------------
		            //----------------- Request Processing Commands --------------
                    //------------------------------------------------------------
                case 508: {
					String template_flag;
					String key;
					boolean all_transitions;

					// PreCRAttrModify requires a template flag. The problem number and the
					// all-transitions flag are passed on as read, so the number may be null.
					try {
						template_flag = csapiMgr.getTemplateFlag(xmlData);
						key = csapiMgr.getProblemNumber(xmlData);
						all_transitions = csapiMgr.getAllTransitionsFlag(xmlData);
						if (template_flag != null) {
							result = PreCRAttrModify(
									token, 
									role, 
									user, 
									database, 
									template_flag, 
									key, 
									all_transitions, 
									error);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
						else {
							String msg = "Missing required action data: template flag";
							xmlResponse(response, 1, msg, "");
							return;
						}
					}
					catch(CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
                }

                case 501: {
                	String template_flag;
                	String key;

					try {
						template_flag = csapiMgr.getTemplateFlag(xmlData);
						key = csapiMgr.getProblemNumber(xmlData);
						if (template_flag != null) {
							result = PreCRTransition(
									token, 
									role, 
									template_flag, 
									key, 
									error
									);
							// As in the other Pre* cases, a missing template flag is code 1, and a
							// fatal PTError becomes code 1000 while the encoded result is still
							// returned.
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
						else {
							xmlResponse(response, 1, "Missing required action data: template flag", "");
							return;
						}
					}
					catch(CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
                }

                // PreCRSubmit takes only role, template flag and error, with no token and no
                // problem number.
                case 502: {
                	String template_flag;

					try {
						template_flag = csapiMgr.getTemplateFlag(xmlData);
						if (template_flag != null) {
							result = PreCRSubmit(
									role, 
									template_flag, 
									error
									);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
						else {
							xmlResponse(response, 1, "Missing required action data: template flag", "");
							return;
						}
					}
					catch(CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
                }

                // PreCRCopy passes the problem number read from the XML, null included, together
                // with token and role.
                case 503: {
                	String template_flag;
                	String key;

					try {
						template_flag = csapiMgr.getTemplateFlag(xmlData);
						key = csapiMgr.getProblemNumber(xmlData);
						if (template_flag != null) {
							result = PreCRCopy(
									token, 
									role, 
									template_flag, 
									key, 
									error
									);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
						else {
							xmlResponse(response, 1, "Missing required action data: template flag", "");
							return;
						}
					}
					catch(CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
                }
            
	        // problem_show_form and problem_attr_show_form share this handler. It passes
	        // actionType on, along with the relation, the modifiable flag, the problem number and
	        // external data.
	        case 45:
	        case 75: {
				String template_flag;
				String key;
				String external_data;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					String relation = csapiMgr.getRelationFlag(xmlData);
					String modifiable = csapiMgr.getIsModifiable(xmlData);
					key = csapiMgr.getProblemNumber(xmlData);
					external_data = csapiMgr.getExternalData(xmlData);
					
					if (template_flag != null) {
						result = ProblemShowForm(
								token,
								role, 
								user, 
								database, 
								actionType, 
								template_flag, 
								relation, 
								modifiable, 
								key, 
								external_data, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // problem_submit_form passes both the action name and its code, plus relation, problem
            // number and external data. Only the template flag is required.
            case 46: {
				String template_flag;
				String relation;
				String key;
				String external_data;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					relation = csapiMgr.getRelationFlag(xmlData);
					key = csapiMgr.getProblemNumber(xmlData);
					external_data = csapiMgr.getExternalData(xmlData);
					
					if (template_flag != null) {
						result = ProblemSubmitForm(
								token,
								role, 
								user, 
								database, 
								actionFlag, 
								actionType, 
								template_flag, 
								relation, 
								key, 
								external_data, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

	        // task_show_form and task_attr_show_form. Unlike the problem forms, the key here is
	        // the task number, and the caller is passed as the resolved UserInfo rather than as
	        // token, role, user and database.
	        case 47:
	        case 76: {
				String template_flag;
				String key;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					String relation = csapiMgr.getRelationFlag(xmlData);
					String modifiable = csapiMgr.getIsModifiable(xmlData);
					key = csapiMgr.getTaskNumber(xmlData);
					
					if (template_flag != null) {
						result = TaskShowForm(
								userInfo, 
								actionType, 
								template_flag, 
								relation, 
								modifiable, 
								key, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

	        // frameset_form collects task and problem numbers and statuses, an object and external
	        // data. Only the template flag is required; the other values may be null.
	        case 50: {
				String template_flag;
				String task_num;
				String task_status;
				String problem_number;
				String problem_status;
				String object;
				String external_data;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					task_num = csapiMgr.getTaskNumber(xmlData);
					task_status = csapiMgr.getTaskStatus(xmlData);
					problem_number = csapiMgr.getProblemNumber(xmlData);
					problem_status = csapiMgr.getProblemStatus(xmlData);
					object  = csapiMgr.getObject(xmlData);
					external_data = csapiMgr.getExternalData(xmlData);
					
					if (template_flag != null) {
						result = FramesetForm(
								token,
								role, 
								user, 
								database, 
								actionFlag, 
								template_flag, 
								task_num, 
								task_status, 
								problem_number, 
								problem_status, 
								object, 
								external_data, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // PreCRModify accepts either a template flag or an attribute flag and rejects the
            // request only when both are missing. Here user is passed before role, the reverse of
            // PreCRAttrModify.
            case 500: {
				String template_flag;
				String attribute_flag;
				boolean all_transitions;

				try {
					template_flag    = csapiMgr.getTemplateFlag(xmlData);
					attribute_flag   = csapiMgr.getAttributeFlag(xmlData);
					all_transitions  = csapiMgr.getAllTransitionsFlag(xmlData);
					
					if ((template_flag != null) || (attribute_flag != null)) {
						result = PreCRModify(
								token, 
								user, 
								role, 
								template_flag, 
								attribute_flag, 
								csapiMgr.getProblemNumber(xmlData), 
								all_transitions, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: template flag or attribute flag";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // PreTaskModify (504) and PreTaskTransition (505) map to this one handler, so both
            // call PreTaskModify for the task number. Either flag is enough.
            case 504:
            case 505: {
				String template_flag;
				String attr_flag;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					attr_flag = csapiMgr.getAttributeFlag(xmlData);
					
					if ((template_flag != null) || (attr_flag != null)) {
						result = PreTaskModify(
								userInfo, 
								template_flag, 
								attr_flag, 
								csapiMgr.getTaskNumber(xmlData), 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: template flag or attribute flag";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // PreTaskSubmit receives only the template flag. The PTError check after it reads the
            // same shared error object as the other cases.
            case 506: {
            	String template_flag;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					if (template_flag != null) {
						result = PreTaskSubmit(template_flag);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
            }

            // PreTaskCopy is given the task number from the XML as read, along with the resolved
            // user.
            case 507: {
				String template_flag;

				try {
					template_flag = csapiMgr.getTemplateFlag(xmlData);
					if (template_flag != null) {
						result = PreTaskCopy(
								userInfo, 
								template_flag, 
								csapiMgr.getTaskNumber(xmlData), 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required action data: template flag", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // From CRModify through TaskSubmit, the payload travels as one request-data node, and
            // a missing node is code 1. Their results are plain text, because resultEncoded stays
            // false and the tail escapes them.
            case 510: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);
					
					if (reqData != null) {
						result = CRModify(user, token, reqData, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            case 511: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);
					
					if (reqData != null) {
						result = CRTransition(userInfo, reqData);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // CRSubmit, like CRModify, reports through error, and a fatal entry becomes code 1000.
            // CRTransition above takes only the user info and the node.
            case 512: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);

					if (reqData != null) {
						result = CRSubmit(userInfo, reqData, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
            }
              
            // CRSubmitCRAssoc also needs the problem number to associate with. Its relation flag
            // may be null and is passed on as read.
            case 518: {
				Node reqData;
				String relation;
				String key;

				try {
					relation = csapiMgr.getRelationFlag(xmlData);
					key = csapiMgr.getProblemNumber(xmlData);
					reqData = csapiMgr.getRequestData(xmlData);

					if ((reqData != null) && (key != null)) {
						result = CRSubmitCRAssoc(
								userInfo, 
								reqData, 
								relation, 
								key, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data or CR";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
            }
              
            // TaskSubmitCRAssoc needs both the request node and the problem number, and it is
            // given the token rather than userInfo.
            case 519: {
				Node reqData;
				String key;

				try {
					key = csapiMgr.getProblemNumber(xmlData);
					reqData = csapiMgr.getRequestData(xmlData);

					if ((reqData != null) && (key != null)) {
						result = TaskSubmitCRAssoc(
								token, 
								reqData, 
								key, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data or CR";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
            }
              
            // TaskModify, TaskTransition and TaskSubmit differ only in the helper they call.
            // TaskSubmit receives the token, the other two the resolved user info.
            case 514: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);

					if (reqData != null) {
						result = taskModify(userInfo, reqData, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            case 515: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);
					
					if (reqData != null) {
						result = taskTransition(userInfo, reqData, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            case 516: {
				Node reqData;

				try {
					reqData = csapiMgr.getRequestData(xmlData);
					
					if (reqData != null) {
						result = TaskSubmit(token, reqData);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: request data";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // CreateRelation needs five values: to-object, from-object, the both-way flag, the
            // relation type and the name read through getRelationFlag. Null and empty values are
            // rejected alike with the same code-1 message.
            case 513: {
				String to_object;
				String from_obj;
				String bothway;
				String type;
				String key;

				try {
					to_object = csapiMgr.getToObject(xmlData);
					from_obj  = csapiMgr.getFromObject(xmlData);
					bothway   = csapiMgr.getBothWay(xmlData);
					type      = csapiMgr.getRelationType(xmlData);
					key 	  = csapiMgr.getRelationFlag(xmlData);

					if ((to_object == null) || (from_obj == null) || (bothway == null) || (type == null) || (key == null)) {
						String msg = "Missing required relationship data";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if ((to_object.length() == 0) || (from_obj.length() == 0) || (bothway.length() == 0) || (type.length() == 0) || (key.length() == 0)) {
						String msg = "Missing required relationship data";
						xmlResponse(response, 1, msg, "");
						return;
					}				
					else {
						result = CreateRelation(
								token, 
								to_object, 
								from_obj, 
								bothway, 
								type, 
								key, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // DeleteRelation checks its inputs exactly as CreateRelation does before calling its
            // own helper.
            case 521: {
				String to_object;
				String from_obj;
				String bothway;
				String type;
				String key;

				try {
					to_object = csapiMgr.getToObject(xmlData);
					from_obj  = csapiMgr.getFromObject(xmlData);
					bothway   = csapiMgr.getBothWay(xmlData);
					type      = csapiMgr.getRelationType(xmlData);
					key 	  = csapiMgr.getRelationFlag(xmlData);

					if ((to_object == null) || (from_obj == null) || (bothway == null) || (type == null) || (key == null)) {
						String msg = "Missing required relationship data";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if ((to_object.length() == 0) || (from_obj.length() == 0) || (bothway.length() == 0) || (type.length() == 0) || (key.length() == 0)) {
						String msg = "Missing required relationship data";
						xmlResponse(response, 1, msg, "");
						return;
					}				
					else {
						result = DeleteRelation(
								token, 
								to_object, 
								from_obj, 
								bothway, 
								type, 
								key, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
						break outerLoop;
				}
	        }


				//------------------------------------------------------------------------
				//	Commands that return encoded xml data
				//------------------------------------------------------------------------
				case 522: {
					String listboxName;
					int profileTypeValue;

					// GetValueListbox and the five lookups after it share one pattern: a name is
					// required, the profile type may be defaulted, and the helper's output is sent
					// as encoded XML.
					try {
						listboxName  = csapiMgr.getValueListbox(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((listboxName == null) || (listboxName.length() == 0)) {
							xmlResponse(response, 1, "Missing ValueListbox name", "");
							return;
						}
						else {
							// When getProfileType returns -1, the lookup uses 3. Any other value,
							// such as 1, is passed unchanged.
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							result = getValueListbox(listboxName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }
	            
		        case 523: {
					String listboxName;
					int profileTypeValue;

					try {
						listboxName  = csapiMgr.getListbox(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((listboxName == null) || (listboxName.length() == 0)) {
							xmlResponse(response, 1, "Missing Listbox name", "");
							return;
						}
						else {
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							// Among these lookups, GetListbox is the only one that also passes the
							// database.
							result = getListbox(database, listboxName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }
	            
		        case 524: {
					String listName;
					int profileTypeValue;

					try {
						listName  = csapiMgr.getList(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((listName == null) || (listName.length() == 0)) {
							xmlResponse(response, 1, "Missing List name", "");
							return;
						}
						else {
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							result = getList(listName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }

				case 525: {
					String listboxName;
					int profileTypeValue;

					try {
						listboxName  = csapiMgr.getDataListbox(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((listboxName == null) || (listboxName.length() == 0)) {
							xmlResponse(response, 1, "Missing DataListbox name", "");
							return;
						}
						else {
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							// GetDataListbox passes the role where GetListbox passes the database.
							result = getDataListbox(role, listboxName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }

		        case 526: {
					String reportName;
					int profileTypeValue;

					try {
						reportName  = csapiMgr.getReport(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((reportName == null) || (reportName.length() == 0)) {
							xmlResponse(response, 1, "Missing Report name", "");
							return;
						}
						else {
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							result = getReport(reportName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }

		        case 527: {
					String queryName;
					int profileTypeValue;

					try {
						queryName  = csapiMgr.getQuery(xmlData);
						profileTypeValue = csapiMgr.getProfileType(xmlData);
						
						if ((queryName == null) || (queryName.length() == 0)) {
							xmlResponse(response, 1, "Missing Query name", "");
							return;
						}
						else {
							if (profileTypeValue == -1) {
								profileTypeValue = 3;
							}

							result = getQuery(queryName, token, profileTypeValue);
							if (error.isFatalError()) {
								error_rc = 1000;
								error_msg = error.getMessage();
							}
							resultEncoded = true;
							break outerLoop;
						}
					}
					catch (CsApiException e) {
			        	error_rc = e.getReturnCode();
			        	error_msg = e.getReturnString();
						break outerLoop;
					}
		        }

				//------------------------------------------------------------------------
			    //	Misc functionality
				//------------------------------------------------------------------------
				case 581: {
					try {
						LoginUtils.logout(token);
					}
					catch(CcmApiException ex) {
						log.error(ex.getMessage());

						String msg = PTUtility
								.getSystemData()
								.getResourceString("java0231");
						
						xmlResponse(response, 1000, msg, "");
						return;
					}
		            
					break outerLoop;
				}
		            
            // enable_server and disable_server are admin only. Any exception from CcmApi becomes a
            // fixed code-1000 message, and the exception's cause is not sent.
            case 528: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				try {
					new CcmApi().restartAccess();
					result = "Started allowing access to Torlavex Change server";
				}
				catch (Exception ex) {
					String msg = "Failed to allow access to Torlavex Change server";
					xmlResponse(response, 1000, msg, "");
					return;
				}
				
				break outerLoop;
            }

            case 529: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				try {
					new CcmApi().stopAccess();
					result = "Stopped access to Torlavex Change server";
				}
				catch (Exception ex) {
					String msg = "Failed to stop access to Torlavex Change server";
					xmlResponse(response, 1000, msg, "");
					return;
				}
				
				break outerLoop;
            }

            // server_databases emits one listbox value and label pair per local database. A name
            // that xmlEncode turns into null is skipped together with its label.
            case 530: {
				try {
					String value;
					StringBuilder buffer = new StringBuilder("");

					for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
						value = PTUtility.xmlEncode(entry.getName(), false);
						if (value == null) {
							continue;
						}
						buffer.append("<csapi_listbox_value>");
						buffer.append(value);
						buffer.append("</csapi_listbox_value>");
						buffer.append("<csapi_listbox_label>");
						buffer.append(PTUtility.xmlEncode(entry.getLabel(), false));
						buffer.append("</csapi_listbox_label>");
					}

					resultEncoded = true;
					result = buffer.toString();
				}
				catch (Exception ex) {
					String msg = "Failed to get Torlavex Change databases";
					xmlResponse(response, 1000, msg, "");
					return;
				}

				break outerLoop;
            }

            // server_hosts does the same for configured hosts, using each host's type as the
            // label. Hashtable key order is unspecified, so the order of the pairs may vary
            // between calls.
            case 531: {
					try {
					Enumeration hosts;
					String value;
					Hashtable ccmHosts = PTUtility.getSystemData().GetCcmHosts();
					StringBuilder buffer = new StringBuilder("");

					for (hosts = ccmHosts.keys(); hosts.hasMoreElements();) {
						String hostName = (String)hosts.nextElement();
						value = PTUtility.xmlEncode(hostName, false);
						if (value == null) {
							continue;
						}
						HostSettings hs = (HostSettings)ccmHosts.get(hostName);
						buffer.append("<csapi_listbox_value>");
						buffer.append(value);
						buffer.append("</csapi_listbox_value>");
						buffer.append("<csapi_listbox_label>");
						buffer.append(PTUtility.xmlEncode(hs.getHostType(), false));
						buffer.append("</csapi_listbox_label>");
					}

					resultEncoded = true;
					result = buffer.toString();

				}
				catch (Exception ex) {
					String msg = "Failed to get Torlavex Change hosts";
					xmlResponse(response, 1000, msg, "");
					return;
				}

				break outerLoop;
            }

            // get_host_settings and get_database_settings return XML built by the helpers further
            // down, so the result is marked encoded.
            case 579:
				result = getHostSettingsXml();
				resultEncoded = true;
				break outerLoop;

            case 580:
				result = getDatabaseSettingsXml();
				resultEncoded = true;
				break outerLoop;

            // enable_host, admin only. The action item names the host. A name that is not a
            // configured host is not an error: the result says so and the return code stays 0.
            case 532: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
            	
				try {
					String id = csapiMgr.getActionItem(xmlData);

					if (PTUtility.getSystemData().isCcmHost(id)) {
						new CcmApi().restartHost(id);
						result = "Started allowing access to Torlavex Change host";
					}
					else {
						result = id + " is not a Torlavex Change host";
					}
				}
				catch (Exception ex) {
					String msg = "Failed to allow access to Torlavex Change host";
					xmlResponse(response, 1000, msg, "");
					return;
				}

				break outerLoop;
            }

            // disable_host records the calling user in the HostError passed to stopHost. A
            // SessionException from stopping is only logged at info level, and the method returns
            // without writing a response of its own.
            case 533: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
            	
				try {
					HostError error2;
					String id = csapiMgr.getActionItem(xmlData);

					if (PTUtility.getSystemData().isCcmHost(id)) {
						error2 = new HostError(id, ErrorConstants.ErrorCode.HOST_DISABLED_BY_USER, new String[] { user });
						new CcmApi().stopHost(error2, true);
						result = "Stopped access to Torlavex Change host";
					}
					else {
						result = id + " is not a Torlavex Change host";
					}
				}
				catch (SessionException ex) {
					log.info(ex.getMessage());
					return;
				}
				catch (Exception ex) {
					String msg = "Failed to stop access to Torlavex Change host";
					xmlResponse(response, 1000, msg, "");
					return;
				}
				
				break outerLoop;
            }

            // enable_database and disable_database mirror the host cases, checking the id against
            // the configured databases instead.
            case 534: {
            	if (!"Admin".equals(role)) {
					String msg = NOT_ADMIN_MESSAGE;
					xmlResponse(response, 1000, msg, "");
					return;
				}
            	
            	try {
					String id = csapiMgr.getActionItem(xmlData);

					if (PTUtility.getSystemData().isCcmDatabase(id)) {
						new CcmApi().restartDatabase(id);
						result = "Started allowing access to Torlavex Change database";
					}
					else {
						result = id + " is not a Torlavex Change database";
					}
				}
				catch (Exception ex) {
					String msg = "Failed to allow access to Torlavex Change database";
					xmlResponse(response, 1000, msg, "");
					return;
				}

				break outerLoop;
            }

            case 535: {
            	if (!"Admin".equals(role)) {
					String msg = NOT_ADMIN_MESSAGE;
					xmlResponse(response, 1000, msg, "");
					return;
				}
            	
				try {
					String id = csapiMgr.getActionItem(xmlData);

					if (PTUtility.getSystemData().isCcmDatabase(id)) {
						// The user recorded for the disable comes from the request parameter named
						// user, not from the user bound to the token.
						String user_id = rqp.getParameter("user");
						new CcmApi().stopDatabase(id, true, ErrorConstants.ErrorCode.DB_DISABLED_BY_USER, new String[] { user_id });
						result = "Stopped access to Torlavex Change database";
					}
					else {
						result = id + " is not a Torlavex Change database";
					}
				}
				catch (Exception ex) {
					String msg = "Failed to stop access to Torlavex Change database";
					xmlResponse(response, 1000, msg, "");
					return;
				}

				break outerLoop;
            }

            // APIVersion and ServerVersion need no token and return the same fixed version string.
            case 536:
            case 584:
				result = "5.1";
				break outerLoop;

            // CreateMiscObject takes the file name from the action item and sends the helper's
            // output as encoded XML.
            case 537: {
				String file_name;

				try {
					file_name  = csapiMgr.getActionItem(xmlData);
					
					if (file_name != null) {
						result = CreateMiscObject(token, file_name, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}	
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required new object data", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

            // ValidateLicense sends validateLicense's output as already encoded. A missing license
            // item is code 1.
            case 538: {
				String license = csapiMgr.getActionItem(xmlData);

				if (license == null) {
					xmlResponse(response, 1, "Missing required license data", "");
					return;
				}

				result = validateLicense(license);
				resultEncoded = true;
				break outerLoop;
            }

            // create_cr_object checks its inputs in a fixed order and reports only the first one
            // missing. txt_type is the only value passed on without a null check.
            case 539: {
		    	String att_name;
		    	String att_size;
		    	String key;
		    	String relation;
		    	String type;
		    	String txt_type;
		    	String comment;
		    	String is_binary;
		    	String file_name;

				try {
					att_name   = csapiMgr.getAttachmentName(xmlData);
					att_size   = csapiMgr.getAttachmentSize(xmlData);
					key        = csapiMgr.getProblemNumber(xmlData);
					relation   = csapiMgr.getRelation(xmlData);
					type       = csapiMgr.getWebType(xmlData);
					txt_type   = csapiMgr.getType(xmlData);
					comment    = csapiMgr.getComment(xmlData);
					is_binary  = csapiMgr.getIsBinary(xmlData);
					file_name  = csapiMgr.getActionItem(xmlData);
					
					if (att_name == null) {
						String msg = "Missing required object attachment name";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (att_size == null) {
						String msg = "Missing required object attachment size";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (key == null) {
						String msg = "Missing required cr id";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (relation == null) {
						String msg = "Missing required relation name";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (type == null) {
						String msg = "Missing required text type";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (comment == null) {
						String msg = "Missing required object comment";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (is_binary == null) {
						String msg = "Missing required binary flag";
						xmlResponse(response, 1, msg, "");
						return;
					}
					else if (file_name != null) {
						// The binary flag is true only for the text true in any letter case. Any
						// other value, such as yes, means text.
						boolean binary = (is_binary.equalsIgnoreCase("true")) ? true : false;

						result = CreateCRObject(
								token, 
								key, 
								relation, 
								type, 
								txt_type, 
								comment, 
								binary, 
								file_name, 
								att_name, 
								att_size, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}	
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required file name", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        } 
		    
		    // set_object requires the cvid, a file name from the action item, a comment and an
		    // attachment size, checked in that order.
		    case 541: {
		    	String file_name;
				String att_size;
				String cvid;
				String comment;
				
				try {
					cvid       = csapiMgr.getCvid(xmlData);
					file_name  = csapiMgr.getActionItem(xmlData);
					comment    = csapiMgr.getComment(xmlData);
					att_size   = csapiMgr.getAttachmentSize(xmlData);
					
					if (cvid == null) {
						xmlResponse(response, 1, "Missing required object cvid", "");
						return;
					}
					else if (file_name == null) {
						xmlResponse(response, 1, "Missing required object file name", "");
						return;
					}
					else if (comment == null) {
						xmlResponse(response, 1, "Missing required object comment", "");
						return;
					}
					else if (att_size != null) {
						result = SetObject(
								token, 
								cvid, 
								file_name, 
								comment, 
								att_size, 
								error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}	
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required object attachment size", "");
						return;
					}
				}
				catch(CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }

			// get_server_file streams a file only when its canonical path lies under the calling
			// user's wsfiles directory; any other path is code 1000. The case returns after
			// streaming, so the shared tail never writes a second response.
			case 542: {
				try {
					String filePath = csapiMgr.getActionItem(xmlData);
					
					if (filePath != null) {
						if (!isInsideFolder(filePath, PTUtility.getWsfilesDir(user))) {
							xmlResponse(response, 1000, "Failed to read file: " + filePath, "");
							return;
						}
						streamFileToClient(
								response,
								request,
								filePath,
								true,
								filePath,
								error,
								"BINARY", false, null);
						// A fatal error from streaming is answered with code 1000 naming the
						// requested path.
						if (error.isFatalError()) {
							String msg = "Failed to read file: " + filePath;
							xmlResponse(response, 1000, msg, "");
						}
						return;
					}
					else {
						xmlResponse(response, 1, "Missing required server file name", "");
						return;
					}
				}
				catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
					break outerLoop;
				}
	        }

			// GetAttachmentSize. Any exception, not only a CsApiException, becomes code 1000 with
			// its own message.
			case 543: {
				try {
					String cvid = csapiMgr.getCvid(xmlData);
					
					if (cvid != null) {
						result = GetAttachmentSize(token, cvid, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required object cvid", "");
						return;
					}
				}
				catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
					break outerLoop;
				}
	        }

			// get_object_source caches the object for the user's context database and streams it
			// from that cached download.
			case 544: {
				String cvid = csapiMgr.getCvid(xmlData);
				
				if (cvid == null) {
					xmlResponse(response, 1, "Missing required object cvid", "");
					return;
				}
				
				try {
					CachedDownload download = ObjectDownloadService.cacheObject(userInfo, cvid, userInfo.getContextDatabase());
					streamAttachmentFileToClient(
							response, 
							request, 
							download, 
							error);
					if (error.isFatalError()) {
						String msg = "Failed to read file: " + download.getTempFile().getName();
						xmlResponse(response, 1000, msg, "");
					}
					
					// Return here so output isn't written to response again.
					return;
				}
				catch (ObjectNotReadableException ex) {
					// An object that cannot be read is reported through the shared tail with code
					// 1000.
					error_rc = 1000;
					error_msg = "Failed to find object in database.";
					break outerLoop;
				}
	        }

			// get_object. The cvid must parse as an int: a non-numeric cvid is code 1, and a
			// ChangeRuntimeException from caching is code 1000.
			case 540: {
				String cvid = csapiMgr.getCvid(xmlData);
				
				if (cvid == null) {
					xmlResponse(response, 1, "Missing required object cvid", "");
					return;
				}
				
				try {
					CachedDownload download = ServiceLocator.attachmentService().cacheAttachment(userInfo, Integer.parseInt(cvid), "attachment");
					streamAttachmentFileToClient(
							response, 
							request, 
							download, 
							error);
					if (error.isFatalError()) {
						String msg = "Failed to read file: " + download.getTempFile().getName();
						xmlResponse(response, 1000, msg, "");
					}
					
					// Return here so output isn't written to response again.
					return;
				}
				catch (ChangeRuntimeException ex) {
					error_rc = 1000;
					error_msg = "Failed to find object in database.";
					break outerLoop;
				}
				catch (NumberFormatException ex) {
					error_rc = 1;
					error_msg = "Invalid object cvid";
					break outerLoop;
				}
	        }

		    // getUserPreference reads one preference through a live lookup for the user named in
		    // the XML, who need not be the caller.
		    case 545: {
				String user2;
				String config_entry_name;
	        	Hashtable config_entry_list = new Hashtable();
	        	String valueString;
	            
	            user2 = csapiMgr.getUserName(xmlData);
	            config_entry_name = csapiMgr.getPreferenceName(xmlData);
	            
	            if ((user2 == null) || (user2.length() == 0)) {
					String msg = "Missing user's name";
					xmlResponse(response, 1, msg, "");
					return;
	            }
	            else if ((config_entry_name == null) || (config_entry_name.length() == 0)) {
					String msg = "Missing preference name";
					xmlResponse(response, 1, msg, "");
					return;
	            }
	            else {
	                //----------------------------------------------
	                // Make sure we have the correct entry name based
	                // on if the database flag is set for that item.
	                //----------------------------------------------
				    ConfigEntry cfg = PTUtility.getSystemData().GetUserProfileEntry(config_entry_name);

				    // Entries flagged to use the database are stored per database, so their name
				    // gains a suffix. For example, preference mypref with database db1 is looked
				    // up as mypref_db1.
				    if ((cfg != null) && (cfg.GetUseDB())) {
				    	config_entry_name = config_entry_name + "_" + database;
				    }
	                
	            	// The entry is seeded with an empty string and filled in place by the lookup.
	            	// If the lookup leaves the seed untouched, the empty value takes the no-length
	            	// branch below rather than the not-found one.
	            	config_entry_list.put(config_entry_name, "");
	     			UserPreferenceMgr.getUserLdapInfoLive(user2, token, config_entry_list);
				    valueString = (String) config_entry_list.get(config_entry_name);

					if (valueString == null) {
						String msg = "Failed to retrieve: " + config_entry_name + " for user: " + user2;
						error_rc = 1000;
						error_msg = msg;
						break outerLoop;
					}
					else if (valueString.length() == 0) {
						String msg = "Preference value had no length.";
						error_rc = 1000;
						error_msg = msg;
						break outerLoop;
					}
					else {
						result = valueString;
						break outerLoop;
					}
	            }
	        }
	        
		    // GetCRFullName builds database/problem/problem<id>/1. With no delimiter configured,
		    // the database part is probtrac. A key containing the delimiter supplies its own
		    // database: with # as delimiter, db1#42 gives db1/problem/problem42/1. Otherwise the
		    // DCM database ID is used when set, and probtrac when it is not.
		    case 546: {
				String key;
				try {
					key  = csapiMgr.getProblemNumber(xmlData);
					
					if (key != null) {
						String dcm_delim = DbUtils.GetDCMDelimiter(token);
					
						if ((dcm_delim == null) || (dcm_delim.length() == 0)) {
						   result = "probtrac" + "/" + "problem" + "/" + "problem" + key + "/" + "1";
						   break outerLoop;
						}
						else {
							int filespace_index = key.indexOf(dcm_delim);
							if (filespace_index >= 0) {
								String db = key.substring(0, filespace_index);
								// The ID starts one character after the delimiter's position. Any
								// exception in this case is code 1000.
								String cr_id = key.substring(filespace_index+1);
								result = db + "/" + "problem" + "/" + "problem" + cr_id + "/" + "1";
								break outerLoop;
							}
							else {
								String dcm_dbid = DbUtils.GetDCM_dbid(token);
							
								if (dcm_dbid != null && dcm_dbid.length() > 0) {
									result = dcm_dbid + "/" + "problem" + "/" + "problem" +  key 	+ "/" + "1";
									break outerLoop;
								}
								else {
									result = "probtrac" + "/" + "problem" + "/" + "problem" + key + "/" + "1";
									break outerLoop;
								}
							}
						}
					}
					else {
						xmlResponse(response, 1, "Missing required change request ID", "");
						return;
					}
				}
				catch(Exception e) {
						xmlResponse(response, 1000, "Failed to create change request full name", "");
						return;
				}
	        }

		    // GetTaskFullName follows the same rules with task in place of problem. For example,
		    // with # as delimiter the key db1#7 gives db1/task/task7/1.
		    case 547: {
				String task_num;
				
				try {
					task_num  = csapiMgr.getTaskNumber(xmlData);
					
					if (task_num != null) {
						String dcm_delim = DbUtils.GetDCMDelimiter(token);
						
						if ((dcm_delim == null) || (dcm_delim.length() == 0)) {
							result = "probtrac" + "/" + "task" + "/" + "task" + task_num + "/" + "1";
							break outerLoop;
						}
						else {
							int filespace_index = task_num.indexOf(dcm_delim);
							
							if (filespace_index >= 0) {
								String db = task_num.substring(0, filespace_index);
								String task_id = task_num.substring(filespace_index+1);
								result = db + "/" + "task" + "/" + "task" + task_id + "/" + "1";
								break outerLoop;
							}
							else {
								String dcm_dbid = DbUtils.GetDCM_dbid(token);
								
								if (dcm_dbid != null && dcm_dbid.length() > 0) {
									result = dcm_dbid + "/" + "task" + "/" + "task" + task_num + "/" + "1";
									break outerLoop;
								}
								else {
									result = "probtrac" + "/" + "task" + "/" + "task" + task_num + "/" + "1";
									break outerLoop;
								}
							}
						}
					}
					else {
						xmlResponse(response, 1, "Missing required Task ID", "");
						return;
					}
				}
				catch(Exception e) {
						xmlResponse(response, 1000, "Failed to create Task full name", "");
						return;
				}
	        }

	        // delete_cr. A false return from ccmProblemDelete is reported only as result text, and
	        // error_rc stays 0.
	        case 254: {
				try {
					String key  = csapiMgr.getProblemNumber(xmlData);
					
					if (key != null) {
						if (new ChangeApi(error).ccmProblemDelete(token, key)) {
							result = PTUtility.getSystemData().getResourceString("java0187");
							break outerLoop;
						}
						else {
							result = "Failed to delete change request";
							break outerLoop;
						}
					}
					else {
						xmlResponse(response, 1, "Missing required change request ID", "");
						return;
					}
				}
				catch(Exception e) {
						xmlResponse(response, 1000, "Failed to delete change request", "");
						return;
				}
	        }

	        // delete_task works the same way for tasks and also leaves the return code at 0 when
	        // the delete fails.
	        case 255: {
				try {
					String task_num  = csapiMgr.getTaskNumber(xmlData);
					
					if (task_num != null) {
						if (new ChangeApi(error).ccmTaskDelete(token, task_num)) {
							result = "Deleted Task";
							break outerLoop;
						}
						else {
							result = "Failed to delete Task";
							break outerLoop;
						}
					}
					else {
						xmlResponse(response, 1, "Missing required Task ID", "");
						return;
					}
				}
				catch(Exception e) {
						xmlResponse(response, 1000, "Failed to delete Task", "");
						return;
				}
	        }
	            
		    // modify_user_preferences, admin only. The action item chooses DELETE, ADD, EDIT or
		    // DUMPPROFILE, compared without regard to case. user_access_method is read from the
		    // XML action type element and passed through to the preference manager.
		    case 548: {
		    	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}

		    	Hashtable config_entry_list = null;

		        String user_1 = csapiMgr.getUserName(xmlData);
		        String profile_database = csapiMgr.getDatabaseName(xmlData);
				String key_name = csapiMgr.getKeyName(xmlData);
		        String key_value = csapiMgr.getKeyValue(xmlData);
		    	String user_access_method = csapiMgr.getActionType(xmlData);
		    	String attributes_access_method = csapiMgr.getActionItem(xmlData);
		        String substitute_string = csapiMgr.getSubstitutionValue(xmlData);
		        
				//----------------------------------------------
				// The action item (attributes_access_method) is
				// required to do anything with the user
				// preference API.
				//----------------------------------------------
		        if ((attributes_access_method == null) || (attributes_access_method.length() == 0)) {
					String msg = "Missing action item";
					xmlResponse(response, 1, msg, "");
					return;
		        }

		        //----------------------------------------------
		        // If we have a key_name then get the list of
		        // user attributes to modify.
		        //----------------------------------------------
		        if (key_name != null && key_name.length() > 0) {
			        config_entry_list = UserPreferenceMgr.csapiGatherPreferenceAttributes(database, profile_database, key_name, key_value, user_1, user_access_method);
			        
			        // A null list here means key_name is neither a user preference attribute nor a
			        // config entry, which is code 1.
			        if (config_entry_list == null) {
						String msg = "Invalid preference name, " + key_name + " is not a user preference attribute or a config entry";
						xmlResponse(response, 1, msg, "");
						return;
				    }
		        }
		        
		        //----------------------------------------------
		        // Do different operations based on the attribute
		        // access method that was provided.
		        //----------------------------------------------
				if (attributes_access_method.equalsIgnoreCase("DELETE")) {
					if(!UserPreferenceMgr.csapiDeleteUserPreferences(user_1, config_entry_list)) {
						String msg = "Failed to delete preference values.";
						error_rc = 1000;
						error_msg = msg;
						break outerLoop;
					}
					else {
						result = "Successfully deleted preference values.";
						break outerLoop;
					}
				}
				else if (attributes_access_method.equalsIgnoreCase("ADD")) {
					if (key_name == null || key_name.length() == 0) {
						String msg = "Cannot add a preference without a key name.";
						xmlResponse(response, 1, msg, "");
						return;
					}
					// Only a null key value is rejected here; an empty value passes this check.
					if (key_value == null || key_value.length() < 0) {
						String msg = "Cannot add a preference without a key value.";
						xmlResponse(response, 1, msg, "");
						return;
					}
		        	
					if (UserPreferenceMgr.csapiAddUserPreferences(user_1, config_entry_list)) {
						result = "Successfully added preference values.";
						break outerLoop;
					}
					else {
						String msg = "Failed to add preference values.";
						error_rc = 1000;
						error_msg = msg;
						break outerLoop;
					}
				}
				else if (attributes_access_method.equalsIgnoreCase("EDIT")) {
					// EDIT rejects a null key name unless the user access method is
					// namesubstitution, in any letter case. As with ADD, the key value must be
					// non-null.
					if ((key_name == null || key_name.length() < 0) && !"namesubstitution".equalsIgnoreCase(user_access_method)) {
						String msg = "Cannot edit a preference without a key name.";
						xmlResponse(response, 1, msg, "");
						return;
					}

					if (key_value == null || key_value.length() < 0) {
						String msg = "Cannot edit a preference without a key value.";
						xmlResponse(response, 1, msg, "");
						return;
					}
					
					// A NamingException gets a fixed message. Any other exception sends its own
					// message with code 1000.
					try {
						UserPreferenceMgr.csapiEditUserPreferences(user_1, config_entry_list, user_access_method, substitute_string);
					}
					catch (NamingException e) {
						String msg = "Failed to edit preference values.";
						error_rc = 1000;
						error_msg = msg;
						break outerLoop;
					}
					catch(Exception e) {
						error_rc = 1000;
						error_msg = e.getMessage();
						break outerLoop;
					}
					
					result = "Successfully editted preference values.";
					break outerLoop;    
				}
                else if (attributes_access_method.equalsIgnoreCase("DUMPPROFILE")) {
					// DUMPPROFILE returns the profile text as the result, and a null return is
					// reported as code 1000.
					result = UserPreferenceMgr.csapiDumpUserProfile(user_1);
					
					if(result == null) {
						String msg = "Failed to dump the user preference data.";
						error_rc = 1000;
						error_msg = msg;
					}
					break outerLoop;
				}
                else {
					String msg = "Invalid action item, " + attributes_access_method + " is not a valid action item for this operation.";
					xmlResponse(response, 1, msg, "");
					return;
				}
			}

		    // deleteAGroup, createAGroup, addUserToGroup, doesGroupExist and isUserInGroup return
		    // the literal true or false, marked encoded so it is sent as is. A missing or empty
		    // name is code 1.
		    case 550: {
				String groupName = csapiMgr.getGroupName(xmlData);

				if ((groupName == null) || (groupName.length() == 0)) {
					xmlResponse(response, 1, "Missing group name", "");
					return;
				}

				if (LdapGroupUtils.deleteAGroup(groupName)) {
					result = "true";
				}
				else {
					result = "false";
				}
				resultEncoded = true;
				break outerLoop;
		    }

		    case 551: {
				String groupName = csapiMgr.getGroupName(xmlData);

				if ((groupName == null) || (groupName.length() == 0)) {
					xmlResponse(response, 1, "Missing group name", "");
					return;
				}

				// A NamingException while creating the group is reported as false rather than as
				// an error code.
				try {
					result = LdapGroupUtils.createAGroup(groupName, "") ? "true" : "false";
				}
				catch (NamingException ex) {
					result = "false";
				}
				resultEncoded = true;
				break outerLoop;
		    }

		    case 552: {
				String groupName = csapiMgr.getGroupName(xmlData);
				String userName = csapiMgr.getUserName(xmlData);

				if ((userName == null) || (userName.length() == 0)) {
					xmlResponse(response, 1, "Missing user name", "");
					return;
				}
				else if ((groupName == null) || (groupName.length() == 0)) {
					xmlResponse(response, 1, "Missing group name", "");
					return;
				}

				if (LdapGroupUtils.addUserOrGroupToGroup(groupName, userName)) {
					result = "true";
				}
				else {
					result = "false";
				}
				resultEncoded = true;
				break outerLoop;
		    }

		    case 553: {
				String groupName = csapiMgr.getGroupName(xmlData);

				if ((groupName == null) || (groupName.length() == 0)) {
					xmlResponse(response, 1, "Missing group name", "");
					return;
				}

				if (TDSService.doesGroupExist(groupName)) {
					result = "true";
				}
				else {
					result = "false";
				}
				resultEncoded = true;
				break outerLoop;
		    }

		    case 554: {
				String groupName = csapiMgr.getGroupName(xmlData);
				String userName = csapiMgr.getUserName(xmlData);

				if ((userName == null) || (userName.length() == 0)) {
					xmlResponse(response, 1, "Missing user name", "");
					return;
				}
				else if ((groupName == null) || (groupName.length() == 0)) {
					xmlResponse(response, 1, "Missing group name", "");
					return;
				}

				if (TDSService.doesUserExistInGroup(groupName, userName)) {
					result = "true";
				}
				else {
					result = "false";
				}
				resultEncoded = true;
				break outerLoop;
		    }
				
		    // process_email_submissions, admin only. For each local database that is not down, it
		    // activates the caller there, processes email with the new token, and collects each
		    // result on its own line.
		    case 87: {
				if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				CcmApi ccmAPI = new CcmApi();
				ChangeApi changeApi = new ChangeApi(error);
				StringBuilder errors = new StringBuilder("");
				UserInfo ui = null;
				
				try {
					ui = ccmAPI.GetUserInfo(token);
				}
				catch (CcmApiException ex) {
					xmlResponse(response, 1000, "Failed to get user info", "");
					return;
				}
				
				boolean centralServer = ServiceLocator.getServerTypeService().isCentralServer();
				for (String databaseName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {
					if (databaseName != null && !ccmAPI.isDatabaseDown(databaseName)) {						
						// On the central server, only run for the central CR database.
						if (centralServer && !databaseName.equals(PTUtility.getSystemData().getCentralCrDatabase())) {
							continue;
						}
						String emailResult;
						try {
							emailResult = changeApi.ccmProcessEmail(ccmAPI.activateUser(ui.getUser(), databaseName, null, ui.getRole()));
						}
						catch (CcmApiException ex) {
							xmlResponse(response, 1000, ex.getMessage(), "");
							return;
						}
						
						// A null result from any database stops the whole request with code 1000.
						// Results from databases processed earlier are dropped, although those
						// databases were already processed.
						if (emailResult != null) {
							errors.append(emailResult + PTUtility.Line_Separator);
						}
						else {
							xmlResponse(response, 1000, "Failed to Process EMail", "");
							return;
						}
					}
				}
				
				result = errors.toString();

				break outerLoop;
			}
            
            // SetAttributes receives the attribute, type and label arrays and the section name
            // exactly as parsed. No check for missing or mismatched arrays is made here.
            case 568: {
				try {
					String attrs[] = csapiMgr.getCSAttributes(xmlData);
					String types[] = csapiMgr.getCSTypes(xmlData);
					String values[] = csapiMgr.getCSLabels(xmlData);
					String section = csapiMgr.getCfgName(xmlData);
					
					result = SetAttributes(attrs, types, values, section);
				}
				catch (CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
				
				break outerLoop;
            }
            
            // GetAttributes returns XML, so its result is sent as encoded.
            case 567: {
            	try {
					result = GetAttributes();
					resultEncoded = true;
				}
				catch (CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
				
				break outerLoop;
            }

		    // install_package and uninstall_package make the same call. The actionFlag passed
		    // through is what tells them apart.
		    case 3: {
		    	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
		    	
				String filename = csapiMgr.getPackageName(xmlData);
		        result = PackageInstallUninstall(filename, "", actionFlag, "", token);
		        break outerLoop;
            }

		    case 4: {
		    	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
		    	
				String filename = csapiMgr.getPackageName(xmlData);
		        result = PackageInstallUninstall(filename, "", actionFlag, "", token);
		        break outerLoop;
            }

            // loadconfig, admin only, reloads configuration files in a single call.
            // section_loadconfig further down offers step-by-step control.
            case 40: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				try {
					new CcmApi().loadConfigurationFiles();
					result = "Loaded configuration data";
				}
				catch(Exception e) {
						String msg = "Failed to load configuration data";
						xmlResponse(response, 1000, msg, "");
						return;
				}
				
				break outerLoop;
            }

            // create_index. A SearchException's message becomes the result, and the return code
            // stays 0.
            case 224: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				try {
					PTUtility.getSessionTable().getSearchMgr().CreateIndex();
					result = "Running the Create Index Process";
				}
				catch (SearchException ex) {
					result = ex.getMessage();
				}
				
				break outerLoop;
			}

            // update_index, enable_indexing and disable_indexing report fixed success text without
            // checking any outcome.
            case 225: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				PTUtility.getSessionTable().getSearchMgr().UpdateIndex();
				result = "Running the Update Index Process";
				
				break outerLoop;
            }

            case 226: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				PTUtility.getSessionTable().getSearchMgr().setEnabled(true);
				result = "Restarted the Indexing Process";
				
				break outerLoop;
            }

            case 227: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				PTUtility.getSessionTable().getSearchMgr().setEnabled(false);
				result = "Stopped the Indexing Process";
				
				break outerLoop;
            }

            // clearlog returns one of two resource strings, chosen by whether deleteDebug reports
            // success.
            case 81: {
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				if(PTUtility.deleteDebug()) {
					result = PTUtility.getSystemData().getResourceString("java0243");
				}
				else {
					result = PTUtility.getSystemData().getResourceString("java0244");
				}
				
				break outerLoop;
            }
            
            // cs_host_name needs a token. Any failure getting the server name is code 1000.
            case 549: {
				try {
					result = PTUtility.getServerName();

				}
				catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to get host name", "");
					return;
				}
				break outerLoop;
			}
	            
            // delete_cv and get_cv return ChangeApi's string result directly. A missing cvid is
            // code 1000 here, not 1.
            case 566: {
				try {
					String cvid = csapiMgr.getCvid(xmlData);
					
					if (cvid != null) {
						result = new ChangeApi(error).ccmCVDelete(token, cvid);
					}
					else {
						xmlResponse(response, 1000, "Failed to delete cv: cvid is a required value", "");
						return;
					}
				}
				catch (Exception e) {
					xmlResponse(response, 1000, "Failed to delete cv", "");
					log.error(e);
					return;
				}
				break outerLoop;
			}
	
            case 565: {
				try {
					String cvid = csapiMgr.getCvid(xmlData);
					
					if (cvid != null) {
						result = new ChangeApi(error).ccmCVGet(token, cvid);
					}
					else {
						xmlResponse(response, 1000, "Failed to get cv: cvid is a required value", "");
						return;
					}
				}
				catch (Exception e) {
					xmlResponse(response, 1000, "Failed to get cv", "");
					log.error(e);
					return;
				}
				break outerLoop;
			}
	
            // get_new_cv looks an object up by subsystem, type, name and version, all required. A
            // null CV counts as a failure.
            case 564: {
				try {
					CV cv = null;
					String subsys = csapiMgr.getSubSys(xmlData);
					String type = csapiMgr.getCVType(xmlData);
					String name = csapiMgr.getName(xmlData);
					String version = csapiMgr.getVersion(xmlData);
					
					if (subsys == null || type == null || name == null || version == null) {
						xmlResponse(response, 1000, "Failed to get cv: cvtype, name, subsys, and version are required values", "");
						return;
					}
					else {
						cv = new ChangeApi(error).ccmObjectGet(token, subsys, type, name, version);
						if (cv != null) {
							result = cv.toString();
						}
						else {
							xmlResponse(response, 1000, "Failed to get cv", "");
							return;
						}
					}
				}
				catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to get cv", "");
					log.error(ex);
					return;
				}
				break outerLoop;
			}
	
            // create_cv_attr, modify_cv_attr and delete_cv_attr first pass the owner objects
            // through objectSecurityEnforcement, so attributes change only on objects the caller
            // may write.
            case 560: {
				try {
					CV[] owners = csapiMgr.getOwners(xmlData);
					String[] attribute = csapiMgr.getAttributes(xmlData);
					String[] type2 = csapiMgr.getTypes(xmlData);
					String[] values = csapiMgr.getValues(xmlData);
					CV[] securedOwners = objectSecurityEnforcement(token, owners, error);
					
					result = new ChangeApi(error).ccmObjectCreateAttrs(token, securedOwners, attribute, type2, values);
				}
				catch (Exception e) {
					xmlResponse(response, 1000, "Failed to create cv attributes", "");
					log.error(e);
					return;
				}
				break outerLoop;
			}
	
            case 561: {
				try {
					CV[] owners = csapiMgr.getOwners(xmlData);
					String[] attributes2 = csapiMgr.getAttributes(xmlData);
					String[] values2 = csapiMgr.getValues(xmlData);
					CV[] securedOwners2 = objectSecurityEnforcement(token, owners, error);
					
					result = new ChangeApi(error).ccmObjectModifyAttrs(token, securedOwners2, attributes2, values2);
				} catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to modify cv attributes", "");
					log.error(ex);
					return;
				}
				break outerLoop;
			}
	
            case 562: {
				try {
					CV[] owners2 = csapiMgr.getOwners(xmlData);
					String[] attribute2 = csapiMgr.getAttributes(xmlData);
					CV[] securedOwners3 = objectSecurityEnforcement(token, owners2, error);
					
					result = new ChangeApi(error).ccmObjectDeleteAttrs(token, securedOwners3, attribute2);
				}
				catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to delete cv attributes", "");
					log.error(ex);
					return;
				}
				break outerLoop;
			}
            
            // PreObjectModify needs both the attribute flag and the cvid. The attribute flag is
            // read into template_flag.
            case 563: {
				String template_flag;
				String key;

				try {
					template_flag  = csapiMgr.getAttributeFlag(xmlData);
					key = csapiMgr.getCvid(xmlData);
					
					if ((template_flag != null) && (key != null)) {
						result = PreObjectModify(token, template_flag, key, error);
						
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: cvid or attribute flag";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch (CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }
	               
            // create_new_cv requires only a name. State, subsystem, type and version default to
            // empty strings.
            case 558: {
				try {
					String state = csapiMgr.getState(xmlData);
					
					if (state == null) {
						state = "";
					}
					
					String subsys2 = csapiMgr.getSubSys(xmlData);
					
					if (subsys2 == null) {
						subsys2 = "";
					}
					
					String type3 = csapiMgr.getCVType(xmlData);
					
					if (type3 == null) {
						type3 = "";
					}
					
					String version2 = csapiMgr.getVersion(xmlData);
					
					if (version2 == null) {
						version2 = "";
					}
					
					String name2 = csapiMgr.getName(xmlData);
					
					if (name2 != null) {
						result = new ChangeApi(error).ccmObjectCreate(token, subsys2, type3, name2, version2, state).toString();
					}
					else {
						xmlResponse(response, 1000, "Failed to create new cv: name is a required value", "");
						return;
					}
				}
				catch (Exception e) {
					xmlResponse(response, 1000, "Failed to create new cv", "");
					log.error(e);
					return;
				}
				break outerLoop;
			}
	
            // delete_new_cv requires all four identifying values: subsystem, type, name and
            // version.
            case 559: {
				try {
					String subsys3 = csapiMgr.getSubSys(xmlData);
					String type4 = csapiMgr.getCVType(xmlData);
					String name3 = csapiMgr.getName(xmlData);
					String version3 = csapiMgr.getVersion(xmlData);
					
					if (subsys3 != null && type4 != null && name3 != null && version3 != null) {
						result = new ChangeApi(error).ccmObjectDelete(token, subsys3, type4, name3, version3);
					}
					else {
						xmlResponse(response, 1000, "Failed to delete cv: cvtype, name, subsys, and version are required values", "");
						return;
					}
				}
				catch (Exception e) {
					xmlResponse(response, 1000, "Failed to delete cv", "");
					log.error(e);
					return;
				}
				break outerLoop;
			}

            // Code 555 loads an attribute for the cvid through the attribute manager created below
            // and selects a node by identifier, name and value. The content type is read from the
            // preference-name element and defaults to UTF-16LE.
            case 555: {
				String cvid;
				String doors_attribute_name;
				String doors_attribute_identifier;
				String doors_attribute_value;
				String contentType;
				
				try {
					cvid = csapiMgr.getCvid(xmlData);
					doors_attribute_name = csapiMgr.getAttributeFlag(xmlData);
					doors_attribute_identifier = csapiMgr.getKeyName(xmlData);
					doors_attribute_value = csapiMgr.getKeyValue(xmlData);
					contentType = csapiMgr.getPreferenceName(xmlData);
					
					if (cvid == null || doors_attribute_name == null ||
							doors_attribute_identifier == null || doors_attribute_value == null) {
						xmlResponse(response, 1, "Missing required api data", "");
						return;
					}
					else {
						if (contentType == null || contentType.length() == 0) {
							contentType = "UTF-16LE";
						}
						
						DoorsMgr mgr = new DoorsMgr();
						mgr.LoadDoorsAttribute(userInfo, cvid, contentType);
						Node attributeNode = mgr.getData(doors_attribute_identifier,
								doors_attribute_name, doors_attribute_value);
						result = mgr.GetNodeData(attributeNode);
					}
				}
				catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to get DOORS attribute data", "");
					return;
				}

				break outerLoop;
			}
	
            // Code 576 adds a selector: the key name becomes the identifier type, the key value
            // the identifier, and the object element the value. The same UTF-16LE default applies.
            case 576: {
				String cvid;
				String doors_attribute_name;
				String attrIdType;
				String doors_attribute_identifier;
				String doors_attribute_value;
				String contentType;
				
				try {
					cvid = csapiMgr.getCvid(xmlData);
					doors_attribute_name = csapiMgr.getAttributeFlag(xmlData);
					attrIdType = csapiMgr.getKeyName(xmlData);
					doors_attribute_identifier = csapiMgr.getKeyValue(xmlData);
					contentType = csapiMgr.getPreferenceName(xmlData);
					doors_attribute_value = csapiMgr.getObject(xmlData);
					
					if (cvid == null || doors_attribute_name == null ||
							attrIdType == null || doors_attribute_identifier == null || doors_attribute_value == null) {
						xmlResponse(response, 1, "Missing required api data", "");
						return;
					}
						
					if (contentType == null || contentType.length() == 0) {
						contentType = "UTF-16LE";
					}
					
					DoorsMgr mgr = new DoorsMgr();
					mgr.LoadDoorsAttribute(userInfo, cvid, contentType);
					result = mgr.GetNodeData(mgr.getData(attrIdType, doors_attribute_name, doors_attribute_identifier, doors_attribute_value));					
				} catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to get DOORS attribute data", "");
					return;
				}

				break outerLoop;
			}
	        
			// syncDatabase waits on the sync service. The default message is cleared, so a
			// successful call sends an empty message and an empty result.
			case 583:
				syncDatabase(userInfo, xmlData);
				error_msg = "";
				break outerLoop;
	        
			// FixTdsForMigration is admin only, but it reports a non-admin caller through the
			// shared tail with its own message rather than NOT_ADMIN_MESSAGE.
			case 586:
				try {
	        		if ("Admin".equals(role)) {
	        			TDSService.deleteSharedAndSystemPreferences();
	        			TDSService.updateChangeVersionInLdap("1");
	        			result = "Successfully updated TDS for migration.";
	        		}
	        		else {
						error_rc = 1000;
						error_msg = "You do not have the Admin role.";
	        		}
	        	} catch(Exception ex) {
					error_rc = 1000;
					error_msg = "Failed to update TDS for migration.";
	        	}
				break outerLoop;
	        
			// central_cr_database. When the context database is the central CR database, the
			// operation is refused. Otherwise the result is a single listbox value of 1.
			case 582:
				try {
					String contextDatabase = userInfo.getContextDatabase();

					if (contextDatabase.equalsIgnoreCase(PTUtility.getSystemData().getCentralCrDatabase())) {
						xmlResponse(response, 1000, "Operation " + csapiMgr.getType(xmlData) + " not available when logged into the central CR database.", "");
						return;
					}
					else {
						StringBuilder value2 = new StringBuilder("");
						value2.append("<csapi_listbox_value>");
						value2.append("1");
						value2.append("</csapi_listbox_value>");
						
						resultEncoded = true;
						result = value2.toString();
					}
				}
				catch (Exception ex2) {
					xmlResponse(response, 1000, "Operation is not valid", "");
					return;
				}
				break outerLoop;
	        
			// getTDSURL runs without a token. It answers only when the application ID begins with
			// the fixed prefix, and it reads the directory URL from the TDSClient context
			// environment.
			case 569:
				try {
					String appId = csapiMgr.getAppID(xmlData);
					
					if (appId.startsWith("{TRUSTED-APPLICATION-ID}")) {
						String tdsUrl = (String) TDSClient.getInstance().getTdsCtx()
								.getEnvironment().get("java.naming.provider.url");
						String localhost = "localhost";
						
						int localhostIndex = tdsUrl.toLowerCase().indexOf(localhost);
						
						if (localhostIndex != -1) {
							String hostName = InetAddress.getLocalHost().getHostName();
							tdsUrl = 
									tdsUrl.substring(0, localhostIndex) + 
									hostName + 
									tdsUrl.substring(localhostIndex + localhost.length());
						}
						
						result = tdsUrl;
					}
					else {
						log.info("Attempt to get TDS URL failed. Untrusted application.");
						xmlResponse(response, 1000, "Application not trusted.", "");
						return;
					}
				} catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
					break outerLoop;
				}

				break outerLoop;
	        
            // AddCMRolesForUsers, admin only. It needs a positive user count and the
            // csapi_mod_user nodes. csapiAddUsersRolesXml merges the roles into existing ones and
            // never removes any.
            case 571: {
				if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				int count = 0;

				try {
					count = csapiMgr.getModUserCount(xmlData);
					Node users = csapiMgr.getModUsers(xmlData);
					
					if ((count > 0) && (users != null)) {
						csapiAddUsersRolesXml(token, csapiMgr, users);
						result = "Successfully modified user roles";

						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						String msg = "Missing required action data: mod user count or mod users";
						xmlResponse(response, 1, msg, "");
						return;
					}
				}
				catch (CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
	        }
	        
            // validateDbPath runs without a token and reports whether the database path exists,
            // again only for an application ID with the fixed prefix. A null application ID raises
            // an exception that the catch turns into code 1000.
            case 572: {
				try {
					String appId = csapiMgr.getAppID(xmlData);
					String databasePath = csapiMgr.getDatabase(xmlData);
					
					if (appId.startsWith("{TRUSTED-APPLICATION-ID}")) {
						boolean dbExists = new CcmApi().doesDatabaseExist(databasePath);
						
						if (dbExists) {
							result = "true";
						}
						else {
							result = "false";
						}
					}
					else {
						log.info("Attempt to validate database path failed. Untrusted application.");
						xmlResponse(response, 1000, "Application not trusted.", "");
						return;
					}
				} catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
					break outerLoop;
				}

				break outerLoop;
	        }
	        
            // InitInt. The first and second value tags must parse as ints, and a null or
            // non-numeric tag is code 1. convertIntsForIntegration combines them after a fixed
            // prefix, and initIntegration's output is sent as encoded.
            case 573: {
				int major;
				int minor;
				
				try {
					major = Integer.parseInt(csapiMgr.getValueTag(xmlData, 1));
					minor = Integer.parseInt(csapiMgr.getValueTag(xmlData, 2));
				}
				catch (NumberFormatException ex) {
					xmlResponse(response, 1, "Missing required value data", "");
					return;
				}
				
				StringBuilder magicString = new StringBuilder("SYNERGY-");
				magicString.append(convertIntsForIntegration(major, minor));

				result = initIntegration(userInfo, magicString.toString());
				resultEncoded = true;
				
				break outerLoop;
            }
	        
            // getEncoding needs no token and returns the configured Java character-set name.
            case 574:
				result = PTUtility.getSystemData().GetJavaStringCharSet();
				break outerLoop;
	        
            // callScript reads the script name and data from attributes of the first
            // SOAP-ENV:Request node. IO, language and BSF failures are code 1000 with their
            // messages, and only a BSFException is also logged as an error.
            case 575: {
				try {
					Node scriptNode = XmlMgrBase.GetFirstObjectNodeByName(
							xmlData.getFirstChild(),
							"SOAP-ENV:Request",
							"SKIP");

					if (scriptNode != null) {
						String scriptFileName = csapiMgr.getCsAPINodeAttribute(scriptNode, "csapi_script_name", "SOAP-ENV:Request");
						String scriptData = csapiMgr.getCsAPINodeAttribute(scriptNode, "csapi_script_data", "SOAP-ENV:Request");
						
						if (scriptFileName == null) {
							xmlResponse(response, 1, "Missing required script name.", "");
							return;
						}
						else if (scriptData == null) {
							xmlResponse(response, 1, "Missing required script data.", "");
							return;
						}
						
						result = callBsfScript(userInfo, scriptFileName, scriptData);
					}
					else {
						xmlResponse(response, 1, "Invalid XML Data", "");
						return;
					}
				} catch (IOException ioe) {
					log.info("File IO error while trying to access BSF script from API.");
					xmlResponse(response, 1000, ioe.getLocalizedMessage(), "");
					return;
				} catch (UnsupportedLanguageException ule) {
					log.info("Unsupported scripting language: " + ule.getMessage());
					xmlResponse(response, 1000, ule.getLocalizedMessage(), "");
					return;
				} catch (BSFException be) {
					log.info("BSF failure while executing script: " + be.getMessage());
					log.error(be);
					xmlResponse(response, 1000, be.getLocalizedMessage(), "");
					return;
				} catch (CsApiException e) {
		        	error_rc = e.getReturnCode();
		        	error_msg = e.getReturnString();
					break outerLoop;
				}
				break outerLoop;
	        }
	        
            // refresh_cm_security_and_users. The admin check happens inside
            // refreshCmSecurityAndUsers, so a non-admin caller gets code 1000 with that message
            // through the shared tail.
            case 577:
            	try {
	        		refreshCmSecurityAndUsers(token);
	        		result = "Refreshed users for all databases";
	        	} catch (Exception ex) {
					error_rc = 1000;
					error_msg = ex.getMessage();
	        	}
				break outerLoop;
	        
            case 578:
                  result = PTUtility.getSystemData().GetListboxDefault();
                  break outerLoop;

            // verify_signatures needs the problem number and the signature attribute name. Unlike
            // most cases, a CsApiException is answered at once with code 1000 and its text instead
            // of its own return code.
            case 557: {
				String key;
				String esignAttribute;
				
				try {
					key = csapiMgr.getProblemNumber(xmlData);
					
					if (key == null) {
						xmlResponse(response, 1, "Missing required change request ID", "");
						return;
					}

					esignAttribute = csapiMgr.getAttributeFlag(xmlData);

					if (esignAttribute != null) {
						result = VerifySignatures(token, key, esignAttribute, error);
						if (error.isFatalError()) {
							error_rc = 1000;
							error_msg = error.getMessage();
						}
						resultEncoded = true;
						break outerLoop;
					}
					else {
						xmlResponse(response, 1, "Missing required electronic signature attribute name", "");
						return;
					}
				}
				catch (CsApiException e) {
					xmlResponse(response, 1000, e.getReturnString(), "");
					return;
				}
				catch (Exception ex) {
					xmlResponse(response, 1000, "Failed to verify electronic signatures", "");
					return;
				}
	        }

	            
            // section_loadconfig, admin only. It reads one flag per step, then runs the chosen
            // steps in a fixed order, clearing user config data and transition users before any
            // files are loaded.
            case 1040: 
            	if (!"Admin".equals(role)) {
					xmlResponse(response, 1000, NOT_ADMIN_MESSAGE, "");
					return;
				}
				
				boolean configLoadBalanceServers = false;
				boolean configLoadDatabaseListboxes = false;
				boolean configLoadAllConfigurationFiles = false;
				boolean configLoadSpecificConfigurationFile = false;
				String configFile = null;
				boolean configLoadMergeConfigurationFiles = false;
				boolean configLoadClearBusySessions = false;
				boolean configLoadResetAdminTokens = false;
				boolean configLoadClearUserConfigurationDataStructures = false;
				boolean configLoadClearTransitionUsers = false;
				boolean configLoadResetConfigurationDataLoadTime = false;
				boolean configLoadReloadAllStrings = false;
				
				configLoadBalanceServers = csapiMgr.getFlag(xmlData, "csapi_balance_transaction_server");
				configLoadDatabaseListboxes = csapiMgr.getFlag(xmlData, "csapi_load_database_listboxes");		
				configLoadAllConfigurationFiles = csapiMgr.getFlag(xmlData, "csapi_load_all_configuration_files");
				configLoadSpecificConfigurationFile = csapiMgr.getFlag(xmlData, "csapi_load_a_specific_configuration_file");
				configFile = csapiMgr.getConfigFile(xmlData);
				configLoadMergeConfigurationFiles = csapiMgr.getFlag(xmlData, "csapi_load_all_merged_configuration_files");
				configLoadClearBusySessions = csapiMgr.getFlag(xmlData, "csapi_clear_busy_sessions");
				configLoadResetAdminTokens = csapiMgr.getFlag(xmlData, "csapi_reset_ccm_roots_system_tokens");
				configLoadClearUserConfigurationDataStructures = csapiMgr.getFlag(xmlData, "csapi_clear_user_configuration_data_structures");
				configLoadClearTransitionUsers = csapiMgr.getFlag(xmlData, "csapi_clear_the_transition_users");
				configLoadResetConfigurationDataLoadTime = csapiMgr.getFlag(xmlData, "csapi_reset_configuration_data_load_time");
				configLoadReloadAllStrings = csapiMgr.getFlag(xmlData, "csapi_reload_string_table");
				
				try {
					CcmApi ccmAPI = new CcmApi();

					if (configLoadClearUserConfigurationDataStructures) {
						ccmAPI.ClearUserConfigData();
					}
					
					if (configLoadClearTransitionUsers) {
						ccmAPI.ClearTransitionUsers();
					}

					// Any load of configuration files cancels the separate database-listbox load
					// requested in the XML.
					if (configLoadAllConfigurationFiles) {
						ccmAPI.loadAllConfigurationFiles();
						configLoadDatabaseListboxes = false;
					}

					if (configLoadMergeConfigurationFiles) {
						ccmAPI.loadMergeConfigurationFiles();
						configLoadDatabaseListboxes = false;
					}

					if (configLoadSpecificConfigurationFile && configFile != null) {
						// Naming pt_listbox.cfg as the specific file loads all configuration files
						// instead of that one.
						if (configFile.equals("pt_listbox.cfg")) {
							ccmAPI.loadAllConfigurationFiles();
						}
						else {
							ccmAPI.loadConfigurationFile(configFile);
						}
						configLoadDatabaseListboxes = false;
					}

					if (configLoadReloadAllStrings) {
						ccmAPI.ClearStringData();
					}

					if (configLoadResetConfigurationDataLoadTime) {
						ccmAPI.SetConfigurationDataLoadTime();
					}

					if (configLoadBalanceServers) {
						log.info("Balancing the Transaction Server");
						ccmAPI.BalanceTransactionServer();
					}

					if (configLoadDatabaseListboxes) {
						ccmAPI.LoadDatabaseListboxes();
					}

					if (configLoadClearBusySessions) {
						ccmAPI.ClearBusySessions();
					}

					if (configLoadResetAdminTokens) {
						ccmAPI.setAdminUsersTokens();
					}

					// restartAccess(true) runs both on success and in the catch, before the error
					// is sent.
					ccmAPI.restartAccess(true);
					result = "Performed configuration action.";
				}
				catch (Exception ex) {
					new CcmApi().restartAccess(true);
					xmlResponse(response, 1000, "Failed to load configuration data", "");
					return;
				}
				
				break outerLoop;
	            
	        // Unknown codes, including -1 from getActionType, end here with code 3, having already
	        // passed the token check.
	        default:
	        	error_rc = 3;
	        	error_msg = "Unknown request action";
                break outerLoop;
        }

		//------------------------------------------------------------
		// Report and query actions
		//------------------------------------------------------------
		if (runReport) {
			String template_flag;
			String queryOrReport;
			String chosenQuery;
			String queryString;
			String reportTitle;
			String attributeList;
			String sortOrder;
			int reportConfigType;
			int queryConfigType;
			String exportForm;
			ConfigEntry report = null;

			try {
				template_flag = csapiMgr.getTemplateFlag(xmlData);
				queryOrReport = csapiMgr.getChosenReport(xmlData);
				chosenQuery = csapiMgr.getChosenQuery(xmlData);
				queryString = csapiMgr.getQueryString(xmlData);
				reportTitle = csapiMgr.getReportTitle(xmlData);
				attributeList = csapiMgr.getAttributeList(xmlData);
				sortOrder = csapiMgr.getSortOrder(xmlData);
				reportConfigType = csapiMgr.getReportConfigType(xmlData);
				queryConfigType = csapiMgr.getQueryConfigType(xmlData);

                //------------------------------------------------------------
               	// If no query config type was given, use the report config
               	// type as the query config type.
               	//------------------------------------------------------------
                if ((queryConfigType == -1) && (reportConfigType != -1)) {
                	// For example, a query type of -1 with a report type of 2 becomes 2. When both
                	// are -1, both stay -1.
                	queryConfigType = reportConfigType;
                }

				if (queryOrReport == null) {
					String msg = "Must provide a report name";
					xmlResponse(response, 1, msg, "");
					return;
				}

				// The report is looked up by name, token and report config type. If it is not
				// found, the response is code 1.
				report = PTUtility.getSystemData().GetRelReportItem(queryOrReport, token, reportConfigType, error);

				if (report == null) {
					String msg = "Unable to find the choosen report.";
					xmlResponse(response, 1, msg, "");
					return;
				}

				exportForm = report.GetExportForm();
			}
			catch (Exception e) {
				log.error("Failed to run report", e);
				xmlResponse(response, 1000, "Failed to run report", "");
				return;
			}

			try {
				String timestamp = PTUtility.getSystemData().GetConfigurationDataLoadTime();

				//------------------------------------------------------------
	        	//	Set the report parameters
	        	//------------------------------------------------------------
				rqp = new RequestParameters();
	        	rqp.addParameter("token", token);
	        	rqp.addParameter("role", role);
	        	rqp.addParameter("user", user);
	        	rqp.addParameter("database", database);
	        	rqp.addParameter("TEMPLATE_FLAG", template_flag);
	        	rqp.addParameter("ACTION_FLAG", actionFlag);
    			rqp.addParameter("timestamp", timestamp);
	        	rqp.addParameter("QUERY_CONFIG_TYPE", String.valueOf(queryConfigType));
	        	rqp.addParameter("REPORT_CONFIG_TYPE", String.valueOf(reportConfigType));
	        	rqp.addParameter("CHOSEN_REPORT", queryOrReport);
	        	rqp.addParameter("CHOSEN_QUERY", chosenQuery);
	        	rqp.addParameter("QUERY_STRING", queryString);
	        	rqp.addParameter("REPORT_TITLE", reportTitle);
	        	rqp.addParameter("isSupressTokenValue", "true");

	        	// One ATTRIBUTES_n, SORT_ORDER_n, CUSTOM_WSLET_n and XML_CONTENT_n set is added
	        	// per configured sub-report level. With 3 levels, levels 1 and 2 get NO_ACTION for
	        	// all four, while level 0 may carry the request's attribute list and sort order.
	        	int nLevels = PTUtility.getSystemData().GetSubReportLevel();
	        	
	        	// Attributes and sort order apply only to the top report level.
	        	for(int i=0; i<nLevels; i++) {
		        	if(i == 0 && attributeList != null && attributeList.length() > 0) {
		        		rqp.addParameter("ATTRIBUTES_"+Integer.toString(i), attributeList);
		        	}
		        	else {
		        		rqp.addParameter("ATTRIBUTES_"+Integer.toString(i), "NO_ACTION");
		        	}
		        	if(i == 0 && sortOrder != null && sortOrder.length() > 0) {
		        		rqp.addParameter("SORT_ORDER_"+Integer.toString(i), sortOrder);
		        	}
		        	else {
		        		rqp.addParameter("SORT_ORDER_"+Integer.toString(i), "NO_ACTION");
		        	}
		        	rqp.addParameter("CUSTOM_WSLET_"+Integer.toString(i), "NO_ACTION");
		        	rqp.addParameter("XML_CONTENT_"+Integer.toString(i), "NO_ACTION");
	        	}
            
	            //------------------------------------------------------------
	            //	Set the report file name and user
	            //------------------------------------------------------------
                String dbid = PTUtility.getSystemData().getDatabaseID(database);
		    	// The output file name joins user, database ID, a timestamp and the report name,
		    	// with the export form as extension, for example u1_7_<stamp>_Open.html. It is
		    	// then passed through FileNameFilter.
		    	String formatted_date = DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss");
            	String fn = user + "_" + dbid + "_" + formatted_date + "_" + queryOrReport + "." + exportForm;
            	fn = DbUtils.FileNameFilter(fn);

            	// QUERY_DBS comes from the active user info. It can differ from the database
            	// parameter above when the XML named a database.
            	UserInfo activeUserInfo = new CcmApi().GetActiveUserInfo(token);
            	rqp.addParameter("QUERY_DBS", activeUserInfo.getDatabase());

	        	//------------------------------------------------------------
	        	// Determine action
	        	//------------------------------------------------------------
	        	if (actionType == 233) {
	        		// data_report runs synchronously and writes the query data as XML into the
	        		// user's wsfiles directory, and the response names that file. fields is the
	        		// attribute list split on |, so a|b|c gives three names, and there are none
	        		// when no list was sent.
	        		LongRequest lr = RequestTracker.instance().beginRequest(activeUserInfo, queryOrReport);

	        		try {
	        			ReportRunner runner = new ReportRunner(queryOrReport, exportForm, rqp, error, lr);
	        			runner.run();

	        			if (error.isFatalError()) {
	        				xmlResponse(response, 5, error.getMessage(), "");
	        				return;
	        			}

	        			String[] fields = {};
	        			if (attributeList != null) {
	        				fields = attributeList.split("\\|");
	        			}

	        			QueryData queryData = runner.getQueryData();
	        			String xmlFileName = queryData.getUser() + "_" + 
	        					PTUtility.getSystemData().getDatabaseID(queryData.getDatabase()) + "_" + 
	        					DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + 
	        					"_" + queryData.getReportName() + ".xml";
	        			xmlFileName = DbUtils.FileNameFilter(xmlFileName);

	        			String xmlFilePath = PTUtility.getWsfilesDir(queryData.getUser())+ xmlFileName;
	        			
	        			try {
	        				runner.writeXmlDataToFile(xmlFilePath, Arrays.asList(fields));
	        				xmlResponse(xmlFilePath, response, error_rc, error_msg);
	        			} catch (Exception ex) {
	        				xmlResponse(response, 1000, ex.getMessage(), "");
	        				return;
	        			}
	        		} finally {
	        			// The tracked request is ended even when running or writing throws.
	        			RequestTracker.instance().endRequest(lr);
	        		}
	        		
	        		return;
	        	}
	        	else if (actionType != 39 && actionType != 38) {
	        		// immediate_report, problemreport, taskreport and objectreport run
	        		// synchronously on this thread, then send the buffered report file.
	        		LongRequest lr = RequestTracker.instance().beginRequest(activeUserInfo, queryOrReport);

	        		try {
	        			new ReportRunner(fn, queryOrReport, exportForm, rqp, lr).run();
	        		} finally {
	        			RequestTracker.instance().endRequest(lr);
	        		}

	        		sendXMLBufferedResponse(response, error_rc, error_msg, fn, user);
	        		return;
	        	}
	        	else {
	        		LongRequest lr = RequestTracker.instance().beginRequest(activeUserInfo, queryOrReport);
	        		ReportRunner runner = new ReportRunner(fn, queryOrReport, exportForm, rqp, lr);
	        		boolean timedOut = false;

	        		// query and report run on their own thread, so the response can be sent before
	        		// a long report finishes.
	        		Thread t = new Thread(runner, "API: Report Runner (" + queryOrReport + ")");
	        		
	        		t.start();

	        		// The thread is joined in waits of up to 30 seconds. If it is still alive
	        		// after a wait, the response becomes the completion-check result, and this
	        		// method does not end lr, leaving the runner going. An interrupt is logged and
	        		// the loop waits again.
	        		while (t.isAlive()) {
	        			try {
	        				//---------------------------------
	        				// Wait up to 30 seconds for the report 
	        				//          to finish
	        				//---------------------------------
	        				t.join(30000L);

	        				if (t.isAlive()) {
	        					// Report still running; return its completion status.
	        					result = LoadReportCompletionCheck(
	        							activeUserInfo,
	        							template_flag, 
	        							fn, 
	        							queryOrReport,
	        							exportForm,
	        							lr, 
	        							error);
	        					timedOut = true;
	        					break;
	        				}
	        			}
	        			catch (InterruptedException ie) {
	        				log.error("Build Report Failed due to Thread interruption", ie);
	        			}
	        		}

	        		// Only a report that finished within the wait ends lr here and sends its file.
	        		if (!timedOut) {
	        			RequestTracker.instance().endRequest(lr);
	        			
	        			sendXMLBufferedResponse(
	        					response, 
	        					error_rc, 
	        					error_msg, 
	        					fn, 
	        					user);
	        			return;
	        		}
	        		
	        		// The completion-check result is already XML.
	        		resultEncoded = true;
	        	}
	        }
	        catch(Exception ex) {
	        	log.error("Build Report Failed", ex);
	        	xmlResponse(response, 1000, "Failed to run report", "");
	        	return;
	        }
		}

        // Handlers that left resultEncoded false hold plain text, such as a version string or a
        // message, which is escaped here so it can sit inside the response XML.
        if (! resultEncoded)
			result = PTUtility.xmlEncode(result, false);

		xmlResponse(response, error_rc, error_msg, result);
	}

	/**
	 * Waits until the sync service is current for one database. That database is the trimmed text
	 * of the first csapi_task_database element when one exists, and otherwise the user's context
	 * database. With no sync service the method returns at once.
	 */
	private void syncDatabase(UserInfo userInfo, Document xmlData) {
		NodeList dbtRoot = xmlData.getElementsByTagName("csapi_task_database");
		String database = userInfo.getContextDatabase();
		if (dbtRoot.getLength() > 0) {
			database = dbtRoot.item(0).getTextContent().trim();
		}
		
		SyncService syncService = ServiceLocator.syncService();
		if (syncService != null) {
			syncService.waitUntilCurrent(database);
		}
	}

	/**
	 * Compares canonical paths, so . and .. segments are resolved, and requires the target to
	 * start with the base plus a separator. Base /ws/u1 gives prefix /ws/u1/, so /ws/u1/../u2/f
	 * and /ws/u10/f both fail while /ws/u1/out.txt passes. The base itself never matches. A null
	 * base is treated as an empty path, which resolves to the working directory.
	 */
	private static boolean isInsideFolder(String filePath, String baseDir) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Emits one host element per configured host with its name, type, enabled flag, description
	 * and three numeric settings. Text values are XML-encoded, and element order follows Hashtable
	 * iteration.
	 */
	private String getHostSettingsXml() {
		Hashtable hosts = PTUtility.getSystemData().GetCcmHosts();
		
		XmlBuilder xmlBuilder = new XmlBuilder(false);
		
		for (Iterator iter = hosts.entrySet().iterator(); iter.hasNext();) {
	        Map.Entry entry = (Map.Entry) iter.next();
	        String name = (String) entry.getKey();
	        HostSettings settingsForHost = (HostSettings) entry.getValue();

			xmlBuilder.beginElement("host");
			xmlBuilder.simpleElement("hostname", PTUtility.xmlEncode(name, false));		            
			xmlBuilder.simpleElement("type", PTUtility.xmlEncode(settingsForHost.getHostType(), false));
			xmlBuilder.simpleElement("enabled", Boolean.valueOf(settingsForHost.getEnabled()).toString());
			xmlBuilder.simpleElement("description", PTUtility.xmlEncode(settingsForHost.getDescription(), false));
			xmlBuilder.simpleElement("max_sessions", settingsForHost.getMaxSessions());
			xmlBuilder.simpleElement("priority", settingsForHost.getPriority());
			xmlBuilder.simpleElement("threshold", settingsForHost.getThreshold());
			xmlBuilder.endElement();
        }
		return xmlBuilder.toString();
	}

	/**
	 * Emits one database element per configured database keyed by path, with label, enabled flag,
	 * description, session limits and users per session.
	 */
	public String getDatabaseSettingsXml() {
		Hashtable databases = PTUtility.getSystemData().getCcmDatabases();
		
		XmlBuilder xmlBuilder = new XmlBuilder(false);
		
		for (Iterator iter = databases.entrySet().iterator(); iter.hasNext();) {
	        Map.Entry entry = (Map.Entry) iter.next();
	        String path = (String) entry.getKey();
	        DatabaseConfigEntry dbce = (DatabaseConfigEntry) entry.getValue();
	        
			xmlBuilder.beginElement("database");
			xmlBuilder.simpleElement("path", path);
			xmlBuilder.simpleElement("label", PTUtility.xmlEncode(dbce.getAlias(), false));
			xmlBuilder.simpleElement("enabled", String.valueOf(dbce.isEnabled()));
			xmlBuilder.simpleElement("description", PTUtility.xmlEncode(dbce.getDescription(), false));
			xmlBuilder.simpleElement("max_sessions", String.valueOf(dbce.getMaxSessions()));
			xmlBuilder.simpleElement("min_sessions", String.valueOf(dbce.getMinSessions()));
			xmlBuilder.simpleElement("users_per_session", String.valueOf(dbce.getSessionRatio()));
			xmlBuilder.endElement();
        }

		return xmlBuilder.toString();
	}
	
	/**
	 * Fills an AuditLogger with the acting user, the current time, the operation type and the
	 * details map. csapiAddUserRoles keeps adding entries to that same map object afterwards and
	 * prints the trail once at the end.
	 */
	private static AuditLogger constructAuditLogger(UserInfo userInfo,
			AuditConstants.OperationType operationType, 
			Map details) {
		AuditLogger auditLogger = new AuditLogger();
		auditLogger.setUserId(userInfo.getUser());
		auditLogger.setDate(new Date());
		auditLogger.setOperation(operationType);
		auditLogger.setDetails(details);
		
		return auditLogger;
	}
	
	/**
	 * Resolves the caller with its own PTError and rejects any role other than Admin with a
	 * CsApiException. Only then does it reinitialize every database through CcmApi.
	 */
	private void refreshCmSecurityAndUsers(String token) throws Exception {
		PTError error = new PTError();
    	ChangeApi changeApi = new ChangeApi(error);
    	UserInfo userInfo = changeApi.GetActiveUserInfo(token);
		if (!"Admin".equals(userInfo.getRole())) {
			throw new CsApiException(NOT_ADMIN_MESSAGE);
		}

		(new CcmApi()).reInitializeAllDatabases();
	}
      
	/**
	 * Maps an action name to a code by exact, case-sensitive comparison in a fixed chain. The
	 * first match wins, and any other name returns -1. The argument must not be null, which
	 * PerformAction checks first. Some names share a handler, such as PreTaskModify (504) and
	 * PreTaskTransition (505).
	 */
	public int getActionType(String action_type) {
        if (action_type.compareTo("cs_host_name") == 0)
            return 549;
        if (action_type.compareTo("GetDataListbox") == 0)
            return 525;
        if (action_type.compareTo("GetReport") == 0)
            return 526;
        if (action_type.compareTo("GetQuery") == 0)
            return 527;
        if (action_type.compareTo("GetList") == 0)
            return 524;
        if (action_type.compareTo("GetListbox") == 0)
            return 523;
        if (action_type.compareTo("GetValueListbox") == 0)
            return 522;

        if (action_type.compareTo("AddCMRolesForUsers") == 0)
        	return 571;

        if (action_type.compareTo("login") == 0)
            return 232;

        if (action_type.compareTo("app_login") == 0)
            return 242;

        if (action_type.compareTo("PreCRModify") == 0)
            return 500;

        if (action_type.compareTo("PreObjectModify") == 0)
            return 563;

        if (action_type.compareTo("GetAttributes") == 0)
            return 567;

        if (action_type.equals("refresh_cm_security_and_users")) {
        	return 577;
        }
        
        if (action_type.compareTo("SetAttributes") == 0)
            return 568;

        if (action_type.compareTo("PreCRAttrModify") == 0)
            return 508;

        if (action_type.compareTo("PreCRTransition") == 0)
            return 501;

        if (action_type.compareTo("PreCRSubmit") == 0)
            return 502;

        if (action_type.compareTo("PreCRCopy") == 0)
            return 503;

        if (action_type.compareTo("PreTaskModify") == 0)
            return 504;

        if (action_type.compareTo("PreTaskTransition") == 0)
            return 505;

        if (action_type.compareTo("PreTaskSubmit") == 0)
            return 506;

        if (action_type.compareTo("PreTaskCopy") == 0)
            return 507;

        if (action_type.compareTo("CRModify") == 0)
            return 510;

        if (action_type.compareTo("CRTransition") == 0)
            return 511;

        if (action_type.compareTo("CRSubmit") == 0)
            return 512;

        if (action_type.compareTo("CRSubmitCRAssoc") == 0)
            return 518;

        if (action_type.compareTo("TaskModify") == 0)
            return 514;

        if (action_type.compareTo("TaskTransition") == 0)
            return 515;

        if (action_type.compareTo("TaskSubmit") == 0)
            return 516;

        if (action_type.compareTo("TaskSubmitCRAssoc") == 0)
            return 519;

        if (action_type.compareTo("CreateRelation") == 0)
            return 513;

        if (action_type.compareTo("DeleteRelation") == 0)
            return 521;
        
        if (action_type.compareTo("data_report") == 0)
            return 233;

        if (action_type.compareTo("query") == 0)
            return 38;

        if (action_type.compareTo("report") == 0)
            return 39;

        if (action_type.compareTo("immediate_report") == 0)
            return 198;

        if (action_type.compareTo("problemreport") == 0)
            return 72;

        if (action_type.compareTo("taskreport") == 0)
            return 41;

        if (action_type.compareTo("objectreport") == 0)
            return 42;

        if (action_type.compareTo("delete_cr") == 0)
            return 254;

        if (action_type.compareTo("delete_task") == 0)
            return 255;

        if (action_type.compareTo("report_form") == 0)
            return 43;

        if (action_type.compareTo("query_form") == 0)
            return 44;

        if (action_type.compareTo("problem_show_form") == 0)
            return 45;

        if (action_type.compareTo("problem_attr_show_form") == 0)
            return 75;

        if (action_type.compareTo("problem_submit_form") == 0)
            return 46;

        if (action_type.compareTo("task_show_form") == 0)
            return 47;

        if (action_type.compareTo("task_attr_show_form") == 0)
            return 76;

        if (action_type.compareTo("task_submit_form") == 0)
            return 70;

        if (action_type.compareTo("admin_form") == 0)
            return 54;

        if (action_type.compareTo("buffered_admin_form") == 0)
            return 295;

        if (action_type.compareTo("frameset_form") == 0)
            return 50;

        if (action_type.compareTo("buttonbar_form") == 0)
            return 51;

        if (action_type.compareTo("main_buttonbar_form") == 0)
            return 96;

        if (action_type.compareTo("status_form") == 0)
            return 52;

        if (action_type.compareTo("workspace_form") == 0)
            return 53;

        if (action_type.compareTo("exit_form") == 0)
            return 55;

        if (action_type.compareTo("loadconfig") == 0)
            return 40;

        if (action_type.compareTo("section_loadconfig") == 0)
            return 1040;

        if (action_type.compareTo("process_email_submissions") == 0)
            return 87;

        if (action_type.compareTo("toggledebug") == 0)
            return 79;

        if (action_type.compareTo("clearlog") == 0)
            return 81;

        if (action_type.compareTo("create_index") == 0)
            return 224;

        if (action_type.compareTo("update_index") == 0)
            return 225;

        if (action_type.compareTo("enable_indexing") == 0)
            return 226;

        if (action_type.compareTo("disable_indexing") == 0)
            return 227;

        if (action_type.compareTo("disable_server") == 0)
            return 529;

        if (action_type.compareTo("enable_server") == 0)
            return 528;

        if (action_type.compareTo("server_databases") == 0)
            return 530;

        if (action_type.compareTo("central_cr_database") == 0)
            return 582;
        
        if (action_type.compareTo("get_central_cr_database_name") == 0)
            return 585;
        
        if (action_type.compareTo("server_hosts") == 0)
            return 531;

        if (action_type.equals("get_host_settings"))
        	return 579;
        
        if (action_type.equals("get_database_settings"))
        	return 580;
        
        if (action_type.compareTo("disable_host") == 0)
            return 533;

        if (action_type.compareTo("enable_host") == 0)
            return 532;

        if (action_type.compareTo("disable_database") == 0)
            return 535;

        if (action_type.compareTo("enable_database") == 0)
            return 534;

        if (action_type.compareTo("APIVersion") == 0)
            return 536;

        if (action_type.compareTo("ServerVersion") == 0)
            return 584;

        if (action_type.compareTo("CreateMiscObject") == 0)
            return 537;

        if (action_type.compareTo("create_cr_object") == 0)
            return 539;

        if (action_type.compareTo("get_object") == 0)
            return 540;

        if (action_type.compareTo("get_DOORS_attribute") == 0)
        	return 555;

        if (action_type.equals("getDoorsAttribute52"))
        	return 576;

        if (action_type.compareTo("create_new_cv") == 0)
            return 558;

        if (action_type.compareTo("delete_new_cv") == 0)
            return 559;

        if (action_type.compareTo("delete_cv") == 0)
            return 566;

        if (action_type.compareTo("get_new_cv") == 0)
            return 564;

        if (action_type.compareTo("get_cv") == 0)
            return 565;

        if (action_type.compareTo("create_cv_attr") == 0)
            return 560;

        if (action_type.compareTo("modify_cv_attr") == 0)
            return 561;

        if (action_type.compareTo("delete_cv_attr") == 0)
            return 562;

        if (action_type.compareTo("GetCRFullName") == 0)
            return 546;

        if (action_type.compareTo("GetTaskFullName") == 0)
            return 547;

        if (action_type.compareTo("get_object_source") == 0)
            return 544;

        if (action_type.compareTo("get_server_file") == 0)
            return 542;

        if (action_type.compareTo("GetAttachmentSize") == 0)
            return 543;

        if (action_type.compareTo("set_object") == 0)
            return 541;

        if (action_type.compareTo("ValidateLicense") == 0)
            return 538;

        if (action_type.equals("InitInt"))
        	return 573;

        if (action_type.compareTo("getUserPreference") == 0)
            return 545;

        if (action_type.compareTo("modify_user_preferences") == 0)
            return 548;

        if (action_type.compareTo("deleteAGroup") == 0)
            return 550;

        if (action_type.compareTo("createAGroup") == 0)
            return 551;

        if (action_type.compareTo("doesGroupExist") == 0)
            return 553;

        if (action_type.compareTo("addUserToGroup") == 0)
            return 552;

        if (action_type.compareTo("isUserInGroup") == 0)
            return 554;
        
        if (action_type.compareTo("install_package") == 0)
            return 3;
        
        if (action_type.equals("uninstall_package"))
        	return 4;

        if (action_type.compareTo("getTDSURL") == 0)
            return 569;

        if (action_type.compareTo("validateDbPath") == 0)
            return 572;

        if (action_type.compareTo("verify_signatures") == 0)
        	return 557;

        if (action_type.compareTo("getEncoding") == 0)
        	return 574;

        if (action_type.equals("callScript"))
        	return 575;

        if (action_type.equals("FixTdsForMigration"))
        	return 586;
        
        if (action_type.equals("getListboxDefaultValue"))
        	return 578;

        if (action_type.equals("logout"))
        	return 581;

        if (action_type.equals("syncDatabase"))
        	return 583;

		return -1;
	}

	/**
	 * Adds roles for users in one database. It activates the caller there, loads the current CM
	 * role assignments, unions each user's existing roles with the requested ones, and saves once
	 * for all users. Roles are only ever added: existing dev,build plus requested build,test saves
	 * dev,build,test, in HashSet order.
	 */
	private static void csapiAddUserRoles(String token, String database, List apiUsers)
			throws CsApiException
	{
	    try
	    {
			CcmApi ccmAPI = new CcmApi();
			String databaseName = database;
			// Audit entries are gathered only when admin auditing is enabled.
			boolean auditLogging = PTUtility.getSystemData().adminAuditEnabled();
			UserInfo userInfo = null;
			try {
				userInfo = ccmAPI.GetUserInfo(token);
			} catch(CcmApiException ex) {
				throw new CsApiException("CsAPI: ModifyUserRoles: Failed to start admin user", 4, ex);
			}
			
			String activeToken = null;
			try {
				activeToken = ccmAPI.activateUser(userInfo.getUser(), databaseName, null, userInfo.getRole());
			} catch(CcmApiException ex) {
				throw new CsApiException("CsAPI: ModifyUserRoles: Failed to start admin user", 4, ex);
			}
			
			try {
				// The session check on the new token must pass before assignments are read. Its
				// CcmApiException is rethrown after logging.
				PTUtility.getSessionTable().SessionCheck(activeToken);
			} catch (CcmApiException ex) {
				log.info("Session Error: " + ex.getMessage());
				throw ex;
			}
			
			CmRoleAssignments assignments = CmRoleAssignments.forLocalModifiableDatabases(activeToken,
					Collections.singleton(databaseName));
			
			Map details = new HashMap();
			AuditLogger auditLogger = constructAuditLogger(userInfo, AuditConstants.OperationType.USER, details);

			for (Iterator iter = apiUsers.iterator(); iter.hasNext();) {
				ApiUser apiUser = (ApiUser) iter.next();
				String username = apiUser.getUsername();
				List apiUserRoles = apiUser.getRoles();
				
				List existingRoles = assignments.getCMRolesForUser(username, databaseName);
				// The summed size is only a capacity hint for the set.
				int size = existingRoles.size() + apiUserRoles.size();
				Set newRoles = new HashSet(size);
				newRoles.addAll(existingRoles);
				newRoles.addAll(apiUserRoles);
				
				assignments.setCMRolesForUser(username, databaseName, new ArrayList(newRoles));
				// An audit entry is added only when the role set actually changed, so requesting
				// roles a user already has leaves no entry. All entries collect in one list under
				// the MODIFY action type.
				if (auditLogging && !(new HashSet(existingRoles)).equals(newRoles)) {
					AuditUserDetail auditUserDetail = new AuditUserDetail();
					auditUserDetail.setUserId(username);
					auditUserDetail.setAttributes(LdapCacheService.getUserProfile(username, false));
					
					List logItems = (List) details.get(AuditConstants.ActionType.MODIFY);
					if (logItems == null) {
						logItems = new ArrayList();
						details.put(AuditConstants.ActionType.MODIFY, logItems);
					}
					auditUserDetail.addPreviousPrivileges(databaseName, new ArrayList(existingRoles));
					auditUserDetail.addPrivilege(databaseName, new ArrayList(newRoles));
					logItems.add(auditUserDetail);
				}
			}

			assignments.save();
			
			if (auditLogging) {
				auditLogger.printAuditTrail();
			}
		} catch(Exception ex) {
			// Every failure in the block, including the code-4 CsApiExceptions thrown above, is
			// replaced by one generic CsApiException with code 4, so the detailed messages do not
			// reach the caller.
			log.info("Failed to modify users roles");
			throw new CsApiException("CsAPI: ModifyUserRoles: Failed to modify users roles", 4);
		}
	}

	/**
	 * Walks the csapi_mod_user nodes starting at tree. From each it reads the user, the
	 * pipe-separated roles and the database, groups users by database, then applies each group.
	 * Roles dev|test for user u1 in db1 add one ApiUser with two roles under db1. A node without
	 * children aborts the request before any role is changed.
	 */
	private static void csapiAddUsersRolesXml(String token, CsApiMgr csapiMgr, Node tree) throws CsApiException {
		Map userListByDatabase = new HashMap();
		
		for (Node node=tree; node != null; node=XmlMgrBase.GetNextObjectNodeByName(node, "csapi_mod_user")) {
			if (!node.hasChildNodes()) {
				log.info("ATTRIBUTE is Invalid");
				throw new CsApiException("Invalid XML data sent to server.");
			}

			String username = csapiMgr.getCsAPINodeAttribute(node, "csapi_moduser_user", "csapi_mod_user");
			String roles_access = csapiMgr.getCsAPINodeAttribute(node, "csapi_moduser_role", "csapi_mod_user");
			String database = csapiMgr.getCsAPINodeAttribute(node, "csapi_moduser_database", "csapi_mod_user");
			Vector rolesArray = PTUtility.parseString(roles_access, "|");
			// A null database value is allowed as a HashMap key, so users without a database are
			// grouped together under null.
			List user_list = (List)userListByDatabase.get(database);
			if (user_list == null) {
				user_list = new ArrayList();
				userListByDatabase.put(database, user_list);
			}
			user_list.add(new ApiUser(username, rolesArray));
		}
		
		csapiAddUserRoles(token, userListByDatabase);
	}

	/**
	 * Applies one database at a time. A failure stops at that database, and databases handled
	 * before it stay saved.
	 */
	private static void csapiAddUserRoles(String token, Map userListByDatabase) throws CsApiException {
		for (Iterator iter = userListByDatabase.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String database = (String) entry.getKey();
			List userList = (List) entry.getValue();
			csapiAddUserRoles(token, database, userList);
		}
	}
	
	/**
	 * Holds one user's name and requested roles for csapiAddUserRoles. The two-argument
	 * constructor used in this class sets no password.
	 */
	private static class ApiUser {
		private final String username;
		private String password;
		private final List roles;
		
		public ApiUser(String username, String password, List roles) {
			this.username = username;
			this.roles = roles;
			this.password = password;
		}
		
		public ApiUser(String username) {
			this.username = username;
			this.roles = null;
			this.password = null;
		}

		public ApiUser(String username, List roles) {
			this.username = username;
			this.roles = roles;
			this.password = null;
		}

		public String getPassword() {
			return password;
		}

		public List getRoles() {
			return roles;
		}

		public String getUsername() {
			return username;
		}
	}

	/**
	 * Returns the owners the caller may write. It reads group-security attributes for all cvids in
	 * one bulk show, converts them to scripting objects and, if any is not writable, rebuilds the
	 * array from the writable ones. Cvids 10, 11, 12 with 11 read-only give new CVs for 10 and 12,
	 * built from the cvid alone. If all are writable, the input array itself is returned.
	 */
	private CV[] objectSecurityEnforcement(String token, CV[] owners, PTError error) throws CcmApiException {
		String cvidList = RequestParameters.transformCVIDList(owners);
		ChangeApi changeApi = new ChangeApi(error);
		GroupSecurity groupSecurity = new GroupSecurity(token, 2);
		
		FormData formData = PTUtility
				.getObjectProcessSecurity()
				.getGroupSecurityAttributes();
		formData.addAttribute(new FormAttribute("COMPVER_ARR", cvidList,
				false));

		// A failed bulk show aborts with a CcmApiException, which the calling cases turn into code
		// 1000.
		if (!changeApi.ccmObjectShowBulk(token, formData)) {
			throw new CcmApiException("Failed to retrieve object data");
		}
		
		List objectsToAttach = groupSecurity.convertFormDataToScriptingObjects(formData);
		
		if (!groupSecurity.areObjectsWritable(objectsToAttach)) {
			ArrayList secureCvids = new ArrayList();
			String cvid;

			for (int i = 0; i < objectsToAttach.size(); i++) {
				ScriptingObject scriptingObject = (ScriptingObject) objectsToAttach.get(i);
				cvid = scriptingObject.getAttribute("cvid")
						.getValue();
				if (scriptingObject.isWritable()) {
					secureCvids.add(cvid);
				}
				else {
					// Read-only objects are dropped with only an info log, and the caller is not
					// told which objects were skipped.
					log.info("CVID: " + cvid + " is not modifiable.");
				}
			}

			owners = new CV[secureCvids.size()];
			for (int i = 0; i < secureCvids.size(); i++) {
				owners[i] = new CV(Integer.parseInt((String) secureCvids.get(i)));
			}
			
		}
		return owners;
	}

	/**
	 * Combines two integers into one long value and returns its significant
	 * bytes, most significant first, as an ISO-8859-1 string of up to eight
	 * characters.
	 */
	public static String convertIntsForIntegration(int major, int minor) {
		byte[] buffer;
		long longValue;
		// The two XOR masks are fixed constants, so changing either one changes every encoded
		// result.
		major = major ^ 0x1a932a63;
		minor = minor ^ 0x5ec2b9f4;

		// major is an int, so a negative value is sign-extended when it is added to the long,
		// while minor fills the high 32 bits. For example, with masked major 0x102 and masked
		// minor 0, longValue is 258.
		longValue = major + ((long)minor << 32);
		// getMagnitude sizes the buffer. For 258 it returns 2, and the loop writes 0x01 then 0x02,
		// most significant first. A zero or negative longValue gives an empty buffer and so an
		// empty string.
		buffer = new byte[getMagnitude(longValue)];
		for (int i = 0; i < buffer.length; i++) {
			buffer[buffer.length - i - 1] = (byte)((longValue >> 8 * i) & 0xFF);
		}
		try {
			// ISO-8859-1 maps each byte to exactly one character, so the string length equals the
			// byte count.
			return new String(buffer, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee.getMessage());
		}
	}

	/**
	 * Returns the number of bytes needed to represent a positive long value,
	 * or 0 for values that are zero or negative.
	 * 
	 * @return magnitude
	 */
	private static int getMagnitude(long longValue) {
		// Each test compares against the largest value that fits in one fewer byte. For example,
		// 0x1234 exceeds 0xFF but not 0xFFFF, so it needs 2 bytes.
		if (longValue > 0x00FFFFFFFFFFFFFFL) {
			return 8;
		}
		else if (longValue > 0x0000FFFFFFFFFFFFL) {
			return 7;
		}
		else if (longValue > 0x000000FFFFFFFFFFL) {
			return 6;
		}
		else if (longValue > 0x00000000FFFFFFFFL) {
			return 5;
		}
		else if (longValue > 0x0000000000FFFFFFL) {
			return 4;
		}
		else if (longValue > 0x000000000000FFFFL) {
			return 3;
		}
		else if (longValue > 0x00000000000000FFL) {
			return 2;
		}
		else if (longValue > 0x0000000000000000L) {
			return 1;
		}
		else {
			return 0;
		}
	}
}
