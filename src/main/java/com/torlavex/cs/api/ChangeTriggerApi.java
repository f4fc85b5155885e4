/*
 * Gives trigger code change-request and task services, keyed by a user token. Nearly every public
 * method first passes the token to ApiUtils.activateUser and uses the returned UserInfo for the
 * call. The method then delegates to CommonApi, the process, transition or task services,
 * ChangeApi or RelationApi. TypeConverter translates between the API's Attribute, ChangeRequest
 * and Task types and FormData. Lower layers report failures through a PTError, which is inspected
 * after the call and turned into ModifyException, SyntaxException or unchecked exceptions.
 * Modifications check that the change request exists, then the ACL, then turn the bulk-modify
 * summary into exceptions; ad-hoc queries are expanded, restricted to change requests and filled
 * in with one bulk attribute fetch.
 */
package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.TransitionService;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.bulk.BulkModifySummary;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.dbaccess.RelationshipApi;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * API giving services used by trigger engine and trigger code.
 */
@Version("@(#) %full_filespec: ChangeTriggerApi.java,66:java:W#1 %")
public class ChangeTriggerApi
{
    private static final Logger log = Logger.getLogger(ChangeTriggerApi.class);

    /**
     * Delegate for most lookups and changes; unrelate and the bulk fetch in query reach CommonApi
     * through ServiceLocator.commonApi() instead of this field.
     */
    private final CommonApi       commonApi;
    /**
     * Supplies the current CrProcess, which the CR attribute converters need; getAttributeDefs and
     * the required-attribute lookups use ServiceLocator.processService() instead.
     */
    private final ProcessService  processService;
    /**
     * Used only by transition, to move a change request to another state.
     */
    private final TransitionService  transitionService;

    /**
     * Clause that buildChangeRequestQueryString appends so ad-hoc queries only match objects whose
     * cvtype is problem.
     */
    private static final String   CHANGE_REQUEST_QUERY = "cvtype='problem'";

    public ChangeTriggerApi(final CommonApi commonApi,
                            final ProcessService processService,
                            final TransitionService transitionService)
    {
        this.commonApi     = commonApi;
        this.processService  = processService;
        this.transitionService = transitionService;
    }

    /**
     * Returns a list containing <b>all</b> attributes defined in the change
     * process.
     */
    public AttributeDefinition[] getAttributeDefs(final String token)
    {
        // The returned UserInfo is not needed here; the definitions come from the process held by
        // the service locator.
        ApiUtils.activateUser(token);

        final List<com.torlavex.cs.lifecycle.AttributeDefinition> defs =
            ServiceLocator
                .processService()
                .getProcess()
                .getAttributeDefs();

        final List<AttributeDefinition> names =
            new ArrayList<AttributeDefinition>(defs.size());

        // Each lifecycle definition is converted one by one, so the array keeps the process's own
        // order.
        for (final com.torlavex.cs.lifecycle.AttributeDefinition def : defs)
        {
            names.add(AttributeDefinition.fromLifecycleDefinition(def));
        }

        return names.toArray(new AttributeDefinition[names.size()]);
    }

    /**
     * Returns a list containing the name all required attributes for the submit
     * transition named by <code>transition</code>
     */
    public String[] getRequiredAttributesForSubmit(final String token,
                                                          final String transition)
    {
        // The form is picked by the caller's role, so users with different roles can get different
        // lists for the same submit transition.
        final UserInfo user_info = ApiUtils.activateUser(token);

        return attributeFormatsToNameArray(ServiceLocator
                .processService()
                .getProcess()
                .getTransitionForSubmit(transition)
                .pickTransitionForm(user_info.getRole())
                .getRequiredAttributes());
    }

    /**
     * Returns a list containing the name all required attributes for the
     * transition from <code>fromState</code> to <code>toState</code>
     */
    public String[] getRequiredAttributesForTransition(final String token,
                                                              final String fromState,
                                                              final String toState)
    {
        final UserInfo user_info = ApiUtils.activateUser(token);

        // Works like the submit variant, except that the transition is found by its source and
        // target states.
        return attributeFormatsToNameArray(ServiceLocator
                .processService()
                .getProcess()
                .getTransition(fromState, toState)
                .pickTransitionForm(user_info.getRole())
                .getRequiredAttributes());
    }

