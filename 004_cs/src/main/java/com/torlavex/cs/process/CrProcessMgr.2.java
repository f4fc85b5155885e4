package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.util.NodeListImpl;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads a CR_PROCESS document: its lifecycles, states and transitions, and the role-specific
 * attribute lists attached to them. The source attribute table is cached per instance.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator{
	
	/**
	 *	Logger instance.
	 */	
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);


	/**
	 * Source attributes of the document, keyed by attribute name.
	 */
	private Map<String, Node> sourceAttrTable = null;

  /**
   * Narrows the document's source attributes to the names listed under this lifecycle's
   * LIFE_CYCLE_SOURCE_ATTRS, in that list's order. An absent or empty list, a malformed entry, or
   * a list with no known name yields the full document list instead. Any exception yields null.
   */
  public Node[] getSourceAttributes(Document doc, Node lcNode) {
    try {
      Node lcSources = GetFirstObjectNodeByName(lcNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
      if (lcSources == null || (!lcSources.hasChildNodes())) {
          return getSourceAttributes(doc);
      }
      Node attrNode = GetFirstObjectNodeByName(lcSources.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
      // The lookup table must exist before names are resolved. It is built once from the first
      // document seen and kept for every later call, whatever document is passed.
      initSourceAttributeTable(doc);
      NodeListImpl ret = new NodeListImpl();
      while (attrNode != null) {
        if (!attrNode.hasChildNodes()) {
          log.info("Failed to parse Lifecycle attributes");
          // One malformed entry discards the whole filtered list, including entries already
          // matched.
          return getSourceAttributes(doc);
        }

        Node valueNode = GetFirstAttributeNodeByName(attrNode.getFirstChild(), "NAME", "ATTRIBUTE");
        if (valueNode == null) {
          log.info("Failed to parse Lifecycle attributes");
          return getSourceAttributes(doc);
        }
        String value = GetAttributeNodeValue(valueNode);
        // Names unknown to the table are skipped, and a name listed twice is appended twice.
        if (sourceAttrTable.containsKey(value)) {
          ret.appendNode(sourceAttrTable.get(value));
        }
        attrNode = GetNextObjectNodeByName(attrNode, "ATTRIBUTE");
      }
      // When nothing matched, this falls back to all attributes rather than returning an empty
      // array.
      if (ret.getLength() == 0) {
        return getSourceAttributes(doc);
      }
      return nodeListToArray(ret);
    } catch (Exception e) {
      log.info("Source Attribute List cannot be Parsed");
      return null;
    }
  }

  /**
   * Synchronized so the null check and the build happen under one lock and concurrent first
   * callers build the table only once. Keys are the NAME attribute. If two attributes share a
   * name, the later one replaces the earlier.
   */
  private synchronized void initSourceAttributeTable(Document doc) {
    if (sourceAttrTable == null) {
      Node[] attrs = getSourceAttributes(doc);
      sourceAttrTable = new HashMap<String, Node>(attrs.length);
      for (Node attr : attrs) {
        String name = getNodeAttribute(attr, "NAME", "ATTRIBUTE");
        sourceAttrTable.put(name, attr);
      }
    }
  }

  /**
   * Returns null when the name is not in the table.
   */
  public Node getSourceAttribute(Document doc, String attrName) {
    initSourceAttributeTable(doc);
    Node ret = null;
    try {
      ret = sourceAttrTable.get(attrName);
    } catch (NullPointerException e) {
      log.info("Source Attribute List cannot be Parsed");
    }
    return ret;
  }

	/**
	 * Gets the Array of Roles under all CR_Process
	 * @param doc Document
	 * @return Array of Role
	 */

	public Node[] getSourceRoles(Document doc) {

		// Returns null when there is no CR_PROCESS node. It returns an empty array when that node
		// has no children, has no WEB_ROLES, or fails to parse, so callers can tell the two cases
		// apart.
		Node crProNode =GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");

		if (crProNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}
		try
		{
			if(!crProNode.hasChildNodes())
				return new Node[0];
			Node rolesNode = GetFirstObjectNodeByName(crProNode.getFirstChild(), "WEB_ROLES", "CR_PROCESS");
			if(rolesNode==null)

				return new Node[0];
			// This role order is the order in which the all-roles aggregations query and merge
			// role lists.
			return nodeListToArray(getChildElementsByTagName(rolesNode, "ROLE"));
		}
		catch(Exception e)
		{
			log.info("Role List cannot be Parsed");
		}
		return new Node[0];
	}

	/**
	 * Gets the Array of CMRoles under Life_Cycle Node
	 * @param lifeCycle Life_Cycle Node
	 * @return Array of CMRole
	 */

	public Node[] getCMRoles(Node lifeCycle) {
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "CMROLE"));
	}

	/**
	 * Gets the LifeCycle by Its Name
	 * @param doc Document
	 * @param lifeCycleName Name to be searched in LifeCycle Node
	 * @return LifeCycle Node that matches the given Name
	 */

	public Node getLifeCycle(Document doc, String lifeCycleName) {
			// The first lifecycle whose NAME matches wins, and the result is null when none
			// matches.
			Node[] lifeCycles = getLifeCycles(doc);
			Node lifecycle = null;
			for (int i = 0, l = lifeCycles.length; i<l; i++)
				if (getNodeAttribute(lifeCycles[i], "NAME" , "LIFE_CYCLE").equals(lifeCycleName)) {
					lifecycle = lifeCycles[i];
					break;
				}
			return lifecycle;
	}


	/**
	 * Gets the State by Its Name
	 * @param doc Document
	 * @param stateName State Name, to be searched under the matching LifeCycle
	 * @param lifeCycleName Name of the LifeCycle whose states are searched
	 * @return State Node that matches the given Name
	 */

	public Node getState(Document doc, String stateName, String lifeCycleName) {
  		Node[] lifeCycles = getLifeCycles(doc);
			Node[] states;
			Node reqNode = null;

			// Every lifecycle with the given name is searched in document order, and the first
			// matching state is returned. The result is null when none matches.
			for (int i = 0, l = lifeCycles.length; i < l; i++) {
				if(getNodeAttribute(lifeCycles[i],"NAME", "LIFE_CYCLE").equals(lifeCycleName))
				{
					states = getStates(lifeCycles[i]);


					for(int j=0, lenj = states.length; j < lenj; ++j)
						if(getNodeAttribute(states[j], "NAME", "STATE").equals(stateName))
							return states[j];

				}
			}
			return reqNode;
	}


	/**
	 * Gets the Transition by Its Name
	 * @param doc Document
	 * @param transName Transition Name
	 * @param lifeCycleName Life Cycle Name
	 * @return Transition Node that matches the given Name
	 */

	public Node getTransition(Document doc, String transName, String lifeCycleName) {
		Node[] lifeCycles = getLifeCycles(doc);
			Node[] transitions;
			Node reqNode = null;

			// Same search as for states: the first matching transition across all lifecycles with
			// the given name, or null.
			for (int i = 0, l = lifeCycles.length; i < l; i++) {
				if(getNodeAttribute(lifeCycles[i],"NAME", "LIFE_CYCLE").equals(lifeCycleName))
				{
					transitions = getTransitions(lifeCycles[i]);

					for(int j=0, lenj = transitions.length; j < lenj; ++j)
						if(getNodeAttribute(transitions[j], "NAME", "TRANSITION").equals(transName))
							return transitions[j];
				}
			}
			return reqNode;
	}


	/**
	 * Gets the Array of lifeCycles under the CrProcess Node
	 * @param doc Document
	 * @return Array of lifeCycles under the CrProcess Node
	 */
	public Node[] getLifeCycles(Document doc) {

		Node crProNode = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");

		if (crProNode == null) {
			log.info("CR_PROCESS is Invalid");
			return null;
		}

		// Returns null rather than an empty array when there is no CR_PROCESS node.
		return nodeListToArray(getChildElementsByTagName(crProNode, "LIFE_CYCLE"));
	}

	/**
	 * Gets the Array of Transitions under the LifeCycle Node
	 * @param lifeCycle LifeCycle
	 * @return Array of Transition Node
	 */
	public Node[] getTransitions(Node lifeCycle) {
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "TRANSITION"));
	}

	/**
	 * Gets the Array of States
	 * @param lifeCycle = LifeCycle
	 * @return Array of State Node
	 */

	public Node[] getStates(Node lifeCycle) {
		return nodeListToArray(getChildElementsByTagName(lifeCycle, "STATE"));
	}

    /**
	 * Gets all the Array of States regardless which lifeCycle they belong to.
	 * The states of every lifeCycle are concatenated in lifeCycle order.
	 * @param doc Document
	 * @return Array of State Node
	 */
  public Node[] getAllStates(Document doc)
  {
     // Counts all states first so the result array is sized exactly, then copies each lifecycle's
     // block in order. With lifecycles of 3 and 2 states the result has 5 entries, and the second
     // lifecycle's states sit at indexes 3 and 4.
     Node[] lifeCycles = getLifeCycles(doc);
     ArrayList allStates = new ArrayList();

     int stateNum = 0;
     for (Node lifeCycle : lifeCycles) {
       Node[] states = this.getStates(lifeCycle);
       stateNum += states.length;
       allStates.add(states);
     }
     Node[] concatenatedStates = new Node[stateNum];
     int runningIdx = 0;
     for (Object state2 : allStates) {
       Node[] nodes = (Node[]) state2;
       System.arraycopy(nodes, 0, concatenatedStates, runningIdx, nodes.length);
       runningIdx += nodes.length;
     }
     return concatenatedStates;
   }

	/**
	 *	Gets transition DOM Node and returns all the Required attributes under it
	 *	@param transition the transition node
	 *	@return Required Attribute List
	 */
	public Node[] getTransitionReqAttributes(Node transition, String role) {

  	// The sentinel role "_$___CONSIDER_ALL_ROLES___$_" switches to the overload that merges every
  	// role's list. That overload reads the roles from getDocument(), so without a document the
  	// sentinel is used as an ordinary role prefix.
  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionReqAttributes(transition);
  	}
    // Role lists are elements named role + "_REQ_FIELD". Role "Developer" reads
    // "Developer_REQ_FIELD", and a null role reads the role-less "REQ_FIELD". Only the first such
    // element under the transition counts.
    String roleName = role==null ? "REQ_FIELD" : role+"_"+"REQ_FIELD";

		Node reqNode = GetFirstObjectNodeByName(transition.getFirstChild(), roleName, "TRANSITION");

		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	public Node[] getTransitionReqAttributes(Node transition) {
    try {
      // If the document has no CR_PROCESS node, getSourceRoles returns null and rows.length
      // throws. This method then returns null rather than an empty array.
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      // There is one slot per web role plus a last slot for the role-less list. The loop leaves i
      // at numRoles, so with two roles slots 0 and 1 hold role lists and slot 2 holds the
      // role-less one. All slots are merged by getUniqueAttributes.
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionReqAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionReqAttributes(transition, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
       log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets transition DOM Node and returns all the Optional attributes under it
	 *	@param transition the transition node
	 *	@return Optional Attribute List
	 */
	public Node[] getTransitionOptAttributes(Node transition, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionOptAttributes(transition);
  	}
   	String roleName = role==null ? "OPT_FIELD" : role + "_" + "OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(transition.getFirstChild(), roleName, "TRANSITION");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	public Node[] getTransitionOptAttributes(Node transition) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionOptAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionOptAttributes(transition, null);
      return getUniqueAttributes(nodes);
  	} catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets transition DOM Node and returns all the Read Only attributes under it
	 *	@param transition the transition node
	 *	@return Read Only Attribute List
	 */
	public Node[] getTransitionROAttributes(Node transition, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getTransitionROAttributes(transition);
  	}
    String roleName = role==null ? "READ_ONLY_FIELD" : role+ "_" + "READ_ONLY_FIELD";

		Node reqNode = GetFirstObjectNodeByName(transition.getFirstChild(), roleName, "TRANSITION");
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	public Node[] getTransitionROAttributes(Node transition) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getTransitionROAttributes(transition, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getTransitionROAttributes(transition, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets state DOM Node and returns all the Required attributes under it
	 *	@param state the state node
	 *	@return Required Attribute List
	 */
	public Node[] getStateReqAttributes(Node state, String role) {

  	// The constant-first equals lets a null role fall through without a separate check, giving the
  	// same result as the other role-based getters.
  	if(getDocument()!=null && ("_$___CONSIDER_ALL_ROLES___$_".equals(role)))
  	{     //consider all roles
        return getStateReqAttributes(state);
  	}
    String roleName = role==null ? "REQ_FIELD" : role+ "_" + "REQ_FIELD";
		Node reqNode = GetFirstObjectNodeByName(state.getFirstChild(), roleName, "STATE");
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

  public Node[] GetReqAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.REQUIRED);
  }

  public Node[] GetROAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.READ_ONLY);
  }


  public Node[] GetOptAttributes(Document crDoc, Node lc, Node trans, boolean isCreate, String role) {
    return getAttributesIntelligently(crDoc, lc, trans, isCreate, role, AttributeFormat.Constraint.OPTIONAL);
  }

  /**
   * Null and zero-length sets both count as empty, and a call with no sets returns true.
   */
  private static boolean allAreEmpty(Node[]... nodesets) {
    for (Node[] nodeset : nodesets) {
      if (nodeset != null && nodeset.length > 0) {
        return false;
      }
    }
    return true;
  }

  // Fallback logic when isCreate is set:
  // 1.  If the required, optional and read-only fields are all empty for the specified role, try the blank role
  // 2.  If they are all empty for the blank role, try the fields that are specified at the lifecycle node
  // 3.  If they are all empty for the lifecycle node, try the fields that are specified at the cr_process node
  // From the first level that is not all empty, the fields of the requested constraint are returned.
  // Otherwise the fields of the transition are returned for the requested constraint.
  private Node[] getAttributesIntelligently(Document crDoc, Node lc, Node trans, boolean isCreate, String role, AttributeFormat.Constraint constraint) {
    // The result is never null. Either branch turns a null or empty list into a new empty array,
    // and a constraint other than the three handled ones throws.
    Node[] reqFields = null;
    if (isCreate) {
      // In the create case the node passed as trans is read as a state, so its role-prefixed
      // REQ_FIELD, OPT_FIELD and READ_ONLY_FIELD children are tried first.
      Node[] reqAttrs = getStateReqAttributes(trans, role);
      Node[] optAttrs = getStateOptAttributes(trans, role);
      Node[] roAttrs = getStateROAttributes(trans, role);

      // All three lists move to the next level together, so required, optional and read-only
      // fields always come from the same level. The blank-role retry is skipped when role is
      // already null, since that query was just made.
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
        reqAttrs = getStateReqAttributes(trans, null);
        optAttrs = getStateOptAttributes(trans, null);
        roAttrs = getStateROAttributes(trans, null);
      }
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs)) {
        // The lifecycle level is also tried with the given role first and only then with the blank
        // role.
        reqAttrs = getLifecycleReqAttributes(lc, role);
        optAttrs = getLifecycleOptAttributes(lc, role);
        roAttrs = getLifecycleROAttributes(lc, role);
        if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
          reqAttrs = getLifecycleReqAttributes(lc, null);
          optAttrs = getLifecycleOptAttributes(lc, null);
          roAttrs = getLifecycleROAttributes(lc, null);
        }
      }
      if (allAreEmpty(reqAttrs, optAttrs, roAttrs)) {
        reqAttrs = getCRProcessReqAttributes(crDoc, role);
        optAttrs = getCRProcessOptAttributes(crDoc, role);
        roAttrs = getCRProcessROAttributes(crDoc, role);
        if (allAreEmpty(reqAttrs, optAttrs, roAttrs) && (role != null)) {
          reqAttrs = getCRProcessReqAttributes(crDoc, null);
          optAttrs = getCRProcessOptAttributes(crDoc, null);
          roAttrs = getCRProcessROAttributes(crDoc, null);
        }
      }
      
      switch (constraint) {
        case REQUIRED: reqFields = reqAttrs; break;
        case OPTIONAL: reqFields = optAttrs; break;
        case READ_ONLY: reqFields = roAttrs; break;
        default: throw new RuntimeException("Invalid constraint: " + constraint);
      }
      // An aggregation that caught an exception yields null, which becomes an empty array here.
      if (reqFields == null || reqFields.length == 0) {
        reqFields = new Node[0];
      }
    } else {
      
      switch (constraint) {
        // Outside the create case only the transition's own lists are read, with no fallback to
        // the state, lifecycle or process level.
        case REQUIRED: reqFields = getTransitionReqAttributes(trans, role); break;
        case OPTIONAL: reqFields = getTransitionOptAttributes(trans, role); break;
        case READ_ONLY: reqFields = getTransitionROAttributes(trans, role); break;
        default: throw new RuntimeException("Invalid constraint: " + constraint);
      }
      if (reqFields == null || reqFields.length == 0) {
        reqFields = new Node[0];
      }
    }
    return reqFields;
  }

  public Node[] getStateReqAttributes(Node state) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateReqAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateReqAttributes(state, null);
      return getUniqueAttributes(nodes);
    }
  	catch(Exception e)
  	{
   		log.info("Attribute List cannot be Parsed");
  	}
  	return null;
	}

	/**
	 *	Gets state DOM Node and returns all the Optional attributes under it
	 *	@param state the state node
	 *	@return Optional Attribute List
	 */
	public Node[] getStateOptAttributes(Node state, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getStateOptAttributes(state);
  	}
  	String roleName = role==null ? "OPT_FIELD" : role+ "_" + "OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(state.getFirstChild(), roleName, "STATE");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	public Node[] getStateOptAttributes(Node state) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateOptAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateOptAttributes(state, null);
      return getUniqueAttributes(nodes);
    }
  	catch(Exception e)
  	{
   		log.info("Attribute List cannot be Parsed");
  	}
  	return null;
	}


	/**
	 *	Gets state DOM Node and returns all the Read Only attributes under it
	 *	@param state the state node
	 *	@param role
	 *	@return Read Only Attribute List
	 */
	public Node[] getStateROAttributes(Node state, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getStateROAttributes(state);
  	}
    String roleName = role==null ? "READ_ONLY_FIELD" : role+ "_" + "READ_ONLY_FIELD";

		Node reqNode = GetFirstObjectNodeByName(state.getFirstChild(), roleName, "STATE");

		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	public Node[] getStateROAttributes(Node state) {
  	try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i=0; i<numRoles; i++) {
        nodes[i] = getStateROAttributes(state, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }
      // the fields specified without a role
      nodes[i] = getStateROAttributes(state, null);
      return getUniqueAttributes(nodes);
   } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

	/**
	 *	Gets life cycle DOM Node and returns all the Required attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Required Attribute List
	 */
	public Node[] getLifecycleReqAttributes(Node lifecycle, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleReqAttributes(lifecycle);
  	}
  	// Lifecycle lists use their own element names. Role "Developer" reads
  	// "Developer_LIFE_CYCLE_REQ_FIELD", and a null role reads "LIFE_CYCLE_REQ_FIELD".
  	String roleName = role==null ? "LIFE_CYCLE_REQ_FIELD" : role+ "_" + "LIFE_CYCLE_REQ_FIELD";
		Node reqNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName, "LIFE_CYCLE");
		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	public Node[] getLifecycleReqAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleReqAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleReqAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
  	} catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
  	}
    return null;
	}

  /**
	 *	Gets life cycle DOM Node and returns all the Optional attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Optional Attribute List
	 */
	public Node[] getLifecycleOptAttributes(Node lifecycle, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleOptAttributes(lifecycle);
  	}
  	String roleName = role==null ? "LIFE_CYCLE_OPT_FIELD" : role+ "_" + "LIFE_CYCLE_OPT_FIELD";
		Node optNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName, "LIFE_CYCLE");
		if(optNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(optNode, "ATTRIBUTE"));
	}

	public Node[] getLifecycleOptAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleOptAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleOptAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

  /**
	 *	Gets life cycle DOM Node and returns all the Read Only attributes under it
	 *	@param lifecycle the life cycle node
	 *	@return Read Only Attribute List
	 */
	public Node[] getLifecycleROAttributes(Node lifecycle, String role) {

  	if(getDocument()!=null && role!=null && (role.equals("_$___CONSIDER_ALL_ROLES___$_")))
  	{     //consider all roles
        return getLifecycleROAttributes(lifecycle);
  	}
  	String roleName = role==null ? "LIFE_CYCLE_READ_ONLY_FIELD" : role+ "_" + "LIFE_CYCLE_READ_ONLY_FIELD";

		Node reqNode = GetFirstObjectNodeByName(lifecycle.getFirstChild(), roleName, "LIFE_CYCLE");

		if(reqNode==null)
				return new Node[0];
		return nodeListToArray(getChildElementsByTagName(reqNode, "ATTRIBUTE"));
	}

	public Node[] getLifecycleROAttributes(Node lifecycle) {
    try {
      Node[] rows = getSourceRoles(getDocument());
      int numRoles = rows.length;
      Node[][] nodes = new Node[numRoles + 1][];
      int i;
      for (i = 0; i<numRoles; i++) {
        nodes[i] = getLifecycleROAttributes(lifecycle, getNodeAttribute(rows[i], "NAME", "ROLE"));
      }

      // the fields specified without a role
      nodes[i] = getLifecycleROAttributes(lifecycle, null);
      return getUniqueAttributes(nodes);
    } catch (Exception e) {
      log.info("Attribute List cannot be Parsed");
    }
    return null;
	}

}
