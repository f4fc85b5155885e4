package com.torlavex.cs.internal.services;

import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.io.HessianProtocolException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles exceptions by catching them when they are raised by the
 * RemoteServiceProxy and re-raising them as exceptions which are
 * exposed to application code.
 */
@Version("@(#) %full_filespec: RemoteExceptionHandler.java,13:java:W#1 %")
public class RemoteExceptionHandler implements InvocationHandler {

	private final RemoteServerService remoteServer;

	private static final Logger log = Logger.getLogger(RemoteExceptionHandler.class);

	public RemoteExceptionHandler(final RemoteServerService remoteServer) {
		this.remoteServer = remoteServer;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Throwable {
		try {
			return method.invoke(remoteServer, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();

			// 1) if the cause was that the token sent to the CentralServer was
			// stale
			// (if Central restarted say) then try to refresh it
			if(cause instanceof InvalidTokenException) {
				return refreshRemoteTokenAndRetry((InvalidTokenException)cause, method, args);
			}
			// 2) detect Hessian exceptions
			else if (cause instanceof HessianRuntimeException) {
				HessianRuntimeException exc = (HessianRuntimeException) cause;
				Throwable cause2 = exc.getRootCause();
				if(cause2==null) {
					throw new RuntimeConnectException("Invalid remote server.");
				} else if (cause2 instanceof ConnectException) {
					throw new RuntimeConnectException(
							PTUtility.getStringProvider().getResourceString("remoteServerUnavailable"), e);
				} else if (cause2 instanceof HessianProtocolException
						&& ((HessianProtocolException) cause2).getCause() instanceof ConnectException) {
					throw new RuntimeConnectException(
							PTUtility.getStringProvider().getResourceString("remoteServerUnavailable"), e);
				} else {
					throw new ChangeRuntimeException(cause2);
				}
			}
			// 3) otherwise make it compatible with the method's signature so
			// it's visible to the client
			else {
				throw convertToCompatibleException(method,cause);
			}
		}
	}

	/**
	 * Convert a Throwable e so that it will be compatible with the Method this has invoked.
	 */
	private static Throwable convertToCompatibleException(final Method method, final Throwable e) {
		List<Class<?>> declaredExceptionTypes = Arrays.asList(method.getExceptionTypes());
		if ( e instanceof RuntimeException 						// unchecked exceptions always OK
				|| e instanceof Error							// Errors need not be declared
				|| isDeclared(declaredExceptionTypes, e)// or it's in the signature, great
			) {
			return e;
		} else {
			// this method is declared not to throw it, so instead we throw an unchecked exception of matching type
			return new ChangeRuntimeException(e);
		}
	}

	private static boolean isDeclared(final List<Class<?>> types, final Throwable e) {
		for (Class<?> type : types) {
			if (type.isInstance(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If Central restarts it invalidates the tokens it uses to track the login
	 * status of Remote clients
	 * in this case a remote-ish call may end up here because Central has
	 * rejected the tokens
	 * we'll ask Central to resend that user info and retry the method if the
	 * token was valid
	 * @param e the exception thrown by the method
	 * @param method the method that threw it
	 * @param args the args the method was called with
	 * @return the return value of the retried method
	 * @throws Throwable if the method throws something when called with
	 *             renewed token
	 */
	private Object refreshRemoteTokenAndRetry(final InvalidTokenException e,
			final Method method, final Object[] args)
			throws Throwable {
		String invalidToken = e.getInvalidToken();
		if(invalidToken == null) {
			throw e;
		}
		String refreshedToken = null;
		try {
		refreshedToken = ServiceLocator.taskTokens().refreshRemoteTaskToken(invalidToken);
		} catch (Exception ignore) { /* ignore */}
		if(refreshedToken !=null) {
			// HACK : the first parameter of every RemoteServer method is the
			// token
			// seems like a stretch to assume that the first parameter of a
			// method is always the token
			// in the case of CentralServerService methods is the token whatever
			// the parameter is called
			// so there is a confirmation test here
			// if this ever has to handle calls to other services we might want
			// to reflect on the parameters
			// of the method
			Object firstArg = args[0];
			try {
				String s = (String) firstArg;
				if (UserInfo.TOKEN_PATTERN.matcher(s).matches()) {
					args[0] = refreshedToken;
					return method.invoke(remoteServer,args);
				}
			} catch (ClassCastException ex) {
				log.info("First parameter of method " + method.getName() + " is not a token.");
			} catch (InvocationTargetException ex) {
				throw convertToCompatibleException(method, ex.getCause());
			}
		}
		throw e;
	}

	public static RemoteServerService wrap(final RemoteServerService service) {
		return (RemoteServerService) Proxy.newProxyInstance(RemoteExceptionHandler.class
				.getClassLoader(), new Class[] { RemoteServerService.class }, new RemoteExceptionHandler(service));
	}
}
