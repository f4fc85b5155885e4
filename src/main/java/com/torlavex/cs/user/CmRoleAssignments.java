package com.torlavex.cs.user;

import com.torlavex.cm.internal.users.CommentEntry;
import com.torlavex.cm.internal.users.InvalidUserListener;
import com.torlavex.cm.internal.users.UserEntry;
import com.torlavex.cm.internal.users.UserListEntry;
import com.torlavex.cm.internal.users.UsersReader;
import com.torlavex.cm.internal.users.UsersWriter;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Responsible for maintaining role assignments for CM databases.
 *
 */
public class CmRoleAssignments
{
    static final Logger log = Logger.getLogger( CmRoleAssignments.class );
    public static final String DEVELOPER_ROLE = "developer";
    public static final String CCM_ADMIN_ROLE = "ccm_admin";

    /**
     * Only databases that were read successfully are keys; setCMRolesForUser never adds one.
     */
    private Map<String,Map<String,List<String>>> databasesToUsersAndRoles = new HashMap<String,Map<String,List<String>>>(); // database -> (user -> roles)

    private UserInfo userInfo;

    /*
     * Stores a list of the original entries, including comments,
     * of the role assignments on each database
     */
    private final Map<String, List<UserListEntry>> originalDatabasesToUserEntries;

    /**
     * Stores the given maps as they are, without copying, so changes made through this object also
     * show in the caller's maps. The raw cast lets the map of UserEntry lists serve as the
     * original entries used when saving.
     */
    CmRoleAssignments( UserInfo userInfo,
                       Map<String,Map<String,List<String>>> databasesToUsersAndRoles,
                       Map<String,List<UserEntry>> originalDatabasesToUserEntries )
    {
        this.userInfo = userInfo;
        this.databasesToUsersAndRoles = databasesToUsersAndRoles;
        this.originalDatabasesToUserEntries = (Map) originalDatabasesToUserEntries;
    }

    /**
     * Role lists are copied per user, so setting roles on the copy leaves the source unchanged.
     * The original entries are shared through an unmodifiable view of the source's map.
     */
    public CmRoleAssignments(CmRoleAssignments aCmRoleAssignments){
        this.userInfo = aCmRoleAssignments.userInfo == null ? null :
            new UserInfo(aCmRoleAssignments.userInfo.getRole(),aCmRoleAssignments.userInfo.getUser(),
            aCmRoleAssignments.userInfo.getDatabase(),aCmRoleAssignments.userInfo.getContextDatabase());
        for(String aDb : aCmRoleAssignments.databasesToUsersAndRoles.keySet()){
            Map<String,List<String>> lUsersAndRoles = aCmRoleAssignments.databasesToUsersAndRoles.get(aDb);
            Map<String,List<String>> lUsersAndRolesCopy = new HashMap<String, List<String>>(lUsersAndRoles.size());
            for(String lUser : lUsersAndRoles.keySet()){
                lUsersAndRolesCopy.put(lUser,new ArrayList<String>(lUsersAndRoles.get(lUser)));
            }
            this.databasesToUsersAndRoles.put(aDb,lUsersAndRolesCopy);
        }
        this.originalDatabasesToUserEntries = Collections.unmodifiableMap(aCmRoleAssignments.originalDatabasesToUserEntries);
    }

    public static CmRoleAssignments forLocalModifiableDatabases( String username,
                                                                 Collection cmDatabases )
            throws CcmApiException
    {
        // Passing false keeps only the databases where the user holds ccm_admin.
        return new CmRoleAssignments( username, cmDatabases, false );
    }

    public static CmRoleAssignments forLocalDatabases( String username,
                                                       Collection cmDatabases )
            throws CcmApiException
    {
        // Passing true keeps every reachable database regardless of the user's roles.
        return new CmRoleAssignments( username, cmDatabases, true );
    }

    public static CmRoleAssignments forSession(CmSession cmSession)
        throws CcmApiException {
        try {
            return new CmRoleAssignments( cmSession );
        } catch( IOException e ) {
            // A parse failure is rethrown as CcmApiException, the only checked exception callers
            // of this method handle.
            throw new CcmApiException( e.getMessage(), e, 5 ); 
        }
    }

