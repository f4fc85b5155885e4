/*
 * Runs the object-changing actions that the action servlets dispatch. Each action method resolves
 * the session's user from the token parameter, picks its branch from the numeric action type that
 * PTUtility derives from ACTION_FLAG, and calls the change, transition, relation or attachment
 * services with form data built from the request. It then answers with a status page. Success and
 * error pages both fill a Hashtable of template data through putStatus and render it with
 * loadTemplate, so templates see the same ERROR_STATE, ACTION_STATUS_VALUE and session keys.
 * Asynchronous modifies run on their own threads and leave their summaries or failure messages in
 * two static maps keyed by long request id, which a later completion check removes.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.ObjectDownloadService;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.wslet.PTRemote;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Base of the action servlets (PTaction, PTExternalAction): carries out the CR, task and object
 * changes a form posts (modify, transition, submit and copy, delete, relations, attachments,
 * e-signatures) and builds the status pages that answer them.
 */
public class PTactionBase extends ServletBase {
    private static final Logger log = Logger.getLogger(PTactionBase.class);

    private static final long serialVersionUID = 1L;

    /** Results of the asynchronous modifies, by long request id, until the client collects them. */
    private static final Map<String, BulkModifySummary> asyncModifies = new ConcurrentHashMap<String, BulkModifySummary>();

    /** Messages of the asynchronous modifies that failed, by long request id, until the client collects them. */
    private static final Map<String, String> failedModifies = new ConcurrentHashMap<String, String>();

    /**
     * Status page for a failed action: ERROR_STATE and ACTION_STATUS_VALUE with the session values,
     * in the template TEMPLATE_FLAG names (BlockStatus when none). Falls back to a plain failure page
     * when the template cannot be loaded.
     */
    protected String LoadStatusErrorTemplate(String errorState, String templateFlag, String role, String token,
            String database, PTError error, String actionStatusValue) {
        // A Hashtable rejects null values, so optional session values go in through putIfSet, and
        // putStatus turns a null message into the empty string.
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        putStatus(data, errorState, actionStatusValue);
        data.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
        putIfSet(data, "role", role);
        putIfSet(data, "token", token);
        putIfSet(data, "database", database);
        // The error is cleared before the template loads, so any error left afterwards comes from
        // the template load alone; the failure text already sits in ERROR_STATE.
        error.ClearError();
        String page = loadTemplate(data, PTUtility.getSystemData().getTemplateFile(
                templateFlag == null ? "BlockStatus" : templateFlag, role), error);
        // When no page could be loaded, PTFailed builds the plain failure answer from the same
        // error text.
        return page == null ? PTFailed(errorState) : page;
    }

    /** Status page of the external servlet; the role and token are unknown there. */
    protected String LoadRemoteErrorTemplate(String errorState, String templateFlag, PTError error) {
        // With a null role the template file is looked up without a role, and the status value
        // passed is always false.
        return LoadStatusErrorTemplate(errorState, templateFlag == null ? "RemoteStatus" : templateFlag, null, null,
                null, error, "false");
    }

    protected static String loadStatusSuccessTemplate(String message, String templateFlag, String token,
            PTError error, String callback, Hashtable extraData) {
        try {
            // Delegates to the UserInfo overload below once the token resolves.
            return loadStatusSuccessTemplate(message, templateFlag, new CcmApi().GetActiveUserInfo(token), error,
                    callback, extraData);
        } catch (CcmApiException e) {
            // A token that does not resolve gives a null page with the exception's message in the
            // error, logged only at info level.
            log.info("loadStatusSuccessTemplate: " + e.getMessage());
            error.setGeneralError(e.getMessage());
            return null;
        }
    }

