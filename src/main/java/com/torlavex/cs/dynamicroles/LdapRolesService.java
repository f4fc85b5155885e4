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

@Version("%full_filespec: LdapRolesService.java,4:java:W#1 %")
class LdapRolesService
{

	private final static Logger log = Logger.getLogger(LdapRolesService.class);

	void addRole(Role roleToAdd)
			throws NamingException
	{
		if( PTUtility.getSystemData().isLdapEnabled() )
		{
			LdapDataService.getInstance().addRole(roleToAdd);
			return;
		}
		else
		{
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ldapContext = null;
			
			try 
			{
			    ldapContext = tdsClient.getDerivedContext();
			    _addRole(ldapContext, roleToAdd);
			}
			catch (CommunicationException e) {
	            log.error(e.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	            ldapContext = null;
	            TDSService.reconnect();
	            tdsClient = TDSClient.getInstance();
	            if (tdsClient.getTdsCtx() != null){
	                ldapContext = tdsClient.getDerivedContext();
	                _addRole(ldapContext, roleToAdd);
	            } else{
	                throw new NamingException("Unable to contact TDS");
	            }

	        } finally {
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	        }
		}
	}
	
	private void _addRole(LdapContext ldapContext, Role roleToAdd)
            throws CommunicationException, NamingException
	{
		String id = UUID.randomUUID().toString();
		String name = roleToAdd.getName();
		String dn = "cn=" + (name == null ? null : Rdn.escapeValue(name)) + ","
				+ "ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		Attributes attrs = new BasicAttributes(true);
		Attribute objClass = new BasicAttribute("objectclass");
		objClass.add("top");
		objClass.add("rdsChangeGroupOfPrivileges");
		Attribute rdsChangePrivilege = new BasicAttribute("rdsChangePrivilege");
		for (String privilege : roleToAdd.getPrivileges())
		{
			rdsChangePrivilege.add(privilege);
		}
		Attribute roleName = new BasicAttribute("cn");
		roleName.add(roleToAdd.getName());
		Attribute uniqueId = new BasicAttribute("tdsFullyQualifiedObjectId");
		uniqueId.add(id);
		attrs.put(objClass);
		attrs.put(rdsChangePrivilege);
		attrs.put(roleName);
		attrs.put(uniqueId);
		ldapContext.bind(dn, null, attrs);
	}

	void deleteRole(Role role)
			throws NamingException
	{
		if( PTUtility.getSystemData().isLdapEnabled() )
		{
			LdapDataService.getInstance().deleteRole(role);
			return;
		}
		else
		{
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ldapContext = null;
			
			try 
			{
			    ldapContext = tdsClient.getDerivedContext();
			    _deleteRole(ldapContext, role);
			}
			catch (CommunicationException e) {
	            log.error(e.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	            ldapContext = null;
	            TDSService.reconnect();
	            tdsClient = TDSClient.getInstance();
	            if (tdsClient.getTdsCtx() != null){
	                ldapContext = tdsClient.getDerivedContext();
	                _deleteRole(ldapContext, role);
	            } else{
	                throw new NamingException("Unable to contact TDS");
	            }

	        } finally {
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	        }
		}
	}
	
	private void _deleteRole(LdapContext ldapContext, Role role)
            throws CommunicationException, NamingException
	{
		String query = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(role.getName()) + "))";
		try
		{
			String dn = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", query, true);
			ldapContext.unbind(dn);
		}
		catch (DuplicateUserException e)
		{
			log.info("Filter '" + query + "' found more than one object, filter must be more specific.");
			throw new NamingException("Filter '" + query + "' found more than one object, filter must be more specific.");
		}
	}

	void modifyRole(Role roleToModify)
			throws NamingException
	{
		if( PTUtility.getSystemData().isLdapEnabled() )
		{
			LdapDataService.getInstance().modifyRole(roleToModify);
			return;
		}
		else
		{
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ldapContext = null;
			
			try 
			{
			    ldapContext = tdsClient.getDerivedContext();
			    _modifyRole(ldapContext, roleToModify);
			}
			catch (CommunicationException e) {
	            log.error(e.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	            ldapContext = null;
	            TDSService.reconnect();
	            tdsClient = TDSClient.getInstance();
	            if (tdsClient.getTdsCtx() != null){
	                ldapContext = tdsClient.getDerivedContext();
	                _modifyRole(ldapContext, roleToModify);
	            } else{
	                throw new NamingException("Unable to contact TDS");
	            }

	        } finally {
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	        }
		}
	}
	
	private void _modifyRole(LdapContext ldapContext, Role roleToModify)
            throws CommunicationException, NamingException
	{
		ModificationItem[] modificationList = new ModificationItem[1];
		Attribute rdsChangePrivilege = new BasicAttribute("rdsChangePrivilege");
		for (String privilege : roleToModify.getPrivileges())
		{
			rdsChangePrivilege.add(privilege);
		}
		modificationList[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, rdsChangePrivilege);
		String query = "(&(objectclass=rdsChangeGroupOfPrivileges)(cn=" + escapeFilterValue(roleToModify.getName()) + "))";
		try
		{
			String dn = TDSService.getDn("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", query, true);
			ldapContext.modifyAttributes(dn, modificationList);
		}
		catch (DuplicateUserException e)
		{
			log.info("Filter '" + query + "' found more than one object, filter must be more specific.");
			throw new NamingException("Filter '" + query + "' found more than one object, filter must be more specific.");
		}
	}

	List<Role> getRoles()
			throws NamingException
	{
		if( PTUtility.getSystemData().isLdapEnabled() )
		{
			return LdapDataService.getInstance().getRoles();
		}
		else
		{
			List<Role> roles = new ArrayList<Role>();
            TDSClient tdsClient = TDSClient.getInstance();
            LdapContext ldapContext = null;
			
			try {
	            ldapContext = tdsClient.getDerivedContext();
	            roles = _getRoles(ldapContext);
	        }
			catch (CommunicationException e) {
	            log.error(e.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	            ldapContext = null;
	            TDSService.reconnect();
	            tdsClient = TDSClient.getInstance();
	            if (tdsClient.getTdsCtx() != null){
	                ldapContext = tdsClient.getDerivedContext();
	                roles = _getRoles(ldapContext);
	            } else{
	                throw new NamingException("Unable to contact TDS");
	            }

	        } finally {
	            tdsClient.releaseTDSDerivedContext(ldapContext);
	        }
			
			return roles;
		}
	}
	
	private List<Role> _getRoles(LdapContext ldapContext)
            throws CommunicationException, NamingException
	{
		List<Role> roles = new ArrayList<Role>();
		String objClassFilter = "(objectclass=rdsChangeGroupOfPrivileges)";
		String[] attrIDs =
		{
			"rdsChangePrivilege", "cn"
		};
		SearchControls constraints = new SearchControls();
		constraints.setReturningObjFlag(true);
		constraints.setCountLimit(0);
		constraints.setReturningAttributes(attrIDs);
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<?> answer = null;
		try
		{
			answer = ldapContext.search("ou=Roles,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", objClassFilter, constraints);
			while (answer.hasMore())
			{
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				if (attrs == null)
				{
					continue;
				}
				String name = TDSService.getAttributeValue("cn", attrs);
				List<String> rdsChangePrivilege = TDSService.getAllAttributeValues("rdsChangePrivilege", attrs);
				Role r = new Role(name, rdsChangePrivilege);
				if (!roles.contains(r))
				{
					roles.add(r);
				}
			}
		}
		finally
		{
			TDSService.closeNamingEnumeration(answer);
		}
		return roles;
	}

	// Escapes the special characters of an LDAP search filter value (RFC 4515).
	private static String escapeFilterValue(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
