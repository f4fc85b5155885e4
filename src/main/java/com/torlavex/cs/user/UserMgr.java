package com.torlavex.cs.user;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.audit.AuditUserDetail;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.servlet.PTAdminActions;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages user account and role information.
 */
public class UserMgr 
{
	static final Logger log = Logger.getLogger(UserMgr.class);  // logging
	
	// XML tags in the user data file
	private static final String TAG_LDAP_USERS = "LDAP_USERS";
	private static final String TAG_LDAP_USER = "LDAP_USER";
	
	private static final String TAG_UID = "UID";
	private static final String TAG_READ_SECURITY = "READ_SECURITY_VALUE";
	
	private static final String TAG_DB_USERS = "DB_USERS";
	private static final String TAG_DB_USER = "DB_USER";
	
	private static final String TAG_DB = "DB";
	private static final String TAG_ROLES = "ROLES";
	
	// names of the generated JS arrays
	private static final String ROLE_ASSIGNMENTS = "role_assignments";
	private static final String ROLE_LIST = "role_list";

	/** 
	 * Generates a set of Javascript instructions to create an array
	 * representing the CCM role list.
	 * 
	 * @param session CCM session provided by PT
	 * @return JS generated role list
	 */
	public String getCCMRoleListJS(String session, PTError error) 
	{
   // generate array of CCM user roles
   // e.g. the source is
   //    users_roles user1: op1 op2 op3;
   //    users_roles user2: op4 op5;
   //    users_roles builder: op6 op7;
   // so split each line on some delimiters and extract unique RHS elements

      StringBuilder strBld = new StringBuilder (PTUtility.Line_Separator);
      // role_list is declared before the try, so the client always gets a defined array, empty if
      // the lookup fails.
      strBld.append ("var " + ROLE_LIST + " = new Array();" + PTUtility.Line_Separator);
      
      try
      {
         PTAdminActions pta = new PTAdminActions();
         HashSet<String> hs = new HashSet<String>();
         Vector<String> v_usersroles = pta.getSystemList (session, "users_roles", PTUtility.Line_Separator, error);
         for (int i = 0, leni = v_usersroles.size(); i < leni; ++i)
         {
            String s_sys_output = v_usersroles.elementAt(i);
            String[] as_vals = PTUtility.parseValuesMultiDelim (s_sys_output, " \t\n\r\f=;");
            // Token 0 of each line is the user and is skipped. The set merges roles shared by
            // several users, e.g. op1 op2 for one user and op2 op3 for another give role_list op1,
            // op2, op3.
            for (int k = 1, lenk = as_vals.length; k < lenk; ++k)
            {
               hs.add (as_vals [k]);
            }
         }
         String[] roleNames = hs.toArray (new String [hs.size()]);
         // Sorting gives the client a fixed order, which a HashSet alone does not give.
         Arrays.sort (roleNames);
         for (int i = 0, leni = roleNames.length; i < leni; ++i)
         {
            strBld.append (ROLE_LIST + "[" + i + "] = unescape('" + PTUtility.escape16 (roleNames [i]) + "');" + PTUtility.Line_Separator);
         }
      }
      catch (Exception e)
      {
         log.info ("UserMgr: getCCMRoleList: " + e);
         error.setGeneralError ("Unable to get role list");
      }

	   return strBld.toString();
	} // getCCMRoleListJS
	
