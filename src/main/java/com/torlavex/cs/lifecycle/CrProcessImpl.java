/*
 * Holds a loaded CR process definition and answers lookups about its attributes, lifecycles,
 * states and transitions. The constructor copies the given collections and builds its indexes up
 * front: transitions by from/to pair and by name, lifecycles by state and by name, states by name,
 * and fallback definitions for built-in attributes. After that, most getters are map reads, and
 * the lookup methods throw UnknownPartException or ProcessException on a miss. The CR type and
 * read security attributes can each be set once after construction, and getValidSubmitStates is
 * the only method that calls the change server.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.webservices.types.SubmitState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Initial implementation of CrProcess interface.
 */
public class CrProcessImpl implements CrProcess
{
    /**
     * SCCS_ID
     */
    public static final String SCCS_ID = "@(#) %full_filespec: CrProcessImpl.java,39:java:W#1 %";

    /**
     * Privilege name that isProcessAdmin looks for in a user's privileges; the constructor rejects
     * null.
     */
    private final String adminRole;
    private final List<AttributeDefinition> attributeDefinitions;
    /**
     * Explicitly defined attributes by name; getAttributeDef consults this before
     * builtInAttributeDefs.
     */
    private final Map<String, AttributeDefinition> attributesByName;
    /**
     * Map of AttributeDefinition instances for built-in attributes.
     */
    private final Map<String, AttributeDefinition> builtInAttributeDefs;
    private final List<Lifecycle> lifecycles;
    /**
     * State name to the lifecycle that declares it; if two lifecycles declare the same state name,
     * the one listed later wins.
     */
    private final Map<String, Lifecycle> lifecyclesByState;
    private final Map<String, Lifecycle> lifecyclesByName;
    /**
     * Key is (fromState, toState); a later transition with the same pair replaces an earlier one.
     */
    private final Map<Pair<String,String>, Transition> transitionsByToAndFromStates;
    private final Map<String, Transition> transitionsByName;
    private final List<StateDefinition> states;
    private final Map<String, StateDefinition> statesByName;
    /**
     * Submit states of every lifecycle, concatenated in lifecycle order without removing
     * duplicates.
     */
    private final List<String> submitStates;
    /**
     * List of WebRole instances from 'security' part.
     */
    final List<WebRole> webRoles;
    /**
     * Null until setCRTypeAttribute stores the definition's own spelling of the name.
     */
    private String crTypeAttribute;
    private String readSecurityAttribute;
    /**
     * Unlike the two attributes above, process id and name can be replaced at any time through
     * their setters.
     */
    private String processId;
    private String processName;

    /**
     * Construct new instance of CrProcess.
     *
     * @param adminRole role to use for admin privileges
     * @param attributeDefs attribute definitions
     * @param lifecycleCollection lifecycle definitions
     * @param webRoleCollection web roles
     */
    CrProcessImpl(
            String adminRole,
            Collection<AttributeDefinition> attributeDefs,
            Collection<Lifecycle> lifecycleCollection,
            Collection<WebRole> webRoleCollection
    )
    {
        // All four arguments are required. The collections' contents are copied below, so later
        // changes to the caller's collections do not reach this object.
        if (
            null == adminRole
            || null == attributeDefs
            || null == lifecycleCollection
            || null == webRoleCollection
        ) {
            throw new IllegalArgumentException();
        }

        this.adminRole = adminRole;

        this.attributeDefinitions = Collections.unmodifiableList(new ArrayList<AttributeDefinition>(attributeDefs));

        this.attributesByName = CollectionMapper.mapNamesToObjects(attributeDefs);

        // Must run after attributesByName is built, because it only creates definitions for names
        // missing from that map.
        this.builtInAttributeDefs = constructMissingBuiltInAttributes(this.attributesByName);
        this.transitionsByToAndFromStates = mapTransitionsByStates(lifecycleCollection);
        this.transitionsByName = mapTransitionsByName(lifecycleCollection);
        this.lifecyclesByState = mapLifecyclesByState(lifecycleCollection);
        this.lifecycles = Collections.unmodifiableList(new ArrayList<Lifecycle>(lifecycleCollection));
        // Built from the copied list, not from the caller's collection.
        this.lifecyclesByName = Collections.unmodifiableMap(CollectionMapper.mapNamesToObjects(lifecycles));
        this.states = getStateDefsFromLifecycles(lifecycles);
        // Depends on states, so it must come after the line above.
        this.statesByName = CollectionMapper.mapNamesToObjects(states);
        this.submitStates = getSubmitStatesFromLifecycles(lifecycles);

        this.webRoles = Collections.unmodifiableList(new ArrayList<WebRole> (webRoleCollection));

    }