    /**
     * Reads one database through an existing session. Unlike the username constructor, there is no
     * ccm_admin check, and a parse failure is thrown instead of skipping the database.
     */
    private CmRoleAssignments( CmSession cmSession )
            throws CcmApiException, IOException
    {
        final Map<String,List<UserListEntry>> entriesByDatabase = new HashMap<String,List<UserListEntry>>( 8 );

        final String usersAttribute = getCcmUsersData(cmSession);
        final String cmDatabase = cmSession.getDatabase();

        final List<UserListEntry> userListEntries =
                new UsersReader( new StringReader(usersAttribute), new InvalidUserLogger(cmDatabase) ).readEntries();

        final Map<String,List<String>> usersToRoles = new HashMap<String,List<String>>( 100 );
        // The visitor maps each user to its roles and ignores comments. The full entry list is
        // kept separately so comments can be written back on save.
        final UserListEntry.Visitor entryVisitor = new UsersToRolesMappingVisitor( usersToRoles );

        for( UserListEntry entry : userListEntries )
        {
            entry.acceptVisitor( entryVisitor );
        }

        databasesToUsersAndRoles.put(cmDatabase, usersToRoles );
        entriesByDatabase.put(cmDatabase, userListEntries );
        this.originalDatabasesToUserEntries = Collections.unmodifiableMap( entriesByDatabase );
    }

    /**
     *  
     * @return (Map with entries database name , Map (containing user and role mappings in that db))
     */
    public Map<String,Map<String,List<String>>> getDatabaseToUsersToRolesMappings(){
        // Returns a deep copy, so changes to it do not affect this object.
        Map<String,Map<String,List<String>>> lDbToUsersToRolesMap =
            new HashMap<String,Map<String,List<String>>>(databasesToUsersAndRoles.size());
        for(String aDbName : databasesToUsersAndRoles.keySet()){
            Map<String,List<String>> lUserAndRoles = databasesToUsersAndRoles.get(aDbName);
            Map<String,List<String>> lUserAndRolesCpy = new HashMap<String, List<String>>(lUserAndRoles.size());
            for(String lUserName : lUserAndRoles.keySet()){
                List<String> lUserRoles = lUserAndRoles.get(lUserName);
                lUserAndRolesCpy.put(lUserName,new ArrayList<String>(lUserRoles));
            }
            lDbToUsersToRolesMap.put(aDbName,lUserAndRolesCpy);
        }
        return lDbToUsersToRolesMap;
    }

    /**
     * To get the list of users who have that role
     * @param aRole
     * @return
     */
    public Set<String> getCmUsersWithRole(String aRole) {
        Set<String> lUsersWithRole = new HashSet<String>();
        for(Map<String,List<String>> lDBUsersAndRoles : databasesToUsersAndRoles.values()){
            for(Map.Entry<String,List<String>> lUserAndRolesEntry : lDBUsersAndRoles.entrySet())
            {
                String lUser=lUserAndRolesEntry.getKey();
                if((!lUsersWithRole.contains(lUser)) && lUserAndRolesEntry.getValue().contains(aRole)){
                    lUsersWithRole.add(lUser);
                }
            }
        }
        return lUsersWithRole;
    }

  /* To get the users who have the given role in every database.
   * @return
   */
    public Set<String> getCmUsersWithRoleInAllDatabases(String aRole) {
        // First collects every user of any database, then drops each user who lacks the role in
        // some database. With no databases the result is empty.
        Set<String> lUsers = new HashSet<String>();
        for(Map<String,List<String>> lDBUsersAndRoles : databasesToUsersAndRoles.values()){
            for(String lUser : lDBUsersAndRoles.keySet()){
                lUsers.add(lUser);
            }
        }

        for(Iterator<String> iterator = lUsers.iterator() ;iterator.hasNext();){
            String userName = iterator.next();
            boolean isUserHasRoleInDb = true;
            for(Map<String,List<String>> lDBUsersAndRoles : databasesToUsersAndRoles.values()){
                List<String> lUserRoles = lDBUsersAndRoles.get(userName);
                // A user missing from a database counts as lacking the role there.
                if(lUserRoles==null ? true : !(lUserRoles.contains(aRole))){
                    isUserHasRoleInDb=false;
                }
                if(!isUserHasRoleInDb){
                    iterator.remove();//Don't have the required role in  that db remove from the list.
                    break;
                }
            }
        }
        return lUsers;
    }

