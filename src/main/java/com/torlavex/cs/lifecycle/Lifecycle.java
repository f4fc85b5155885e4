package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.List;

/**
 * Interface for lifecycle definition.
 */
public interface Lifecycle extends Named
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: Lifecycle.java,7:java:W#1 %";

    /**
     * @return name of lifecycle
     * @see com.torlavex.cs.util.Named#getName()
     */
    public String getName();
    
    /**
     * @param u user
     * @return Returns true if the user has admin rights assigned to
     *              this lifecycle.
     */
    public boolean isLifecycleAdmin(UserInfo u);

    /** The privilege (ADMIN_ROLE) that makes a user admin of this lifecycle. */
    public String getAdminPrivilege();
    
    /**
     * @return Returns names of attributes that apply to this lifecycle.
     */
    public List<String> getAttributes();
    
    /**
     * @return Returns a view of the transitions met by this lifecycle.
     */
    public List<Transition> getTransitions();
    
    /**
     * @return Returns a view of the states in this lifecycle.
     */
    public List<StateDefinition> getStateDefs();
    
    /**
     * @return Returns a view of the states in this lifecycle that can be submitted to.
     */
    public List<String> getSubmitStates();
    
    /**
     *  @return the default ProcessForm for this lifecycle.
     */
    public abstract ProcessForm getDefaultShowForm();
    
    /**
     *  @param roleName name of role
     *  @return the ProcessForm for specified role.  May return the defaultShowForm.
     */
    public abstract ProcessForm getShowFormForRole(String roleName);
}
