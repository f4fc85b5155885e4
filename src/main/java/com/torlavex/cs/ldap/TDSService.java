package com.torlavex.cs.ldap;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.Base64;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordPolicyException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.PasswordPolicy;
import com.torlavex.tds.engine.ldap.jndi.TDSGroup;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.TDSPreference;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Support class for TDS Communications!
 */
public class TDSService {
    static final Logger log = Logger.getLogger(TDSService.class);	
	private static final String LOCATION_PREFERENCES = ",ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	public static final String SEARCH_PREFERENCES = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	public static final String CHANGE_VERSION = "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	public static final int TDS_STANDALONE_MODE = 0;
	private static final Pattern USER_NAME_PATTERN = Pattern.compile("[*#,+\"<>;=\\\\/-]+"); // LDAP metacharacters not allowed in names

    private TDSService(){}    
	
    /**
     * This method is currently used to get synergy usernames
     * @param sort - whether to sort the result case insensitively
     * @return - List of all synergy user names
     * @throws NamingException
     */
	public static synchronized List<String> getMasterUserList(boolean sort) throws NamingException{
		return getMasterUserList("tdsSYNERGYUserName" + "=*",sort); // show all users with synergy usernames
	}

	public static synchronized List<String> getMasterUserList(String filter, boolean sort) throws NamingException{
		return queryUserSingleAttribute(filter,"tdsSYNERGYUserName",sort);
	}	
	
	public static void reconnect(){
	    TDSInformation.getInstance().reInitialize();	    
	}
	
	/**
	 * Grab the single attribute out of the list of attributes to be found in the user.
	 * 
	 * @param filter - LDAP filter used to find the users
	 * @param attr - single attribute to retrieve from the TDSUser object into the list to return from the object
	 * @param sort - whether to sort the result case insensitively
	 * @return - list of attribute strings
	 * @throws NamingException 
	 */
	@SuppressWarnings("unchecked")
	public static List<String> queryUserSingleAttribute(String filter,String attr,boolean sort) throws NamingException{
		List<String> retList = new ArrayList<String>();
		List<String> attrs = new ArrayList<String>();
		attrs.add(attr);
		String[] returnedAtts = attrs.toArray(new String[attrs.size()]);		
		List<TDSUser> userList = getLdapUsers(filter,returnedAtts,sort);
		// attribute is DN
		if(attr.equals("dn")) {
			for(TDSUser u : userList) {
				retList.add(u.getDN());
			}
		}
		else {
			Vector vValue = null;
			for (Iterator<TDSUser> index = userList.iterator(); index.hasNext();) {
				TDSUser next = index.next();
				vValue = next.getAttrIdVals(attr);
				for (Iterator v = vValue.iterator(); v.hasNext();) {
					String val = (String)v.next();
					if(retList.contains(val)){
						continue;
					}else{
						retList.add(val);
					}
				}
			}
		}
		if(sort) Collections.sort(retList, String.CASE_INSENSITIVE_ORDER);
		return retList;
	}

	/**
	 * Will grab relevant User Information from TDS using the passed in username
	 * 
	 * @param userName - Username to find information for
	 * @return - Hashtable of attributes containing the user's information
	 * @throws NamingException - If something goes wrong with the LDAP Searching process error is thrown.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,String> getUserProfile(String userName) throws NamingException{
		String search = "tdsSYNERGYUserName"+"="+escapeFilterValue(userName); // default search by synergy username
		TDSNamingEnumeration results = null;
		TDSClient tdsClientLookup = null;
		Map<String,String> profile = new Hashtable<String,String>();
		LdapContext ctx = null;
		TDSManager tdsm = null;
		// fetch the list of attributes that define our user profile
		Map<String,String> mappings = getProfileAttributeMappings();
		String[] returnedAtts = null;
		try{
    		Set<String> keySet = mappings.keySet();
			tdsClientLookup = TDSClient.getInstance();
    		// fetch the context for our connection
    		ctx = tdsClientLookup.getDerivedContext();
    		tdsm = tdsClientLookup.getTDSManager();
    		returnedAtts = new String[keySet.size()]; // convert the mapping keySet into a string[] to use for the filter
    		returnedAtts = keySet.toArray(returnedAtts);
    		// do the actual lookup via the derived context
    		results = tdsm.tdssearch(ctx, search, returnedAtts, (short)0);    		
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance(); // reconnect and try again
			ctx = tdsClientLookup.getDerivedContext();
			if(tdsClientLookup.getTdsCtx() != null){
				results = tdsClientLookup.getTDSManager().tdssearch(ctx, search, mappings.keySet().toArray(new String[mappings.size()]), (short)0);	    		
			}else{
				throw ce;
			}
		} finally {
			tdsClientLookup.releaseTDSDerivedContext(ctx);		
		}
		try{
			if (results.hasMore()) {
			 	TDSUser user = (TDSUser)results.next();
				String val = null;
				for (Iterator<String> index = mappings.keySet().iterator(); index.hasNext();) {
					String lAttr = index.next();
					val = user.getAttrIdVal(lAttr);
					profile.put(mappings.get(lAttr), val != null ? val : ""); // handle the null val's w/ empty strings
				}
			}
		} finally {
			closeNamingEnumeration(results);
		}
		return profile;
	}
	
	private static Map<String, String> getProfileAttributeMappings(){
		Map<String, String> ret = new HashMap<String, String>();
		Map<String, ConfigEntry> map = PTUtility.getSystemData().GetLdapMappingSection();
		for(Iterator i = map.keySet().iterator(); i.hasNext();){
			String key = (String)i.next();
			ConfigEntry val = map.get(key);
			ret.put(val.GetLDAPAttr(), key);
		}
		return ret;
	}
	
    /**
     * This method takes as list of usernames and filters them against the set of
     * known TDS users.  Only users that have a matching synergy username are
     * contained in the returned set.
     * @param userNames - The original list of user Names.
     * @return The Set of remaining users.
     * @throws NamingException 
     */
    public static Set<String> stripUnknownUsers(List<String> userNames)
            throws NamingException
    {
        if (userNames.isEmpty())
        {
            return Collections.emptySet();
        }

        // Construct the Set with an initial capacity of the list size
        Set<String> remainingUsers = new HashSet<String>(userNames.size());

        TDSClient tdsClientLookup = null;
        LdapContext ctx = null;
        TDSNamingEnumeration tdsResults = null;
        String attr = "tdsSYNERGYUserName";

        try
        {
           	tdsClientLookup = TDSClient.getInstance();
           	
            // fetch the context for our connection
            ctx = tdsClientLookup.getDerivedContext();

            // Query in groups of at most 100 users.
            for (List<String> sublist : slice(userNames, 100))
            {
                // build the search to find the current set of users
                String search = buildFilterForSynergyUsers(sublist, attr);

                // do the actual lookup via the derived context
                tdsResults = tdsClientLookup.getTDSManager().tdssearch(ctx,
                        search, new String[]{attr}, (short) 0);

                while (tdsResults.hasMore())
                {
                    TDSUser user = (TDSUser) tdsResults.next();
                    remainingUsers.add(user.getAttrIdVal(attr));
                }
            }
        }
        catch (CommunicationException e)
        {
            log.error(e.getMessage());
            log.info("Trying to re-connect to TDS");
            tdsClientLookup.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();

            tdsClientLookup = TDSClient.getInstance();
            if (tdsClientLookup.getTdsCtx() != null)
            {
            	// Construct the Set with an initial capacity of the list size
                remainingUsers = new HashSet<String>(userNames.size());

                try
                {
                    // fetch the context for our connection
                    ctx = tdsClientLookup.getDerivedContext();

                    // Query in groups of at most 100 users.
                    for (List<String> sublist : slice(userNames, 100))
                    {
                        // build the search to find the current set of users
                        String search = buildFilterForSynergyUsers(sublist, attr);

                        // do the actual lookup via the derived context
                        tdsResults = tdsClientLookup.getTDSManager().tdssearch(ctx,
                                search, new String[]{attr}, (short) 0);

                        while (tdsResults.hasMore())
                        {
                            TDSUser user = (TDSUser) tdsResults.next();
                            remainingUsers.add(user.getAttrIdVal(attr));
                        }
                    }
                }
                finally
                {
                    tdsClientLookup.releaseTDSDerivedContext(ctx);
                    closeNamingEnumeration(tdsResults);
                }

                return remainingUsers;
            }
            throw e;
        }
        finally
        {
            tdsClientLookup.releaseTDSDerivedContext(ctx);
            closeNamingEnumeration(tdsResults);
        }

        return remainingUsers;
    }

    /**
     * Partitions the input List into subList of the given size..
     * @param list The list to be sliced
     * @param maxSliceSize The maximum size of any slice.
     * @return The sliced list.
     */
    public static <T> List<List<T>> slice(List<T> list, int maxSliceSize)
    {
        if (maxSliceSize <= 0)
        {
            throw new IllegalArgumentException("maxSliceSize < 0");
        }
        List<List<T>> sliceList = new ArrayList<List<T>>();
        int listLength = list.size();
        for (int i = 0; i < listLength;)
        {
            int next = Math.min(i + maxSliceSize, listLength);
            sliceList.add(list.subList(i, next));
            i = next;
        }
        return sliceList;
    }
    
    /**
     * Constructs a filter query for all the passed users (expected to be synergy usernames)
     * @param users the users.
     * @param attr the attribute the users are matched against.
     * @return The search string to be used.
     */
    public static String buildFilterForSynergyUsers(Collection<String> users, String attr)
    {
        // build the search string which will only return users with the
    	// asked for attribute in usernameList List
        if (users.isEmpty())
        {
        	throw new AssertionError("can't query against an empty user list");
        }
        StringBuilder bld = new StringBuilder(128);
        bld.append("(|");
        for (String user : users)
        {
            bld.append("(").append(attr).append("=").append(escapeFilterValue(user)).append(")");
        }
        bld.append(")");

        return bld.toString();
    }
	
	public static Map<String, String> getUserListForCache(String nameFormat) throws NamingException {
		return getUserListForCache("tdsSYNERGYUserName" + "=*", nameFormat);
	}

	public static List<DisplayName> getUserDisplayNames(Map<String,String> userListForCache){
		List<DisplayName> userDNS = new ArrayList<DisplayName>();
		for(Iterator<String> it = userListForCache.keySet().iterator();it.hasNext();){
			String synName = it.next();
			DisplayName dn = new DisplayName(userListForCache.get(synName),synName);
			userDNS.add(dn);
		}
		return userDNS;
	}
	
