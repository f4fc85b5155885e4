package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.Set;

/** Change request lifecycle transition interface, describing a transition
 *  between two states of a change request process.
 */
public interface Transition extends Named
{  
    String SCCS_ID = "@(#) %full_filespec: Transition.java,8:java:W#2 %";

    /** Special value for the from state of the initial transition.
     */
    String START_STATE = "START_HERE";

    /** Returns the transition entity id.
     *  
     *  @return The transition entity id. Never returns null.
     */
    String getName();
    
    /** Returns the transition source state. 
     *  
     *  @return The transition source state. Never returns null.
     */
    String getFromState();

    /** Returns the transition target state.
     *  
     *  @return The transition target state.
     */
    String getToState();

    /** Tells whether the transition is the primary transition of the target state.
     *  
     *  @return True if this is the primary transition, false otherwise.
     */
    boolean isPrimaryTransition();
    
    /** Returns the transition form.
     * 
     *  @param userRole The user access role. Used to select the transition
     *                  form which can be role dependant.
     *  @return The form to be used in the transition.
     */
    ProcessForm pickTransitionForm(String userRole);
    
    /** Tells whether the user has the required privileges to be able to execute 
     *  the transition. Needs the help of the users privileges to match the 
     *  transition required privileges. 
     *  
     *  @param user Entity which holds the user's name and the user's privileges.
     *  @return Returns true if the user has any of the required privileges,
     *          false otherwise.
     */
    boolean checkRoleSecurity(UserInfo user);

    /** Returns the label which gets displayed to users when describing this
     *  transition. 
     *  
     *  @return The label which gets displayed to the users. Never returns null. 
     */
    String getLabel();

    /** Returns the text describing the transition to users. */
    String getDescription();

    /**
     * Returns the form used in the transition when no role-specific form applies. TransitionImpl
     * rejects a null default form, and its pickTransitionForm falls back to this form for any role
     * without its own entry, including a null role.
     */
    ProcessForm getDefaultTransitionForm();

    /** The privileges (ROLE_SECURITY) that allow the transition; empty when anyone may run it. */
    Set<String> getAllSecurityPrivileges();

}
