/*
 * Trigger event of type relation, recording a relation between a source and a target object. It
 * holds the relation's name and type, both object IDs, the trigger and admin users, and an
 * isCreate flag that marks a creation. All values are set once in the constructor and only read
 * afterwards.
 */
package com.torlavex.cs.api;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec:")
public class RelationEvent extends TriggerEvent
{
    // ivars
    private User triggerUser;
    private User adminUser;
    private String name;
    private String type;
    private String fromObjectId;
    private String toObjectId;
    private boolean isCreate;

    public RelationEvent(final User triggerUser,
    		             final User adminUser,
    		             final String name,
    		             final String type,
    		             final String fromObjectId,
    		             final String toObjectId,
    		             final boolean isCreate)
    {
        this.triggerUser = triggerUser;
        this.adminUser = adminUser;
    	this.name = name;
        this.type = type;
        this.fromObjectId = fromObjectId;
        this.toObjectId = toObjectId;
        this.isCreate = isCreate;
    }

    public String getFromObjectId()
    {
        return fromObjectId;
    }

    public String getName()
    {
        return name;
    }

    public String getToObjectId()
    {
        return toObjectId;
    }

    public String getType()
    {
        return type;
    }

    /**
     * True when the event was built for a relation being created; other relation events are built
     * with false.
     */
    public boolean isCreate()
    {
        return isCreate;
    }

    public User getAdminUser()
    {
        return adminUser;
    }

    public User getTriggerUser()
    {
        return triggerUser;
    }

    public String getTriggerType()
    {
        return "relation";
    }
}
