package com.torlavex.cs.scripting;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.acl.AclParser;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.Rule;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Applies the ACL rules of one object kind (0 change requests, 1 tasks, 2 other objects) to a
 * user. The first rule that matches an object's attribute values, names one of the user's
 * groups and covers the permission decides; with none, the file's default rule decides.
 */
public class GroupSecurity
{
    private static final Logger log = Logger.getLogger(GroupSecurity.class);

    private final UserInfo user;
    private final AclParser parser;

    public GroupSecurity(String token, int objectType) throws CcmApiException
    {
        this(new CcmApi().GetActiveUserInfo(token), objectType);
    }

    public GroupSecurity(UserInfo user, int objectType)
    {
        this.user = user;
        switch (objectType)
        {
            case 0: parser = CrAclParser.getInstance(); break;
            case 1: parser = TaskAclParser.getInstance(); break;
            case 2: parser = ObjectAclParser.getInstance(); break;
            default: throw new IllegalArgumentException("unknown object type: " + objectType);
        }
    }

    /**
     * @return true when some rule exists or the default denies
     */
    public boolean isSecurityActiveForUser()
    {
        return !parser.getAcls().isEmpty() || !parser.isDefaultGranting();
    }

    public List<String> getAclAttributes()
    {
        return parser.getAclAttributes();
    }

    /** Whether the configuration turns on the ACL security of this object kind ([CR_ACL], [TASK_ACL], [OBJECT_ACL]). */
    private boolean isSecurityEnabled()
    {
        SystemData data = PTUtility.getSystemData();
        if (parser instanceof CrAclParser)
        {
            return data.getCrAclSecuritySetting();
        }
        return parser instanceof TaskAclParser ? data.getTaskAclSecuritySetting() : data.getObjectAclSecuritySetting();
    }

    private boolean allows(ScriptingObject object, boolean write)
    {
        if (!isSecurityEnabled())
        {
            return true;
        }
        List<String> groups = user.getGroups();
        for (Rule rule : parser.getAcls())
        {
            if (!(write ? rule.writable() : rule.readable())) continue;
            boolean inGroup = false;
            for (String g : rule.getGroups())
            {
                if (groups != null && groups.contains(g)) inGroup = true;
            }
            if (!inGroup) continue;
            boolean matches = true;
            for (Attribute a : rule.getAttributes())
            {
                Attribute value = object.getAttribute(a.getName());
                if (value == null || value.getValue() == null || !value.getValue().equals(a.getValue())) matches = false;
            }
            if (matches) return rule.isGranting();
        }
        return parser.isDefaultGranting();
    }

    /**
     * Marks each object readable or not.
     * @return false if any object is not readable
     */
    public boolean areObjectsReadable(List<ScriptingObject> objects)
    {
        boolean all = true;
        for (ScriptingObject o : objects)
        {
            o.setReadable(allows(o, false));
            all &= o.isReadable();
        }
        return all;
    }

    /**
     * Marks each object writable or not.
     * @return false if any object is not writable
     */
    public boolean areObjectsWritable(List<ScriptingObject> objects)
    {
        boolean all = true;
        for (ScriptingObject o : objects)
        {
            o.setWritable(allows(o, true));
            all &= o.isWritable();
        }
        return all;
    }

    /**
     * One object per item of the form data (a bulk show), or one for the form data itself when it
     * has attributes and no items (a show of one object); none for an empty form data.
     */
    public List<ScriptingObject> convertFormDataToScriptingObjects(FormData data)
    {
        List<ScriptingObject> result = new ArrayList<ScriptingObject>();
        for (Enumeration<Object> e = data.enumValues(); e.hasMoreElements();)
        {
            Object value = e.nextElement();
            if (value instanceof FormItem) result.add(toScriptingObject(((FormItem) value).getAttributes()));
        }
        if (result.isEmpty() && data.size() > 0)
        {
            result.add(toScriptingObject(data));
        }
        return result;
    }

    /** The object carries every shown attribute (its cvid too, as CsAPI reads it). */
    private ScriptingObject toScriptingObject(FormData data)
    {
        Map<String, Attribute> attrs = new HashMap<String, Attribute>();
        for (String name : data.getAttributeNameList())
        {
            attrs.put(name, new Attribute(name, data.getAttribute(name).getValue()));
        }
        return new ScriptingObject(attrs);
    }

    public boolean isObjectReadable(FormData data)
    {
        return areObjectsReadable(convertFormDataToScriptingObjects(data));
    }

    public boolean isObjectWritable(FormData data)
    {
        return areObjectsWritable(convertFormDataToScriptingObjects(data));
    }

    public boolean isObjectReadable(String cvids, ChangeApi api)
    {
        FormData data = show("COMPVER_ARR", cvids, api);
        return data != null && isObjectReadable(data);
    }

    public boolean isObjectWritable(String cvids, ChangeApi api)
    {
        FormData data = show("COMPVER_ARR", cvids, api);
        return data != null && isObjectWritable(data);
    }

    public boolean isObjectWritable(String cvids, PTError error)
    {
        return isObjectWritable(cvids, new ChangeApi(error));
    }

    /** False when a CR is not writable; a CR that is not readable throws CrNotReadableException. */
    public boolean areCrCvidsReadableAndWritable(String cvids, ChangeApi api) throws CrNotReadableException
    {
        FormData data = show("COMPVER_ARR", cvids, api);
        if (data == null || !isObjectReadable(data))
            throw new CrNotReadableException(cvids);
        return isObjectWritable(data);
    }

    public boolean isCRReadable(String problemNumber, PTError error)
    {
        FormData data = show("problem_number", problemNumber, new ChangeApi(error));
        return data != null && isObjectReadable(data);
    }

    public boolean isCRWritable(String problemNumber, PTError error)
    {
        FormData data = show("problem_number", problemNumber, new ChangeApi(error));
        return data != null && isObjectWritable(data);
    }

    public boolean isTaskWritable(String taskNumber, PTError error)
    {
        FormData data = show("task_number", taskNumber, new ChangeApi(error));
        return data != null && isObjectWritable(data);
    }

    /** Shows the objects with their ACL attributes; null if the show fails. */
    private FormData show(String key, String value, ChangeApi api)
    {
        FormData data = new FormData();
        data.addAttribute(new FormAttribute(key, value, false));
        for (String name : parser.getAclAttributes())
        {
            data.addAttribute(new FormAttribute(name));
        }
        if (!api.ccmObjectShowBulk(user.getToken(), data))
        {
            log.warn("Failed to show " + value + " for group security");
            return null;
        }
        return data;
    }
}
