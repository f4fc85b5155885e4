/*
 * Provides a lock shared by servers that write shared preferences, built on one directory entry
 * under the preferences base DN. The lock counts as held while that entry carries a timestamp and
 * host:port attribute pair. lock first takes a fair local ReentrantLock, so only one thread per
 * JVM talks to the directory, then adds the pair. When that add is rejected because the pair is
 * present, it takes over a pair older than a configured age, or sleeps and retries. unlock deletes
 * the pair when the outermost hold is released, and the entry is created on first use through
 * initializePreferenceLock.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.CommunicationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapWriteLock.java,1.1.4:java:W#1 %")
class LdapWriteLock 
{
    private static final Logger log = Logger.getLogger(LdapWriteLock.class);
    
    private static final String PREFERENCES_BASE_DN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com"; //$NON-NLS-1$
    
    /**
     * Holds the holder's acquire time as decimal epoch milliseconds, which takeOwnershipOfLock
     * compares with the configured max age.
     */
    private static final String TIMESTAMP_ATTR = "tdsExternalObjectDescription";    //$NON-NLS-1$
    /**
     * Holds the holder's server name and port as name:port, reported in the takeover warning.
     */
    private static final String HOST_PORT_ATTR = "tdsExternalObjectContext";        //$NON-NLS-1$
    
    /**
     * The attribute pair read on takeover and deleted on release.
     */
    private static final String [] modifyAttributes = 
    {
        TIMESTAMP_ATTR,
        HOST_PORT_ATTR,
    };
    
    private 	static final String NAME_ATTR = "tdsFullyQualifiedObjectId"; //$NON-NLS-1$
    private    static final String DESCRIPTION_ATTR = "tdsExternalObjectURN";    //$NON-NLS-1$

    private 	String			lockFilter;
    private 	String			lockName;
    /**
     * Fair, so waiting local threads get the lock in arrival order. Its hold count lets nested
     * lock calls skip the directory and lets only the outermost unlock remove the attributes.
     */
    private		ReentrantLock 	localThreadLock = new ReentrantLock(true);
    /**
     * Set after a bind in initializePreferenceLock succeeds; acquire, takeover and release each
     * call initializeLock first while it is false.
     */
    private 	boolean 		isLockInitialized = false;
    
    public LdapWriteLock( String lockName )
    {
        this.lockName = lockName;
        // Example: lockName prefs gives the filter (tdsFullyQualifiedObjectId=prefs).
        this.lockFilter = "(" + NAME_ATTR + "=" + lockName + ")";    //$NON-NLS-1$//$NON-NLS-2$ 
    }
    
    public void initializeLock()
    {
    	initializePreferenceLock();
    }
    
    public boolean isHeldByCurrentThread()
    {
    	return localThreadLock.isHeldByCurrentThread();
    }
    
    /**
     * Returns true with the local lock held and the directory pair written by this server, or
     * false with the local lock released. Every true must be paired with one unlock on the same
     * thread.
     */
    public boolean lock()
    {
    	// Our thread already holds the object... just increase the hold count.
    	if ((this.localThreadLock.isLocked()) &&
    		(this.localThreadLock.isHeldByCurrentThread()))
    	{
    		// Reentrant case: only the hold count rises, and the matching unlock lowers it again
    		// without touching the directory.
    		this.localThreadLock.lock();
    		return true;
    	}
    	
    	// Lock the java object first, then validate / lock the remote object,
    	// so that only one thread at a time works on the remote lock.
    	
    	this.localThreadLock.lock();

    	int attempt = 1;    	
    	// With the defaults of 6 attempts and 10 seconds, a contended lock is given up after six
    	// sleeps, about 60 seconds, because each failed attempt sleeps before the counter rises.
    	int maxAttempts = ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_max_attempts", 6);
        int waitInSecs  = ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_wait_attempt_secs", 10);

    	while(attempt <= maxAttempts)
    	{
            try 
            {
                // A plain false from the add is not contention, so it gives up at once without
                // retrying.
                if( acquireLockOwnership() )
                {
                	return true;
                }
                else
                {
                	// we failed to obtain the lock, release the java locking object
                    this.localThreadLock.unlock();
                    return false;
                }
            }
            catch (AttributeInUseException attributeInUseException) 
            {
            	// someone else must have locked it before us, check to see if they have changed
            	// the timestamp
            	if (takeOwnershipOfLock()) {
            		return true;
            	}
            } 
            catch (InvalidAttributeValueException e) 
            {
            	if (takeOwnershipOfLock()) {
            		return true;
            	}
            }
            
            try 
            {
        		Thread.sleep( waitInSecs * 1000 );
            	attempt++;
            } 
            catch (InterruptedException e) 
            {
            	// interrupted, give up.
        		Thread.currentThread().interrupt();
                // With the interrupt flag restored, the local lock is dropped, because false means
                // nothing is held.
                this.localThreadLock.unlock();
            	return false;
            }
    	}

    	log.error("Failed to acquire shared preference LDAP write lock in a timely manner; write operation aborted.");    		    

    	// All attempts are used up, so the local lock is released for other threads to try.
    	this.localThreadLock.unlock();
    	return false;
    }
    
    /** Decrements the current thread's hold count on the LdapWriteLock object.
     * When the last hold is released, the Ldap attributes holding the lock are removed. 
     */
    
    public void unlock()
    {	
    	if (this.localThreadLock.isHeldByCurrentThread())
    	{
            // The lock object is held by the current thread.
            // Ok, we can proceed with the release.
    		try
    		{
    			// A hold count of 1 marks the outermost hold, so the directory pair is deleted;
    			// nested unlocks only lower the count, and the finally releases the local hold
    			// even if removal throws.
    			if (this.localThreadLock.getHoldCount() == 1) 
    			{
            		removeLockOwnership();
    			}
    		}
    		finally
    		{
    			// release the java lock object
                this.localThreadLock.unlock();
    		}
    	}
    	else
    	{
    		// The lock object isn't even held by us.  We can't release the 
    		// lock, someone else holds the lock.
            log.error("Attempt to release shared preference LDAP write lock from wrong thread. Current thread: '" + Thread.currentThread().getName() + "'");    	    //$NON-NLS-1$//$NON-NLS-2$
    	}
    }
    
    /**
     * Reads the current pair and, when the stored timestamp is older than the max age, overwrites
     * it with this server's time and host:port. Returns false when the read or write fails, no
     * timestamp is stored or the holder is still within the age.
     */
    private boolean takeOwnershipOfLock() 
    {
    	// see if taking over based on time passage.	
    	Map<String, Object> lockObject = null;
    	
        try
        {
        	if (false == isLockInitialized) {
        		initializeLock();
        	}
        	
            lockObject = TDSService.getObjectAttribtes( lockFilter, 
                    										  PREFERENCES_BASE_DN,
                                                              modifyAttributes );
        }
        catch( Exception e )
        {
        	return false;
        }
    	
        long lastWriteTime = System.currentTimeMillis();
        String lockTimestamp = (String)lockObject.get(TIMESTAMP_ATTR);
        
        // assumption here is that a server holding a lock but not ready 
        // to relinquish it after X amount of time is dead. 
        if( lockTimestamp != null ) 
        {
        	long previousTimeStamp = Long.parseLong(lockTimestamp);
        	
        	long maxAgeInMilli = ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_max_age_secs", 6) * 1000;
        	
        	// Example with the default 6 second age: a stamp of 1000000 is taken over at 1007000,
        	// since 1006000 < 1007000, but not at 1005000.
        	if( previousTimeStamp + maxAgeInMilli < lastWriteTime ) 
        	{
        		try 
        		{
            	    String previousServer = (String)lockObject.get(HOST_PORT_ATTR);  
            	    
            	    // Take ownership of the lock.
            	    lockObject.put(TIMESTAMP_ATTR, "" + lastWriteTime); //$NON-NLS-1$ 
            	    lockObject.put(HOST_PORT_ATTR, PTUtility.getServerName() + ":" + PTUtility.getServerPort()); //$NON-NLS-1$
            	    
                    if( TDSService.setObjectAttribtes( lockFilter, PREFERENCES_BASE_DN,
                            							 lockObject ) == false ) 
                    {
                    	return false;
                    }
                    
                    log.warn("Took ownership of shared preferences write lock from server at " + //$NON-NLS-1$
                    		     previousServer + 
                    		     " that had acquired the write lock at " + //$NON-NLS-1$ 
                    		     (new CsDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(previousTimeStamp))); //$NON-NLS-1$
                    
                    return true;
        		}
        		catch (Exception e) 
        		{
        			return false;
        		}
        	}        	
        }
        return false;
    }
       
    /**
     * Binds the lock entry, and an entry that already exists returns quietly. On a lost connection
     * it releases the context, reconnects and, when a new context is available, tries the bind
     * once more; other failures are only logged.
     */
    public void initializePreferenceLock() 
    {
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext derivedContext = null;
        
        try 
        {
            derivedContext = tdsClient.getDerivedContext();
            
            createPreferenceLock(derivedContext);
            
            this.isLockInitialized = true;
            
        } 
        catch (NameAlreadyBoundException e) 
        {
            // the lock object already exists
            return;
        }
        catch (CommunicationException ce) 
        {
            log.error(ce.getMessage() );                    
            log.info("Trying to re-connect to RDS"); //$NON-NLS-1$
            
            // the connection may have been lost
            tdsClient.releaseTDSDerivedContext(derivedContext);
            derivedContext = null;
            TDSService.reconnect();
            
            tdsClient = TDSClient.getInstance();
            
            if (null != tdsClient.getTdsCtx()) {
            	try {
            		derivedContext = tdsClient.getDerivedContext();
            		createPreferenceLock(derivedContext);
            	} 
            	catch (NameAlreadyBoundException e) 
            	{
            		return;
            	}
            	catch (Exception e) 
            	{
            		return;
            	}
            }
            
        }
        catch( Exception e )                                            
        {
            log.error( "Failed to create shared preferences write lock file.", e);    //$NON-NLS-1$
            return;
        }
    }
    
    private void createPreferenceLock( LdapContext derivedContext ) throws NamingException 
    {
        // Example: lockName prefs gives the DN tdsFullyQualifiedObjectId=prefs followed by the
        // base DN.
        String newDN = NAME_ATTR + "=" + lockName + "," + PREFERENCES_BASE_DN;      //$NON-NLS-1$ //$NON-NLS-2$
        
        // true makes attribute ids case-insensitive.
        Attributes ldapAttribs = new BasicAttributes(true);
        Attribute objectClassAttribute = new BasicAttribute("objectClass");    //$NON-NLS-1$
        objectClassAttribute.add("top");								 //$NON-NLS-1$
        objectClassAttribute.add("tdsExternalObject");                                  //$NON-NLS-1$
        BasicAttribute objectIdAttribute = new BasicAttribute(NAME_ATTR, lockName);
        BasicAttribute descriptionAttribute = new BasicAttribute( DESCRIPTION_ATTR, 
        		"Rational Change shared preference lock object, used to help keep the shared preference object from being corrupted when LDAP is accessed by multiple servers" );

        ldapAttribs.put(objectClassAttribute);
        ldapAttribs.put(objectIdAttribute);
        ldapAttribs.put(descriptionAttribute);
        // Binding a null object creates the entry from these attributes alone; an existing entry
        // throws NameAlreadyBoundException, which initializePreferenceLock treats as nothing to
        // do.
        derivedContext.bind(newDN, null, ldapAttribs);
    }
    
    /**
     * Adds this server's timestamp and host:port to the lock entry. The two rethrown exceptions
     * are what lock treats as the pair being held elsewhere; any other failure is logged and
     * yields false.
     */
    private boolean acquireLockOwnership() throws AttributeInUseException, InvalidAttributeValueException 
    {
        Map<String, Object> modifyMap = new HashMap<String, Object>();
        
        long lastWriteTime;
        lastWriteTime = System.currentTimeMillis();
		{
            modifyMap.put(TIMESTAMP_ATTR, "" + lastWriteTime);                      //$NON-NLS-1$
            modifyMap.put(HOST_PORT_ATTR, PTUtility.getServerName() + ":" + PTUtility.getServerPort());
		}
		
		boolean isSuccessful = false;
		
		try {
			if (false == isLockInitialized) {
				initializeLock();
			}
			
			isSuccessful = TDSService.addObjectAttributes( lockFilter, PREFERENCES_BASE_DN, modifyMap);
		}
        catch (AttributeInUseException aiue) {
        	throw aiue;
        }
		catch (InvalidAttributeValueException iave) {
			throw iave;
		}
		catch (Exception e) {
			log.error("help", e);
		}
		
		return isSuccessful;
    }
       
    /**
     * Deletes the pair so a later acquireLockOwnership add can succeed; a failure is only logged,
     * and unlock still releases the local lock.
     */
    private void removeLockOwnership() 
    {
       try
       {
    	   if (false == isLockInitialized)
    	   {
    		   initializeLock();
    	   }
           
    	   TDSService.deleteObjectAttributes(lockFilter, PREFERENCES_BASE_DN,  modifyAttributes);
       }
       catch( Exception e )
       {
    	   log.error("Shared preferences LDAP write lock failed to delete attributes, attributes already removed!");
       }
    }
}
