/*
 * Holds the installed CR process, read from cr_process.xml in the system directory, in two forms:
 * a DOM document (doc) and a CrProcess model (process) with listbox dependencies derived from it.
 * The DOM answers root settings, lifecycles, transition triggers, required fields and trigger
 * attributes. The model answers attribute definitions, attribute triggers and transition forms.
 * LoadCRProcess and clear are synchronized and replace whole fields, while readers copy a field
 * into a local before testing it for null, so a reload between test and use cannot null it.
 * Trigger queries turn element or definition text into trimmed, non-blank lines, and the form
 * methods assemble FormData from fixed names, simple attributes, ACL attributes and role-picked
 * transition forms.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The installed CR process (system/cr_process.xml) as the web and trigger code query it: which
 * attributes a form shows and requires, and which triggers fire for transitions, attributes,
 * relations and any modify. Loaded when created and again by LoadCRProcess.
 */
public class CrProcessSecurity extends CrProcessMgr
{
    private static final Logger log = Logger.getLogger(CrProcessSecurity.class);

    static final String PROCESS_FILE = "cr_process.xml";

    private Document doc;
    private CrProcess process;
    private ListboxDependencies listboxDependencies = new ListboxDependencies(Collections.<AttributeDefinition>emptyList());

    public CrProcessSecurity()
    {
        LoadCRProcess();
    }

    /**
     * Loads the installed process; without one, or with a bad one, nothing is loaded.
     */
    public synchronized void LoadCRProcess()
    {
        // Resetting first means every early return or failure below leaves nothing loaded, rather
        // than the previous process.
        clear();
        File file = new File(PTUtility.getSystemDir(), PROCESS_FILE);
        if (!file.exists())
        {
            log.info("No CR process installed");
            return;
        }
        try
        {
            byte[] xml = Files.readAllBytes(file.toPath());
            PTError error = new PTError();
            // The inherited parser reports failure by returning null and filling error, whose
            // message is logged.
            Document loaded = LoadCRProcessBuffer(new String(xml, "UTF-8"), error);
            if (loaded == null)
            {
                log.error("CR process failed to load: " + error.getMessage());
                return;
            }
            // The same bytes are parsed a second time, now into the attribute and transition model
            // used by the form and trigger queries.
            process = new XmlProcessLoader().loadProcess(new ByteArrayInputStream(xml));
            listboxDependencies = new ListboxDependencies(process.getAttributeDefs());
            // doc is assigned last because isCRProcessLoaded tests only doc, so the process counts
            // as loaded only once the model and dependencies were built without an exception.
            doc = loaded;
        }
        catch (Exception e)
        {
            log.error("CR process failed to load: " + e.getMessage(), e);
            // doc is still null from clear() here, so a failure after the model was built still
            // reports nothing loaded.
            process = null;
        }
    }

    public synchronized void clear()
    {
        doc = null;
        process = null;
        listboxDependencies = new ListboxDependencies(Collections.<AttributeDefinition>emptyList());
    }

    public boolean isCRProcessLoaded()
    {
        return doc != null;
    }

    private Node root()
    {
        Document d = doc;
        // Null when nothing is loaded, which rootValue and the trigger queries treat as having no
        // settings.
        return d == null ? null : GetFirstObjectNodeByName(d.getFirstChild(), TAG_TABLE, "SKIP");
    }

    /** Text of a child element of CR_PROCESS, null if absent or nothing is loaded. */
    private String rootValue(String tag)
    {
        Node root = root();
        if (root == null) return null;
        Node n = GetFirstAttributeNodeByName(root.getFirstChild(), tag, TAG_TABLE);
        if (n == null) return null;
        String v = GetAttributeNodeValue(n);
        // Blank text counts as absent, so a setting of "  " yields null, not an empty string.
        return v == null || v.trim().length() == 0 ? null : v.trim();
    }

    public String getProcessAdminRole()
    {
        return rootValue(TAG_ADMIN_ROLE);
    }

    public String getInstalledProcessName()
    {
        return rootValue(TAG_NAME);
    }

