package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

import java.util.Collections;
import java.util.List;

/**
 * A SubscriptionRelationEvent is a TriggerEvent implementation which represents
 * a relation subscription event.
 */
@Version ( "@(#) %full_filespec:" )
public class SubscriptionRelationEvent extends TriggerEvent {

	private User triggerUser;
	private User adminUser;
	private String name;
	private String type;
	private String fromObjectId;
	private String toObjectId;
	private boolean isCreate;
	// Only this field is final, but no other field is assigned outside the constructor.
	private final List<String> subscriberList;

	public SubscriptionRelationEvent(User trigger, User admin, String name, String type,
									 String fromObjectId, String toObjectId, boolean isCreate, List<String> subscribers) {
		triggerUser = trigger;
		adminUser = admin;
		this.name = name;
		this.type = type;
		this.fromObjectId = fromObjectId;
		this.toObjectId = toObjectId;
		this.isCreate = isCreate;
		// A read-only view of the caller's list, not a copy, so it reflects later changes to that
		// list; a null list throws NullPointerException.
		subscriberList = Collections.unmodifiableList(subscribers);

	}

	/**
	 * Fetch a ID of the object that is related to the toObjectId instance
	 * @return object ID of the related object
	 */
	public String getFromObjectId()
	{
		return fromObjectId;
	}

	/**
	 * Fetch the name of the relation
	 * @return name of the relation for this event
	 */
	public String getName()	{
		return name;
	}

	/**
	 * Fetch the ID of the object that is to have the relation
	 * @return the ID of the object that is to have the relation
	 */
	public String getToObjectId()	{
		return toObjectId;
	}

	/**
	 * Fetch the type of the object that is to have the relation
	 * @return type of the object that is to have the relation
	 */
	public String getType()	{
		return type;
	}

	/**
	 * Flag to indicate if the event is about creating a relation.
	 *
	 * @return true if creating relation, false if deleting relation
	 */
	public boolean isCreate()	{
		return isCreate;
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
	public User getAdminUser() {
		return adminUser;
	}

	/**
	 * Get the trigger user.
	 * @see com.torlavex.cs.api.TriggerEvent#getTriggerUser()
	 */
	public User getTriggerUser() {
		return triggerUser;
	}


	public String getTriggerType() {
		// Unlike the subscription and transition events, this class does not implement
		// CollectibleEvent, so it carries no attributes to collect.
		return "relationSubscription";
	}

}