	/** 
	 * Generates a set of Javascript instructions to create an array
	 * representing the user role assignments from the specified database.
	 *  
	 * @param session CCM session provided by PT
	 * @return JS generated role assignment array
	 */
	public String getCCMRoleAssignments(String session, String database, PTError error) 
	{
      // begin JS snippet with a line separator
      StringBuilder strBld = new StringBuilder (PTUtility.Line_Separator);
      strBld.append ("var roleDatabase" + " = unescape('" + PTUtility.escape16 (database) + "');" + PTUtility.Line_Separator);

      // get the database's alias
      String dbAlias = PTUtility.getSystemData().getCcmDatabase (database).getAlias();
      strBld.append ("var roleDatabaseAlias = unescape('" + PTUtility.escape16 (dbAlias) + "');" + PTUtility.Line_Separator);
      
      try
      {
         // The exception handler only logs and sets the error, so whatever JS was built before a
         // failure is still returned, including the roleDatabase and roleDatabaseAlias
         // declarations.
         PTAdminActions pta = new PTAdminActions();
         Vector<String> v_usersroles = pta.getSystemList (session, "users_roles", PTUtility.Line_Separator, error);
         // Sorting whole lines orders the entries by their leading login token, so
         // role_assignments indices follow login order.
         Collections.sort (v_usersroles);
         // now produce role array: one object per user holding its user name and sorted roles
         strBld.append ("var " + ROLE_ASSIGNMENTS + " = new Array();" + PTUtility.Line_Separator);
         for (int i = 0, leni = v_usersroles.size(); i < leni; ++i)
         {
            String s_userrole = v_usersroles.elementAt(i);
            String[] as_vals = PTUtility.parseValuesMultiDelim (s_userrole, " \t\n\r\f=;");
            // Only the roles are sorted; index 0 stays the login. A line that yields no tokens
            // makes the range 1..0 invalid, which throws; the handler then sets the error and
            // returns the partial snippet.
            Arrays.sort(as_vals, 1, as_vals.length);
            // as_vals[0] = login (the prefix), as_vals[1..n] = role list
            strBld.append (ROLE_ASSIGNMENTS + "[" + i + "] = new Object();" + PTUtility.Line_Separator);
            strBld.append (ROLE_ASSIGNMENTS + "[" + i + "].user = unescape('" + PTUtility.escape16(as_vals[0]) + "');" + PTUtility.Line_Separator);
            strBld.append (ROLE_ASSIGNMENTS + "[" + i + "].roles = new Array();" + PTUtility.Line_Separator);
            for (int k=1; k < as_vals.length; k++)
            {
               strBld.append (ROLE_ASSIGNMENTS + "[" + i + "].roles[" + (k-1) + "] = unescape('" + PTUtility.escape16 (as_vals[k]) + "');" + PTUtility.Line_Separator);
            }
         }
      }
      catch (Exception e)
      {
         log.info ("UserMgr: getCCMRoleAssignments: " + e);
         error.setGeneralError ("Unable to get user role assignments");
      }

      return strBld.toString();
	} // getCCMRoleAssignments
 