    /**
     * Creates a CmRoleAssignments object as a copy of the roles
     * on the specified database(s).
     *
     * @param username  the private CM username to access the local DBs
     * @param cmDatabases  list of databases
     * @param onlyGetLocalDbRoles  if true only roles assigned to local databases are retrieved,
     *                             otherwise only retrieve those a user can change
     * @throws CcmApiException
     */
    private CmRoleAssignments( String username,
                               Collection cmDatabases,
                               boolean onlyGetLocalDbRoles )
            throws CcmApiException
    {
        if( log.isDebugEnabled() )
            log.info( "Getting role assignment information from databases..." );

        PTError errObj = new PTError();
        ChangeApi cmAPI = new ChangeApi( errObj );
        try {
             // Failing to read the user information aborts construction. Failures on a single
             // database below only skip that database.
             userInfo = cmAPI.GetUserInfo( username );
        } catch(CcmApiException anException) {
             log.info("CmRoleAssignments: Failed to get UserInfo: " + anException);
             throw anException;
        }

        final Map<String,List<UserListEntry>> entriesByDatabase = new HashMap<String,List<UserListEntry>>( 8 );

        for( Iterator databaseIter = cmDatabases.iterator(); databaseIter.hasNext(); )
        {
            String cmDatabase = (String) databaseIter.next();

            // skip database(s) if null or cannot be connected to
            if( cmDatabase == null || cmAPI.isDatabaseDown( cmDatabase ) )
                continue;

            String sessionId;
            try
            {
                // An activation failure skips just this database.
                sessionId = cmAPI.activateUser( userInfo.getUser(), cmDatabase, null, userInfo.getRole() );
            }
            catch( CcmApiException exception )
            {
                log.info( "CmRoleAssignments: Could not start an active user on database '" + cmDatabase + "': " + exception );
                continue;
            }

            try
            {
                final String usersAttribute = getCcmUsersData( sessionId );

                final List<UserListEntry> userListEntries =
                        new UsersReader( new StringReader(usersAttribute), new InvalidUserLogger(cmDatabase) ).readEntries();

                final Map<String,List<String>> usersToRoles = new HashMap<String,List<String>>( 100 );
                final UserListEntry.Visitor entryVisitor = new UsersToRolesMappingVisitor( usersToRoles );

                for( UserListEntry entry : userListEntries )
                {
                    entry.acceptVisitor( entryVisitor );
                }

                // When onlyGetLocalDbRoles is false, a database is kept only if the user holds
                // ccm_admin there, according to the roles just read.
                if( !onlyGetLocalDbRoles && !isUserCcmAdmin( userInfo.getUser(), usersToRoles ) )
                {
                    log.info( "'" + userInfo.getUser() + "' cannot set privileges for database '" + cmDatabase + "'" );
                    // Skipped databases go into neither map, so save never writes to them.
                    continue;
                }

                databasesToUsersAndRoles.put(cmDatabase, usersToRoles );
                entriesByDatabase.put(cmDatabase, userListEntries );

                if( log.isDebugEnabled() )
                    log.debug( "Finished with database '" + cmDatabase + "'" );
            }
            catch( Exception exception )
            {
                // Any other failure is logged and the database left out. The result can therefore
                // hold fewer databases than requested, or none.
                log.warn( "Failed to get user role assignments from '" +
                        cmDatabase + "'. " +
                        exception.getMessage() + "." );
            }
        }

        this.originalDatabasesToUserEntries = Collections.unmodifiableMap( entriesByDatabase );

        if( log.isDebugEnabled() )
            log.info( "Done getting role assignment information from databases" );
    }

    /**
     * Returns a list of the databases which this objects stores
     * role assignments for.
     */
    public List<String> getDatabases()
    {
        return new ArrayList<String>( databasesToUsersAndRoles.keySet() );
    }

    /**
     * Determines if a particular user is a ccm_admin.
     *
     * @param username  the Torlavex Synergy private username
     * @param usersToRoles  Map of usernames to roles
     * @return true if the user is a ccm_admin, false otherwise
     */
    private static boolean isUserCcmAdmin( String username, Map usersToRoles )
    {
        // No roles recorded for the user means the user is not an admin.
        final List rolesForUser = (List) usersToRoles.get( username );

        if( null == rolesForUser )
            return false;

        return rolesForUser.contains( "ccm_admin" );
    }

    private static class InvalidUserLogger implements InvalidUserListener
    {
        private final String database;

        public InvalidUserLogger(final String database) {
            this.database=database;
        }
        public void invalidUserSkipped( final String user )
        {
            log.info("Invalid user entry in database '"+database+"': "+user+".");
        }
    }

