/*
 * Stores global privilege assignments as directory entries of objectclass
 * rdsChangeGroupOfPrivileges under the Global Privileges OU, one entry per assignment, keyed by
 * cn. Each package-level operation forwards to LdapDataService when LDAP is enabled. Otherwise it
 * borrows a derived context from TDSClient and runs a private helper. On CommunicationException it
 * releases the context, reconnects through TDSService and retries once, or throws NamingException
 * if no TDS context comes back. Create binds a new entry, delete and modify look up the entry's DN
 * with an escaped cn filter, and list reads every entry back into assignment objects.
 */
package com.torlavex.cs.dynamicroles;

import com.hcl.ds.data.LdapDataService;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;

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
 * Keeps no per-instance state beyond the static logger, so a new instance per call behaves the
 * same as a shared one.
 */
@Version("%full_filespec: LdapGlobalPrivilegeService.java,3:java:W#1 %")
class LdapGlobalPrivilegeService
{
	private static final Logger log = Logger.getLogger(LdapGlobalPrivilegeService.class);

	void addUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment assignment) throws NamingException {
	    if (PTUtility.getSystemData().isLdapEnabled()) {
	        LdapDataService.getInstance().addUserGlobalPrivileges(assignment);
	        return;
	    }
	    TDSClient tdsClient = TDSClient.getInstance();
	    LdapContext rdsContext = null;

	    try
	    {
	        rdsContext = tdsClient.getDerivedContext();
	        _addUserGlobalPrivileges(rdsContext, assignment);
	    }
	    catch (CommunicationException ce)
	    {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
	        // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS.
	        tdsClient.releaseTDSDerivedContext(rdsContext);
	        rdsContext = null;
	        TDSService.reconnect();
	        tdsClient = TDSClient.getInstance();
	        // Retries only when the reconnect produced a context; otherwise the add fails with
	        // NamingException.
	        if (tdsClient.getTdsCtx() != null)
	        {
	            rdsContext = tdsClient.getDerivedContext();
	            _addUserGlobalPrivileges(rdsContext, assignment);
	        }
	        else
	        {
	            throw new NamingException("Unable to contact TDS");
	        }
	    }
	    finally
	    {
            // rdsContext is either the retry context or null, since the first one was released and
            // cleared in the catch.
            tdsClient.releaseTDSDerivedContext(rdsContext);
	    }
    }

    /**
     * The DN uses the escaped name, but the cn attribute keeps the raw name. For example, "a,b"
     * gives DN "cn=a\,b,ou=Global Privileges,..." while cn holds "a,b". Privileges become values
     * of one attribute. A default BasicAttribute holds no duplicate values, so a privilege listed
     * twice is stored once.
     */
    private void _addUserGlobalPrivileges(LdapContext rdsCtx, GlobalRolesAndPrivilegesAssignment assignment)
			throws CommunicationException, NamingException {
		Attributes attrs;
		Attribute oc;
		Attribute ua;

		String dn;
		String id = UUID.randomUUID().toString();

		dn = "cn=" + escapeDnValue(assignment.getName()) + ","
				+ "ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		attrs = new BasicAttributes(true);

		oc = new BasicAttribute("objectclass");
		oc.add("top");
		oc.add("rdsChangeGroupOfPrivileges");
		ua = new BasicAttribute("rdsChangePrivilege");
		for (String privilege : assignment.getPrivileges()) {
			ua.add(privilege);
		}
		Attribute cn = new BasicAttribute("cn");
		cn.add(assignment.getName());
		Attribute fqDn = new BasicAttribute("tdsFullyQualifiedObjectId");
		fqDn.add(id);
		
		Attribute rdsChangeIsForGroup = new BasicAttribute("rdsChangeIsForGroup");
		// Stored as the string "true" or "false"; the read path parses it back with
		// Boolean.valueOf.
		rdsChangeIsForGroup.add(Boolean.toString(assignment.isForGroup()));
		
		attrs.put(oc);
		attrs.put(ua);
		attrs.put(cn);
		attrs.put(fqDn);
		attrs.put(rdsChangeIsForGroup);

		// Fails with a NamingException if an entry with this DN already exists, so the same
		// assignment name cannot be added twice.
		rdsCtx.bind(dn, null, attrs);
	}

    void deleteUserGlobalPrivileges(String assignmentName) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().deleteUserGlobalPrivileges(assignmentName);
            return;
        }
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext rdsContext = null;

        try
        {
            rdsContext = tdsClient.getDerivedContext();
            _deleteUserGlobalPrivileges(rdsContext, assignmentName);
        }
        catch (CommunicationException ce)
        {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
            // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS.
            tdsClient.releaseTDSDerivedContext(rdsContext);
            rdsContext = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null)
            {
                rdsContext = tdsClient.getDerivedContext();
                _deleteUserGlobalPrivileges(rdsContext, assignmentName);
            }
            else
            {
                throw new NamingException("Unable to contact TDS");
            }
        }
        finally
        {
            tdsClient.releaseTDSDerivedContext(rdsContext);
        }
    }

    /**
     * Escaping the name keeps filter characters literal. For example, "a*b" becomes the filter
     * value "a\2ab", which matches only that exact cn and not a wildcard. No match means nothing
     * is removed.
     */
    private void _deleteUserGlobalPrivileges(LdapContext rdsCtx, String assignmentName) throws CommunicationException, NamingException {
        String dn;
        String query = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(assignmentName) + "))";

        try {
            dn = TDSService.getDn("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                    query, true);
        } catch (DuplicateUserException due) {
            log.info("Filter '" + query + "' found more than one object, filter must be more specific.");
            // When several entries share the cn, none is deleted and the caller sees no error.
            return;
        }
        if (dn != null) {
            rdsCtx.unbind(dn);
        }
    }

    void modifyUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment assignment) throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            LdapDataService.getInstance().modifyUserGlobalPrivileges(assignment);
            return;
        }
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext rdsContext = null;

        try
        {
            rdsContext = tdsClient.getDerivedContext();
            _modifyUserGlobalPrivileges(rdsContext, assignment);
        }
        catch (CommunicationException ce)
        {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
            // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS.
            tdsClient.releaseTDSDerivedContext(rdsContext);
            rdsContext = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null)
            {
                rdsContext = tdsClient.getDerivedContext();
                _modifyUserGlobalPrivileges(rdsContext, assignment);
            }
            else
            {
                throw new NamingException("Unable to contact TDS");
            }
        }
        finally
        {
            tdsClient.releaseTDSDerivedContext(rdsContext);
        }
    }

    /**
     * Replaces the whole privilege set of the named entry with the assignment's current
     * privileges. The cn and rdsChangeIsForGroup values are not changed.
     */
    private void _modifyUserGlobalPrivileges(LdapContext rdsCtx, GlobalRolesAndPrivilegesAssignment assignment)
			throws CommunicationException, NamingException {
		ModificationItem[] addMods = null;
		addMods = new ModificationItem[1];

		Attribute mods0 = new BasicAttribute("rdsChangePrivilege");
		for (String privilege : assignment.getPrivileges()) {
			mods0.add(privilege);
		}
		addMods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mods0);

        String dn;
        String query = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(assignment.getName()) + "))";
		try {
            dn = TDSService.getDn("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                    query, true);
        } catch (DuplicateUserException due) {
            log.info("Filter '" + query + "' found more than one object, filter must be more specific.");
            // When several entries share the cn, none is modified and no exception reaches the
            // caller.
            return;
        }
		rdsCtx.modifyAttributes(dn, addMods);
	}

    List<GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivileges() throws NamingException {
        if (PTUtility.getSystemData().isLdapEnabled()) {
            return LdapDataService.getInstance().getAllUserGlobalPrivileges();
        }
        List<GlobalRolesAndPrivilegesAssignment> assignments = new ArrayList<GlobalRolesAndPrivilegesAssignment>();
        TDSClient tdsClient = TDSClient.getInstance();
        LdapContext rdsContext = null;

        try
        {
            rdsContext = tdsClient.getDerivedContext();
            // Assigned only after the helper returns, so a failed first attempt leaves the list
            // ready to be replaced by the retry.
            assignments = _getAllUserGlobalPrivileges(rdsContext);
        }
        catch (CommunicationException ce)
        {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
            // try to reconnect to RDS. This is needed in case we are dealing with the stale (terminated) connection to RDS.
            tdsClient.releaseTDSDerivedContext(rdsContext);
            rdsContext = null;
            TDSService.reconnect();
            tdsClient = TDSClient.getInstance();
            if (tdsClient.getTdsCtx() != null)
            {
                rdsContext = tdsClient.getDerivedContext();
                assignments = _getAllUserGlobalPrivileges(rdsContext);
            }
            else
            {
                throw new NamingException("Unable to contact TDS");
            }
        }
        finally
        {
            tdsClient.releaseTDSDerivedContext(rdsContext);
        }
        return assignments;
    }

    /**
     * Reads every matching entry in the Global Privileges subtree, in the order the server returns
     * them. An entry without attributes is skipped.
     */
    private List<GlobalRolesAndPrivilegesAssignment> _getAllUserGlobalPrivileges(LdapContext rdsCtx)
			throws CommunicationException, NamingException {
		List<GlobalRolesAndPrivilegesAssignment> assignments = new ArrayList<GlobalRolesAndPrivilegesAssignment>();
		SearchControls searchControls = null;
		NamingEnumeration searchResults = null;
		Attributes attrs = null;
		String[] returnAttrs = new String[] {
		        "rdsChangePrivilege",
		        "cn",
		        "rdsChangeIsForGroup"
		};
		String filter = "(objectclass=rdsChangeGroupOfPrivileges)";

		// set search controls & delegating context - base, countlimit to 0 (all objects)
		searchControls = new SearchControls();
		searchControls.setReturningObjFlag(true);
		searchControls.setCountLimit(0L);
		searchControls.setReturningAttributes(returnAttrs);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		try {
			searchResults = rdsCtx.search("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
					filter, searchControls);
			while (searchResults.hasMore()) {
				SearchResult result = (SearchResult) searchResults.next();
				if ((attrs = result.getAttributes()) != null) {
					
					String name = TDSService.getAttributeValue("cn", attrs);
					String isForGroupStr = TDSService.getAttributeValue("rdsChangeIsForGroup", attrs);
					List<String> privileges = TDSService.getAllAttributeValues("rdsChangePrivilege", attrs);
					// Boolean.valueOf yields true only for "true" in any letter case, so a missing
					// rdsChangeIsForGroup value counts as not for a group.
					assignments.add(new GlobalRolesAndPrivilegesAssignment(name, privileges, Boolean.valueOf(isForGroupStr)));
				}
			}
		} finally {
			TDSService.closeNamingEnumeration(searchResults);
		}
		return assignments;
	}

    // Escapes LDAP filter special characters (RFC 4515) in an assertion value.
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Each input character is handled once, so a backslash becomes "\5c" without its output
        // being escaped again. For example, "a(b)" becomes "a\28b\29".
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Escapes a value for use as an RDN value in a DN.
    private static String escapeDnValue(String value) {
        // Rdn.escapeValue backslash-escapes DN special characters such as comma, plus and quote,
        // and a leading or trailing space; for example, "x+y" becomes "x\+y".
        return value == null ? null : Rdn.escapeValue(value);
    }
}
