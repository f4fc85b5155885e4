/*
 * Fires the configured change-request triggers for transitions, attribute edits, relation changes,
 * scheduled runs, subscriptions and system start-up. Each public entry point reads trigger
 * definition strings from the process security object and parses each one into a TriggerEntry.
 * Java and BSF entries get a typed event object; shell entries get a tag document written to a
 * temp file whose path is passed to the command. Synchronous runs append their error text to the
 * per-instance errMessages buffer, and outer catch blocks use that text as the exception message,
 * while asynchronous runs go to a shared static thread pool and are not awaited. The
 * post-transition and post-modify entry points fire general and subscription triggers in finally
 * blocks, so those still run when an earlier trigger in the try block throws.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.AttributeEvent;
import com.torlavex.cs.api.GeneralEvent;
import com.torlavex.cs.api.RelationEvent;
import com.torlavex.cs.api.ScheduledEvent;
import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.api.SubscriptionEvent;
import com.torlavex.cs.api.SubscriptionRelationEvent;
import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.api.TransitionEvent;
import com.torlavex.cs.api.TriggerEvent;
import com.torlavex.cs.api.TriggerEventContext;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.internal.api.AttributeConverter;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SubscriptionMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Its only instance state is errMessages, which nothing shown here ever clears. One instance
 * therefore gathers error text from every synchronous trigger it fires, and a later failure
 * reports earlier messages as well.
 */
public class Trigger {
	/** Logger for this class */
	static final Logger log = Logger.getLogger(Trigger.class);

	/**
	 * Written as the object type in every CR event and in every shell trigger document built here.
	 */
	public static final String CCM_PROBLEM = "CCM_PROBLEM";
	/**
	 * Every shell document field is written as TAG_LT + name + TAG_GT, the value, TAG_LTF + name +
	 * TAG_GT and a line separator, so a host field comes out as
	 * <trigger_host>value</trigger_host>. Values are appended exactly as their sources return
	 * them.
	 */
	public static final String TAG_LT = "<";
	public static final String TAG_LTF = "</";
	public static final String TAG_GT = ">";
	/**
	 * Root element that opens and closes each shell trigger document, right after the XML version
	 * header.
	 */
	public static final String TAG_TRIGGER = "trigger";
	public static final String TAG_TRIGGER_HOST = "trigger_host";
	public static final String TAG_TRIGGER_PORT = "trigger_port";
	public static final String TAG_TRIGGER_PROTOCOL = "trigger_protocol";
	public static final String TAG_SMTP_SERVER = "trigger_smtp_server";
	public static final String TAG_FROM_EMAIL_ADDR = "trigger_from_email_addr";
	/**
	 * Carries the firing user's token; the admin token tag below is written only when the system
	 * data enables admin access in triggers.
	 */
	public static final String TAG_TRIGGER_TOKEN = "trigger_token";
	public static final String TAG_TRIGGER_ADMIN_TOKEN = "trigger_admin_token";
	public static final String TAG_TRIGGER_ROLE = "trigger_role";
	public static final String TAG_TRIGGER_DATABASE = "trigger_database";
	public static final String TAG_TRIGGER_DATABASE_UID = "trigger_database_uid";
	public static final String TAG_TRIGGER_DCM_DELIMITER = "trigger_dcm_delimiter";
	public static final String TAG_TRIGGER_USER = "trigger_user";
	public static final String TAG_TRIGGER_ADMIN_USER = "trigger_admin_user";
	public static final String TAG_TRIGGER_PASSWORD = "trigger_password";
	public static final String TAG_TRIGGER_ATTRIBUTE = "trigger_attribute";
	public static final String TAG_TRIGGER_REQ_ATTRIBUTE = "trigger_requested_attribute";

	public static final String TAG_TRIGGER_ATTR_NAME = "trigger_attr_name";
	public static final String TAG_TRIGGER_ATTR_VALUE = "trigger_attr_value";
	public static final String TAG_TRIGGER_ATTR_TYPE = "trigger_attr_type";
	public static final String TAG_TRIGGER_OBJECT_ID = "trigger_object_id";
	public static final String TAG_TRIGGER_OBJECT_STATUS = "trigger_object_status";
	public static final String TAG_TRIGGER_OBJECT_TYPE = "trigger_object_type";
	public static final String TAG_TRIGGER_FROM_STATE = "trigger_from_state";
	public static final String TAG_TRIGGER_TO_STATE = "trigger_to_state";
	public static final String TAG_TRIGGER_FROM_OBJECT = "trigger_from_object";
	public static final String TAG_TRIGGER_TO_OBJECT = "trigger_to_object";
	public static final String TAG_TRIGGER_RELATION_TYPE = "trigger_relation_type";
	public static final String TAG_TRIGGER_RELATION_NAME = "trigger_relation_name";
	public static final String TAG_TRIGGER_RELATION_ACTION = "trigger_relation_action";
	/**
	 * Written only into the shell documents for subscription triggers, holding the converted
	 * recipient list.
	 */
	public static final String TAG_SUBSCRIBER_EMAIL_LIST = "trigger_subscriber_email_list";
	//********************************************************
	//** Convert the Integer value of the relation type to a readable String
	//********************************************************
	private String getRelationType(int relType) throws Exception {
		// Maps the relation codes 61 through 69 to their names. For example, 62 yields
		// CCM_PROBLEM_TASK and 67 yields CCM_OBJECT_PROBLEM. The empty starting value is never
		// returned, because every other code throws.
		String resultStr = "";

		switch (relType) {
		case 61:
			resultStr = "CCM_PROBLEM_PROBLEM";
			break;
		case 62:
			resultStr = "CCM_PROBLEM_TASK";
			break;
		case 63:
			resultStr = "CCM_PROBLEM_OBJECT";
			break;
		case 64:
			resultStr = "CCM_TASK_PROBLEM";
			break;
		case 65:
			resultStr = "CCM_TASK_TASK";
			break;
		case 66:
			resultStr = "CCM_TASK_OBJECT";
			break;
		case 67:
			resultStr = "CCM_OBJECT_PROBLEM";
			break;
		case 68:
			resultStr = "CCM_OBJECT_TASK";
			break;
		case 69:
			resultStr = "CCM_OBJECT_OBJECT";
			break;
		default:
			// A code outside 61 to 69 aborts the caller. relationTrigger passes the plain
			// Exception on, and RelationPostTrigger wraps it as a CcmApiException.
			throw new Exception("Unknown Relation Type");
		}

		return resultStr;
	}

	/** Error messages of synchronously fired triggers are collected here */
	private StringBuilder errMessages = null;

	/**
	 * Executor for executing async triggers.
	 * Create an executor with n threads, where n is 10 * number of core processors.
	 */
	private static final ExecutorService asyncExecutor = Executors.newFixedThreadPool(10 * Runtime.getRuntime().availableProcessors(), new NamedThreadFactory("async trigger"));

	/**
	 * Shared by all instances and used only by AttributeTrigger, which turns a form attribute into
	 * the typed Attribute carried by an AttributeEvent.
	 */
	private static final AttributeConverter attributeConverter = new AttributeConverter();

	//********************************************************
	//** Initialize the class
	//********************************************************
	public Trigger() {
		// Must be non-null before any trigger fires. The fire methods append to it, and the catch
		// blocks only test length() > 0 to choose between this text and a fixed message.
		errMessages = new StringBuilder("");
	}

