package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

/**
 * Immutable state definition. The constructor checks nothing, so any reference field may be null
 * as passed. canDisassociateTasks returns the value given as canDisassociatedTasks.
 */
public class StateDefinition implements Named
{
    public static final String SCCS_ID = "@(#) %full_filespec: StateDefinition.java,2:java:W#1 %";

    private final String name;
    private final String label;
    private final String description;
    private final boolean canAssociateTasks;
    private final boolean canDisassociatedTasks;
    private final MetaState metaState;
    
    public StateDefinition(String name, String label, String description,
            boolean canAssociateTasks, boolean canDisassociatedTasks,
            MetaState metaState)
    {
        this.name = name;
        this.label = label;
        this.description = description;
        this.canAssociateTasks = canAssociateTasks;
        this.canDisassociatedTasks = canDisassociatedTasks;
        this.metaState = metaState;
    }

    public boolean canAssociateTasks()
    {
        return canAssociateTasks;
    }
    
    public boolean canDisassociateTasks()
    {
        return canDisassociatedTasks;
    }

    public String getDescription()
    {
        return description;
    }

    public String getLabel()
    {
        return label;
    }

    public MetaState getMetaState()
    {
        return metaState;
    }

    public String getName()
    {
        return name;
    }
}
