package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

/**
 * A TransitionEvent is a TriggerEvent implementation that represents a
 * State Change event.
 */
@Version ( "@(#) %full_filespec:" )
public class TransitionEvent extends TriggerEvent implements CollectibleEvent
{
	private final User triggerUser;
	private final User adminUser;
	private final String objectId;
	private final String objectType;
	private final String fromState;
	private final String toState;
	private final Attribute[] attributes;
	private final Attribute[] requestedAttributes;
	// Until stopTransition is called, the event is not stopped and the message is "", not null.
	private boolean transitionStopped = false;
	private String stopMessage = "";

	public TransitionEvent( User trigger, User admin,
			String id, String type, String fromState, String toState,
			Attribute[] attribs, Attribute[] requested )
	{
		triggerUser = trigger;
		adminUser = admin;
		objectId = id;
		objectType = type;
		this.fromState = fromState;
		this.toState = toState;
		// Both arrays are copied, so the caller can change its arrays afterwards without affecting
		// this event; a null array throws NullPointerException here.
		attributes = new Attribute[ attribs.length ];
		System.arraycopy( attribs, 0, attributes, 0, attribs.length );
		requestedAttributes = new Attribute[ requested.length ];
		System.arraycopy( requested, 0, requestedAttributes, 0, requested.length );
	}

	/**
	 * Get the from state of the change.
	 *
	 * @return A String representing the from state.
	 */
	public String getFromState()
	{
		return fromState;
	}

	/**
	 * Get the state to which the change is going.
	 *
	 * @return A String representing the to state.
	 */
	public String getToState()
	{
		return toState;
	}

	/**
	 * @see com.torlavex.cs.api.CollectibleEvent#getAttributes()
	 */
	public Attribute[] getAttributes()
	{
		// Returns the stored array itself, not a copy, unlike getRequestedAttributes.
		return attributes;
	}

	/**
	 * @see com.torlavex.cs.api.CollectibleEvent#getObjectId()
	 */
	public String getObjectId()
	{
		return objectId;
	}

	/**
	 * Get the type of the object whose state is changing.
	 *
	 * @return The object type.
	 */
	public String getObjectType()
	{
		return objectType;
	}

	/**
	 * Returns a copy of the requested attributes.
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

	/**
	 * If you wish to stop the transition at this point,
	 * invoke this method with a message to indicate
	 * why the transition has been stopped.
	 *
	 * @param message The reason the transition was stopped.
	 */
	public void stopTransition( String message )
	{
		// Once set, nothing here clears the flag; a later call only replaces the message. This is
		// separate from TriggerEvent.fail, and setting one does not set the other.
		transitionStopped = true;
		// A null message is stored as given, so getStoppedTransitionMessage can then return null.
		stopMessage = message;
	}

	/**
	 * Determine if the transition has been stopped.
	 *
	 * @return True if the transition was stopped, false otherwise.
	 */
	public boolean isTransitionStopped()
	{
		return transitionStopped;
	}

	/**
	 * Get the message that was specified as the message to
	 * notify the user of why the transition was stopped.
	 *
	 * @return A String containing the message.
	 */
	public String getStoppedTransitionMessage()
	{
		return stopMessage;
	}

	/**
	 * @see com.torlavex.cs.api.TriggerEvent#getTriggerType()
	 */
	public String getTriggerType()
	{
		return "transition";
	}
}
