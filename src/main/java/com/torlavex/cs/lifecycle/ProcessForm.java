/*
 * Wraps the required and optional attribute names of one transition form as AttributeFormat
 * objects, each tagged with its constraint. Names keep the order in which they were given.
 */
package com.torlavex.cs.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fields of a transition form: required, optional and read-only attributes in process order.
 */
public class ProcessForm
{
    private final List<AttributeFormat> required;
    private final List<AttributeFormat> optional;

    ProcessForm(List<String> required, List<String> optional)
    {
        this.required = formats(required, AttributeFormat.Constraint.REQUIRED);
        this.optional = formats(optional, AttributeFormat.Constraint.OPTIONAL);
    }

    /**
     * The names list must not be null, since names.size() would throw NullPointerException;
     * XmlProcessLoader.fieldNames always returns a list, empty when its element is missing.
     */
    private static List<AttributeFormat> formats(List<String> names, AttributeFormat.Constraint c)
    {
        List<AttributeFormat> result = new ArrayList<AttributeFormat>(names.size());
        for (String name : names)
        {
            result.add(new AttributeFormat(name, c));
        }
        // The lists are unmodifiable, so the getters can hand them out directly and no caller can
        // add or remove fields.
        return Collections.unmodifiableList(result);
    }

    public List<AttributeFormat> getRequiredAttributes()
    {
        return required;
    }

    public List<AttributeFormat> getOptionalAttributes()
    {
        return optional;
    }
}
