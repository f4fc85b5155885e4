package com.torlavex.cs.user;

import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;

import java.util.HashMap;
import java.util.Map;

import javax.naming.LimitExceededException;

import org.apache.log4j.Logger;

/**
 * This is a helper class that makes sure that we can cache user name values on a fast
 * basis. 
 *
 */
public class UserNameCacheImpl implements UserNameCache 
{
    static final Logger log =  Logger.getLogger(UserNameCacheImpl.class);
    
    
    private final Map<String, String> userNames = new HashMap<String, String> (100);
    /**
     * Fixed at construction. True switches reloads to refreshing only the ids already cached
     * instead of fetching the whole user list.
     */
    private final boolean sizeLimitFound;
    
    /**
     * Creates the user name cache, optionally loading the user names right away.
     */
    public UserNameCacheImpl(boolean loadUsers) 
    {        
        if (loadUsers)
        {
            this.sizeLimitFound = initializeSizeLimitFound();
            reloadUserNameValues();
        }
        else
        {
            // Without an initial load the size limit is never probed, so later reloads fetch the
            // full list.
            this.sizeLimitFound = false;
        }
    }

    /**
     * Gets the user display name given the user id. It will use the cache
     * @param userId
     * @return
     */
    @Override
    public synchronized String getUserDisplayName (String userId)
    {
        String name = userNames.get(userId);
        if( name  == null )
        {
            // Get the name if it isn't found
            name = getUserInfoToCache(userId);
            // The fallback user id is cached too, so a failed lookup is not retried until the next
            // reload.
            userNames.put (userId, name);
        }

        return name;
    }
    
    /**
     * This will reload all of the caching information in the cache.
     *
     */
    @Override
    public synchronized void reloadUserNameValues ()
    {
        String format = PTUtility.getSystemData().getUserNameFormat();
        // With the USERID format nothing is cached, and lookups return the id without a directory
        // call.
        if ( format.equals (UserNameCache.USERID))
        {
            // We don't put any information in the cache.
            userNames.clear();
            return;
        }
        
        if( sizeLimitFound )
        {
            // Only update the users in the cache
            updateUsersInCache();
        }
        else
        {
        	getAllUsersAtOnce(format);
        }
    }

    
    /**
     * This will retrieve a single users information to put into the list.
     * @param userID
     */
    private synchronized String  getUserInfoToCache (String userID)
    {
    	String nameCacheFormat = PTUtility.getSystemData().getUserNameFormat();
    	if ( nameCacheFormat.equals (UserNameCache.USERID))
    	{
    		// We don't put any information in the cache.
    		return userID;
    	}
    	
    	String userName = userID;
    	
        try
        {
            userName = TDSService.getUserInformationForCache (userID, nameCacheFormat);
            if (userName == null)
            	userName = userID;
        }
        catch (Exception e)
        {
            log.error( "Failed to retrieve username cache information.", e); //$NON-NLS-1$
            userName = userID;
        }
        
        return userName;
        
    }

    /**
     * This walks through all the cache entries to update them.
     * The cache is keyed by the userID of the user
     */
    private synchronized void updateUsersInCache (  )
    {
        String userName ;
        for ( String userID : userNames.keySet() )
        {
        	userName = getUserInfoToCache(userID);
        	// Replacing the value of an existing key is not a structural change, so this put does
        	// not break the keySet iteration.
        	userNames.put (userID, userName);
        }
    }
    
    /**
     * This will get all of the users at once. This should be called when we are not hitting the size limit.
     */
    private synchronized void getAllUsersAtOnce (String format)
    {
        try
        {        	
            // If sizeLimit didn't exceed, then just get all
            // the information from the ldap
            this.userNames.clear();
            this.userNames.putAll( TDSService.getUserListForCache (format) );
        }
        catch (Exception e)
        {
            log.error( "Failed to retrieve username cache information.", e); //$NON-NLS-1$
            // On failure the cache is left empty, and names are then fetched one user at a time on
            // demand.
            this.userNames.clear();
        }
    }

    /**
     * Attempts to get the master user list. Returns true if the query exceeded the directory size limit,
     * false otherwise.
     * @return
     */
    private static boolean initializeSizeLimitFound ()
    {
        try
        {
            TDSService.getMasterUserList(false).size();
            return false;
        }
        catch (LimitExceededException e)
        {        
            return true;
        }
        catch (Exception e)
        {
            // Any other failure is treated as no size limit.
            return false;
        }
    }
 
}