    public boolean getIntegrationActive()
    {
        // equalsIgnoreCase is false for null, so a missing or unloaded setting means inactive.
        return "true".equalsIgnoreCase(rootValue(TAG_INTEGRATION_ACTIVE));
    }

    public String getProcessReadSecurityAttribute()
    {
        CrProcess p = process;
        // Callers get "" rather than null when there is no process or no read security attribute.
        return p == null || p.getReadSecurityAttribute() == null ? "" : p.getReadSecurityAttribute();
    }

    public Node[] getLifeCycles()
    {
        Document d = doc;
        return d == null ? new Node[0] : getLifeCycles(d);
    }

    public Collection<AttributeDefinition> getSourceAttributes()
    {
        CrProcess p = process;
        return p == null ? Collections.<AttributeDefinition>emptyList() : p.getAttributeDefs();
    }

    public ListboxDependencies getListboxDependencies()
    {
        return listboxDependencies;
    }

    /**
     * Narrows a delimited list built in sorted attribute order (kind 0 all, 1 query, 2 report
     * attributes) to the lifecycle's LIFE_CYCLE_SOURCE_ATTRS; without such a list it is unchanged.
     */
    public String GetLFCValues(int kind, Node lifeCycle, String values)
    {
        return narrow(kind, lifeCycle, values);
    }

    /** Like GetLFCValues for the parallel list of aliases. */
    public String GetLFCLabels(int kind, Node lifeCycle, String labels)
    {
        return narrow(kind, lifeCycle, labels);
    }