    /**
     * Copies the names into an array in list order; an empty list gives an empty array.
     */
    private String[] attributeFormatsToNameArray(
            final List<com.torlavex.cs.lifecycle.AttributeFormat> attr_formats)
    {
        final String[] names = new String[attr_formats.size()];

        for (final ListIterator iterator = attr_formats.listIterator(); iterator.hasNext();)
        {
            final com.torlavex.cs.lifecycle.AttributeFormat attr = (com.torlavex.cs.lifecycle.AttributeFormat)iterator.next();

            // After next(), previousIndex() is the index of the element just returned, so names[i]
            // matches the i-th format.
            names[iterator.previousIndex()] = attr.getAttributeName();
        }

        return names;
    }

    /**
     * These three settings pass straight to CommonApi; buildIdQuery uses the same settings to
     * choose the shape of its query.
     */
    public boolean isDcmEnabled(final String token)
    {
        return commonApi.isDcmEnabled(ApiUtils.activateUser(token));
    }

    public String getDbid(final String token)
    {
        return commonApi.getDbid(ApiUtils.activateUser(token));
    }

    public String getDcmDelimiter(final String token)
    {
        return commonApi.getDcmDelimiter(ApiUtils.activateUser(token));
    }

    /**
     * Given a CR number, produce a query string to retrieve that CR.
     */
    public String buildCrQuery(final String token, final String cr_list)
    {
        // Uses the field problem_number; buildIdQuery describes both query shapes.
        return buildIdQuery(ApiUtils.activateUser(token), cr_list, "problem_number");
    }

    /**
     * Given a task number, produce a query string to retrieve that task.
     */
    public String buildTaskQuery(final String token, final String task_list)
    {
        return buildIdQuery(ApiUtils.activateUser(token), task_list, "task_number");
    }

    /**
     * Split dcm delimiter from change request ID. If there is only one section
     * from the result of split, set local db as the first section.
     *
     * @return first element is database, the second is the object number.
     */
    private String[] splitOnDcmDelimiter(final UserInfo userinfo, final String value)
    {
        // Pattern.quote makes split treat the delimiter as literal text, so a delimiter made of
        // regex metacharacters still splits correctly.
        final String delim = Pattern.quote(commonApi.getDcmDelimiter(userinfo));
        // Trimming first keeps surrounding spaces out of both the database part and the number
        // part.
        final String[] array = value.trim().split(delim);
        if (array.length == 1)
        {
            // With no delimiter present, the whole value is the number and the local dbid fills
            // the database slot.
            return new String[] {commonApi.getDbid(userinfo), array[0]};
        }
        else if (array.length == 2)
        {
            return array;
        }
        else
        {
            // With more than two pieces, a warning is logged and only the first two are used; with
            // a delimiter of '#', 'a#b#c' gives database 'a' and number 'b'.
            log.warn("Looking up malformed ID: " + value);
            return new String[] {array[0], array[1]};
        }
    }

    /**
     * Without DCM the value is used untrimmed as one literal: problem_number with 42 gives
     * (problem_number='42'). With DCM, and a delimiter of '#', 'db1#42' gives (problem_number='42'
     * and modifiable_in='db1'), and a bare '42' takes the local dbid as modifiable_in.
     */
    private String buildIdQuery(final UserInfo user,
                                final String number_list,
                                final String szField)
    {
        if (!commonApi.isDcmEnabled(user))
        {
            return String.format("(%s='%s')", szField, number_list);
        }
        else
        {
            final String[] szSplitArray = splitOnDcmDelimiter(user, number_list);
            final String number = szSplitArray[1];
            final String dbid = szSplitArray[0];
            return String.format("(%s='%s' and modifiable_in='%s')",
                                szField,
                                number,
                                dbid);
        }
    }

    /**
     * Delete the given record.
     */
    public void adminDelete(final String token, final String record)
            throws ModifyException
    {
        final UserInfo userinfo = ApiUtils.activateUser(token);
        commonApi.adminDelete(userinfo, record);
    }

    /**
     * Performs a submit, returning the new CR ID.
     */
    public String submit(final String token, final String provider, final Attribute[] attrs)
            throws CreateException
    {
        final UserInfo user     = ApiUtils.activateUser(token);
        // The current process lets the converter map CR attributes; the new ID is whatever
        // CommonApi.submit returns.
        final CrProcess process = processService.getProcess();

        return commonApi.submit(user,
                                provider,
                                TypeConverter.convertCrAttributesToFormData(attrs, process));
    }