	/**
	 * Fire the bsf trigger specified by the given entry.
	 */
	private void fireBsfTrigger(TriggerEntry entry, TriggerEvent event, boolean systemDir) throws TriggerException {
		if (log.isDebugEnabled()) {
			log.debug("Firing trigger: " + entry);
		}
		// systemDir picks the system directory instead of the triggers directory as the script
		// base. Scheduled and subscription triggers pass true. Transition, relation and general
		// triggers pass their isScriptDir flag, which for shell triggers selects the scripts
		// directory instead.
		FireBsfTrigger fireTrigger = new FireBsfTrigger(entry, systemDir ? PTUtility.getSystemDir() : PTUtility.getTriggersDir());
		// Add the script object to the bean
		fireTrigger.registerTriggerObject("event", event);
		// Scheduled events also expose the admin user to the script as "admin", next to "event".
		if ("scheduled".equals(event.getTriggerType())) {
			// Also include the admin user when this is a scheduled trigger.
			fireTrigger.registerTriggerObject("admin", event.getAdminUser());
		}

		// An async run leaves errMessages untouched, throws nothing here, and cannot stop a
		// transition. Any failure stays inside the pool thread.
		if (entry.isAsync()) {
			// Just execute the trigger and don't wait for it to finish.
			asyncExecutor.execute(fireTrigger);
		} else {
			fireTrigger.run();
			// Error text is appended before the exception check, so an outer handler that prefers
			// errMessages still sees this script's messages when the run failed.
			errMessages.append(fireTrigger.getErrorMessages());
			if (fireTrigger.getExceptionOccured()) {
				throw fireTrigger.getException();
			}
			// A script can stop a transition by marking the TransitionEvent. That mark is only
			// checked after a synchronous run, and it surfaces as
			// TriggerStoppedTransitionException so the caller can abort the transition.
			if (event instanceof TransitionEvent) {
				final TransitionEvent transitionEvent = (TransitionEvent) event;
				if (transitionEvent.isTransitionStopped()) {
					throw new TriggerStoppedTransitionException(transitionEvent.getStoppedTransitionMessage());
				}
			}
		}
	}

	/** Fire a (synchronous or asynchronous) trigger as defined by the given entry
	 *
	 * @param entry Trigger entry
	 * @param event Trigger event
	 * @throws TriggerException If something goes wrong.
	 */
	private void fireJavaTrigger(TriggerEntry entry, TriggerEvent event) throws TriggerException {
		if (log.isDebugEnabled()) {
			log.debug("Firing Java trigger: " + entry);
		}
		// The entry's Java arguments become the String[] handed to the trigger through
		// TriggerEventContext, together with the event, the change trigger API and a ScriptLogger.
		final List javaTriggerArgs = entry.getJavaArgs();
		// Create the trigger context and java class runner
		final TriggerEventContext triggerEventContext = new TriggerEventContext(
				(String[]) javaTriggerArgs.toArray(new String[javaTriggerArgs.size()]),
				event,
				ServiceLocator.changeTriggerApi(), new ScriptLogger());

		FireJavaTrigger fireTrigger = new FireJavaTrigger(entry.getJavaCmd(), triggerEventContext);
		// Checked right after construction and before the async branch, so an exception recorded
		// while building the runner is thrown even for an async entry.
		if (fireTrigger.getExceptionOccured()) {
			throw fireTrigger.getException();
		}

		if (entry.isAsync()) {
			// Just execute the trigger and don't wait for it to finish.
			asyncExecutor.execute(fireTrigger);
		} else {
			// Execute the trigger in sync mode.
			fireTrigger.run();
			// Same contract as the BSF path: messages are appended first, then a recorded
			// exception is rethrown, then a stopped transition is turned into
			// TriggerStoppedTransitionException.
			errMessages.append(fireTrigger.getErrorMessages());
			if (fireTrigger.getExceptionOccured()) {
				throw fireTrigger.getException();
			}
			if (event instanceof TransitionEvent) {
				final TransitionEvent transitionEvent = (TransitionEvent) event;
				if (transitionEvent.isTransitionStopped()) {
					throw new TriggerStoppedTransitionException(transitionEvent.getStoppedTransitionMessage());
				}
			}
		}
	}

	//********************************************************
	//** Fire a shell trigger, with its data written to a temp file
	//********************************************************
	private void fireTrigger(String user_name, TriggerEntry entry, String Info_Data, boolean isScriptDir)
			throws TriggerException {
		// Shell triggers receive their data only through this temp file; the command gets the file
		// path as its last argument.
		String Temp_File = "";

		if (PTUtility.getDebug()) {
			log.debug("Firing Trigger: " + entry.getShellCmd());
		}

		// An empty command is rejected before any temp file is created.
		if (entry.getShellCmd().length() == 0) {
			throw new TriggerException("Trigger definition is empty.");
		}

		// The file name comes from DbUtils.GetRandomFileName with the user name, placed under the
		// configured temp directory.
		Temp_File = PTUtility.getTempDir() + DbUtils.GetRandomFileName(user_name);

		// WriteFile reports failure by returning false rather than throwing, so the result is
		// converted to a TriggerException here.
		if (!PackageInstaller.WriteFile(Temp_File, Info_Data)) {
			throw new TriggerException("Could not write trigger file: " + Temp_File);
		}

		File tempFile = new File(Temp_File);
		// The file is checked again after writing, so a file that cannot be found fails before the
		// command is launched.
		if (!tempFile.exists()) {
			throw new TriggerException("Could not find trigger file: " + Temp_File);
		}

		// The path is quoted and appended. For example, the command perl systemInit.pl with a temp
		// file T runs as: perl systemInit.pl "T".
		final String cmd = entry.getShellCmd() + " \"" + Temp_File + "\"";

		// The working directory is the scripts directory when isScriptDir is true, otherwise the
		// triggers directory.
		File workDir = new File(isScriptDir
				? PTUtility.getScriptsDir()
				: PTUtility.getTriggersDir());

		// The runner receives the temp file along with the command and working directory.
		FireTrigger fireTrigger = new FireTrigger(cmd, workDir, tempFile);

		if (entry.isAsync()) {
			// Just execute the trigger and don't wait for it to finish.
			asyncExecutor.execute(fireTrigger);
		} else {
			// Execute the trigger in sync mode.
			fireTrigger.run();
			errMessages.append(fireTrigger.getErrorMessages());
			if (fireTrigger.getExceptionOccured()) {
				// Unlike the script paths, only the exception message is rethrown, wrapped in a
				// new TriggerException. There is no transition-stop check, because shell triggers
				// get no event object.
				throw new TriggerException(fireTrigger.getExceptionMessage());
			}
		}
	}