    /**
     * Status page for a successful action: the message as ERROR_STATE with ACTION_STATUS_VALUE true,
     * the user's session values, the callback the page calls (CCM_CALLBACK) and any extra data.
     */
    protected static String loadStatusSuccessTemplate(String message, String templateFlag, UserInfo ui,
            PTError error, String callback, Hashtable extraData) {
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        // Extra data goes in first, so the status and session entries below overwrite any extra
        // entry of the same name; for example an extra role entry is replaced by the user's role.
        if (extraData != null) {
            data.putAll(extraData);
        }
        putStatus(data, message, "true");
        data.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
        data.put("role", ui.getRole());
        data.put("token", ui.getToken());
        data.put("user", ui.getUser());
        data.put("database", ui.getDatabase());
        // The callback is optional and is added only when the request gave one.
        putIfSet(data, "CCM_CALLBACK", callback);
        return loadTemplate(data, PTUtility.getSystemData().getTemplateFile(
                templateFlag == null ? "BlockStatus" : templateFlag, ui.getRole()), error);
    }

    /**
     * The status message and flag of a status page; the message also goes into the page's context
     * data, where the template's PTText wslet (CCM_STRING=ERROR_STATE) reads it.
     */
    static void putStatus(Hashtable<Object, Object> data, String message, String actionStatusValue) {
        data.put("ERROR_STATE", message == null ? "" : message);
        data.put("ACTION_STATUS_VALUE", actionStatusValue);
        FormData context = new FormData();
        context.addAttribute(ChangeApi.generic("ERROR_STATE", message == null ? "" : message)); // not an attribute of the configuration
        data.put("EXTERNAL_CONTEXT_DATA", context);
    }

    private static void putIfSet(Hashtable<Object, Object> data, String key, String value) {
        if (value != null) {
            data.put(key, value);
        }
    }

    private static String message(String key, Object arg) {
        // Formats a localized resource string with one argument, such as the CR, task or object
        // number the message names.
        return PTUtility.getSystemData().getResourceString(key, arg);
    }

    private static String success(RequestParameters params, UserInfo ui, String message, PTError error) {
        // Every success page of the actions below uses the request's TEMPLATE_FLAG and
        // CCM_CALLBACK with no extra data.
        return loadStatusSuccessTemplate(message, params.getParameter("TEMPLATE_FLAG"), ui, error,
                params.getParameter("CCM_CALLBACK"), null);
    }

    private static UserInfo activeUser(RequestParameters params) throws CcmApiException {
        return new CcmApi().GetActiveUserInfo(params.getParameter("token"));
    }

    /** The request parameters that are attributes of the CR process, except those left out. */
    static FormData crFormData(RequestParameters params, String... leaveOut) {
        // The process is fetched once per call, and each request parameter is checked against its
        // attribute definitions.
        CrProcess process = ServiceLocator.processService().getProcess();
        FormData fd = new FormData();
        outer:
        for (Enumeration<String> e = params.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            // The labeled continue moves on to the next parameter as soon as its name matches one
            // in leaveOut, which callers use to keep key parameters such as problem_number out of
            // the attributes they write.
            for (String skip : leaveOut) {
                if (skip.equals(name)) {
                    continue outer;
                }
            }
            try {
                // Only the exception matters: getAttributeDef throws ProcessException for a name
                // the process does not define; for example, with parameters token, severity and
                // problem_number and problem_number left out, only severity is kept if it is the
                // only one the process defines.
                process.getAttributeDef(name);
            } catch (ProcessException x) { // not an attribute of the process: a session or form parameter
                continue;
            }
            fd.addAttribute(new FormAttribute(name, params.getParameter(name), true));
        }
        return fd;
    }

    /** The request parameters that name configured object attributes, except cvid. */
    private static List<String[]> objectAttributes(RequestParameters params) {
        List<String[]> attrs = new ArrayList<String[]>();
        for (Enumeration<String> e = params.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            // cvid names the object to change, so it stays out of the attributes even when an
            // attribute entry of that name exists; the list keeps the order of the parameter
            // enumeration.
            if (!name.equals("cvid") && PTUtility.getSystemData().GetAttributeEntry(name) != null) {
                attrs.add(new String[] { name, params.getParameter(name) });
            }
        }
        return attrs;
    }

