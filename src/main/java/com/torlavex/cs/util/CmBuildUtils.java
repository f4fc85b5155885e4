/*
 * Reads build data from the CM server through a ClientSessionContext built for one user at
 * construction time. The constructor resolves the user's database and name through CcmApi, and
 * every later instance call uses that context. Release lookup and attribute access go through
 * reflection, so that two object shapes can both be handled: one exposing getControlledObject or
 * getAttributes, the other getCachedAttributes. Checked failures inside the session setup are
 * turned into unchecked exceptions by convertPossibleCcmException.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.objectapi.BusinessLogicException;
import com.torlavex.cm.objectapi.ClientSessionContext;
import com.torlavex.cm.objectapi.CmObject;
import com.torlavex.cm.objectapi.ControlledObject;
import com.torlavex.cm.objectapi.ServerCommunicationException;
import com.torlavex.cm.objectapi.helper.Attribute;
import com.torlavex.cm.objectapi.update.Purpose;
import com.torlavex.cm.objectapi.update.Release;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CmBuildUtils
{
	public static final String SCCS_ID = "@(#) %full_filespec: CmBuildUtils.java,15:java:W#1 %";
	private static final Logger log = Logger.getLogger(CmBuildUtils.class);
	
	private ClientSessionContext context;

	/**
	 * The string is handed to GetActiveUserInfo as is, and a CcmApiException from that lookup
	 * reaches the caller unchanged.
	 */
	public CmBuildUtils(String user) throws CcmApiException
	{
		context = createSessionContext(user);
	}
	
	/**
	 * A session context of the user on the user's database.
	 */
	public static ClientSessionContext createSessionContext(UserInfo info)
	{
		try 
		{
			return ClientSessionContext.forWindowsClient(info.getDatabase(),
					"", info.getUser(), "");
		}
		catch (Exception e)
		{
			// Any failure becomes a RuntimeException, so this method declares no checked
			// exceptions.
			throw convertPossibleCcmException(e);
		}
	}

	private ClientSessionContext createSessionContext(String user)
			throws CcmApiException
	{
		UserInfo info = new CcmApi().GetActiveUserInfo(user);
		
		try 
		{
			return ClientSessionContext.forWindowsClient(info.getDatabase(),
					"", info.getUser(), "");
		}
		catch (Exception e)
		{
			throw convertPossibleCcmException(e);
		}
	}
	
	/**
	 * Returns the exception instead of throwing it, so callers write "throw
	 * convertPossibleCcmException(e)". A CcmException is wrapped with its error stack as the
	 * message, a RuntimeException is returned as it is, and anything else is wrapped.
	 */
	public static RuntimeException convertPossibleCcmException(Exception e)
	{
		if (e instanceof CcmException)
			return new ChangeRuntimeException(((CcmException)e).getErrorStackAsString(), e);
		else if (e instanceof RuntimeException)
			return (RuntimeException)e;
		else
			return new ChangeRuntimeException(e);
	}
	
	/**
	 * Any failure while finding the release, whether reflective or from the server, is logged and
	 * gives an empty list. Exceptions from getPrepPurposes itself still reach the caller.
	 */
	public List<String> getPrepPurposes(String releaseName) throws BusinessLogicException, ServerCommunicationException
	{
		Release release;
		
		try
		{
			// Looked up reflectively so that differing CM API versions are supported
			release = (Release)getControlledObject(PTUtility.getCmRoot().releaseUtils()
				.getClass().getMethod("getReleaseForReleaseName", context.getClass(),
				releaseName.getClass(), Collection.class)
				.invoke(PTUtility.getCmRoot().releaseUtils(), context, releaseName, null));
		}
		catch (Exception e)
		{
			log.error("Failed to get prep purposes.", e);
			return Collections.emptyList();
		}

		// The purposes collection is raw, so each element is cast to Purpose and only its name is
		// kept.
		Iterator purposes = ((Collection)release.getPrepPurposes(context)).iterator();
		List<String> purposeNames = new ArrayList<String>();
		while (purposes.hasNext())
			purposeNames.add(((Purpose)purposes.next()).getName());

		return purposeNames;
	}
	
	/**
	 * An object that is already a ControlledObject is returned as is. Any other object must offer
	 * a public no-argument getControlledObject method, or NoSuchMethodException is thrown.
	 */
	private static ControlledObject getControlledObject(Object o)
			throws SecurityException, NoSuchMethodException, IllegalAccessException,
				InvocationTargetException
	{
		if (o instanceof ControlledObject)
			return (ControlledObject)o;
		else
			return (ControlledObject)o.getClass()
				.getMethod("getControlledObject")
				.invoke(o);
	}
	

	/**
	 * Asks only for the four attributes listed below and returns one map per baseline, in the
	 * order the server returns them.
	 */
	public List<Map<String, Attribute>> getBaselinesForRelease(String releaseName)
		throws BusinessLogicException, ServerCommunicationException
	{
		List<String> attributes = new ArrayList<String>();
		attributes.add("name");
		attributes.add("build");
		attributes.add("purpose");
		attributes.add("create_time");

		List baselines = PTUtility.getCmRoot().baselineUtils()
			.getBaselinesForRelease(context, releaseName, attributes);

		List<Map<String, Attribute>> attrs = new ArrayList<Map<String, Attribute>>();
		Iterator iter = baselines.iterator();
		while (iter.hasNext())
			attrs.add(getCmAttributes(iter.next()));
		
		return attrs;
	}
	
	private static Map<String, Attribute> getCmAttributes(Object o)
	{
		try {
			// CmObject instances are read through getCachedAttributes and all other objects
			// through getAttributes. A failure gives an empty map for that baseline, so the result
			// still has one entry per baseline.
			if (o instanceof CmObject)
				return getAttributes70(o);
			else
				return getAttributes66a(o);
		}
		catch (Exception e)
		{
			log.error("Failed to get CM attributes.", e);
			return Collections.emptyMap();
		}
	}

	private static Map<String, Attribute> getAttributes66a(Object o) throws NoSuchMethodException,
		IllegalAccessException, InvocationTargetException
	{
		return (Map<String, Attribute>)o.getClass().getMethod("getAttributes").invoke(o);
	}
	
	private static Map<String, Attribute> getAttributes70(Object o) throws NoSuchMethodException,
		IllegalAccessException, InvocationTargetException
	{
		return (Map<String, Attribute>)o.getClass().getMethod("getCachedAttributes").invoke(o);
	}
}
