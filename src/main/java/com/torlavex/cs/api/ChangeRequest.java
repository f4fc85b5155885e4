package com.torlavex.cs.api;

import java.util.Map;

/**
 * A change request with its problem number and attributes.
 */
public class ChangeRequest extends ChangeObject
{
    public ChangeRequest(String crid, Map<String, Attribute> attributes)
    {
        super(crid, attributes);
    }

    public String getCrid()
    {
        return getId();
    }
}
