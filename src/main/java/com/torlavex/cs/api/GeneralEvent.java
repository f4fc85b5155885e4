/*
 * Trigger event of type general for one object, usable by collectAttributes through
 * CollectibleEvent. It carries the trigger and admin users, the object's ID and type, and two
 * attribute arrays that the constructor copies.
 */
package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: GeneralEvent.java,10:java:W#1 %")
public class GeneralEvent extends TriggerEvent implements CollectibleEvent
{
    private final User triggerUser;
    private final User adminUser;
    private final String objectId;
    private final String objectType;
    private final Attribute[] attributes;
    private final Attribute[] requestedAttributes;

    public GeneralEvent(final User triggerUser,
						final User adminUser,
						final String objectId,
						final String objectType,
						final Attribute[] attributes,
						final Attribute[] requestedAttributes)
	{
    	this.triggerUser = triggerUser;
    	this.adminUser = adminUser;
		this.objectId = objectId;
		this.objectType = objectType;
		// Both arrays are copied, so later changes to the caller's arrays do not reach the event;
		// a null array throws NullPointerException at length.
		this.attributes = new Attribute[attributes.length];
		System.arraycopy(attributes, 0, this.attributes, 0, attributes.length);
		this.requestedAttributes = new Attribute[requestedAttributes.length];
		System.arraycopy(requestedAttributes, 0,
				this.requestedAttributes,
				0,
				requestedAttributes.length);
	}

	/**
	 * Returns the event's own array, whereas getRequestedAttributes hands out a fresh copy on each
	 * call.
	 */
	public Attribute[] getAttributes()
	{
		return attributes;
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
		final Attribute[] copy = new Attribute[requestedAttributes.length];
		System.arraycopy(requestedAttributes, 0, copy, 0, requestedAttributes.length);
		return copy;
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
		return "general";
	}
}