    /**
     * Construct Map of read-only definitions for built-in attributes that are
     * not defined explicitly in the process definition.
     * 
     * @param attributesByName attributes defined in config file by name
     * @return built-in attributes missing from the config file
     */
    private static Map<String,AttributeDefinition> constructMissingBuiltInAttributes(
        Map<String,AttributeDefinition> attributesByName)
    {
        // Each of these names that the process does not define gets a read-only string definition
        // marked synthetic. For example, if "status" is defined but "cvid" is not, only "cvid" is
        // added here.
        final String[] extraBuiltIns = 
            { "cvid", "subsystem", "name", "cvtype", "status", "version", "instance", 
              "cr_can_associate_task", "cr_can_disassociate_task", "cr_is_modifiable",
              "from_db", "from_db_path", "displayname" };
        Map<String,AttributeDefinition> result =
            Generic.hashMap(extraBuiltIns.length);
        for (String attrName : extraBuiltIns)
        {
            if (!attributesByName.containsKey(attrName))
            {
                AttributeDefinition def = new AttributeDefinition.Builder(attrName)
                    .type("string")
                    .webType("CCM_READONLY")
                    .description("builtin in attribute")
                    .build();
                // The field is package-private, so only code in this package can mark a definition
                // as synthetic after build().
                def.synthetic = true;
                result.put(attrName, def);
            }
        }
        return result;
    }


    private static Map<String,Transition> mapTransitionsByName(
        Collection<Lifecycle> lifecycles)
    {
        List<Transition> allTrans = new ArrayList<Transition>();
        for (Lifecycle lc : lifecycles)
        {
            allTrans.addAll(lc.getTransitions());
        }
        return CollectionMapper.mapNamesToObjects(allTrans);
    }


    private static List<StateDefinition> getStateDefsFromLifecycles(List<Lifecycle> lifecycles)
    {
        // The capacity is only an initial size guess; trimToSize below shrinks the list to its
        // real length.
        ArrayList<StateDefinition> builder = new ArrayList<StateDefinition>(20 * lifecycles.size());
    	for (Lifecycle lc : lifecycles)
    	{
    		builder.addAll(lc.getStateDefs());
    	}
    	builder.trimToSize();
    	return Collections.unmodifiableList(builder);
    }

    private static List<String> getSubmitStatesFromLifecycles(List<Lifecycle> lifecycles)
    {
        ArrayList<String> builder = new ArrayList<String>(5 * lifecycles.size());
    	for (Lifecycle lc : lifecycles)
    	{
    		builder.addAll(lc.getSubmitStates());
    	}
    	builder.trimToSize();
    	return Collections.unmodifiableList(builder);
    }

    private static Map<String,Lifecycle> mapLifecyclesByState(
        Collection<Lifecycle> lifecycles)
    {
    	// Later lifecycles overwrite earlier ones for a shared state name.
    	HashMap<String,Lifecycle> result = new HashMap<String,Lifecycle>();
    	for (Lifecycle lc : lifecycles)
    	{
    		for (StateDefinition state : lc.getStateDefs())
    		{
    			result.put(state.getName(), lc);
    		}
    	}
    	return result;
    }


    private static Map<Pair<String,String>,Transition> mapTransitionsByStates(
            Collection<Lifecycle> lifecycles)
    {
        Map<Pair<String,String>,Transition> result =
            new HashMap<Pair<String,String>,Transition>();
        for (Lifecycle lc : lifecycles)
        {
            for (Transition t : lc.getTransitions())
            {
                result.put(new Pair<String,String>(t.getFromState(), t.getToState()), t);
            }
        }
        return result;
    }

    public List<AttributeDefinition> getAttributeDefs()
    {
        return attributeDefinitions;
    }
    
    /**
     * Attributes whose web type or type is in these sets are left out of getSimpleAttributeDefs.
     */
    private static final Set<String> complexWebtypes = new HashSet<>();
    private static final Set<String> relationshipTypes = new HashSet<>();
    
