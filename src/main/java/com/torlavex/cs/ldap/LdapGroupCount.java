package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.CountCache;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * Uses via TDSService getGroups() method with a count
 * strategy used to get the number of primary groups in the system.
 */
public class LdapGroupCount implements CountCache.CountStrategy {
	public static final String SCCS_ID = "@(#) %full_filespec: LdapGroupCount.java,5:java:W#1 %";
	
	@Override
	public int getCount() throws SizeLimitExceededException {
		try {
			// Counts every group whose cn matches the wildcard.
			return TDSService.getGroups("*", "cn").size();
		} catch (SizeLimitExceededException e) {
			// Size-limit errors pass through unchanged, as getCount declares them; any other
			// naming failure becomes unchecked.
			throw e;
		} catch (NamingException e) {
			// In case of any error, throw an unchecked exception
			throw new ChangeRuntimeException(e);
		}
	}

}
