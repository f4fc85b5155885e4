package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

/**
 * A ScheduledEvent is a Trigger type that represents a Scheduled
 * trigger.
 */

@Version ( "@(#) %full_filespec:" )
public class ScheduledEvent extends TriggerEvent
{

	// The value getTriggerType returns, so toString on a scheduled event gives "scheduled event".
	public static final String TYPE = "scheduled";	// Scheduled trigger type

	final User adminUser;

	/**
	 * ScheduledEvent must be initialized with the admin user.
	 * @param administrator The admin user.
	 */
	public ScheduledEvent(User administrator)
	{
		// No null check; getAdminUser and getTriggerUser both return this same reference.
		adminUser = administrator;
	}

	public User getAdminUser()
	{
		return adminUser;
	}

	public String getTriggerType()
	{
		return TYPE;
	}

	public User getTriggerUser()
	{
		// A scheduled event is executed as the admin user, so this is
		// the trigger user.
		return adminUser;
	}

}
