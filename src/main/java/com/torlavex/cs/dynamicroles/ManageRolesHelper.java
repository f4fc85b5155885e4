/*
 * Supplies the role page with roles, sorted lifecycle names and a privilege-to-lifecycles map
 * built from the process definition, and saves an edited role list. Saving compares the stored
 * roles with the new list through LdapDynamicPrivilegesMgr: it modifies roles whose names match
 * but differ, adds new names, then deletes names no longer present. Successful steps are collected
 * per action type; after the last step, or when a step fails after an earlier one succeeded, the
 * last update time is set and, if admin auditing is on, an audit trail is written.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditRoleDetail;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Used for calls that we don't want to get made directly by the action/ajax class (such as saving roles or getting all the roles)
 *
 */
@Version("%full_filespec: ManageRolesHelper.java,5:java:W#1 %")
class ManageRolesHelper {	
	private Logger log = Logger.getLogger(ManageRolesHelper.class);
	
	ManageRolesHelper() {
	}
	
	List<Role> getAllRoles() throws NamingException {
		LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
		return mgr.getRoles();
	}
	
	List<String> getLifecycleNames() {
		List<Lifecycle> lifecycles = ServiceLocator.processService().getProcess().getLifecycles();
		List<String> lifecycleNames = new ArrayList<String>();
		for (Lifecycle lifecycle : lifecycles) {
			lifecycleNames.add(lifecycle.getName());
		}
		// Collator sorting follows the default locale rather than char codes, so "approve" comes
		// before "Close" in an English locale.
		Collections.sort(lifecycleNames, Collator.getInstance());
		return lifecycleNames;
	}
	
	Map<String,Set<String>> getPrivilegesForLifecycles() {
		CrProcess process = ServiceLocator.processService().getProcess();
		List<Lifecycle> lifecycles = process.getLifecycles();
		Map<String,Set<String>> privilegesToLifecycleMap = new TreeMap<String,Set<String>>();
		// The process-wide admin privilege is recorded under an empty lifecycle name, kept apart
		// from every named lifecycle.
		addPrivilege(privilegesToLifecycleMap, process.getAdminPrivilege(), "");
		for (Lifecycle lifecycle : lifecycles) {
			String lifecycleName = lifecycle.getName();
			addPrivilege(privilegesToLifecycleMap, lifecycle.getAdminPrivilege(), lifecycleName);
			Iterator stateDefIterator = lifecycle.getStateDefs().iterator();
			while (stateDefIterator.hasNext()) {
				StateDefinition sd = (StateDefinition) stateDefIterator.next();
				for (String securityPriv : sd.getAllSecurityPrivileges()) {
					addPrivilege(privilegesToLifecycleMap, securityPriv, lifecycleName);
				}
			}
			Iterator transitionIterator = lifecycle.getTransitions().iterator();
			while (transitionIterator.hasNext()) {
				Transition t = (Transition) transitionIterator.next();
				for (String securityPriv : t.getAllSecurityPrivileges()) {
					addPrivilege(privilegesToLifecycleMap, securityPriv, lifecycleName);
				}
			}
		}
		// The TreeMap orders keys by char code, putting "Close" before "approve"; copying keys in
		// Collator order into a LinkedHashMap hands the caller locale order, while each lifecycle
		// set stays sorted by its TreeSet.
		List<String> orderedPrivileges = new ArrayList<String>(privilegesToLifecycleMap.keySet());
		Collections.sort(orderedPrivileges, Collator.getInstance());
		Map<String,Set<String>> orderedMap = new LinkedHashMap<String,Set<String>>();
		for (String privilege : orderedPrivileges) {
			orderedMap.put(privilege, privilegesToLifecycleMap.get(privilege));
		}
		return orderedMap;
	}
	
	/**
	 * The wildcard privilege "*" is left out of the map, and privilege must not be null since
	 * equals is called on it. A privilege seen in several states or transitions of one lifecycle
	 * is stored once, as the TreeSet drops duplicate lifecycle names.
	 */
	private void addPrivilege(Map<String,Set<String>> privilegesToLifecycleMap, String privilege, String lifecycleName) {
		if (privilege.equals("*"))
			return;
		if (privilegesToLifecycleMap.containsKey(privilege)) {
			privilegesToLifecycleMap.get(privilege).add(lifecycleName);
		} else {
			Set<String> lifecycles = new TreeSet<String>();
			lifecycles.add(lifecycleName);
			privilegesToLifecycleMap.put(privilege, lifecycles);
		}			
	}	
	
