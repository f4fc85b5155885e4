/*
 * Reads and writes project records kept as a list of maps under the PROJECT entry of an Ehcache
 * cache, and turns those rows into Project objects through LdapDataHelper. Each row map uses the
 * keys ID, NAME, ADMINS, EDITORS, ROLES and RULES, plus PARENT_GUID when the project has a parent.
 * addProject builds such a row and deleteProject removes one, and both pass the rewritten list to
 * GlobalCacheHandler.updateCache. The readers locate the entry by scanning cache.getKeys(), and
 * three of them flush the cache when nothing matches. getAllProjects can nest the projects under
 * their parents through getInHierarchyOrder.
 */
package com.hcl.ds.data;

import com.torlavex.cs.dynamicroles.LdapDataHelper;
import com.torlavex.cs.dynamicroles.Project;
import com.torlavex.cs.dynamicroles.ProjectOrRule;
import com.torlavex.cs.dynamicroles.ProjectRole;
import com.torlavex.cs.dynamicroles.RuleAttribute;
import com.torlavex.cs.util.Generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * All methods are static and keep no state of their own; the PROJECT cache entry is the only state
 * they share.
 */
public class LdapProjectHelper {
	/**
	 * Get all Project with ancestors
	 * @param String projectGuid
	 * @return project Project
	 */
	public static List<Project> getProjectWithAncestors(Cache cache,String projectGuid){

		// The result holds the project first, then each ancestor in turn while
		// getProjectParentGuid is non-null. An unknown guid gives an empty list, and a missing
		// ancestor ends the chain there.
		List<Project> projects = Generic.arrayList();

		Project project = getProjectByGuid(cache,projectGuid);
		if(project == null){
			return projects;
		}
		projects.add(project);

		// getProjectByGuid leaves the parent unset on the Project it returns, so the parent is
		// read from the cached row again here.
		final String parentGuid = getProjectParentGuid(cache,project);
		if(parentGuid != null){
			projects.addAll(getProjectWithAncestors(cache,parentGuid));
		}

		return projects;
	}
	
	/**
	 * This method gets the Project object for a specified project name.
	 * We assume that all project names are unique
	 * @param project name
	 * @return project Project
	 */
	public static Project getProjectByName(Cache cache,String projectName){

		List<HashMap> projectDetails = null;

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		// An empty cache skips both loops and goes straight to the flush and the null return.
		if (keys.size() > 0){

			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				// The key scan stops at the PROJECT entry, whose value is the whole project list
				// with one HashMap per project.
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					Element element = cache.get(key);
					projectDetails=  (List<HashMap>) element.getValue();
					break;
				}
			}//	End for loop

