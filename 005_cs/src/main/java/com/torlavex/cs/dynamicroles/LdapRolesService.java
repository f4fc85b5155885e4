/*
 * Creates, deletes, modifies and lists role entries in an LDAP directory under one fixed Roles
 * container, each entry holding a cn and a multi-valued privilege attribute. Each package-level
 * method borrows a derived context from the TDSClient singleton, runs its private underscore
 * worker on it, and returns the context in a finally block. On a CommunicationException the method
 * releases the broken context, calls TDSService.reconnect(), fetches the singleton again and
 * retries the worker once; if the reconnected client has no base context it throws instead. Delete
 * and modify find the entry through an escaped cn filter and TDSService.getDn, while add builds
 * the name directly.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Provides role services backed by RDS.
 */
@Version("%full_filespec: LdapRolesService.java,2:java:W#1 %")
class LdapRolesService {
	private static final Logger log = Logger.getLogger(LdapRolesService.class);

	/**
	 * Only the first attempt is guarded: a CommunicationException thrown during the retry
	 * propagates to the caller unchanged.
	 */
	void addRole(Role role) throws NamingException {
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext userContext = null;
		try {
			userContext = tdsClient.getDerivedContext();
			_addRole(userContext, role);
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(userContext);
			// Cleared after release so that, if the retry fails before a new context is obtained,
			// the finally block does not release the same context a second time.
			userContext = null;
			TDSService.reconnect();
			// Re-read after reconnect because the finally block releases through this variable, so
			// the retried context goes back to the client instance that issued it.
			tdsClient = TDSClient.getInstance();
			if (tdsClient.getTdsCtx() != null) {
				userContext = tdsClient.getDerivedContext();
				_addRole(userContext, role);
			} else
				throw new NamingException("Unable to contact TDS");
		} finally {
			tdsClient.releaseTDSDerivedContext(userContext);
		}
	}

	/**
	 * The role name is escaped with Rdn.escapeValue for the DN, so a name such as "a,b" becomes
	 * "a\,b" and cannot add an extra RDN; attribute names in the set are case-insensitive. bind
	 * with a null object creates the entry from the attributes alone and fails if an entry with
	 * that DN already exists.
	 */
	private void _addRole(LdapContext userContext, Role role) throws CommunicationException, NamingException {				
		String uuidString = UUID.randomUUID().toString();
		String dn = "cn=" + Rdn.escapeValue(role.getName()) + "," + "ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		Attributes userAttrs = new BasicAttributes(true);
		Attribute oc = new BasicAttribute("objectclass");
		oc.add("top");
		oc.add("rdsChangeGroupOfPrivileges");
		
		Attribute roleAttr = new BasicAttribute("rdsChangePrivilege");
		for (String privilegeName : role.getPrivileges())
			roleAttr.add(privilegeName);
		
		Attribute cnAttr = new BasicAttribute("cn");
		cnAttr.add(role.getName());
		
		Attribute tdsFullyQualifiedObjectId = new BasicAttribute("tdsFullyQualifiedObjectId");
		// Each new role gets a fresh random UUID string as its object id, not derived from the
		// name, so a deleted and re-added role gets a different id.
		tdsFullyQualifiedObjectId.add(uuidString);

		userAttrs.put(oc);
		userAttrs.put(roleAttr);
		userAttrs.put(cnAttr);
		userAttrs.put(tdsFullyQualifiedObjectId);

		userContext.bind(dn, null, userAttrs);
	}

	void deleteRole(Role role) throws NamingException {
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext userContext = null;
		try {
			userContext = tdsClient.getDerivedContext();
			_deleteRole(userContext, role);
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(userContext);
			userContext = null;
			TDSService.reconnect();
			tdsClient = TDSClient.getInstance();
			if (tdsClient.getTdsCtx() != null) {
				userContext = tdsClient.getDerivedContext();
				_deleteRole(userContext, role);
			}
			else
				throw new NamingException("Unable to contact TDS");
		} finally {
			tdsClient.releaseTDSDerivedContext(userContext);
		}

	}
	
	/**
	 * The filter matches only entries of the role object class with exactly this cn; a lookup that
	 * finds several entries becomes a NamingException carrying the filter, so callers handle one
	 * exception type.
	 */
	private void _deleteRole(LdapContext userContext, Role role) throws CommunicationException, NamingException {
		String roleFilter = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(role.getName()) + "))";
		String dn;
		try {
			dn = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", roleFilter, true);
		} catch (DuplicateUserException due) {
			log.info("Filter '" + roleFilter + "' found more than one object, filter must be more specific.");
			throw new NamingException("Filter '" + roleFilter + "' found more than one object, filter must be more specific.");
		}

		userContext.unbind(dn);
	}
	