    static {
    	complexWebtypes.add("CCM_HIDDEN");
    	complexWebtypes.add("CCM_E_SIGNATURE");
    	complexWebtypes.add("CCM_RELATION");
    	complexWebtypes.add("CCM_SUBSCRIPTION");
    	complexWebtypes.add("CCM_HIDDEN");
    	
    	relationshipTypes.add("child");
    	relationshipTypes.add("sibling");
    }
    
    
    /**
     * Returns a new mutable list on each call, keeping the order of attributeDefinitions. For
     * example, "_internal", "transition_log", any attribute with web type CCM_RELATION and any
     * attribute of type "child" are all skipped.
     */
    public List<AttributeDefinition> getSimpleAttributeDefs()
    {
    	List<AttributeDefinition> result = new ArrayList<>();
    	
    	for (AttributeDefinition ad : attributeDefinitions)
    	{
    		final String attributeName = ad.getName();
    		//remove attributes that begin with '_'
    		if ( attributeName.startsWith("_")
    		
    		//and remove the transition log
    		|| attributeName.equals("transition_log")
    		
    		//and remove all the 'complex' web types, whose values are not accessed 
    		//using the ATT library (or if they are, their values are strings)
    		|| complexWebtypes.contains(ad.getWebType()) 
    		
    		//and remove the complex types
    		|| relationshipTypes.contains(ad.getType())) {
    			continue;
    		}
    		
    		result.add(ad);
    	}
    	
    	return result;
    }
    

    public Transition getTransitionForSubmit(String submitState)
    {
        // Submission is modelled as a transition out of the pseudo-state START_HERE, so an unknown
        // submit state throws UnknownPartException.
        return getTransition("START_HERE", submitState);
    }

    public Transition getTransition(String fromState, String toState)
    {
        Pair<String,String> statePair = new Pair<String,String>(fromState, toState);
        // A missing pair is reported as an exception here, whereas hasTransition returns false for
        // it.
        Transition t = transitionsByToAndFromStates.get(statePair);
        if (null == t)
        {
            String msg = PTUtility.getStringProvider().getResourceString(
                "unknownTransitionFromXToY", fromState, toState);
            throw new UnknownPartException(msg);
        }
        return t;
    }

    public boolean hasTransition(String fromState, String toState)
    {
        Pair<String,String> statePair = new Pair<String,String>(fromState, toState);
        return transitionsByToAndFromStates.containsKey(statePair);
    }

    public boolean hasTransitionOrUserIsAdmin(UserInfo u, String fromState, String toState)
    {
        // The admin branch ignores fromState and only checks that toState names a known state.
        if (u.isCrProcessAdmin())
        {
            // process admins may move a CR to any existing state
            return statesByName.containsKey(toState);
        }
        else 
        {
            Pair<String,String> statePair = new Pair<String,String>(fromState, toState);
            return transitionsByToAndFromStates.containsKey(statePair);
        }
    }
    
    public AttributeDefinition getAttributeDef(String name)
    {
        // Names are tried in order: explicit definitions, then built-in fallbacks, then prefixed
        // names. For example, "cvid" (if not defined) resolves to its built-in entry, while
        // "oslc_cm:closed" gets a fresh synthetic definition.
        AttributeDefinition def = attributesByName.get(name);
        if (null == def)
        {
            def = builtInAttributeDefs.get(name);
            // The colon must come after at least one character, so ":x" is rejected. A synthetic
            // definition made here is rebuilt on every call and is not stored.
            if (null == def && name.indexOf(':') > 0)
            {
                // A prefixed OSLC property name (e.g. "oslc_cm:closed") is no engine attribute:
                // the REST layer gets a synthetic definition for it.
                def = new AttributeDefinition.Builder(name).type("string").build();
                def.synthetic = true;
            }
            if (null == def)
            {
                String msg = PTUtility.getStringProvider().getResourceString(
                    "unknownAttributeNameX",  name);
                // Unknown names without a usable prefix end here with ProcessException.
                throw new ProcessException(msg);
            }
        }
        return def;
    }