    /**
     * Creates a task associated with the given CR.
     */
    public String createAssociatedTask(final String token,
                                              final String problem_id,
                                              final Attribute[] attrs)
        throws CreateException
    {
        final UserInfo user = ApiUtils.activateUser(token);
        final FormData fd = TypeConverter.convertTaskAttributesToFormData(attrs);

        // Task creation goes through the task service found at call time, with attributes
        // converted by the task converter, which takes no process.
        return ServiceLocator.taskService().addNewTask(user, problem_id, fd);
    }

    /**
     * Modify attributes on a single Task
     *
     * @param token      token for user that is calling
     * @param task_id    ID of the Task that should get its new attributes
     * @param attrs      list of attributes to modify
     */
    public void setTaskAttributes(final String token,
                                  final String task_id,
                                  final Attribute[] attrs)
        throws ModifyException
    {
        final UserInfo    user = ApiUtils.activateUser(token);
        final FormData    fd = TypeConverter.convertTaskAttributesToFormData(attrs);

        commonApi.setTaskAttributes(user, task_id, fd);
    }

    /**
     * Return a flat list of change requests related <b>from</b> <code>problem_id</code>
     * using <code>relation_name</code>
     */
    public ChangeRequest[] getRelatedFrom(final String token,
                                                 final String problem_id,
                                                 final String relation_name,
                                                 final String[] cr_attribs)
    {
        final UserInfo user = ApiUtils.activateUser(token);
        final CrProcess process = processService.getProcess();

        // The same list both names the attributes CommonApi reads and is handed to the converter
        // that builds the change requests.
        final List<String> attr_list = Arrays.asList(cr_attribs);

        return TypeConverter.convertFormDataToChangeRequests(
                process,
                commonApi.getRelatedFrom(
                    user, problem_id, relation_name, attr_list, process),
                attr_list);
    }

    /**
     * Return a flat list of change requests related <b>to</b> <code>problem_id</code>
     * using <code>relation_name</code>
     */
    public ChangeRequest[] getRelatedTo(final String token,
                                               final String problem_id,
                                               final String relation_name,
                                               final String[] cr_attribs)
    {
        final UserInfo user = ApiUtils.activateUser(token);
        final CrProcess process = processService.getProcess();

        // Mirror of getRelatedFrom, asking CommonApi for the other direction of the relation.
        final List<String> attr_list = Arrays.asList(cr_attribs);

        return TypeConverter.convertFormDataToChangeRequests(
                process,
                commonApi.getRelatedTo(
                    user, problem_id, relation_name, attr_list, process),
                attr_list);
    }

    /**
     * Return task information associated with <code>problem_number</code>.
     * NOTE: THIS METHOD DOES NOT DETERMINE OFFLINE DATABASES. USE {@link #getAssociatedTaskDetails(String, String, String[])} INSTEAD.
     *
     * @param token          Users token
     * @param problem_number ID of the CR
     * @param task_fields    the task attributes to return
     * @return the related tasks
     */
    public Task[] getAssociatedTasks(final String    token,
                                     final String    problem_number,
                                     final String[] task_fields)
    {
        final UserInfo user    = ApiUtils.activateUser(token);
        final CrProcess process = processService.getProcess();

        // Arrays.asList gives a fixed-size list, so it is copied into a growable one before cvtype
        // and task_number are added; the caller's array is left unchanged.
        final List<String> fields = Generic.arrayList(Arrays.asList(task_fields));
        fields.add("cvtype");
        fields.add("task_number");

        final PTError error = new PTError();
        final FormData fd = commonApi.getAssociatedTasks(user, problem_number, fields, error);

        // The converter receives the caller's original field list, without the two appended
        // fields.
        return TypeConverter.convertFormDataToTasks(process, fd, Arrays.asList(task_fields));
    }

    /**
     * Return task information associated with <code>problem_number</code>.
     * Will return all offline databases and the tasks guessed missing as well.
     */
    public TaskDetails getAssociatedTaskDetails(final String token,
                                                final String problem_number,
                                                final String[] task_fields)
    {
        final UserInfo user    = ApiUtils.activateUser(token);
        final CrProcess process = processService.getProcess();

        final List<String> fields = Generic.arrayList(Arrays.asList(task_fields));
        fields.add("cvtype");
        fields.add("task_number");

        // This PTError matters here: after the lookup it reports which databases were offline.
        final PTError error = new PTError();

        final FormData fd = commonApi.getAssociatedTasks(user, problem_number, fields, error);
        final Task[] tasks = TypeConverter.convertFormDataToTasks(process, fd, Arrays.asList(task_fields));

        final List<String> offlineDbsList = error.getOfflineDatabases();
        final String[] offlineDbs = offlineDbsList.toArray(new String[offlineDbsList.size()]);

        // Missing tasks are only guessed when at least one database was offline; otherwise the
        // array is empty and no relationship lookup is made.
        final String[] missing_tasks = offlineDbsList.isEmpty() ? new String[0]
                                                              : guessMissingTasks(user, problem_number, tasks);

        return new TaskDetails(tasks, offlineDbs, missing_tasks);
    }