    private static class UsersToRolesMappingVisitor implements UserListEntry.Visitor
    {
        private final Map usersToRoles;

        public UsersToRolesMappingVisitor( final Map usersToRoles ) 
        {
            this.usersToRoles = usersToRoles;
        }

        public void visitUser( final UserEntry entry )
        {
            // A later entry for the same username replaces the earlier one in the map.
            usersToRoles.put( entry.getUsername(), entry.getRoles() );
        }

        public void visitComment( final CommentEntry commentLine )
        {
        }
    }

    /**
     * Returns a list of the CM roles for a given user.
     *
     * @param username  the Torlavex Synergy private username
     * @param dbId  the database identifier
     * @return List of roles the user is assigned, if no roles return an empty list (never returns null)
     */
    public List<String> getCMRolesForUser( String username,
                                           String dbId )
    {

        Map usersToRoles = databasesToUsersAndRoles.get( dbId );

        if( usersToRoles != null )
        {
            List roles = (List) usersToRoles.get( username );

            // When roles exist, the stored list itself is returned, not a copy.
            if( roles != null )
                return roles;
        }

        // A new list is returned each time, so adding to it has no effect here.
        return new ArrayList<String>(); // return an empty array
    }

    /**
     * Returns a list of CM roles for a given user which are assigned across
     * all databases within this object have changes made to.
     * @param username  the Torlavex Synergy private username
     * @return a list of String objects (never returns null)
     */
    public List<String> getCMRolesForUser( String username )
    {
        Set                  databases = databasesToUsersAndRoles.keySet();
        List<String>         roles = new ArrayList<String>();
        List                 dbRoles;

        // Roles are collected in order of first appearance. The database order comes from the
        // HashMap and is not fixed.
        for(String database : (Set<String>)databases )
        {
            Map usersToRoles = databasesToUsersAndRoles.get( database );

            if( usersToRoles != null && usersToRoles.containsKey( username ) ) {
                dbRoles = (List) usersToRoles.get( username );
                /* check if we found a role that we haven't added
                   before -- this way the role list only contains
                   unique roles */
                for( Iterator<String> iter = dbRoles.iterator(); iter.hasNext(); ) {
                    String dbRole = iter.next();
                    if( ! roles.contains( dbRole ) ) {
                        roles.add( dbRole );
                    }
                }
            }
        }

        return roles;
    }

    /**
     * Sets a CM roles assignment for a given single user.
     *
     * @param username  the Torlavex Synergy private username
     * @param dbId  the database identifier
     * @param roles  list of roles to assign the given user
     */
    public void setCMRolesForUser( String username,
                                   String dbId,
                                   List roles )
    {
        // Runs before the null checks and always yields a new list, so the list stored below is
        // never the caller's object.
        if( roles != null )
            roles = forceDeveloperRoleToFront( roles );

        if( username == null || dbId == null )
            return;

        // do not add new mapping for database if it is not already in the set
        final HashMap<String,List<String>> usersToRoles =
                (HashMap<String,List<String>>) databasesToUsersAndRoles.get( dbId );
        // The cast above requires the inner maps to be HashMaps, which the reading and copying
        // constructors create. A database that was not loaded is never added here, so no save can
        // reach it.
        if (null==usersToRoles) {
            log.info("Warning: Changes to the role assignments for user '"+username+
                    "' were ignored because database '"+dbId+"' is not available");
            return;
        }

        // A null or empty role list removes the user, and buildUsersAttribute then leaves that
        // user's entry out of the saved attribute.
        if( roles == null || roles.size() == 0 )
            usersToRoles.remove( username );
        else
            usersToRoles.put( username, roles );
    }

    /**
     * Returns a list of usernames for the provided database that
     * <b>might</b> have role assignments on the database.
     * Returns an   {@link Collections#EMPTY_LIST}  if there are no role assignments for a database.
     */
    public List<String> getUsernamesForDatabase( String database )
    {
        final Map usersToRoles = databasesToUsersAndRoles.get( database );
        if (null==usersToRoles) {
            // The empty list returned here is immutable.
            return Collections.emptyList(); // return as empty list
        }
        return new ArrayList<String>( usersToRoles.keySet() );
    }

    /**
     * Returns the complete set of usernames in all of the databases that this object maintains role assignments for.
     */
    public Set<String> getAllUsernames()
    {
        final Set<String> usernames = new HashSet<String>();
        for(Map usersToRoles : databasesToUsersAndRoles.values() )
            usernames.addAll( usersToRoles.keySet() );
        return usernames;
    }

