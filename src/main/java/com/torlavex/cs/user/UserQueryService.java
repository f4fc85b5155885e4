/*
 * Gathers the users who hold any role whose name matches a wildcard pattern in the given
 * databases, keeps only users the directory service knows (unless operating system authentication
 * is supported), and returns their LDAP profile beans.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.NamingException;

/** Encapsulates the complexity of finding users with particular properties. */
public class UserQueryService
{
	public static final String SCCS_ID = "@(#) %full_filespec: UserQueryService.java,16.1.2:java:W#1 %";

	public List<ProfileBean> getUsersWithCmRole( String namePattern, List<String> databases ) throws NamingException
	{
		Set<String> roleUsers = new HashSet();
		
		final Vector values = PTUtility.getSystemData().GetListBoxEntry( "CCM_ROLES" ).GetValues();

		// A null pattern becomes "*", which matches every role.
		if ( namePattern == null )
			namePattern = "*";
		else
			namePattern = namePattern.trim();
		
		// Patterns with characters other than letters, digits, underscore or asterisk skip the
		// role search, so the method returns an empty list.
		if ( Pattern.matches( "[a-zA-Z0-9*_]*", namePattern ) )
		{
			// Each asterisk becomes ".*", so "dev*" matches "developer"; matching covers the whole
			// role name.
			String query = namePattern.replace( "*", ".*" );
			
			for ( Object value : values )
			{
				String roleName = (String)value;
				if ( Pattern.matches( query, roleName ) )
				{
					roleUsers.addAll( ServiceLocator.cmPrivilegeProvider().getUsersWithRole( roleName, databases ) );
				}
			}
		}
		
		if ( roleUsers.isEmpty() )
			return Collections.emptyList();
		
		Set<String> changeUsers = stripNonChangeUsers( roleUsers );
		
		return LdapCacheService.getLdapUsersProfileBeans( new ArrayList<String>( changeUsers ) );

	}
	
	// Strip users who are not known to the TDS and therefore cannot be looked up in LDAP.
	private static Set<String> stripNonChangeUsers( Set<String> users ) throws NamingException
	{
		// When operating system authentication is supported, every role user is kept unchanged.
		if ( TDSClient.getInstance().getTDSManager().isOperatingSystemAuthenticationSupported() )
			return users;
		
		return TDSService.stripUnknownUsers( new ArrayList<String>(users) );
	}
}
