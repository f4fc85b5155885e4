/*
 * Implements the operations behind the XML API servlet. Form builders fill a RequestParameters
 * from the caller's arguments, render a page through the one PTweb held per instance and return it
 * XML-encoded. Data operations parse the csapi_cobject_data entries into a FormData, pull required
 * keys out with take and pass the rest to services from ServiceLocator or to ChangeApi and
 * RelationApi. Failures surface as CsApiException: code 1 mostly for invalid request data, unknown
 * names and token lookup, and code 1000 for failed backend operations, usually carrying the
 * PTError message. Where a method needs the user, the token is resolved through CcmApi.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.ScriptLauncher;
import com.torlavex.cs.scripting.UnsupportedLanguageException;
import com.torlavex.cs.task.ClusterTask;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Operations of the XML API servlet (CsAPI): the forms of the web client returned as encoded
 * HTML, the attribute sets of CRs, tasks and objects as XML, and the CR, task, object, relation,
 * attachment, configuration, package and script operations on the request data
 * (csapi_request_data with one csapi_cobject_data per attribute).
 */
public class CsApiBase extends ServletBase {
    private static final Logger log = Logger.getLogger(CsApiBase.class);

    private static final long serialVersionUID = 1L;

    /** Renders the web client's forms. */
    private final PTweb forms = new PTweb();

    // ---------------------------------------------------------------- request data