    /**
     * Updates the role assignments of the CMRoleAssignments object.
     * The hashtable should have the form:
     *
     *  HashMap( String database_instance => HashMap( String user => ArrayList roles ) )
     *
     * The key is the database_instance to change.
     * The value of every database_instance key is another HashMap with username => role ArrayList.
     *
     * Note: If the role list is null or empty the user is removed from the database
     * @param rolesInfo    mapping as described above
     */
    public void updateCMRoleAssignments(HashMap rolesInfo)
    {
        // Each user goes through setCMRolesForUser, so unknown databases are ignored and empty
        // role lists remove the user. The values must be HashMaps of ArrayLists, or the casts
        // fail.
        for(String instance : (Set<String>)rolesInfo.keySet() )
        {
            final HashMap users = (HashMap) rolesInfo.get( instance );
            for(String userName : (Set<String>)users.keySet() ) {
                setCMRolesForUser( userName, instance, (ArrayList) users.get( userName ) );
            }
        }
    }

    public void sessionSave(CmSession cmSession)
    {
        PTError e = new PTError();
        ChangeApi cmAPI = new ChangeApi( e );
        try {
            final String database = cmSession.getDatabase();
            // If the session's database was not loaded into this object, this throws, and the
            // failure is only logged.
            final String replacedUsersAttribute = buildUsersAttribute( database );
            FormData fd = new FormData();
            FormAttribute fa = ChangeApi.generic( "users_roles", replacedUsersAttribute );

            fd.addAttribute( fa );

            // A fatal error flag counts as failure even when the call reports success.
            if( !cmAPI.ccmSetSystemInfo( cmSession, fd ) || e.isFatalError() ) {
                throw new Exception( "ChangeApi.ccmSetSystemInfo() failed" );
            }
            
            // Perform on demand update
            CmPrivilegeProvider cmPP = ServiceLocator.cmPrivilegeProvider();
            // The privilege update runs only after a successful write.
            if(cmPP != null)
            	cmPP.performOnDemandUpdate();
            
        } catch( Exception anException ) {
            log.info("CmRoleAssignments: save(): Failed to set user role assignments on database '"+
                    cmSession.getDatabase()+"': " + anException.getMessage(),
                    anException);
        }
    }

    /**
     * Saves the new role assignments in each database that
     * this object maintains role assignments for.
     *
     * Note: The user must have the ccm_admin role on a database
     *       for the role assignments to be saved there.
     */
    public void save()
    {
        // Each database is handled on its own. A failure is logged and the loop moves on, so some
        // databases may be saved while others are not.
        PTError errObj = new PTError();
        ChangeApi cmAPI = new ChangeApi( errObj );

        /* Loop over each database and try to set the ccm_users attribute.
         */
        for(String database : databasesToUsersAndRoles.keySet() )
        {
            // skip database(s) if null or cannot be connected to
            if( database == null || cmAPI.isDatabaseDown( database ) )
                continue;

            // check if username has admin rights for database
            if( ! cmAPI.ccmUserHasRole( userInfo, database, "ccm_admin" ) )
            {
                // if a fatal DB connection error happened in the ChangeApi layer
                // then log some messages
                if( errObj.isFatalError() ) {
                    log.info( errObj.getMessage() );
                }
                log.info( "CmRoleAssignments: '" + userInfo.getUser() +
                    "' cannot access the database '" + database + "'" );
                log.info( "Role assignments could NOT be saved on '" + database + "'" );
            }
            else
            {
                String sessionId;

                // activate the user in the context of the database
                try
                {
                    sessionId =
                        cmAPI.activateUser( userInfo.getUser(),
                                            database,
                                            null,
                                            userInfo.getRole() );
                } catch( CcmApiException exception )
                {
                    log.error( "Could not start an active user on database '" + database + "': " + exception.getMessage() );
                    log.error( "Role assignments could not be saved on '" + database + "'" ); 
                    continue;
                }

                try
                {
                    // make sure the session is still okay
                    try
                    {
                        // Checked before building the attribute; a bad session skips this
                        // database.
                        PTUtility.getSessionTable().SessionCheck( sessionId );
                    }
                    catch( CcmApiException exception )
                    {
                        log.info( "CmRoleAssignments: Save: Session Error: " + exception.getMessage() );
                        continue;
                    }

                    final String usersAttribute = buildUsersAttribute( database );
                    // Writes the users_roles attribute and re-initializes the database. The
                    // transition users are then set from the same stored usernames.
                    setCcmUsersData( usersAttribute, sessionId, database );
                    // Inform the system of the new users in this transition database
                    PTUtility.getSystemData().setTransitionUsers(database, getUsernamesForDatabase( database ));
                } catch( Exception e )
                {
                    log.info("CmRoleAssignments: save(): Failed to set user role assignments on database '"+
                            database+"': " + e.getMessage(),
                            e);
                }
            }
        }
        
        // Runs once after the loop, whether or not any database was saved, since setCcmUsersData
        // leaves the privilege update to its callers.
        CmPrivilegeProvider cmPP = ServiceLocator.cmPrivilegeProvider();
        cmPP.performOnDemandUpdate();
    }