    public Lifecycle getLifecycle(String lifecycleName)
    {
        Lifecycle lc = lifecyclesByName.get(lifecycleName);
        if (null == lc)
        {
            String msg = PTUtility.getStringProvider().getResourceString(
                "unknownLifecycleNameX", lifecycleName);
            throw new UnknownPartException(msg);
        }
        return lc;
    }


    /**
     * {@inheritDoc}
     */
    public List<Lifecycle> getLifecycles()
    {
        return lifecycles;
    }


    public List<WebRole> getWebRoles()
    {
        return this.webRoles;
    }


    public String getAdminPrivilege()
    {
        return adminRole;
    }


    /**
     * Checks the process-wide admin privilege; lifecycle-level admin is checked separately in
     * isAdminForState.
     */
    private boolean isProcessAdmin(UserInfo u)
    {
        return u.getPrivileges().contains(adminRole); 
    }


    /**
     * Is user a CrProcessAdmin or Lifecycle admin for state.
     * @param user user to check
     * @param state state whose lifecycle is checked
     * @return true if the user is a process admin or admin of the state's lifecycle
     */
    private boolean isAdminForState(UserInfo user, String state)
    {
        // An unknown state throws before any privilege check, so even a process admin gets
        // ProcessException for it.
        Lifecycle lc = lifecyclesByState.get(state);
        if (null == lc)
        {
            String msg =
                PTUtility.getStringProvider().getResourceString("unknownStateNameX",  state);
            throw new ProcessException(msg);
        }
        if (isProcessAdmin(user))
        {
            return true;
        }
        return lc.isLifecycleAdmin(user);
    }

    public boolean checkSubmitSecurity(UserInfo u, String submitState)
    {
        if (isAdminForState(u, submitState))
        {
            return true;
        }
        else
        {
            // Non-admins need role rights on the START_HERE transition to the state; if no such
            // transition exists, UnknownPartException is thrown.
            return getTransitionForSubmit(submitState).checkRoleSecurity(u);
        }
    }

    private void throwIfNotNull(Object propValue)
    {
        if (null != propValue)
        {
            throw new IllegalArgumentException(
                "attempted to reset a property of the lifecycle after it has been loaded"); //$NON-NLS-1$
        }
    }

    public void setCRTypeAttribute(String crTypeAttribute)
    {
        // Makes the setter one-shot: once a name is stored, any further call throws. A null
        // argument leaves the field unset, so a later call can still set it.
        throwIfNotNull(this.crTypeAttribute);
        if (null == crTypeAttribute)
        {
            return;
        }
        // Throws ProcessException for an unknown name before anything is assigned.
        AttributeDefinition def = getAttributeDef(crTypeAttribute);
        // use name from attribute definition to make sure case is correct.
        this.crTypeAttribute = def.getName();

    }
    
    public boolean isReadSecurityEnabled()
    {
    	// Read security is switched on simply by setting a read security attribute.
    	return (this.readSecurityAttribute!=null);
    }

    public void setReadSecurityAttribute(String readSecurityAttribute)
    {
        throwIfNotNull(this.readSecurityAttribute);
        if (null == readSecurityAttribute)
        {
            return;
        }
        AttributeDefinition def = getAttributeDef(readSecurityAttribute);
        // use name from attribute definition to make sure case is correct.
        this.readSecurityAttribute = def.getName();

    }

    /**
     * @return Returns the readSecurityAttribute.
     */
    public String getReadSecurityAttribute()
    {
        return readSecurityAttribute;
    }


    public List<StateDefinition> getAllStateDefs()
    {
    	return this.states;
    }
    
    public StateDefinition getStateDef(String stateName)
    {
        StateDefinition result = statesByName.get(stateName);
        if (null == result)
        {
            throw new UnknownPartException("Unknown CR state: " + stateName + '.');
        }
        return result;
    }

    public List<String> getAllSubmitStates()
    {
        return submitStates;
    }

    /** The first submit state whose submit transition is primary, or null. */
    public String getPrimarySubmitState()
    {
        // Checks submit states in lifecycle order and returns the first whose START_HERE
        // transition is primary.
        for (String state : submitStates)
        {
            if (getTransitionForSubmit(state).isPrimaryTransition()) return state;
        }
        return null;
    }