	//********************************************************
	//** Build the trigger string with the general trigger data
	//********************************************************
	private String generalTriggerData(UserInfo userInfo) {
		// Builds the header fields shared by every shell trigger document, in a fixed order: host,
		// port and protocol, the optional admin token and user, then the user's token, role,
		// database, database UID, DCM delimiter, user, sender address and SMTP server.
		StringBuilder triggerData = new StringBuilder("");

		//---------------------------------------------------------
		// Setup the General Trigger tags
		//---------------------------------------------------------
		triggerData.append(TAG_LT + TAG_TRIGGER_HOST + TAG_GT);
		triggerData.append(PTUtility.getServerName());
		triggerData.append(TAG_LTF + TAG_TRIGGER_HOST + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_PORT + TAG_GT);
		triggerData.append(Integer.toString(PTUtility.getServerPort()));
		triggerData.append(TAG_LTF + TAG_TRIGGER_PORT + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_PROTOCOL + TAG_GT);
		triggerData.append(PTUtility.getServerProtocol());
		triggerData.append(TAG_LTF + TAG_TRIGGER_PROTOCOL + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		// When this is enabled, each call activates the database admin for the user's database and
		// writes the resulting token. Building a document therefore has that activation as a side
		// effect.
		if (PTUtility.getSystemData().AdminInTriggers()) {
			//-- Activate the admin and pass its token to the trigger
			CcmApi ccmApiLocal = new CcmApi();
			triggerData.append(TAG_LT + TAG_TRIGGER_ADMIN_TOKEN + TAG_GT);
			triggerData.append(ccmApiLocal.activateDatabaseAdmin(userInfo.getDatabase()));
			triggerData.append(TAG_LTF + TAG_TRIGGER_ADMIN_TOKEN + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			//-- Pass the real admin user.
			triggerData.append(TAG_LT + TAG_TRIGGER_ADMIN_USER + TAG_GT);
			triggerData.append(ServiceLocator.getLocalAdminService().getDatabaseAdmin());
			triggerData.append(TAG_LTF + TAG_TRIGGER_ADMIN_USER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
		}

		triggerData.append(TAG_LT + TAG_TRIGGER_TOKEN + TAG_GT);
		triggerData.append(userInfo.getToken());
		triggerData.append(TAG_LTF + TAG_TRIGGER_TOKEN + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_ROLE + TAG_GT);
		triggerData.append(userInfo.getRole());
		triggerData.append(TAG_LTF + TAG_TRIGGER_ROLE + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_DATABASE + TAG_GT);
		triggerData.append(userInfo.getDatabase());
		triggerData.append(TAG_LTF + TAG_TRIGGER_DATABASE + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_DATABASE_UID + TAG_GT);
		triggerData.append(PTUtility.getSystemData().getDatabaseUID(userInfo.getDatabase()));
		triggerData.append(TAG_LTF + TAG_TRIGGER_DATABASE_UID + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_DCM_DELIMITER + TAG_GT);
		// The delimiter is looked up from the user's token, not from the database name.
		triggerData.append(DbUtils.GetDCMDelimiter(userInfo.getToken()));
		triggerData.append(TAG_LTF + TAG_TRIGGER_DCM_DELIMITER + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_TRIGGER_USER + TAG_GT);
		triggerData.append(userInfo.getUser());
		triggerData.append(TAG_LTF + TAG_TRIGGER_USER + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);


		triggerData.append(TAG_LT + TAG_FROM_EMAIL_ADDR + TAG_GT);
		triggerData.append(PTUtility.getSystemData().getFromEmailAddr());
		triggerData.append(TAG_LTF + TAG_FROM_EMAIL_ADDR + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		triggerData.append(TAG_LT + TAG_SMTP_SERVER + TAG_GT);
		triggerData.append(PTUtility.getSystemData().getSMTPServer());
		triggerData.append(TAG_LTF + TAG_SMTP_SERVER + TAG_GT);
		triggerData.append(PTUtility.Line_Separator);

		return triggerData.toString();
	}

	//********************************************************
	//** The pre transition trigger fires when the individual
	//** options have triggers associated with them.
	//********************************************************
	public void SubmitPreTrigger(String token, String fromState, String toState, FormData formData) throws TriggerException {

		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();

		// Transition triggers are keyed by joining the two states with "2". For example, fromState
		// "A" and toState "B" give the key "A2B".
		String fromToKey = fromState + "2" + toState;
		List triggerList = crProcSecurity.getPreTransitionTriggers(fromToKey);
		// The user is resolved once, before the loop. A lookup failure escapes as the unchecked
		// ChangeRuntimeException, not as a TriggerException.
		UserInfo userInfo = getActiveUser(token);
		for (Object aTriggerList : triggerList) {
			String trigger = (String) aTriggerList;
			TriggerEntry entry = TriggerEntry.parse(trigger);
			// An empty object ID is passed because a CR being submitted has no number yet.
			// transitionTrigger then leaves out the object ID tag and the additional attributes.
			// The first trigger that throws stops the rest of the loop.
			transitionTrigger(userInfo, entry, fromState, toState, "", formData, false);
		}
	}

	public void SubmitPostTrigger(String token, String fromState, String toState, String objectID, FormData formData) throws TriggerException {
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();

		// Attribute transition triggers run first and outside the try. If they throw, the general
		// triggers in the finally block do not run.
		if (crProcSecurity.hasAttrTransitionTriggers(formData.toAttrList())) {
			//Trigger for gt crstatus.attr is defined in Attribute attr or PostModifyOnly attr triggers in process
			GlobalPostModifyTrigger(token, objectID, formData);
		}

		try {
			if (crProcSecurity.hasPostTransitionTrigger(fromState, toState)) {
				//Trigger for the crstatus is defined
				String fromToKey = fromState + "2" + toState;
				List triggerList = crProcSecurity.getPostTransitionTriggers(fromToKey);
				//For each trigger, fire it
				UserInfo userInfo = getActiveUser(token);
				for (Object aTriggerList : triggerList) {
					String trigger = (String) aTriggerList;
					TriggerEntry entry = TriggerEntry.parse(trigger);
					transitionTrigger(userInfo, entry, fromState, toState, objectID, formData, false);
				}
			}
		} finally	{
			// Runs even when a post-transition trigger throws. Unlike TransitionPostTrigger, no
			// subscription trigger is fired here.
			if (crProcSecurity.getHasGlobalGeneralTrigger()) {
				//Whatever form attributes tied to general_trigger
				//should fire regardless if crstatus.attr is defined
				GeneralTrigger(token, objectID, formData);
			}
		}
	}


	//********************************************************
	//** The pre transition trigger fires when the individual
	//** options have triggers associated with them.
	//** If verifyOnly=true, the trigger is not fired unless
	//** the verify=true
	//********************************************************
	public void TransitionPreTrigger(String token, String fromState, String toState, String objectID, FormData formData, boolean verifyOnly) throws TriggerException {

		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();

		String fromToKey = fromState + "2" + toState;
		List triggerList = crProcSecurity.getPreTransitionTriggers(fromToKey);

		UserInfo userInfo = getActiveUser(token);
		for (Object aTriggerList : triggerList) {
			String trigger = (String) aTriggerList;
			TriggerEntry entry = TriggerEntry.parse(trigger);

			// With verifyOnly set, only entries flagged as verify are fired and all others are
			// skipped.
			if (verifyOnly && !entry.isVerify()) {
				// Only fire verify triggers
				continue;
			}
			transitionTrigger(userInfo, entry, fromState, toState, objectID, formData, false);

		}

	}

	//********************************************************
	//** The post transition trigger fires when the individual
	//** options have triggers associated with them.
	//********************************************************
	public void TransitionPostTrigger(String token, String fromState, String toState, String objectID, FormData formData)
			throws TriggerException {

		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();

		// Same ordering as SubmitPostTrigger: attribute triggers first, outside the try, so an
		// exception from them skips the finally block.
		if (crProcSecurity.hasAttrTransitionTriggers(formData.toAttrList())) {
			//Trigger for gt crstatus.attr is defined in Attribute attr or PostModifyOnly attr triggers in process
			GlobalPostModifyTrigger(token, objectID, formData);
		}

		try {
			if (crProcSecurity.hasPostTransitionTrigger(fromState, toState)) {
				//Trigger for the crstatus is defined
				String fromToKey = fromState + "2" + toState;
				List triggerList = crProcSecurity.getPostTransitionTriggers(fromToKey);
				//For each trigger, fire it
				UserInfo userInfo = getActiveUser(token);
				for (Object aTriggerList : triggerList) {
					String trigger = (String) aTriggerList;
					TriggerEntry entry = TriggerEntry.parse(trigger);


					transitionTrigger(userInfo, entry, fromState, toState, objectID, formData, false);
				}
			}
		} finally	{

			// General triggers fire before subscription triggers. If GeneralTrigger throws,
			// subscriptionTrigger is skipped, and an exception thrown in this finally block
			// replaces any exception from the try.
			if (crProcSecurity.getHasGlobalGeneralTrigger()) {
				//Whatever form attributes tied to general_trigger
				//should fire regardless if crstatus.attr is defined
				GeneralTrigger(token, objectID, formData);
			}

			if (crProcSecurity.getHasSubscriptionAttrs()) {
				subscriptionTrigger(token, objectID, formData);
			}
		}

	}

	/**
	 * Creates a fresh CcmApi for each lookup and converts its checked CcmApiException into an
	 * unchecked ChangeRuntimeException. Callers that catch Exception therefore still wrap it.
	 */
	private UserInfo getActiveUser(String token) {
		try {
			CcmApi ccmApiLocal = new CcmApi();
			return ccmApiLocal.GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			throw new ChangeRuntimeException(e.getMessage(), e);
		}
	}

	//********************************************************
	//** Submit an individual transition trigger.
	//** If the trigger entry is a BSF or Java trigger then it is
	//** fired with an event object, otherwise it is fired
	//** as a shell command.
	//********************************************************
	public void transitionTrigger(UserInfo userInfo, TriggerEntry entry, String fromState, String toState, String objectID, FormData formData, boolean isScriptDir) throws TriggerException {
		// Works on a copy, so removing _USER_DISPLAYNAME does not change the caller's FormData.
		FormData formDataMinusDisplayName = new FormData(formData);
		formDataMinusDisplayName.removeAttribute("_USER_DISPLAYNAME");

		if (entry.isBsf() || entry.isJava()) {
			// This is a bsf or java type trigger so we can make the mapping right here.
			UserInfo adminUserInfo = getAdminUserInfo(userInfo);
			Attribute[] triggerAttrs;
			String id;
			// Additional attributes are loaded only when an object ID exists. For a submit, the
			// event gets an empty ID and an empty attribute array.
			if (objectID != null && objectID.length() != 0) {
				triggerAttrs = getAdditionalTriggerAttributes(objectID, userInfo.getToken());
				id = objectID;
			} else {
				triggerAttrs = new Attribute[0];
				id = "";
			}
			final TransitionEvent transitionEvent = new TransitionEvent(new User(userInfo), new User(adminUserInfo), id, CCM_PROBLEM,
					fromState, toState, convertCrFormDataToAttributes(formDataMinusDisplayName),
					triggerAttrs
			);
			if (entry.isJava()) {
				fireJavaTrigger(entry, transitionEvent);
			} else {
				fireBsfTrigger(entry, transitionEvent, isScriptDir);
			}
		} else {
			// Shell document order: version header, root tag, common header, object type, from
			// state, to state, then the object ID and additional attributes if present, then the
			// form attributes, then the closing root tag.
			StringBuilder triggerData = new StringBuilder("");

			triggerData.append(XmlMgrBase.GetXMLVersion());
			triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(generalTriggerData(userInfo));

			triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
			triggerData.append(CCM_PROBLEM);
			triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			triggerData.append(TAG_LT + TAG_TRIGGER_FROM_STATE + TAG_GT);
			triggerData.append(fromState);
			triggerData.append(TAG_LTF + TAG_TRIGGER_FROM_STATE + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			triggerData.append(TAG_LT + TAG_TRIGGER_TO_STATE + TAG_GT);
			triggerData.append(toState);
			triggerData.append(TAG_LTF + TAG_TRIGGER_TO_STATE + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			if (objectID != null && objectID.length() != 0) {
				triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_ID + TAG_GT);
				triggerData.append(objectID);
				triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_ID + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);

				//Append additional trigger attributes if any
				triggerData.append(additionalTriggerAttributes(objectID, userInfo.getToken()));
			}

			// The form fields are written with toTriggerXml(false, false), while the additional
			// attributes use (true, true) through additionalTriggerAttributes.
			triggerData.append(formDataMinusDisplayName.toTriggerXml(false, false));

			triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			fireTrigger(userInfo.getUser(), entry, triggerData.toString(), isScriptDir);
		}
	}

	private UserInfo getAdminUserInfo(UserInfo userInfo) {
		try {
			// Activates the configured database admin for the user's database and context
			// database, with the role argument "Admin", and then resolves that admin's UserInfo
			// from the returned token.
			final String adminToken = new CcmApi().activateUserAndUpdate(
					ServiceLocator.getLocalAdminService().getDatabaseAdmin(),
					userInfo.getDatabase(),
					userInfo.getContextDatabase(),
					"Admin", false);

			return new CcmApi().GetActiveUserInfo(adminToken);
		} catch (Exception e) {
			// Any failure, including a checked CcmApiException, becomes a TokenException, which
			// callers see instead of a TriggerException.
			throw new TokenException(e.getMessage(), e);
		}
	}

	//********************************************************
	//** The post modify only trigger fires for the individual
	//** options have postmodifyonly triggers associated
	//** with them.
	//********************************************************
	public void PostModifyOnlyTrigger(String token, String objectID, FormData formDataWithDisplayNames) throws TriggerException {
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		// Works on a copy of the caller's form; the display-name attribute is removed before keys
		// are enumerated, so it never fires a trigger.
		FormData filteredForm = new FormData(formDataWithDisplayNames);

		try {
			filteredForm.removeAttribute("_USER_DISPLAYNAME");
			Enumeration keys = filteredForm.enumKeys();
			//For each of the key, fire post modify trigger if it is defined
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				try {
					// Both branches make the same call, so a key fires its attribute triggers once
					// even when it is both post-modify-only and a global modify trigger.
					if (crProcSecurity.isPostModifyOnlyTrigger(key)) {
						AttributeTrigger(token, objectID, filteredForm.getAttribute(key));
					} else if (crProcSecurity.isGlobalModifyTrigger(key)) {
						AttributeTrigger(token, objectID, filteredForm.getAttribute(key));
					}
				} catch (Exception e) {
					// Log the failure and continue with the next attribute
					log.warn("Post-modify trigger failed for "+objectID+"/"+key+". "+e.getMessage());
				}
			}

		} finally	{
			// Runs whatever happened above, checking getHasGeneralTrigger here rather than the
			// global flag used on transitions. The filtered copy is passed, so display names are
			// already gone.
			if (PTUtility.getCRProcessSecurity().getHasGeneralTrigger()) {
				GeneralTrigger(token, objectID, filteredForm );
			}
			if (PTUtility.getCRProcessSecurity().getHasSubscriptionAttrs()) {
				subscriptionTrigger(token, objectID, filteredForm );
			}
		}
	}

	private void GlobalPostModifyTrigger(String token, String objectID, FormData formDataWithDisplayNames)
			throws TriggerException {
		// Called only from the two post-transition entry points, for attributes that have
		// transition triggers defined.
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		FormData filteredForm = new FormData(formDataWithDisplayNames);

		try {
			filteredForm.removeAttribute("_USER_DISPLAYNAME");
			Enumeration keys = filteredForm.enumKeys();
			//For each of the key, fire post modify trigger if it is defined
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				try {
					if (crProcSecurity.isAttrTransitionTrigger(key)) {
						AttributeTrigger(token, objectID, filteredForm.getAttribute(key));
					}
				} catch (Exception e) {
					// Per-attribute failures are only logged at info level and never reach the
					// caller.
					log.info("Failed Post Modify Trigger: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			// Reached only when copying or enumerating the form fails. Gathered trigger text, when
			// present, is used as the message in place of the fixed one.
			if (errMessages.length() > 0) {
				throw new TriggerException(errMessages.toString(), e);
			}

			throw new TriggerException("Failed Attribute Modify Trigger", e);
		}
	}

	//********************************************************
	//** Attribute Trigger
	//********************************************************
	private void AttributeTrigger(String token, String objectID, FormAttribute fma) throws TriggerException {
		StringBuilder triggerData;
		CrProcess process = ServiceLocator.processService().getProcess();

		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();

		// The triggers for an attribute are looked up by its name and fired in list order; one
		// that throws stops the ones after it.
		Vector allAttrTransTriggers = crProcSecurity.getAttributePostModifyTriggers(fma.getName());
		int numTriggers = allAttrTransTriggers.size();

		UserInfo userInfo = getActiveUser(token);
		for (int i = 0; i < numTriggers; i++) {
			TriggerEntry entry = TriggerEntry.parse((String) allAttrTransTriggers.elementAt(i));
			if (entry.isBsf() || entry.isJava()) {
				// This is a bsf or java type trigger so we can make the mapping right here.
				UserInfo adminUserInfo = getAdminUserInfo(userInfo);
				// The attribute's definition in the current process supplies the type used to turn
				// the raw form value into a typed Attribute.
				final AttributeDefinition attrDef = process.getAttributeDef(fma.getName());
				final Attribute attr = attributeConverter.convertToAttribute(fma, attrDef.getType());
				// The event carries the object ID, the single changed attribute and the requested
				// additional attributes, loaded again for each script entry.
				final AttributeEvent attributeEvent = new AttributeEvent(new User(userInfo), new User(adminUserInfo), objectID, CCM_PROBLEM, attr,
						getAdditionalTriggerAttributes(objectID, token)
				);
				if (entry.isJava()) {
					fireJavaTrigger(entry, attributeEvent);
				} else {
					fireBsfTrigger(entry, attributeEvent, false);
				}

			} else {
				// In this shell document the changed attribute comes before the additional
				// attributes, the reverse of the transition document.
				triggerData = new StringBuilder("");

				triggerData.append(XmlMgrBase.GetXMLVersion());
				triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);
				triggerData.append(generalTriggerData(userInfo));
				triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
				triggerData.append(CCM_PROBLEM);
				triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);
				triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_ID + TAG_GT);
				triggerData.append(objectID);
				triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_ID + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);

				triggerData.append(fma.toTriggerXml(false, false));

				//Append additional trigger attributes if any
				triggerData.append( additionalTriggerAttributes(objectID, token) );

				triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);

				fireTrigger(userInfo.getUser(), entry, triggerData.toString(), false);
			}
		}
	}