    /** The attributes of the request data whose csapi_cobject_data_is_modified is true. */
    static FormData requestData(Node requestData) throws CsApiException {
        // getElementsByTagName searches all descendants, so csapi_cobject_data elements nested at
        // any depth under the request data are collected too.
        NodeList entries = ((Element) requestData).getElementsByTagName("csapi_cobject_data");
        // A request with no attribute entries is rejected instead of being treated as an empty
        // change.
        if (entries.getLength() == 0) {
            throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
        }
        FormData fd = new FormData();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String name = child(entry, "csapi_cobject_data_name");
            // A single entry without a name rejects the whole request, even when that entry is not
            // flagged as modified.
            if (name == null) {
                throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
            }
            // Only entries whose modified flag is "true" (case ignored) are kept. An absent or
            // other flag drops the attribute silently, so identifiers such as problem_number must
            // also be flagged to reach the operations below.
            if ("true".equalsIgnoreCase(child(entry, "csapi_cobject_data_is_modified"))) {
                String value = child(entry, "csapi_cobject_data_value");
                // A modified entry without a value element is stored as the empty string, never as
                // null.
                fd.addAttribute(new FormAttribute(name, value == null ? "" : value, true, true));
            }
        }
        return fd;
    }

    private static String child(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        // Takes the trimmed text of the first matching descendant. null means the tag is absent,
        // while an empty element yields "".
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** Removes and returns a required attribute of the request data. */
    private static String take(FormData fd, String name) throws CsApiException {
        // Removing the key leaves the FormData with only the attributes to change, so the
        // identifier is not passed on as an attribute. An absent key and one without a value both
        // fail with code 1.
        FormAttribute fa = fd.removeAttribute(name);
        if (fa == null || !fa.hasValue()) {
            throw new CsApiException("Missing required attribute: " + name, 1);
        }
        return fa.getValue();
    }

    /** The attribute set as csapi_cobject_data elements, the form the client sends back. */
    static String attributesToXml(FormData fd) {
        XmlBuilder xb = new XmlBuilder(false);
        for (Enumeration<String> e = fd.enumKeys(); e.hasMoreElements();) {
            FormAttribute fa = fd.getAttribute(e.nextElement());
            // A null value is written as an empty element, so every attribute has exactly one
            // name, value, read-only and required element.
            xb.beginElement("csapi_cobject_data")
                    .simpleElement("csapi_cobject_data_name", fa.getName())
                    .simpleElement("csapi_cobject_data_value", fa.getValue() == null ? "" : fa.getValue())
                    .simpleElement("csapi_cobject_data_read_only", fa.isReadOnly())
                    .simpleElement("csapi_cobject_data_required", fa.isRequired())
                    .endElement();
        }
        return xb.toString();
    }

    private static CsApiException failed(String what, PTError error) {
        // The PTError message is appended only when present: "Failed to submit task: msg", or just
        // "Failed to submit task". The code is always 1000.
        return new CsApiException(what + (error.getMessage() == null ? "" : ": " + error.getMessage()), 1000);
    }

    private static UserInfo user(String token) throws CsApiException {
        try {
            // Any failure to resolve the token, whatever its type, becomes a code-1 CsApiException
            // with the same message.
            return new CcmApi().GetActiveUserInfo(token);
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1);
        }
    }

    // ---------------------------------------------------------------- forms

    private static RequestParameters formParameters(String token, String role, String user, String database,
            String actionFlag, String templateFlag) {
        RequestParameters rp = new RequestParameters();
        add(rp, "token", token);
        add(rp, "role", role);
        add(rp, "user", user);
        add(rp, "database", database);
        add(rp, "ACTION_FLAG", actionFlag);
        add(rp, "TEMPLATE_FLAG", templateFlag);
        return rp;
    }

    private static void add(RequestParameters rp, String name, String value) {
        // Null arguments are left out, so the form code finds the parameter missing rather than
        // set to null.
        if (value != null) {
            rp.addParameter(name, value);
        }
    }

    private static String encoded(String html) {
        // A null page becomes an empty string instead of an error. The HTML is XML-encoded so it
        // travels as text inside the XML response.
        return html == null ? "" : PTUtility.xmlEncode(html, false);
    }

    /** The form an action flag names (report, query, frames, admin, task submit forms). */
    protected String LoadForm(String token, String role, String user, String database, String actionFlag,
            String templateFlag, PTError error) throws CsApiException {
        RequestParameters rp = formParameters(token, role, user, database, actionFlag, templateFlag);
        // The action flag is mapped to a numeric action type, and each known type picks one PTweb
        // form. 54 and 295 both give the admin form, and any other type is refused with code 1.
        switch (PTUtility.getActionType(actionFlag)) {
            case 43:
                return encoded(forms.ReportForm(rp, error));
            case 44:
                return encoded(forms.QueryForm(rp, error));
            case 51:
                return encoded(forms.ButtonBarForm(rp, error));
            case 52:
                return encoded(forms.StatusForm(rp, error));
            case 53:
                return encoded(forms.WorkSpaceForm(rp, error));
            case 54:
            case 295:
                return encoded(forms.AdminForm(rp, error));
            case 55:
                return encoded(forms.ExitForm(rp, error));
            case 70:
                return encoded(forms.TaskSubmitForm(rp, error));
            case 96:
                return encoded(forms.Main_ButtonBarForm(rp, error));
            default:
                throw new CsApiException("Unknown form: " + actionFlag, 1);
        }
    }

    protected String ProblemShowForm(String token, String role, String user, String database, int actionType,
            String templateFlag, String relation, String modifiable, String problemNumber, String externalData,
            PTError error) throws CsApiException {
        // Type 75 selects the attribute-only CR show form, and every other type selects the full
        // show form.
        RequestParameters rp = formParameters(token, role, user, database,
                actionType == 75 ? "problem_attr_show_form" : "problem_show_form", templateFlag);
        add(rp, "RELATION_NAME", relation);
        add(rp, "IS_MODIFIABLE", modifiable);
        add(rp, "problem_number", problemNumber);
        add(rp, "EXTERNAL_CONTEXT_DATA", externalData);
        return encoded(forms.ProblemShowForm(rp, error));
    }

    protected String ProblemSubmitForm(String token, String role, String user, String database, String actionFlag,
            int actionType, String templateFlag, String relation, String problemNumber, String externalData,
            PTError error) throws CsApiException {
        RequestParameters rp = formParameters(token, role, user, database, actionFlag, templateFlag);
        add(rp, "RELATION_NAME", relation);
        add(rp, "problem_number", problemNumber);
        add(rp, "EXTERNAL_CONTEXT_DATA", externalData);
        return encoded(forms.ProblemSubmitForm(rp, error));
    }

    protected String TaskShowForm(UserInfo ui, int actionType, String templateFlag, String relation,
            String modifiable, String taskNumber, PTError error) throws CsApiException {
        // Token, role, user and database come from the UserInfo. Type 76 selects the
        // attribute-only task form, and any other type the full one.
        RequestParameters rp = formParameters(ui.getToken(), ui.getRole(), ui.getUser(), ui.getDatabase(),
                actionType == 76 ? "task_attr_show_form" : "task_show_form", templateFlag);
        add(rp, "RELATION_NAME", relation);
        add(rp, "IS_MODIFIABLE", modifiable);
        add(rp, "task_number", taskNumber);
        return encoded(forms.TaskShowForm(rp, error));
    }

    protected String FramesetForm(String token, String role, String user, String database, String actionFlag,
            String templateFlag, String taskNumber, String taskStatus, String problemNumber, String problemStatus,
            String object, String externalData, PTError error) throws CsApiException {
        RequestParameters rp = formParameters(token, role, user, database, actionFlag, templateFlag);
        add(rp, "task_number", taskNumber);
        add(rp, "task_status", taskStatus);
        add(rp, "problem_number", problemNumber);
        add(rp, "problem_status", problemStatus);
        add(rp, "object", object);
        add(rp, "EXTERNAL_CONTEXT_DATA", externalData);
        return encoded(forms.FramesetForm(rp, error));
    }

    /** The CR's show form of the template, or with an attribute template its modifiable attributes. */
    protected String PreCRModify(String token, String user, String role, String templateFlag, String attributeFlag,
            String problemNumber, boolean allTransitions, PTError error) throws CsApiException {
        // With a template, the CR is rendered as HTML with SUPP_ALL_TRANSITIONS set to "true" or
        // "false", and no database parameter is passed.
        if (templateFlag != null) {
            RequestParameters rp = formParameters(token, role, user, null, "problem_show_form", templateFlag);
            add(rp, "problem_number", problemNumber);
            add(rp, "SUPP_ALL_TRANSITIONS", String.valueOf(allTransitions));
            return encoded(forms.ProblemShowForm(rp, error));
        }
        // Without a template, the role's state security for the attribute template builds the
        // FormData of attributes to fetch. ccmProblemShow fills their values, and the result is
        // returned as csapi_cobject_data XML, not HTML.
        FormData fd = PTUtility.getCRProcessSecurity().getStateSecurity(role, attributeFlag, false, problemNumber, null);
        if (!new ChangeApi(error).ccmProblemShow(token, fd, false)) {
            throw failed("Failed to read change request " + problemNumber, error);
        }
        return attributesToXml(fd);
    }

    protected String PreCRAttrModify(String token, String role, String user, String database, String templateFlag,
            String problemNumber, boolean allTransitions, PTError error) throws CsApiException {
        RequestParameters rp = formParameters(token, role, user, database, "problem_attr_show_form", templateFlag);
        add(rp, "problem_number", problemNumber);
        add(rp, "SUPP_ALL_TRANSITIONS", String.valueOf(allTransitions));
        return encoded(forms.ProblemShowForm(rp, error));
    }

    /** The transition form (template from2to) of the CR. */
    protected String PreCRTransition(String token, String role, String templateFlag, String problemNumber,
            PTError error) throws CsApiException {
        // The token is resolved to the user name first, so an invalid token fails with code 1
        // before any form is rendered.
        RequestParameters rp = formParameters(token, role, user(token).getUser(), null, "problem_show_form", templateFlag);
        add(rp, "problem_number", problemNumber);
        add(rp, "early_pre_transition_triggers", "true");
        return encoded(forms.ProblemShowForm(rp, error));
    }

    /** The role's CR submit form of the template. */
    protected String PreCRSubmit(String role, String templateFlag, PTError error) throws CsApiException {
        // The page is built straight from the role's template file, with only role and
        // TEMPLATE_NAME as data and not through PTweb. A null page encodes to an empty string.
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        data.put("role", role);
        data.put("TEMPLATE_NAME", templateFlag);
        return encoded(loadTemplate(data, PTUtility.getSystemData().getTemplateFile(templateFlag, role), error));
    }

    /** The submit form filled from the CR to copy. */
    protected String PreCRCopy(String token, String role, String templateFlag, String problemNumber, PTError error)
            throws CsApiException {
        RequestParameters rp = formParameters(token, role, user(token).getUser(), null, "problem_submit_form", templateFlag);
        add(rp, "problem_number", problemNumber);
        return encoded(forms.ProblemSubmitForm(rp, error));
    }

    /** The task's show form of the template, or with an attribute template its attributes. */
    protected String PreTaskModify(UserInfo ui, String templateFlag, String attributeFlag, String taskNumber,
            PTError error) throws CsApiException {
        if (templateFlag != null) {
            // Type 47 is not 76, so the full task show form is built, with IS_MODIFIABLE "true"
            // and no relation.
            return TaskShowForm(ui, 47, templateFlag, null, "true", taskNumber, error);
        }
        // The task's modify security for the attribute template lists the attribute names, and
        // their current values are fetched through the common API. Any failure becomes code 1000
        // with the cause attached.
        FormData fd = PTUtility.getTaskProcessSecurity().getModifySecurity(taskNumber, attributeFlag);
        try {
            return attributesToXml(ServiceLocator.commonApi().getTaskAttributes(ui, taskNumber, fd.getAttributeNameList()));
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
    }

    protected String PreTaskSubmit(String templateFlag) throws CsApiException {
        PTError error = new PTError();
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        data.put("TEMPLATE_NAME", templateFlag);
        String page = loadTemplate(data, PTUtility.getSystemData().getTemplateFile(templateFlag, null), error);
        // Unlike PreCRSubmit, a null page is an error here, reported with the message from this
        // method's own PTError.
        if (page == null) {
            throw failed("Failed to load " + templateFlag, error);
        }
        return encoded(page);
    }

    protected String PreTaskCopy(UserInfo ui, String templateFlag, String taskNumber, PTError error)
            throws CsApiException {
        RequestParameters rp = formParameters(ui.getToken(), ui.getRole(), ui.getUser(), ui.getDatabase(),
                "task_submit_form", templateFlag);
        add(rp, "task_number", taskNumber);
        return encoded(forms.TaskSubmitForm(rp, error));
    }

    /** The attributes (attribute names separated by |) of the object. */
    protected String PreObjectModify(String token, String attributes, String cvid, PTError error)
            throws CsApiException {
        // A null attribute set and a failed show both end in the same error. When fd is null, the
        // short-circuit skips resolving the token.
        FormData fd = PTUtility.getObjectProcessSecurity().getObjectAttributes(attributes, cvid);
        if (fd == null || !new ChangeApi(error).ccmObjectShow(user(token), fd)) {
            throw failed("Failed to read object " + cvid, error);
        }
        return attributesToXml(fd);
    }

    // ---------------------------------------------------------------- CRs and tasks

    /** Sets the request data's attributes on the CR its problem_number names. */
    protected String CRModify(String user, String token, Node requestData, PTError error) throws CsApiException {
        // The attributes flagged as modified are applied to the CR. problem_number must be among
        // the flagged entries, or take fails with code 1.
        FormData fd = requestData(requestData);
        String cr = take(fd, "problem_number");
        try {
            ServiceLocator.commonApi().setAttributes(user(token), cr, fd);
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
        return "Modified change request " + cr;
    }

    /** Moves the CR problem_number to the state crstatus, with the transition's required attributes. */
    protected String CRTransition(UserInfo ui, Node requestData) throws CsApiException {
        FormData fd = requestData(requestData);
        // Transition security runs before problem_number and crstatus are removed, so it still
        // finds them in the FormData it checks.
        PTUtility.getCRProcessSecurity().processTransitionSecurity(ui, fd);
        String cr = take(fd, "problem_number");
        String state = take(fd, "crstatus");
        try {
            // The text returned by the transition service is this method's result. Any exception,
            // including one from getProcess, becomes code 1000.
            return ServiceLocator.transitionService().transition(ui, cr, state, fd,
                    ServiceLocator.processService().getProcess());
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
    }

    /** Submits a CR in the submit state crstatus (else the process's first); returns its number. */
    protected String CRSubmit(UserInfo ui, Node requestData, PTError error) throws CsApiException {
        FormData fd = requestData(requestData);
        // crstatus is optional. When it is absent or has no value, the first of the process's
        // submit states is used, and an empty list of submit states ends in the code-1000 catch.
        // It is removed either way, so it is not submitted as a CR attribute.
        FormAttribute state = fd.removeAttribute("crstatus");
        try {
            return ServiceLocator.commonApi().submit(ui, state != null && state.hasValue() ? state.getValue()
                    : ServiceLocator.processService().getProcess().getAllSubmitStates().get(0), fd);
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
    }

    /** Submits a CR and relates the CR problemNumber to it. */
    protected String CRSubmitCRAssoc(UserInfo ui, Node requestData, String relation, String problemNumber,
            PTError error) throws CsApiException {
        // The CR is submitted before the relation is made. If relating fails, the new CR stays in
        // place and the thrown error does not carry its number.
        String cr = CRSubmit(ui, requestData, error);
        relate(ui.getToken(), 61, relation, problemNumber, cr, false, error);
        return cr;
    }

    protected String TaskSubmit(String token, Node requestData) throws CsApiException {
        PTError error = new PTError();
        // requestData may reject malformed input with code 1 before anything is submitted. A null
        // task means the submit failed, and this method's own PTError supplies the message.
        ClusterTask task = new ChangeApi(error).ccmSubmitTask(token, requestData(requestData));
        if (task == null) {
            throw failed("Failed to submit task", error);
        }
        return task.taskId();
    }

    /** Submits a task and associates it with the CR problemNumber. */
    protected String TaskSubmitCRAssoc(String token, Node requestData, String problemNumber, PTError error)
            throws CsApiException {
        String task = TaskSubmit(token, requestData);
        // Relates the CR to the new task under the fixed name associated_task with kind 62. As in
        // CRSubmitCRAssoc, the task stays submitted if this step fails.
        relate(token, 62, "associated_task", problemNumber, task, false, error);
        return task;
    }

    protected String taskModify(UserInfo ui, Node requestData, PTError error) throws CsApiException {
        FormData fd = requestData(requestData);
        // task_number must be flagged as modified in the request to be present here.
        String task = take(fd, "task_number");
        try {
            ServiceLocator.commonApi().setTaskAttributes(ui, task, fd);
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
        return "Modified task " + task;
    }

    /** Moves the task task_number to the state status. */
    protected String taskTransition(UserInfo ui, Node requestData, PTError error) throws CsApiException {
        FormData fd = requestData(requestData);
        String task = take(fd, "task_number");
        // The target state comes from the attribute status, not crstatus. Both it and task_number
        // are removed before the remaining attributes go to transitionTask.
        String state = take(fd, "status");
        try {
            ServiceLocator.commonApi().transitionTask(ui, task, state, fd);
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
        return "Transitioned task " + task + " to " + state;
    }

    // ---------------------------------------------------------------- relations

    private static String relate(String token, int type, String relation, String from, String to, boolean delete,
            PTError error) throws CsApiException {
        try {
            // A null answer and a fatal PTError both count as failure. The first catch rethrows
            // that CsApiException unchanged, so the second catch does not rewrap it as code 1000.
            String answer = PTactionBase.relate(token, type, relation, from, to, delete, error);
            if (answer == null || error.isFatalError()) {
                throw failed("Failed to " + (delete ? "delete" : "create") + " relation " + relation, error);
            }
            return answer;
        } catch (CsApiException e) {
            throw e;
        } catch (Exception e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
    }

    /** The relation kind (CCM_PROBLEM_TASK ...) of the reverse direction. */
    private static int reverse(int type) {
        // Treats type-61 as cell 3*r+c of a 3-by-3 grid and returns the transposed cell 3*c+r. For
        // example, 62 (t=1) gives 61+3+0=64, and 64 (t=3) gives 61+0+1=62. 61, 65 and 69 map to
        // themselves, and applying the method twice returns any input from 61 to 69.
        return 61 + (type - 61) % 3 * 3 + (type - 61) / 3;
    }

    /** Relates from_object to to_object (both ways when bothway is true); key is the relation kind. */
    protected String CreateRelation(String token, String to, String from, String bothway, String relation,
            String key, PTError error) throws CsApiException {
        // The relation kind is looked up from the key. The forward relation runs from 'from' to
        // 'to'. When bothway parses as true (case ignored; any other text is false), a relation of
        // the reverse kind also runs back. If that second call fails, the first relation already
        // exists.
        int type = PTUtility.getActionType(key);
        String answer = relate(token, type, relation, from, to, false, error);
        if (Boolean.parseBoolean(bothway)) {
            relate(token, reverse(type), relation, to, from, false, error);
        }
        return answer;
    }

    protected String DeleteRelation(String token, String to, String from, String bothway, String relation,
            String key, PTError error) throws CsApiException {
        int type = PTUtility.getActionType(key);
        // Mirrors CreateRelation with delete set. Only the forward call's answer is returned.
        String answer = relate(token, type, relation, from, to, true, error);
        if (Boolean.parseBoolean(bothway)) {
            relate(token, reverse(type), relation, to, from, true, error);
        }
        return answer;
    }

    // ---------------------------------------------------------------- list boxes, queries, reports

    private static String listXml(ConfigEntry entry, String name, PTError error) throws CsApiException {
        // A null entry means the lookup found no such list box, and the PTError it filled supplies
        // the message.
        if (entry == null) {
            throw failed("No such list: " + name, error);
        }
        XmlBuilder xb = new XmlBuilder(false);
        int labels = entry.GetType() == 71 ? entry.SizeLabels() : 0; // only value list boxes have labels
        for (int i = 0; i < entry.SizeValues(); i++) {
            xb.simpleElement("csapi_listbox_value", entry.GetValuebyIndex(i));
            // Each value is paired with its label, or with itself once the labels run out or when
            // the list has none. For values a, b, c with labels X, Y, the labels emitted are X, Y,
            // c.
            xb.simpleElement("csapi_listbox_label", i < labels ? entry.GetLabelbyIndex(i) : entry.GetValuebyIndex(i));
        }
        return xb.toString();
    }

    protected String getValueListbox(String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        // Each list getter uses a fresh PTError, so a failure message comes only from its own
        // lookup.
        return listXml(PTUtility.getSystemData().GetValueListBoxItem(name, token, profileType, error), name, error);
    }

    protected String getListbox(String database, String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        return listXml(PTUtility.getSystemData().GetListBoxItem(name, token, profileType, error), name, error);
    }

    protected String getDataListbox(String role, String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        return listXml(PTUtility.getSystemData().GetDataListBoxItem(name, token, profileType, error), name, error);
    }

    /** The members (queries or reports) of the data list box. */
    protected String getList(String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        ConfigEntry entry = PTUtility.getSystemData().GetDataListBoxItem(name, token, profileType, error);
        if (entry != null) {
            // Two steps: the data list box names, for the user's role, the list to load, and then
            // that list's members are emitted. A failure at either step gives the same "No such
            // list" error, and resolving the token may fail first with code 1.
            entry = PTUtility.getSystemData().GetListItem(entry.GetLists(user(token).getRole()), token, profileType, error);
        }
        if (entry == null) {
            throw failed("No such list: " + name, error);
        }
        XmlBuilder xb = new XmlBuilder(false);
        for (Object member : entry.GetValues()) {
            // Members are written with String.valueOf, so a null member would appear as the text
            // "null".
            xb.simpleElement("csapi_list_value", String.valueOf(member));
        }
        return xb.toString();
    }

    protected String getReport(String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        ConfigEntry entry = PTUtility.getSystemData().GetRelReportItem(name, token, profileType, error);
        if (entry == null) {
            throw failed("No such report: " + name, error);
        }
        // Emits the name, then the entry's query, export form and description, each as its own
        // element.
        return new XmlBuilder(false).simpleElement("csapi_report_name", name)
                .simpleElement("csapi_report_query", entry.GetQuery())
                .simpleElement("csapi_report_export_form", entry.GetExportForm())
                .simpleElement("csapi_report_description", entry.GetDescription()).toString();
    }

    protected String getQuery(String name, String token, int profileType) throws CsApiException {
        PTError error = new PTError();
        ConfigEntry entry = PTUtility.getSystemData().GetQueryItem(name, token, profileType, error);
        if (entry == null) {
            throw failed("No such query: " + name, error);
        }
        return new XmlBuilder(false).simpleElement("csapi_query_name", name)
                .simpleElement("csapi_query_string", entry.GetQryString())
                .simpleElement("csapi_query_description", entry.GetDescription()).toString();
    }

    // ---------------------------------------------------------------- objects and attachments

    protected String CreateMiscObject(String token, String type, PTError error) throws CsApiException {
        // The output is XML-encoded as text. A null output or a fatal PTError is a code-1000
        // failure.
        String output = new RelationApi(error).ccmCreateMiscObject(token, type);
        if (output == null || error.isFatalError()) {
            throw failed("Failed to create object", error);
        }
        return PTUtility.xmlEncode(output, false);
    }

    /** A file uploaded through CsOBJ (in the temp folder), checked against the size the client sent. */
    private static File uploaded(String fileName, String size) throws CsApiException {
        try {
            // Both paths are made canonical, so ".", ".." and symbolic links are resolved before
            // the check. The file must sit directly in the temp folder and be a regular file, so
            // names such as "sub/x" or "../x" are refused with code 1.
            File dir = new File(PTUtility.getTempDir()).getCanonicalFile();
            File file = new File(dir, fileName).getCanonicalFile();
            if (!dir.equals(file.getParentFile()) || !file.isFile()) {
                throw new CsApiException("No such uploaded file: " + fileName, 1);
            }
            // The sent size must equal the file's length exactly once trimmed: " 1024 " passes for
            // a 1024-byte file. A non-numeric size is reported as an invalid attachment size with
            // code 1.
            if (file.length() != Long.parseLong(size.trim())) {
                throw new CsApiException("Uploaded file " + fileName + " has " + file.length() + " bytes, not " + size, 1);
            }
            return file;
        } catch (IOException e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        } catch (NumberFormatException e) {
            throw new CsApiException("Invalid attachment size: " + size, 1);
        }
    }

    /** Attaches the uploaded file to the CR under the relation. */
    protected String CreateCRObject(String token, String problemNumber, String relation, String webType,
            String textType, String comment, boolean binary, String fileName, String attachmentName,
            String attachmentSize, PTError error) throws CsApiException {
        // The upload is checked before the token is resolved. Only RuntimeException from the
        // attachment service is converted to code 1000.
        File file = uploaded(fileName, attachmentSize);
        try {
            ServiceLocator.attachmentService().addAttachment(user(token), problemNumber, file, attachmentName,
                    relation, comment);
        } catch (RuntimeException e) {
            throw new CsApiException(e.getMessage(), 1000, e);
        }
        return "Attached " + attachmentName + " to change request " + problemNumber;
    }

    /** Replaces the object's source with the uploaded file. */
    protected String SetObject(String token, String cvid, String fileName, String comment, String size,
            PTError error) throws CsApiException {
        File file = uploaded(fileName, size);
        // The object's source is set to the uploaded file's name (not its path) together with the
        // comment in one call. Success is judged only by PTError's fatal flag.
        new ChangeApi(error).ccmObjectModifyAttrs(token, new CV[] { new CV(Integer.parseInt(cvid)) },
                new String[] { "source", "comment" }, new String[] { file.getName(), comment });
        if (error.isFatalError()) {
            throw failed("Failed to set object " + cvid, error);
        }
        return "Set object " + cvid;
    }

    protected String GetAttachmentSize(String token, String cvid, PTError error) throws CsApiException {
        FormData fd = PTUtility.getObjectProcessSecurity().GetAttachmentSizeData(cvid);
        if (!new ChangeApi(error).ccmObjectShow(user(token), fd)) {
            throw failed("Failed to read attachment " + cvid, error);
        }
        // Returns the attachment_size value as text, exactly as the show call filled it in.
        return fd.getAttribute("attachment_size").getValue();
    }

    /** The signatures in the CR's e-signature attribute, as XML. */
    protected String VerifySignatures(String token, String problemNumber, String attribute, PTError error)
            throws CsApiException {
        // A null value means the attribute could not be read. After loading, a fatal PTError marks
        // the signature invalid; otherwise the manager's XML is returned.
        String value = new ChangeApi(error).ccmGetCRAttributeValue(token, problemNumber, attribute);
        if (value == null) {
            throw failed("Failed to read " + attribute + " of change request " + problemNumber, error);
        }
        ESignatureMgr signatures = new ESignatureMgr(error);
        signatures.LoadESignature(value);
        if (error.isFatalError()) {
            throw failed("Invalid electronic signature", error);
        }
        return signatures.toXML();
    }

    // ---------------------------------------------------------------- configuration

    /** Defines the attributes (names, control types and labels) in the system configuration. */
    protected String SetAttributes(String[] attributes, String[] types, String[] labels, String section)
            throws CsApiException {
        // All three arrays must have the same length. Each type is checked just before its
        // attribute is created, so an unknown type at index i stops the loop with attributes 0 to
        // i-1 already defined.
        if (attributes.length != types.length || attributes.length != labels.length) {
            throw new CsApiException("Attribute names, types and labels do not match", 1);
        }
        for (int i = 0; i < attributes.length; i++) {
            if (PTUtility.getControlType(types[i]) < 0) {
                throw new CsApiException("Unknown attribute type: " + types[i], 1);
            }
            Hashtable<String, String> label = new Hashtable<String, String>();
            // The label is keyed by the section in square brackets: section "CR" gives "[CR]", and
            // no section gives "[FILE]".
            label.put("[" + (section == null ? "FILE" : section) + "]", labels[i]);
            PTUtility.getSystemData().GetPTDataStruct().NewAttribute(attributes[i], types[i], label);
        }
        return "Set " + attributes.length + " attributes";
    }

    /** The configured attributes with their control types. */
    protected String GetAttributes() throws CsApiException {
        XmlBuilder xb = new XmlBuilder(false);
        for (Object o : PTUtility.getSystemData().GetAttrSection().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String type;
            // A data type with no known control-type name falls back to CCM_STRING instead of
            // failing the whole listing.
            try {
                type = PTUtility.getControlType(((ConfigEntry) entry.getValue()).GetDataType());
            } catch (NoSuchFieldException e) {
                type = "CCM_STRING";
            }
            xb.beginElement("csapi_attribute")
                    .simpleElement("csapi_attribute_name", String.valueOf(entry.getKey()))
                    .simpleElement("csapi_attribute_type", type)
                    .endElement();
        }
        return xb.toString();
    }

    /** Installs (install_package) or uninstalls a package and returns the installer's log. */
    protected String PackageInstallUninstall(String packageName, String backupDir, String actionFlag, String roles,
            String token) {
        PackageInstaller.setErrorLog(""); // as WsUpdate: this request's logs only
        PackageInstaller.setInfoLog("");
        try {
            PackageInstaller.setStatusLog("");
            if (backupDir.length() == 0 && roles.length() == 0) { // CsAPI names the package only: as it was installed
                String[] backupAndRoles = PackageInstaller.getBackupNameAndRoleList(packageName);
                backupDir = backupAndRoles[0];
                roles = backupAndRoles[1];
            }
            // install_package uses the two-argument thread, and any other action flag uses the
            // constructor with backup folder, roles and false. join waits for the thread, so the
            // logs read below are complete.
            PackageInstallerThread pit = "install_package".equals(actionFlag)
                    ? new PackageInstallerThread(packageName, token)
                    : new PackageInstallerThread(packageName, backupDir, roles, token, false);
            pit.start();
            pit.join();
        } catch (Exception e) {
            // Any exception, including an interrupted join or a null backupDir or roles, is passed
            // to PrintError instead of being thrown.
            PackageInstaller.PrintError(e.getMessage());
        }
        // The outcome depends only on whether the error log is non-empty afterwards: error text
        // "x" gives "Package install_package failed: x".
        String errors = PackageInstaller.getErrorLog();
        return errors.length() > 0 ? "Package " + actionFlag + " failed: " + errors
                : "Package " + actionFlag + " succeeded: " + PackageInstaller.getInfoLog();
    }

    /**
     * Asks the licence manager for the named licence; "true" only when it grants it.
     */
    protected String validateLicense(String license) {
        try {
            // Any exception from the licence check counts as a refusal. The answer is the text
            // "true" or "false", not a boolean.
            ServiceLocator.licenseManager().validateLicenseByName(license);
            return "true";
        } catch (Exception e) {
            log.info("License " + license + " refused: " + e.getMessage());
            return "false";
        }
    }

    /** Starts an integration session for the user; its token is returned to the integration. */
    protected String initIntegration(UserInfo ui, String key) {
        // Only the key's length is logged. The returned token is the user's existing one,
        // XML-encoded.
        log.info("Integration " + key.length() + " started for " + ui.getUser());
        return PTUtility.xmlEncode(ui.getToken(), false);
    }

    /**
     * Runs the named script of the scripts folder with the request's data ("data"), the user
     * ("user") and the trigger API ("change"); returns what the script appended to "output".
     */
    public String callBsfScript(UserInfo ui, String scriptName, String scriptData)
            throws IOException, UnsupportedLanguageException, BSFException, CsApiException {
        File dir = new File(PTUtility.getScriptsDir()).getCanonicalFile();
        File script = new File(dir, scriptName).getCanonicalFile();
        // The canonical script path must lie strictly inside the scripts folder (folder path plus
        // separator), so "../x" or the folder itself is refused with code 1.
        if (!script.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new CsApiException("Invalid script name: " + scriptName, 1);
        }
        ScriptLauncher launcher = new ScriptLauncher();
        launcher.registerBean("data", scriptData);
        launcher.registerBean("user", ui);
        launcher.registerBean("change", ServiceLocator.changeTriggerApi());
        StringBuffer output = new StringBuffer();
        launcher.registerBean("output", output);
        // executeScript receives the folder and the name as given, not the canonical file.
        // IOException, BSFException and UnsupportedLanguageException reach the caller unwrapped.
        launcher.executeScript(dir.getPath(), scriptName);
        return output.toString();
    }

    /** The page the client polls while the report runs (template ReportCompletionCheck by default). */
    protected String LoadReportCompletionCheck(UserInfo ui, String templateFlag, String ccmFile, String reportName,
            String reportType, LongRequest request, PTError error) {
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        // Packs the file, report name, report type and the user's files folder into one
        // '|'-separated value, for example "a.ccm|r|t|" followed by the folder.
        data.put("ERROR_STATE", ccmFile + "|" + reportName + "|" + reportType + "|"
                + PTUtility.getTrapezeWsfilesDir(ui.getUser()));
        data.put("CCM_FILE", ccmFile);
        data.put("role", ui.getRole());
        data.put("token", ui.getToken());
        data.put("database", ui.getDatabase());
        data.put("user", ui.getUser());
        data.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
        // Hashtable rejects null values, so without a LongRequest the key is left out rather than
        // set to null.
        if (request != null) {
            data.put("long_request_id", request.getId());
        }
        // A null or empty template flag falls back to ReportCompletionCheck, whose file is looked
        // up for the user's role.
        String template = templateFlag == null || templateFlag.length() == 0 ? "ReportCompletionCheck" : templateFlag;
        return encoded(loadTemplate(data, PTUtility.getSystemData().getTemplateFile(template, ui.getRole()), error));
    }
}