	/** 
	 * Generates a set of Javascript instructions to create the list of
	 * users from the current user authentication service - the list is
	 * organized by user scope prefix
	 * from the 'transition' grouped list.
	 * 
	 * @return JS generated user list grouped by scope prefix
	 */
	public String transitionUserDataJS(String database)
	{
		StringBuilder strBld = new StringBuilder();
    Vector<String> sortedUserScopePrefixes = getSortedUserScopePrefixes();
    HashMap<String, Integer>userScopeCounts = new HashMap<String, Integer>(sortedUserScopePrefixes.size());

		// scope values for "all" and "other" users
		strBld.append ("var " + "user_all_value" + " = \"" + PTUtility.getSystemData().GetUserScopeAllValue()+"\";"+
           PTUtility.Line_Separator);   
		strBld.append ("var " + "user_other_value" + " = \"" + PTUtility.getSystemData().GetUserScopeOtherValue()+"\";"+
           PTUtility.Line_Separator);   

		strBld.append ("var cs_users = new Object();" + PTUtility.Line_Separator);   
    for(String aUserScopePrefix: sortedUserScopePrefixes)
    {
		  // Counter to keep track of number of users for a particular prefix
	    userScopeCounts.put(aUserScopePrefix, new Integer (0));
      // Inserting the Array for the user scope prefix in cs_users
	    strBld.append ("cs_users[" + StringUtils.valueToJSString(aUserScopePrefix) + "] = new Array();"+PTUtility.Line_Separator);
    }

    // read names from transition group
		List<String> userList = PTUtility.getSystemData().getTransitionUsers(database);
    // retrieve current database administrator - do NOT bother transition this user
    String currDbAdmin = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
    
    List<DisplayName> displayNameList = new ArrayList<DisplayName>();
		for (String userID : userList)
		{
			 // check we are not transitioning the current database administrator.
			 if (userID.equals(currDbAdmin)) {
				 continue;
			 }
			 if(!PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
		           
		         // get user display name
		        displayNameList.add (new DisplayName (LdapCacheService.getUserDisplayName(userID), userID));
			  } 
			  else 
			  {  // use user ids as names
				   displayNameList.add (new DisplayName (userID, userID));
			  }
		 }		
		// sort the list of user names
		Collections.sort (displayNameList);
		// process each user in the list and categorise according to scope prefix
		for (DisplayName aDisplayName : displayNameList)
		{
        String aScopePrefix = getUserScopePrefix(aDisplayName.getDisplayName(), sortedUserScopePrefixes);
        // The running count for this prefix is the next free index in its array, so each prefix's
        // array stays dense starting at 0.
        String entry = "cs_users["+StringUtils.valueToJSString(aScopePrefix)+"]"+"["+ userScopeCounts.get(aScopePrefix)+"]";        
        strBld.append(entry + " = { ");        
        strBld.append("uid: "+StringUtils.valueToJSString (aDisplayName.getName())+", "); 
        strBld.append("displayName: "+StringUtils.valueToJSString (aDisplayName.getDisplayName())+"};" +
               PTUtility.Line_Separator);

        Integer aNumber = userScopeCounts.get(aScopePrefix);
        userScopeCounts.put(aScopePrefix, new Integer(aNumber.intValue()+1));
		}
		return strBld.toString();
	}
  	
	/*
	 * Returns a copy of the scope prefixes in natural (ascending) order
	*/
	private Vector<String> getSortedUserScopePrefixes() 
	{
		// The configured vector is cloned so that sorting here does not reorder the shared
		// configuration.
		Vector<String> userScopePrefixes = (Vector<String>) PTUtility.getSystemData().GetUserScopePrefixes().clone();
		Collections.sort(userScopePrefixes);
		return userScopePrefixes;
	}

	/*
	 * Finds user's scope prefix
	 * 
	*/
	private String getUserScopePrefix(String userDisplayName, Vector<String> scopePrefixes) 
	{
		String uppCaseUserId = userDisplayName.toUpperCase();
		String scopePrefix = null;
		String allPrefix = PTUtility.getSystemData().GetUserScopeAllValue();
		String otherPrefix = PTUtility.getSystemData().GetUserScopeOtherValue();
		// take the last matching scope prefix, or the default scope prefix if none matches
		for(String aPrefix : scopePrefixes)
		{
			// The match is case-insensitive and uses the display name, not the uid. The prefixes
			// arrive in ascending order, so when both AB and ABC match, ABC comes later and wins.
			// The all and other values are never chosen by a match.
			if(uppCaseUserId.startsWith(aPrefix.toUpperCase()) && 
					!aPrefix.equals(allPrefix) && !aPrefix.equals(otherPrefix))
			{
				scopePrefix = aPrefix;
			}
		}	
		if(scopePrefix == null)
		{
			// The result must be a key of the caller's count map, so the other value has to be one
			// of the configured prefixes.
			scopePrefix = otherPrefix;
		}
		return scopePrefix;
	}

	private AuditUserDetail getNewAuditUserDetail(String userId) throws NamingException
	{
		AuditUserDetail auditUserDetail = new AuditUserDetail ();
		auditUserDetail.setUserId(userId);
 		auditUserDetail.setPreviousAttributes(new Hashtable<String, String>(LdapCacheService.getUserProfileFromTempCache(userId)));
		return auditUserDetail;
	}
	