	public static Map<String, String> getUserListForCache(String filter, String nameFormat) throws NamingException {
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;
		TDSNamingEnumeration tdsResults = null;
		Map<String, String> usersForCache = new Hashtable<String, String>();
		String key = null;
		String firstName = null;
		String lastName = null;
		
		try {
			tdsClientLookup = TDSClient.getInstance();

			// fetch the context for our connection
			ctx = tdsClientLookup.getDerivedContext();
			tdsResults = tdsClientLookup.getTDSManager().tdssearch(ctx,
					filter,
					new String[] { "tdsSYNERGYUserName",
							"givenName", "sn" }, (short) 0);

			while (tdsResults.hasMore()) {
				TDSUser user = (TDSUser) tdsResults.next();
				key = user.getAttrIdVal("tdsSYNERGYUserName");
				firstName = user.getAttrIdVal("givenName");
				lastName = user.getAttrIdVal("sn");
				if(key != null){
					usersForCache.put(key, DisplayName.formatDisplayName(nameFormat,key,firstName,lastName));
				}
			}
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();

			tdsClientLookup = TDSClient.getInstance();
			if (tdsClientLookup.getTdsCtx() != null) {
				try {
					// fetch the context for our connection
					ctx = tdsClientLookup.getDerivedContext();
					tdsResults = tdsClientLookup.getTDSManager().tdssearch(ctx,
							filter,
							new String[] { "tdsSYNERGYUserName",
									"givenName", "sn" },
									(short) 0);					
					while (tdsResults.hasMore()) {
						TDSUser user = (TDSUser) tdsResults.next();
						key = user.getAttrIdVal("tdsSYNERGYUserName");
						firstName = user.getAttrIdVal("givenName");
						lastName = user.getAttrIdVal("sn");
						// apply our name format to the user's name attributes						
						usersForCache.put(key,DisplayName.formatDisplayName(nameFormat,key,firstName,lastName));
					}
				} finally {
					tdsClientLookup.releaseTDSDerivedContext(ctx);
					closeNamingEnumeration(tdsResults);
				}
			} else {
				throw ce;
			}
		} finally {
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			closeNamingEnumeration(tdsResults);
		}
		return usersForCache;
	}
    
    public static PasswordPolicy getPasswordPolicy(){
    	TDSClient tdsClientLookup = null;
    	LdapContext ctx = null;
    	PasswordPolicy pp = null;
    	
    	try{
	   		tdsClientLookup = TDSClient.getInstance();
	   		// fetch the context for our connection
	   		ctx = tdsClientLookup.getDerivedContext();
    		pp = tdsClientLookup.getTDSManager().getPasswordPolicy(ctx);
    	} catch(CommunicationException ce){
    		log.error(ce.getMessage());
    		log.info("Trying to re-connect to TDS");
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    		ctx = null;
    		TDSService.reconnect();
    		tdsClientLookup = TDSClient.getInstance();
    		if(tdsClientLookup.getTdsCtx() != null){
    			try{
	    			// fetch the context for our connection
	    			ctx = tdsClientLookup.getDerivedContext();
	    			pp = tdsClientLookup.getTDSManager().getPasswordPolicy(ctx);
    			} catch(NamingException ne){
    				log.error("Failed to retrieve Password Policy info..." + ne);
    			} catch(TDSPasswordPolicyException tppe){
    				log.error("Failed to retrieve Password Policy info..." + tppe);
    			} finally{
    				tdsClientLookup.releaseTDSDerivedContext(ctx);
    			}
    		}
    	} catch(NamingException ne){
    		log.error("Failed to retrieve Password Policy info..." + ne);
    	} catch(TDSPasswordPolicyException tppe){
    		log.error("Failed to retrieve Password Policy info..." + tppe);
    	} finally{
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    	}
    	return pp;
    }
    
    public static boolean changeUserPassword(String synergyUserName, String oldPassword, String newPassword)
    		throws InvalidAttributeValueException, NamingException, TDSException{

    	boolean bSuccess = false;
    	TDSClient tdsClientLookup = null;
    	LdapContext ctx = null;
    	
    	try{
   			tdsClientLookup = TDSClient.getInstance();
   			
   			// fetch the context for our connection
	   		ctx = tdsClientLookup.getDerivedContext();
	   		if(ctx != null){	   			
	   			tdsClientLookup.getTDSManager().changeUserPassword(ctx,synergyUserName,oldPassword,newPassword);
	   			bSuccess = true;
	   		}
    	} catch(CommunicationException ce){
    		log.error(ce.getMessage());
    		log.info("Trying to re-connect to TDS");
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    		ctx = null;
    		TDSService.reconnect();
    		tdsClientLookup = TDSClient.getInstance();
   			// fetch the context for our connection
	   		ctx = tdsClientLookup.getDerivedContext();
    		if(tdsClientLookup.getTdsCtx() != null){
	   			if(ctx != null){
	   				tdsClientLookup.getTDSManager().changeUserPassword(ctx,synergyUserName,oldPassword,newPassword);
	   				bSuccess = true;
	   			}
    		} else {
    			// repost the exception
    			throw ce;
    		}
    	} finally{
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    	}
    	return bSuccess;
    }
    
    public static boolean canUserChangePassword(String synergyUserName)
    		throws NamingException, TDSException {
    	
    	boolean bCanChangePassword = false;
    	TDSClient tdsClientLookup = null;
    	LdapContext ctx = null;
    	
    	try{
    		tdsClientLookup = TDSClient.getInstance();
    		// fetch the context for our connection
	   		ctx = tdsClientLookup.getDerivedContext();
	   		if(ctx != null){
	   			bCanChangePassword = tdsClientLookup.getTDSManager().canTDSUserChangePassword(ctx, synergyUserName);
	   		}
    	} catch(CommunicationException ce){
    		log.error(ce.getMessage());
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    		ctx = null;
    		TDSService.reconnect();
    		tdsClientLookup = TDSClient.getInstance();
    		// fetch the context for our connection
	   		ctx = tdsClientLookup.getDerivedContext();
	   		if(tdsClientLookup.getTdsCtx() != null){    			
	   			if(ctx != null){
	   				bCanChangePassword = tdsClientLookup.getTDSManager().canTDSUserChangePassword(ctx, synergyUserName);
	   			}
    		} else {
	   			// repost the exception
	   			throw ce;
    		}
    	} finally{
    		tdsClientLookup.releaseTDSDerivedContext(ctx);
    	}
    	return bCanChangePassword;
    }
    