	void modifyRole(Role role) throws NamingException {
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext userContext = null;
		try {
			userContext = tdsClient.getDerivedContext();
			_modifyRole(userContext, role);
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(userContext);
			userContext = null;
			TDSService.reconnect();
			tdsClient = TDSClient.getInstance();
			if (tdsClient.getTdsCtx() != null) {
				userContext = tdsClient.getDerivedContext();
				_modifyRole(userContext, role);
			}
			else
				throw new NamingException("Unable to contact TDS");
		} finally {
			tdsClient.releaseTDSDerivedContext(userContext);
		}
	}
	
	/**
	 * Replace sets the privilege attribute to exactly the role's current list, so privileges
	 * dropped in the edit are removed; with an empty list JNDI removes the attribute entirely. The
	 * entry is found by the same cn filter as delete, and only privileges change, never the name.
	 */
	private void _modifyRole(LdapContext userContext, Role role) throws CommunicationException, NamingException {	
		ModificationItem[] mods = new ModificationItem[1];
		Attribute roleAttr = new BasicAttribute("rdsChangePrivilege");
		for (String privilegeName : role.getPrivileges())
			roleAttr.add(privilegeName);
		
		// replace all of the privileges
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, roleAttr);
		
		String roleFilter = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(role.getName()) + "))";
		String dn;
		try {
			dn = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", roleFilter, true);
		} catch (DuplicateUserException due) {
			log.info("Filter '" + roleFilter + "' found more than one object, filter must be more specific.");
			throw new NamingException("Filter '" + roleFilter + "' found more than one object, filter must be more specific.");
		}
		
		// modify the privileges
		userContext.modifyAttributes(dn, mods);
	}

	/**
	 * Returns the roles stored on RDS, reconnecting once if the connection was lost.
	 * 
	 * @return List of rdsChangeGroupOfPrivileges objects in RDS
	 * @throws NamingException
	 */
	List<Role> getRoles() throws NamingException {
		// Either replaced by the worker's list or abandoned when an exception is thrown, so an
		// empty result means the search found no role entries.
		List<Role> roles = new ArrayList<Role>();
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext userContext = null;
		try {
			userContext = tdsClient.getDerivedContext();
			roles = _getRoles(userContext);
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(userContext);
			userContext = null;
			TDSService.reconnect();
			tdsClient = TDSClient.getInstance();
			if (tdsClient.getTdsCtx() != null) {
				userContext = tdsClient.getDerivedContext();
				roles = _getRoles(userContext);
			}
			else
				throw new NamingException("Unable to contact TDS");
		} finally {
			tdsClient.releaseTDSDerivedContext(userContext);
		}
		return roles;
	}
	
	private List<Role> _getRoles(LdapContext userContext) throws CommunicationException, NamingException {
		List<Role> roles = new ArrayList<Role>();
		// Only cn and the privilege attribute are requested, across the whole subtree below the
		// Roles container; results with no attributes are skipped rather than producing an unnamed
		// role.
		String[] targetAttributes = { "rdsChangePrivilege", "cn" };
		SearchControls constraints = new SearchControls();
		constraints.setReturningObjFlag(true);
		constraints.setCountLimit(0); // the number of entries to return, 0 indicates no limit
		constraints.setReturningAttributes(targetAttributes);
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration answer = null;
		try {
			answer = userContext.search("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
					"(objectclass=rdsChangeGroupOfPrivileges)", constraints);
			while (answer.hasMore()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				if (attrs != null) {
					String roleName = TDSService.getAttributeValue("cn", attrs);
					List<String> rolePrivileges = TDSService.getAllAttributeValues("rdsChangePrivilege", attrs);
					roles.add(new Role(roleName, rolePrivileges));
				}
			}
		} finally {
			// Runs whether the loop completes or hasMore or next throws, so the enumeration is
			// closed in both cases; answer is still null here if search itself failed.
			TDSService.closeNamingEnumeration(answer);
		}
		return roles;
	}

	// Escapes characters that have a special meaning in LDAP search filters
	private static String escapeFilterValue(String value) {
		// A null name passes through as null, which string concatenation in the caller turns into
		// the text "null" inside the filter.
		if (value == null)
			return null;
		StringBuilder escaped = new StringBuilder();
		// Each special character becomes a backslash and its two-digit hex code, so "a*(b)"
		// becomes "a\2a\28b\29" and matches that literal name instead of acting as a wildcard or a
		// filter group.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
