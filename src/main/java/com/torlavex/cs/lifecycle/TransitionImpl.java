package com.torlavex.cs.lifecycle;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Named;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Change request lifecycle transition implementation.
 */
public class TransitionImpl implements Named, Transition 
{
    public static final String SCCS_ID = "@(#) %full_filespec: TransitionImpl.java,10:java:W#1 %";
    
    private final String name;
    private final String label;
    private final String toState;
    private final String fromState;
    private final boolean isPrimaryTransition;
    private final ProcessForm defaultForm;
    private final Map<String, ProcessForm> transitionFormsByRole;
    private final Set<String> securityRoles;

    /** Constructor.
     * 
     *  @param name The transition name. Not null.
     *  @param label Transition describing label. Used when displaying the transition
     *               to the user. Not null.
     *  @param fromState The transition source state.
     *  @param toState The transition target state.
     *  @param primaryTransition Tells whether this transition is the primary 
     *                           transition of the target state.
     *  @param defaultForm The default transition form. Not null.
     *  @param forms Transition forms accessible by role.
     *               Not null, can be empty.
     *  @param securityRoles The required roles which enable the user to perform 
     *                       the transition. Not null, can be empty.
     */
    TransitionImpl(String name, String label, String fromState, String toState,
            boolean primaryTransition, ProcessForm defaultForm, 
            Map<String, ProcessForm> forms, Collection<String> securityRoles)
    {
        // securityRoles is not checked here. A null value fails in the HashSet copy below with
        // NullPointerException, not IllegalArgumentException.
        if (name == null || label == null || fromState == null ||
            toState == null || defaultForm == null || forms == null) 
        {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.label = label;
        this.fromState = fromState;
        this.toState = toState;
        this.isPrimaryTransition = primaryTransition;
        this.defaultForm = defaultForm;
        // Both collections are copied, so later changes to the caller's map or collection do not
        // affect this transition. Duplicate roles collapse into one.
        this.transitionFormsByRole = Collections.unmodifiableMap(new HashMap<String, ProcessForm>(forms));
        this.securityRoles = Collections.unmodifiableSet(new HashSet<String>(securityRoles)); 
    }

    /** {@inheritDoc}
     */
    public String getName()
    {
        return name;
    }

    /** {@inheritDoc}
     */
    public String getLabel()
    {
        return label;
    }

    /** The label is the transition describing text (see the constructor).
     */
    public String getDescription()
    {
        return label;
    }
    
    /** {@inheritDoc}
     */
    public String getFromState()
    {
        return fromState;
    }
    
    /** {@inheritDoc}
     */
    public String getToState()
    {
        return toState;
    }
    
    /** {@inheritDoc}
     */
    public boolean isPrimaryTransition()
    {
        return isPrimaryTransition;
    }
    
    /** {@inheritDoc}
     */
    public boolean checkRoleSecurity(UserInfo user) 
    {
        // An empty role set lets every user run the transition, and user is then not read.
        // Otherwise one privilege matching any required role is enough.
        if (securityRoles.isEmpty()) return true;
        for (String privilege : user.getPrivileges()) 
        {
            if (securityRoles.contains(privilege)) return true;
        }
        return false;
    }

    public Set<String> getAllSecurityPrivileges()
    {
        return securityRoles;
    }

    /** {@inheritDoc}
     */
    public ProcessForm getDefaultTransitionForm()
    {
        return defaultForm;
    }
    
    /** {@inheritDoc}
     */
    public ProcessForm pickTransitionForm(String role)
    {
        // An unknown role, a null role, or a role mapped to null all yield the default form, so
        // this never returns null.
        ProcessForm form = transitionFormsByRole.get(role);
        return form == null ? getDefaultTransitionForm() : form;
    }
}