    /**
     * Items of list are matched to names by position, so list must follow the same sorted and
     * filtered order. Example with delimiter ";": the sorted query attributes are A, B, C, list is
     * "a;b;c" and the lifecycle keeps A and C, so kind 1 gives "a;c". Items beyond the count of
     * names are dropped, and a lifecycle listing none of them gives "". lifeCycle must not be
     * null.
     */
    private String narrow(int kind, Node lifeCycle, String list)
    {
        Node lcSources = GetFirstObjectNodeByName(lifeCycle.getFirstChild(), TAG_LIFE_CYCLE_SOURCE_ATTRS, TAG_LIFE_CYCLE);
        if (lcSources == null || list == null || list.length() == 0) return list;
        List<String> keep = new ArrayList<String>();
        for (Node a : nodeListToArray(getChildElementsByTagName(lcSources, TAG_ATTRIBUTE)))
        {
            keep.add(getNodeAttribute(a, TAG_NAME, TAG_ATTRIBUTE));
        }
        List<AttributeDefinition> defs = new ArrayList<AttributeDefinition>(getSourceAttributes());
        Collections.sort(defs);
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition d : defs)
        {
            if (kind == 0 || (kind == 1 && d.isQueryAttribute()) || (kind == 2 && d.isReportAttribute())) names.add(d.getName());
        }
        String delim = PTUtility.getSystemData().GetDelimiter();
        // The delimiter is quoted so that characters such as "|" are matched literally instead of
        // as regex syntax.
        String[] items = list.split(java.util.regex.Pattern.quote(delim));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length && i < names.size(); i++)
        {
            if (!keep.contains(names.get(i))) continue;
            if (sb.length() > 0) sb.append(delim);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    // ---- transitions

    private Node findTransition(String fromState, String toState)
    {
        // Lifecycles and their transitions are searched in document order, and the first match
        // wins.
        for (Node lc : getLifeCycles())
        {
            for (Node t : getTransitions(lc))
            {
                if (fromState.equals(getNodeAttribute(t, TAG_FROM_STATE, TAG_TRANSITION))
                        && toState.equals(getNodeAttribute(t, TAG_TO_STATE, TAG_TRANSITION))) return t;
            }
        }
        return null;
    }

    private Node findTransition(String name)
    {
        for (Node lc : getLifeCycles())
        {
            for (Node t : getTransitions(lc))
            {
                if (name.equals(getNodeAttribute(t, TAG_NAME, TAG_TRANSITION))) return t;
            }
        }
        return null;
    }

    /** The lines of a child element's text, one trigger per line. */
    private Vector<String> lines(Node parent, String tag, String parentTag)
    {
        // Splitting on an optional CR before LF handles both line-ending styles. A null parent or
        // a missing element gives an empty vector, never null.
        Vector<String> result = new Vector<String>();
        if (parent == null) return result;
        Node n = GetFirstAttributeNodeByName(parent.getFirstChild(), tag, parentTag);
        String text = n == null ? null : GetAttributeNodeValue(n);
        if (text != null)
        {
            for (String line : text.split("\r?\n"))
            {
                if (line.trim().length() > 0) result.add(line.trim());
            }
        }
        return result;
    }

    private Node transitionForKey(String fromToKey)
    {
        for (Node lc : getLifeCycles())
        {
            for (Node t : getTransitions(lc))
            {
                // The key is the from state, "2" and the to state joined, e.g. "entered" and
                // "assigned" give "entered2assigned", so callers must build the key the same way.
                String key = getNodeAttribute(t, TAG_FROM_STATE, TAG_TRANSITION) + "2" + getNodeAttribute(t, TAG_TO_STATE, TAG_TRANSITION);
                if (key.equals(fromToKey)) return t;
            }
        }
        return null;
    }

    /** @param fromToKey from state, "2", to state */
    public List getPreTransitionTriggers(String fromToKey)
    {
        return lines(transitionForKey(fromToKey), TAG_PRE_TRIGGER, TAG_TRANSITION);
    }

    /** @param fromToKey from state, "2", to state */
    public List getPostTransitionTriggers(String fromToKey)
    {
        return lines(transitionForKey(fromToKey), TAG_POST_TRIGGER, TAG_TRANSITION);
    }

    public boolean hasPostTransitionTrigger(String fromState, String toState)
    {
        return !getPostTransitionTriggers(fromState + "2" + toState).isEmpty();
    }

    /**
     * @param attrList attribute names between pipes, as FormData.toAttrList gives
     * @return true if a transition with these attributes fires any trigger
     */
    public boolean hasTransitionTriggers(String fromState, String toState, String attrList)
    {
        // The checks run in order and stop at the first hit. Subscription attributes alone make a
        // transition count as triggering, and attrList must not be null because it is split.
        return !getPreTransitionTriggers(fromState + "2" + toState).isEmpty()
            || hasPostTransitionTrigger(fromState, toState)
            || hasAttrTransitionTriggers(attrList)
            || getHasGlobalGeneralTrigger()
            || getHasSubscriptionAttrs();
    }

    public String getTransitionLabel(String transitionName)
    {
        Node t = findTransition(transitionName);
        // Falls back to the name itself when no transition of that name exists.
        return t == null ? transitionName : getNodeAttribute(t, TAG_LABEL, TAG_TRANSITION);
    }

    public boolean isPrimaryTransition(String transitionName)
    {
        Node t = findTransition(transitionName);
        // Only an attribute value of "true", in any case, marks a primary transition.
        return t != null && "true".equalsIgnoreCase(getNodeAttribute(t, TAG_PRIMARY_TRANSITION, TAG_TRANSITION));
    }

    // ---- attribute, general, relation and subscription triggers

    private AttributeDefinition attribute(String name)
    {
        CrProcess p = process;
        if (p == null) return null;
        // Linear search by exact name, giving the first definition that matches.
        for (AttributeDefinition d : p.getAttributeDefs())
        {
            if (d.getName().equals(name)) return d;
        }
        return null;
    }

    private Vector<String> triggerLines(String text)
    {
        Vector<String> result = new Vector<String>();
        if (text == null) return result;
        for (String line : text.split("\r?\n"))
        {
            if (line.trim().length() > 0) result.add(line.trim());
        }
        return result;
    }

    public Vector getAttributePostModifyTriggers(String attrName)
    {
        AttributeDefinition d = attribute(attrName);
        // Unknown attributes give an empty vector, so the callers below need no null check.
        return d == null ? new Vector() : triggerLines(d.getPostTrigger());
    }

    /** Fires on transitions and modifies. */
    public boolean isAttrTransitionTrigger(String attrName)
    {
        AttributeDefinition d = attribute(attrName);
        // Requires a non-blank post trigger and no modify-only flag; isPostModifyOnlyTrigger is
        // its counterpart with the flag set.
        return d != null && !getAttributePostModifyTriggers(attrName).isEmpty() && !d.isPostModifyOnlyTrigger();
    }

    /** Fires on modifies only. */
    public boolean isPostModifyOnlyTrigger(String attrName)
    {
        AttributeDefinition d = attribute(attrName);
        return d != null && !getAttributePostModifyTriggers(attrName).isEmpty() && d.isPostModifyOnlyTrigger();
    }

    public boolean isGlobalModifyTrigger(String attrName)
    {
        // Same rule as isAttrTransitionTrigger: an attribute trigger that is not modify-only also
        // fires on modifies.
        return isAttrTransitionTrigger(attrName);
    }

    public boolean hasAttrTransitionTriggers(String attrList)
    {
        // Empty names from leading or trailing pipes are skipped, e.g. "|priority|severity|"
        // checks only priority and severity.
        for (String name : attrList.split("\\|"))
        {
            if (name.length() > 0 && isAttrTransitionTrigger(name)) return true;
        }
        return false;
    }

    public Vector getGeneralTrigger()
    {
        // The general trigger text sits directly under the process root.
        return lines(root(), TAG_POST_GENERAL_TRIGGER, TAG_TABLE);
    }

    /** A general trigger exists; it fires on modifies. */
    public boolean getHasGeneralTrigger()
    {
        return !getGeneralTrigger().isEmpty();
    }

    /** A general trigger exists that also fires on transitions. */
    public boolean getHasGlobalGeneralTrigger()
    {
        // A general trigger fires on transitions too unless the root marks it modify-only with
        // "true".
        return getHasGeneralTrigger() && !"true".equalsIgnoreCase(rootValue(TAG_POST_MODIFY_ONLY_GENERAL_TRIGGER));
    }

    private Vector relationTriggers(String relName, String kind)
    {
        AttributeDefinition d = attribute(relName);
        // Only attributes of web type CCM_RELATION carry relation triggers; any other attribute
        // gives an empty vector.
        if (d == null || !"CCM_RELATION".equals(d.getWebType())) return new Vector();
        String type = d.getPostRelationTriggerType();
        // A trigger type of CREATE_AND_DELETE matches both kinds, so such a relation returns the
        // same lines for create and for delete.
        if (!kind.equals(type) && !CREATE_AND_DELETE.equals(type)) return new Vector();
        return triggerLines(d.getPostTrigger());
    }

    public Vector getRelationCreateTriggers(String relName)
    {
        return relationTriggers(relName, CREATE_ONLY);
    }

    public Vector getRelationDeleteTriggers(String relName)
    {
        return relationTriggers(relName, DELETE_ONLY);
    }

    public boolean hasCreateRelationTriggers(String relName)
    {
        return !getRelationCreateTriggers(relName).isEmpty();
    }

    public boolean hasDeleteRelationTriggers(String relName)
    {
        return !getRelationDeleteTriggers(relName).isEmpty();
    }

    /** Names of the attributes of web type CCM_SUBSCRIPTION. */
    public Vector getSubscriptionAttrs()
    {
        Vector<String> result = new Vector<String>();
        for (AttributeDefinition d : getSourceAttributes())
        {
            // Only the web type decides membership, so these count as triggers in
            // hasTransitionTriggers even without trigger text.
            if ("CCM_SUBSCRIPTION".equals(d.getWebType())) result.add(d.getName());
        }
        return result;
    }

    public boolean getHasSubscriptionAttrs()
    {
        return !getSubscriptionAttrs().isEmpty();
    }

    /** Names of the attributes marked TRIGGER_ATTRIBUTE, loaded for every trigger. */
    public Vector getReqTriggerAttributes()
    {
        Vector<String> result = new Vector<String>();
        Document d = doc;
        if (d == null) return result;
        // Each trigger attribute node contributes its name attribute, in the order the document
        // gives them.
        for (Node a : getTriggerAttributes(d))
        {
            result.add(getNodeAttribute(a, TAG_NAME, TAG_ATTRIBUTE));
        }
        return result;
    }

    // ---- form security

    /** True if some form of the process requires the attribute. */
    public boolean isRequiredAttribute(String attrName)
    {
        Document d = doc;
        if (d == null) return false;
        // Every required-field element in the document is searched, so the answer does not depend
        // on role, transition or form.
        for (Node field : nodeListToArray(d.getElementsByTagName(TAG_REQ_FIELD)))
        {
            for (Node a : nodeListToArray(getChildElementsByTagName(field, TAG_ATTRIBUTE)))
            {
                if (attrName.equals(getNodeAttribute(a, TAG_NAME, TAG_ATTRIBUTE))) return true;
            }
        }
        return false;
    }

    private void addAclAttributes(FormData fd)
    {
        for (String name : CrAclParser.getInstance().getAclAttributes())
        {
            // Attributes already on the form keep their settings; only missing ACL attributes are
            // added, and those as read-only.
            if (!fd.hasAttribute(name))
            {
                FormAttribute fa = new FormAttribute(name, false, true);
                fa.setReadOnly();
                fd.addAttribute(fa);
            }
        }
    }

    private void addSimpleAttributes(FormData fd, boolean readOnly)
    {
        CrProcess p = process;
        if (p == null) return;
        for (AttributeDefinition d : p.getSimpleAttributeDefs())
        {
            // Skipping present names keeps the fixed attributes added earlier, such as
            // problem_number with its value, from being replaced.
            if (fd.hasAttribute(d.getName())) continue;
            FormAttribute fa = new FormAttribute(d.getName(), false);
            fa.setReadOnly(readOnly);
            fd.addAttribute(fa);
        }
    }

    /**
     * The attributes shown for a CR (or, with cvidList, the CRs) in its state.
     */
    public FormData getStateSecurity(String role, String templateName, boolean readOnly, String problemNumber,
            String cvidList)
    {
        FormData fd = new FormData();
        // A CR list replaces the single problem number as the identifying attribute.
        if (cvidList != null)
        {
            fd.addAttribute(new FormAttribute("COMPVER_ARR", cvidList, false));
        }
        else
        {
            fd.addAttribute(new FormAttribute("problem_number", problemNumber, false));
        }
        fd.addAttribute(new FormAttribute("cvid", false));
        fd.addAttribute(new FormAttribute("crstatus", false));
        fd.addAttribute(new FormAttribute("modify_time", false));
        // Simple attributes come before ACL attributes, so an ACL attribute that is also simple
        // gets the readOnly setting given here.
        addSimpleAttributes(fd, readOnly);
        addAclAttributes(fd);
        return fd;
    }

    /**
     * The attributes of a CR shown for the transition "from2to" named by templateName: the state
     * attributes with those of the transition form (required ones marked) added.
     */
    public FormData getTransitionSecurity(String role, String templateName, boolean readOnly, String problemNumber,
            String cvidList)
    {
        FormData fd = getStateSecurity(role, templateName, readOnly, problemNumber, cvidList);
        // The name is cut at its first "2", e.g. "open2closed" gives from "open" and to "closed".
        // Without a "2", or without such a transition, only the state attributes are returned.
        int i = templateName.indexOf("2");
        FormData t = i < 0 ? null : getSubmitDialogSecurity(role, templateName.substring(0, i), templateName.substring(i + 1));
        if (t != null) fd.addAllAttributes(t);
        return fd;
    }

    /**
     * The form of the transition from fromState to toState for the role: required attributes
     * marked required, optional ones editable. Null if the process has no such transition.
     */
    public FormData getSubmitDialogSecurity(String role, String fromState, String toState)
    {
        CrProcess p = process;
        if (p == null || !p.hasTransition(fromState, toState)) return null;
        Transition t = p.getTransition(fromState, toState);
        FormData fd = new FormData();
        // Required attributes go in first so that the optional loop, which skips present names,
        // cannot add an unrequired duplicate of one.
        for (AttributeFormat f : t.pickTransitionForm(role).getRequiredAttributes())
        {
            FormAttribute fa = new FormAttribute(f.getAttributeName(), false);
            fa.setRequired(true);
            fd.addAttribute(fa);
        }
        for (AttributeFormat f : t.pickTransitionForm(role).getOptionalAttributes())
        {
            if (!fd.hasAttribute(f.getAttributeName())) fd.addAttribute(new FormAttribute(f.getAttributeName(), false));
        }
        return fd;
    }

    /**
     * The attributes copied from a CR; with forShow, also those the copy form shows read-only.
     */
    public FormData getCopySecurity(String role, String templateName, String problemNumber, boolean forShow)
    {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("problem_number", problemNumber, false));
        addSimpleAttributes(fd, false);
        // ACL attributes are added only for display, not to the attributes copied.
        if (forShow) addAclAttributes(fd);
        return fd;
    }

    /** The attributes written by a modify, to check group write security. */
    public FormData getGroupWriteSecurity()
    {
        FormData fd = new FormData();
        for (String name : CrAclParser.getInstance().getAclAttributes())
        {
            // Only the ACL attributes are listed, none of the process attributes.
            fd.addAttribute(new FormAttribute(name, false));
        }
        return fd;
    }

    public FormData AttributeTemplateShow(Hashtable request, String templateName)
    {
        FormData fd = new FormData();
        // The value is whatever the request holds for problem_number, which may be null.
        // templateName is then added as an attribute name.
        fd.addAttribute(new FormAttribute("problem_number", (String) request.get("problem_number"), false));
        fd.addAttribute(new FormAttribute(templateName, false));
        addAclAttributes(fd);
        return fd;
    }

    public FormData SearchAttrs(Vector queryAttrs, String queryField, Vector appAttrs)
    {
        FormData fd = new FormData();
        StringBuilder values = new StringBuilder();
        // The query attributes are joined with "|" into the value of queryField, e.g. "a" and "b"
        // give "a|b".
        for (int i = 0; i < queryAttrs.size(); i++)
        {
            if (i > 0) values.append('|');
            values.append(queryAttrs.get(i));
        }
        fd.addAttribute(new FormAttribute(queryField, values.toString(), false));
        fd.addAttribute(new FormAttribute("problem_number", false));
        fd.addAttribute(new FormAttribute("cvid", false));
        fd.addAttribute(new FormAttribute("cvtype", false));
        for (Object name : appAttrs)
        {
            // Application attributes already added, such as cvid, are not added twice.
            if (!fd.hasAttribute((String) name)) fd.addAttribute(new FormAttribute((String) name, false));
        }
        return fd;
    }

    /**
     * Refuses a transition whose required attributes (for the user's role) are missing or empty
     * in data. The from state is the CR's current crstatus; the to state is data's crstatus.
     * @throws CsApiException naming the first missing attribute
     */
    public void processTransitionSecurity(UserInfo userInfo, FormData data) throws CsApiException
    {
        // Without a process there are no forms to enforce, so the transition is allowed.
        CrProcess p = process;
        if (p == null) return;
        // data must contain problem_number and crstatus, since both are dereferenced without a
        // check.
        String problemNumber = data.getAttribute("problem_number").getValue();
        String toState = data.getAttribute("crstatus").getValue();
        PTError error = new PTError();
        // The from state is read from the stored CR through ChangeApi, not from data, because
        // data's crstatus already holds the target state.
        String fromState = new ChangeApi(error).ccmGetCRAttributeValue(userInfo.getToken(), problemNumber, "crstatus");
        // If the current state cannot be read, or no such transition is defined, nothing is
        // checked and the call returns.
        if (fromState == null || !p.hasTransition(fromState, toState)) return;
        Transition t = p.getTransition(fromState, toState);
        for (AttributeFormat f : t.pickTransitionForm(userInfo.getRole()).getRequiredAttributes())
        {
            String name = f.getAttributeName();
            // An attribute that is absent, or present without a value, fails. Checks follow the
            // form's order, so the first such attribute is named.
            if (!data.hasAttribute(name) || !data.getAttribute(name).hasValue())
            {
                throw new CsApiException(PTUtility.getSystemData().getResourceString("missingRequiredParamX", name));
            }
        }
    }
}
