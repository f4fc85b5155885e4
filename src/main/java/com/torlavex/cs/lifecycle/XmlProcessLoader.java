/*
 * Parses a process definition XML stream into a CrProcess in one pass: attribute definitions
 * first, then web roles, then each lifecycle's states and transitions. Web roles must come first
 * because transition forms are looked up by the role names read before them. Every lookup goes
 * through children, child and text, which match only direct child elements by exact tag name, so
 * an absent element reads as an empty string. Parse and document-shape errors surface as
 * ProcessException, parser setup errors as IOException.
 */
package com.torlavex.cs.lifecycle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds a CrProcess from a CR_PROCESS document: SOURCE_ATTRIBUTES, WEB_ROLES and the
 * LIFE_CYCLE elements with their STATE and TRANSITION children. Values are the text of child
 * elements named by the tags of CrProcessMgr.
 */
public class XmlProcessLoader implements ProcessLoader
{
    private static final Logger log = Logger.getLogger(XmlProcessLoader.class);

    public CrProcess loadProcess(InputStream inputStream) throws IOException
    {
        Document doc;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any DOCTYPE declaration; such a document fails in parse with
            // a SAXException and is reported below as an invalid process file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(inputStream);
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        catch (SAXException e)
        {
            throw new ProcessException("Invalid CR process file: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        // The definition may be the document element itself or a direct child of it; a CR_PROCESS
        // nested any deeper is not found.
        if (!"CR_PROCESS".equals(root.getNodeName()))
        {
            root = child(root, "CR_PROCESS");
            if (root == null) throw new ProcessException("CR_PROCESS is Invalid");
        }

        List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        Element sources = child(root, "SOURCE_ATTRIBUTES");
        if (sources != null)
        {
            for (Element a : children(sources, "ATTRIBUTE"))
            {
                // POST_MODIFY_ONLY_TRIGGER and ENABLED_IN_BROWSE_QUERIES are true unless the text
                // is "false" in any case, so a missing tag gives true; QUERY_ATTRIBUTE and
                // REPORT_ATTRIBUTE are true only for "true".
                attributes.add(new AttributeDefinition.Builder(text(a, "NAME"))
                    .type(text(a, "TYPE"))
                    .webType(text(a, "WEB_TYPE"))
                    .alias(text(a, "ALIAS"))
                    .description(text(a, "DESCRIPTION"))
                    .dependents(split(text(a, "DEPENDENT_ATTRS")))
                    .postTrigger(text(a, "POST_TRIGGER"))
                    .postModifyOnlyTrigger(!"false".equalsIgnoreCase(text(a, "POST_MODIFY_ONLY_TRIGGER")))
                    .postRelationTriggerType(text(a, "POST_RELATION_TRIGGER_TYPE"))
                    .queryAttribute("true".equalsIgnoreCase(text(a, "QUERY_ATTRIBUTE")))
                    .reportAttribute("true".equalsIgnoreCase(text(a, "REPORT_ATTRIBUTE")))
                    .iconName(text(a, "ICON"))
                    .enabledInBrowseQueries(!"false".equalsIgnoreCase(text(a, "ENABLED_IN_BROWSE_QUERIES")))
                    .build());
            }
        }
        // Names in SOURCE_ATTRIBUTES order; they become the attribute list of each lifecycle that
        // gives none of its own.
        List<String> allNames = new ArrayList<String>();
        for (AttributeDefinition def : attributes)
        {
            allNames.add(def.getName());
        }

        List<WebRole> webRoles = new ArrayList<WebRole>();
        Element roles = child(root, "WEB_ROLES");
        if (roles != null)
        {
            for (Element r : children(roles, "ROLE"))
            {
                webRoles.add(new WebRole(text(r, "NAME")));
            }
        }

        List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();
        for (Element lc : children(root, "LIFE_CYCLE"))
        {
            List<StateDefinition> states = new ArrayList<StateDefinition>();
            for (Element s : children(lc, "STATE"))
            {
                // Only "true" enables task association, META_STATE that is empty or unknown
                // becomes OPEN, and empty PT_DATE_ATTR or PT_USER_ATTR become null.
                states.add(new StateDefinition(text(s, "NAME"), text(s, "LABEL"), text(s, "DESCRIPTION"),
                    "true".equalsIgnoreCase(text(s, "ASSOCIATE_TASK")),
                    "true".equalsIgnoreCase(text(s, "DISASSOCIATE_TASK")),
                    MetaState.forName(text(s, "META_STATE")), emptyToNull(text(s, "PT_DATE_ATTR")),
                    emptyToNull(text(s, "PT_USER_ATTR")), roleSecurity(s)));
            }
            List<Transition> transitions = new ArrayList<Transition>();
            for (Element t : children(lc, "TRANSITION"))
            {
                transitions.add(loadTransition(t, webRoles));
            }
            List<String> lcAttrs = allNames;
            Element lcSources = child(lc, "LIFE_CYCLE_SOURCE_ATTRS");
            // A LIFE_CYCLE_SOURCE_ATTRS with no ATTRIBUTE children counts as absent, so the
            // lifecycle keeps all process attributes.
            if (lcSources != null && !children(lcSources, "ATTRIBUTE").isEmpty())
            {
                lcAttrs = fieldNames(lcSources);
            }
            String adminRole = text(lc, "ADMIN_ROLE");
            lifecycles.add(new LifecycleImpl(text(lc, "NAME"), adminRole.length() == 0 ? null : adminRole,
                states, transitions, lcAttrs));
        }

        // The process ADMIN_ROLE is passed as read, so a missing one is an empty string, whereas
        // empty CR_TYPE_ATTRIBUTE and READ_SECURITY_ATTRIBUTE become null.
        CrProcessImpl process = new CrProcessImpl(text(root, "ADMIN_ROLE"), attributes, lifecycles, webRoles);
        process.setProcessId(text(root, "CRPROC_ID"));
        process.setProcessName(text(root, "NAME"));
        String crType = text(root, "CR_TYPE_ATTRIBUTE");
        process.setCRTypeAttribute(crType.length() == 0 ? null : crType);
        String readSecurity = text(root, "READ_SECURITY_ATTRIBUTE");
        process.setReadSecurityAttribute(readSecurity.length() == 0 ? null : readSecurity);
        log.debug("loaded " + lifecycles.size() + " lifecycles and " + attributes.size() + " attributes");
        return process;
    }

    /** The NAMEs of the element's ROLE_SECURITY entries. */
    private static Set<String> roleSecurity(Element e)
    {
        // LinkedHashSet keeps first-seen order and drops repeated names; an entry without NAME
        // adds an empty string.
        Set<String> roles = new LinkedHashSet<String>();
        for (Element r : children(e, "ROLE_SECURITY"))
        {
            roles.add(text(r, "NAME"));
        }
        return roles;
    }

    private static Transition loadTransition(Element t, List<WebRole> webRoles)
    {
        Set<String> securityRoles = roleSecurity(t);
        Map<String, ProcessForm> forms = new HashMap<String, ProcessForm>();
        for (WebRole role : webRoles)
        {
            // Per-role tags are the role name plus a suffix, so role Dev reads Dev_REQ_FIELD and
            // Dev_OPT_FIELD. A form is stored only when one of them exists, and a missing half
            // becomes an empty list.
            Element req = child(t, role.getName() + "_REQ_FIELD");
            Element opt = child(t, role.getName() + "_OPT_FIELD");
            if (req != null || opt != null)
            {
                forms.put(role.getName(), new ProcessForm(fieldNames(req), fieldNames(opt)));
            }
        }
        // The default form is always built, with empty lists when REQ_FIELD and OPT_FIELD are
        // missing.
        ProcessForm defaultForm = new ProcessForm(fieldNames(child(t, "REQ_FIELD")), fieldNames(child(t, "OPT_FIELD")));
        String from = text(t, "FROM_STATE");
        String to = text(t, "TO_STATE");
        String name = text(t, "NAME");
        // Without NAME the transition is named from its states: FROM_STATE entered and TO_STATE
        // assigned give entered2assigned, and an empty LABEL then falls back to this name.
        if (name.length() == 0) name = from + "2" + to;
        String label = text(t, "LABEL");
        return new TransitionImpl(name, label.length() == 0 ? name : label, from, to,
            "true".equalsIgnoreCase(text(t, "PRIMARY_TRANSITION")), defaultForm, forms, securityRoles);
    }

    private static List<String> fieldNames(Element field)
    {
        List<String> names = new ArrayList<String>();
        if (field != null)
        {
            for (Element a : children(field, "ATTRIBUTE"))
            {
                String name = text(a, "NAME");
                // An ATTRIBUTE may give its field in a NAME child or as its own text; one whose
                // only content is severity gives severity.
                names.add(name.length() == 0 ? a.getTextContent().trim() : name);
            }
        }
        return names;
    }

    private static String emptyToNull(String value)
    {
        return value.length() == 0 ? null : value;
    }

    private static List<String> split(String value)
    {
        List<String> result = new ArrayList<String>();
        // Splits on each | or comma and drops blank pieces: "a|b, c,," gives [a, b, c], and an
        // empty string gives an empty list.
        for (String s : value.split("[|,]"))
        {
            if (s.trim().length() > 0) result.add(s.trim());
        }
        return result;
    }

    private static List<Element> children(Node parent, String tag)
    {
        List<Element> result = new ArrayList<Element>();
        // Walks only direct children in document order, so nested elements with the same tag are
        // not matched.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) result.add((Element) n);
        }
        return result;
    }

    private static Element child(Node parent, String tag)
    {
        List<Element> c = children(parent, tag);
        // The first match in document order wins; later elements with the same tag are ignored.
        return c.isEmpty() ? null : c.get(0);
    }

    /** Text of the first child element with this tag, trimmed; "" when absent. */
    private static String text(Node parent, String tag)
    {
        Element e = child(parent, tag);
        // getTextContent joins the text of all descendants, so a tag with child elements reads as
        // their combined text.
        return e == null ? "" : e.getTextContent().trim();
    }
}
