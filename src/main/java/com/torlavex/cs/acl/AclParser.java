/*
 * Loads one access-control rule file from the ACL directory and holds the parsed rules, the set of
 * attribute names they use, and whether access is granted when no rule applies. Three ids each map
 * to one concrete subclass and one file name, so callers pick a parser with forId and re-read it
 * with reInitializeForId. initialize reads and parses the XML, then hands each rule element to
 * parseAclList, which builds fresh lists and swaps them in at the end. If reading or parsing
 * fails, or the file is empty, the previously loaded rules and default stay in place.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AclParser 
{
    static final Logger log = Logger.getLogger(AclParser.class);

    public static final String ID_CHANGE_REQUESTS = "ChangeRequests";
    public static final String ID_TASKS = "Tasks";
    public static final String ID_OBJECTS = "Objects";

    public static final String TAG_ACLS = "acl";
    public static final String TAG_ACL = "rule";
    public static final String TAG_ATTRIBUTES = "attributes";
    public static final String TAG_ATTRIBUTE = "attribute";
    public static final String TAG_NAME = "name";
    public static final String TAG_VALUE = "value";
    public static final String TAG_PERMISSION = "permission";
    public static final String TAG_MODE = "mode";
    public static final String TAG_GROUPS = "groups";
    public static final String TAG_GROUP = "group";

    public static final String TAG_DEFAULT_RULE = "defaultRule";
    public static final String TAG_ALL = "matchAll";
    public static final String GRANT = "grant";
    public static final String DENY = "deny";

    public static final String READ = "read";
    public static final String WRITE = "write";
    public static final String READ_WRITE = "readwrite";
    
    private List<Rule> acls = new ArrayList<Rule>();
    private List<String> aclAttributes = new ArrayList<String>();
    private boolean defaultGranting;
    private String xmlFile;

    public AclParser(String xmlFile)
    {
        this.xmlFile = xmlFile;
    }
    
    /**
     * Maps an ACL id to the file name inside the ACL directory, e.g. "Tasks" gives "task_acl.xml".
     * A null or unrecognised id throws IllegalArgumentException, because the constant-first equals
     * calls are all false for it.
     */
    public static String getFileForId(String id) {
       if (ID_CHANGE_REQUESTS.equals(id))
       {
          return "cr_acl.xml";
       }
       else if (ID_TASKS.equals(id))
       {
          return "task_acl.xml";
       }
       else if (ID_OBJECTS.equals(id))
       {
          return "object_acl.xml";
       }
       else
       {
          throw new IllegalArgumentException("unknown ACL ID: " + id);
       }
    }

    /**
     * Returns the object that each subclass's getInstance supplies for the id, so every caller
     * asking for the same id goes through that one accessor.
     */
    public static AclParser forId(String id) 
    {
        if (ID_CHANGE_REQUESTS.equals(id))
        {
            return CrAclParser.getInstance();
        }
        else if (ID_TASKS.equals(id))
        {
            return TaskAclParser.getInstance();
        }
        else if (ID_OBJECTS.equals(id))
        {
            return ObjectAclParser.getInstance();
        }
        else
        {
            throw new IllegalArgumentException("unknown ACL ID: " + id);
        }
    }
    /**
     * Triggers reInitialize on the matching subclass instance; an unknown or null id throws just
     * as in forId.
     */
    public static void reInitializeForId(String id) 
    {
        if (ID_CHANGE_REQUESTS.equals(id))
        {
            CrAclParser.getInstance().reInitialize();
        }
        else if (ID_TASKS.equals(id))
        {
            TaskAclParser.getInstance().reInitialize();
        }
        else if (ID_OBJECTS.equals(id))
        {
            ObjectAclParser.getInstance().reInitialize();
        }
        else
        {
            throw new IllegalArgumentException("unknown ACL ID: " + id);
        }
    }

    public abstract String getDisplayName();
    
    /**
     * An empty file, an unreadable file or invalid XML each return early after at most a log line,
     * leaving acls, aclAttributes and defaultGranting exactly as they were.
     */
    public void initialize()
    {
        Document dom;
        
        try {
            String xml = readXmlFile();
            if ( xml.length() == 0 )
                return;
            dom = XmlMgrBase.loadDocument(xml);
        } catch (IOException e) {
            log.info("Error occurred while trying to read '" + xmlFile + "'. " + e.getMessage());
            return;
        } catch (XmlException e) {
            log.info("Invalid XML in file '" + xmlFile + "'. " + e.getMessage());
            return;
        }

        Node root = dom.getDocumentElement();
        
        // Find the default rule
        Element dr = XmlMgrBase.getElementByTagName(root, "defaultRule");
        // The comparison ignores case, so "Grant" or "GRANT" enables default granting; any other
        // text, including "deny", turns it off.
        String drv = XmlMgrBase.getElementValue(dr, true);
        if (drv.equalsIgnoreCase(GRANT))
        {
            defaultGranting = true;
        }
        else
        {
            defaultGranting = false;
        }
        
        NodeList aclList = XmlMgrBase.getChildElementsByTagName(root, TAG_ACL);
        if (aclList.getLength() < 0)
        {
            // There are no ACLs defined.
            log.info("No ACLS are currently defined.");
            return;
        }
        
        parseAclList(aclList);
    }

    /**
     * The directory and file name are joined by plain concatenation, so the ACL directory value
     * must already end with a separator. Subclasses may override this to supply the XML from
     * elsewhere.
     */
    protected String readXmlFile()
    throws IOException
    {
        return PTUtility.loadFile(PTUtility.getAclDir() + xmlFile, 
                PTUtility.getSystemData().GetJavaStringCharSet());
    }
    
    /**
     * Builds complete new rule and attribute lists before assigning them, so readers never see a
     * half-parsed set. Rules keep their document order.
     */
    private void parseAclList(NodeList nl)
    {
        // rule attributes = <rule><attribute>...</rule>
        List<Rule> newAcls = new ArrayList<Rule>();
        
        // Aclattributes = <attribute>...</attribute>(List)
        List<String> newAclAttributes = new ArrayList<String>();
        
        for (int i=0; i < nl.getLength(); i++)
        {
            List<Attribute> attributes = new ArrayList<Attribute>(); // attributes within <rule> tag
            Node n = nl.item(i);
            
            // Attributes
            Element ruleAll = XmlMgrBase.getElementByTagName(n, TAG_ALL);
            // A rule containing a matchAll element skips its attributes block and keeps an empty
            // attribute list, even if attributes are also present.
            boolean ruleAttrsPresent = (ruleAll != null); // true when the rule has a <matchAll> element
            if (!ruleAttrsPresent)
            {
                // Get the attributes
                Element ruleAttributes = XmlMgrBase.getElementByTagName(n, TAG_ATTRIBUTES);
                if (ruleAttributes != null)
                {
                    // List of <attribute> within the <attributes> tag
                    NodeList attrList = XmlMgrBase.getChildElementsByTagName(ruleAttributes, TAG_ATTRIBUTE);
                    attributes = parseAttributes(attrList);
                    
                    // Update the master ACL attribute list
                    for (int j=0; j < attributes.size(); j++)
                    {
                        String name = attributes.get(j).getName();
                        // Collects each attribute name once, in first-seen order: rules using
                        // (status, priority) and then (status, owner) give [status, priority,
                        // owner].
                        if (! newAclAttributes.contains(name))
                            newAclAttributes.add(name);
                    }
                }
            }

            // Grant vs. Deny
            Element ge = XmlMgrBase.getElementByTagName(n, "mode");
            // Mode is granting only for "grant", ignoring case; any other value makes the rule a
            // denying one.
            boolean granting = XmlMgrBase.getElementValue(ge, true).equalsIgnoreCase(GRANT);
            
            Element pe = XmlMgrBase.getElementByTagName(n, TAG_PERMISSION);
            String pm = XmlMgrBase.getElementValue(pe, true);
            // "readwrite" sets both flags, "read" or "write" sets one, and any other text leaves
            // both false, e.g. "READ" gives read=true and write=false.
            boolean read = pm.equalsIgnoreCase(READ) || pm.equalsIgnoreCase(READ_WRITE);
            boolean write = pm.equalsIgnoreCase(WRITE) || pm.equalsIgnoreCase(READ_WRITE);
            
            // Groups
            Element groups = XmlMgrBase.getElementByTagName(n, TAG_GROUPS);
            NodeList groupList = XmlMgrBase.getChildElementsByTagName(groups, TAG_GROUP);
            ArrayList<String> groupNames = parseGroups(groupList);
            
            // Add to the list of rules
            newAcls.add(new Rule(attributes, groupNames, granting, read, write));
        }
        
        // Replace the master list
        acls = new ArrayList<Rule>(newAcls);
        // Calls to addAclAttribute made before this point are lost, since the list they changed is
        // replaced here.
        aclAttributes = new ArrayList<String>(newAclAttributes);
    }

    /**
     * Each attribute element yields one name/value pair taken from its name and value children, in
     * document order.
     */
    private ArrayList parseAttributes(NodeList attrs)
    {
        ArrayList alist = new ArrayList();
        
        for (int i=0; i < attrs.getLength(); i++)
        {
            Node n = attrs.item(i);
            
            Element ne = XmlMgrBase.getElementByTagName(n, TAG_NAME);
            String attrName = XmlMgrBase.getElementValue(ne, true);
            
            Element ve = XmlMgrBase.getElementByTagName(n, TAG_VALUE);
            String attrValue = XmlMgrBase.getElementValue(ve, true);
            
            Attribute a = new Attribute(attrName, attrValue);
            alist.add(a);
        }
        
        return alist;
    }

    /**
     * Each group element contributes its text value as one group name; duplicates are kept.
     */
    private ArrayList parseGroups(NodeList groups)
    {
        ArrayList alist = new ArrayList();
        
        for (int i=0; i < groups.getLength(); i++)
        {
            Node n = groups.item(i);
            String groupName = XmlMgrBase.getElementValue(n, true);
            alist.add(groupName);
        }

        return alist;
    }

    
    public List<Rule> getAcls()
    {
        // The view wraps the list current at call time; a later parse assigns a new list, so a
        // view taken earlier keeps showing the old rules.
        return Collections.unmodifiableList(acls);
    }

    public List<String> getAclAttributes()
    {
        return Collections.unmodifiableList(aclAttributes);
    }

    /**
     * Appends only names not already present, so repeated calls with the same name add it once.
     */
    public void addAclAttribute(String toAdd)
    {
        if (!aclAttributes.contains(toAdd))
        {
            aclAttributes.add(toAdd);
        }
    }

    public boolean isDefaultGranting()
    {
        return defaultGranting;
    }

}
