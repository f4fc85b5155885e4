/*
 * Carries one post-modify trigger event: the users involved, the object's id and type, the
 * modified attribute and the requested attributes, which are copied in and out so the event's
 * array cannot be changed from outside.
 */
package com.torlavex.cs.api;

/**
 * Event of a post-modify trigger on one attribute of an object.
 */
public class AttributeEvent extends TriggerEvent implements CollectibleEvent
{
    private final User triggerUser;
    private final User adminUser;
    private final String objectId;
    private final String objectType;
    private final Attribute attribute;
    private final Attribute[] requestedAttributes;

    public AttributeEvent(final User triggerUser, final User adminUser, final String objectId,
                          final String objectType, final Attribute attribute,
                          final Attribute[] requestedAttributes)
    {
        this.triggerUser = triggerUser;
        this.adminUser = adminUser;
        this.objectId = objectId;
        this.objectType = objectType;
        this.attribute = attribute;
        // Copies the array so later changes to the caller's array do not reach the event; the copy
        // is shallow, so the Attribute objects stay shared and mutable, and a null array throws
        // NullPointerException.
        this.requestedAttributes = requestedAttributes.clone();
    }

    /**
     * @return the modified attribute
     */
    public Attribute getAttribute()
    {
        return attribute;
    }

    public Attribute[] getAttributes()
    {
        // Builds a new one-element array on each call, holding only the modified attribute.
        return new Attribute[] { attribute };
    }

    public String getObjectId()
    {
        return objectId;
    }

    public String getObjectType()
    {
        return objectType;
    }

    public Attribute[] getRequestedAttributes()
    {
        // Returns a new copy on each call, so callers cannot change the event's array.
        return requestedAttributes.clone();
    }

    public User getAdminUser()
    {
        return adminUser;
    }

    public User getTriggerUser()
    {
        return triggerUser;
    }

    public String getTriggerType()
    {
        return "attribute";
    }
}