	//********************************************************
	//** The relation trigger fires when the individual
	//** options have triggers associated with them.
	//********************************************************
	public void RelationPostTrigger(String token, int relType, String fromObject, String toObject, String relName, boolean isCreate)
			throws CcmApiException {

		// Either the create or the delete trigger list is read by relation name, and each entry is
		// fired through relationTrigger under the resolved user.
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		try {
			Vector relationList;
			if (isCreate) {
				relationList = crProcSecurity.getRelationCreateTriggers(relName);
			} else {
				relationList = crProcSecurity.getRelationDeleteTriggers(relName);
			}

			int numTriggers = relationList.size();

			UserInfo userInfo = getActiveUser(token);
			for (int i = 0; i < numTriggers; i++) {
				String trigger = (String) relationList.elementAt(i);
				relationTrigger(userInfo, trigger, relType, fromObject, toObject, relName, isCreate, false);
			}
		} catch (CcmApiException cae) {
			log.info("Failed on Trigger: " + cae.getMessage());
			throw cae;
		} catch (Exception e) {
			if (errMessages.length() > 0) {
				throw new CcmApiException(errMessages.toString());
			}

			throw new CcmApiException("Failed Create Relation Trigger", e);
		} finally {
			// Subscription notices run after every outcome of the relation triggers. Only a
			// CcmApiException from them escapes, replacing any exception already in flight; other
			// failures are logged and swallowed.
			try {
				// Call upon the subscription relation trigger
				if (PTUtility.getCRProcessSecurity().getHasSubscriptionAttrs()) {
					subscriptionRelationTrigger(token, relType, fromObject, toObject, relName, isCreate);
				}
			} catch (CcmApiException cae) {
				log.info("Failed on Subscription Trigger: " + cae.getMessage());
				throw cae;
			} catch (Exception e) {
				log.info("Failed Subscription Trigger: " + e.getMessage());
			}
		}
	}