    private static String[] column(List<String[]> attrs, int i) {
        String[] values = new String[attrs.size()];
        for (int k = 0; k < values.length; k++) {
            // Takes one column of the pairs: index 0 gives the names and 1 the values, in the same
            // order, so [[status, working], [comment, text]] gives {status, comment} and {working,
            // text} as parallel arrays.
            values[k] = attrs.get(k)[i];
        }
        return values;
    }

    /** Tells whether the CR (default), task (41) or object (42) the action names exists. */
    protected boolean DoesObjectExist(String token, int action, String objectId, PTError error) {
        ChangeApi api = new ChangeApi(error);
        // Every action type other than 41 or 42 falls through to the CR check.
        switch (action) {
            case 41:
                return api.ccmTaskExists(token, objectId);
            case 42:
                return api.ccmObjectExists(token, objectId);
            default:
                return api.ccmProblemExists(token, objectId);
        }
    }

    /** Modifies the CR (modify_problem), task (modify_task) or object (modify_object) of the form. */
    protected String ModifyAction(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        switch (PTUtility.getActionType(params.getParameter("ACTION_FLAG"))) {
            // This branch reads task_number and writes through the task process security; a null
            // form data from getModifySecurity stops the action with a null answer.
            case 60: {
                String task = params.getRequiredParameter("task_number");
                FormData fd = PTUtility.getTaskProcessSecurity().getModifySecurity(params, error);
                if (fd == null) {
                    return null;
                }
                ServiceLocator.commonApi().setTaskAttributes(ui, task, fd);
                return success(params, ui, message("taskModified", task), error);
            }
            case 102: {
                String cvid = params.getRequiredParameter("cvid");
                List<String[]> attrs = objectAttributes(params);
                // cvid must be a decimal integer or Integer.parseInt throws NumberFormatException
                // to the caller; names and values are passed as the two parallel arrays built by
                // column.
                new ChangeApi(error).ccmObjectModifyAttrs(ui.getToken(), new CV[] { new CV(Integer.parseInt(cvid)) },
                        column(attrs, 0), column(attrs, 1));
                // The object call reports failure only through the error, so the error is checked
                // before the success page is built.
                return error.isFatalError() ? null : success(params, ui, message("objectModified", cvid), error);
            }
            default: {
                String cr = params.getRequiredParameter("problem_number");
                // problem_number names the CR and is left out so that it is not written as one of
                // its attributes.
                ServiceLocator.commonApi().setAttributes(ui, cr, crFormData(params, "problem_number"));
                return success(params, ui, message("crModified", cr), error);
            }
        }
    }