	private void setDbPrivsToLogger (Map<String,Map<String,List<String>>> userListByDB, AuditLogger auditLogger) throws XmlException
	{
		try
		{
			for (String database:  userListByDB.keySet())
			{
				// There is one MODIFY entry per user: a user already listed gets this database's
				// privileges appended, and otherwise a new entry is created holding the user's
				// previous attributes.
				for (String userId: userListByDB.get(database).keySet())
				{
					boolean userFound = false;
					List<AuditUserDetail> auditUserDtlList = (List<AuditUserDetail>) auditLogger.getDetails().get (AuditConstants.ActionType.MODIFY);
				
					if(auditUserDtlList == null)
					{
						auditUserDtlList = new ArrayList <AuditUserDetail> ();
						auditLogger.getDetails().put(AuditConstants.ActionType.MODIFY, auditUserDtlList);
					}
					
					for (AuditUserDetail auditUserDetail: auditUserDtlList)
					{
 						if (auditUserDetail.getUserId().equals(userId))
						{
							auditUserDetail.addPrivilege (database, userListByDB.get(database).get(userId));
							userFound = true;
							break;
						}
					}
					
					if (!userFound)
					{
						AuditUserDetail auditUserDetail = getNewAuditUserDetail(userId);
						auditUserDetail.addPrivilege (database, userListByDB.get(database).get(userId));
						auditUserDtlList.add(auditUserDetail);
					}
				}
			}
		}
		catch (CommunicationException ce)
		{
			throw new XmlException (PTUtility.getSystemData().getResourceString("authServerUnavailable")); 
		}
		catch (NamingException ne)
		{
			log.fatal("setDbPrivsToLogger:" + ne);
			throw new XmlException (ne.getMessage());
		}
	}
	
	
	/** 
	 * Processes user data provided by the client browser and modifies
	 * user account and role assignments
	 * 
	 * @param fileName file holding the user data XML source.
	 * @param session PT valid session - we use the CCM session to check if
	 *                the current user has admin privs in the relevant databases.
	 * @throws XmlException thrown if the XML source is an unparseable format
	 */
	public void applyUserDataChanges (String fileName, String session) throws XmlException,CcmApiException
	{
		// setup
		Document userXML = XmlMgrBase.loadDocument(fileName);
		try
		{
			AuditLogger auditLogger = new AuditLogger ();
			boolean isAdminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();

			// The audit logger's details are only set up here, so every later audit access is
			// guarded by the same flag.
			if (isAdminAuditEnabled)
			{
				auditLogger.setUserId(new CcmApi().GetActiveUserInfo(session).getUser());
				auditLogger.setDate(new Date ());
				auditLogger.setOperation(AuditConstants.OperationType.USER);
				auditLogger.setDetails(new HashMap <AuditConstants.ActionType, List <AuditUserDetail>> ());
			}	

			Node userXMLRoot = userXML.getFirstChild();

			// users
			NodeList ldapUsers = XmlMgrBase.getChildElementsByTagName (
									XmlMgrBase.getElementByTagName (userXMLRoot, TAG_LDAP_USERS), 
									TAG_LDAP_USER);
			// LDAP profile changes are processed first, so setDbPrivsToLogger can add database
			// privileges to the MODIFY entry already made for the same user.
			if (ldapUsers.getLength() > 0)
			{
				processLdapUsers (ldapUsers, auditLogger);
				log.info ("Updated user profile information");
			}
      
			// users role assignments
			NodeList dbUsers = XmlMgrBase.getChildElementsByTagName (
									XmlMgrBase.getElementByTagName (userXMLRoot, TAG_DB_USERS), 
									TAG_DB_USER);
			HashMap<String, Map<String, List<String>>> userListByDB = null;
			
			if (dbUsers.getLength() > 0)
			{
				userListByDB = parseDBUsersXML(dbUsers);
				Map<String, Map<String, List<String>>> unmodifableUserListByDB = null; 
				if (isAdminAuditEnabled)
				{
					// The audit code gets a read-only view, so it cannot alter the map that drives
					// the role update.
					unmodifableUserListByDB = Collections.unmodifiableMap (userListByDB);
					setDbPrivsToLogger (unmodifableUserListByDB, auditLogger);
				}

				// update users role assignment
				CmRoleAssignments cmRoles = CmRoleAssignments.forLocalModifiableDatabases(session, userListByDB.keySet());
				// Previous privileges must be read from cmRoles before updateCMRoleAssignments
				// changes them, or the audit trail would record the new roles as the old ones.
				if (isAdminAuditEnabled)
				{
					List<AuditUserDetail> auditUserDtlList = (List<AuditUserDetail>) auditLogger.getDetails().get (AuditConstants.ActionType.MODIFY);
					
					if (auditUserDtlList != null)
					for (AuditUserDetail auditUserDetail: auditUserDtlList)
					{
						for (String database: unmodifableUserListByDB.keySet())
						{
							for (String userId: unmodifableUserListByDB.get(database).keySet())
							{
								if (auditUserDetail.getUserId().equals(userId)) {
									auditUserDetail.addPreviousPrivileges(database, cmRoles.getCMRolesForUser(userId, database));
								}
							}
						}
					}
				}
				
				cmRoles.updateCMRoleAssignments (userListByDB);
				cmRoles.save();
				log.info ("Updated user role assignments");
			}
			else
			{
				log.info ("User role assignments did not need updating");
			}
			// force reload of CM assignments
			if (userListByDB != null && userListByDB.size() > 0)
			for (String aDatabase : userListByDB.keySet())
			{
				for (String aModifiedUser : userListByDB.get(aDatabase).keySet())
				{
					UserInfo uinf =  PTUtility.getSessionTable().getUserTable().getActiveUserInfo(aModifiedUser, aDatabase, aDatabase);
					if (uinf != null)
					{
						uinf.updateCachedInformation();
					}
				}
			}
			
			if (isAdminAuditEnabled)
			{
				auditLogger.printAuditTrail();
			}
			
		} // try
		catch (NullPointerException npe) 
		{
			// Malformed xml 
			log.error("XML file is malformed to parse while updating user profile information");
			throw new XmlException (PTUtility.getSystemData().getResourceString("java0481"));
		}

		finally
		{
			userXML = null;
		}
	} // applyUserDataChanges
  
