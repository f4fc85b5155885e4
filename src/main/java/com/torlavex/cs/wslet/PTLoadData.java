/*
 * Renders page-template variables for one request as JavaScript or text snippets, and which
 * snippet it renders depends on which marker local parameter is present. doRun reads the shared
 * PTError global, asks getControlType for a code, and dispatches to a helper. The helpers load
 * change-request, task, object, user, security or system data and turn it into "var name = value;"
 * lines. Helpers for form-backed views store the FormData they loaded in the contextData field, so
 * doRun must set that field from the CONTEXT_DATA global before calling them. Migrate support is
 * probed through a server ping, and a successful answer is kept in two static flags that every
 * instance shares.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.LastViewedMgr;
import com.torlavex.cs.scripting.CrNotReadableException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.scripting.TaskNotReadableException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.Enumeration;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PTLoadData extends Wslet {
	static final Logger log = Logger.getLogger(PTLoadData.class);

	/**
	 * Pseudo control codes for the URL and migrate outputs. They are negative, so they can never
	 * equal any of the positive codes getControlType returns for the other markers.
	 */
	private static final int CENTRAL_URL = -1;
	private static final int BASE_URL = -2;
	private static final int CAN_MIGRATE = -3;

    
	/**
	 * Maps a SERVER_TYPE template parameter to one JavaScript boolean declaration, built from the
	 * live ServerTypeService answers.
	 */
	public enum ServerType {
		REMOTE_SERVER, CENTRAL_SERVER, STAND_ALONE; 
		/**
		 * Returns a single statement such as "var isRemoteServer = true;". STAND_ALONE is true
		 * only for a main server that is not also the central server, so a central main server
		 * yields false.
		 */
		public String isValidServerType() {
			String result="";
			ServerTypeService ssvc = ServiceLocator.getServerTypeService();
			switch (this) {
				case REMOTE_SERVER: 
					result= "var isRemoteServer = "+ssvc.isRemoteServer()+";";
					break;
				case CENTRAL_SERVER: 
					result= "var isCentralServer = "+ssvc.isCentralServer()+";";
					break;
				case STAND_ALONE: 
					result= "var isStandAloneServer = "+(ssvc.isMainServer() && ! ssvc.isCentralServer())+";";
					break;
			}		
			return result; 
		 }
	};

	/**
	 * Context store for the current request. doRun assigns it from the CONTEXT_DATA global in the
	 * onload and user-profile branches, and the helpers those branches call write their FormData
	 * into it with a slot number of 0, 1 or 2.
	 */
	private ContextData contextData = null;

	/**
	 * Returns null when there is no PT_ERROR global, when that error is already fatal on entry, or
	 * when it becomes fatal during the branch. Otherwise it returns the selected snippet. Most
	 * branches catch exceptions, log them and record them on the error instead of throwing; the
	 * branches without a try block let exceptions leave this method.
	 */
	protected String doRun() {
		String result = "";

		PTError error = (PTError) getGlobalParam("PT_ERROR");
		if (error == null) {
			return null;
		}

		if (error.isFatalError()) {
			return null;
		}
		// Selector of template variable returned
		switch (getControlType()) {
			// Migrate support is rendered as the bare JavaScript literal true or false, with no
			// variable name around it.
			case CAN_MIGRATE:
				return Boolean.toString(canCurrentUserMigrate());
			case BASE_URL: {
				return StringUtils.valueToJSString(PTUtility.getBaseUrl());
			}
			// No central URL is emitted on the central server itself or when no remote
			// configuration exists. Both cases yield the JavaScript form of an empty string.
			case CENTRAL_URL: {
				RemoteServerConfiguration server = RemoteServerConfiguration.getInstance();
				boolean bNoCentralUrl = ServiceLocator.getServerTypeService().isCentralServer() || server == null;
				return StringUtils.valueToJSString(!bNoCentralUrl ? server.getCentralServerUrl() : "");
			}

			case 4: { // CCM_ONLOAD_DATA
				// contextData must be set before any loader runs, because every loader in this
				// branch stores its FormData there.
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				if (contextData == null) {
					log.info("PTLoadData: ContextData is NULL");
					error.setGeneralError("Template Parsing Error");
					return null;
				}

				String Template_Flag = (String) getLocalParam("CCM_ONLOAD_DATA");
				// An empty flag sets an error and breaks rather than returning. The final fatal
				// check then decides whether null or the empty result is returned.
				if ((Template_Flag == null) || (Template_Flag.length() == 0)) {
					log.info("PTLoadData: NULL Template Type");
					error.setGeneralError("Template Type is not Defined");
					break;
				}

				// The nested action type is derived from the CCM_ONLOAD_DATA value itself, and
				// each pair of action codes shares one loader. ALL_STRINGS only needs to be
				// present, with any value, to ask ParseJavaScript for full variable output.
				switch (PTUtility.getActionType(Template_Flag)) {
					case 45:
					case 75: {
						try {
							result = do_CR_Show((this.getLocalParam("ALL_STRINGS") != null), error);
							// A loader can report failure by returning normally while leaving a
							// fatal error. The generic message then replaces its text and any
							// partial result is dropped.
							if (error.isFatalError()) {
								error.setGeneralError("Failed to Load CR Data");
								result = null;
							}
						} catch (Exception e) {
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							error.setGeneralError("Failed to Load CR Data");
						}
						break;
					}
					case 46:
					case 86: {
						try {
							result = do_CR_Submit((this.getLocalParam("ALL_STRINGS") != null), error);
							if (error.isFatalError()) {
								error.setGeneralError("Failed to Load CR Data");
								result = null;
							}
						} catch (Exception e) {
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							error.setGeneralError("Failed to Load CR Data");
						}
						break;
					}
					case 47:
					case 76: {
						try {
							result = do_Task_Show((this.getLocalParam("ALL_STRINGS") != null), error);
							if (error.isFatalError()) {
								error.setGeneralError("Failed to Load Task Data");
								result = null;
							}
						} catch (Exception e) {
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							error.setGeneralError("Failed to Load Task Data");
						}
						break;
					}
					case 48:
					case 77: {
						try {
							result = do_Object_Show((this.getLocalParam("ALL_STRINGS") != null), error);
							if (error.isFatalError()) {
								error.setGeneralError("Failed to Load Object Data");
								result = null;
							}
						} catch (Exception e) {
							log.error("PTLoadData Exception: ONLOAD_DATA", e);
							error.setGeneralError("Failed to Load Object Data");
						}
						break;
					}
					default: {
						log.info("PTLoadData: Invalid Action");
						error.setGeneralError("Unknown Object Identifier");
						break;
					}
				}
				break;
			}

			case 5: { // CCM_SECURITY_DATA
				try {
					result = GetSecurityInfo();
				} catch (Exception e) {
					log.error("PTLoadData Exception: SECURITY_DATA", e);
					error.setGeneralError("Failed to Load Security Data");
				}
				break;
			}
			// Produces plain text rather than JavaScript. For example, user "u1", role "r1" and a
			// database whose alias is "A" give "u1 (r1): A".
			case 231: { // CCM_WINDOW_LABEL
				String database = (String) getGlobalParam("database");
				String alias = PTUtility.getSystemData().getCcmDatabase(database).getAlias();
				result = getGlobalParam("user") + " (" + getGlobalParam("role") + "): " + alias;
				break;
			}
			case 56: { // CCM_USER_PROFILE
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				if (contextData == null) {
					log.info("PTLoadData: ContextData is NULL");
					error.setGeneralError("Template Parsing Error");
					return null;
				}

				try {
					result = do_User_Info(error);
					if (error.isFatalError()) {
						error.setGeneralError("Failed to Load User Data");
						result = null;
					}
				} catch (Exception e) {
					log.error("PTLoadData Exception: USER_PROFILE", e);
					error.setGeneralError("Failed to Load User Data");
				}
				break;
			}
			case 276: { // CCM_USER_PROFILE_READONLY
				contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
				if (contextData == null) {
					log.info("PTLoadData: ContextData is NULL");
					error.setGeneralError("Template Parsing Error");
					return null;
				}

				try {
					result = do_User_Info_ReadOnly(error);
					if (error.isFatalError()) {
						error.setGeneralError("Failed to Load User Data");
						result = null;
					}
				} catch (Exception e) {
					log.error("PTLoadData Exception: USER_PROFILE_READONLY", e);
					error.setGeneralError("Failed to Load User Data");
				}
				break;
			}
			// Looks up the user's read-security value through the LDAP cache. A NamingException is
			// logged and recorded as an error.
			case 352: { // CCM_USER_READ_SECURITY_VALUE
				try {
					result = getReadSecurityValueAsJavascript(error);
				} catch (Exception e) {
					log.error("PTLoadData Exception: USER_READ_SECURITY_VALUE", e);
					error.setGeneralError("Failed to fetch Read security value");
				}
				break;
			}
			case 90: { // CCM_PT_SYSTEM
				try {
					result = do_System_Info(error);
					// The break inside try keeps the helper's result. Only an exception reaches
					// the logging and error path below.
					break;
				} catch (Exception e) {
					log.error("PTLoadData Exception: PT_SYSTEM", e);
					error.setGeneralError("Failed to Load System Data");
				}
				break;
			}
			// Template info is best-effort: any exception yields an empty string and leaves the
			// error untouched.
			case 178: { // CCM_TEMPLATE_INFO
				try {
					result = do_Template_Info();
					break;
				} catch (Exception e) {
					result = "";
					break;
				}
			}

			case 303: { // CCM_CALLBACK
				String callback = (String) getGlobalParam("CCM_CALLBACK");
				result = "var ccmCallback = " + StringUtils.valueToJSString(callback) + ";";
				break;
			}

			case 234: { // LOAD_CVID_LIST
				// When no CVID_LIST global exists, the page gets the sentinel string NO_ACTION
				// instead of an undefined variable.
				String cvidlist = (String) getGlobalParam("CVID_LIST");
				StringBuilder buffer = new StringBuilder();
				buffer.append("var CVID_LIST = ");
				buffer.append(StringUtils.valueToJSString(cvidlist == null ? "NO_ACTION" : cvidlist));
				buffer.append(";");
				result = buffer.toString();
				break;
			}

			case 345: { // SERVER_TYPE
				// The local value must exactly match one of the three enum constant names. valueOf
				// throws for any other string, and this branch has no catch, so the exception
				// leaves doRun.
				result = ServerType.valueOf((String)getLocalParam("SERVER_TYPE")).isValidServerType();
				break;
			}

			default: {
				log.info("PTLoadData: Invalid Type");
				error.setGeneralError("Invalid Load Data Identifier");
				break;
			}
		}

		// Any branch that left the error fatal ends in a null result, and the general message is
		// overwritten with a wslet-level one.
		if (error.isFatalError()) {
			error.setGeneralError("PTLoadData Wslet Failure");
			return null;
		}

		return result;
	}

	/**
	 * @return true if the current user might be able to perform migrate
	 */
	private boolean canCurrentUserMigrate() {
		// Without a session token there is nothing to ping, so migrate is reported as unavailable
		// and nothing is cached.
		String token = (String) getGlobalParam("token");
		if (token == null) {
			return false;
		}
		return canMigrate(token);
	}

	/**
	 * Shared by all instances and threads and guarded by the class lock. Once
	 * initedSupportsMigrate is true, supportsMigrate answers for every token.
	 */
	private static boolean initedSupportsMigrate = false;
	private static boolean supportsMigrate = false;

	/**
	 * @param token for which we want to determine whether it has migrate priv.
	 * @return true if token might perform migrate
	 */
	public static boolean canMigrate(String token) {
		// A call that finds no cached answer reserves the user's session, pings it and looks for
		// "supports migrate" in the returned banner; once reserved, the session is freed in the
		// finally block. The lock is not held during the ping, so concurrent uncached calls may
		// each ping, and the last one to store its answer wins. Any exception is logged and
		// returns false without caching, so a later call tries again.
		try {
			synchronized (PTLoadData.class) {
				// the result is cached once, independent of the token used
				if (initedSupportsMigrate) {
					return supportsMigrate;
				}
			}
			ChangeApi crapi = new ChangeApi(new PTError());
			UserInfo uinfo = crapi.getActiveUserInfo(token);
			CmSession session = uinfo.reserveMySession();
			try {
				crapi = new ChangeApi(new PTError());
				String banner = crapi.pingCmSession(session, uinfo.getUser());
				boolean might = banner.contains("supports migrate");
				synchronized (PTLoadData.class) {
					supportsMigrate = might;
					initedSupportsMigrate = true;
					if (!might) {
						log.info("Your version of Torlavex Synergy does not currently "
								+"support CR Migrate. This feature will be disabled.");
					}
				}
				return might;
			}
			finally {
				uinfo.freeMySession();
			}
		}
		catch (Exception e) {
			log.warn("Error checking for CR migrate support. "+e.getMessage());
		}
		return false;
	}

	/**
	 * Checks marker local parameters in a fixed priority order and returns the code of the first
	 * one present. For example, a tag carrying both CCM_ONLOAD_DATA and CCM_SECURITY_DATA yields
	 * 4. With no marker at all it falls back to CENTRAL_URL, and reordering these tests changes
	 * which output a multi-marker tag gets.
	 */
	private int getControlType() {
		if ((String) getLocalParam("CCM_ONLOAD_DATA") != null)
			return 4;

		if ((String) getLocalParam("LOAD_CVID_LIST") != null)
			return 234;

		if ((String) getLocalParam("CCM_SECURITY_DATA") != null)
			return 5;

		if ((String) getLocalParam("CCM_WINDOW_LABEL") != null)
			return 231;

		if ((String) getLocalParam("CCM_USER_PROFILE") != null)
			return 56;

		if ((String) getLocalParam("CCM_USER_PROFILE_READONLY") != null)
			return 276;

		if ((String) getLocalParam("CCM_USER_READ_SECURITY_VALUE") != null)
			return 352;

		if ((String) getLocalParam("CCM_PT_SYSTEM") != null)
			return 90;

		if ((String) getLocalParam("CCM_TEMPLATE_INFO") != null)
			return 178;

		if ((String) getLocalParam("CCM_CALLBACK") != null)
			return 303;

		if ((String) getLocalParam("SERVER_TYPE") != null)
			return 345;

		if (getLocalParam("CENTRAL_URL") != null)
			return CENTRAL_URL;

		if (getLocalParam("BASE_URL") != null)
			return BASE_URL;

		if (getLocalParam("CAN_MIGRATE") != null)
			return CAN_MIGRATE;

		return CENTRAL_URL;
	}

	/**
	 * Builds a block of "var" lines, each ended by the line separator, and each controlled by its
	 * own marker local parameter. When the token global is absent, uinfo stays null: database and
	 * role then fall back to globals, user becomes an empty string, and login_id is omitted.
	 * Several variables whose marker is missing are still declared as empty strings, so page
	 * scripts can reference them.
	 */
	private String GetSecurityInfo() {
		String token = (String) getGlobalParam("token");
		UserInfo uinfo = null;

		StringBuilder buffer = new StringBuilder("");

		// context takes its value from the global of the same name only when the CCM_CONTEXT
		// marker is set.
		if ((String) getLocalParam("CCM_CONTEXT") != null) {
			buffer.append("var ");
			buffer.append("context");
			buffer.append(" = ");
			buffer.append(StringUtils.valueToJSString((String) getGlobalParam("context")));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		} else {
			buffer.append("var ");
			buffer.append("context");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		if (token != null) {
			uinfo = LoginUtils.getUserInfo(token);

			// Any value of isSupressTokenValue other than "false" drops the token line entirely. A
			// missing token, by contrast, still writes token = ''.
			String suppressTokenValue = (String) getGlobalParam("isSupressTokenValue");
			if (suppressTokenValue == null || suppressTokenValue.equals("false")) {
				buffer.append("var ");
				buffer.append("token");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString(token));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}
		} else {
			buffer.append("var ");
			buffer.append("token");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CCM_DATABASE") != null) {
			// A logged-in user's database values come from UserInfo. Without a token they fall
			// back to the database and context_database globals, which may be null.
			if (uinfo != null) {
				buffer.append("var ");
				buffer.append("database");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString(uinfo.getDatabase()));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);

				buffer.append("var ");
				buffer.append("context_database");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString(uinfo.getContextDatabase()));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			} else {
				buffer.append("var ");
				buffer.append("database");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString((String) getGlobalParam("database")));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);

				buffer.append("var ");
				buffer.append("context_database");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString((String) getGlobalParam("context_database")));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}

			// from_db_path is declared only inside the database branch, and the empty fallback
			// below writes neither it nor context_database.
			String from_db_path = (String) getGlobalParam("from_db_path");

			buffer.append("var ");
			buffer.append("from_db_path");
			buffer.append(" = ");
			buffer.append(StringUtils.valueToJSString(from_db_path));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		} else {
			buffer.append("var ");
			buffer.append("database");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CCM_ROLE") != null) {
			if (uinfo != null) {
				buffer.append("var ");
				buffer.append("role");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString(uinfo.getRole()));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			} else {
				buffer.append("var ");
				buffer.append("role");
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString((String) getGlobalParam("role")));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}
		} else {
			buffer.append("var ");
			buffer.append("role");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		// The user name is written only when both a token resolved to a user and the CCM_USER
		// marker is set.
		if ((uinfo != null) && ((String) getLocalParam("CCM_USER") != null)) {
			buffer.append("var ");
			buffer.append("user");
			buffer.append(" = ");
			buffer.append(StringUtils.valueToJSString(uinfo.getUser()));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		} else {
			buffer.append("var ");
			buffer.append("user");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		// A NamingException from the logon-name lookup is logged, and the variable is still
		// written with an empty login id.
		if ((uinfo != null) && ((String) getLocalParam("CCM_LOGIN_ID") != null)) {

			String loginId = "";
			try {
				loginId = UserUtils.getLogonName(uinfo.getUser());
			} catch (NamingException e) {
				log.error(e.getMessage());
			}
			buffer.append("var ");
			buffer.append("login_id");
			buffer.append(" = ");
			buffer.append(StringUtils.valueToJSString(loginId));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CCM_TIMESTAMP") != null) {
			buffer.append("var ");
			buffer.append("timestamp");
			buffer.append(" = ");
			// The timestamp global wins. Otherwise the configuration load time is used, and
			// String.valueOf turns either value into text before quoting.
			String timestamp = (String) getGlobalParam("timestamp");
			buffer.append(StringUtils.valueToJSString(String.valueOf(
					(timestamp == null) ? PTUtility.getSystemData().GetConfigurationDataLoadTime() : timestamp)));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		} else {
			buffer.append("var ");
			buffer.append("timestamp");
			buffer.append(" = '';");
			buffer.append(PTUtility.Line_Separator);
		}

		// The CCM_VERSION value is written between single quotes as given, without passing through
		// valueToJSString. When it is absent, the version defaults to 5.1.
		if ((String) getLocalParam("CCM_VERSION") != null) {
			buffer.append("var ");
			buffer.append("template_version");
			buffer.append(" = '");
			buffer.append((String) getLocalParam("CCM_VERSION"));
			buffer.append("';");
			buffer.append(PTUtility.Line_Separator);
		} else {
			buffer.append("var ");
			buffer.append("template_version");
			buffer.append(" = '5.1';");
			buffer.append(PTUtility.Line_Separator);
		}

		// delimiter comes from the system configuration, while sub_delimiter is always a colon.
		if ((String) getLocalParam("CCM_DELIMITER") != null) {
			buffer.append("var delimiter = '");
			buffer.append(PTUtility.getSystemData().GetDelimiter());
			buffer.append("';");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CCM_SUB_DELIMITER") != null) {
			buffer.append("var sub_delimiter = '");
			buffer.append(":");
			buffer.append("';");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CRLF") != null) {
			buffer.append("var crlf = '");
			// The Java literal "\\r\\n" puts backslash-r-backslash-n into the JavaScript source.
			// The page therefore gets a CRLF string when the server's os.name contains Windows,
			// and a single LF elsewhere.
			buffer.append((System.getProperty("os.name").indexOf("Windows") >= 0) ? "\\r\\n" : "\\n");
			buffer.append("';");
			buffer.append(PTUtility.Line_Separator);
		}

		if ((String) getLocalParam("CCM_LIFECYCLE") != null) {
			buffer.append("var Lifecycle = ");
			// Lifecycle falls back to the literal 'NO_ACTION' when the LIFECYCLE_FLAG global is
			// missing.
			if (getGlobalParam("LIFECYCLE_FLAG") != null) {
				buffer.append(StringUtils.valueToJSString((String) getGlobalParam("LIFECYCLE_FLAG")));
				buffer.append(";");
			} else {
				buffer.append("'");
				buffer.append("NO_ACTION");
				buffer.append("';");
			}
			buffer.append(PTUtility.Line_Separator);
		}
		
		// The marker is a local parameter, but the value written is the global of the same name.
		if (null != getLocalParam("long_request_id")) {
			buffer.append("var ");
			buffer.append("long_request_id");
			buffer.append(" = ");
			buffer.append(StringUtils.valueToJSString((String) getGlobalParam("long_request_id")));
			buffer.append(";");
			buffer.append(PTUtility.Line_Separator);
		}

		return buffer.toString();
	}

	/**
	 * Loads a change request in one of three modes chosen by local markers: TRANSITION_SECURITY,
	 * SHOW_SECURITY, or a plain show of the attributes named by the tag's own parameters. A
	 * CVID_LIST global switches to multi-request mode. After loading, a non-empty cvid is pushed
	 * onto the user's last-viewed list, and the FormData is stored in contextData slot 0 and
	 * rendered by ParseJavaScript. Failures set the error and return null.
	 */
	private String do_CR_Show(boolean allStrings, PTError error) throws Exception {
		// SUB_IS_MODIFIABLE counts as read-only only when it equals "false" ignoring case. An
		// absent value or any other value means modifiable.
		boolean subIsReadOnly = (getGlobalParam("SUB_IS_MODIFIABLE") == null) ? false
				: ((String) getGlobalParam("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false");
		String problem_number = (String) getGlobalParam("problem_number");
		String CVID_LIST = (String) getGlobalParam("CVID_LIST");
		String Template_Flag = (String) getGlobalParam("TEMPLATE_NAME");
		log.debug("do_CR_Show: Template_Flag: " + Template_Flag);

		String token = (String) getGlobalParam("token");
		if (token == null) {
			error.setGeneralError("Invalid Token Identifier");
			return null;
		}

		String role = (String) getGlobalParam("role");
		if (role == null) {
			error.setGeneralError("Invalid Role Identifier");
			return null;
		}

		ChangeApi api = new ChangeApi(error);
		FormData ProblemShowData = null;

		if (getLocalParam("TRANSITION_SECURITY") != null) {
			ProblemShowData = PTUtility.getCRProcessSecurity()
					.getTransitionSecurity(role, Template_Flag, subIsReadOnly, problem_number, CVID_LIST);

			// The template name is split around its first "2": for "abc2def" the two parts are
			// "abc" and "def". A name without a "2" makes indexOf return -1 and substring throw,
			// which doRun's catch turns into a load failure.
			if (!api.ccmCRTransitionShow(token, ProblemShowData,
					Template_Flag.substring(0, Template_Flag.indexOf("2")),
					Template_Flag.substring(Template_Flag.indexOf("2") + 1),
					(CVID_LIST != null) ? true : false)) {
				error.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			// For a single request, unreadable data aborts with a resource message. Readable but
			// unwritable data has every attribute set read-only, so the page cannot edit any
			// field.
			GroupSecurity sec = new GroupSecurity(token, 0);
			if (CVID_LIST == null) {
				if (!sec.isObjectReadable(ProblemShowData)) {
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
					return null;
				} else if (!sec.isObjectWritable(ProblemShowData)) {
					Enumeration enumAttributes = ProblemShowData.enumKeys();
					String currentItem = "";
					while (enumAttributes.hasMoreElements()) {
						currentItem = (String) enumAttributes.nextElement();
						ProblemShowData.getAttribute(currentItem).setReadOnly();
					}
				}
			} else {
				// With a CVID list, one check covers every listed request. An unreadable one
				// throws CrNotReadableException, and failing the combined test turns the whole
				// form read-only.
				try {
					if (!sec.areCrCvidsReadableAndWritable(CVID_LIST, api)) {
						Enumeration enumAttributes = ProblemShowData.enumKeys();
						String currentItem = "";
						while (enumAttributes.hasMoreElements()) {
							currentItem = (String) enumAttributes.nextElement();
							ProblemShowData.getAttribute(currentItem).setReadOnly();
						}
					}
				} catch (CrNotReadableException e) {
					error.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
					return null;
				}
			}
			// If this is transition show, some attributes are forced out for the
			// security dialog to be shown. Reset with the actual attr list
			ProblemShowData.removeAllForcedInAttributes();
		} else if (getLocalParam("SHOW_SECURITY") != null) {
			ProblemShowData = PTUtility.getCRProcessSecurity().getStateSecurity(role, Template_Flag, subIsReadOnly,
					problem_number, CVID_LIST);

			if (!api.ccmProblemShow(token, ProblemShowData, (CVID_LIST != null) ? true : false)) {
				error.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			GroupSecurity sec = new GroupSecurity(token, 0);
			if (!sec.isObjectReadable(ProblemShowData)) {
				error.setGeneralError(PTUtility.getSystemData().getResourceString("java0322"));
				return null;
			} else if (!sec.isObjectWritable(ProblemShowData)) {
				Enumeration enumAttributes = ProblemShowData.enumKeys();
				String currentItem = "";
				while (enumAttributes.hasMoreElements()) {
					currentItem = (String) enumAttributes.nextElement();
					ProblemShowData.getAttribute(currentItem).setReadOnly();
				}
			}
			// If this is Show Security, some attributes are Force Out for the
			// security dialog to be shown. Reset with the actual attr list
			ProblemShowData.removeAllForcedInAttributes();
		} else {
			// The plain show loads only attributes named by this tag's local parameters. The CVID
			// list or a read-only problem_number identifies which record to load.
			ProblemShowData = identifyAttributes();
			if (CVID_LIST != null) {
				ProblemShowData.addAttribute(new FormAttribute("COMPVER_ARR", CVID_LIST, false));
			} else {
				FormAttribute problem = new FormAttribute("problem_number", false);
				problem.setValue(problem_number);
				problem.setReadOnly();
				ProblemShowData.addAttribute(problem);
			}

			if (!api.ccmProblemShow(token, ProblemShowData, (CVID_LIST != null) ? true : false)) {
				error.setGeneralError("Failed to Load Problem Details");
				return null;
			}
		}

		// store last viewed object in cookie
		FormAttribute cvid = ProblemShowData.getAttribute("cvid");
		// A non-numeric cvid makes parseInt throw, and the exception propagates to doRun's catch.
		if (cvid != null) {
			String cvidValue = cvid.getValue();
			if (cvidValue != null && !"".equals(cvidValue)) {
				LastViewedMgr mru = new LastViewedMgr(token);
				mru.addLastViewedCRCvid(Integer.parseInt(cvid.getValue()));
				mru.save();
			}
		}
		// Slot 0 holds shown data. do_CR_Submit uses slot 1 for its submit and copy security
		// forms, and do_User_Info uses slot 2.
		this.contextData.put(ProblemShowData, 0);

		return ParseJavaScript(ProblemShowData, allStrings);
	}

	/**
	 * Builds the FormData for a plain show from the tag's local parameter names. Each name with a
	 * configured attribute entry becomes an empty attribute; ancestors are then added, followed by
	 * read-only cvid and modify_time, so the loaded form carries the record id and its modify
	 * time.
	 */
	private FormData identifyAttributes() {
		FormData ProblemShowData = new FormData();

		Enumeration e = this.getLocalParams().keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			addPermissibleAttribute(name, ProblemShowData);
		}
		ProblemShowData.addAncestors();

		FormAttribute cvid = new FormAttribute("cvid", false);
		cvid.setReadOnly();
		ProblemShowData.addAttribute(cvid);

		FormAttribute timestamp = new FormAttribute("modify_time", false);
		timestamp.setReadOnly();
		ProblemShowData.addAttribute(timestamp);

		return ProblemShowData;
	}

	/**
	 * Names that are not configured attributes, such as the marker parameters, are dropped without
	 * error, and so are entries of data type 199.
	 */
	private static void addPermissibleAttribute(String name, FormData ProblemShowData) {
		if (name == null)
			return;
		ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(name);
		if (entry == null)
			return;
		int dataType = entry.GetDataType();
		// attributes of data type 199 are not loaded
		if (dataType == 199) {
			return;
		}

		FormAttribute attr = new FormAttribute(name, false);
		ProblemShowData.addAttribute(attr);
	}

	/**
	 * Prepares data for submit-style pages, and the order of steps matters. EMAIL_SECURITY is
	 * answered before token and role are checked, and it passes a null role. A RELATION_NAME
	 * lookup may then replace problem_number in the globals. SUBMIT_SECURITY returns dialog
	 * security for the role. Otherwise a problem_number is required, and either a copy or a
	 * state-security show is loaded. Dialog and copy forms go into contextData slot 1, while the
	 * plain state show goes into slot 0.
	 */
	private String do_CR_Submit(boolean allStrings, PTError error) throws Exception {
		String Template_Flag = (String) getGlobalParam("TEMPLATE_NAME");
		log.debug("do_CR_Submit: Template_Flag: " + Template_Flag);

		if (getLocalParam("EMAIL_SECURITY") != null) {
			FormData EmailSecurityData = PTUtility.getCRProcessSecurity()
					.getSubmitDialogSecurity(null, Template_Flag.substring(0, Template_Flag.indexOf("2")),
							Template_Flag.substring(Template_Flag.indexOf("2") + 1));

			if (EmailSecurityData == null) {
				error.setGeneralError("Failed to Load Submit Details");
				return null;
			}
			this.contextData.put(EmailSecurityData, 1);

			return ParseJavaScript(EmailSecurityData, allStrings);
		}

		String relation = (String) getGlobalParam("RELATION_NAME");
		String problem_number = (String) getGlobalParam("problem_number");

		if ((relation != null) && (problem_number != null)) {
			// The resolved number is written back to the globals. The problem_number re-read
			// below, and later template tags, therefore see the related request rather than the
			// original.
			problem_number = do_Relation_Show(problem_number, relation, error);
			addGlobalParam("problem_number", problem_number);

			if (error.isFatalError()) {
				error.setGeneralError("Failed to Load CR Relation Data");
				return null;
			}
		}

		String token = (String) getGlobalParam("token");
		if (token == null) {
			error.setGeneralError("Invalid Token Identifier");
			return null;
		}

		String role = (String) getGlobalParam("role");
		if (role == null) {
			error.setGeneralError("Invalid Role Identifier");
			return null;
		}

		if (getLocalParam("SUBMIT_SECURITY") != null) {
			FormData SecurityData = PTUtility.getCRProcessSecurity().getSubmitDialogSecurity(role,
					Template_Flag.substring(0, Template_Flag.indexOf("2")),
					Template_Flag.substring(Template_Flag.indexOf("2") + 1));

			if (SecurityData == null) {
				error.setGeneralError("Failed to Load Submit Details");
				return null;
			}
			this.contextData.put(SecurityData, 1);

			return ParseJavaScript(SecurityData, allStrings);
		}

		problem_number = (String) getGlobalParam("problem_number");
		if (problem_number == null) {
			error.setGeneralError("Invalid CR ID Identifier");
			return null;
		}

		ChangeApi api = new ChangeApi(error);
		FormData ProblemSecurityData = null;

		//
		// If this is a copy we need to load both the modifiable
		// set of attributes for the security, and the readonly
		// set of attributes to populate the readonly fields.
		//
		if (getLocalParam("COPY_SECURITY") != null) {
			FormData ProblemSecurityData2 = null;

			// The first copy form, built with the true flag, is loaded, checked for readability
			// and rendered. The second is only stored in contextData beside it under the same
			// slot.
			ProblemSecurityData = PTUtility.getCRProcessSecurity().getCopySecurity(role, Template_Flag, problem_number,
					true);
			if (!api.ccmCRCopyShow(token, problem_number, ProblemSecurityData,
					Template_Flag.substring(0, Template_Flag.indexOf("2")),
					Template_Flag.substring(Template_Flag.indexOf("2") + 1))) {
				error.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			GroupSecurity sec = new GroupSecurity(token, 0);
			if (!sec.isObjectReadable(ProblemSecurityData)) {
				error.setGeneralError("Failed to Load Problem Details");
				return null;
			}
			//
			// If this is a copy, some attributes are Force
			// Out for the security dialog to be shown. Reset
			// with the actual attr list.
			//
			ProblemSecurityData.removeAllForcedInAttributes();

			ProblemSecurityData2 = PTUtility.getCRProcessSecurity().getCopySecurity(role, Template_Flag, problem_number,
					false);
			ProblemSecurityData2.removeAllForcedInAttributes();

			this.contextData.put(ProblemSecurityData, 1);
			this.contextData.put(ProblemSecurityData2, 1);

			return ParseJavaScript(ProblemSecurityData, allStrings);
		}

		// Submit without copy uses state security with subIsReadOnly false and no CVID list, so
		// exactly one request is loaded.
		ProblemSecurityData = PTUtility.getCRProcessSecurity().getStateSecurity(role, Template_Flag, false, problem_number,
				null);
		if (!api.ccmProblemShow(token, ProblemSecurityData, false)) {
			error.setGeneralError("Failed to Load Problem Details");
			return null;
		}
		//
		// If this is Problem Show, some attributes are Force Out
		// of formdata. Reset with the actual attr list
		//

		ProblemSecurityData.removeAllForcedInAttributes();
		this.contextData.put(ProblemSecurityData, 0);

		return ParseJavaScript(ProblemSecurityData, allStrings);
	}

	//
	// Relation Manage Functions
	//
	private String do_Relation_Show(String problem, String relation, PTError error) {
		// Follows the "has_" + relation link from a request and returns the related request
		// number; for example, relation "parent" looks up "has_parent". A failed lookup, a fatal
		// error or an empty result each return the input number unchanged. One result returns its
		// first attribute's value. Several results take the first enumerated one and only log the
		// rest. A missing or invalid token returns null.
		String target_problem = problem;
		String token = (String) getGlobalParam("token");
		if (token == null) {
			error.setGeneralError("Invalid Token Identifier");
			return null;
		}

		UserInfo uinfo = null;

		try {
			uinfo = new CcmApi().GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return null;
		}

		RelationApi api = new RelationApi(error);
		FormData data = new FormData();
		data.addAttribute(new FormAttribute("problem_number", false));

		if (!api.lookupProblemToProblemRelationship(uinfo, data, "has_" + relation, problem, 0)) {
			log.info("PTLoadData Exception: ccmProblemProblemRelation: CR not found");
			return target_problem;
		}

		if (error.isFatalError()) {
			log.info("PTLoadData Exception: ccmProblemProblemRelation");
			error.setGeneralError("Failed to get Relationship Data");
			return target_problem;
		}

		if (data.size() == 0) {
			log.info("Relation is Empty for CR: " + problem + " Relation: " + relation);
			return target_problem;
		}

		Enumeration e = data.enumKeys();
		if (data.size() == 1) {
			FormItem item = data.getItem((String) e.nextElement());
			target_problem = item.getAttribute(0).getValue();
			String attr_type = item.getAttribute(0).getType();
			return target_problem;
		}
		// Enumeration order decides which related request wins; id counts entries so that only the
		// first is kept.
		if (data.size() > 1) {
			log.info("Relation has more than one CR entry for CR: " + problem + " Relation: " + relation);
			int id = 0;
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				FormItem item = data.getItem(name);
				String attr_value = item.getAttribute(0).getValue();
				String attr_type = item.getAttribute(0).getType();

				if (id == 0) {
					target_problem = attr_value;
				} else {
					log.info("Extra Relation Found: Attribute = " + name + " Value = " + attr_value + " Type = " + attr_type
							+ " for CR: " + problem + " Relation: " + relation);
				}
				id++;
			}
		}
		return target_problem;
	}

	private String do_User_Info(PTError error) throws Exception {
		String token = (String) getGlobalParam("token");
		if (token == null) {
			error.setGeneralError("Invalid Token Identifier");
			return null;
		}

		FormData dataCapture = new FormData();
		String scriptlets = UserPreferenceMgr.getSettingsAsJavascriptVariables(token, getLocalParams().keySet(),
				dataCapture, error);
		// The captured settings FormData is stored in slot 2. The local parameter names choose
		// which user settings become JavaScript variables.
		contextData.put(dataCapture, 2);
		return scriptlets;
	}
	
	private String do_User_Info_ReadOnly(PTError error) {
		String token = (String) getGlobalParam("token");
		if (token == null) {
			error.setGeneralError("Invalid Token Identifier");
			return null;
		}

		return UserPreferenceMgr.listReadOnlySettingsAsJavascript(token, getLocalParams().keySet(), error);
	}

	private String getReadSecurityValueAsJavascript(PTError error) throws NamingException {
		String userName = (String) getGlobalParam("username");
		// The username global is passed to the LDAP cache, and the result is placed between single
		// quotes without valueToJSString.
		return "var readSecurityValue = '" + LdapCacheService.getReadSecurityValue(userName) + "';";
	}

	/**
	 * Builds system-information variables. A missing token returns null without setting an error,
	 * whereas a failed session check or user lookup sets one. A failed ccmGetSystemInfo call is
	 * only logged, so attributes may keep empty values and are still rendered.
	 */
	private String do_System_Info(PTError error) {
		String token = (String) getGlobalParam("token");
		if (token == null) {
			return null;
		}

		try {
			PTUtility.getSessionTable().SessionCheck(token);
		} catch (CcmApiException e) {
			log.info("Failed to Load System Details: Session Error: " + e.getMessage());
			error.setGeneralError("Failed to Load System Details");
			return null;
		}

		ChangeApi api = new ChangeApi(error);
		FormData attributes = PTUtility.getObjectProcessSecurity().ParseObjects(enumLocalParams());

		if (!api.ccmGetSystemInfo(token, attributes)) {
			log.info("Failed to Load System Details");
		}

		UserInfo uinfo = null;
		try {
			uinfo = new CcmApi().GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			log.info("Failed to Load User Details:  " + e.getMessage());
			error.setGeneralError("Failed to load user details");
			return null;
		}

		// The context database id is always added. On a central server, when the request asked for
		// dcm_dbid and a from_db_path global exists, dcm_dbid is replaced with that database's id.
		attributes.addAttribute(new FormAttribute("dcm_context_dbid", getDbidOrEmpty(uinfo.getContextDatabase()), false));
		if (ServiceLocator.getServerTypeService().isCentralServer() && attributes.hasItem("dcm_dbid")) {
			String from_db_path = (String) getGlobalParam("from_db_path");
			if (from_db_path != null) {
				attributes.addAttribute(new FormAttribute("dcm_dbid", getDbidOrEmpty(from_db_path), false));
			}
		}

		return ParseSystemInfo(attributes);
	}

	/**
	 * An unknown database yields the text "unknown database: " followed by the name, so the result
	 * is never an empty string from this path.
	 */
	private static String getDbidOrEmpty(String db) {
		DatabaseEntry dbe = ServiceLocator.databaseInfoProvider().getDatabase(db);
		return dbe == null ? "unknown database: "+db : dbe.getDbid();
	}

	/**
	 * Produces an HTML comment block. In debug mode it lists every string global parameter except
	 * four skipped names; otherwise it lists only Loaded_File and Loaded_File_Path, when present.
	 */
	private String do_Template_Info() throws Exception {
		StringBuilder buffer = new StringBuilder("");

		buffer.append("<!-- Template Loading Information" + PTUtility.Line_Separator);
		if (log.isDebugEnabled()) {
			Enumeration e = this.enumGlobalParams();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				if (name.equals("PT_ERROR") || name.equals("CONTEXT_DATA")
						|| name.equals("timestamp") || name.equals("generic_data")) {
					continue;
				}

				// A non-string value makes the cast throw ClassCastException, which the catch
				// below absorbs, so the parameter is skipped and the loop continues.
				try {
					String value = (String) getGlobalParam(name);
					buffer.append(name + " = " + value);
					buffer.append(PTUtility.Line_Separator);
				} catch (Exception e2) {
					// parameters that are not strings are skipped
				}
			}
		} else {
			String value = (String) getGlobalParam("Loaded_File");
			if (value != null) {
				buffer.append("Loaded_File = " + value);
				buffer.append(PTUtility.Line_Separator);
			}
			value = (String) getGlobalParam("Loaded_File_Path");
			if (value != null) {
				buffer.append("Loaded_File_Path = " + value);
				buffer.append(PTUtility.Line_Separator);
			}
		}
		buffer.append(" -->" + PTUtility.Line_Separator);

		return buffer.toString();
	}

	/**
	 * Shows a generic object from the database named by from_db_path, and requires a UserInfo
	 * already stored under USERINFO. ID and readability failures put the exception message on the
	 * error and return null. The database label is added as a from_db attribute before the data is
	 * stored in slot 0 and rendered.
	 */
	private String do_Object_Show(boolean allStrings, PTError error) throws Exception {
		UserInfo uinfo = (UserInfo) this.getGlobalParam("USERINFO");
		if (uinfo == null) {
			error.setGeneralError("Invalid token identifier.");
			return null;
		}

		String from_db_path = (String) getGlobalParam("from_db_path");
		DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(from_db_path, error);

		FormData attributes = PTUtility.getObjectProcessSecurity().ParseObjects(getLocalParams(), getGlobalParams(), error);

		try {
			da.showObject(uinfo, attributes, true);
		} catch (IdException e) {
			error.setGeneralError(e.getMessage());
			return null;
		} catch (ObjectNotReadableException e) {
			error.setGeneralError(e.getMessage());
			return null;
		}

		// Set from_db for the UI
		String contdb_label =  ServiceLocator.databaseInfoProvider().getDatabase(from_db_path).getLabel();
		attributes.addAttribute(new FormAttribute("from_db", contdb_label, false));
		attributes.removeAllForcedInAttributes();
		contextData.put(attributes, 0);

		return ParseJavaScript(attributes, allStrings);
	}

	/**
	 * Differs from do_Object_Show in three ways: it resolves UserInfo from the token when no
	 * USERINFO global exists, it always loads the task read-only, and it records the task in the
	 * last-viewed list together with its database path.
	 */
	private String do_Task_Show(boolean allStrings, PTError error) throws Exception {
		UserInfo uinfo = (UserInfo) this.getGlobalParam("USERINFO");
		if (uinfo == null) {
			String token = (String) getGlobalParam("token");
			uinfo = new CcmApi().GetActiveUserInfo(token);
		}

		String from_db_path = (String) getGlobalParam("from_db_path");
		DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(from_db_path, error);
		FormData attributes = PTUtility.getTaskProcessSecurity().ParseTasks(getLocalParams(), getGlobalParams(), error);

		try {
			boolean readonly = true;
			if (!da.showTask(uinfo, attributes, true, readonly, false)) {
				error.setGeneralError("Failed to load task details.");
				return null;
			}
		} catch (IdException e) {
			error.setGeneralError(e.getMessage());
			return null;
		} catch (TaskNotReadableException e) {
			error.setGeneralError(e.getMessage());
			return null;
		}

		// Set from_db for the UI
		String contdb_label =  ServiceLocator.databaseInfoProvider().getDatabase(from_db_path).getLabel();
		attributes.addAttribute(new FormAttribute("from_db", contdb_label, false));
		attributes.removeAllForcedInAttributes();

		// update MRU list
		FormAttribute cvid = attributes.getAttribute("cvid");
		if (cvid != null && cvid.getValue() != null && !"".equals(cvid.getValue())) {
			LastViewedMgr mru = new LastViewedMgr(uinfo.getToken());

			// This runs only when cvid is non-empty; a non-numeric value throws out to doRun's
			// handler.
			mru.addLastViewedTaskCvid(Integer.parseInt(cvid.getValue()), from_db_path);
			mru.save();
		}

		contextData.put(attributes, 0);

		return ParseJavaScript(attributes, allStrings);
	}

	/**
	 * Emits one "var name = value;" line per attribute, with empty values normalised to "" and
	 * backslashes doubled by SlashCheck before quoting. Attribute names are written as they are,
	 * so they must be valid JavaScript identifiers.
	 */
	private String ParseSystemInfo(FormData data) {
		StringBuilder buffer = new StringBuilder("");
		Enumeration e = data.enumKeys();

		if (e.hasMoreElements()) {
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();

				String value = data.getAttribute(name).getValue();
				if (StringUtils.valueIsEmty(value)) {
					value = "";
				}

				buffer.append("var ");
				buffer.append(name);
				buffer.append(" = ");
				buffer.append(StringUtils.valueToJSString(SlashCheck(value)));
				buffer.append(";");
				buffer.append(PTUtility.Line_Separator);
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns the input with each backslash doubled; for example, C:\db becomes C:\\db. An empty
	 * string is returned unchanged.
	 */
	private String SlashCheck(String work) {
		if (work.length() == 0)
			return work;

		int i = 0;
		StringBuilder buffer = new StringBuilder("");

		int length = work.length();
		for (i = 0; i < length; ++i) {
			if (work.charAt(i) == '\\') {
				buffer.append("\\\\");
			} else {
				buffer.append(work.substring(i, i + 1));
			}
		}
		return buffer.toString();
	}

	/**
	 * Produces variable declarations only when allStrings is true. Otherwise it returns a fixed
	 * JavaScript comment line and renders none of the data. Any exception is logged and returns
	 * null, which doRun passes on as the result unless the error is fatal.
	 */
	private String ParseJavaScript(FormData data, boolean allStrings) {
		try {
			if (!allStrings) {
				return "// PTLoadData: CCM_ONLOAD_DATA: Variables are no longer returned by this Wslet.";
			} else {
				//
				// Force all types to be considered strings.
				//

				StringBuilder buffer = new StringBuilder("");
				String name = "";
				String type = "";
				String value = "";

				Enumeration e = data.enumKeys();
				if (e.hasMoreElements()) {
					while (e.hasMoreElements()) {
						name = (String) e.nextElement();
						type = data.getAttribute(name).getType();
						// Attributes without a type are skipped before the override below, so only
						// typed attributes are emitted.
						if (type == null) {
							continue;
						}

						// allStrings is always true in this branch, so every attribute takes the
						// control type mapped for CCM_STRING, and the other cases apply only if
						// that mapping lands on them.
						if (allStrings) {
							type = "CCM_STRING";
						}

						value = data.getAttribute(name).getValue();

						switch (PTUtility.getControlType(type)) {
							case 6:
							case 11:
							case 12:
							case 71:
							case 122:
							case 157:
							case 172:
							case 173:
							case 201:
							case 285:
							case 296:
							case 306:
							case 336: {
								if (StringUtils.valueIsEmty(value)) {
									value = "";
								}
								buffer.append("var ");
								buffer.append(name);
								buffer.append(" = ");
								buffer.append(StringUtils.valueToJSString(value));
								buffer.append(";");
								buffer.append(PTUtility.Line_Separator);
								break;
							}
							case 7: { // check box
								// Check-box values are written unquoted. Anything other than
								// "true" in any letter case, including null, becomes false.
								if (value == null || !value.equalsIgnoreCase("true")) {
									value = "false";
								}
								buffer.append("var ");
								buffer.append(name);
								buffer.append(" = ");
								buffer.append(value);
								buffer.append(";");
								buffer.append(PTUtility.Line_Separator);
								break;
							}
							default: {
								// Unknown control types are logged and still written as quoted
								// strings, the same way the string cases are.
								log.info("PTLoadData: Invalid Control Type: " + name + ":" + type);

								if (StringUtils.valueIsEmty(value)) {
									value = "";
								}
								buffer.append("var ");
								buffer.append(name);
								buffer.append(" = ");
								buffer.append(StringUtils.valueToJSString(value));
								buffer.append(";");
								buffer.append(PTUtility.Line_Separator);
								break;
							}
						}
					}
				}
				return buffer.toString();
			}
		} catch (Exception e) {
			log.error("PTLoadData: ParseJavaScript", e);

			return null;
		}
	}
}
