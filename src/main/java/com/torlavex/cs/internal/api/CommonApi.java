/*
 * Wraps the engine's change-request and task operations for callers holding a UserInfo. Reads go
 * through ChangeApi show calls and come back as FormData. Submit and task modification write the
 * form into an AccentEnvelope and run an engine function in the cs_cmds module through execute.
 * Related-CR lookups run a query, fetch attributes in bulk by cvid and re-key the items by
 * problem_number. Engine and permission failures become CreateException, ModifyException or
 * IdException on writes and ChangeRuntimeException on reads. The SystemData given at construction
 * supplies resource messages and attribute configuration entries.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.cmapi.CcmApiException;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The operations on change requests and tasks that the internal APIs (trigger API, REST, remote
 * services) share. Calls the engine through the session layer as the given user; failures become
 * the API exceptions (checked) or ChangeRuntimeException.
 */
public class CommonApi
{
    private static final Logger log = Logger.getLogger(CommonApi.class);

    /**
     * Engine module for every function execute runs, here CSapi_submit and CSapi_modify.
     */
    private static final String MODULE = "cs_cmds";

    /**
     * Gives the localized error messages and the attribute configuration entries that decide which
     * names processAttributes keeps and how attributes builds empty ones.
     */
    private final SystemData systemData;

    public CommonApi(SystemData systemData)
    {
        this.systemData = systemData;
    }

    /**
     * Codes 0 and 100 are success, 3 (permission events) is left to a later layer; any other code
     * throws with the error's message, less a trailing "\n".
     */
    public static void throwOnGeneralError(PTError error)
    {
        // Example: code 5 with a message ending in the escape throws with the message minus that
        // ending, while code 3 returns quietly like 0 and 100.
        switch (error.getErrorCode())
        {
            case 0:
            case 100:
            case 3:
                return;
            default:
                String message = error.getMessage();
                // The test is for the two characters backslash and n, not a newline character; a
                // null message is thrown unchanged.
                if (message != null && message.endsWith("\\n"))
                    message = message.substring(0, message.length() - 2);
                throw new ChangeRuntimeException(message);
        }
    }

    /**
     * Submits a CR to the given submit state, running the submit triggers of that transition.
     *
     * @return the new CR's problem_number
     */
    public String submit(UserInfo user, String submitState, FormData data) throws CreateException
    {
        // Security is checked before anything is changed, so a refused submit leaves the form
        // untouched.
        CrProcess process = ServiceLocator.processService().getProcess();
        if (!process.checkSubmitSecurity(user, submitState))
            throw new CreateException(systemData.getResourceString("submitToStateXNotAllowed", submitState));

        // The trigger check uses the form before crstatus is added, and this one flag later gates
        // both the post-transition and the general triggers.
        boolean fireTriggers = PTUtility.getCRProcessSecurity().hasTransitionTriggers(Transition.START_STATE, submitState, data.toAttrList());
        // crstatus carries the target state into the pre-transition triggers and into the engine
        // submit.
        data.addAttribute(new FormAttribute("crstatus", submitState, true));
        try
        {
            // A pre-transition trigger failure stops the submit before the engine is called, so no
            // CR is created.
            if (fireTriggers)
                ServiceLocator.triggerService().firePreTransition(user, null, Transition.START_STATE, submitState, data, false);
        }
        catch (TriggerException e)
        {
            throw new CreateException(e.getMessage());
        }

        AccentEnvelope env = new AccentEnvelope();
        // The form goes out between object tags, one line per attribute.
        writeObject(env, data, false);
        // The engine is asked to create a "problem"; a non-null result is its failure message.
        String error = execute(user, env, "CSapi_submit", "problem");
        if (error != null)
            throw new CreateException(error);

        String problemNumber = null;
        // Walks every returned object and field; the last problem_number seen wins, and the number
        // stays null when none comes back.
        while (env.parseObjects())
            while (env.getData())
                if ("problem_number".equals(env.getName()))
                    problemNumber = env.getValue();

        if (fireTriggers)
        {
            try
            {
                // The CR already exists here, so a post-transition trigger failure is only logged
                // and the new number is still returned.
                ServiceLocator.triggerService().firePostTransition(user, problemNumber, Transition.START_STATE, submitState, data);
            }
            catch (TriggerException e)
            {
                log.warn("Post-submit trigger failed for CR " + problemNumber + ". " + e.getMessage());
            }
            // The general transition trigger runs whether or not the post-transition trigger
            // failed.
            ServiceLocator.generalTriggerService().transitionTrigger(user.getToken(), Transition.START_STATE, submitState, problemNumber, data);
        }
        return problemNumber;
    }