    /**
     * Returns a copy with the first "developer" moved to the front and the other roles kept in
     * their order. For example, [a, developer, b] becomes [developer, a, b]. Without "developer"
     * the copy is unchanged, and the given list is never modified.
     */
    private List forceDeveloperRoleToFront(final List roles) {
        List result = new ArrayList<String>(roles);
        boolean removed = result.remove(DEVELOPER_ROLE);
        if (removed) result.add(0,DEVELOPER_ROLE);
        return result;
    }

    /**
     * Rebuilds the attribute text for one database from its original entries, so comments and the
     * original order of users survive a save. Users who are still mapped keep their place. Users
     * who are no longer mapped are dropped. Users missing from the original entries are appended.
     * The database must be present in both maps; otherwise the copy or the loop fails with a
     * NullPointerException.
     */
    private String buildUsersAttribute(final String database) throws IOException {
        // Works on a copy of the inner map, because users are removed from it as they are written.
        // The stored assignments stay untouched.
        final Map<String, List<String>> modifiedUsersToRoles = new HashMap<String,List<String>>(databasesToUsersAndRoles.get(database));
        final List<UserListEntry> originalEntries = originalDatabasesToUserEntries.get(database);
        final List<UserListEntry> newEntries = new ArrayList<UserListEntry>(modifiedUsersToRoles.size());

        UserListEntry.Visitor o = new UserListEntry.Visitor() {
            public void visitUser( final UserEntry userEntry) {
                final String username = userEntry.getUsername();
                final List<String> roles = modifiedUsersToRoles.get(username);
                if(null!=roles) {
                    newEntries.add(new UserEntry(username,forceDeveloperRoleToFront(roles)));
                    // After this removal, a second original entry with the same username is
                    // dropped. Whatever is left in the map at the end is only the users to append.
                    modifiedUsersToRoles.remove(username);
                }
            }

            public void visitComment( final CommentEntry commentEntry) {
                newEntries.add(commentEntry);
            }
        };

        for( UserListEntry uentry : originalEntries ) {
            uentry.acceptVisitor( o );
        }

        // Add users that were not initially defined in the ccm_users attribute
        for(String username : modifiedUsersToRoles.keySet())
        {
            // These users come after all original entries, in HashMap iteration order, and their
            // role lists are written as stored.
            final List<String> roles = modifiedUsersToRoles.get(username);
            newEntries.add(new UserEntry(username, roles));
        }

        final StringWriter uw = new StringWriter();
        new UsersWriter(uw).writeEntries(newEntries);
        return uw.toString();
    }

// Static Methods

    public static ArrayList getCMRoles( String sessionId )
            throws CcmApiException
    {
        return getCMRoles( (Object) sessionId );
    }

    public static ArrayList getCMRoles( CmSession ccmSession)
            throws CcmApiException
    {
        return getCMRoles( (Object) ccmSession );
    }