	private void processLdapUsers (NodeList ldapUsers, AuditLogger auditLogger) throws XmlException
	{
		boolean isAdminAuditEnabled = PTUtility.getSystemData().adminAuditEnabled();
		Map<AuditConstants.ActionType,List<AuditUserDetail>> auditUserDtlList = null;
		
		if (isAdminAuditEnabled)
		{
			auditUserDtlList = (Map<AuditConstants.ActionType,List<AuditUserDetail>>) auditLogger.getDetails();
		}
		
		try
		{
			for (int i = 0; i < ldapUsers.getLength(); i++)
			{
				Node ldapUserElement = ldapUsers.item(i);
				String modifiedUserID = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName (ldapUserElement, TAG_UID), true);
				String readSecurityValue = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName (ldapUserElement, TAG_READ_SECURITY), false);
				// An absent READ_SECURITY_VALUE becomes an empty string, so the attribute is
				// always written and an absent element clears the stored value.
				if (readSecurityValue == null)
				{
					readSecurityValue = "";
				}
				AuditUserDetail auditUserDetail = new AuditUserDetail ();
				
				if (isAdminAuditEnabled)
				{
					auditUserDetail.setUserId(modifiedUserID);
					// Previous attributes are captured before modifyUserProfile runs, so the audit
					// records the state before the change.
					Hashtable<String, String> previousAttributes = new Hashtable<String, String>(LdapCacheService.getUserProfileFromTempCache(modifiedUserID));
					
					String currFilter = (String) LdapCacheService.getUserPreferences(modifiedUserID, true, false).get("user_read_security_value");
					if(currFilter != null)
					{
						previousAttributes.put("user_read_security_value", currFilter);
					}
					else
					{
						// A missing current value is stored as an empty string, so the audit shows
						// a value before and after.
						previousAttributes.put("user_read_security_value", "");
					}
					auditUserDetail.setPreviousAttributes(previousAttributes);
				}
				
				// An audit entry is added only when the profile write succeeds. A failure is
				// logged and the loop moves on to the next user.
				if (modifyUserProfile(modifiedUserID, readSecurityValue))
				{
					if (isAdminAuditEnabled)
					{
						auditUserDetail.setUserId(modifiedUserID);
						auditUserDetail.addAttribute("user_read_security_value", readSecurityValue);
						auditUserDetail.setProfileModified(true);
						
						List<AuditUserDetail> auditUserDetails= auditUserDtlList.get(AuditConstants.ActionType.MODIFY);
						
						if (auditUserDetails == null)
						{
							auditUserDetails = new ArrayList<AuditUserDetail>();
							auditUserDtlList.put(AuditConstants.ActionType.MODIFY, auditUserDetails);
						}
						
						auditUserDetails.add(auditUserDetail);
					}
				}
				else
				{
					log.info("UserMgr: processLdapUsers: Failed to modify profile information for user '" + modifiedUserID + "'");
				}
			}
			// The user count cache is refreshed once, after all profiles have been processed.
			ServiceLocator.userCountCache().updateCache();
		}
		catch (NullPointerException npe) 
		{
			log.error("Malformed XML element: LDAP_USER");
			throw new XmlException (PTUtility.getSystemData().getResourceString("java0481"));
		}
		catch (Exception e)
		{
			log.error("Failed to modify LDAP User profile information");
			throw new XmlException (PTUtility.getSystemData().getResourceString("java0481"));
		}
	}
	
	private boolean modifyUserProfile(String userId, String securityLevel)
	{
		boolean hasDataToChange = false;
		Hashtable<String,String> NVPs = new Hashtable<String,String>();
		
		if (securityLevel != null)
		{
			NVPs.put("user_read_security_value", securityLevel);
			hasDataToChange = true;
		}
		
		PTError err = new PTError();
		UserPreferenceMgr.setUserLdapInfo (userId, NVPs, true, err);
		// update cached security level if it was changed and set ok
		if (hasDataToChange && !err.isFatalError())
		{
			PTUtility.getSessionTable().getUserTable().updateReadSecurityValue(userId, securityLevel);
		}
		// return true if no fatal error
		return !err.isFatalError();
	}
	
	private HashMap<String,Map<String,List<String>>> parseDBUsersXML (NodeList dbUsers) 
	{
		HashMap<String,Map<String,List<String>>> userListByDB = new HashMap<String,Map<String,List<String>>>();
		Map<String,List<String>> privList = null;
		
		for (int i = 0; i < dbUsers.getLength(); i++)
		{
			Node dbUser = dbUsers.item(i);
			String modifiedUserID = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(dbUser, TAG_UID), true);
			String modifiedDB = XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(dbUser, TAG_DB), false);
			// Roles are split on single spaces, e.g. DB db1, UID u1, ROLES developer build_mgr
			// give {db1: {u1: [developer, build_mgr]}}.
			ArrayList<String> privArr = StringUtils.split (XmlMgrBase.getElementValue(XmlMgrBase.getElementByTagName(dbUser, TAG_ROLES), false), " ");
			
			privList = userListByDB.get(modifiedDB);
			
			if (privList == null)
			{
				privList = new HashMap<String,List<String>>();
				userListByDB.put(modifiedDB, privList);
			}
			
			// A later DB_USER for the same user and database replaces the earlier role list.
			privList.put(modifiedUserID, privArr);
		}
		return userListByDB;
	}
 } // UserMgr