    /**
     * The named attributes (those the process defines) of one CR, plus its problem_number.
     */
    public FormData getAttributes(UserInfo user, String crId, List<String> attributeNames, CrProcess process)
    {
        PTError error = new PTError();
        // Only names that processAttributes keeps are requested; the show call fills this data in
        // place and it is returned.
        FormData data = FormData.forGetAttributeData(process, crId, processAttributes(attributeNames, process));
        if (!new ChangeApi(error).ccmProblemShow(user.getToken(), data, false))
            throw new ChangeRuntimeException(error.getMessage());
        return data;
    }

    public FormData getTaskAttributes(UserInfo user, String taskNumber, List<String> attributeNames)
    {
        PTError error = new PTError();
        FormData data = attributes(attributeNames);
        // task_number names the task to show and is added after the requested attribute names.
        data.addAttribute(new FormAttribute("task_number", taskNumber, false));
        if (!new ChangeApi(error).ccmObjectShow(user, data))
            throw new ChangeRuntimeException(error.getMessage());
        return data;
    }

    /**
     * Sets the form's attributes on one CR the user may write.
     *
     * @throws IdException when there is no such CR
     * @throws PartialModifyException when only some attributes were set
     */
    public void setAttributes(UserInfo user, String crId, FormData data) throws ModifyException
    {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        // Existence is checked before write access, so a missing CR gives IdException rather than
        // the ACL message.
        if (!api.ccmProblemExists(user.getToken(), crId))
            throw new IdException(systemData.getResourceString("changeRequestXNotFound", crId));
        if (!new GroupSecurity(user, 0).isCRWritable(crId, new PTError()))
            throw new ModifyException(systemData.getResourceString("aclPreventedWriteCrX", crId));

        // problem_number names the CR to modify; a caller's modify_time is kept, otherwise
        // TransitionServiceImpl.tomorrow() is supplied.
        data.addAttribute(new FormAttribute("problem_number", crId, false));
        if (!data.hasAttribute("modify_time"))
            data.addAttribute(new FormAttribute("modify_time", TransitionServiceImpl.tomorrow()));
        BulkModifySummary summary;
        try
        {
            summary = api.ccmModifyProblem(user.getToken(), data);
        }
        catch (Exception e)
        {
            // Any failure of the modify call, checked or unchecked, is wrapped in a
            // ModifyException.
            throw new ModifyException(e);
        }
        // The loop throws on its first pass, so only the first failed entry is reported; an empty
        // map lets the partial check run.
        for (Map.Entry<String, String> failed : summary.getFailed().entrySet())
            throw new ModifyException(failed.getValue());
        // A CR key whose list is not empty gives a PartialModifyException carrying that key and
        // its list.
        for (Map.Entry<String, List<String>> modified : summary.getModifed().entrySet())
            if (!modified.getValue().isEmpty())
                throw new PartialModifyException(systemData.getResourceString("partialModifyOfCrX", modified.getKey()),
                    modified.getKey(), modified.getValue());
    }

    public void setTaskAttributes(UserInfo user, String taskId, FormData data) throws ModifyException
    {
        modifyTask(user, taskId, data);
    }

    /**
     * Moves the task to the state named by transition, setting the form's attributes with it.
     */
    public void transitionTask(UserInfo user, String taskId, String transition, FormData data) throws ModifyException
    {
        // status is added to the caller's form before modifyTask checks the task, so the form
        // keeps it even when the task is missing or not writable.
        data.addAttribute(new FormAttribute("status", transition, true));
        modifyTask(user, taskId, data);
    }

    /**
     * The tasks associated with the CR (items keyed as the task strategy keys them); offline
     * databases are reported in error.
     */
    public FormData getAssociatedTasks(UserInfo user, String crId, List<String> fields, PTError error)
    {
        FormData request = attributes(fields);
        List<String> requested = request.getAttributeNameList();
        // The returned data holds both the requested attribute names and the task items as keys.
        FormData found = ServiceLocator.taskService().getTasks(user, crId, request, error);
        FormData tasks = new FormData();
        // Keys that are requested attribute names are dropped, so only the task items are copied.
        for (String key : Collections.list(found.enumKeys()))
            if (!requested.contains(key))
                tasks.addItem(key, found.getItem(key));
        return tasks;
    }

