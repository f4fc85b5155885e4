/*
 * Fills mirrored attribute values on a QueryItem by running extra change queries and appending
 * their results to it. execute groups the configured mirrored attributes that share a query string
 * and type, and adds an empty QueryAttribute for each group member to the item. performQuery then
 * runs one query per group and splits each result row into named values wrapped as a
 * ScriptingObject. It filters the rows through group security and appends each value to the
 * matching QueryAttribute with that attribute's delimiter. The item must already hold an
 * "instance" attribute and the identifier attribute selected by parentObjectType.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.MirroredAttribute;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

@Version("%full_filespec: MirroredAttributeQuerier.java,8.1.1:java:W#1 %")
public class MirroredAttributeQuerier
{
    private static final Logger log = Logger.getLogger(MirroredAttributeQuerier.class);

    /**
     * Splits both each result row and the format string, so the i-th value pairs with the i-th
     * attribute name.
     */
    private static final String FORMAT_DELIMITER = " \34\34"; // same as used in parseValues

    private LongRequest request;
    private String databaseToQuery;
    private List<MirroredAttribute> mirroredAttributes;
    private int parentObjectType;

    public MirroredAttributeQuerier(LongRequest request, String databaseToQuery,
            List<MirroredAttribute> mirroredAttributes, int parentObjectType)
    {
        this.request = request;
        this.databaseToQuery = databaseToQuery;
        // Copied so later changes to the caller's list do not alter grouping or lookups here.
        this.mirroredAttributes = new ArrayList<MirroredAttribute>(mirroredAttributes);
        this.parentObjectType = parentObjectType;
    }

    public void execute(QueryItem queryItem)
    {
        // Holds attributes already queried as part of an earlier group, so each query string and
        // type combination runs once; contains relies on MirroredAttribute.equals.
        List processedAttributes = new ArrayList(mirroredAttributes.size());

        for (MirroredAttribute mirroredAttribute : mirroredAttributes)
        {
            if (processedAttributes.contains(mirroredAttribute))
                continue;

            // The group always starts with the current attribute and adds every other attribute
            // whose query string and type are equal to it.
            List<MirroredAttribute> mirroredAttributesToQueryFor = getMirroredAttributesToQueryFor(mirroredAttribute);

            List attributeNamesToQuery = new ArrayList(mirroredAttributesToQueryFor.size());
            for (MirroredAttribute mirroredAttributeToProcess : mirroredAttributesToQueryFor)
            {
                processedAttributes.add(mirroredAttributeToProcess);
                attributeNamesToQuery.add(mirroredAttributeToProcess.getAttribute());

                // Starts each mirrored attribute with an empty value so the merge step can append
                // to it, and the first appended value gets no delimiter.
                queryItem.addAttribute(new QueryAttribute(mirroredAttributeToProcess.getName(), "", 1000, databaseToQuery, queryItem));
            }

            performQuery(queryItem, mirroredAttribute, attributeNamesToQuery);
        }
    }

    private void performQuery(QueryItem queryItem, MirroredAttribute mirroredAttribute, List attributeNamesToQuery)
    {
        // The query string is expanded from the item's identifier. The group security decides
        // which extra ACL attributes are requested alongside the mirrored ones.
        String queryString = getQueryString(queryItem, mirroredAttribute);
        GroupSecurity groupSecurity = getGroupSecurity(mirroredAttribute);
        String accentJavaAttributes = this.getFormatString(attributeNamesToQuery, groupSecurity);

        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        JApiCSQuery query;

        // Picks the query call by target kind. An attribute that is none of the three kinds is
        // skipped, and its placeholders stay empty.
        if (mirroredAttribute.isForChangeRequests())
        {
            query = api.ccmCRCVQuery(request, databaseToQuery, queryString, accentJavaAttributes, "1000");
        }
        else if (mirroredAttribute.isForTasks())
        {
            query = api.ccmTaskCVQuery(request, databaseToQuery, queryString, accentJavaAttributes, "1000");
        }
        else if (mirroredAttribute.isForObjects())
        {
            query = api.ccmObjectCVQuery(request, databaseToQuery, queryString, accentJavaAttributes, "1000");
        }
        else
        {
            return;
        }
        // Max-query and syntax errors abort the whole execute with a runtime exception that names
        // the query and the attribute; other errors fall through to the length check.
        query.interrogateErrorResults(error, true);
        if (error.isMaxQueryError() || error.isSyntaxError())
        {
            String errorMessage = PTUtility.getSystemData().getResourceString("mirroredQuerySyntaxError", queryString, mirroredAttribute.getName());
            throw new ChangeRuntimeException(errorMessage);
        }

        String[] results = (query.ret_str).getValue();
        // Each value string needs a matching cv entry. On a length mismatch the error is logged
        // and this group's placeholders stay empty.
        if (results.length != query.ret_cvs.getValue().length)
        {
            log.error("Mirrored attribute look up failed to return successfully.");
            return;
        }

        List rawResultObjects = new ArrayList(results.length);
        if (results.length > 0)
        {
            for (int resultIndex = 0; resultIndex < results.length; resultIndex++)
            {
                String result = results[resultIndex];
                Vector resultValues = PTUtility.parseValues(result, FORMAT_DELIMITER);

                Map attributes = new HashMap();
                // The names come from the same format string sent to the query, so they include
                // any ACL attributes added by getFormatString.
                Vector attributeNames = PTUtility.parseValues(accentJavaAttributes, FORMAT_DELIMITER);

                int attrIndex = 0;
                for (String attrValue : (Vector<String>) resultValues)
                {
                    if (StringUtils.valueIsEmty(attrValue))
                    {
                        attrValue = "";
                    }
                    String attrName = (String) attributeNames.get(attrIndex++);
                    // Strips the leading character of each parsed name before looking up its
                    // config entry and keying the row map.
                    attrName = attrName.substring(1);
                    ConfigEntry configEntry = PTUtility.getSystemData().GetAttributeEntry(attrName);
                    // When the attribute's data type is 12 and system data enables extended text
                    // handling, the stored value is converted through ExtendedTextMgr before use.
                    if (configEntry != null && configEntry.GetDataType() == 12
                            && PTUtility.getSystemData().getHandleDcmExtendedText())
                    {
                        attrValue = ExtendedTextMgr.fromDatabaseString(attrValue).toText();
                    }

                    Attribute attribute = new Attribute(attrName, attrValue);
                    attributes.put(attrName, attribute);
                }
                ScriptingObject scriptingObject = new ScriptingObject(attributes);
                rawResultObjects.add(scriptingObject);
            }
        }

        List resultObjects = new ArrayList(removeNonAclReadables(rawResultObjects, groupSecurity));
        // Passes the configured query string, not the expanded one, because the lookup compares
        // against each MirroredAttribute's configured query string.
        mergeMirroredAttributesIntoResults(queryItem, attributeNamesToQuery, resultObjects, mirroredAttribute.getQueryString());
    }

    private void mergeMirroredAttributesIntoResults(QueryItem queryItem, List<String> attributeNamesToQuery,
            List<ScriptingObject> resultObjects, String queryString)
    {
        for (ScriptingObject object : resultObjects)
        {
            for (String attributeName : attributeNamesToQuery)
            {
                // Resolves the mirrored attribute before the rename. The lookup uses the
                // configured name, while the row value for "problem_number" or "task_number" is
                // read under "displayname".
                MirroredAttribute matchingMA = getMirroredAttrByAttrNameAndQueryString(attributeName, queryString);
                if (attributeName.equals("problem_number") || attributeName.equals("task_number"))
                    attributeName = "displayname";

                Attribute scriptingAttribute = object.getAttribute(attributeName);

                QueryAttribute queryAttribute = queryItem.getAttribute(matchingMA.getName());
                String mirroredAttributeValue = queryAttribute.getValue();
                // Example: current value "A", delimiter ",", row value "B" gives "A,B". From an
                // empty value the first row value is set without a delimiter.
                if (!"".equals(mirroredAttributeValue))
                    mirroredAttributeValue += matchingMA.getDelimiter();
                queryAttribute.setValue(mirroredAttributeValue + scriptingAttribute.getValue());
            }
        }
    }

    private List<ScriptingObject> removeNonAclReadables(List<ScriptingObject> objectsToFilter, GroupSecurity groupSecurity)
    {
        List aclReadables = new ArrayList(objectsToFilter);
        // Objects are checked one by one only when areObjectsReadable reports false. Walking
        // backwards keeps the remaining indices valid while removing.
        if (!groupSecurity.areObjectsReadable(aclReadables))
            for (int i = aclReadables.size() - 1; i >= 0; i--)
                if (!((ScriptingObject) aclReadables.get(i)).isReadable())
                    aclReadables.remove(i);

        return aclReadables;
    }

    // Group types: 0 = change requests, 1 = tasks, 2 = objects
    private GroupSecurity getGroupSecurity(MirroredAttribute mirroredAttribute)
    {
        if (mirroredAttribute.isForChangeRequests())
        {
            return new GroupSecurity(this.request.getOwner(), 0);
        }
        else if (mirroredAttribute.isForTasks())
        {
            return new GroupSecurity(this.request.getOwner(), 1);
        }
        else
        {
            return new GroupSecurity(this.request.getOwner(), 2);
        }
    }

    private String getFormatString(List attributeList, GroupSecurity gs)
    {
        List allAttributeList = new ArrayList(attributeList);
        // When security is active for the user, ACL attributes are added without duplicates, so
        // they are requested and parsed back into each result row.
        if (gs.isSecurityActiveForUser())
        {
            for (String nextAclAttribute : gs.getAclAttributes())
            {
                if (!allAttributeList.contains(nextAclAttribute))
                    allAttributeList.add(nextAclAttribute);
            }
        }

        return ReportUtils.createAccentFormatString(allAttributeList);
    }

    private String getQueryString(QueryItem queryItem, MirroredAttribute mirroredAttribute)
    {
        QueryAttribute identifier = getIdentifier(queryItem);
        RequestParameters parameters = new RequestParameters();
        parameters.addParameter(identifier.getName(), identifier.getValue());
        parameters.addParameter("instance", queryItem.getAttribute("instance").getValue());
        parameters.addParameter("token", request.getOwner().getToken());

        QueryExpander queryExpander = new QueryExpander();
        // Expands the configured query with the current date and a parameter table holding the
        // identifier, instance and owner token.
        return queryExpander.expand(mirroredAttribute.getQueryString(), new Date(), parameters.asParamTable());
    }

    private List<MirroredAttribute> getMirroredAttributesToQueryFor(MirroredAttribute mirroredAttribute)
    {
        List mirroredAttributesToQueryFor = new ArrayList();
        mirroredAttributesToQueryFor.add(mirroredAttribute);
        // Compares against every configured attribute, including ones already placed in an earlier
        // group.
        for (MirroredAttribute nextAttribute : mirroredAttributes)
        {
            if (nextAttribute.equals(mirroredAttribute))
                continue;

            if (mirroredAttribute.getQueryString().equals(nextAttribute.getQueryString()))
            {
                if (mirroredAttribute.getType().equals(nextAttribute.getType()))
                {
                    mirroredAttributesToQueryFor.add(nextAttribute);
                }
            }
        }
        return mirroredAttributesToQueryFor;
    }

    // Parent object types: 17 = change request, 18 = task
    private QueryAttribute getIdentifier(QueryItem queryItem)
    {
        QueryAttribute identifier = null;
        if (parentObjectType == 17)
        {
            identifier = queryItem.getAttribute("problem_number");
        }
        else if (parentObjectType == 18)
        {
            identifier = queryItem.getAttribute("task_number");
        }
        return identifier;
    }

    private MirroredAttribute getMirroredAttrByAttrNameAndQueryString(String attributeName, String queryString)
    {
        for (MirroredAttribute mirroredAttr : mirroredAttributes)
        {
            // Both the attribute name and the query string match ignoring case. If nothing
            // matches, the loop ends in a runtime exception.
            if (mirroredAttr.getAttribute().equalsIgnoreCase(attributeName) && mirroredAttr.getQueryString().equalsIgnoreCase(queryString))
                return mirroredAttr;
        }

        throw new ChangeRuntimeException("This shouldn't happen!");
    }
}
