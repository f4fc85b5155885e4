package com.torlavex.cs.ldap;

import com.torlavex.cs.util.CountCache;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * Uses via TDSService getMasterUserList() method with a count
 * strategy used to get the number of users in the system.
 */
public class LdapUserCount implements CountCache.CountStrategy {
	public static final String SCCS_ID = "@(#) %full_filespec: LdapUserCount.java,4:java:W#1 %";
	
	@Override
	public int getCount() throws SizeLimitExceededException {
		try {
			return TDSService.getMasterUserList(false).size();
		} catch (SizeLimitExceededException e) {
			// Size-limit errors pass through because getCount declares them; other naming failures
			// are wrapped in a plain RuntimeException, unlike LdapGroupCount.
			throw e;
		} catch (NamingException e) {
			// In case of any other error, throw an unchecked exception
			throw new RuntimeException(e);
		}
	}
}