    /**
     * Tries to figure out which tasks are missing by comparing the associated
     * task relationships with the tasks found. Expected to run on the central server.
     */
    private String[] guessMissingTasks(final UserInfo user,
                                       final String problem_number,
                                       final Task[] found_tasks)

    {
        // The assert is only checked when assertions are enabled; otherwise the method proceeds on
        // any server type.
        assert ServiceLocator.getServerTypeService().isCentralServer();

        final PTError error = new PTError();
        final RelationshipApi api = new RelationshipApi(user, error);

        // The read template asks only for cvid and task_number, which is all the comparison below
        // needs.
        final FormData read = new FormData();
        read.addAttribute(new FormAttribute("cvid"));
        read.addAttribute(new FormAttribute("task_number"));

        final AccentEnvelope env1 = PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope(read);

        // Reads the associated_task relationships of the CR whose problem_number matches; a failed
        // lookup becomes a ChangeRuntimeException carrying the PTError message.
        if (!api.lookupRelationshipFromDatabase(user.getToken(), "associated_task", env1, "problem_number", problem_number, false))
            throw new ChangeRuntimeException(error.getMessage());

        final FormData related_tasks = new FormData();
        // Integer.MAX_VALUE is passed as the limit on objects fetched.
        PTUtility.getTaskProcessSecurity().GetObjects(env1, related_tasks, Integer.MAX_VALUE);

        // Found IDs go in a set, so each related task is checked with a single lookup.
        final Set<String> found = Generic.hashSet();
        for (final Task t : found_tasks)
        {
            found.add(t.getTaskId());
        }

        final List<String> missing = Generic.arrayList();
        // Related tasks whose task_number is not among the found IDs are reported, in enumeration
        // order; related 1, 2, 3 with found 1 and 3 gives [2].
        for (final Object related : Collections.list(related_tasks.enumValues()))
        {
            final FormItem item = (FormItem) related;
            final String number = item.getAttribute("task_number").getValue();
            if (!found.contains(number))
            {
                missing.add(number);
            }
        }

        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Perform a task transition
     *
     * @param token      Users token
     * @param task_id    ID of the Task
     * @param transition the state being transitioned to
     * @param attrs      any attributes that should be updated on the given transition
     * @throws ModifyException
     */
    public void transitionTask(final String      token,
                               final String      task_id,
                               final String      transition,
                               final Attribute[] attrs)
        throws ModifyException
    {
        final UserInfo    user = ApiUtils.activateUser(token);
        // The attributes are converted against the current process before CommonApi performs the
        // task transition.
        final FormData fd = TypeConverter.convertCrAttributesToFormData(attrs, processService.getProcess());

        commonApi.transitionTask(user, task_id, transition, fd);
    }

    /**
     * Each of the four server lookups calls activateUser, discards its result and reads a
     * server-wide value, so the answer does not depend on the user.
     */
    public String getServerCharset(final String token)
    {
        ApiUtils.activateUser(token);

        return PTUtility.getSystemData().GetJavaStringCharSet();
    }

    public int getServerPort(final String token)
    {
        ApiUtils.activateUser(token);

        return PTUtility.getServerPort();
    }

    public String getServerProtocol(final String token)
    {
        ApiUtils.activateUser(token);

        return PTUtility.getServerProtocol();
    }

    public String getServerHostName(final String token)
    {
        ApiUtils.activateUser(token);

        return PTUtility.getServerName();
    }

    public String getUserPreference(final String token,
                                    final String loginName,
                                    final String profileEntry,
                                    final String defaultValue)
    {
        final UserInfo user = ApiUtils.activateUser(token);

        // A configured profile entry decides whether the preference key is per database; an
        // unknown entry gives null.
        final ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry(profileEntry);

        final String key;
        // With a per-database entry, 'editor' for a user in database 'db1' becomes the key
        // 'editor_db1'; a null entry or one that is not per-database keeps the plain name.
        if (entry == null)
        	key = profileEntry;
        else
            key = entry.GetUseDB() ? profileEntry + "_" + user.getDatabase()
            		               : profileEntry;

        // The table is seeded with the single key mapped to empty text and handed to
        // getUserLdapInfoLive for loginName; the value read back for that key decides the result.
        final Hashtable<String, String> table = new Hashtable<String, String>(Collections.singletonMap(key, ""));

        UserPreferenceMgr.getUserLdapInfoLive(loginName, token, table);

        final String value = table.get(key);

        return StringUtils.valueIsEmty(value) ? defaultValue : value;
    }

    public String getSystemValue(final String token,
                                 final String value_key,
                                 final String defaultValue)
    {
        ApiUtils.activateUser(token);

        final String value = PTUtility.getSystemData().getSystemValue(value_key);

        return StringUtils.valueIsEmty(value) ? defaultValue : value;
    }

    /**
     * Perform a transition.
     *
     * @param token      Users token
     * @param problem_id ID of the CR
     * @param transition the state being transitioned to
     * @param attrs      any attributes that should be updated on the given transition
     * @throws ModifyException if the transition fails
     */
    public void transition(final String      token,
                           final String      problem_id,
                           final String      transition,
                           final Attribute[] attrs)
        throws ModifyException
    {
        // activateUser runs outside the try, so its exceptions pass through unconverted.
        final UserInfo user = ApiUtils.activateUser(token);

        try
        {
            final CrProcess process = processService.getProcess();
            final FormData fd = TypeConverter.convertCrAttributesToFormData(attrs, process);
    
            transitionService.transition(user, problem_id, transition, fd, process);
        }
        catch (ChangeRuntimeException ex)
        {
            // A ChangeRuntimeException from the conversion or the transition becomes the checked
            // ModifyException this method declares.
            throw new ModifyException(ex);
        }
    }

    /**
     * Given a request id, return detailed information about that request.
     * Returns the requested attributes mapped by their name (the key).
     */
    public Map<String, Attribute> getAttributes(final String      token,
                                                       final String      cr_number,
                                                       final String[] attrs)
    {
        final UserInfo    user = ApiUtils.activateUser(token);
        final CrProcess process = processService.getProcess();

        final List<String> attr_list = Arrays.asList(attrs);
        final FormData fd = commonApi.getAttributes(user, cr_number, attr_list, process);

        return TypeConverter.convertCrFormDataToAttributes(fd,
                                                           attr_list,
                                                           process,
                                                           false);
    }

    /**
     * Return Task information for the given Task
     */
    public Map<String, Attribute> getTaskAttributes(final String      token,
                                                    final String      taskNumber,
                                                    final String[] attrs)
    {
      final UserInfo    user = ApiUtils.activateUser(token);

      final List<String> attr_list = Arrays.asList(attrs);
      final FormData fd = commonApi.getTaskAttributes(user, taskNumber, attr_list);

      return TypeConverter.convertTaskFormDataToAttributes(fd, attr_list, false);
    }

    /**
     * Returns the attributes named in return_attribs, taking values from the event first and
     * fetching only what it lacks. The user argument is passed to getAttributes as the token, and
     * the event's object ID as the CR number.
     */
    public Map<String, Attribute> collectAttributes(final String user,
                                                    final CollectibleEvent event,
                                                    final String[] return_attribs)
    {
    	// Every event attribute stays in the result, even one that return_attribs does not name.
    	final Map<String, Attribute> collected = mergeEventAttributes(event);

    	final Set<String> remaining = new HashSet<String>(Arrays.asList(return_attribs));
    	// With return_attribs {a, b, c} and event attributes {a}, remaining is {b, c}.
    	remaining.removeAll(collected.keySet());

    	// When the event already supplies every name, no lookup is made and the token is never
    	// activated.
    	if (remaining.isEmpty())
    		return collected;

    	final Map<String, Attribute> remaining_results =
    		getAttributes(user, event.getObjectId(), remaining.toArray(new String[remaining.size()]));

    	// Adds the event's attributes to the fetched ones; where both hold the same name, the
    	// event value replaces the fetched one.
    	remaining_results.putAll(collected);

    	// A name that is still absent gets an Attribute built from its name alone, so every
    	// requested name has an entry; if only b came back, c is added this way.
    	for (final String name : remaining)
    		if (!remaining_results.containsKey(name))
    			remaining_results.put(name, new Attribute(name));

    	return remaining_results;
    }

	/**
	 * Requested attributes go in first and event attributes after, so when both carry a name the
	 * one from getAttributes() is kept.
	 */
	private Map<String, Attribute> mergeEventAttributes(final CollectibleEvent event)
	{
		final Map<String, Attribute> collected = new HashMap<String, Attribute>();

    	for (final Attribute attr : event.getRequestedAttributes())
    		collected.put(attr.getName(), attr);

    	for (final Attribute attr : event.getAttributes())
    		collected.put(attr.getName(), attr);

		return collected;
	}

    /**
     * Relate two CRs together.
     *
     * @param token
     * @param from_number
     * @param to_number
     * @param relation_name
     * @throws ModifyException
     */
    public void relate(final String token,
                              final String from_number,
                              final String to_number,
                              final String relation_name)
        throws ModifyException
    {
        relate0(token, from_number, to_number, relation_name, false);
    }

    /**
     * Relate two CRs together, ignoring security.
     *
     * @param token
     * @param from_number
     * @param to_number
     * @param relation_name
     * @throws ModifyException
     */
    public void relateNoSecurity(final String token,
                              final String from_number,
                              final String to_number,
                              final String relation_name)
        throws ModifyException
    {
        relate0(token, from_number, to_number, relation_name, true);
    }

    /**
     * Both CRs must exist before the relation is created, otherwise IdException is thrown.
     * ignoreSecurity is passed and so is its negation as the final argument. The relation call
     * reports failure only through the PTError, so any non-zero code becomes a ModifyException
     * with its message.
     */
    private void relate0(final String token,
                              final String from_number,
                              final String to_number,
                              final String relation_name,
                              final boolean ignoreSecurity)
        throws ModifyException
    {
        final UserInfo user = ApiUtils.activateUser(token);

        final PTError error = new PTError();
        final RelationApi api = new RelationApi(error);

        throwIfChangeRequestNotFound(user, from_number);
        throwIfChangeRequestNotFound(user, to_number);

        api.ccmCreateProblemProblemRelation(user.getToken(),
                                                        relation_name,
                                                        from_number,
                                                        to_number,
                                                        ignoreSecurity,
                                                        !ignoreSecurity);

        if (error.getErrorCode() != 0)
        {
            throw new ModifyException(error.getMessage());
        }
    }

    /**
     * Disconnect two CRs.
     */
    public void unrelate(final String token, final String from_number,
                         final String to_number, final String relation_name)
        throws ModifyException
    {
        final UserInfo user = ApiUtils.activateUser(token);

        // Unlike relate, no existence check is made here before CommonApi is called.
        ServiceLocator.commonApi().unrelate(user, from_number, to_number, relation_name);
    }

    /**
     * Modify one or more fields for a change request.
     * 
     * @param cr_number
     *            identifier of the CR that needs modifying
     * @param args
     *            the attributes that should be applied
     * @throws ModifyException
     *             if the CR cannot be modified
     */
    public void setAttributes(final String token,
                              final String cr_number,
                              final Attribute[] args)

        throws ModifyException
    {
        final UserInfo user = ApiUtils.activateUser(token);

        // Existence is checked before the ACL, so a missing CR is reported as not found rather
        // than as an ACL refusal.
        throwIfChangeRequestNotFound(user, cr_number);
        throwIfNotAclWritable(user, cr_number);

        final PTError error = new PTError();
        final ChangeApi api = new ChangeApi(error);

        final FormData fd = TypeConverter.convertCrAttributesToFormData(
                args, processService.getProcess());

        // The target CR travels as a problem_number attribute inside the form, because
        // ccmModifyProblem receives only the token and the form.
        fd.addAttribute(new FormAttribute("problem_number",
                                          cr_number,
                                          false));
        
        // modify_time is set from TransitionServiceImpl.tomorrow() and sent with the other
        // changes.
        final Date when = TransitionServiceImpl.tomorrow();
        fd.addAttribute(new FormAttribute("modify_time", when));

        try
        {
            final BulkModifySummary summary = api.ccmModifyProblem(user.getToken(), fd);

            // A call that returns normally can still report per-object failures, so the summary is
            // turned into exceptions here.
            throwIfModifyFailed(summary);
       }
        catch (final CcmApiException e)
        {
            // API failures and I/O failures both surface as ModifyException, the only checked
            // exception the method declares.
            throw new ModifyException(e);
        }
        catch (final IOException e)
        {
            throw new ModifyException(e);
        }
    }

    /**
     * Clear the named attributes of a change request.
     */
    public void deleteAttributes(final String token,
                                 final String cr_number,
                                 final String[] attribute_names)
        throws ModifyException
    {
        // Each name becomes an Attribute built from the name alone, and setAttributes applies them
        // with the same existence and ACL checks as any modify; an empty name array still goes
        // through setAttributes.
        final Attribute[] rip_attrs = new Attribute[attribute_names.length];
        for (int i = 0; i < rip_attrs.length; i++)
        {
            rip_attrs[i] = new Attribute(attribute_names[i]);
        }

        setAttributes(token, cr_number, rip_attrs);
    }

    /**
     * Perform an ad-hoc query on the change process
     *
     * @param token        token to activate
     * @param query_string Change manager query string
     * @param return_attrs A list of attribute to return
     * @return The matching change requests with the requested attributes
     * @throws SyntaxException       If there was a problem with the syntax
     * @throws ChangeRuntimeException If there is a problem with the query
     */
    public ChangeRequest[] query(final String token,
                                        final String query_string,
                                        final String[] return_attrs)
            throws SyntaxException
    {
        final UserInfo user = ApiUtils.activateUser(token);

        // This name identifies the request in the RequestTracker and combines the user with the
        // raw query text.
        final String request_name = "Ad-hoc query for '" + user.getUser() + "'" +
                                ": " + query_string;

        // The tracked request is ended in the finally block, so it is closed whether the query
        // returns or throws.
        final LongRequest async = RequestTracker.instance().beginRequest(user, request_name);

        try
        {
            final String expanded_query =
                expandQuery(token, query_string);

            final PTError error = new PTError();
            final ChangeApi change_api = new ChangeApi(error);

            JApiCSQuery query_results =
                change_api.ccmCRCVQuery(async,
                                        buildChangeRequestQueryString(expanded_query));
            // interrogateErrorResults copies the query errors into the PTError. The syntax check
            // runs first, so code 11 yields a SyntaxException rather than the RuntimeException the
            // general check would throw.
            query_results.interrogateErrorResults(error, false);

            throwOnSyntaxError(error);
            throwOnGeneralError(error);

            final CV[] matching_crs = query_results.ret_cvs.getValue();

            final CrProcess process = processService.getProcess();
            final List<String> attr_list = Arrays.asList(return_attrs);
            // When nothing matched, no bulk fetch is made and an empty FormData is converted
            // instead.
            final FormData form_data =
                (matching_crs.length == 0) ? new FormData() :
                    ServiceLocator.commonApi().
                                getBulkCrAttributes(user,
                                                    Arrays.asList(matching_crs),
                                                    attr_list,
                                                    process);

            return TypeConverter.convertFormDataToChangeRequests(process, form_data, attr_list);
        }
        catch (final CcmApiException e)
        {
            // A CcmApiException is wrapped unchecked, as the ChangeRuntimeException in the javadoc
            // above.
            throw new ChangeRuntimeException(e);
        }
        finally
        {
            RequestTracker.instance().endRequest(async);
        }
    }

    /**
     * Expands variables, with the current time as reference and token bound to the caller's token,
     * then expands dates; the expander uses the system query date format for both steps.
     */
    private String expandQuery(final String token,
                        final String query_string)
    {
        final QueryExpander query_expander = new QueryExpander();
        query_expander.setDateFormat(PTUtility.getSystemData().GetQueryDateFormat());

        final Map<String, String> variable_bindings = Generic.hashMap();
        // $token
        variable_bindings.put("token", token);
        return query_expander.expandDates(query_expander.expand(query_string, new Date(), variable_bindings));
    }

    /**
     * Throw if bulk modify failed, see {@link PartialModifyException} for an
     * example of why a user may care.
     *
     *
     * @param summary the bulk modify summary
     * @throws PartialModifyException if this object failed but other objects were modified
     * @throws ModifyException if an object failed to be modified
     */
    private void throwIfModifyFailed(final BulkModifySummary summary)
            throws PartialModifyException, ModifyException
    {
        // The first failed entry, if any, throws a ModifyException with its value as the message,
        // so failures take precedence over partial modifications.
        for (final Iterator<?> i = summary.getFailed().entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>)i.next();

            throw new ModifyException((String) entry.getValue());
        }

        // The first entry whose modified list is not empty throws PartialModifyException, carrying
        // its key as the CR number, the list and a localized message. With no failures and every
        // list empty, the method returns normally.
        for (final Iterator<?> i = summary.getModifed().entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>)i.next();
            final List<?> modified = (List<?>)entry.getValue();

            if (!modified.isEmpty())
            {
                final String cr_number = (String)entry.getKey();

                throw new PartialModifyException(PTUtility.getStringProvider().
                                                        getResourceString("partialModifyOfCrX", cr_number),
                                                        cr_number,
                                                        modified);
            }
        }
    }

    private static void throwIfChangeRequestNotFound(final UserInfo user,
                                              final String crid)
        throws IdException
    {
        final PTError error = new PTError();

        final ChangeApi api = new ChangeApi(error);

        // The lookup's PTError is not consulted; only the boolean result decides.
        if (!api.ccmProblemExists(user.getToken(), crid))
        {
            throw new IdException(PTUtility.getStringProvider()
                                           .getResourceString("changeRequestXNotFound", crid));
        }
    }

    private static void throwIfNotAclWritable(final UserInfo user,
                                       final String crid)
        throws ModifyException
    {
        // GroupSecurity is built with 0 as its second argument; the PTError given to the check is
        // discarded, and only the boolean decides.
        final GroupSecurity security = new GroupSecurity(user, 0);
        if (!security.isCRWritable(crid, new PTError()))
        {
            throw new ModifyException(PTUtility.getStringProvider()
                                              .getResourceString("aclPreventedWriteCrX", crid));
        }
    }

    /**
     * Given a user supplied query string, append the cvtype to it only returning changerequests.
     */
    private static String buildChangeRequestQueryString(final String query)
    {
        // The query is trimmed, so a blank one matches all change requests; status='open' becomes
        // status='open' and cvtype='problem'.
        final String query_string = query.trim();

        return (query_string.length() == 0)
                ? CHANGE_REQUEST_QUERY
                : query_string + " and " + CHANGE_REQUEST_QUERY;
    }

    private void throwOnSyntaxError(final PTError error)
        throws SyntaxException
    {
        // Only error code 11 maps to SyntaxException, with the localized malformedCmQuery message.
        if (error.getErrorCode() == 11)
        {
            throw new SyntaxException(PTUtility.getStringProvider()
                                               .getResourceString("malformedCmQuery"));
        }
    }

    /**
     * Given a resource key for the default string provider,
     * return the *internationalized* message.
     */
    public String getMessage(final String key, final String ... parameters)
    {
        final StringProvider provider = PTUtility.getStringProvider();

        try
        {
            // An empty parameter array selects the one-argument lookup.
            if (parameters.length == 0)
                return provider.getResourceString(key);

            return provider.getResourceString(key, parameters);
        }
        catch (final MissingResourceException ex)
        {
            // non-localized fallback: the key followed by the parameters
            log.warn("missing resource string for key " + key);

            // Key 'x' with parameters 'a' and 'b' gives 'x [a, b]', and with no parameters 'x []'.
            return key + " " + Arrays.asList(parameters);
        }
    }

    /**
     * Given a StringBundle's name and a key within that bundle,
     * return the *internationalized* message.
     */
    public String getMessageFrom(final String bundleName,
                                 final String key,
                                 final String ... parameters)
    {
        try
        {
            // The bundle lookup sits inside the try, so a MissingResourceException from it is
            // handled the same way as a missing key.
            final StringProvider provider =
                StringBundle.forName(bundleName);

            if (parameters.length == 0)
                return provider.getResourceString(key);

            return provider.getResourceString(key, parameters);
        }
        catch (final MissingResourceException ex)
        {
            // non-localized fallback: the key followed by the parameters
            log.warn("missing resource string for bundle/key " + bundleName + "/" + key);

            return key + " " + Arrays.asList(parameters);
        }
    }

    private void throwOnGeneralError(final PTError error)
    {
        switch (error.getErrorCode())
        {
            // Codes 0 and 100 return quietly; any code not listed throws an unchecked
            // RuntimeException with the PTError message.
            case 0:
                //$FALL-THROUGH$
            case 100:
                return;
            case 3:
                // Ignore _permission events_, let some later application layer
                // take care of reporting it
                return;
            default:
                final String errmsg = error.getMessage();
                // The Java literal is a backslash followed by n, two characters, so a message
                // ending in that text loses those two characters.
                if (errmsg.endsWith("\\n"))
                    throw new RuntimeException(errmsg.substring(0, errmsg.length() - 2));

                throw new RuntimeException(errmsg);
        }
    }
}