	public void relationTrigger(UserInfo userInfo, String trigger, int relType, String fromObject, String toObject, String relName, boolean isCreate, boolean isScriptDir)
			throws CcmApiException, Exception {
		StringBuilder triggerData;
		// relType is resolved through getRelationType on both paths. An unknown code throws before
		// any trigger runs.
		TriggerEntry entry = TriggerEntry.parse(trigger);
		if (entry.isBsf() || entry.isJava()) {
			// This is a bsf or java type trigger so we can make the mapping right here.
			UserInfo adminUserInfo = getAdminUserInfo(userInfo);

			// The event carries the relation name, its resolved type name, both object IDs and
			// whether the relation was created or deleted.
			final RelationEvent relationEvent = new RelationEvent(new User(userInfo), new User(adminUserInfo), relName, getRelationType(relType),
					fromObject, toObject, isCreate
			);
			if (entry.isJava()) {
				fireJavaTrigger(entry, relationEvent);
			} else {
				fireBsfTrigger(entry, relationEvent, isScriptDir);
			}

		} else {

			triggerData = new StringBuilder("");

			triggerData.append(XmlMgrBase.GetXMLVersion());
			triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(generalTriggerData(userInfo));

			triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_TYPE + TAG_GT);
			triggerData.append(getRelationType(relType));
			triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_TYPE + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_NAME + TAG_GT);
			triggerData.append(relName);
			triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_NAME + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(TAG_LT + TAG_TRIGGER_FROM_OBJECT + TAG_GT);
			triggerData.append(fromObject);
			triggerData.append(TAG_LTF + TAG_TRIGGER_FROM_OBJECT + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(TAG_LT + TAG_TRIGGER_TO_OBJECT + TAG_GT);
			triggerData.append(toObject);
			triggerData.append(TAG_LTF + TAG_TRIGGER_TO_OBJECT + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_ACTION + TAG_GT);
			// A create writes CREATE_RELATION into the action tag; a delete writes
			// DELETE_RELATION.
			if (isCreate) {
				triggerData.append("CREATE_RELATION");
			} else {
				triggerData.append("DELETE_RELATION");
			}
			triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_ACTION + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			fireTrigger(userInfo.getUser(), entry, triggerData.toString(), isScriptDir);
		}
	}

	public void scheduledTrigger(String trigger, boolean isBsf) throws Exception {
		String adminToken;
		UserInfo adminInfo;
		CcmApi ccmApiLocal;
		// Scheduled triggers have no firing user; they run as the admin of the default database.
		String databaseName = PTUtility.getSystemData().GetDefaultDatabase();
		ccmApiLocal = new CcmApi();
		TriggerEntry entry = TriggerEntry.parse(trigger);
		try {
			adminToken = ccmApiLocal.activateDatabaseAdmin(databaseName);
			adminInfo = ccmApiLocal.GetActiveUserInfo(adminToken);
			// The license check runs before anything fires. A CcmApiException from it or from the
			// activation is logged and the run is skipped without an error reaching the caller.
			adminInfo.performLicenseCheck();
		} catch (CcmApiException cae) {
			log.error(cae.getMessage(), cae);
			return;
		}
		// The caller decides the trigger kind. The assert is only checked when assertions are
		// enabled, so otherwise a mismatched entry runs as BSF anyway.
		if (isBsf) {
			assert entry.isBsf();
			fireBsfTrigger(entry, new ScheduledEvent(new User(adminInfo)), true);
		} else {
			// The shell document holds only the common header, since a scheduled trigger has no
			// object; it runs with the scripts directory as working directory.
			StringBuilder triggerData = new StringBuilder("");
			triggerData.append(XmlMgrBase.GetXMLVersion());
			triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(generalTriggerData(adminInfo));
			triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			fireTrigger(adminInfo.getUser(), entry, triggerData.toString(), true);
		}
	}

	/**
	 * Fire all general triggers for the given CR.
	 */
	private void GeneralTrigger(String token, String objectID, FormData formDataWithDisplayNames) throws TriggerException {
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		FormData filteredForm = new FormData(formDataWithDisplayNames);

		try {

			// Every general trigger is fired with the same filtered form; the first failure stops
			// the rest.
			Vector generalTriggers = crProcSecurity.getGeneralTrigger();
			int numTriggers = generalTriggers.size();

			UserInfo userInfo = getActiveUser(token);
			// Both _USER_DISPLAYNAME and cvid are removed, so neither reaches a general trigger.
			filteredForm.removeAttribute("_USER_DISPLAYNAME");
			filteredForm.removeAttribute("cvid");
			for (int i = 0; i < numTriggers; i++) {
				String trigger = (String) generalTriggers.elementAt(i);
				generalTrigger(userInfo, trigger, objectID, filteredForm, false);
			}
		} catch (Exception e) {
			// Gathered trigger text is preferred over the exception's message, and it is inserted
			// into the localized generalTriggerFailedX resource string.
			String failureReason = errMessages.length() > 0 ? errMessages.toString() : e.getMessage();
			throw new TriggerException(
					PTUtility.getStringProvider().getResourceString("generalTriggerFailedX", failureReason),
					e);
		}
	}

	/**
	 * Specific method to fire a generic trigger
	 *
	 * @param userInfo    user context in which the trigger is fired
	 * @param trigger     The trigger to fire
	 * @param objectID    The CR number
	 * @param formData    formdata to put to trigger file
	 * @param isScriptDir Indicates whether trigger has to reside in triggers or scripts
	 * @throws CcmApiException for ccapi exceptions
	 * @throws Exception for runtime exceptions
	 */
	public void generalTrigger(UserInfo userInfo, String trigger, String objectID, FormData formData,
			boolean isScriptDir) throws CcmApiException, Exception {
		StringBuilder triggerData;
		TriggerEntry entry = TriggerEntry.parse(trigger);
		if (entry.isBsf() || entry.isJava()) {
			// Unlike getAdminUserInfo, this activates the admin only with the user's database, and
			// any failure leaves as the raw CcmApiException.
			CcmApi ccmApi = new CcmApi();
			String adminToken = ccmApi.activateDatabaseAdmin(userInfo.getDatabase());
			UserInfo adminInfo = ccmApi.GetActiveUserInfo(adminToken);

			final GeneralEvent generalEvent = new GeneralEvent(new User(userInfo), new User(adminInfo), objectID, CCM_PROBLEM,
					convertCrFormDataToAttributes(formData), getAdditionalTriggerAttributes(objectID, userInfo.getToken())
			);
			if (entry.isJava()) {
				fireJavaTrigger(entry, generalEvent);
			} else {
				fireBsfTrigger(entry, generalEvent, isScriptDir);
			}

		} else {
			// Shell order: common header, object type, object ID, form attributes, additional
			// attributes, closing tag. objectID is written even when empty.
			triggerData = new StringBuilder("");
			triggerData.append(XmlMgrBase.GetXMLVersion());
			triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);
			triggerData.append(generalTriggerData(userInfo));
			triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
			triggerData.append(CCM_PROBLEM);
			triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_ID + TAG_GT);
			triggerData.append(objectID);
			triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_ID + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			triggerData.append(formData.toTriggerXml(false, false));

			//Append additional trigger attributes if any
			triggerData.append( additionalTriggerAttributes(objectID, userInfo.getToken()) );

			triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
			triggerData.append(PTUtility.Line_Separator);

			fireTrigger(userInfo.getUser(), entry, triggerData.toString(), isScriptDir);
		}
	}

	//********************************************************
	//** Employ the use of trigger subscription trigger
	//********************************************************
	private void subscriptionTrigger(String token, String objectID, FormData formDataWithDisplayNames)
			throws TriggerException {

		// Sends subscription notices only when the change touched something besides subscription
		// and signature attributes; it loads the CR's subscriber lists and fires one async notice
		// per non-empty list.
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		FormData filteredForm = new FormData(formDataWithDisplayNames);

		try {

			Vector subscriptionAttrs = crProcSecurity.getSubscriptionAttrs();
			int numAttrs = subscriptionAttrs.size();

			// Acts as a flag: 0 means no real change has been seen yet, and 1 means notices should
			// go out.
			int fireTrigger = 0; // assume initially no valid attributes exist
			UserInfo userInfo = getActiveUser(token);
			filteredForm.removeAttribute("_USER_DISPLAYNAME");
			filteredForm.removeAttribute("cvid");
			FormData baseline = new FormData();
			PTError pte = new PTError();

			// Before continuing, study ALL attributes from the form data
			//  to see if there is at least 1 (one) that is valid (or modified)
			//  If so may proceed to firing the email trigger

			Enumeration keys = filteredForm.enumKeys();

			try {
				while (keys.hasMoreElements()) {
					String attrName = (String) keys.nextElement();
					// problem_number and modify_time never count as a change. Subscription and
					// signature attributes are removed from the copy so they do not appear in the
					// notice; any other attribute sets the flag.
					if (!attrName.equals("problem_number") && !attrName.equals("modify_time")) {
						ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attrName);
						if ("CCM_SUBSCRIPTION".equals(PTUtility.getControlType(entry.GetDataType()))) {
							//Only the subscription attribute should be deleted
							filteredForm.removeAttribute(entry.GetName());
						} else if ("CCM_E_SIGNATURE".equals(PTUtility.getControlType(entry.GetDataType()))) {
							//Only the signature attribute should be deleted
							filteredForm.removeAttribute(entry.GetName());
						} else {
							//We found at least one and that is enough to validate the desire intent
							fireTrigger = 1;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure during the scan counts as a change, so notices still go out.
				fireTrigger = 1;
			}

			// -- No attribute besides subscriptions and signatures was found
			if (fireTrigger == 0) {
				return;
			}

			// If we made it thus far, then there is at least one key to be studied further
			try {

				// -- Update blank FormData to include ALL subscription values
				for (int i = 0; i < numAttrs; i++) {
					// A blank FormData is filled with one empty attribute per subscription
					// attribute, plus problem_number set to objectID, so ccmProblemShow loads
					// exactly those values from the stored CR.
					baseline.addAttribute(new FormAttribute((String) subscriptionAttrs.elementAt(i), "", false, false));
				}

				if (!baseline.hasAttribute("problem_number")) {
					baseline.addAttribute(new FormAttribute("problem_number", objectID, false, false));
				} else {
					baseline.getAttribute("problem_number").setValue(objectID);
				}

				// -- Load the database attributes which hold subscription values into baseline
				ChangeApi changeApi = new ChangeApi(pte);
				// If the CR cannot be loaded, the method logs and returns without throwing, and no
				// notices are sent.
				if (!changeApi.ccmProblemShow(token, baseline, false)) {
					log.info("Subscription trigger failed to load CR details.");
					return;
				}

			} catch (Exception ex) {
				log.info("Subscription exception: failed to load CR details: " + ex.getMessage());
				return;
			}

			for (int i = 0; i < numAttrs; i++) {
				try {
					String allSubscribers = baseline.getAttribute((String) subscriptionAttrs.elementAt(i)).getValue();

					// An empty subscription value is skipped, so only lists actually stored on the
					// CR produce a notice.
					if (null == allSubscribers || "".equals(allSubscribers) || allSubscribers.length() <= 0) {
						continue;
					}

					SubscriptionMgr subscriptionMgr = new SubscriptionMgr(pte);
					subscriptionMgr.LoadSubscriptions(allSubscribers);
					// The recipients are worked out from the loaded subscriptions together with
					// the firing user's name; an empty result sends nothing for this attribute.
					List subscriberEmails = subscriptionMgr.getSubscriberEmailList(userInfo.getUser());
					if (subscriberEmails.isEmpty()) {
						continue;
					}
				 	// A system setting picks the path. The BSF path fires the fixed async
				 	// subscriptionTrigger.js from the system directory with an event for each
				 	// list; the shell path writes a document and runs the fixed async
				 	// subscriptionTrigger.pl command from the scripts directory.
				 	if (PTUtility.getSystemData().getRunSubscriptionTriggerWithBsf()) {
						CcmApi ccmApi = new CcmApi();
						UserInfo adminInfo = ccmApi.GetActiveUserInfo(ccmApi.activateDatabaseAdmin(userInfo.getDatabase()));
						final SubscriptionEvent subscriptionEvent = new SubscriptionEvent(
								new User(userInfo), new User(adminInfo),
								objectID, CCM_PROBLEM, subscriberEmails,
								convertCrFormDataToAttributes(filteredForm),
								getAdditionalTriggerAttributes(objectID, token));
						// use subscriptionTrigger.js
						fireBsfTrigger(TriggerEntry.forBsf(TriggerEntry.Prefix.ASYNC, "subscriptionTrigger.js"), subscriptionEvent, true);
					} else {
						// Fire subscription e-mail through the shell trigger
						StringBuilder triggerData = new StringBuilder("");

						// Trigger Data
						triggerData.append(XmlMgrBase.GetXMLVersion());
						triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
						triggerData.append(PTUtility.Line_Separator);
						triggerData.append(generalTriggerData(userInfo));

						triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
						triggerData.append(CCM_PROBLEM);
						triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_TYPE + TAG_GT);
						triggerData.append(PTUtility.Line_Separator);

						triggerData.append(TAG_LT + TAG_TRIGGER_OBJECT_ID + TAG_GT);
						triggerData.append(objectID);
						triggerData.append(TAG_LTF + TAG_TRIGGER_OBJECT_ID + TAG_GT);
						triggerData.append(PTUtility.Line_Separator);
						// The converted recipient list goes in before the filtered form fields and
						// the additional attributes.
						triggerData.append(TAG_LT + TAG_SUBSCRIBER_EMAIL_LIST + TAG_GT);
						triggerData.append(subscriptionMgr.convertSubscriberListToString(subscriberEmails));
						triggerData.append(TAG_LTF + TAG_SUBSCRIBER_EMAIL_LIST + TAG_GT);
						triggerData.append(PTUtility.Line_Separator);
						triggerData.append(filteredForm.toTriggerXml(false, false));
						//Append additional trigger attributes if any
						triggerData.append(additionalTriggerAttributes(objectID, token));

						// End Trigger
						triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
						triggerData.append(PTUtility.Line_Separator);

						TriggerEntry entry = TriggerEntry.forShell(TriggerEntry.Prefix.ASYNC, "ratlperl " + "subscriptionTrigger.pl");
						fireTrigger(userInfo.getUser(), entry, triggerData.toString(), true);
					}
				} catch (CcmApiException cae) {
					log.info("Failed on Trigger: " + cae.getMessage());
					throw cae;
				} catch (Exception e) {
					throw new CcmApiException("Failed to Execute Trigger: " + e.getMessage(), e);
				}
			}

		} catch (Exception e) {
			// Async notices never write to errMessages, so any text here comes from earlier
			// synchronous triggers on this instance.
			if (errMessages.length() > 0) {
				throw new TriggerException(errMessages.toString());
			}

			throw new TriggerException("Failed Subscription Trigger", e);
		}

	}

	//********************************************************
	//** The subscription relation trigger fires when the individual
	//** options have triggers associated with them.
	//********************************************************
	private void subscriptionRelationTrigger(String token, int relType, String fromObject, String toObject,
											 String relName, boolean isCreate) throws CcmApiException {

		// Sends relation subscription notices, loading subscriber lists from one or both related
		// CRs depending on the relation type.
		CrProcessSecurity crProcSecurity = PTUtility.getCRProcessSecurity();
		try {

			Vector subscriptionAttrs = crProcSecurity.getSubscriptionAttrs();
			int numAttrs = subscriptionAttrs.size();

			UserInfo userInfo = getActiveUser(token);
			FormData baseline = null;
			// Codes 65, 66, 68 and 69 return below without sending anything, because those
			// relation types get no subscription notice.
			PTError pte = new PTError();

			// No subscription e-mail for these relation types
			if (relType == 69) {  // CCM_OBJECT_OBJECT
				return;
			} else if (relType == 68) { // CCM_OBJECT_TASK
				return;
			} else if (relType == 66) { // CCM_TASK_OBJECT
				return;
			} else if (relType == 65) {  // CCM_TASK_TASK
				return;
			}

			// -- Determine how many times perform email trigger, and which pairs of objects are used

			int limit = 1;
			// limit is the number of passes and fromIsFirst picks whose CR is loaded on a single
			// pass. Code 61 gives two passes, first from then to, so both CRs' subscribers are
			// told. Codes 62 and 63 load the from object, while 64 and 67 load the to object.
			boolean fromIsFirst = false;

			if (relType == 61) {       // CCM_PROBLEM_PROBLEM
				limit = 2;
			} else {                      // CCM_TASK_PROBLEM or CCM_OBJECT_PROBLEM
				if ((relType == 63) || (relType == 62)) {
					fromIsFirst = true;   // CCM_PROBLEM_OBJECT or CCM_PROBLEM_TASK
				}
			}

			for (int fireTime = 0; fireTime < limit; fireTime++) {

				// A fresh form is built on each pass, so the second pass for code 61 never reuses
				// the first CR's values.
				FormData filteredForm = new FormData();
				String fcrId, tcrId;

				// -- Identify from/to values, in which order they'll be output in the e-mail

				if (limit == 2) {
					if (fireTime == 0) {   // source => destination
						fcrId = fromObject;
						tcrId = toObject;
					} else {                 // destination => source
						fcrId = toObject;
						tcrId = fromObject;
					}
				} else {   // limit == 1 = one of two combinations
					if (fromIsFirst) {    // source => destination
						fcrId = fromObject;
						tcrId = toObject;
					} else {                 // destination => source
						fcrId = toObject;
						tcrId = fromObject;
					}
				}

				try {
					// -- Update blank FormData to include ALL subscription values
					for (int i = 0; i < numAttrs; i++) {
						filteredForm.addAttribute(new FormAttribute((String) subscriptionAttrs.elementAt(i), "", false, false));
					}

					// -- Set the problem number of the CR to load
					if (!filteredForm.hasAttribute("problem_number")) {
						// The loaded CR is fcrId, so on each pass the subscribers of that CR are
						// the ones told about the relation.
						filteredForm.addAttribute(new FormAttribute("problem_number", fcrId, false, false));
					} else {
						filteredForm.getAttribute("problem_number").setValue(fcrId);
					}

					ChangeApi changeApi = new ChangeApi(pte);
					// A load failure is logged only in debug mode and the pass continues. Its
					// values stay blank, so the empty check below skips every attribute.
					if (!changeApi.ccmProblemShow(token, filteredForm, false)) {
						if (PTUtility.getDebug()) {
							log.info("Subscription trigger failed to load details: " + fcrId);
						}
					}

				} catch (Exception ex) {
					log.info("Subscription exception: failed to load CR details: " + ex.getMessage());
					log.error(ex);
				}

				for (int i = 0; i < numAttrs; i++) {
					try {
						// baseline is just the form loaded on this pass.
						baseline = filteredForm;
						String subscriberEmail = baseline.getAttribute((String) subscriptionAttrs.elementAt(i)).getValue();

						if (null == subscriberEmail || "".equals(subscriberEmail) || subscriberEmail.length() <= 0) {
							continue;
						}

						SubscriptionMgr subscriptionMgr = new SubscriptionMgr(pte);
						subscriptionMgr.LoadSubscriptions(subscriberEmail);
						List subscriberEmails = subscriptionMgr.getSubscriberEmailList(userInfo.getUser());

						if (subscriberEmails.isEmpty()) {
							continue;
						}

						// The BSF event takes the original fromObject and toObject, while the
						// shell document below writes fcrId and tcrId in pass order.
						if (PTUtility.getSystemData().getRunSubscriptionTriggerWithBsf()) {
							CcmApi ccmApi = new CcmApi();
							UserInfo adminInfo = ccmApi.GetActiveUserInfo(ccmApi.activateDatabaseAdmin(userInfo.getDatabase()));
							// use subscriptionRelationTrigger.js
							final SubscriptionRelationEvent subscriptionRelationEvent = new SubscriptionRelationEvent(new User(userInfo), new User(adminInfo),
									relName, getRelationType(relType),
									fromObject, toObject, isCreate,
									subscriberEmails);
							fireBsfTrigger(TriggerEntry.forBsf(TriggerEntry.Prefix.ASYNC, "subscriptionRelationTrigger.js"), subscriptionRelationEvent, true);
						} else {
							// Fire subscription e-mail through the shell trigger
							StringBuilder triggerData = new StringBuilder("");

							// Trigger Data
							triggerData.append(XmlMgrBase.GetXMLVersion());
							triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);
							triggerData.append(generalTriggerData(userInfo));

							triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_TYPE + TAG_GT);
							triggerData.append(getRelationType(relType));
							triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_TYPE + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_NAME + TAG_GT);
							triggerData.append(relName);
							triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_NAME + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							triggerData.append(TAG_LT + TAG_TRIGGER_FROM_OBJECT + TAG_GT);
							// For code 61, the second pass writes the to object as from and the
							// from object as to, so each CR's subscribers see their own CR first.
							triggerData.append(fcrId);
							triggerData.append(TAG_LTF + TAG_TRIGGER_FROM_OBJECT + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							triggerData.append(TAG_LT + TAG_TRIGGER_TO_OBJECT + TAG_GT);
							triggerData.append(tcrId);
							triggerData.append(TAG_LTF + TAG_TRIGGER_TO_OBJECT + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							triggerData.append(TAG_LT + TAG_TRIGGER_RELATION_ACTION + TAG_GT);
							if (isCreate) {
								triggerData.append("CREATE_RELATION");
							} else {
								triggerData.append("DELETE_RELATION");
							}
							triggerData.append(TAG_LTF + TAG_TRIGGER_RELATION_ACTION + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							triggerData.append(TAG_LT + TAG_SUBSCRIBER_EMAIL_LIST + TAG_GT);
							triggerData.append(subscriptionMgr.convertSubscriberListToString(subscriberEmails));
							triggerData.append(TAG_LTF + TAG_SUBSCRIBER_EMAIL_LIST + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);


							// End Trigger
							triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
							triggerData.append(PTUtility.Line_Separator);

							// Each notice is an async shell run of a fixed command with the
							// scripts directory as working directory.
							TriggerEntry entry = TriggerEntry.forShell(TriggerEntry.Prefix.ASYNC, "ratlperl subscriptionRelationTrigger.pl");
							fireTrigger(userInfo.getUser(), entry, triggerData.toString(), true);
						}
					} catch (CcmApiException cae) {
						log.info("Failed on Trigger: " + cae.getMessage());
						throw cae;
					} catch (Exception e) {
						throw new CcmApiException("Failed to Execute Trigger: " + e.getMessage(), e);
					}
				}
			}

		} catch (Exception e) {
			if (errMessages.length() > 0) {
				throw new CcmApiException(errMessages.toString());
			}

			throw new CcmApiException("Failed General Trigger", e);
		}

	}

	public void SystemInitTrigger(String token) throws CcmApiException {
		try {

			// A failed user lookup throws ChangeRuntimeException, which the outer catch below also
			// wraps.
			UserInfo userInfo = getActiveUser(token);

			try {
				StringBuilder triggerData = new StringBuilder("");
				triggerData.append(XmlMgrBase.GetXMLVersion());
				triggerData.append(TAG_LT + TAG_TRIGGER + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);
				triggerData.append(generalTriggerData(userInfo));
				triggerData.append(TAG_LTF + TAG_TRIGGER + TAG_GT);
				triggerData.append(PTUtility.Line_Separator);

				// call systemInit.pl

				TriggerEntry entry = TriggerEntry.forShell(TriggerEntry.Prefix.NONE, "perl " + "systemInit.pl");
				fireTrigger(userInfo.getUser(), entry, triggerData.toString(), true);

			} catch (Exception e) {
				throw new CcmApiException("Failed to Execute Trigger: " + e.getMessage(), e);
			}

		} catch (Exception e) {
			if (errMessages.length() > 0) {
				throw new CcmApiException(errMessages.toString(), e);
			}

			throw new CcmApiException("Failed System Init Trigger", e);
		}
	}

	/**
	 * Load the requested trigger attributes of the given CR
	 *
	 * @param objectID which objectID to act on
	 * @param token    which token to go with
	 * @return the loaded attributes, or empty form data if none are requested or loading failed
	 */
	public static FormData getAdditionalAttributes(String objectID, String token) {
		// Returns empty form data when no attributes are requested, and in that case does not
		// contact the CR store at all.
		Vector reqTrigAttrs = PTUtility.getCRProcessSecurity().getReqTriggerAttributes();
		if (reqTrigAttrs == null || reqTrigAttrs.size() == 0) {
			return new FormData();
		}

		FormData tempFormData = new FormData();
		// problemNumberRequested records whether problem_number was itself requested. If not, it is
		// added only to tell ccmProblemShow which CR to load, then removed. For example, a request
		// for "severity" returns severity alone.
		boolean problemNumberRequested = true;
		int numAttrs = reqTrigAttrs.size();
		for (int attrNum = 0; attrNum < numAttrs; ++attrNum) {
			tempFormData.addAttribute(new FormAttribute((String) reqTrigAttrs.get(attrNum), "", false, false));
		}

		if (!tempFormData.hasAttribute("problem_number")) {
			problemNumberRequested = false;
			tempFormData.addAttribute(new FormAttribute("problem_number", objectID, false, false));
		} else {
			// When problem_number was requested, its value is replaced by objectID, so the loaded
			// CR is always the given one.
			tempFormData.getAttribute("problem_number").setValue(objectID);
		}

		PTError pte = new PTError();
		ChangeApi changeApi = new ChangeApi(pte);
		// Static, so a failure here cannot reach errMessages. It is only logged, and callers get
		// empty data and add no attributes.
		if (!changeApi.ccmProblemShow(token, tempFormData, false)) {
			log.info("Additional trigger attributes failed to load CR details");
			return new FormData();
		}

		if (!problemNumberRequested) {
			tempFormData.removeAttribute("problem_number");
		}

		return tempFormData;
	}

	/**
	 * Provide the requested trigger attributes of the given CR as script attributes.
	 */
	private Attribute[] getAdditionalTriggerAttributes(String objectID, String token) {
		// Loads the requested attributes and turns them into script Attributes; the result is an
		// empty array when none are configured or the load fails.
		return convertCrFormDataToAttributes(getAdditionalAttributes(objectID, token));
	}

	private Attribute[] convertCrFormDataToAttributes(FormData formData) {
		final CrProcess process = ServiceLocator.processService().getProcess();
		//keyVals maps attribute name -> Attribute
		final Map keyVals = TypeConverter.convertCrFormDataToAttributes(formData,
				formData.getAttributeNameList(), process, false);
		// The array follows the key iteration order of the map returned by TypeConverter, not the
		// order of the form.
		final Set keys = keyVals.keySet();
		final ArrayList ar = new ArrayList();
		final Iterator k = keys.iterator();
		while (k.hasNext()) {
			final String key = (String) k.next();
			ar.add(keyVals.get(key));
		}
		// The typed toArray call returns an Attribute[] with one element per converted attribute.
		return (Attribute[]) ar.toArray(new Attribute[ar.size()]);
	}

	private String additionalTriggerAttributes(String objectID, String token) {
		// Writes the requested attributes for shell documents with toTriggerXml(true, true),
		// loading the CR again on each call.
		return getAdditionalAttributes(objectID, token).toTriggerXml(true, true);
	}

}
