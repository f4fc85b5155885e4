/*
 * Holds one record of the database configuration file as plain mutable properties and works out a
 * status for it on demand. The name field drives all three status methods. Each asks the database
 * info provider whether that name is local and only then looks up a recorded DatabaseError for it.
 * Remote databases, and local ones with no recorded error, report the defaults: not invalid and
 * ENABLED. Nothing is cached, so each call repeats both lookups.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.util.ServiceLocator;

/**
 *    This class encapsulates a record from the database configuration file.
 */
public class DatabaseConfigEntry
{
    /**
     * Database name; the status methods pass it unchanged to the locality check and to the error
     * lookup, so it must match the names those services use.
     */
    private String name;
    private String alias;
    private String description;
    private String uid;
    /**
     * The setters below store the session counts as given, with no range checks and no check that
     * minSessions does not exceed maxSessions.
     */
    private int sessionRatio;
    private int minSessions;
    private int maxSessions;
    private boolean enabled;
    
    public String getAlias()
    {
        return alias;
    }
    
    public void setAlias( String alias )
    {
        this.alias = alias;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription( String description )
    {
        this.description = description;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
    
    public int getMaxSessions()
    {
        return maxSessions;
    }
    
    public void setMaxSessions( int maxSessions )
    {
        this.maxSessions = maxSessions;
    }
    
    public int getMinSessions()
    {
        return minSessions;
    }
    
    public void setMinSessions( int minSessions )
    {
        this.minSessions = minSessions;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName( String name )
    {
        this.name = name;
    }
    
    public int getSessionRatio()
    {
        return sessionRatio;
    }
    
    public void setSessionRatio( int sessionRatio )
    {
        this.sessionRatio = sessionRatio;
    }
    
    public String getUid()
    {
        return uid;
    }
    
    public void setUid( String uid )
    {
        this.uid = uid;
    }
    
    /**
     * False unless the database is local and has a recorded error that itself reports invalid.
     */
    public boolean isInvalid (  )
    {
        boolean invalid = false;

        if (ServiceLocator.databaseInfoProvider ().isDatabaseLocal (this.name))
        {
            final DatabaseError databaseError = ErrorUtils.getDatabaseError (this.name);
            if (databaseError != null)
                invalid = databaseError.isInvalid ();
        }
        return invalid;
    }
    
    public String getStatus (  )
    {
        String status = ErrorConstants.ErrorStatus.ENABLED.toString ();

        if (ServiceLocator.databaseInfoProvider ().isDatabaseLocal (this.name))
        {
            final DatabaseError databaseError = ErrorUtils.getDatabaseError (this.name);
            if (databaseError != null)
                status = databaseError.getStatus ();
        }
        return status;
    }
    
    /**
     * Same decision as getStatus, but returns the localized text of the default or of the recorded
     * error's status.
     */
    public String getLocalizedStatus (  )
    {
        String status = ErrorConstants.ErrorStatus.ENABLED.getLocalizedStatus ();

        if (ServiceLocator.databaseInfoProvider ().isDatabaseLocal (this.name))
        {
            final DatabaseError databaseError = ErrorUtils.getDatabaseError (this.name);
            if (databaseError != null)
                status = databaseError.getLocalizedStatus ();
        }
        return status;
    }
}