    /**
     * The CRs crId relates to with the relation, keyed by problem_number.
     */
    public FormData getRelatedFrom(UserInfo user, String crId, String relation, List<String> attributeNames, CrProcess process)
    {
        // Example: relation "blocks" and crId "7" give "is_blocks_of(cr('7'))", to which
        // relatedCrs adds " and cvtype='problem'".
        return relatedCrs(user, "is_" + relation + "_of(cr('" + crId + "'))", attributeNames, process);
    }

    /**
     * The CRs that relate to crId with the relation, keyed by problem_number.
     */
    public FormData getRelatedTo(UserInfo user, String crId, String relation, List<String> attributeNames, CrProcess process)
    {
        return relatedCrs(user, "has_" + relation + "(cr('" + crId + "'))", attributeNames, process);
    }

    public void relate(UserInfo user, String fromCr, String toCr, String relation) throws ModifyException
    {
        PTError error = new PTError();
        // Errors come back through the PTError, not as an exception; unlike throwOnGeneralError,
        // any non-zero code fails here.
        new RelationApi(error).ccmCreateProblemProblemRelation(user.getToken(), relation, fromCr, toCr, true, true);
        if (error.getErrorCode() != 0)
            throw new ModifyException(error.getMessage());
    }

    public void unrelate(UserInfo user, String fromCr, String toCr, String relation) throws ModifyException
    {
        PTError error = new PTError();
        // Same error handling as relate: any non-zero code becomes a ModifyException.
        new RelationApi(error).ccmDeleteProblemProblemRelation(user.getToken(), relation, fromCr, toCr);
        if (error.getErrorCode() != 0)
            throw new ModifyException(error.getMessage());
    }

    /**
     * Deletes the CR and its relations.
     */
    public void adminDelete(UserInfo user, String crId) throws ModifyException
    {
        PTError error = new PTError();
        if (!new ChangeApi(error).ccmProblemDelete(user.getToken(), crId))
            throw new ModifyException(error.getMessage());
    }

    /**
     * The named attributes of the CRs, one item per CR keyed by cvid; each item carries cvid,
     * problem_number and every named attribute the process defines (empty when unset).
     */
    public FormData getBulkCrAttributes(UserInfo user, List<CV> crs, List<String> attributeNames, CrProcess process)
    {
        FormData result = new FormData();
        // No CRs means no engine call and an empty result.
        if (crs.isEmpty())
            return result;
        StringBuilder cvids = new StringBuilder();
        // The cvids are joined with "|"; CRs with cvids c1 and c2 give "c1|c2".
        for (CV cv : crs)
            cvids.append(cvids.length() == 0 ? "" : "|").append(cv.getCvid());
        FormData request = FormData.forBulkGetAttributeData(process, cvids.toString(), processAttributes(attributeNames, process));
        List<String> requested = request.getAttributeNameList();
        PTError error = new PTError();
        if (!new ChangeApi(error).ccmObjectShowBulk(user.getToken(), request))
            throw new ChangeRuntimeException(error.getMessage());
        // COMPVER_ARR is dropped from the names so it is not padded onto the items as an empty
        // attribute below.
        requested.remove("COMPVER_ARR");
        for (String key : Collections.list(request.enumKeys()))
        {
            FormItem item = request.getItem(key);
            // Names the engine left off an item are added as empty attributes, so each item holds
            // every remaining requested name.
            for (String name : requested)
                if (!item.hasAttribute(name))
                    item.addAttribute(new FormAttribute(name, false));
            result.addItem(key, item);
        }
        return result;
    }

    public boolean isDcmEnabled(UserInfo user)
    {
        return DbUtils.isDcmEnabled(user.getToken());
    }

    public String getDbid(UserInfo user)
    {
        return DbUtils.GetDCM_dbid(user.getToken());
    }

    public String getDcmDelimiter(UserInfo user)
    {
        return DbUtils.GetDCMDelimiter(user.getToken());
    }

    private FormData relatedCrs(UserInfo user, String query, List<String> attributeNames, CrProcess process)
    {
        PTError error = new PTError();
        JApiCSQuery found;
        try
        {
            // The cvtype clause limits the matches to CRs; a CcmApiException keeps only its
            // message.
            found = new ChangeApi(error).ccmCVQuery(user, query + " and cvtype='problem'");
        }
        catch (CcmApiException e)
        {
            throw new ChangeRuntimeException(e.getMessage());
        }
        // A null result means the reason is in the PTError; otherwise result errors are folded
        // into it, and only codes other than 0, 100 and 3 throw.
        if (found == null)
            throw new ChangeRuntimeException(error.getMessage());
        found.interrogateErrorResults(error, false);
        throwOnGeneralError(error);
        // Attributes come back in one bulk call keyed by cvid and are then re-keyed by each item's
        // problem_number.
        FormData byCvid = getBulkCrAttributes(user, Arrays.asList(found.ret_cvs.getValue()), attributeNames, process);
        FormData result = new FormData();
        for (String cvid : Collections.list(byCvid.enumKeys()))
        {
            FormItem item = byCvid.getItem(cvid);
            result.addItem(item.getAttribute("problem_number").getValue(), item);
        }
        return result;
    }