    /**
     * Returns every role used by any user in the database, without duplicates and sorted
     * case-insensitively. If the text cannot be parsed, the error is logged and an empty list is
     * returned.
     */
    private static ArrayList getCMRoles( Object databaseSessionIdentifier )
            throws CcmApiException
    {
        final StringReader customData = new StringReader( getCcmUsersData( databaseSessionIdentifier ) );
        final List<UserListEntry> entries;
        try
        {
            entries = new UsersReader( customData ).readEntries();
        }
        catch( IOException e )
        {
            log.error( e );
            return new ArrayList(); // cannot parse system property, return empty list
        }

        final HashSet<String> uniqueRoleSet = new HashSet<String>(16);
        UserListEntry.Visitor visitor = new UserListEntry.Visitor() {
            public void visitUser( UserEntry userEntry) {
               uniqueRoleSet.addAll(userEntry.getRoles());
            }

            public void visitComment( final CommentEntry entry ) {
            }
        };

        for( UserListEntry entry : entries )
        {
            entry.acceptVisitor( visitor );
        }

        ArrayList<String> sortedRoles = new ArrayList<String>(uniqueRoleSet);
        Collections.sort(sortedRoles,String.CASE_INSENSITIVE_ORDER);
        return sortedRoles;
    }

    private static String getCcmUsersData( String sessionId )
            throws CcmApiException
    {
        return getCcmUsersData( (Object) sessionId );
    }

    /**
     * Returns the raw string for the <tt>raw_users</tt> system attribute.
     * @param ccmSession either a Torlavex Synergy sessionId (String) or a CmSession.
     * @return raw data of the raw_users system attribute
     */
    private static String getCcmUsersData( Object ccmSession )
            throws CcmApiException
    {
        PTError          e         = new PTError();
        ChangeApi        cmAPI     = new ChangeApi( e );
        FormData         fd        = new FormData();
        FormAttribute    fa        = new FormAttribute( "raw_users", false );
        String           resultStr = "";

        try {
            fd.addAttribute( fa );

            // The argument must be a String session id or a CmSession. Any other type fails the
            // cast and is wrapped in a CcmApiException.
            if( ccmSession instanceof String )
            {
                // A String session id is validated before use.
                PTUtility.getSessionTable().SessionCheck( (String) ccmSession );
                // Only a failed call together with a fatal error aborts. Otherwise the attribute
                // value is read as returned.
                if( !cmAPI.ccmGetSystemInfo( (String) ccmSession, fd ) && e.isFatalError() ) {
                    throw new Exception( "ChangeApi.ccmGetSystemInfo() failed" );
                }
            }
            else
            {
                if( !cmAPI.ccmGetSystemInfo( (CmSession) ccmSession, fd ) && e.isFatalError() ) {
                    throw new Exception( "ChangeApi.ccmGetSystemInfo() failed" );
                }
            }

            resultStr = fd.getAttribute( "raw_users" ).getValue();
            // An empty value is treated as an error rather than as an empty user list.
            if( "".equals( resultStr ) ) {
                throw new CcmApiException("Failed to read the CM users and roles. Ensure the 'raw_users' database parameter is configured in the 'ptcli.cfg' file.",
                        5);
            }
        } catch( CcmApiException anException2 ) {
            // CcmApiExceptions pass through unchanged; any other exception is wrapped below.
            log.info("Failed to look up ccm users attribute: Session Error: " + anException2.getMessage());
            throw anException2;
        } catch( Exception anException ) {
            log.info("CmRoleAssignments: getCcmUsersData: " + anException);
            throw new CcmApiException("Failed to look up ccm users attribute", anException);
        }

        return resultStr;
    }

    private static void setCcmUsersData( String newUsersData, String sessionID, String database )
            throws CcmApiException
    {
        try {
            // The session is checked first, and a failure is rethrown before anything is written.
            PTUtility.getSessionTable().SessionCheck(sessionID);
        } catch( CcmApiException anException )
        {
            log.info("Session Error: " + anException.getMessage());
            throw anException;
        }

        PTError e = new PTError();
        ChangeApi cmAPI = new ChangeApi(e);
        FormData fd = new FormData();
        FormAttribute fa = ChangeApi.generic("users_roles", newUsersData);

        try {
            log.info( "Saving role assignments on database '" + database + "'" );
            if( log.isDebugEnabled() ) {
                log.info( newUsersData );
            }

            fd.addAttribute(fa);
            // A fatal error flag counts as failure even when the call reports success.
            if( !cmAPI.ccmSetSystemInfo(sessionID, fd) || e.isFatalError() ) {
                throw new Exception("ChangeApi.ccmSetSystemInfo() failed");
            }
           
            // The on demand privilege update is left to the caller
            new CcmApi().reInitializeDatabase(database);
            
        } catch( Exception anException ) {
            log.info("CmRoleAssignments: setCcmUsersData: " + anException);
            // The new exception carries only a message; the cause appears only in the log line
            // above.
            throw new CcmApiException("Failed to set ccm users attribute");
        }
    }

}
