package com.torlavex.cs.process;

import com.torlavex.cs.lifecycle.AttributeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dependent listboxes of the CR process: each attribute's DEPENDENT_ATTRS are its children, and
 * a child's values depend on its parent's value.
 */
public class ListboxDependencies
{
    private final Map<String, List<String>> children = new HashMap<String, List<String>>();
    private final Map<String, String> parents = new HashMap<String, String>();

    public ListboxDependencies(Collection<AttributeDefinition> attributes)
    {
        for (AttributeDefinition def : attributes)
        {
            if (def.getDependents().isEmpty()) continue;
            children.put(def.getName(), def.getDependents());
            for (String child : def.getDependents())
            {
                parents.put(child, def.getName());
            }
        }
    }

    /** @return the direct children, empty if none */
    public List<String> getChildren(String attribute)
    {
        List<String> result = children.get(attribute);
        return result == null ? Collections.<String>emptyList() : result;
    }

    /** @return the parent, or null for an attribute without one */
    public String getParent(String attribute)
    {
        return parents.get(attribute);
    }

    /** @return a new list of the parent, its parent and so on, nearest first */
    public List<String> getAncestors(String attribute)
    {
        List<String> result = new ArrayList<String>();
        for (String p = parents.get(attribute); p != null && !result.contains(p); p = parents.get(p))
        {
            result.add(p);
        }
        return result;
    }

    /** @return the top ancestor of the attribute and all its descendants, parents before children */
    public List<String> getFamily(String attribute)
    {
        List<String> ancestors = getAncestors(attribute);
        String root = ancestors.isEmpty() ? attribute : ancestors.get(ancestors.size() - 1);
        List<String> result = new ArrayList<String>();
        result.add(root);
        for (int i = 0; i < result.size(); i++)
        {
            for (String child : getChildren(result.get(i)))
            {
                if (!result.contains(child)) result.add(child);
            }
        }
        return result;
    }
}