    public List<StateDefinition> getStateDefsForPredicate(String predicate)
    {
        List<StateDefinition> result = new ArrayList<StateDefinition>();
        for (StateDefinition state : states)
        {
            // Scans every state on each call and returns a new list.
            if (state.getStatePredicates().contains(predicate)) result.add(state);
        }
        return result;
    }

    /** The transition date attributes of the closed states. */
    public List<String> getClosedStatePredicateDateAttributes()
    {
        List<String> result = new ArrayList<String>();
        for (StateDefinition state : getStateDefsForPredicate("oslc_cm:closed"))
        {
            // Removes duplicates while keeping first-seen order. For example, closed states A and
            // B that both use "closed_date", plus C with no date attribute, give ["closed_date"].
            if (state.getTransitionDateAttribute() != null && !result.contains(state.getTransitionDateAttribute()))
                result.add(state.getTransitionDateAttribute());
        }
        return result;
    }

    /**
     * Returns List of <code>SubmitState</code>
     * 
     * @param submitStateSpec String of "|" delimited submit states and labels
     */
    private List<SubmitState> extractSubmitStateAndLabel ( String submitStateSpec ) 
    {
        // An empty spec returns an empty list directly; splitting "" would give one empty entry,
        // which would then fail the transition lookup.
        if ( submitStateSpec.isEmpty() )
        {
            return new ArrayList<> ();
        }
        // The pipe is escaped because split takes a regular expression. For "T1:x|T2" the entries
        // are "T1:x" and "T2", and the text before the first colon is used as the transition name.
        final List<String> stateSpecs = Arrays.asList( submitStateSpec.split("\\|") );
        final List<SubmitState> result = new ArrayList<> ();
       
        for ( String stateSpec : stateSpecs )
        {
        	SubmitState s = new com.torlavex.cs.webservices.types.SubmitState();
           	// An unknown transition name throws ProcessException, which aborts the whole list.
           	Transition t = getTransitionByName( stateSpec.split(":")[0]); 
            String label = t.getLabel();
            // The label comes from the transition, and the value is the state it leads to.
            s.setLabel( label );
            s.setValue( t.getToState() );
            result.add ( s );
        }
        return result;
    }
   
    
    /**
     * Returns List of SubmitState instances (not strings) for a user.
     */
    public List<SubmitState> getValidSubmitStates(UserInfo user)
    {
        PTError error = new PTError();
        FormData formData = null;
        // Stays false; it is passed as the last argument to getCRProcessData.
        boolean bHavingRole = false;

		try {
	        formData = new FormData();
	        ChangeApi changeApi = new ChangeApi ( error );
	        // Asks the change server for the VALID_CREATES_USER data for this user and token,
	        // written into formData.
	        if ( !changeApi.ccmGetCRProcessInfo(
			        user.getToken(),		
			        user.getUser(),      	
			        null,				 									
			        null,                                    
			        null,                                      
			        "VALID_CREATES_USER",
			        formData ) ) 
	        { 
	        	throw new ChangeRuntimeException("Failed to get submit forms");
	        }
	
	        if ( error.isFatalError () )
	        {
	            throw new ChangeRuntimeException("Failed to get submit forms");
	        }

		} catch (Exception e) {
			// A false return, a fatal error and any exception all end in the same
			// ChangeRuntimeException; the original exception is not attached.
			throw new ChangeRuntimeException("Failed to get submit forms");
		}

        // The extracted value is expected to be the pipe-separated spec parsed by
        // extractSubmitStateAndLabel.
        String validCreates = DbUtils.getCRProcessData(formData, 
                "VALID_CREATES_USER",
                false,
                bHavingRole ) ;      		
   		return Collections.unmodifiableList( extractSubmitStateAndLabel(validCreates) );                                                          	        

    }
    
    /**
     * Unlike getTransition, a miss here throws ProcessException.
     */
    public Transition getTransitionByName(String trans)
    {
        Transition t = transitionsByName.get(trans);
        if (null == t)
        {
            String msg = PTUtility.getStringProvider().getResourceString(
                "unknownTransitionX",  trans);
            throw new ProcessException(msg);
        }
        return t;
    }


	public String getProcessId() {
		return processId;
	}


	public void setProcessId(String processId) {
		this.processId = processId;
	}


	public String getProcessName() {
		return processName;
	}


	public void setProcessName(String processName) {
		this.processName = processName;
	}


}
