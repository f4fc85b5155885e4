package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

import java.util.Collections;
import java.util.List;

/**
 * A SubscriptionEvent is a TriggerEvent implementation which represents a
 * Subscription event.
 */
@Version ( "@(#) %full_filespec:" )
public class SubscriptionEvent extends TriggerEvent implements CollectibleEvent
{
	private final User triggerUser;
	private final User adminUser;
	private final String objectId;
	private final String objectType;
	private final List<String> subscriberList;
	private final Attribute[] attributes;
	private final Attribute[] requestedAttributes;

	public SubscriptionEvent( User trigger, User admin,
					String id, String type, List<String> subscribers,
					Attribute[] attribs, Attribute[] requested )
	{
		triggerUser = trigger;
		adminUser = admin;
		objectId = id;
		objectType  = type;
		// Wraps the caller's list as a read-only view instead of copying it, so later changes to
		// that list still show through; a null list throws NullPointerException.
		subscriberList = Collections.unmodifiableList(subscribers);
		// Both arrays are copied, so the caller can change its arrays afterwards without affecting
		// this event; a null array throws NullPointerException here.
		attributes = new Attribute[ attribs.length ];
		System.arraycopy( attribs, 0, attributes, 0, attribs.length );
		requestedAttributes = new Attribute[ requested.length ];
		System.arraycopy( requested, 0, requestedAttributes, 0, requested.length );
	}

	/**
	 * Fetch the array of Attribute objects to collect.
	 * @return An array of Attribute objects.
	 */
 	public Attribute[] getAttributes()
	{
		// Returns the stored array itself, not a copy, unlike getRequestedAttributes.
		return attributes;
	}

	/**
	 * Fetch a unique identification of an object to collect.
	 * @return A unique ID of the object or null if the event is
	 *   not associated with an object.
	 */
	public String getObjectId()
	{
		return objectId;
	}

	/**
	 * Fetch the type of the object to collect.
	 * @return The type string or null if the event is
	 *   not associated with an object.
	 */
	public String getObjectType()
	{
		return objectType;
	}

	/**
	 * Fetch a copy of the array of requested Attribute objects.
	 * @see com.torlavex.cs.api.CollectibleEvent#getRequestedAttributes()
	 */
	public Attribute[] getRequestedAttributes()
	{
		// A fresh copy on each call; the Attribute objects inside are still shared.
		Attribute[] result = new Attribute[requestedAttributes.length];
		System.arraycopy(requestedAttributes, 0, result, 0, requestedAttributes.length);
		return result;
	}

	/**
	 * Get the list of subscribers.
	 *
	 * @return An array of subscriber login names.
	 */
	public String[] getSubscriberList()
	{
		// Builds a new array on each call; an empty list gives a zero-length array, never null.
		return subscriberList.toArray( new String[ subscriberList.size() ] );
	}

	/**
	 * Get the admin user.
	 * @see com.torlavex.cs.api.TriggerEvent#getAdminUser()
	 */
	public User getAdminUser()
	{
		return adminUser;
	}

	/**
	 * Get the trigger user.
	 * @see com.torlavex.cs.api.TriggerEvent#getTriggerUser()
	 */
	public User getTriggerUser()
	{
		return triggerUser;
	}

	public String getTriggerType()
	{
		return "subscription";
	}
}