    /**
     * Starts the modify of the CRs in problem_number in its own thread and answers with the page that
     * polls for it (bulk_modify_check) under a long request id.
     */
    protected String ModifyActionAsync(RequestParameters params, PTError error) throws CcmApiException {
        final UserInfo ui = activeUser(params);
        // No names are left out here, and problem_number, not being a process attribute, is added
        // by hand below.
        final FormData fd = crFormData(params);
        String crs = params.getParameter("problem_number"); // no process attribute, so crFormData passes it over
        if (crs != null) {
            // The whole parameter goes in as one value, so a list of CRs stays in the form the
            // client posted it.
            fd.addAttribute(new FormAttribute("problem_number", crs, true));
        }
        // The long request is registered before the thread starts, so a completion check that
        // arrives at once finds it active rather than unknown.
        final LongRequest request = RequestTracker.instance().beginRequest(ui, "<bulk modify>");
        final String id = request.getId();
        // ui, fd, request and id are final so that the worker can use them, and the worker has its
        // own PTError, so errors it records never reach the request's error.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    // The summary is stored before the finally block ends the request, so once the
                    // request is no longer active its summary or failure message is already in a
                    // map.
                    asyncModifies.put(id, new ChangeApi(new PTError()).ccmModifyProblem(ui.getToken(), fd));
                } catch (java.io.IOException e) {
                    log.error("Bulk modify " + id + " failed.", e);
                    failedModifies.put(id, e.getMessage() == null ? e.toString() : e.getMessage());
                } finally {
                    // Ends the request on every exit of the worker, so a completion check never
                    // waits on a request the worker has left.
                    RequestTracker.instance().endRequest(request);
                }
            }
        }, "Bulk Modify (" + id + ")");
        worker.start();
        Hashtable<Object, Object> extra = new Hashtable<Object, Object>();
        // The id goes to the page so that it can poll handleBulkModifyCompletionCheck with
        // long_request_id.
        extra.put("long_request_id", id);
        return loadStatusSuccessTemplate(message("bulkModifyStarted", id), params.getParameter("TEMPLATE_FLAG"), ui,
                error, params.getParameter("CCM_CALLBACK"), extra);
    }

    /** Answers whether the asynchronous modify of long_request_id is done, with its summary once it is. */
    protected String handleBulkModifyCompletionCheck(RequestParameters params, PTError error) throws CcmApiException {
        UserInfo ui = activeUser(params);
        String id = params.getParameter("long_request_id");
        Hashtable<Object, Object> extra = new Hashtable<Object, Object>();
        putIfSet(extra, "long_request_id", id);
        // remove hands each summary out only once; a later check for the same id finds nothing
        // and, since the request has ended, reports it as unknown.
        BulkModifySummary summary = id == null ? null : asyncModifies.remove(id);
        if (summary == null) {
            // A null id counts as finished and ends with the bulkModifyUnknown exception.
            if (id == null || RequestTracker.instance().getActiveRequest(id) == null) {
                // The worker may store its summary and end the request between the first remove
                // and the activity check; looking again here catches that case instead of
                // reporting it unknown.
                summary = id == null ? null : asyncModifies.remove(id); // stored before the request ended
                String failure = id == null ? null : failedModifies.remove(id);
                // A stored failure is raised as a CcmApiException carrying the worker's message,
                // and removing it means it is reported only once.
                if (failure != null) {
                    throw new CcmApiException(failure);
                }
                if (summary == null) {
                    throw new CcmApiException(message("bulkModifyUnknown", id));
                }
            } else {
                // While the modify runs, the page gets BULK_MODIFY_DONE false and the id so it can
                // check again.
                extra.put("BULK_MODIFY_DONE", "false");
                return loadStatusSuccessTemplate(message("bulkModifyRunning", id), params.getParameter("TEMPLATE_FLAG"),
                        ui, error, params.getParameter("CCM_CALLBACK"), extra);
            }
        }
        extra.put("BULK_MODIFY_DONE", "true");
        // The summary object itself goes into the template data for the page to read.
        extra.put("BULK_MODIFY_SUMMARY", summary);
        return loadStatusSuccessTemplate(message("bulkModifyDone", id), params.getParameter("TEMPLATE_FLAG"), ui,
                error, params.getParameter("CCM_CALLBACK"), extra);
    }

    /**
     * Moves the CR (transition_problem) to the state in crstatus, or the task (transition_task) or
     * object (transition_object) to the state in status.
     */
    protected String TransitionAction(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        switch (PTUtility.getActionType(params.getParameter("ACTION_FLAG"))) {
            case 59: {
                String task = params.getRequiredParameter("task_number");
                // This branch reads task_number and the target status, and a null form data from
                // getTransitionSecurity stops the action with a null answer.
                FormData fd = PTUtility.getTaskProcessSecurity().getTransitionSecurity(params, error);
                if (fd == null) {
                    return null;
                }
                ServiceLocator.commonApi().transitionTask(ui, task, params.getRequiredParameter("status"), fd);
                return success(params, ui, message("taskTransitioned", task), error);
            }
            case 103: {
                String cvid = params.getRequiredParameter("cvid");
                new ChangeApi(error).ccmObjectModifyAttrs(ui.getToken(), new CV[] { new CV(Integer.parseInt(cvid)) },
                        new String[] { "status" }, new String[] { params.getRequiredParameter("status") });
                return error.isFatalError() ? null : success(params, ui, message("objectTransitioned", cvid), error);
            }
            default: {
                String cvids = params.getParameter("CVID_LIST");
                if (cvids != null && cvids.length() > 0) { // problem_show_form's batch: bulkTransition expects COMPVER_ARR
                    // The batch leaves out problem_number and crstatus; CVID_LIST is passed both
                    // as the cvids argument and as the COMPVER_ARR attribute, and the service's
                    // answer becomes the success message.
                    FormData fd = crFormData(params, "problem_number", "crstatus");
                    fd.addAttribute(new FormAttribute("COMPVER_ARR", cvids, true));
                    try {
                        return success(params, ui, ServiceLocator.transitionService().bulkTransition(ui, cvids,
                                params.getRequiredParameter("crstatus"), fd, ServiceLocator.processService().getProcess()), error);
                    } catch (ModifyException e) { // the batch is refused as a whole
                        error.setGeneralError(e.getMessage());
                        return null;
                    }
                }
                String cr = params.getRequiredParameter("problem_number");
                // The transition service's answer becomes the page's message; its exceptions
                // propagate to the caller.
                String answer = ServiceLocator.transitionService().transition(ui, cr,
                        params.getRequiredParameter("crstatus"), crFormData(params, "problem_number", "crstatus"),
                        ServiceLocator.processService().getProcess());
                return success(params, ui, answer, error);
            }
        }
    }

    /**
     * Submits a CR (submit_problem, copy_problem; in the submit state crstatus, else the process's
     * first), a task (submit_task, copy_task) or an object (submit_object, copy_object).
     */
    protected String SubmitAction(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        switch (PTUtility.getActionType(params.getParameter("ACTION_FLAG"))) {
            case 57:
            case 88: {
                // Both task actions submit from the security-checked form data, and a null task
                // means the submit failed, so null is returned.
                ClusterTask task = new ChangeApi(error).ccmSubmitTask(ui.getToken(),
                        PTUtility.getTaskProcessSecurity().getSubmitSecurity(params));
                return task == null ? null : success(params, ui, message("taskSubmitted", task.taskId()), error);
            }
            case 98:
            case 99: {
                // subsystem, version and status are optional and may be null; cvtype and name are
                // required, and a null cvid or a fatal error ends with a null answer.
                String cvid = new ChangeApi(error).ccmObjectCreate(ui.getToken(), params.getParameter("subsystem"),
                        params.getRequiredParameter("cvtype"), params.getRequiredParameter("name"),
                        params.getParameter("version"), params.getParameter("status"));
                return cvid == null || error.isFatalError() ? null : success(params, ui, message("objectSubmitted", cvid), error);
            }
            default: {
                String state = params.getParameter("crstatus");
                // A null crstatus and an empty one both fall back to the first submit state of the
                // process.
                if (state == null || state.length() == 0) {
                    state = ServiceLocator.processService().getProcess().getAllSubmitStates().get(0);
                }
                String cr = ServiceLocator.commonApi().submit(ui, state,
                        crFormData(params, "problem_number", "crstatus", "cvid"));
                Hashtable<Object, Object> extra = new Hashtable<Object, Object>();
                // The new CR number reaches the page as problem_number along with the message.
                extra.put("problem_number", cr);
                return loadStatusSuccessTemplate(message("crSubmitted", cr), params.getParameter("TEMPLATE_FLAG"), ui,
                        error, params.getParameter("CCM_CALLBACK"), extra);
            }
        }
    }

    /** Submits a CR from a form posted without a session, through the configured mail submission. */
    protected String RemoteSubmit(RequestParameters params, PTError error) {
        FormData fd = new FormData();
        // Without a session, the attributes kept are those the system data has entries for, not
        // the process's attribute definitions.
        for (Enumeration<String> e = params.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (PTUtility.getSystemData().GetAttributeEntry(name) != null) {
                fd.addAttribute(new FormAttribute(name, params.getParameter(name), true));
            }
        }
        String answer = new PTRemote(error).ccmSubmitProblem(fd, PTUtility.getSystemData().GetMailFile());
        // A null answer ends the action with null, leaving the error as PTRemote set it.
        if (answer == null) {
            return null;
        }
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        // Only the status entries are set, with no role, token or timestamp, and the template is
        // looked up with a null role.
        putStatus(data, answer, "true");
        String template = params.getParameter("TEMPLATE_FLAG");
        return loadTemplate(data, PTUtility.getSystemData().getTemplateFile(
                template == null ? "RemoteStatus" : template, null), error);
    }

    protected String DeleteCR(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        String cr = params.getRequiredParameter("problem_number");
        // A false result from the delete becomes a general error and a null page.
        if (!new ChangeApi(error).ccmProblemDelete(ui.getToken(), cr)) {
            error.setGeneralError();
            return null;
        }
        return success(params, ui, PTUtility.getSystemData().getResourceString("java0187"), error);
    }

    protected String DeleteTask(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        String task = params.getRequiredParameter("task_number");
        // As with CRs, a false result from the task delete becomes a general error and a null
        // page.
        if (!new ChangeApi(error).ccmTaskDelete(ui.getToken(), task)) {
            error.setGeneralError();
            return null;
        }
        return success(params, ui, message("taskDeleted", task), error);
    }

    /**
     * Signs the CR: the user gives the password again, and a line user|date|meaning is added to the
     * CR's e-signature attribute (ESIGN_ATTRIBUTE).
     */
    protected String GenerateElectronicSignature(RequestParameters params, PTError error) throws Exception {
        UserInfo ui = activeUser(params);
        String cr = params.getRequiredParameter("problem_number");
        String attribute = params.getRequiredParameter("ESIGN_ATTRIBUTE");
        // The posted password is decoded with unencodePassword before preLogin checks it, and
        // nothing is written unless authentication succeeds.
        String password = RequestParameters.unencodePassword(params.getRequiredParameter("password"));
        if (!LoginUtils.preLogin(ui.getUser(), password).isAuthSuccess()) {
            error.setGeneralError(PTUtility.getSystemData().getResourceString("authenticationFailed"));
            return null;
        }
        String meaning = params.getParameter("ESIGN_MEANING");
        // The current value is read so that earlier signatures are kept.
        String old = new ChangeApi(error).ccmGetCRAttributeValue(ui.getToken(), cr, attribute);
        // Each line joins user, time stamp and meaning with |, and a missing meaning leaves the
        // last field empty.
        String line = ui.getUser() + "|" + DateUtils.fileNameDateStamp("yyyy-MM-dd HH:mm:ss") + "|"
                + (meaning == null ? "" : meaning);
        FormData fd = new FormData();
        // An empty or missing old value gives just the new line; otherwise the line is appended
        // after a newline, so each signature sits on its own line.
        fd.addAttribute(new FormAttribute(attribute, old == null || old.length() == 0 ? line : old + "\n" + line, true));
        ServiceLocator.commonApi().setAttributes(ui, cr, fd);
        return success(params, ui, message("crSigned", cr), error);
    }

    /**
     * Creates (delete false) or deletes the relation of the given name between two objects, their
     * kinds given by the relation action (CCM_PROBLEM_PROBLEM 61 ... CCM_OBJECT_OBJECT 69).
     * @return the engine's answer, or null with the error set
     */
    static String relate(String token, int type, String relation, String from, String to, boolean delete,
            PTError error) throws Exception {
        RelationApi api = new RelationApi(error);
        // Each case maps one pair of object kinds to its own create and delete call, and the
        // boolean arguments of each create call are fixed per case.
        switch (type) {
            case 61:
                return delete ? api.ccmDeleteProblemProblemRelation(token, relation, from, to)
                        : api.ccmCreateProblemProblemRelation(token, relation, from, to, true, true);
            case 62:
                // the CR and task writability check of the other relation calls
                GroupSecurity crSecurity = new GroupSecurity(token, 0);
                // The check applies only when group security is active for the user: the CR in
                // from must then be writable and the task in to writable, otherwise null is
                // returned.
                if (crSecurity.isSecurityActiveForUser() && !(crSecurity.isCRWritable(from, error)
                        && new GroupSecurity(token, 1).isTaskWritable(to, error)))
                    return null;
                // The unrelate call takes user info, so the token is resolved here with a new
                // CcmApi, while the relate call takes the token itself.
                return delete ? api.unrelateCrToTaskNoAclsNoTriggers(new CcmApi().GetActiveUserInfo(token), relation, from, to)
                        : api.relateCrToTaskNoAclsNoTriggers(token, relation, from, to, true);
            case 63:
                return delete ? api.ccmDeleteProblemObjectRelation(token, relation, from, to)
                        : api.ccmCreateProblemObjectRelation(token, relation, from, to, true, true);
            case 64:
                return delete ? api.ccmDeleteTaskProblemRelation(token, relation, from, to)
                        : api.ccmCreateTaskProblemRelation(token, relation, from, to, true);
            case 65:
                return delete ? api.ccmDeleteTaskTaskRelation(token, relation, from, to)
                        : api.ccmCreateTaskTaskRelation(token, relation, from, to, true);
            case 66:
                return delete ? api.ccmDeleteTaskObjectRelation(token, relation, from, to)
                        : api.ccmCreateTaskObjectRelation(token, relation, from, to, true);
            case 67:
                return delete ? api.ccmDeleteObjectProblemRelation(token, relation, from, to)
                        : api.ccmCreateObjectProblemRelation(token, relation, from, to, true);
            case 68:
                return delete ? api.ccmDeleteObjectTaskRelation(token, relation, from, to)
                        : api.ccmCreateObjectTaskRelation(token, relation, from, to, true);
            case 69:
                return delete ? api.ccmDeleteObjectObjectRelation(token, relation, from, to)
                        : api.ccmCreateObjectObjectRelation(token, relation, from, to, true);
            default:
                // Any other action type is rejected with a resource message and a null answer.
                error.setGeneralError(PTUtility.getSystemData().getResourceString("java0206"));
                return null;
        }
    }

    private static String relate(RequestParameters params, boolean delete, PTError error) throws Exception {
        // The token is passed as the request gives it, and the numeric type from ACTION_FLAG
        // selects the case in the overload above.
        return relate(params.getParameter("token"), PTUtility.getActionType(params.getParameter("ACTION_FLAG")),
                params.getRequiredParameter("RELATION_NAME"), params.getRequiredParameter("FROM_OBJECT"),
                params.getRequiredParameter("TO_OBJECT"), delete, error);
    }

    protected String do_CreateRelation(RequestParameters params, PTError error) throws Exception {
        // Creating and deleting share the request reading above; only the delete flag differs.
        return relate(params, false, error);
    }

    protected String do_DeleteRelation(RequestParameters params, PTError error) throws Exception {
        return relate(params, true, error);
    }

    /** Fetches the attachment attachment_cvid, checked against the CR it belongs to. */
    protected CachedDownload viewAttachment(RequestParameters params, PTError error) throws Exception {
        String relation = params.getParameter("RELATION_NAME");
        // RELATION_NAME defaults to attachment, and attachment_cvid must be a decimal integer or
        // parseInt throws.
        return ServiceLocator.attachmentService().cacheAttachment(activeUser(params),
                Integer.parseInt(params.getRequiredParameter("attachment_cvid")), relation == null ? "attachment" : relation);
    }

    /** Fetches the source of the object cvid from the request's database. */
    protected CachedDownload viewObject(RequestParameters params) throws Exception {
        UserInfo ui = activeUser(params);
        // The database read is the user's context database from the session info, and a required
        // cvid names the object.
        return ObjectDownloadService.cacheObject(ui, params.getRequiredParameter("cvid"), ui.getContextDatabase());
    }
}
