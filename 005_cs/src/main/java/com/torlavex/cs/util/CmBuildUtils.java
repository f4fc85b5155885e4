/*
 * Opens a client session for a database and user through a factory method found by reflection when
 * the class loads, then uses that session for release and baseline queries. The static initializer
 * checks whether ClientSessionContext is a class or an interface and picks the matching
 * forWindowsClient variant. createSessionContext then calls that variant with the number of
 * arguments it expects. Failures from the call are unwrapped and sent through
 * convertPossibleCcmException. Each instance holds one context, which is shared by getPrepPurposes
 * and getBaselinesForRelease; baseline objects are read into name-to-value maps by reflection.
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
import com.torlavex.cs.user.UserInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CmBuildUtils
{
	public static final String SCCS_ID = "@(#) %full_filespec: CmBuildUtils.java,21:java:W#1 %";

	private static final Logger log = Logger.getLogger(CmBuildUtils.class);

	private ClientSessionContext context;
	/**
	 * True when ClientSessionContext is a concrete class. It decides which factory
	 * CONTEXT_FUNCTION holds and whether four or five arguments are passed, so the two must always
	 * be set together.
	 */
	private static final boolean IS_66A;
	private static Method CONTEXT_FUNCTION;

	/**
	 * Any lookup failure is rethrown from the static initializer, so the class fails to load
	 * instead of running with no factory.
	 */
	static
	{
		try
		{
			Class c = ClientSessionContext.class;
			IS_66A = !c.isInterface();

			if (IS_66A)
			{
				// ClientSessionContext is a class here and offers the factory method itself
				Class[] paramArray = {String.class, String.class, String.class, String.class};
			    CONTEXT_FUNCTION = c.getMethod("forWindowsClient", paramArray);
			}
			else
			{
				Class implClass= Class.forName("com.torlavex.cm.internal.objectapi.ClientSessionContextImpl");
				CONTEXT_FUNCTION = implClass.getMethod("forWindowsClient",
						new Class[] {String.class, String.class, String.class, String.class, String.class});
			}
		}
		catch (Exception e)
		{
			String error = "Failed to create a ClientSessionContext needed to log "+
				"on to Synergy.";
			log.error(error);
			throw new RuntimeException(error, e);
		}
	}

	public CmBuildUtils(UserInfo userInfo)
	{
		this.context = createSessionContext(userInfo);
	}

	public CmBuildUtils(String database, String role)
	{
		this.context = createSessionContext(database, role);
	}

	public static ClientSessionContext createSessionContext(UserInfo userInfo)
	{
	    // userInfo must not be null; its user value goes into the third argument of the factory
	    // call.
	    return createSessionContext(userInfo.getDatabase(), userInfo.getUser());
	}

	public static ClientSessionContext createSessionContext(String database, String user)
	{
		try
		{
			if (IS_66A)
			{
				// The factory is static, so the invoke target is null. The arguments are database,
				// an empty string, user and an empty string; the five-argument variant adds a
				// trailing null.
				return (ClientSessionContext) CONTEXT_FUNCTION.invoke(null, new Object[] {database, "", user, ""});
			}
			else
			{
				return (ClientSessionContext) CONTEXT_FUNCTION.invoke(null, new Object[] {database, "", user, "", null});
			}
		}
		catch (InvocationTargetException e)
		{
			throw convertPossibleCcmException(e.getCause());
		}
		catch (Exception e)
		{
			throw convertPossibleCcmException(e);
		}
	}

	/**
	 * Returns rather than throws, so callers write "throw convert...(e)". A CcmException becomes a
	 * ChangeRuntimeException carrying its error stack text, a RuntimeException is returned
	 * unchanged, and anything else is wrapped.
	 */
	public static RuntimeException convertPossibleCcmException(Throwable e)
	{
		if (e instanceof CcmException)
		{
			return new ChangeRuntimeException(((CcmException) e).getErrorStackAsString(), e);
		}
		else if (e instanceof RuntimeException)
		{
			return (RuntimeException)e;
		}
		else
		{
			return new ChangeRuntimeException(e);
		}
	}

	/**
	 * The release lookup method is found by reflection with parameter types (ClientSessionContext,
	 * String, Collection) and called with a null collection. Any failure there, including a null
	 * releaseName, is logged and gives an empty list. Exceptions thrown by getPrepPurposes itself
	 * still propagate.
	 */
	public List<String> getPrepPurposes(String releaseName)
		throws BusinessLogicException, ServerCommunicationException
	{
		Release release;
		try
		{
			Method m = PTUtility.getCmRoot().releaseUtils().getClass().getMethod("getReleaseForReleaseName", new Class[]{ClientSessionContext.class,
						releaseName.getClass(), Collection.class});
			Object obj = m.invoke(PTUtility.getCmRoot().releaseUtils(), new Object[]{context, releaseName, null});
			release = (Release) getControlledObject(obj);
		}
		catch (Exception e)
		{
			log.error("Failed to get prep purposes.", e);

			return Collections.emptyList();
		}

		Iterator purposesItr = release.getPrepPurposes(context).iterator();
		List purposes = new ArrayList();
		while (purposesItr.hasNext())
		{
			purposes.add(((Purpose)purposesItr.next()).getName());
		}

		return purposes;
	}

	/**
	 * Returns obj itself when it is already a ControlledObject; otherwise it calls obj's
	 * no-argument getControlledObject and casts the result.
	 */
	private static ControlledObject getControlledObject(Object obj)
		throws SecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return obj instanceof ControlledObject ?
				(ControlledObject)obj :
				(ControlledObject)obj.getClass().getMethod("getControlledObject").invoke(obj);
	}

	/**
	 * Only the four listed attributes are requested. The result has one map per baseline in the
	 * same order, and a baseline whose attributes cannot be read yields an empty map instead of
	 * stopping the loop.
	 */
	public List<Map<String, Object>> getBaselinesForRelease(String releaseName)
		throws BusinessLogicException, ServerCommunicationException
	{
		final List<String> attributes = new ArrayList<String>();
		attributes.add("name");
		attributes.add("build");
		attributes.add("purpose");
		attributes.add("create_time");
		final List baselinesForRelease = PTUtility.getCmRoot().baselineUtils().getBaselinesForRelease(context, releaseName, attributes);

		List<Map<String, Object>> baselineList = new ArrayList<Map<String, Object>>();
		for (Object baseline : baselinesForRelease)
		{
			baselineList.add(getCmAttributes(baseline));
		}

		return baselineList;
	}

	private static Map<String, Object> getCmAttributes(Object obj)
	{
		try
		{
			// CmObject instances are read through getCachedAttributes, and all other objects
			// through getAttributes.
			return obj instanceof CmObject ? getAttributes70(obj) : getAttributes66a(obj);
		}
		catch (Exception e)
		{
			log.error("Failed to get CM attributes.", e);
			return Collections.emptyMap();
		}
	}

	private static Map<String, Object> getAttributes66a(Object obj)
		throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return extractCmAttributeValues((Map<String, Attribute>)obj.getClass().getMethod("getAttributes").invoke(obj));
	}

	private static Map<String, Object> getAttributes70(Object obj)
		throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return extractCmAttributeValues((Map<String, Attribute>)obj.getClass().getMethod("getCachedAttributes").invoke(obj));
	}

	/**
	 * Entries whose Attribute is null are skipped, so the result can have fewer keys than the
	 * input; the map is presized to the input size.
	 */
	private static Map<String, Object> extractCmAttributeValues(Map<String, Attribute> attributes)
	{
		Map<String, Object> map = Generic.hashMap(attributes.size());

		Iterator<Map.Entry<String, Attribute>> iterator = attributes.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, Attribute> entry = iterator.next();

			Attribute attribute = entry.getValue();
			if (attribute != null)
			{
				map.put(entry.getKey(), attribute.getValue());
			}
		}

		return map;
	}

}
