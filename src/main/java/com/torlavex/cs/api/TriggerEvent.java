package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

/**
 * A TriggerEvent is a an implementation of a triggering event
 * in an abstract way.  New trigger-based scenarios my be
 * added to the extenal Integration API for Change by subclassing
 * this object to represent the implementation and context in
 * which the new trigger is invoked.
 * <p>
 * This class represents an implementation of a trigger event in
 * a generic manner.  You use this class to detect the type of
 * event that was invoked and which type of trigger you have been
 * invoked.  Knowing the type and context, you can cast this
 * object to the actual context-dependent <I>TriggerEvent</I> 
 * subclass and use its interesting methods.
 * </p>
 * <p>
 * Since any action taken on a trigger is executed as the
 * admin user, the admin user is always available.
 * In some client contexts, there is an actual user associated with the action
 * performing the trigger event. In that case, the trigger action invoked on
 * behalf of that user will have the permissions and priveleges of that user, even 
 * though the trigger runs are on the Integration Server.
 * </p>
 * <p> 
 * The <i>getTriggerType</i> method is used to determine the actual type of trigger in progress.
 * Valid types include:
 * <ul>
 * <li>attach</li>
 * <li>detach</li>
 * <li>clone</li>
 * <li>copy</li>
 * <li>create</li>
 * <li>destroy</li>
 * <li>endSession</li>
 * <li>history</li>
 * <li>isAttached</li>
 * <li>modify</li>
 * <li>move</li>
 * <li>query</li>
 * <li>relationSubscription</li>
 * <li>retireOptIn"</li>
 * <li>retireReturn</li>
 * <li>retrieve</li>
 * <li>scheduled</li>
 * <li>startSession</li>
 * <li>subscription</li>
 * <li>transition</li>
 * <li>update</li>
 * </ul>
 * </p>
 * The specific subclass associated with the trigger type is listed here:<br>
 * <br><table border="2" rules="all" cellpadding="4" cellspacing="5">
 * <thead align="center"
 * ><tr ><th >Type</th><th >Interesting Methods</th></tr></thead>
 * <tbody
 * >
 * <tr ><td valign="top" align="left" >Scheduled</td><td valign="top" align="left" >com.torlavex.cs.api.ScheduledEvent</td></tr>
 * <tr ><td valign="top" align="left" >Subscription</td><td valign="top" align="left" >com.torlavex.cs.api.SubscriptionEvent</td></tr>
 * <tr ><td valign="top" align="left" >Relation subscription</td><td valign="top" align="left" >com.torlavex.cs.api.SubscriptionRelationEvent</td></tr>
 * <tr ><td valign="top" align="left" >Transition</td><td valign="top" align="left" >com.torlavex.cs.api.TransitionEvent</td></tr>
 * <tr ><td valign="top" align="left" >All other types</td><td valign="top" align="left" >com.torlavex.cs.api.ChangeEvent</td></tr>
 * </tbody
 * ></table><br>
 */
@Version ( "@(#) %full_filespec:" )
public abstract class TriggerEvent
{
	// The only state the base class keeps. It stays null until fail is called, so a null from
	// getFailure means no failure was set.
	private String failureMessage;

	/**
	 * Get the trigger type.
	 *
	 * @return A String representing the trigger type.
	 *         The values include all of the strings in the
	 *         trigger type list.  They should map to the
	 *         type attribute value used to enable trigger
	 *         types in the change model.
	 */
	public abstract String getTriggerType();

	/**
	 * Get the trigger user if known.  This method should return
	 * a valid user of the trigger event is in progress.
	 * Triggering from the Integration Server may not have an
	 * actual user.
	 *
	 * @return User object representing the user or null
	 *         if the user is not known.
	 */
	public abstract User getTriggerUser();

	/**
	 * Get the administration user.
	 * The admin user always exists.
	 *
	 * @return A User object representing the admin user.
	 */
	public abstract User getAdminUser();

	/**
	 * Set the failure message.  If you want to stop the
	 * triggering action for any reason, use this method to set
	 * a message that can be configured to be displayed to the
	 * end user.
	 *
	 * @param failureMessage Message that describes why the
	 *         action is being blocked.
	 */
	public void fail( String failureMessage )
	{
		// Each call replaces the earlier message, and passing null puts the event back in the
		// unset state.
		this.failureMessage = failureMessage;
	}

	/**
	 * Get the failure message if one was set.
	 *
	 * @return The failure message if one was set.
	 *         <i>null</i> should be ignored.
	 */
	public String getFailure()
	{
		// There is no default message, so callers must handle null.
		return failureMessage;
	}

	// The text depends on the subclass's getTriggerType.
	@Override
	public String toString()
	{
		// For example, a TransitionEvent prints "transition event", and a subclass returning a
		// null type prints "null event".
		return getTriggerType() + " event";
	}
}
