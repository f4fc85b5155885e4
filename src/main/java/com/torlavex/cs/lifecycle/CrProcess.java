package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.webservices.types.SubmitState;

import java.util.List;

/**
 * Interface for CR process definition.
 */
public interface CrProcess
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: CrProcess.java,23:java:W#3 %";

    /**
     * @return Returns the readSecurityAttribute.
     */
    public abstract String getReadSecurityAttribute();

    /**
     * @return Returns true if the read security enabled flag is set to true
     */
    public abstract boolean isReadSecurityEnabled();

    /**
     * @return list of lifecycles
     */
    public abstract List<Lifecycle> getLifecycles();

    /**
     * @param lifecycleName name of lifecycle to get
     * @return lifecycle
     */
    public abstract Lifecycle getLifecycle(String lifecycleName);

    /**
     * Gets the definition of an attribute.
     * 
     * @param attrName attribute name
     * 
     * @return definition
     */
    public abstract AttributeDefinition getAttributeDef(String attrName);

    /**
     * Gets attribute definitions for this CR process.
     * 
     * @return attributes
     */
    public abstract List<AttributeDefinition> getAttributeDefs();

    /**
     * Returns attributes that are simply accessed using the ATT library.
     * 
     * @return List of attributes
     */
    public abstract List<AttributeDefinition> getSimpleAttributeDefs();
    
    /**
     * @return Returns a read-only view of all state definitions. 
     */
    public abstract List<StateDefinition> getAllStateDefs();

    /**
     * @return Returns a read-only view of all states where a CR of this type 
     *          can be submitted from; that is, states directly reachable from 
     *          START_HERE.  These names can be used in a CREATE_CR call. 
     */
    public abstract List<String> getAllSubmitStates();

    public abstract String getPrimarySubmitState();

    public abstract List<StateDefinition> getStateDefsForPredicate(String predicate);

    public abstract List<String> getClosedStatePredicateDateAttributes();

    /**
     * Retrieves valid submit states for a given user.  This information is used
     * for the user interface.
     * 
     * @param user user to check
     * @return list of valid submit states
     */
    public abstract List<SubmitState> getValidSubmitStates(UserInfo user);

    /**
     * Gets a state definition. 
     * 
     * @param stateName name of state
     * @return state definition
     * @throws UnknownPartException if unknown state.
     */
    public abstract StateDefinition getStateDef(String stateName);

    /**
     * Gets a transition definition by state names.
     * 
     * @param fromState state to transition from
     * @param toState state to transition to
     * @return the requested transition definition
     * @throws UnknownPartException if unknown transition.
     */
    public abstract Transition getTransition(String fromState, String toState);

    /**
     * Checks if a transition exists for specified states.
     * 
     * @param fromState from state
     * @param toState to state
     * @return true if transition exists
     */
    public boolean hasTransition(String fromState, String toState);

    /**
     * Checks if a transition from one state to another exists, or if the 
     * specified user is a CRProcessAdmin and the target state exists.
     * 
     * @param finalUser user doing transition
     * @param fromState current State 
     * @param toState target state for transition
     * @return true if transition exists or true if 
     *          the specified user is a CRProcessAdmin and the target state 
     *          exists.
     */
    public boolean hasTransitionOrUserIsAdmin(
        UserInfo finalUser, String fromState, String toState);
    
    /**
     * Gets a transition definition by name.
     * 
     * @param transitionName name of transition
     * @return selected transition
     * @throws ProcessException if unknown transition.
     */
    public abstract Transition getTransitionByName(String transitionName);

    /**
     * Gets transition to use for submitting a CR. This is the
     * transition from START_HERE to the state in the submitState
     * parameter.
     * 
     * @param submitState state to submit to
     * 
     * @return the transition to be executed.
     */
    public abstract Transition getTransitionForSubmit(String submitState);

    /**
     * @return Returns the webRoles.
     */
    public abstract List<WebRole> getWebRoles();

    /**
     * Check for submit security.
     * @param user user id
     * @param submitState submit state
     * @return true if the user is a lifecycle or process admin or is allowed
     *          to execute the transition to the given state.
     */
    public abstract boolean checkSubmitSecurity(UserInfo user, String submitState);

    /**
     * Gets the Process ID of this PT process
     * @return process ID
     */
    public abstract String getProcessId();

    /**
     * Gets the Process name, which may or may not be the same as the unique ID
     * @return process name
     */
    public abstract String getProcessName();

    /**
     * @return the role that gives process admin rights
     */
    public abstract String getAdminPrivilege();


}