    /**
     * Authenticate the valid TDSUser using the provided username and password
     * @param username the Username to check
     * @param password the Password to check
     * @return the TDSUser if authentication is successful; otherwise, an exception is thrown
     * @throws LoginException
     */
    public static TDSUser authenticateUser(String username, String password) throws LoginException{
		TDSUser user = null;
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;    	

    	try{
    		tdsClientLookup = TDSClient.getInstance();
    		// fetch the context for our connection
    		ctx = tdsClientLookup.getDerivedContext();
    		user = tdsClientLookup.getTDSManager().authenticateTDSUser(ctx, username, password);				
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance(); // reconnect and try again
			if(tdsClientLookup != null){
				try{
    				// fetch the context for our connection
    				ctx = tdsClientLookup.getDerivedContext();
    				user = tdsClientLookup.getTDSManager().authenticateTDSUser(ctx, username, password);				
				} catch(CommunicationException ce2){
					throw new LoginException(ce2);
				} catch(TDSException tds){
					// possible TDS Exceptions...
					if(tds.fillInStackTrace() != null)
					 throw new LoginException(tds.fillInStackTrace());
				} catch(NamingException ne2){
					throw new LoginException(ne2);
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
				}
			} else {
				throw new LoginException(ce);
			}
		} catch(TDSException tds){
			// possible TDS Exceptions...
			if(tds.fillInStackTrace() != null)
			 throw new LoginException(tds.fillInStackTrace());
		} catch(NamingException ne){
			// Problem with the naming/searching
			throw new LoginException(ne);
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		return user;
    }
    
    public static TDSUser authenticateAppUser(String username, String password, int role_num)
    		throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException {
		TDSUser user = null;
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;    	
		String search = null;
		TDSNamingEnumeration results = null;	    	    
    	try{
    		tdsClientLookup = TDSClient.getInstance();
    		// see if we are configured to authenticate against the local TDS Server...
    		if(tdsClientLookup.getTDSManager().isOperatingSystemAuthenticationSupported()){
	    		// if in standalone mode then don't allow the authentication and just return a TDSUser with the userName being used to log in
	    		if(role_num < TDS_STANDALONE_MODE){
	    			user = new TDSUser(username);
	    		} else {
    				// fetch the context for our connection
    	    		ctx = tdsClientLookup.getDerivedContext();
    	    		user = tdsClientLookup.getTDSManager().authenticateTDSUser(ctx, username, password);				    			
	    		}
    		} else {
    			// local TDS authentication has been disabled.  Look the user up by the configured logon attribute.
	    		// fetch the context for our connection
	    		ctx = tdsClientLookup.getDerivedContext();
    			String userLogonAttribute = tdsClientLookup.getTDSManager().getUserLogonAttribute(ctx);
    			StringBuilder searchFilterBuilder = new StringBuilder(128);
    			
    			// Filters by single user attribute as defined by LdapUserAttribute CONFIG variable
    			searchFilterBuilder.append(userLogonAttribute).append("=").append(escapeFilterValue(username));
    			search = searchFilterBuilder.toString();
    			// do the actual lookup via the derived context
    			results = tdsClientLookup.getTDSManager().tdssearch(ctx, search, new String[]{"tdsSYNERGYUserName"}, (short)0);
    			if (results.hasMore()) {
    				user = (TDSUser)results.next();
    			} else {
    				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists",username));
    			}
    		}
		} catch(CommunicationException ce){
			// problem connecting to the LDAP server
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance(); // reconnect and try again
			if(tdsClientLookup.getTdsCtx() != null){
				try{
		    		// see if we are configured to authenticate against the local TDS Server...
		    		if(tdsClientLookup.getTDSManager().isOperatingSystemAuthenticationSupported()){
			    		// if in standalone mode then don't allow the authentication and just return a TDSUser with the userName being used to log in
			    		if(role_num < TDS_STANDALONE_MODE){
			    			user = new TDSUser(username);
			    		} else {
		    				// fetch the context for our connection
		    	    		ctx = tdsClientLookup.getDerivedContext();
		    	    		user = tdsClientLookup.getTDSManager().authenticateTDSUser(ctx, username, password);				    			
			    		}
		    		} else {
		    			// local TDS authentication has been disabled.  Look the user up by the configured logon attribute.
		    			// fetch the context for our connection
			    		ctx = tdsClientLookup.getDerivedContext();
			    		String userLogonAttribute = tdsClientLookup.getTDSManager().getUserLogonAttribute(ctx);
		    			StringBuilder searchFilterBuilder = new StringBuilder(128);
		    			
		    			// Filters by single user attribute as defined by LdapUserAttribute CONFIG variable
		    			searchFilterBuilder.append(userLogonAttribute).append("=").append(escapeFilterValue(username));
		    			search = searchFilterBuilder.toString();
		    			// do the actual lookup via the derived context
		    			results = tdsClientLookup.getTDSManager().tdssearch(ctx, search, new String[]{"tdsSYNERGYUserName"}, (short)0);
		    			if (results.hasMore()) {
		    				user = (TDSUser)results.next();
		    			} else {
		    				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists",username));
		    			}
		    		}
				} catch(NamingException ne){
					log.error("Change is unable to connect to TDS. Please contact your administrator.");	
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"),ne);
				} catch(TDSInvalidCredentialsException tice){
					log.error("Unable to authenticate user/password pair.");					
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0567"),tice);
				} catch(TDSException tds){
					if(tds.fillInStackTrace() != null){
						// possible TDS Exceptions...
						try{
							throw tds.fillInStackTrace();
						} catch(TDSNoSuchObjectException tsn){
							throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists",username),tsn);
						} catch(TDSPasswordExpiredException tpe){
							throw tpe;
						} catch(TDSPasswordResetException tpe){
							throw tpe;
						} catch(TDSInactiveUserException tie){
							log.info("User " + username + " was not authenticated.");							
							throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserDisabled"),tie);
						} catch(TDSPasswordLockOutException tple){
							log.info("User " + username + " was not authenticated.");							
							throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserLocked"),tple);
						} catch(Throwable t){
							log.info("User " + username + " was not authenticated.");
							// Catch all for any TDS Exception we haven't caught before
							throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0092",username),t);
						}
					}
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
					closeNamingEnumeration(results);
				}
			} else {
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
			}
		} catch(NamingException ne){
			log.error("Change is unable to connect to TDS. Please contact your administrator.");			
			throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"),ne);
		} catch(TDSInvalidCredentialsException tice){
			log.error("Unable to authenticate user/password pair.");			
			throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0567"),tice);
		} catch(TDSException tds){
			if(tds.fillInStackTrace() != null){
				// possible TDS Exceptions...
				try{
					throw tds.fillInStackTrace();
				} catch(TDSNoSuchObjectException tsn){
					log.info("User " + username + " does not exist.");
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists",username),tsn);
				} catch(TDSPasswordExpiredException tpe){
					throw tpe;
				} catch(TDSPasswordResetException tpe){
					throw tpe;
				} catch(TDSInactiveUserException tie){
					log.info("User " + username + " was not authenticated.");
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserDisabled"),tie);
				} catch(TDSPasswordLockOutException tple){
					log.info("User " + username + " was not authenticated.");
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserLocked"),tple);
				} catch(Throwable t){
					log.info("User " + username + " was not authenticated.");
					// Catch all for any TDS Exception we haven't caught before
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0092",username),t);
				}
			}
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			closeNamingEnumeration(results);
		}
		return user;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP filter value.
     */
    private static String escapeFilterValue(String value){
    	if(value == null) return null;
    	StringBuilder sb = new StringBuilder(value.length());
    	for(char c : value.toCharArray()){
    		switch(c){
    			case '\\': sb.append("\\5c"); break;
    			case '*': sb.append("\\2a"); break;
    			case '(': sb.append("\\28"); break;
    			case ')': sb.append("\\29"); break;
    			case '\0': sb.append("\\00"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    @SuppressWarnings("unchecked")
	public static Map<String,Object> getUserPreferences(String userName)
        throws NamingException
    {
        String location = "cn=" + userName + LOCATION_PREFERENCES;
        TDSPreference pref = null;
        Hashtable<String,Object> props = null;
        TDSClient tdsClientLookup = null;
        LdapContext ctx = null;

        try
        {
            tdsClientLookup = TDSClient.getInstance();
            ctx = tdsClientLookup.getDerivedContext();
            pref = (TDSPreference)ctx.lookup(location);
        }
        catch (CommunicationException ce)
        {
            log.error(ce.getMessage());
            log.info("Trying to re-connect to TDS");
            tdsClientLookup.releaseTDSDerivedContext(ctx);
            ctx = null;
            TDSService.reconnect();
            try
            {
            	tdsClientLookup = TDSClient.getInstance();
            	ctx = tdsClientLookup.getDerivedContext();
                if (tdsClientLookup.getTdsCtx() != null)
                {
                	pref = (TDSPreference)ctx.lookup(location);
                }
                else
                {
                    throw ce;
                }
            }
            catch (javax.naming.NameNotFoundException nnfe)
            {
            	Map<String,Object> newUserPrefs = new Hashtable<String, Object>();
            	newUserPrefs.put("_PROFILE_VERSION", "5.1");
            	newUserPrefs.put("user_cr_transitions", "true");
            	newUserPrefs.put("user_cr_modifications", "true");
            	newUserPrefs.put("user_cr_notes", "true");            	
            	
                return newUserPrefs;
            }
        }
        catch (javax.naming.NameNotFoundException nnfe)
        {
        	Map<String,Object> newUserPrefs = new Hashtable<String, Object>();
        	newUserPrefs.put("_PROFILE_VERSION", "5.1");
        	newUserPrefs.put("user_cr_transitions", "true");
        	newUserPrefs.put("user_cr_modifications", "true");
        	newUserPrefs.put("user_cr_notes", "true");            	
        	
            return newUserPrefs;
        }
        finally
        {
        	tdsClientLookup.releaseTDSDerivedContext(ctx);
        }
        ByteArrayInputStream bs = null;
        ObjectInputStream is = null;
        try{
	        byte[] serialData = (byte[]) pref.getAttrIdVal("javaSerializedData");
	        bs = new ByteArrayInputStream(serialData);
	        is = new ObjectInputStream(bs);
	        props = (Hashtable<String, Object>)is.readObject();
	    } catch (ClassNotFoundException cnfe) {
	        log.error(cnfe.getMessage());
	    } catch (IOException ioe) {
	        log.error(ioe.getMessage());
	    } finally{
	    	try {
	    		if (bs != null) { bs.close(); bs = null; }
	    		if (is != null) { is.close(); is = null; }
		    } catch(IOException ioe2){
		    		ioe2.printStackTrace();
		    }
	    }

        return props;
    }

    @SuppressWarnings("unchecked")
	public static List<String> getGroups(String groupCN, String returnedAttribute)
        throws SizeLimitExceededException, NamingException
    {
        List<TDSGroup> listOfTDSGro =  getTDSGroups(groupCN, returnedAttribute);
        List<String> vGroups = new ArrayList<String>();
        try
        {
             for (Iterator<TDSGroup> gro = listOfTDSGro.iterator(); gro.hasNext(); )
             {
                  TDSGroup tdsGroup = gro.next();
                  vGroups.add(tdsGroup.getAttrIdVal(returnedAttribute));
             }
             return vGroups;
        }
        catch (SizeLimitExceededException e)
        {
             throw e;
        }
        catch (NamingException ne)
        {
             log.error("Failed to retrieve the attribute " + returnedAttribute + " from groups");
             throw ne;
        }
    }

    public static void setUserPreferences(String userName, Map<String,Object> p)
        throws NamingException
    {
        TDSClient tdsClientLookup = null;
        LdapContext ctx = null;

        String location = "cn=" + userName + LOCATION_PREFERENCES;

        try
        {
            tdsClientLookup = TDSClient.getInstance();
            ctx = tdsClientLookup.getDerivedContext();
            try
            {
                ctx.unbind(location);
            }
            catch (CommunicationException ce)
            {
                log.error(ce.getMessage());
                log.info("Trying to re-connect to TDS");
                tdsClientLookup.releaseTDSDerivedContext(ctx);
                ctx = null;
                TDSService.reconnect();
                
                tdsClientLookup = TDSClient.getInstance();
                ctx = tdsClientLookup.getDerivedContext();
                if (tdsClientLookup.getTdsCtx() != null)
                {
                    ctx.unbind(location);
                }
            }
            catch (javax.naming.NameNotFoundException nnfe)
            {
                log.info("User: " +  userName + " cannot be found in the Ldap server");
            }
            try
            {
                ctx.bind(location, p);
            }
            catch (CommunicationException ce)
            {
                log.error(ce.getMessage());
                log.info("Trying to re-connect to TDS");
                tdsClientLookup.releaseTDSDerivedContext(ctx);
                ctx = null;
                TDSService.reconnect();
                
                tdsClientLookup = TDSClient.getInstance();
                ctx = tdsClientLookup.getDerivedContext();
                if (tdsClientLookup.getTdsCtx() != null)
                {
                    ctx.bind(location, p);
                }
            }
            catch (javax.naming.NameAlreadyBoundException nabe)
            {
                log.info("User: " +  userName + " already exists in the Ldap server");
            }
        }
        catch (NamingException ne)
        {
            log.info("Could not set user profile for user: " + userName);
            log.error(ne);
            throw ne;
        }
        finally
        {
        	tdsClientLookup.releaseTDSDerivedContext(ctx);
        }
    }

    public static boolean doesObjectExist(String searchString, String searchBase){
	   	boolean doesObjectExist = false;
	   	try {
	   		doesObjectExist = (getDn(searchBase, searchString,false) != null);
	   	} catch(DuplicateUserException due){
	   		log.error("Multiple object exists",due);
	   	}
	   	return doesObjectExist;
	  }

    /**
     * Looks up the DN of the object matching the search string.
     * @param bFirstOnly - if true the first match is returned; otherwise more than one match raises a DuplicateUserException
     */
    public static String getDn(String searchBase, String searchString, boolean bFirstOnly) throws DuplicateUserException{
	  	 int nCount = 0;
	  	 String objectDn = null;
	  	 NamingEnumeration enumer = null;
	  	 try{	  	
	  		 TDSClient tdsClient = null;
	  		 LdapContext ctx = null;
	  		 SearchControls sc = new SearchControls();
	  		 sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
	  		 sc.setReturningAttributes(new String[]{"dn"});
	  		 
	  		 try{
	  			 tdsClient = TDSClient.getInstance();
	  			 ctx = tdsClient.getDerivedContext();
	  			 enumer = ctx.search(searchBase, searchString, sc);
		  	} catch(CommunicationException ce){
				log.error(ce.getMessage());
				log.info("Trying to re-connect to TDS");
				tdsClient.releaseTDSDerivedContext(ctx);
				ctx = null;
				TDSService.reconnect();
				tdsClient = TDSClient.getInstance();
				ctx = tdsClient.getDerivedContext();
				if (tdsClient.getTdsCtx() != null) {
					enumer = ctx.search(searchBase, searchString, sc);
				}
		     } catch(javax.naming.NameNotFoundException nnfe ){
				log.info("Data cannot be found in the Ldap server");
				throw nnfe;
		    } catch (Exception e) {
				log.info("Data searching from Ldap server is failed");
				throw e;
		     } finally{
		    	 tdsClient.releaseTDSDerivedContext(ctx);
		     }
		  	 
			  while(enumer!=null && enumer.hasMore()) {
		 	     SearchResult result = (SearchResult) enumer.next();
		    	 objectDn = result.getName();
		    	 
		    	 if(!objectDn.toLowerCase().endsWith(searchBase.toLowerCase())) {
		    		 objectDn = objectDn + "," + searchBase;
		    	 }     
		         nCount++;
		         if(bFirstOnly){
		        	 break;
		         }
		         // check for multiples
		         if(nCount > 1){
			         // more than one, throw exception as unique results are expected...		        	 
		        	 log.info("More than one entry found with the search filter: " + searchString);
		        	 throw new DuplicateUserException("More than one entry found with the search filter.");
		         }
		      }
		  } catch(DuplicateUserException due){
			  // propogate exception up the chain
			  throw due;
		  } catch(javax.naming.NameNotFoundException nnfe ){
	  		 log.error("Object does not exist in the Ldap server.", nnfe);
		  } catch(Exception e){
	  		log.error("Failed to communicate with the Ldap server.", e);
		  } finally {
		 	closeNamingEnumeration(enumer);
		 }
		  return objectDn;
	 }
     
	/**
     * Create a synergyPersonExt entry for the new user
     * @param userName the unique Synergy Username of the user we're creating the synPersonExt object for
     * @throws NamingException if the Bind operation fails for some reason
     */     
	public static boolean createSynergyPersonExtEntry(String userName) throws NamingException{
		String dn = "cn=" + userName + "Ext" + LOCATION_PREFERENCES;
		Attributes objAttrs = new BasicAttributes(true);
		Attribute aObjectClassAttr = new BasicAttribute("objectclass");
		Attribute aCNAttr = new BasicAttribute("cn");
					
		aObjectClassAttr.add("synergyPersonExt");
		aCNAttr.add(userName+"Ext");
		objAttrs.put(aObjectClassAttr);
		objAttrs.put(aCNAttr);		
		
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;
		boolean bSuccess = false;
				
		try {
			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();				
			bSuccess = bindObject(ctx, dn, objAttrs);
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance(); // reconnect and try again
			ctx = tdsClientLookup.getDerivedContext();
			if(tdsClientLookup.getTdsCtx() != null){
				bSuccess = bindObject(ctx, dn, objAttrs);
			}
		} catch(NamingException ne){
			log.error("Failed to bind " + dn);
			log.error(ne.getMessage());
			throw ne;
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		return bSuccess;
	}
	
	private static boolean bindObject(LdapContext ctx,String dn, Attributes attrs)
		throws NamingException {
		boolean success = true;
		try {
			ctx.bind(dn, null, attrs);
		} catch(javax.naming.NameAlreadyBoundException nabe){
			log.error("Binding object already exists");
			success = false;
		}
		return success;
	}
	
	/**
	 * The purpose of this method is to change the attribute list of an object located in the LDAP Server
	 * The assumption here is that an LDAP filter will be passed in to locate the single object.  This
	 * may be the only LDAP function call you need to find and update ldap attributes in one swipe.
	 * 
	 * @param filter - filter used to find single LDAP object
	 * @param searchBase - base of the search for the object
	 * @param hAttrs - a Hashtable that will be iterated over considering the attribute name to be the hashKey, and the attribute value to be the hash value.
	 * @return boolean value specifying whether the attributes were set successfully.
	 * @throws TdsChangeException generated whenever an unexpected LDAP server error occurs
	 * 
	 */
	public static boolean setObjectAttribtes(String filter,String searchBase, Map<String,?> hAttrs) throws TdsChangeException{
		boolean bAttrsSet = false;
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;
		ModificationItem[] mods = new ModificationItem[hAttrs.size()];
		BasicAttribute newAttr = null;
		String key,value;
		int idx = 0;
		Enumeration<String> keys = null;
		
		keys = Collections.enumeration(hAttrs.keySet());
		while(keys.hasMoreElements()){ // extract hashtable attributes into modificationitems
			key = keys.nextElement();
			value = (String)hAttrs.get(key);
			newAttr = new BasicAttribute(key,value);
			mods[idx] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,newAttr);
			idx++;
		}
		
		try{
			String dn = getDn(searchBase, filter, true);
			if(dn == null){
				log.info("Unable to find object with filter '" + filter + "'.");
			} else {
				tdsClientLookup = TDSClient.getInstance();
				ctx = tdsClientLookup.getDerivedContext();
				ctx.modifyAttributes(dn, mods);
				bAttrsSet = true;
			}
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			
			// need to be granular with Duplicate User Exceptions...
			tdsClientLookup = TDSClient.getInstance();
			if(tdsClientLookup.getTdsCtx() != null){
				try{
					ctx = tdsClientLookup.getDerivedContext();
					String dn = getDn(searchBase, filter, true);
					if(dn == null){
						log.info("Unable to find object with filter '" + filter + "'.");
					} else {
						ctx.modifyAttributes(dn, mods);
						bAttrsSet = true;
					}
				} catch(DuplicateUserException due){
					log.info("Filter '" + filter + "' found more than one object, filter must be more specific.");
				} catch(NamingException ne){
					log.info("Filter '" + filter + "' did not find any results.");
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
				}
			}
		} catch(DuplicateUserException due){
			log.info("Filter '" + filter + "' found more than one object, filter must be more specific.");
		} catch(NameNotFoundException nnfe){
			log.info("Filter '" + filter + "' did not find any results.");
		} catch(AttributeModificationException ame){
			log.info("Returned object with filter '" + filter + "' cannot be modified in the Ldap server");
		} catch(Throwable t){
			log.error("Ldap server exception: " + t.getMessage());
			throw new TdsChangeException("Ldap server exception", t);
		} finally{
			if(tdsClientLookup != null) tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		
		return bAttrsSet;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Map<String,T> getObjectAttribtes(String filter,
			String searchBase, String[] returnedAtts) throws DuplicateUserException,
			NamingException, TdsChangeException {
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;
		Map<String, String> hAttrs = null;

		try {
			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();
			hAttrs = new HashMap<String, String>();
			Attributes attrs = null;

			String dn = getDn(searchBase, filter, true);
			if (dn != null) {
				attrs = ctx.getAttributes(dn, returnedAtts);
				if (attrs != null) {
					// Map the returned attributes
					for (String name : returnedAtts) {
						String value = getAttributeValue(name, attrs);
						if (value != null) {
							hAttrs.put(name, value);
						}
					}
				}
			}
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();

			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();
			if (tdsClientLookup.getTdsCtx() != null) {
				hAttrs = new HashMap<String, String>();
				Attributes attrs = null;

				String dn = getDn(searchBase, filter, true);
				if (dn != null) {
					attrs = ctx.getAttributes(dn, returnedAtts);
					if (attrs != null) {
						// Map the returned attributes
						for (String name : returnedAtts) {
							String value = getAttributeValue(name, attrs);
							if (value != null) {
								hAttrs.put(name, value);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			log.info("Failed to retreive information from the LDAP server: "
					+ t.getMessage());
			throw new TdsChangeException(
					"Failed to retreive information from the LDAP server.", t);
		} finally {
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}

		return (Map<String,T>) (Map<String,?>) hAttrs;
	}
	
	/**
	 * The method which will be used to get the specified attribute value from the passed in attributes.
	 * @param name - The name of the attribute you want the value with.
	 * @param attrs - The attributes collection.
	 * @return The attribute value as a string, otherwise null.
	 * @throws NamingException
	 */
	public static String getAttributeValue(String name,
			Attributes attrs) throws NamingException {
		Attribute attr = attrs.get(name); // Grab the attribute is possible
		String value = null;
		if (attr != null) {
			// Attribute Found
			value = (String) attr
					.getAll().next();
			if (value != null && value.length() == 0) { // If the attribute value
												// is set to empty then return
												// null
				value = null;
			}
		}
		return value;
	}
	
	/**
	 * Given a set of users, retrieves each of those users information from the LDAP server
	 * and replaces the matching entries of the email list with the users' email addresses.
	 * 
	 * @param userNames - List of strings of synergy users as defined by tdsSYNERGYUserName
	 * @param emails List of email addresses to be filled
	 * @throws NameNotFoundException
	 * @throws NamingException
	 * @throws TdsChangeException 
	 */
	public static List<String> getUserEmailAddresses(List<String> userNames, List<String> emails) throws NameNotFoundException, NamingException, TdsChangeException{
	
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;
		TDSNamingEnumeration tdsResults = null;
		StringBuilder searchFilterBuilder = null;
		String synUserAttribute = "tdsSYNERGYUserName";
		
		// initialize the filter builder
		searchFilterBuilder  = new StringBuilder();
		searchFilterBuilder.append("(|");
		// build the search string which will only return users with the
		// asked for attribute in usernameList List
		for (Iterator<String> it = userNames.iterator(); it.hasNext();){
			String name = it.next();
			searchFilterBuilder.append("(" + synUserAttribute + "=" + escapeFilterValue(name) + ")");
		}
		
		// close the search Filter String
		searchFilterBuilder.append(")");
		
		try{
			tdsClientLookup = TDSClient.getInstance();
			
			// fetch the context for our connection
			ctx = tdsClientLookup.getDerivedContext();
			String[] attributes = new String[] { synUserAttribute, "mail"};
			
			// do the actual lookup via the derived context
			tdsResults = tdsClientLookup.getTDSManager().tdssearch(
					ctx,
					searchFilterBuilder.toString(),
					attributes,
					(short) 0);
			
			int idx;
			
			String aName = null;
			String aMail = null;
			while (tdsResults.hasMore()) {
				TDSUser user = (TDSUser) tdsResults.next();
				aName = user.getAttrIdVal(synUserAttribute);
				aMail = user.getAttrIdVal("mail");
				// Only add email address if valid...
				if (aName != null && !"".equals(aName)
						&& aMail != null && !"".equals(aMail)) {

					// Replace User names with Emails
					idx = userNames.indexOf(aName);
					if (idx != -1) {
						emails.remove(idx);
						emails.add(idx, aMail);
					}
				}
			}
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			
			tdsClientLookup = TDSClient.getInstance();
			// fetch the context for our connection
			ctx = tdsClientLookup.getDerivedContext();
			if(tdsClientLookup.getTdsCtx() != null){
				String[] attributes = new String[] { synUserAttribute, "mail"};
				
				// do the actual lookup via the derived context
				tdsResults = tdsClientLookup.getTDSManager().tdssearch(
						ctx,
						searchFilterBuilder.toString(),
						attributes,
						(short) 0);
				
				int idx;
				
				String aName = null;
				String aMail = null;
				while (tdsResults.hasMore()) {
					TDSUser user = (TDSUser) tdsResults.next();
					aName = user.getAttrIdVal(synUserAttribute);
					aMail = user.getAttrIdVal("mail");
					// Only add email address if valid...
					if (aName != null && !"".equals(aName)
							&& aMail != null && !"".equals(aMail)) {

						// Replace User names with Emails
						idx = userNames.indexOf(aName);
						if (idx != -1) {
							emails.remove(idx);
							emails.add(idx, aMail);
						}
					}
				}
			}
		} catch(NameNotFoundException nnfe ){
			log.info("Data cannot be found in the Ldap server: " + nnfe.getMessage());
			throw nnfe;
		} catch (Throwable t) {
			log.info("Ldap server exception: " + t.getMessage());
			throw new TdsChangeException("Ldap server exception: ", t);
		
		} finally{
        	// Release tdsClient to the pool, reset tdsClient for future use
			tdsClientLookup.releaseTDSDerivedContext(ctx);
        	closeNamingEnumeration(tdsResults);
		}
		return emails;
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getTDSUsersGroups(String synergyUserName){
		TDSClient tdsClient = null;
		LdapContext ldapContext = null;
		TDSNamingEnumeration tdsResults = null;
		String searchUserAttribute = "tdsSYNERGYUserName";
		String filter = null;
		List<String> usersGroups = new ArrayList<String>();
		
		filter = searchUserAttribute + "=" + escapeFilterValue(synergyUserName);
		String[] attributes = new String[] { searchUserAttribute };
		Vector<TDSGroup> parentGroups = null;
		
		try{
			tdsClient = TDSClient.getInstance();
			TDSManager manager = tdsClient.getTDSManager();
			ldapContext = tdsClient.getDerivedContext();
			
			// do the actual lookup via the derived context
			tdsResults = tdsClient.getTDSManager().tdssearch(ldapContext, filter, attributes, (short) 0);
			
			if(tdsResults.hasMore()){
				TDSUser user = (TDSUser)tdsResults.next();
				parentGroups = manager.getAllParentGroupsOfUser(user, ldapContext);
				
				for(TDSGroup grp : parentGroups){
					usersGroups.add(grp.getAttrIdVal("cn"));
				}
			}
			
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClient.releaseTDSDerivedContext(ldapContext);
			ldapContext = null;
			TDSService.reconnect();
			try{
				tdsClient = TDSClient.getInstance();
				TDSManager manager = tdsClient.getTDSManager();
				ldapContext = tdsClient.getDerivedContext();
				
				if(tdsClient.getTdsCtx() != null){
					// do the actual lookup via the derived context
					tdsResults = tdsClient.getTDSManager().tdssearch(ldapContext, filter, attributes, (short) 0);
					
					if(tdsResults.hasMore()){
						TDSUser user = (TDSUser)tdsResults.next();
						parentGroups = manager.getAllParentGroupsOfUser(user, ldapContext);
						
						for(TDSGroup grp : parentGroups){
							usersGroups.add(grp.getAttrIdVal("cn"));
						}
					}
				}
			} catch (NamingException e) {
				log.info("Unable to get users groups: " + e.getMessage());
			} finally {
				closeNamingEnumeration(tdsResults);
				tdsClient.releaseTDSDerivedContext(ldapContext);
			}
		} catch (NamingException e) {
			log.info("Unable to get users groups: " + e.getMessage());
		} finally {
			closeNamingEnumeration(tdsResults);
			tdsClient.releaseTDSDerivedContext(ldapContext);
		}
		
		return usersGroups;
	}
	
	public static void closeNamingEnumeration(NamingEnumeration enumer)
	{
		try{
			if(enumer != null && enumer.hasMore()) enumer.close();
		} catch(NamingException ne){
			log.error(ne.getMessage());
		}
	}
	
	/**
	 * Creates the Torlavex Change version entry in the LDAP server.
	 * @return Whether the entry was successfully created or not.
	 */
	public static boolean createChangeVersionEntry(){
		boolean bSuccess = false;
		String versionDn = "cn=Version Number," + CHANGE_VERSION;
		
		Attributes objAttrs = new BasicAttributes(true);
		Attribute aObjectClassAttr = new BasicAttribute("objectclass");
		Attribute aCNAttr = new BasicAttribute("cn");
		Attribute aVersionAttr = new BasicAttribute("torlavexVersion");
		Attribute aCompatibleVersionAttr = new BasicAttribute("tlslibrarycompatibleversion");
		
		aObjectClassAttr.add("torlavexDirectoryVersion");
		aCNAttr.add("Version Number");
		aVersionAttr.add("1");
		aCompatibleVersionAttr.add("1");
		
		objAttrs.put(aObjectClassAttr);
		objAttrs.put(aCNAttr);
		objAttrs.put(aVersionAttr);
		objAttrs.put(aCompatibleVersionAttr);
		
		TDSClient tdsClientLookup = null;
		LdapContext ctx = null;

		try{
			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();
			bSuccess = bindObject(ctx, versionDn, objAttrs);
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance();
			if(tdsClientLookup.getTdsCtx() != null){
				try{
					ctx = tdsClientLookup.getDerivedContext();
					bSuccess = bindObject(ctx, versionDn, objAttrs);
				} catch(NamingException ne){
					log.error("Failed to bind Torlavex Change version entry" + versionDn);
					log.error(ne.getMessage());
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
				}
			}
		} catch(NamingException ne){
			log.error("Failed to bind Torlavex Change version entry" + versionDn);
			log.error(ne.getMessage());
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		
		return bSuccess;
	}

	public static void deleteAllPreferences(String userName)
	throws NamingException {
	    TDSClient tdsClientLookup = null;
	    LdapContext ctx = null;
	
	    String searchCN = "cn=" + userName + LOCATION_PREFERENCES;
		
		try{
			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();
			ctx.unbind(searchCN);
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			tdsClientLookup = TDSClient.getInstance();
			ctx = tdsClientLookup.getDerivedContext();
			if(tdsClientLookup.getTdsCtx() != null){
				try{
					ctx.unbind(searchCN);
				} catch(NamingException ne){
					log.error("Failed to delete the preferences for user :" + userName);
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
				}
			}
		} catch(javax.naming.NameNotFoundException nnfe ){
			log.info("User: " +  userName + " cannot be found in the Ldap server");
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
	}

	public static void deleteSharedAndSystemPreferences()
		throws NamingException {
	    deleteAllPreferences("_SHARED_PREFERENCES");
	    deleteAllPreferences("_SYSTEM_PREFERENCES" + "Ext");
	}

	/**
	 * Update the Torlavex Directory Version in LDAP to the given version.
	 * @throws Exception
	 */
	public static void updateChangeVersionInLdap(String version) throws Exception{
	    String search = "(objectClass=torlavexDirectoryVersion)";
	    Hashtable<String,String> hAttrs = new Hashtable<String, String>();
	    hAttrs.put("torlavexVersion", version);
	    if(!setObjectAttribtes(search,CHANGE_VERSION,hAttrs)) // attempt to set the attribute
	    	log.error("Failed to update the Torlavex Directory Version for Change.");
	}

	/**
	 * Checks to see if the user exists in the specified group name
	 * @param groupName
	 * @param synUserName
	 * @return
	 */
	public static boolean doesUserExistInGroup(String groupName,
	        String synUserName){
	    
	    if(doesGroupExist(groupName)){
		    List<String> usersGroups = getTDSUsersGroups(synUserName);
		    if(usersGroups.contains(groupName)){
		        return true;
		    }
		    
		}else{
	        log.info("The specified group name does not exist on the Ldap server.");
		}
	    return false;
	}
	
	/**
	 * Checks if the group name exist in the LDAP server
	 * @param groupName
	 * @return
	 */
	public static boolean doesGroupExist(String groupName){
	    TDSClient tdsClientLookup = null;
        TDSManager tdsm = null;
        LdapContext ctx = null;
        TDSNamingEnumeration tdsResults = null;
        boolean groupExist = false;
        
        try{
        	tdsClientLookup = TDSClient.getInstance();
            tdsm = tdsClientLookup.getTDSManager();
            ctx = tdsClientLookup.getDerivedContext();
            
            String searchString = "cn=" + groupName;
            
            tdsResults = tdsm.tdssearch(ctx, searchString, new String[] {"cn" },
					(short)1);
            
            if (tdsResults.hasMore()) {
				TDSGroup g = (TDSGroup)tdsResults.next();
				String value = g.getAttrIdVal("cn");
				if(value != null){
				    groupExist = true;
				}
			}
            
        } catch (CommunicationException ce) {
                        log.error(ce.getMessage());
                        log.info("Trying to re-connect to TDS");
                        tdsClientLookup.releaseTDSDerivedContext(ctx);
                        ctx = null;
                        TDSService.reconnect();
                        if(tdsClientLookup != null){
	                        try{
	                            tdsClientLookup = TDSClient.getInstance();
	                            tdsm = tdsClientLookup.getTDSManager();
	                            ctx = tdsClientLookup.getDerivedContext();
	                            
	                            String searchString = "cn=" + groupName;
	                            
	                            tdsResults = tdsm.tdssearch(ctx, searchString, new String[] {"cn" },
	            					(short)1);
	                            
	                            if (tdsResults.hasMore()) {
	            				    TDSGroup g = (TDSGroup)tdsResults.next();
	            				    String value = g.getAttrIdVal("cn");
	            				    if(value != null){
	            				        groupExist = true;
	            				    }
	            			    }
	                        }catch(NamingException e){
	                            log.info("Failed to retrieve the Group");
	                        }finally{
	                            tdsClientLookup.releaseTDSDerivedContext(ctx);
	                            closeNamingEnumeration(tdsResults);
	                        }
                        }
        }catch(NamingException ne){
            log.info("Failed to retrieve the Group.");
        } finally {
            tdsClientLookup.releaseTDSDerivedContext(ctx);
            closeNamingEnumeration(tdsResults);
        }
	    return groupExist;
	}
	
	public static void createUserMigrationFile(DatabaseUser[] users, String wsname)
        throws XMLStreamException
    {
	    FileOutputStream fstream = null;

	     // file to write to.
	    String filename = PTUtility.getWsfilesDir(wsname) + "tds_synergy_users.xml";
        try {
			 fstream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			log.error("Failure while writing '" + filename + "'.");
			throw new XMLStreamException(e);
		}

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter w = factory.createXMLStreamWriter(fstream, "UTF-8");
        try{
	        w.writeStartDocument("UTF-8", "1.0");
	        w.writeCharacters("\n");
	        w.writeStartElement("UserRecordSequence"); // <UserRecordSequence>
	        w.writeCharacters("\n");
	
	        for (DatabaseUser u : users)
	        {
	            String cn = u.getUserName();
	            w.writeCharacters("    ");
	            w.writeStartElement("UserRecord"); // <UserRecord>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("uid"); // <uid>
	            w.writeCharacters(cn);
	            w.writeEndElement(); // </uid>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("cn"); // <cn>
	            w.writeCharacters(cn + " " + cn);
	            w.writeEndElement(); // </cn>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("sn"); // <sn>
	            w.writeCharacters(cn);
	            w.writeEndElement(); // </sn>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("authPasswordInfo");
	            // Encryption Algorithm
	            w.writeCharacters("SHA");
	            w.writeEndElement(); // </authPasswordInfo>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("authPasswordValue");
	            w.writeCharacters(encryptPassword(u.getPassword()));
	            w.writeEndElement(); // </authPasswordValue>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("tdsPasswordResetFlag");
	            w.writeCharacters("TRUE");
	            w.writeEndElement(); // </tdsPasswordResetFlag>
	            w.writeCharacters("\n");
	            
	            if(u.getEmail() != null && u.getEmail().length() > 0){
		            w.writeCharacters("    \t");
		            w.writeStartElement("mail");
		            w.writeCharacters(u.getEmail());
		            w.writeEndElement(); // </mail>
		            w.writeCharacters("\n");
	            }
	            w.writeCharacters("    \t");
	            w.writeStartElement("givenName"); // <givenName>
	            w.writeCharacters(cn);
	            w.writeEndElement(); // </givenName>
	            w.writeCharacters("\n");

	            w.writeCharacters("    \t");
	            w.writeStartElement("tdsSYNERGYUserName"); // <tdsSYNERGYUserName>
	            w.writeCharacters(cn);
	            w.writeEndElement(); // </tdsSYNERGYUserName>
	            w.writeCharacters("\n");

	            w.writeCharacters("    ");
	            w.writeEndElement(); // </UserRecord>
	            w.writeCharacters("\n");
	        }
	
	        w.writeEndElement(); // </UserRecordSequence>
	        w.writeEndDocument();
	        w.flush();
        } finally{
        	if(w != null) w.close();
        	IOUtils.closeQuietly(fstream);
        }
    }
    
    private static String encryptPassword(String password){
		String digest = null;
        try 
        {
            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(password.getBytes("UTF-8"));
            digest = Base64.encodeBytes(sha.digest());
        }catch (NoSuchAlgorithmException e){
        	log.error(e.getMessage());
		} catch(UnsupportedEncodingException uee){
			log.error(uee.getMessage());
		}
		return digest; 
	}
	
    /**
     * This method will get the group members in the LDAP server of the specified group name, if the nested group option is true
     * then the nested groups of the group will be included in the return list as well.
     * @param groupName
     * @param includeNestedGroups
     * @return
     * @throws NamingException
     */
	@SuppressWarnings("unchecked")
	public static List<DisplayName> getGroupMembers(String groupName, boolean includeNestedGroups)throws NamingException{
		TDSClient tdsClientLookup = null;
		TDSManager tdsm = null;
		LdapContext ctx = null;
		List<DisplayName> usersGroup = new ArrayList<DisplayName>();
		Set<String> seenNames = new HashSet<String>();
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		
		try{
			tdsClientLookup = TDSClient.getInstance();
			tdsm = tdsClientLookup.getTDSManager();
			ctx = tdsClientLookup.getDerivedContext();
			TDSUser tmpuser = null;
			String userSyn = null;
			String displayName = null;
			
			List<TDSGroup> tdsGroup = getTDSGroups(groupName,"cn");
			Vector<TDSUser> users = null;
			Vector<TDSGroup> tNestedGroup = null;
			
			for(Iterator<TDSGroup> it = tdsGroup.iterator();it.hasNext();){
				TDSGroup tgroup = it.next();
				users = tdsm.getUsersOfGroup(ctx, tgroup);
				for(Iterator<TDSUser> it1 = users.iterator();it1.hasNext();){
					tmpuser = it1.next();
					userSyn = tmpuser.getAttrIdVal("tdsSYNERGYUserName");
					displayName = DisplayName.formatDisplayName(nameFormat,userSyn, tmpuser.getAttrIdVal("givenName"), tmpuser.getAttrIdVal("sn"));
					if(displayName != null && seenNames.add(displayName)){
						DisplayName dn = new DisplayName(displayName,userSyn);
						usersGroup.add(dn);
					}
				}
				//if the include nested groups is specified then we get the singlly nested groups from LDAP
				if(includeNestedGroups){
					tNestedGroup = tdsm.getNestedGroups(ctx, tgroup);
					for(Iterator<TDSGroup> it2 = tNestedGroup.iterator();it2.hasNext();){
						TDSGroup nestgroup = it2.next();
						String ngroupValue = nestgroup.getAttrIdVal("cn");
						DisplayName dn = new DisplayName(ngroupValue,ngroupValue); //Groups don't have "DisplayNames"
						usersGroup.add(dn);
					}				
				}
			}
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			if(tdsClientLookup != null){
				try {
					tdsClientLookup = TDSClient.getInstance();
					tdsm = tdsClientLookup.getTDSManager();
					ctx = tdsClientLookup.getDerivedContext();
					TDSUser tmpuser = null;
					String userSyn = null;
					String displayName = null;
					
					List<TDSGroup> tdsGroup = getTDSGroups(groupName,"cn");
					Vector<TDSUser> users = null;
					Vector<TDSGroup> tNestedGroup = null;
					
					for(Iterator<TDSGroup> it = tdsGroup.iterator();it.hasNext();){
						TDSGroup tgroup = it.next();
						users = tdsm.getUsersOfGroup(ctx, tgroup);
						for(Iterator<TDSUser> it1 = users.iterator();it1.hasNext();){
							tmpuser = it1.next();
							userSyn = tmpuser.getAttrIdVal("tdsSYNERGYUserName");
							displayName = DisplayName.formatDisplayName(nameFormat,userSyn, tmpuser.getAttrIdVal("givenName"), tmpuser.getAttrIdVal("sn"));
							if(displayName != null && seenNames.add(displayName)){
								DisplayName dn = new DisplayName(displayName,userSyn);
								usersGroup.add(dn);
							}
						}
						if(includeNestedGroups){
							tNestedGroup = tdsm.getNestedGroups(ctx,tgroup);
							for(Iterator<TDSGroup> it2 = tNestedGroup.iterator();it2.hasNext();){
								TDSGroup nestgroup = it2.next();
								String ngroupValue = nestgroup.getAttrIdVal("cn");
								DisplayName dn = new DisplayName(ngroupValue,ngroupValue);
								usersGroup.add(dn);
							}				
						}
					}
				} finally{
					tdsClientLookup.releaseTDSDerivedContext(ctx);
				}
			}
			else{
			    throw ce;
			}
		}finally{
		    tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		return usersGroup;
	}
	
	@SuppressWarnings("unchecked")
	public static List<TDSGroup> getTDSGroups(String groupName,String returnedAttribute)throws NamingException{
		TDSClient tdsClientLookup = null;
		TDSManager tdsm = null;
		LdapContext ctx = null;
		TDSNamingEnumeration tdsResults = null;
		List<TDSGroup> listOfGrp = new ArrayList<TDSGroup>();
		
		try{
			tdsClientLookup = TDSClient.getInstance();
			tdsm = tdsClientLookup.getTDSManager();
			ctx = tdsClientLookup.getDerivedContext();
			String searchString = "cn=" + groupName;
			tdsResults = tdsm.tdssearch(ctx, searchString, new String[] {returnedAttribute },(short)1);
			while (tdsResults.hasMore()) {
				TDSGroup g = (TDSGroup)tdsResults.next();
				listOfGrp.add(g);
			}
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			if(tdsClientLookup != null){
				try {
					tdsClientLookup = TDSClient.getInstance();
					tdsm = tdsClientLookup.getTDSManager();
					ctx = tdsClientLookup.getDerivedContext();
					String searchString = "cn=" + groupName;
					tdsResults = tdsm.tdssearch(ctx, searchString, new String[] {returnedAttribute },	(short)1);	
					
					while (tdsResults.hasMore()) {
						TDSGroup g = (TDSGroup)tdsResults.next();
						listOfGrp.add(g);
					}						
				} finally {
					tdsClientLookup.releaseTDSDerivedContext(ctx);	
					closeNamingEnumeration(tdsResults);
				}
			}else{
				throw ce;
			}
		} finally{
			tdsClientLookup.releaseTDSDerivedContext(ctx);	
			closeNamingEnumeration(tdsResults);
		}
		
		return listOfGrp;
	}
	
	public static boolean createAGroup(String groupName, String description) throws InvalidNameException,NamingException{
		if(groupName == null || "".equals(groupName))
			throw new InvalidNameException("Invalid group name");

		groupName = groupName.trim();
		validateCn(groupName);

		TDSClient tdsClientLookup = TDSClient.getInstance();
		LdapContext ldapContext = tdsClientLookup.getDerivedContext();
		
		String dn = "cn=" + groupName + "," + "ou=Groups,dc=torlavex,dc=com";
		Attributes objAttrs = new BasicAttributes(true);
		
		Attribute aObjectClassAttr = new BasicAttribute("objectclass");
		Attribute aCNAttr = new BasicAttribute("cn");
		Attribute aDescAttr = new BasicAttribute("description");
		aObjectClassAttr.add("top");
		aObjectClassAttr.add("groupOfUniqueNames");
		aObjectClassAttr.add("torlavexGroup");
		aCNAttr.add(groupName);
		aDescAttr.add(description);
		objAttrs.put(aObjectClassAttr);
		objAttrs.put(aCNAttr);
		objAttrs.put(aDescAttr);
		
		boolean bSuccess = false;

		try {
			bSuccess = bindObject(ldapContext, dn, objAttrs);
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ldapContext);
			ldapContext = null;
			TDSService.reconnect();
			try {
				tdsClientLookup = TDSClient.getInstance();
				ldapContext = tdsClientLookup.getDerivedContext();
				bSuccess = bindObject(ldapContext, dn, objAttrs);
			} catch (NamingException e) {
				log.error("Failed to create a group");
				throw e;
			}finally{
				tdsClientLookup.releaseTDSDerivedContext(ldapContext);
			}
		}catch (NamingException e) {
			log.error("Failed to create a group");
			throw e;
		}finally{
			tdsClientLookup.releaseTDSDerivedContext(ldapContext);
		}
		
		return bSuccess;
	}
	
	/*
	 * A simple validation check to confirm that the cn does not contains special characters
	 */
	private static boolean validateCn(String cn) throws InvalidNameException{
		// strip the characters that are special for LDAP 
		Matcher m = USER_NAME_PATTERN.matcher(cn); 
		String newCn = m.replaceAll(""); // throw the junk out!

		// If the stripped name is not equal to the original name 
		// then it contained special LDAP characters
		if (newCn.length() != cn.length()) {
			throw new InvalidNameException("Invalid character in name: " + cn);
		}
		return true;
	}
     
	public static boolean deleteAGroup(String groupName) throws InvalidNameException{
		if(groupName == null || "".equals(groupName))
			throw new InvalidNameException("Invalid group name");

		String trimmedName = groupName.trim();
		
		TDSClient tdsClientLookup = null;
		LdapContext ldapContext = null;
		String dn = null;
			
		try {
			tdsClientLookup = TDSClient.getInstance();
			ldapContext = tdsClientLookup.getDerivedContext();
		} catch (NamingException ne) {
			log.error("Failed to create a LDAP context", ne);
			return false;
		}

		dn = "cn=" + trimmedName + "," + "ou=Groups,dc=torlavex,dc=com";		
		boolean bSuccess = false;

		try {
			if(!TDSService.doesGroupExist(groupName)) throw new NameNotFoundException();
			ldapContext.unbind(dn); // Delete group operation
			bSuccess = true;
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClientLookup.releaseTDSDerivedContext(ldapContext);
			ldapContext = null;
			TDSService.reconnect();
			try {
				tdsClientLookup = TDSClient.getInstance();
				ldapContext = tdsClientLookup.getDerivedContext();
				if(!TDSService.doesGroupExist(groupName)) throw new NameNotFoundException();
				ldapContext.unbind(dn); // Delete group operation
				bSuccess = true;
			} catch (NamingException e) {
				log.error("Failed to create a group");
				return false;
			}finally {
				tdsClientLookup.releaseTDSDerivedContext(ldapContext);			
			} 
		} catch(NameNotFoundException e){
			log.info(groupName + " cannot be found in the Ldap server");
		} catch (NamingException ne) {
			log.error("Failed to delete the group :" + groupName);
		} finally {
			tdsClientLookup.releaseTDSDerivedContext(ldapContext);
		}   	
		
		return bSuccess;
	}
	
	@SuppressWarnings("unchecked")
	public static boolean addUserOrGroupToGroup(String groupName, String name){	
		boolean success = false;
		
		TDSClient tdsClient = null;
		LdapContext ctx = null;

		if (name == null || "".equals(name)
				|| groupName == null
				|| "".equals(groupName)) {
			return false;
		}

		String searchString = "cn=" + groupName;
		String groupDn = null;

		try {
			groupDn = getDn("ou=Groups,dc=torlavex,dc=com", searchString, false);
		} catch (DuplicateUserException e) {
			log.error("Multiple groups exists with the same name in LDAP server");
			return false;
		}

		if (groupDn == null) {
			log.info("Could not add user/group to group, group: " + groupName
					+ " does not exist.");
			return false;
		}

		String userORgroupToBeAddedDn = null;
		userORgroupToBeAddedDn = getDistinguishedName(name);

		if (userORgroupToBeAddedDn == null) {
			log.info("Could not add user/group to group, user/group: " + name
					+ " does not exist.");
			return false;
		}

		ModificationItem[] mods = null;
		try {
			tdsClient = TDSClient.getInstance();
			ctx = tdsClient.getDerivedContext();

			// now we will add the user or group specified to the passed in group
			mods = new ModificationItem[1];
			BasicAttribute attr = new BasicAttribute("uniquemember", userORgroupToBeAddedDn);
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, attr);

			ctx.modifyAttributes(groupDn, mods);
			success = true;
		} catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to TDS");
			tdsClient.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();

			if (tdsClient != null) {
				try {
					tdsClient = TDSClient.getInstance();
					ctx = tdsClient.getDerivedContext();
					ctx.modifyAttributes(groupDn, mods);
					success = true;
				} catch (NamingException e) {
					log.error(e);
				} finally {
					tdsClient.releaseTDSDerivedContext(ctx);
				}
			}
		} catch (NamingException e) {
			log.error(e);
		} finally {
			tdsClient.releaseTDSDerivedContext(ctx);
		}

		return success;
	}
	
	public static String getDistinguishedName(String synUserName){
		String synUserAttribute = "tdsSYNERGYUserName";
		String filter = synUserAttribute + "=" + escapeFilterValue(synUserName);
		String distinguishedName = null;
		List<String> dnList = null;
		try {
			dnList = TDSService.queryUserSingleAttribute(filter,"dn",false);
			if (dnList != null && dnList.size() > 0) {
				distinguishedName = dnList.get(0);
			}
		} catch (NamingException ne) {
			ne.printStackTrace();
		}

		// check to see if this could be a group
		if (distinguishedName == null) {
			try {
				distinguishedName = TDSService.getDn("ou=Groups,dc=torlavex,dc=com",
						"cn=" + escapeFilterValue(synUserName), false);
			} catch (DuplicateUserException e) {
				log.error("Multiple group exists with the same name in LDAP server");
			}
		}
		
		return distinguishedName;
	}

	public static String getLogonAttribute() throws NamingException{
		TDSClient tdsClient = null;
		LdapContext ctx = null;
		String attribute = null;
		try {
			tdsClient = TDSClient.getInstance();
			ctx = tdsClient.getDerivedContext();
			attribute = tdsClient.getTDSManager()
					.getUserLogonAttribute(ctx);
		} catch (TDSException e) {
			log.error(e.getMessage());
		} finally {
			if(tdsClient != null) tdsClient.releaseTDSDerivedContext(ctx);
		}
		return attribute;
	}
	
	public static String getSynergyUserName(String userName){
		String logonAttribute;
		String synergyName = null;
		try {
			logonAttribute = getLogonAttribute();
			if(logonAttribute == null || "".equals(logonAttribute))
				return null;

			List<String> users = TDSService.getMasterUserList(logonAttribute+"="+escapeFilterValue(userName),false);
			// only a single match identifies the user
			if(users.size() == 1){
				synergyName = users.get(0);	
			}
			
		} catch (NamingException e) {
			log.error("Failed to retrieve the synergy user name");
		}
		
		return synergyName;
	}
	
	public static ProfileBean createUserProfile(TDSUser user) throws NamingException{
		ProfileBean profile = new ProfileBean();
		String val = null;
		val = user.getAttrIdVal("givenName");
		profile.setGivenName((val != null ? val : ""));
		val = user.getAttrIdVal("sn");
		profile.setSn((val != null ? val : ""));
		val = user.getAttrIdVal("mail");
		profile.setMail((val != null ? val : ""));
		val = user.getAttrIdVal("tdsSYNERGYUserName");
		String nameFormat = PTUtility.getSystemData().getUserNameFormat();
		
		if(nameFormat.equals("userID"))
			profile.setDisplayName(val);
		else
			profile.setDisplayName(DisplayName.formatDisplayName(nameFormat,val, profile.getGivenName(), profile.getSn()));
		
		if(Boolean.getBoolean("lowerCaseUserNames") == true){
			profile.setUid(val.toLowerCase());
		}else{
			profile.setUid(val);
		}

		profile.setRolesByDatabase(ServiceLocator.cmPrivilegeProvider().getDatabaseToRolesForUser(val));
		
		return profile;
	}
	
	/**
	 * Creates a HashMap of profile attributes retrieved from the LDAP server when the user is logging in 
	 * 
	 * @param user
	 * 		User bean used retrive the information from LDAP about the loggedin user
	 * @return
	 * 		A Map object committed with the users information.
	 * @throws NamingException
	 */
	public static Map<String,String> getUserProfileMap(TDSUser user) 
					throws NamingException{
		Map<String,String> ret = new HashMap<String,String>();
		
		String val = null;
		Map<String,String> mappings = getProfileAttributeMappings();
		for(Iterator i = mappings.keySet().iterator(); i.hasNext();){
			String key = (String)i.next();
			val = user.getAttrIdVal(key);
			ret.put(mappings.get(key), val != null ? val : "");
		}
		
		return ret;
	}

	public static List<TDSUser> getLdapUsers(String filter,String[] retAtts,boolean groups) throws NamingException{
		List<TDSUser> ldapUsers = new ArrayList<TDSUser>();
		TDSClient tdsInstance = TDSClient.getInstance();
		LdapContext ldapContext = null;
		TDSNamingEnumeration tdsResults = null;
		
		try{
			ldapContext = tdsInstance.getDerivedContext();
			tdsResults = tdsInstance.getTDSManager().tdssearch(
					ldapContext,
					filter,
					retAtts,
					(short) 0);
			while(tdsResults.hasMore()){
				ldapUsers.add((TDSUser) tdsResults.next());
			}
		} catch(CommunicationException e){
			log.error(e.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsInstance.releaseTDSDerivedContext(ldapContext);
			ldapContext = null;
			TDSService.reconnect();
			
			try{
				ldapContext = tdsInstance.getDerivedContext();
				tdsResults = tdsInstance.getTDSManager().tdssearch(
						ldapContext,
						filter,
						retAtts,
						(short) 0);
				while(tdsResults.hasMore()){
					ldapUsers.add((TDSUser) tdsResults.next());
				}
			} catch(CommunicationException ce){
				log.error(ce.getMessage());		
				throw ce;
			}
		} finally{
			closeNamingEnumeration(tdsResults);
			tdsInstance.releaseTDSDerivedContext(ldapContext);
		}

		return ldapUsers;
	}
	
	public static List<TDSUser> getLdapUsers(String filter) throws NamingException{
		// fetch the list of attributes that define our user profile
		Map<String,String> mappings = getProfileAttributeMappings();
		Set<String> keySet = mappings.keySet();
		String[] retAtts = new String[keySet.size()]; // convert the mapping keySet into a string[] to use for the filter
		retAtts = keySet.toArray(retAtts);
		return getLdapUsers(filter,retAtts,false);
	}
	
	public static Map<String,Map<String,String>> getLdapUsersProfiles(String filter){
		Map<String,Map<String,String>> ldapUsersProfiles = new HashMap<String,Map<String,String>>();
		try {
			List<TDSUser> ldapUsers = getLdapUsers(filter);
			for(TDSUser u : ldapUsers){
				ldapUsersProfiles.put(u.getAttrIdVal("tdsSYNERGYUserName"), getUserProfileMap(u));
			}
		} catch (NamingException e) {
			log.error("Unable to get the profile information from LDAP. " + e.getMessage());
		}
		return ldapUsersProfiles;
	}
	
	public static List<TDSUser> getLdapGroupMembers(String groupName, boolean includeNestedGroup) throws NamingException{
		 
		List<TDSUser> groupMembers = new ArrayList<TDSUser>();
		// fetch the list of attributes that define our user profile
		Map<String,String> mappings = getProfileAttributeMappings();
		Set<String> keySet = mappings.keySet();
		TDSClient tdsClient = TDSClient.getInstance();
		TDSManager tdsm = tdsClient.getTDSManager();
		LdapContext ctx = null;
		TDSNamingEnumeration tdsResults = null;
		// List of Synergy Usernames used to search for the list of users with that name
		List<String> synUserNames = new ArrayList<String>();
		// Holds the single filter attributes the user/group should be filtered on based on the include nested attribute
		String logonAttribute = "tdsSYNERGYUserName";

		// Pull the configurable logonAttribute name in case we're fetching for Nested Groups
		try {
			ctx = tdsClient.getDerivedContext();

			List<TDSGroup> tdsGroup = getTDSGroups(groupName,"cn");
			// Get the Users Attribute
			if(includeNestedGroup){
				logonAttribute = tdsm.getUserLogonAttribute(ctx);
			}
			
			Vector<TDSUser> users = null;
			Vector<TDSGroup> tNestedGroup = null;
			String userSyn = null;
			TDSUser tmpuser = null;
			
			// Fetch the list of users in the designate group
			for(Iterator<TDSGroup> it = tdsGroup.iterator();it.hasNext();){
				TDSGroup tgroup = it.next();
				users = tdsm.getUsersOfGroup(ctx, tgroup);
				for(Iterator<TDSUser> it1 = users.iterator();it1.hasNext();){
					tmpuser = it1.next();
					userSyn = tmpuser.getAttrIdVal(logonAttribute);
					// Do not add users with null usernames
					if(userSyn != null && !synUserNames.contains(userSyn)){
						synUserNames.add(userSyn);
					}
				}
				//if the include nested groups is specified then we get the singlly nested groups from LDAP
				if(includeNestedGroup){
					tNestedGroup = tdsm.getNestedGroups(ctx, tgroup);
					for(Iterator<TDSGroup> it2 = tNestedGroup.iterator();it2.hasNext();){
						TDSGroup nestgroup = it2.next();
						String ngroupValue = nestgroup.getAttrIdVal("cn");
						synUserNames.add(ngroupValue);
					}				
				}
			}
			
			if (synUserNames.isEmpty()) {
				return groupMembers;
			}
			
			// There are a list of users to search for; construct the search filter
			String filter = buildFilterForSynergyUsers(synUserNames, logonAttribute);
			tdsResults = tdsClient.getTDSManager().tdssearch(ctx, filter, keySet.toArray(new String[keySet.size()]), (short) 0);
			while(tdsResults.hasMore()){
				groupMembers.add((TDSUser) tdsResults.next());
			}
		} catch (TDSException e) {
			log.error("Failed to get logon attribute", e);
		} catch(CommunicationException ce){
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();

   			try {
			   	ctx = tdsClient.getDerivedContext();

	   			List<TDSGroup> tdsGroup = getTDSGroups(groupName,"cn");
				// Get the Users Attribute
				if(includeNestedGroup){
					logonAttribute = tdsm.getUserLogonAttribute(ctx);
				}
	   			Vector<TDSUser> users = null;
	   			Vector<TDSGroup> tNestedGroup = null;
	   			String userSyn = null;
	   			TDSUser tmpuser = null;
	   			
	   			// Fetch the list of users in the designate group
	   			for(Iterator<TDSGroup> it = tdsGroup.iterator();it.hasNext();){
	   				TDSGroup tgroup = it.next();
		   			users = tdsm.getUsersOfGroup(ctx, tgroup);
		   			for(Iterator<TDSUser> it1 = users.iterator();it1.hasNext();){
		   				tmpuser = it1.next();
		   				userSyn = tmpuser.getAttrIdVal(logonAttribute);
		   				// Do not add users with null usernames
		   				if(userSyn != null && !synUserNames.contains(userSyn)){
		   					synUserNames.add(userSyn);
		   				}
		   			}
					//if the include nested groups is specified then we get the singlly nested groups from LDAP
		   			if(includeNestedGroup){
		   				tNestedGroup = tdsm.getNestedGroups(ctx, tgroup);
		   				for(Iterator<TDSGroup> it2 = tNestedGroup.iterator();it2.hasNext();){
		   					TDSGroup nestgroup = it2.next();
		   					String ngroupValue = nestgroup.getAttrIdVal("cn");
		   					synUserNames.add(ngroupValue);
		   				}				
		   			}
		   		}
		   		
		   		if (synUserNames.isEmpty()) {
		   			return groupMembers;
		   		}
		   		
		   		// There are a list of users to search for; construct the search filter
		   		String filter = buildFilterForSynergyUsers(synUserNames, logonAttribute);
		   		tdsResults = tdsClient.getTDSManager().tdssearch(ctx, filter, keySet.toArray(new String[keySet.size()]), (short) 0);
		   		while(tdsResults.hasMore()){
	   				groupMembers.add((TDSUser) tdsResults.next());
	   			}
			} catch (TDSException e) {
				log.error("Failed to get logon attribute", e);
			}
		} finally{
			closeNamingEnumeration(tdsResults);
			tdsClient.releaseTDSDerivedContext(ctx);
		}
		return groupMembers;
	}
	
	/**
	 * Convert the synergyUserName to the current logon attribute
	 * @param synergyName - the synergy Username
	 * @return the specified attribute 
	 * @throws NamingException 
	 */
	public static String getLogonName(String synergyName) throws NamingException{
		String synUserAttribute = "tdsSYNERGYUserName";
		String filter = synUserAttribute + "=" + escapeFilterValue(synergyName);
		String logonName = null;
		List<String> logonNames = null;
		String logonAttribute = TDSService.getLogonAttribute();
		// Handle the case where we don't have a logon attribute
		if(logonAttribute == null){
			logonAttribute = "";
		}
		
		logonNames = TDSService.queryUserSingleAttribute(filter,logonAttribute,false);
		if (logonNames != null && logonNames.size() > 0) {
			logonName = logonNames.get(0);
		}
		return logonName;
	}

	private static final String SHARED_PREFERENCES_LOCK = "_SHARED_PREFERENCES";
	private static final String SHARED_PREFERENCES_TIMESTAMP = "scSharedPreferencesTimeStamp";

	/**
	 * All values of the attribute as strings; empty when the attribute is absent.
	 */
	public static List<String> getAllAttributeValues(String name, Attributes attrs) throws NamingException {
		List<String> values = new ArrayList<String>();
		Attribute attr = attrs.get(name);
		if (attr != null) {
			NamingEnumeration<?> all = attr.getAll();
			while (all.hasMore()) {
				values.add((String) all.next());
			}
		}
		return values;
	}

	/**
	 * The profile of each user, keyed by the user's synergy user name.
	 */
	public static Map<String, Map<String, String>> getLdapUsersProfilesMap(List<TDSUser> users) throws NamingException {
		Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
		for (TDSUser u : users) {
			profiles.put(u.getAttrIdVal("tdsSYNERGYUserName"), getUserProfileMap(u));
		}
		return profiles;
	}

	/**
	 * The names of all users (and shared entries) that have preferences stored in the directory.
	 */
	public static List<String> getUserPreferencesUsers() throws NamingException {
		List<String> users = new ArrayList<String>();
		TDSClient tdsClientLookup = TDSClient.getInstance();
		LdapContext ctx = tdsClientLookup.getDerivedContext();
		NamingEnumeration<SearchResult> results = null;
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			sc.setReturningAttributes(new String[] { "cn" });
			results = ctx.search(SEARCH_PREFERENCES, "(javaClassName=*)", sc);
			while (results.hasMore()) {
				users.add(getAttributeValue("cn", results.next().getAttributes()));
			}
		} finally {
			closeNamingEnumeration(results);
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		return users;
	}

	/**
	 * Creates the directory entry of the lock that guards writes of the shared preferences.
	 */
	public static void initializeSharedPreferenceLock() {
		new LdapWriteLock(SHARED_PREFERENCES_LOCK).initializeLock();
	}

	/**
	 * When the shared preferences were last written (milliseconds as text), or null if never.
	 */
	public static String getSharedPreferencesTimeStamp() throws NamingException {
		try {
			Map<String, String> values = getObjectAttribtes(getSynergyPersonExtFilter(SHARED_PREFERENCES_LOCK),
					SEARCH_PREFERENCES, new String[] { SHARED_PREFERENCES_TIMESTAMP });
			return values.get(SHARED_PREFERENCES_TIMESTAMP);
		} catch (DuplicateUserException e) {
			throw namingException(e);
		} catch (TdsChangeException e) {
			throw namingException(e);
		}
	}

	public static void setSharedPreferencesTimeStamp(String timestamp) throws NamingException {
		try {
			if (!doesObjectExist(getSynergyPersonExtFilter(SHARED_PREFERENCES_LOCK), SEARCH_PREFERENCES)) {
				createSynergyPersonExtEntry(SHARED_PREFERENCES_LOCK);
			}
			Hashtable<String, String> attrs = new Hashtable<String, String>();
			attrs.put(SHARED_PREFERENCES_TIMESTAMP, timestamp);
			setObjectAttribtes(getSynergyPersonExtFilter(SHARED_PREFERENCES_LOCK), SEARCH_PREFERENCES, attrs);
		} catch (TdsChangeException e) {
			throw namingException(e);
		}
	}

	private static NamingException namingException(Exception cause) {
		NamingException e = new NamingException(cause.getMessage());
		e.setRootCause(cause);
		return e;
	}

	private static String getSynergyPersonExtFilter(String userName) {
		return "(cn=" + escapeFilterValue(userName) + "Ext)";
	}

	/**
	 * Adds the values to the single object the filter finds; an existing value gives AttributeInUseException.
	 */
	public static boolean addObjectAttributes(String filter, String searchBase, Map<String, Object> values)
			throws NamingException, DuplicateUserException {
		return modifyObjectAttributes(filter, searchBase, values, DirContext.ADD_ATTRIBUTE);
	}

	/**
	 * Removes the attributes from the single object the filter finds.
	 */
	public static boolean deleteObjectAttributes(String filter, String searchBase, String[] attributes)
			throws NamingException, DuplicateUserException {
		Map<String, Object> values = new HashMap<String, Object>();
		for (String name : attributes) {
			values.put(name, null);
		}
		return modifyObjectAttributes(filter, searchBase, values, DirContext.REMOVE_ATTRIBUTE);
	}

	private static boolean modifyObjectAttributes(String filter, String searchBase, Map<String, Object> values, int operation)
			throws NamingException, DuplicateUserException {
		String dn = getDn(searchBase, filter, true);
		if (dn == null) {
			return false;
		}
		ModificationItem[] mods = new ModificationItem[values.size()];
		int i = 0;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			BasicAttribute attr = e.getValue() == null ? new BasicAttribute(e.getKey()) : new BasicAttribute(e.getKey(), e.getValue());
			mods[i++] = new ModificationItem(operation, attr);
		}
		TDSClient tdsClientLookup = TDSClient.getInstance();
		LdapContext ctx = tdsClientLookup.getDerivedContext();
		try {
			ctx.modifyAttributes(dn, mods);
		} finally {
			tdsClientLookup.releaseTDSDerivedContext(ctx);
		}
		return true;
	}

	/**
	 * The user's name in the given display format, or null when the directory does not know the user.
	 */
	public static String getUserInformationForCache(String userName, String nameFormat) throws NamingException {
		return getUserListForCache("tdsSYNERGYUserName=" + escapeFilterValue(userName), nameFormat).get(userName);
	}

	/**
	 * Authenticates the user a single sign-on token names; any failure is a TdsAuthenticationException.
	 */
	public static TDSUser authenticateAppUser(String token) throws TdsAuthenticationException {
		try {
			TDSUser user = TdsSsoTokenUtils.validateSsoToken(token);
			if (user == null) {
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
			}
			return user;
		} catch (TdsAuthenticationException e) {
			throw e;
		} catch (Exception e) {
			throw new TdsAuthenticationException(e.getMessage(), e);
		}
	}
}
