package com.torlavex.cs.process.trigger;

import com.torlavex.cs.FormData;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

/**
 * Provides services for triggers of type "all transitions" and "all modifications".
 * All functions in this service, will catch all exceptions, log failure details, but
 * do nothing to the caller of this method.
 * <br><br>
 * User mapping functionality is currently provided by accessing functions from the
 * internal API.
 */
public class GeneralTriggerService
{
	private static final Logger log = Logger.getLogger(GeneralTriggerService.class);

	/**
	 * Uses the installed toolkit trigger properties to fire a toolkit transition  
	 * type trigger, if there is one installed for this installation of the toolkit.
	 * 
	 * @param token the token of the user on whose behalf to execute the trigger.
	 * @param fromState the from-state of the trigger.
	 * @param toState the to-state of the trigger.
	 * @param objectID the CR passed to the trigger as its object id.
	 * @param entity a FormData object describing the entity (change request or task) to trigger on.
	 */
	public void transitionTrigger(String token, 
		String fromState, String toState, String objectID, FormData entity)
	{
		// All three methods read the same getGeneralCrTrigger() setting. A null or empty value
		// means nothing is fired and nothing is logged.
		String allTransTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
		if (allTransTrigger == null || allTransTrigger.length() == 0)
		{
			// No trigger installed for "all transitions".
			// No trigger, no error.
			return;
		}
		// The user is activated before the try, so only failures from the trigger call itself are
		// caught and logged here.
		UserInfo userInfo = ApiUtils.activateUser(token);
		Trigger trigger = new Trigger();
		try
		{
			// Only this method parses the setting with TriggerEntry.parse. The other two pass the
			// raw string on.
			trigger.transitionTrigger(userInfo, TriggerEntry.parse(allTransTrigger), fromState, toState, objectID, entity, true);
		}
		catch (Exception ex)
		{
			// Logs the full stack trace at error level.
			log.error("Failed to execute general transition trigger.", ex);
		}
	}

	/**
	 * Uses the installed toolkit trigger properties to fire a toolkit modification  
	 * type trigger, if there is one installed for this installation of the toolkit.
	 *  
	 * @param token the token of the user on whose behalf to execute the trigger.
	 * @param entityID the object on which the change took place.
	 * @param newEntity a FormData object describing the entity (change request or task).
	 */
	public void generalTrigger(String token, String entityID, FormData newEntity)
	{
		String allModTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
		if (allModTrigger == null || allModTrigger.length() == 0)
		{
			// No trigger installed for "all modifications".
			// No trigger, no log.
			return;
		}
		UserInfo userInfo = ApiUtils.activateUser(token);
		Trigger trigger = new Trigger();
		try
		{
			trigger.generalTrigger(userInfo, allModTrigger, entityID, newEntity, true);
		}
		catch (Exception ex)
		{
			// Only the message goes to the error log. The stack trace appears only when debug
			// logging is on.
			log.error("General modify trigger failed: " + ex.getMessage());
			log.debug("General modify trigger failed", ex);
		}
	}
	
	/**
	 * Tries to fire a general trigger for a change request when a relation add or drop occurs.
	 * 
	 * @param token
	 * @param relationType 
	 * @param entityID id representing the change request
	 * @param affectedCrID
	 * @param relationName
	 * @param isAddedRelation
	 */
	public void relationTrigger(String token, int relationType,
		String entityID, String affectedCrID, String relationName, boolean isAddedRelation)
	{
		String allModTrigger = PTUtility.getSystemData().getGeneralCrTrigger();
		if (allModTrigger == null || allModTrigger.length() == 0)
		{
			// No trigger installed for "all modifications".
			// No trigger, no log.
			return;
		}
		UserInfo userInfo = ApiUtils.activateUser(token);
		Trigger trigger = new Trigger();
		try
		{
			trigger.relationTrigger(userInfo, allModTrigger, 
				relationType, entityID, affectedCrID, relationName, isAddedRelation, true); 
		}
		catch(Exception ex)
		{
			// Relation failures are logged as warnings naming both entity ids, with the stack
			// trace only at debug level.
			log.warn("Failed to execute general modification trigger" +
					" from " + entityID + " to " + affectedCrID + ".");
			log.debug("General trigger failed", ex);
		}
	}
}