	void updateRoles(UserInfo activeUserInfo, List<Role> newRoles) throws Exception {
		LdapDynamicPrivilegesMgr mgr = new LdapDynamicPrivilegesMgr();
		List<Role> oldRoles;
		try {
			oldRoles = mgr.getRoles();
		} catch (NamingException ne) {
			log.error("Unable to get 'roles' from RDS.", ne);
			throw new Exception(StringBundle.forName("52_patch").getResourceString("failedGettingCurrentroles"), ne);
		}
			
		// add all roles to our delete and add list as default, and find all modified roles
		List<Role> rolesToDelete = new ArrayList<Role>(oldRoles);
		List<Role> rolesToAdd = new ArrayList<Role>(newRoles);
		boolean errorAddingModifyingOrDeleting = false;
		
		Map<AuditConstants.ActionType, List<AuditRoleDetail>> actionTypeToAuditDetails = new LinkedHashMap<AuditConstants.ActionType, List<AuditRoleDetail>>();
		actionTypeToAuditDetails.put(AuditConstants.ActionType.ADD, new ArrayList<AuditRoleDetail>());
		actionTypeToAuditDetails.put(AuditConstants.ActionType.MODIFY, new ArrayList<AuditRoleDetail>());
		actionTypeToAuditDetails.put(AuditConstants.ActionType.DELETE, new ArrayList<AuditRoleDetail>());
		
		// An old role equal to a new one is removed from both lists and left untouched; one with
		// the same name but not equal is modified at once and also removed from both, so only
		// unmatched names remain to add or delete. For old roles A:[p1], B:[p2] and new A:[p1],
		// B:[p3], C:[p4], A is skipped, B modified, C added and nothing deleted.
		for (Role oldRole : oldRoles) {
			for (Role newRole: newRoles) {
				if (oldRole.equals(newRole)) { // privileges match
					rolesToDelete.remove(oldRole);
					rolesToAdd.remove(newRole);
					break;
				} else if (oldRole.getName().equals(newRole.getName())) { // privileges are different
					rolesToDelete.remove(oldRole);
					rolesToAdd.remove(newRole);
					try {
						mgr.modifyRole(newRole);
						errorAddingModifyingOrDeleting = true; // if an exception is thrown, we know we saved at least one role
						actionTypeToAuditDetails.get(AuditConstants.ActionType.MODIFY).add(new AuditRoleDetail(newRole.getName(), oldRole.getPrivileges(), newRole.getPrivileges()));
					} catch (NamingException ne) {
						// Once any step has succeeded, the changes made so far are recorded before
						// throwing, so the update time and audit reflect a partial save; with
						// nothing saved yet, only the plain failure message is thrown.
						if (errorAddingModifyingOrDeleting) {
							recordPartialChanges(mgr, activeUserInfo, actionTypeToAuditDetails);
							throw new Exception(StringBundle.forName("52_patch").getResourceString("partialFailSavingRoles"), ne);
						} else
							throw new Exception(StringBundle.forName("52_patch").getResourceString("failedToSaveRoles"), ne);
					}
				}
			}
		}
		
		// look through and add roles from list that weren't found to be matching, or deleted
		for (Role newRole : rolesToAdd) {
			try {
				mgr.addRole(newRole);
				errorAddingModifyingOrDeleting = true; 
			} catch (NamingException ne) {
				if (errorAddingModifyingOrDeleting) {
					recordPartialChanges(mgr, activeUserInfo, actionTypeToAuditDetails);
					throw new Exception(StringBundle.forName("52_patch").getResourceString("partialFailSavingRoles"), ne);
				} else
					throw new Exception(StringBundle.forName("52_patch").getResourceString("failedToSaveRoles"), ne);
			}			
			// An added role is audited with no old privileges, and only after addRole has
			// returned.
			List<String> oldValues = Collections.emptyList();
			actionTypeToAuditDetails.get(AuditConstants.ActionType.ADD).add(new AuditRoleDetail(newRole.getName(), oldValues, newRole.getPrivileges()));
		}
		
		// delete each role in the list that wasn't deleted by a typical modification
		for (Role oldRole : rolesToDelete) {
			try {
				mgr.deleteRole(oldRole);
				errorAddingModifyingOrDeleting = true; // if an exception is thrown, we know we saved at least one role
			} catch (NamingException ne) {
				if (errorAddingModifyingOrDeleting) {
					recordPartialChanges(mgr, activeUserInfo, actionTypeToAuditDetails);
					throw new Exception(StringBundle.forName("52_patch").getResourceString("partialFailSavingRoles"), ne);
				} else
					throw new Exception(StringBundle.forName("52_patch").getResourceString("failedToSaveRoles"), ne);
			}
			// A deleted role's audit entry carries only its name, with empty old and new privilege
			// lists.
			List<String> oldValues = Collections.emptyList();
			actionTypeToAuditDetails.get(AuditConstants.ActionType.DELETE).add(new AuditRoleDetail(oldRole.getName(), oldValues, oldValues));
		}
		
		// roles where updated or added, so update our change time
		recordChanges(mgr, activeUserInfo, actionTypeToAuditDetails);
	}
	
	private void recordChanges(LdapDynamicPrivilegesMgr mgr, UserInfo activeUserInfo, Map<AuditConstants.ActionType, List<AuditRoleDetail>> actionTypeToAuditDetails) throws Exception {
		// The update time is set before auditing, so a failure there stops the audit; the details
		// map keeps ADD, MODIFY, DELETE order from its LinkedHashMap and includes empty lists for
		// unused action types.
		mgr.updateLastUpdateTime();
		
		if (PTUtility.getSystemData().adminAuditEnabled()) {
			AuditLogger audit = new AuditLogger();
			audit.setUserId(activeUserInfo.getUser());
			audit.setDate(new Date());
			audit.setOperation(AuditConstants.OperationType.ROLES);
			audit.setDetails(actionTypeToAuditDetails);			
			audit.printAuditTrail();
		}
	}
	
	private void recordPartialChanges(LdapDynamicPrivilegesMgr mgr, UserInfo activeUserInfo, Map<AuditConstants.ActionType, List<AuditRoleDetail>> actionTypeToAuditDetails) {
		// Errors here are logged and swallowed so that the caller's save failure, not a recording
		// failure, is what gets thrown.
		try {
			recordChanges(mgr, activeUserInfo, actionTypeToAuditDetails);
		} catch (Exception e) {
			log.error("Unable to record role changes.", e);
		}
	}
}