    /**
     * The names as the REST layer maps them (OSLC names to engine attributes), passing over those
     * that are no process attribute (such as the ids the requests add themselves) or that no
     * configuration entry defines (the forms carry configured attributes only).
     */
    private List<String> processAttributes(List<String> names, CrProcess process)
    {
        List<String> known = new ArrayList<String>();
        // Names are first mapped by RenameProperties.V2; getAttributeDef throws ProcessException
        // for a name that is no process attribute, and that name is logged at debug and skipped.
        for (String name : RenameProperties.V2.toSynergy(names))
        {
            try
            {
                process.getAttributeDef(name);
                // A process attribute without a configuration entry is left out as well; the kept
                // names follow the input order.
                if (systemData.GetAttributeEntry(name) != null)
                    known.add(name);
            }
            catch (ProcessException e)
            {
                log.debug("Not a process attribute: " + name);
            }
        }
        return known;
    }

    /** Empty attributes of the names; names without a configuration entry become generic ones. */
    private FormData attributes(List<String> names)
    {
        FormData data = new FormData();
        for (String name : names)
            data.addAttribute(systemData.GetAttributeEntry(name) == null ? new FormAttribute(name) : new FormAttribute(name, false));
        return data;
    }

    private void modifyTask(UserInfo user, String taskId, FormData data) throws ModifyException
    {
        PTError error = new PTError();
        // As in setAttributes, existence is checked before write access, so a missing task gives
        // IdException.
        if (!new ChangeApi(error).ccmTaskExists(user.getToken(), taskId))
            throw new IdException(systemData.getResourceString("taskXNotFound", taskId));
        if (!new GroupSecurity(user, 1).isTaskWritable(taskId, new PTError()))
            throw new ModifyException(systemData.getResourceString("taskNotWritable"));
        // task_number is removed because the task is named by the task('id') argument, not by a
        // form line.
        data.removeAttribute("task_number");
        AccentEnvelope env = new AccentEnvelope();
        writeObject(env, data, true);
        String failure = execute(user, env, "CSapi_modify", "task('" + taskId + "')");
        if (failure != null)
            throw new ModifyException(failure);
    }

    private static void writeObject(AccentEnvelope env, FormData data, boolean task)
    {
        // Task forms use the task begin and end tags and other forms the object tags; the
        // attribute lines between them are the same.
        if (task)
            env.writeBTaskTagLine();
        else
            env.writeBObjectTagLine();
        for (String name : Collections.list(data.enumKeys()))
        {
            env.setName(name);
            // Each value is written in the engine's format from getAccentJavaFormattedValue, in
            // the form's key order.
            env.setValue(data.getAttribute(name).getAccentJavaFormattedValue());
            env.writeLine();
        }
        if (task)
            env.writeETaskTagLine();
        else
            env.writeEObjectTagLine();
    }

    /**
     * Runs the engine function with the user's leading arguments (user, read security, licence,
     * debug) and the given one.
     *
     * @return null on success, else the failure's message
     */
    private static String execute(UserInfo user, AccentEnvelope env, String function, String argument)
    {
        env.setAccentModule(MODULE);
        env.setAccentFunction(function);
        // The argument order is fixed: user, read security value, licence key, debug flag as 1 or
        // 0, then the call's own argument such as "problem" or "task('12')".
        env.setAccentArguments(new RFC_Argument[] { new Acc_String(user.getUser()),
            new Acc_String(user.getReadSecurityValue()), new Acc_String(user.getLicenseKey()),
            new Acc_Integer(PTUtility.getDebug() ? 1 : 0), new Acc_String(argument) });
        try
        {
            new CcmApi().PTCommandExecute(user, env);
        }
        catch (Exception e)
        {
            // An exception is reported as its message, or as its toString when the message is
            // null, so any exception yields a non-null result.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // An accent code of 1 returns the engine's return text as the failure; any other code
        // counts as success.
        return env.getAccentCode() == 1 ? env.getAccentReturn() : null;
    }
}
