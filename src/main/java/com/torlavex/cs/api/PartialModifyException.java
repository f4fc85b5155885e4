package com.torlavex.cs.api;

import java.util.List;

/**
 * Some of the objects of a bulk modify failed while others were modified.
 */
public class PartialModifyException extends ModifyException
{
    private final String crNumber;
    private final List<?> failedAttributes;

    /**
     * @param crNumber the CR that was modified only in part
     * @param failedAttributes the attributes that were not modified
     */
    public PartialModifyException(String message, String crNumber, List<?> failedAttributes)
    {
        super(message);
        this.crNumber = crNumber;
        this.failedAttributes = failedAttributes;
    }

    public String getCrNumber()
    {
        return crNumber;
    }

    public List<?> getFailedAttributes()
    {
        return failedAttributes;
    }
}
