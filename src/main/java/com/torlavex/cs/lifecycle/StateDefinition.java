/*
 * Holds one lifecycle state as read from the process definition: its names, the task association
 * flags, its meta state, the attributes stamped on entry and the security privileges. The shorter
 * constructors delegate to the full one. They default the transition attributes to null and the
 * privileges to an empty set. getStatePredicates derives the OSLC predicate from the meta state
 * alone.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.util.Named;

import java.util.Collections;
import java.util.Set;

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
    private final String transitionDateAttribute;
    private final String transitionUserAttribute;
    private final Set<String> securityPrivileges;
    
    public StateDefinition(String name, String label, String description,
            boolean canAssociateTasks, boolean canDisassociatedTasks,
            MetaState metaState)
    {
        this(name, label, description, canAssociateTasks, canDisassociatedTasks, metaState, null, null);
    }

    /** The transition attributes (may be null) are set to the date and user of the transition into this state. */
    public StateDefinition(String name, String label, String description,
            boolean canAssociateTasks, boolean canDisassociatedTasks,
            MetaState metaState, String transitionDateAttribute, String transitionUserAttribute)
    {
        // Collections.emptySet is immutable, so a state built through this constructor has an
        // unmodifiable empty privilege set.
        this(name, label, description, canAssociateTasks, canDisassociatedTasks, metaState,
            transitionDateAttribute, transitionUserAttribute, Collections.<String>emptySet());
    }

    /** securityPrivileges are the privileges of the state's ROLE_SECURITY. */
    public StateDefinition(String name, String label, String description,
            boolean canAssociateTasks, boolean canDisassociatedTasks,
            MetaState metaState, String transitionDateAttribute, String transitionUserAttribute,
            Set<String> securityPrivileges)
    {
        // The set is kept as given, not copied: getAllSecurityPrivileges returns this same object,
        // so later changes by the caller show through.
        this.securityPrivileges = securityPrivileges;
        this.transitionDateAttribute = transitionDateAttribute;
        this.transitionUserAttribute = transitionUserAttribute;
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
        // Null only if a caller passed null; XmlProcessLoader always passes a value from
        // MetaState.forName, which never returns null.
        return metaState;
    }

    public String getName()
    {
        return name;
    }

    public String getTransitionDateAttribute()
    {
        return transitionDateAttribute;
    }

    public String getTransitionUserAttribute()
    {
        return transitionUserAttribute;
    }

    public Set<String> getAllSecurityPrivileges()
    {
        return securityPrivileges;
    }

    /** OSLC state predicates of this state: a CLOSED meta state is "oslc_cm:closed". */
    public Set<String> getStatePredicates()
    {
        // Only CLOSED yields a predicate; OPEN, IGNORE and a null metaState all fail the == test
        // and give an empty, immutable set.
        return metaState == MetaState.CLOSED ? Collections.singleton("oslc_cm:closed") : Collections.<String>emptySet();
    }
}
