package com.torlavex.cs.user;

/**
 * The interface for the helper singleton class that manages all the user name cache
 *
 */
public interface UserNameCache
{
    public static final String SCCS_ID = "@(#) %full_filespec: UserNameCache.java,1:java:W#2 %"; //$NON-NLS-1$
    
    /**
     * Values of the system user name format. USERID means no lookup is done and the user id itself
     * is the display name.
     */
    public static final String USERID = "userID"; //$NON-NLS-1$
    public static final String FIRSTLAST = "FIRSTLAST"; //$NON-NLS-1$
    public static final String LASTFIRST = "LASTFIRST"; //$NON-NLS-1$
    
    /**
     * Gets the user display name given the user id. It will use the cache
     * @param userId
     * @return
     */
    String getUserDisplayName (String userId);
    
    /**
     * This will reload all of the caching information in the cache.
     *
     */
    void reloadUserNameValues ();        
}
