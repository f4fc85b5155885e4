/*
 * Holds the process-wide TDS directory connection as an eagerly created singleton. The constructor
 * points the TDS client library at its configuration through a system property, initializes the
 * library and connects if parameters are available. initializeTDS replaces any current context,
 * connects with the given host, port, credentials and SSL flag, then builds user and group count
 * caches. Connection failures are logged and rethrown as a TDSConnectionException carrying a
 * localized message chosen by cause. Callers borrow pooled contexts through getDerivedContext,
 * which reconnects through TDSService when no base context exists, and must return each one to
 * releaseTDSDerivedContext.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TLSClient_Info;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

public class TDSClient
{
    final static Logger log = Logger.getLogger(TDSClient.class);

    /**
     * The instance is created during class initialization, so the constructor's connection attempt
     * runs on the first use of the class.
     */
    private static TDSClient tdsClientInstance = new TDSClient();

    private TDSManager tdsMgr = null;
    private LdapContext tdsCtx = null;
    private TLSClient_Info tdsClientInfo = null;
    /**
     * This initializer runs after the instance above has been constructed, so the flag is false
     * once class initialization finishes, even though the constructor's path calls getInstance.
     */
    private static boolean beenInitialized = false;

    /**
     * A TDSConnectionException from initializeTDS is not propagated, because initializeTDS has
     * already logged it.
     */
    private TDSClient()
    {
        TDSInformation tdsInfo = TDSInformation.getInstance();
        try
        {
            //initialize TDS library with Client Lib
            //TDS client library uses a Java System property to locate its configuration file
            System.setProperty("com.torlavex.tds.configfile.location", PTUtility.getClassesDir());
    		tdsMgr = TDSManager.getInstance();
    	    tdsMgr.initClientLib();
    	    tdsClientInfo = new TLSClient_Info();

            if( tdsInfo.isTDSParamsAvailable() )
                initializeTDS(tdsInfo.getTdsConnectionParameters());
        }
        catch( TDSException tds )
        {
            log.error("Failed to initialize TDS client library.", tds);
        }
        catch( TDSConnectionException e )
        {
        }
    }

    public void initializeTDS(TDSConnectionParameters params) throws TDSConnectionException
    {
    	String className;
        try
        {
        	// The old context is released and nulled before connecting, so a reconnect never holds
        	// two base contexts and a failure below leaves no released context stored.
        	if (tdsCtx != null) {
        		// Release existing context.
    			tdsMgr.releaseTDSContext(tdsCtx);
    			tdsCtx = null;
    		}
    		// Get a new context.
    		log.info("Attempting to make connection to TDS...");
    		className = "com.torlavex.tds.engine.ldap.jndi.TDSDirObjectFactory";    		
    	    tdsCtx = tdsMgr.getTDSContext(params.getHost(), params.getPort(), params.getUser(),
    	    		params.getPassword(true), tdsClientInfo, className, params.getSslEnabled());
    	    log.info("Connection to TDS was successful...");
    	    // The count caches are rebuilt after every successful connect.
    	    cacheTDSEntries();
    	} catch( TDSPasswordResetException pe ) {
    		log.error("Unable to connect to TDS. Password has been reset, please change current password.  " +
    				pe.getMessage());
    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsPasswordResetError"));
    	} catch( TDSPasswordExpiredException pe ) {
    		log.error("Unable to connect to TDS. Password has Expired.  " +
    				pe.getMessage());
    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsPasswordExpiredError"));
    	} catch( ServiceUnavailableException se ) {
            log.error("Unable to establish connection to TDS: The reasons could be 1)Invalid port value " +
            		"2) Directory Server might be down 3)Server might be too busy to handle the request.  " +
			            se.getMessage());
            throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsServiceUnavailableError"));
		} catch( AuthenticationException ae ) {
            log.error("Unable to establish connection to TDS: Invalid user name/password pair.  " + ae.getMessage());
            throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsAuthCredentialsError"));
		} catch( NamingException ne ) {
			// The root cause is rethrown locally so the catches below can dispatch on its type.
			// The order matters: ConnectException must come before SocketException, its
			// superclass, and SSLHandshakeException before SSLException.
			Throwable exp = ne.getRootCause();
			if (exp != null) {
				try {
					throw exp;
				} catch(UnknownHostException uhe) {
		            log.error("Unable to establish connection to TDS: Invalid host name.  " + uhe.getMessage());
		    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsInvalidHostError"));
				} catch(IllegalArgumentException iae) {
					log.error("Unable to establish connection to TDS: Invalid port value.  " + iae.getMessage());
		    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsInvalidPortError"));
				} catch(ConnectException ce) {
					log.error("Unable to establish connection to TDS: Either TDS is unavailable or Port is invalid.  "+ce.getMessage());
		    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsConnectError"));
				} catch(SSLHandshakeException she) {
					log.error("Unable to establish connection to TDS: Client and Server could not negotiate the desired level " +
							"of security. Check your SSL setting.  "+she.getMessage());
		    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSSLSettingError"));
				} catch(MalformedURLException me) {
					log.error("Unable to establish connection to TDS: Invalid LDAP URL.  "+me.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsLDAPUrlError"));
				} catch(SSLException sslE) {
					log.error("Connection to TDS using SSL failed: " + sslE.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSSLSettingError"));
				} catch(SocketException se) {
					log.error("Socket is closed.  "+se.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSocketClosed"));
				} catch(Throwable other) {
					// Any other root cause gets the generic tdsConnectError message.
					log.error("Unable to establish connection to TDS.  "+other.getMessage());
		    		throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsConnectError"));
				}
			} else {
				log.error("Unable to establish connection to TDS.  "+ne.getMessage());
				throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsConnectError"));
			}
        } catch( Exception e ) {
			// This catch covers failures outside the naming hierarchy, including any raised by
			// cacheTDSEntries after the context has been set.
			log.error("Unable to establish connection to TDS.  "+e.getMessage());
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsConnectError"));
        }
    }

	public static TDSClient getInstance() {
		beenInitialized = true;
		return tdsClientInstance;
	}

	/**
	 * With true after an earlier getInstance call, this reconnects using the current
	 * TDSInformation parameters and discards connection errors. With true on the first call, it
	 * only returns the instance. With false, it releases the context and uninitializes the client
	 * library.
	 */
	public static TDSClient getInstance(boolean DontDisconnect) {
		if (beenInitialized && DontDisconnect) {
			TDSInformation tdsInfo = TDSInformation.getInstance();
			try {
				tdsClientInstance.initializeTDS(tdsInfo.getTdsConnectionParameters());
			} catch (TDSConnectionException e) {
				// do nothing here
			}
		} else if( !DontDisconnect ) {
			tdsClientInstance.releaseTDSContext();
			tdsClientInstance.tdsCtx = null;
		}

		beenInitialized = true;
		return tdsClientInstance;
	}

	/**
	 * Probes the base context with a password-policy read. A CommunicationException releases the
	 * context, so null is returned and getDerivedContext then reconnects. Any other probe failure
	 * is only logged, and the context is kept.
	 */
	public LdapContext getTdsCtx() {
		try {
			if( tdsCtx != null ) {
				tdsMgr.getPasswordPolicy(tdsCtx); // call an operation that is the same as we need for reconnect if TDS has been restarted
			}
		} catch( CommunicationException ce ) {
			log.info(ce.getMessage());
			releaseTDSContext();
		} catch( Exception e ) {
			log.info(e.getMessage());
		}
		return tdsCtx;
	}

	/**
	 * Besides releasing the base context, this uninitializes the whole TDS client library. A
	 * NamingException from the release skips the uninitialize step.
	 */
	private void releaseTDSContext() {
        try
        {
       		if (tdsCtx != null) {
       			tdsMgr.releaseTDSContext(tdsCtx);
       			tdsCtx = null;
       		}
			tdsMgr.uninitializeClientLib();
        } catch(NamingException e) {
            log.error("Failed to release LDAP context...", e);
        } catch(TDSException tds) {
            log.error("Failed to uninitialize TDS client library...", tds);
        }
	}

    //get a derived context which is valid for this thread...
    //callers have to release it.  Throws a CommunicationException if no context can be obtained
	public LdapContext getDerivedContext() throws NamingException {
		LdapContext derivedCtx = null;

		// Only one reconnect is attempted when no live base context exists; if the context is
		// still null after it, the CommunicationException below is thrown.
		LdapContext tdsContext = getTdsCtx();
		if( tdsContext == null ) {
			TDSService.reconnect();
			tdsContext = getTdsCtx();
		}

		if( tdsContext != null ) {
			// The pooled context is derived from the shared base context and is owned by the
			// caller.
			derivedCtx = tdsMgr.getConnectionPooledContext(tdsContext);
		}
		
		if( derivedCtx == null ) {
			throw new CommunicationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
		}
		return derivedCtx;
	}

    public void releaseTDSDerivedContext(LdapContext ctx)
    {
        try
        {
           if( ctx != null )
              tdsMgr.releaseTDSContext(ctx);
        }
        catch(NamingException e)
        {
        	log.error("Failed to release LDAP derived context...", e);
        }
    }

    public TDSManager getTDSManager()
    {
        return tdsMgr;
    }

    /**
     * Builds user and group CountCaches that share one new cached thread pool, triggers their
     * first update and publishes them through ServiceLocator. When this runs from the constructor,
     * tdsClientInstance is not yet assigned, so getInstance returns null and caching is skipped on
     * that first connect.
     */
    private void cacheTDSEntries()
	{
		TDSClient tdsClient = TDSClient.getInstance();
		if (tdsClient == null) {
			return;
		}

    	ExecutorService executor = Executors.newCachedThreadPool();

    	CountCache countCache = new CountCache(new LdapUserCount(), executor);
    	countCache.updateCache();
    	
    	CountCache groupCountCache = new CountCache(new LdapGroupCount(), executor);
    	groupCountCache.updateCache();
    	
    	ServiceLocator.setUserCountCache(countCache);
    	ServiceLocator.setGroupCountCache(groupCountCache);
	}

    /**
     * Borrows a derived context only for the mode query; the finally block returns it even when
     * getOperationMode throws.
     */
    public int getTDSMode() throws NamingException, TDSException
    {
        LdapContext derivedCtx = getDerivedContext();
        try
        {
            return tdsMgr.getOperationMode(derivedCtx);
        }
        finally
        {
            releaseTDSDerivedContext(derivedCtx);
        }
    }
}