			if (projectDetails != null){
				for (HashMap eachProject  : projectDetails) {
					// Names are compared with equals, so the match is exact and case-sensitive,
					// and the first matching row wins.
					if(((String) eachProject.get("NAME")).equals(projectName)){
						final	String projectGuid = (String) eachProject.get("ID");
						final	String name =(String) eachProject.get("NAME");
						final	List<String> admins = (List) eachProject.get("ADMINS");
						final	List<String> editors = (List) eachProject.get("EDITORS");
						final	List<HashMap<String, Object>> inputRoles = (List) eachProject.get("ROLES");
						final	List<LinkedHashMap<String, Object>> rules = (List) eachProject.get("RULES");

						// The parent is left null here; callers that need it use
						// getProjectParentGuid.
						final	String parentProjectGuid = null;

						// ROLES and RULES are converted into ProjectRole and ProjectOrRule
						// objects, and both lists must be present in the row because the
						// converters iterate them directly.
						final	List<ProjectRole> roles = getRoleObjectFromCollection(inputRoles);
						List<ProjectOrRule> ruleset = null; 
						ruleset =getRulesFromCollection(rules);
						
						return LdapDataHelper.getProjectObject(projectGuid, name, parentProjectGuid, admins, editors, roles, ruleset);
					} 
				}
			}
		}
		// Reached only when no row matched or the PROJECT entry is missing; the cache is flushed
		// before null is returned.
		cache.flush();
		return null;
	}
	
	
	/**
	 * This method checks whether a project with the specified name exists.
	 * We assume that all project names are unique
	 * @param project name
	 * @return true if the project exists
	 */
	public static boolean doesProjectExist(Cache cache,String projectName){

		List<HashMap> projectDetails = null;

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		if (keys.size() > 0){

			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					Element element = cache.get(key);
					projectDetails=  (List<HashMap>) element.getValue();
					break;
				}
			}//	End for loop

			if (projectDetails != null){
				for (HashMap eachProject  : projectDetails) {
					// Uses the same scan as getProjectByName, but stops at the first name match
					// without building a Project.
					if(((String) eachProject.get("NAME")).equals(projectName)){
						return true;
					} 
				}
			}
		}
		cache.flush();
		return false;
	}


	/**
	 * This method deletes a project
	 * @param String projectGuid
	 */
	public static void deleteProject(String projectGuid,boolean deleteChildren)
	{
		// Unlike the readers, this method takes the global assignment store from LdapDataService
		// rather than from a cache the caller passes in.
		Cache cache = LdapDataService.getInstance().getGlobalAssignmentDataStore();
		List<HashMap> projectDetails = null;
		boolean isNodeFound = false;
		int index = 0;

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		if (keys.size() > 0){

			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){

					Element element = cache.get(key);
					projectDetails=  (List<HashMap>) element.getValue();

					index = 0;

					// index counts the rows before the match. For rows with IDs [A, B, C] and
					// projectGuid B, the loop breaks with index 1 and row B is removed.
					for (HashMap eachProject  : projectDetails) {
						if(((String) eachProject.get("ID")).equals(projectGuid)){
							isNodeFound = true;
							break;
						} 
						index = index + 1;
					}
					if(isNodeFound){
						// The row is removed from the cached list itself, and a new Element
						// wrapping that same list is handed to updateCache.
						projectDetails.remove(index);
						element = new Element("","");
						element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY,projectDetails);
						GlobalCacheHandler.getInstance().updateCache(cache, element, "");
					}
					break;
				}
			}
		}
		// The cache is flushed only after a removal; an unknown guid leaves the store untouched.
		if(isNodeFound){
			cache.flush();
		}
	}


	/**
	 * Returns the PARENT_GUID of the first row whose ID equals the project's guid and that has
	 * that key. A matching row without PARENT_GUID is passed over and the scan goes on; null means
	 * no parent was found, and in that case the cache is flushed.
	 */
	public static String getProjectParentGuid(Cache cache,Project project){

		List<HashMap> projectDetails = null;

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		if (keys.size() > 0){

			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					Element element = cache.get(key);
					projectDetails=  (List<HashMap>) element.getValue();
					break;
				}
			}//	End for loop

			if (projectDetails != null){
				for (HashMap eachProject  : projectDetails) {
					if(((String) eachProject.get("ID")).equals(project.getGuid()) && eachProject.containsKey("PARENT_GUID")){
						return (String)eachProject.get("PARENT_GUID");
					} 
				}
			}
		}
		cache.flush();
		return null;
	}

	/**
	 * This method returns all projects
	 * @param hierarchical - true if the projects should be returned in
	 *                       hierarchical order
	 * @param onlyIfHasRules - only return projects that have rules defined
	 * @return the global rules projects
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Project> getAllProjects(Cache cache,boolean hierarchical, boolean onlyIfHasRules){

		List<Project> projects = Generic.arrayList();

		List<HashMap> projDetails = null;

		// Maps each child guid to its parent guid for use by getInHierarchyOrder.
		Map<String,String> projectParents = Generic.hashMap();

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>)  cache.getKeys();
		if (keys.size() > 0){
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					Element element = cache.get(key);
					projDetails=  (List<HashMap>) element.getValue();
					break;
				}
			}//end for

			if (projDetails != null){
				for (HashMap eachProject : projDetails) {

					final String guid = (String) eachProject.get("ID");//guid
					final String name = (String) eachProject.get("NAME");//name
					final	List<String> admins = (List) eachProject.get("ADMINS");//admins
					final	List<String> editors = (List) eachProject.get("EDITORS");//editors
					String parentProjectGuid = null;

					if (eachProject.containsKey("PARENT_GUID")) {
						parentProjectGuid = (String) eachProject.get("PARENT_GUID");
					}

					// The projects built here carry empty role and rule lists; only
					// getProjectByName and getProjectByGuid convert ROLES and RULES.
					final List<ProjectRole> roles = new ArrayList<ProjectRole>();
					final List<ProjectOrRule> ruleset = new ArrayList<ProjectOrRule>();


					if(onlyIfHasRules){
						// With onlyIfHasRules, a row counts only if RULES is present and
						// non-empty, yet the Project is still built with the empty ruleset.
						if(eachProject.get("RULES") != null && !((List) eachProject.get("RULES")).isEmpty()){
							projects.add(LdapDataHelper.getProjectObject(guid, name, parentProjectGuid, admins,editors, roles, ruleset));
						}
					}else{
						projects.add(LdapDataHelper.getProjectObject(guid, name, parentProjectGuid, admins,editors, roles, ruleset));
					}

					// Rows without PARENT_GUID are left out of this map, which makes them
					// top-level in hierarchical mode.
					if(parentProjectGuid != null){
						projectParents.put(guid, parentProjectGuid);
					}

				}
			}
		}

		// In hierarchical mode only projects without a listed parent are returned, with children
		// reachable through their parents.
		if(hierarchical){
			return getInHierarchyOrder(projects, projectParents);
		}else{
			return projects;
		}
	}

	/**
	 * Gets the project with the specified guid; the parent guid of the
	 * returned project is not set
	 * @param cache
	 * @param projectGuid
	 * @return the project, or null if it does not exist
	 */
	public static Project getProjectByGuid(Cache cache,String projectGuid){


		@SuppressWarnings("unused")
		List<HashMap> dbProjectRow = Generic.arrayList();

		List<HashMap> projDetails = null;

		/**
		 * STEP-1: Get the project by guid from cache
		 */
		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		if (keys.size() > 0){
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				// Only the first PROJECT key is searched. The break after the inner loop ends the
				// scan whether or not a row matched, and a miss returns null without flushing.
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					Element element = cache.get(key);

					projDetails=  (List<HashMap>) element.getValue();
					for (HashMap eachProject : projDetails) {
						if(((String)eachProject.get("ID")).equals(projectGuid)){

							final	String projectName =(String) eachProject.get("NAME");
							final	List<String> admins = (List) eachProject.get("ADMINS");
							final	List<String> editors = (List) eachProject.get("EDITORS");
							final	List<HashMap<String, Object>> inputRoles = (List) eachProject.get("ROLES");
							final	List<LinkedHashMap<String, Object>> rules = (List) eachProject.get("RULES");

							final	String parentProjectGuid = null;

							final	List<ProjectRole> roles = getRoleObjectFromCollection(inputRoles);
							List<ProjectOrRule> ruleset = null; 
							ruleset =getRulesFromCollection(rules);

							return LdapDataHelper.getProjectObject(projectGuid, projectName, parentProjectGuid, admins, editors, roles, ruleset);
						}
					}
					break;
				}
			}//	end for loop1
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static List<ProjectOrRule> getRulesFromCollection(
			List<LinkedHashMap<String, Object>> rulesObject) {

		// rulesObject must not be null, because the for-each loop would throw
		// NullPointerException.
		List<ProjectOrRule> myRuleSets = new ArrayList<ProjectOrRule>();

		// Each rule-set map holds its own ID plus one entry per attribute, keyed RULE1, RULE2 and
		// so on by addProject. Every key other than ID is read as an attribute map with NAME,
		// VALUE and ID.
		for (LinkedHashMap<String, Object> eachRuleSet : rulesObject) {

			String ruleId = (String) eachRuleSet.get("ID");
			// For a LinkedHashMap the key set follows insertion order, so the attributes come back
			// in the order they were numbered.
			Set<String> keys = eachRuleSet.keySet();

			List<RuleAttribute> ruleAttrs = new ArrayList<RuleAttribute>();
			for (String eachKey : keys) {
				if(eachKey.equals("ID")){
					continue;
				}
				LinkedHashMap<String, Object> eachRule = (LinkedHashMap<String, Object>) eachRuleSet.get(eachKey); 
				RuleAttribute aRule = new RuleAttribute((String) eachRule.get("NAME"),(String)eachRule.get("VALUE"),(String)eachRule.get("ID"));
				String id = (String)eachRule.get("ID");
				String name = (String)eachRule.get("NAME");
				String value = (String)eachRule.get("VALUE");
				ruleAttrs.add(aRule);
			}
			myRuleSets.add(LdapDataHelper.getProjectOrRuleObject(ruleAttrs, ruleId));
		}
		return myRuleSets;
	}

	@SuppressWarnings("unused")
	private static List<ProjectRole> getRoleObjectFromCollection(
			List<HashMap<String, Object>> inputRoles) {

		List<ProjectRole> roles = new ArrayList<ProjectRole>();
		// Each role map supplies NAME, MEMBERS and ID to getProjectRoleObject, and the output
		// keeps the input order.
		for (HashMap<String, Object> eachRole : inputRoles) {

			String guid = (String)eachRole.get("ID");
			ProjectRole role =LdapDataHelper.getProjectRoleObject((String)eachRole.get("NAME"), (List<String>)eachRole.get("MEMBERS"), guid);

			roles.add(role);
		}
		return roles;
	}


	/**
	 * Builds one row map in the layout the readers parse and appends it to the PROJECT list. No
	 * check is made for an existing ID or name, so two calls add two rows.
	 */
	@SuppressWarnings("unused")
	public static void addProject(Project project,String parentProjectGuid){

		Cache cache = LdapDataService.getInstance().getGlobalAssignmentDataStore();

		final	HashMap<String,Object> projectLocalMap = new HashMap<String,Object>();

		projectLocalMap.put("ID", project.getGuid());
		projectLocalMap.put("NAME", project.getName());


		// PARENT_GUID is written only when a parent is given, which is what getProjectParentGuid
		// and getAllProjects test with containsKey.
		if(parentProjectGuid != null){
			projectLocalMap.put("PARENT_GUID", parentProjectGuid);
		}

		final	List <String >admins = new ArrayList <String> ();
		final	List<String > editors = new ArrayList<String>();
		final	List<HashMap<String,Object>> roles = new ArrayList <HashMap<String,Object>> ();

		// Admins and editors are copied into new lists, so the stored row does not share the
		// Project's lists.
		if(!project.getAdmins().isEmpty()){
			for (String admin  :project.getAdmins()) {
				admins.add(admin);
			}
		}
		projectLocalMap.put("ADMINS",admins);

		if(!project.getEditors().isEmpty()){
			for (String editor : project.getEditors()) {
				editors.add(editor);
			}
		}
		projectLocalMap.put("EDITORS",editors);

		for (ProjectRole role : project.getRoles()) {

			String roleGuid = role.getGuid();
			final	List <String> members = new ArrayList <String> ();

			// A null or empty role guid is replaced with a random UUID, so every stored role has
			// an ID; the ProjectRole object itself keeps its original guid.
			if(roleGuid == null || roleGuid.equals("") || roleGuid.length() <= 0){
				UUID guid = UUID.randomUUID();
				roleGuid = guid.toString();
			}

			if(!role.getMembers().isEmpty()){

				for (String member : role.getMembers()) {
					members.add(member);
				}
			}//End if


			HashMap<String,Object> localMap = new HashMap<String,Object>();
			localMap.put("ID", roleGuid);
			localMap.put("NAME", role.getRoleName());
			localMap.put("MEMBERS", members);
			roles.add(localMap);
		}
		projectLocalMap.put("ROLES",roles);

		final	List<LinkedHashMap<String,Object>> rules = new ArrayList <LinkedHashMap<String,Object>>();
		int cntr;

		for (ProjectOrRule rule : project.getRules()) {

			LinkedHashMap<String,Object> localMap = new LinkedHashMap<String,Object>();

			String RuleGuid = rule.getGuid();

			if(RuleGuid == null || RuleGuid.equals("") || RuleGuid.length() <= 0){
				UUID guid = UUID.randomUUID();
				RuleGuid = guid.toString();
			}

			localMap.put("ID", RuleGuid);

			// cntr restarts at 1 for each rule. With the RULE prefix, the attributes of every rule
			// set are therefore stored as RULE1, RULE2, RULE3 in order.
			cntr = 1;
			for (RuleAttribute ruleAttribute : rule.getRuleAttributes()) {
				LinkedHashMap<String,Object> attributeMap = new LinkedHashMap<String,Object>();
				String guid = ruleAttribute.getGuid();
				if(guid == null || guid.equals("") || guid.length() <= 0){
					UUID oguid = UUID.randomUUID();
					guid = oguid.toString();
				}

				attributeMap.put("ID", guid);
				attributeMap.put("NAME", ruleAttribute.getName());
				attributeMap.put("VALUE", ruleAttribute.getValue());
				localMap.put(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_RULE_KEY+cntr, attributeMap);
				cntr = cntr + 1;
			}
			rules.add(localMap);
		}
		// The rules go under RULES, the same key the readers look up.
		projectLocalMap.put(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_RULES_KEY,rules);
		Element element = new Element("","");

		@SuppressWarnings("unchecked")
		ArrayList<String> keys = (ArrayList<String>) cache.getKeys();
		// If the PROJECT entry exists, the new row is appended to the cached list in place.
		// Otherwise, including when the cache is empty, a new one-row list is created.
		if (keys.size() > 0){
			boolean isNodeFound = false;
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (key.equals(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY)){
					isNodeFound = true;
					List<HashMap> myList = (List<HashMap>) cache.get(key).getValue();
					myList.add(projectLocalMap);
					element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY,myList);
					break;
				}
			}
			if(!isNodeFound){
				List<HashMap> myList = new ArrayList<HashMap>();
				myList.add(projectLocalMap);
				element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY,myList);
			}
		}else{
			List<HashMap> myList = new ArrayList<HashMap>();
			myList.add(projectLocalMap);
			element = new Element(LdapdataServiceConstants.GLOBAL_ASSIGNMENT_PROJECT_KEY,myList);
		}
		// Any failure from updateCache is rethrown unchecked; by then the existing cached list
		// already holds the new row.
		try{
			GlobalCacheHandler.getInstance().updateCache(cache, element, "XXX");
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<Project> getInHierarchyOrder(List<Project> projects,Map<String, String> projectParents)
	{
		// First map the project guids to project objects
		final Map<String,Project> guidsToProjects = mapGuids(projects);
		final List<String> attached = new ArrayList<String>();

		// Only guids with a recorded parent are visited, and each is added as a child of its
		// parent Project when that parent is in the list.
		for (String guid : projectParents.keySet()) {
			Project project = guidsToProjects.get(guid);

			Project parent = guidsToProjects.get(projectParents.get (guid));
			if (parent == null)
			{
				// This means the project's parent does not exist. So skip this guy
				continue;
			}
			// For A with no parent, B with parent A, and C with parent X that is not in the list:
			// B is attached to A and C is skipped, so the result holds A and C.
			parent.addChild(project);
			attached.add(guid);
		}

		// Now all the children should be added to the parents

		// Now the top level guys are the ones that were not added to anyone
		for (String guid : attached) {
			// Removing every guid attached to a parent leaves the top-level projects, and those
			// whose parent is missing, in the map.
			guidsToProjects.remove(guid);
		}

		// The values come from a map, so the order of the returned list is set by that map and not
		// by the input list.
		return new ArrayList (guidsToProjects.values());
	}

	/**
	 * When several projects share a guid, the later one replaces the earlier one, as Map.put does.
	 */
	private static Map<String, Project> mapGuids(List<Project> projects)
	{
		final Map<String, Project> guidsToProjects = Generic.hashMap ();
		for (Project project : projects) {
			guidsToProjects.put(project.getGuid(), project);
		}

		return guidsToProjects;
	}

}
