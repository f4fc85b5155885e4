/*
 * Holds one lifecycle definition: its name, optional admin privilege, states, transitions and
 * attribute names, each copied into a read-only list. At construction it also groups transitions
 * into a map from each from-state to its to-states. getSubmitStates reads that map at the
 * pseudo-state START_HERE, and CrProcessImpl uses it to build the process-wide list of submit
 * states. The show-form methods are not supported here.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LifecycleImpl implements Lifecycle
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: LifecycleImpl.java,8:java:W#1 %";

    /**
     * Role granting lifecycle admin rights; may be null when the lifecycle has none.
     */
    private final String adminRole;
    private final String name;
    private final List<Transition> transitions;
    private final List<StateDefinition> states;
    private final List<String> attributes;
    private final Map<String,List<String>> nextState;

    /**
     * Construct new instance of Lifecycle.
     *
     * @param name lifecycle name
     * @param adminRole role to use for lifecycle admin functions.
     * @param stateDefs state defs for this lifecycle
     * @param transitionList transitions
     * @param attributeNames attribute names
     */
    LifecycleImpl(
        final String name, final String adminRole,
        final Collection<StateDefinition> stateDefs,
        final Collection<Transition> transitionList,
        final Collection<String> attributeNames)
    {
        // stateDefs and attributeNames are not checked here; a null for either fails in its
        // ArrayList copy with a NullPointerException instead.
        if (null == name || null == transitionList)
        {
            throw new IllegalArgumentException();
        }
        this.adminRole = adminRole;
        this.name = name;
        this.transitions =
            Collections.unmodifiableList(new ArrayList<Transition>(transitionList));
        this.states = Collections.unmodifiableList(new ArrayList<StateDefinition>(stateDefs));

        this.attributes = Collections.unmodifiableList(new ArrayList<String>(attributeNames));
        // Built from the copied list, so it matches exactly the transitions this lifecycle
        // returns.
        this.nextState = mapTransitions(this.transitions);
    }

    /**
     * Keeps transition order and duplicate targets. For example, START_HERE→entered,
     * START_HERE→assigned and entered→assigned give {START_HERE: [entered, assigned], entered:
     * [assigned]}.
     */
    private static Map<String,List<String>> mapTransitions(List<Transition> transitions)
    {
        Map<String,List<String>> states = Generic.hashMap();
        for (Transition t : transitions)
        {
            String toStateName = t.getToState();
            String fromStateName = t.getFromState();
            List<String> nextStates;
            if (null == (nextStates = states.get(fromStateName)))
            {
                nextStates = Generic.arrayList();
                states.put(fromStateName, nextStates);
            }
            nextStates.add(toStateName);
        }
        return Generic.unmodifableMapOfLists(states);
    }

    public String getName()
    {
        return name;
    }


    public boolean isLifecycleAdmin(UserInfo u)
    {
        // A lifecycle without an admin role has no lifecycle admins, so this returns false for
        // every user.
        return this.adminRole == null ? false :  u.getPrivileges().contains(this.adminRole) ;
    }

    public String getAdminPrivilege()
    {
        return adminRole;
    }


    public List<Transition> getTransitions()
    {
       return this.transitions;
    }


    public List<StateDefinition> getStateDefs()
    {
        return this.states;
    }


    public ProcessForm getDefaultShowForm()
    {
        // Always throws here, so callers must not expect a show form from this class.
        throw new UnsupportedOperationException();
    }


    public ProcessForm getShowFormForRole(String roleName) 
    {
        throw new UnsupportedOperationException();
    }


    public List<String> getSubmitStates()
    {
    	// States reachable directly from START_HERE; a lifecycle with no such transition returns
    	// an empty list.
    	List<String> result = this.nextState.get("START_HERE");
    	if (null == result)
    	{
    		result = Collections.emptyList();
    	}
    	else
    	{
    		result = Collections.unmodifiableList(result);
    	}
        return result;
    }

    public List<String> getAttributes()
    {
        return this.attributes;
    }

    @Override
    public String toString()
    {
        return this.name;
    }


}
