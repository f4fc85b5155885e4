package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.HashMap;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Manages report and query folders: a mapping from folder name (String) to
 * List of report/query elements (String), stored as user preferences.
 * Folder types: 1 = user, 2 = shared, 3 = system.
 */
public class FolderMgr
{
    static final Logger log = Logger.getLogger(FolderMgr.class);

    /**
     * Per-user lock objects for user folders.
     * Key: user
     * Value: lock object shared by all FolderMgr instances of that user
     * Only accessed from the synchronized getInstance().
     */
    private static Map userInstances = new HashMap();

    private static Object sharedLock = new Object();
    private static Object systemLock = new Object();

    private UserInfo userInfo;

    private Object userLock;

    private FolderMgr(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    /**
     * Instances of this class share a per user lock, so static factory method.
     */
    public static synchronized FolderMgr getInstance(UserInfo userInfo)
    {
        Object lock = userInstances.get(userInfo.getUser());
        if (lock == null)
        {
            lock = new Object();
            userInstances.put(userInfo.getUser(), lock);
        }
        FolderMgr instance = new FolderMgr(userInfo);
        instance.userLock = lock;
        return instance;
    }

    private String getFolderKey(int folderType, String listName)
    {
        // User folders are kept per database
        return folderType == 1 ? listName + "_" + userInfo.getDatabase() : listName;
    }

    private String getTdsUser(int folderType)
    {
        switch (folderType)
        {
            case 1:
                return userInfo.getUser();
            case 2:
                return "_SHARED_PREFERENCES";
            case 3:
                return "_SYSTEM_PREFERENCES";
            default:
                throw new IllegalStateException("Invalid folder type");
        }
    }

    /**
     * Returns map of folder to members for the list in the specified category
     */
    private Map/*<String folder, List members>*/ getFolders(int folderType, String listName)
        throws FolderOperationException
    {
        String key = getFolderKey(folderType, listName);
        Hashtable prefTable = new Hashtable(1);
        prefTable.put(key, new Hashtable());
        boolean wasFound = false;
        try
        {
            wasFound = UserPreferenceMgr.getUserLdapInfoFromCache(
                getTdsUser(folderType), userInfo.getToken(), prefTable);
        }
        catch (CommunicationException ex)
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        }
        catch (NamingException ex)
        {
        	log.info
            (
                PTUtility.getSystemData().getResourceString("java0540") 
            );
        }

        if (!wasFound)
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("foldInfoLookupFailed"));
        }

        return (Map)prefTable.get(key);
    }

    private void setFolders(int folderType, String listName,
        Map/*<String folder, List members>*/ folderMap)
        throws FolderOperationException
    {
        String key = getFolderKey(folderType, listName);

        Hashtable prefTable = new Hashtable(1);
        prefTable.put(key, folderMap);

        PTError error = new PTError();

        UserPreferenceMgr.setUserLdapInfo(getTdsUser(folderType), prefTable, error);

        if (error.isFatalError())
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("folderSaveFailedX", error.getMessage()));
        }
    }

    public List<String> getFolderList(int folderType, String listName)
        throws FolderOperationException
    {
        Map folders = getFolders(folderType, listName);
        List sorted = new ArrayList(folders.keySet());
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Returns folder members in sorted order. If folder=null, return all items
     * in list that do not belong to any folder.
     * @throws FolderOperationException if folder does not exist
     */
    public List/*<String>*/ getFolderMembers(int folderType, String listName, String folder)
        throws FolderOperationException
    {
        Map folders = getFolders(folderType, listName);

        if (folder == null)
        {
            // Return members that do not belong to any folder
            Set uniqueMembers = new HashSet(getAllMembers(folderType, listName));
            uniqueMembers.removeAll(mergeFolderMembers(folders));
            List sorted = new ArrayList(uniqueMembers);
            Collections.sort(sorted);
            return sorted;
        }
        else
        {
            List members = (List)folders.get(folder);
            if (members == null)
            {
                throw new FolderOperationException(PTUtility.getSystemData().getResourceString("noSuchFolderX", folder));
            }
            return members;
        }
    }

    private List/*<String>*/ getAllMembers(int folderType, String listName)
        throws FolderOperationException
    {
        ConfigFile cfg = getCfg(folderType, false);
        ConfigEntry listEntry = getListEntry(cfg, listName);
        return listEntry.GetValues();
    }

    private Set/*<String>*/ mergeFolderMembers(Map/*<String,List>*/ folderMap)
    {
        Set set = new HashSet();
        for (Iterator iter = folderMap.values().iterator(); iter.hasNext();)
        {
            set.addAll((List)iter.next());
        }
        return set;
    }

    private Object getLockObject(int folderType)
    {
        switch (folderType)
        {
            case 1:
                return userLock;
            case 2:
                return sharedLock;
            case 3:
                return systemLock;
            default:
                throw new IllegalStateException("Invalid folder type");
        }
    }

    public boolean createFolder(int folderType, String listName, String folder)
        throws InvalidNameException, FolderOperationException
    {
        checkName(folder);
        boolean result;
        synchronized (getLockObject(folderType))
        {
            Map folders = getFolders(folderType, listName);
            result = createFolderIfNeeded(folders, folder);
            if (result)
            {
                setFolders(folderType, listName, folders);
            }
        }
        return result;
    }

    private static boolean createFolderIfNeeded(Map folders, String folder)
    {
        if (folders.containsKey(folder) == false)
        {
            folders.put(folder, new ArrayList());
            return true;
        }
        return false;
    }

    private static void checkName(String name) throws InvalidNameException
    {
        if (name.matches("^\\s*$"))
        {
            String message =
                PTUtility.getSystemData().getResourceString("invalidFolderOrMemberNameX", name);
            throw new InvalidNameException(name, message);
        }
    }

    public void renameFolder(int folderType, String listName, String oldFolderName, String newFolderName)
    	throws InvalidNameException, FolderOperationException
    {
        checkName(newFolderName);

        synchronized (getLockObject(folderType))
        {
            Map folders = getFolders(folderType, listName);
            if (folders.containsKey(newFolderName))
            {
                throw new InvalidNameException(newFolderName,
                        PTUtility.getSystemData().getResourceString("folderXAlreadyExists", newFolderName));
            }
            Object folderObj = folders.remove(oldFolderName);
            if (folderObj == null)
            {
                throw new FolderOperationException(
                    PTUtility.getSystemData().getResourceString("noSuchFolderX", oldFolderName));
            }
            folders.put(newFolderName, folderObj);

            setFolders(folderType, listName, folders);
        }
    }

    public void moveFolderMembers(int folderType, String listName, String folder, List members)
        throws InvalidNameException, FolderOperationException
    {
        if (folder != null)
        {
            checkName(folder);
        }

        synchronized (getLockObject(folderType))
        {
            if (members == null || members.size() == 0)
            {
                return;
            }

            List allMembers = getAllMembers(folderType, listName);
    
            if (allMembers.containsAll(members) == false)
            {
                throw new FolderOperationException(
                    PTUtility.getSystemData().getResourceString("memberDoesNotExist"));
            }
    
            Map folders = getFolders(folderType, listName);
    
            for (Iterator iter = members.iterator(); iter.hasNext();)
            {
                String member = (String)iter.next();
                // Folder argument can be null, in which case members are removed from their folders (if any)
                removeFromFolder(folders, member);
                addToFolder(folders, folder, member);
            }
    
            // Only the to folders have potentially non-sorted members at this point
            if (folder != null)
            {
                Collections.sort((List)folders.get(folder));
            }
            setFolders(folderType, listName, folders);
        }
    }

    /**
     * Deletes folder with specified name. For user and shared folders the
     * members of the folder are deleted as well.
     * @throws FolderOperationException if the folder does not exist, or if
     * a system folder is not empty.
     */
    public void deleteFolder(int folderType, String listName, String folder)
        throws FolderOperationException
    {
        synchronized (getLockObject(folderType))
        {
            Map folders = getFolders(folderType, listName);
    
            List members = (List)folders.remove(folder);
            if (members == null)
            {
                throw new FolderOperationException(PTUtility.getSystemData().getResourceString("noSuchFolderX", folder));
            }
    
            // System folders must be empty to be deleted
            if (folderType == 3)
            {
                if (members.size() > 0)
                {
                    throw new FolderOperationException(
                        PTUtility.getSystemData().getResourceString("cantDeleteNonEmptyFolder"));
                }
            }
            else
            {
                deleteFolderMembers(folderType, listName, members);
            }

            setFolders(folderType, listName, folders);
        }
    }

    /**
     * Deletes the specified folder member from the persistent database backend,
     * and from the in-memory structs representing a folder.
     * @throws FolderOperationException if query/report is not found
     */
    public void deleteFolderMember(int folderType, String listName, String member)
        throws FolderOperationException
    {
        synchronized (getLockObject(folderType))
        {
            List memberList = new ArrayList(1);
            memberList.add(member);
    
            deleteFolderMembers(folderType, listName, memberList);
        }
    }

    /**
     * Deletes the specified folder members from the persistent database backend,
     * and from the in-memory structs representing a folder.
     *
     * This method removes the members from all folders (if any) that
     * contain it.
     *
     * @throws FolderOperationException if one or more members are
     * missing.
     */
    public void deleteFolderMembers(int folderType, String listName, List folderMembers)
        throws FolderOperationException
    {
        synchronized (getLockObject(folderType))
        {
            if (folderType == 3)
            {
            	throw new FolderOperationException
                (
                    PTUtility.getSystemData().getResourceString
                    (
                        "cantDeleteSystemFolderMembers"
                    )
                );
            }

            if (    folderMembers == null // If the list is null, nothing to delete
                 || folderMembers.size() == 0 //  If the list is empty, nothing to delete
               )
            {
                return;
            }
    
            try
            {
                // get the cfg locked; for shared folders also take the shared lock
                ConfigFile cfg = getCfg(folderType, true, folderType == 2);
    
                ConfigEntry listEntry = getListEntry(cfg, listName);
    
                if (listEntry.GetValues().containsAll(folderMembers) == false)
                {
                    throw new FolderOperationException(
                        PTUtility.getSystemData().getResourceString("memberDoesNotExist"));
                }
    
                // Keep track of what RSA section the list is associated with.
                // Necessary in order to know what report and query entries to delete.
                int rsaSection = listEntry.GetSection();
    
                Map folders = getFolders(folderType, listName);
    
                for (Iterator iter = folderMembers.iterator(); iter.hasNext();)
                {
                    String member = (String)iter.next();
                    // Remove member from the appropriate RSA section
                    switch (rsaSection)
                    {
                        case 16:
                            // Remove the query entry
                            listEntry.DeleteValue(member);
                            cfg.DeleteQueryEntry(member);
                            break;
                        case 13:
                            // retrieve the RelReportEntry in order to remove the underlying
                            // query item as well
                            ConfigEntry relRep = cfg.GetRelReportEntry(member);
                            if (relRep != null)
                            {
                                String queryName = relRep.GetQuery();
                                listEntry.DeleteValue(member);
                                cfg.DeleteRelReportEntry(member);
                                cfg.DeleteQueryEntry(queryName);
                            }
                            else
                            {
                                throw new FolderOperationException(
                                    PTUtility.getSystemData().getResourceString("missingReportEntryX", member));
                            }
                            break;
                        default:
                            throw new FolderOperationException(
                                PTUtility.getSystemData().getResourceString("illegalCfgSectionX", member));
                    }
                    // Remove the deleted member from the list of members
                    // in a folder.
                    removeFromFolder(folders, member);
                }
    
                setFolders(folderType, listName, folders);
    
                // Write the modified cfg file back to the backend
                setCfg(folderType, cfg);
            }
            finally
            {
                PTUtility.getSystemData().releaseSharedWriteLock();
            }
        }
    }

    /**
     * @returns false if member was not in any folder.
     */
    private static boolean removeFromFolder(Map folders, String member)
    {
        Map.Entry folderEntry = folderFor(folders, member);
        if (folderEntry != null)
        {
            List members = (List)folderEntry.getValue();
            members.remove(member); // No need to check return value
            return true;
        }
        return false;
    }

    /**
     * Operates directly in folderMap.
     */
    private static void addToFolder(Map folders, String folder, String member)
    {
        // The folder is created on the fly if it does not exist.

        if (folder != null)
        {
            createFolderIfNeeded(folders, folder);
            List members = (List)folders.get(folder);
            // Members are kept sorted, so insert at the search position
            int pos = Collections.binarySearch(members, member);
            if (pos < 0)
            {
                members.add(-pos - 1, member);
            }
        }
    }

    /**
     * Adds single member to folder, creating the folder if it doesn't exist.
     */
    private void addToFolder(int folderType, String listName, String folder, String member)
        throws FolderOperationException
    {
        // Folder == null means item does not belong to any folder, so there's
        // nothing to do
        if (folder == null)
        {
            return;
        }

        Map folders = getFolders(folderType, listName);
        addToFolder(folders, folder, member);
        setFolders(folderType, listName, folders);
    }

    /**
     * Creates query including mandatory fields
     * @param folder Folder to put query in (may be null meaning don't care)
     * @param queryName Name of query to create in cfg
     * @param queryTemplate Query to base the query template on
     * @param queryText Text of query to create in cfg
     * @param owner Query's owner attribute
     * @param description Query's description attribute
     */
    public void createQueryMember(
        int folderType, String listName, String folder,
        String queryName,
        String queryTemplate, String queryText,
        String owner, String description)
        throws InvalidNameException, FolderOperationException
    {
        checkName(queryName);
        if (folder != null)
        {
            checkName(folder);
        }

        synchronized (getLockObject(folderType))
        {
            if (folderType == 3)
            {
                throw new FolderOperationException
                (
                    PTUtility.getSystemData().getResourceString
                    (
                        "cantCreateSystemFolderMember"
                    )
                );
            }

            try
            {
                ConfigFile cfg = getCfg(
                    folderType, true, folderType == 2);

                ConfigEntry queryBaseEntry =
                    getBaseQuery(cfg, queryTemplate);

                queryName = ReportUtils.generateUniqueQueryName(queryName, cfg);
    
                cfg.NewQuery(queryName,
                    queryText, queryBaseEntry.GetQryTemplate(),
                    owner, "", description);
    
                addToList(cfg, listName, queryName, 16);
    
                setCfg(folderType, cfg);

                addToFolder(folderType, listName, folder, queryName);
            }
            finally
            {
                PTUtility.getSystemData().releaseSharedWriteLock();
            }
        }
    }

    /**
     * Creates report including mandatory subreports and query.
     * @param folderType Type of storage area in question
     * @param listName Name of report list the report is associated with
     * @param folder The folder the report should be put in (may be null meaning don't care)
     * @param reportName Name to give created report
     * @param baseRepName Base report to derive report from
     * @param baseQueryName Base query to derive report query from
     * @param queryText Text of query to add in cfg
     * @param description Report description attribute
     * @param subreportDefs Subreport definitions to be applied to newly created report
     * @param isScoped Report scoped attribute
     * @param scopeMode Report scope mode
     * @param queryDescription Description of the report's query
     */
    public void createReportMember(
        int folderType, String listName, String folder,
        String reportName,
        String baseRepName, String baseQueryName,
        String queryText, String description, Vector subreportDefs,
        boolean isScoped, int scopeMode, String queryDescription)
        throws InvalidNameException, FolderOperationException
    {
        checkName(reportName);
        if (folder != null)
        {
            checkName(folder);
        }

        synchronized (getLockObject(folderType))
        {
            if (folderType == 3)
            {
                throw new FolderOperationException
                (
                    PTUtility.getSystemData().getResourceString
                    (
                        "cantCreateSystemFolderMember"
                    )
                );
            }
    
            try
            {
                ConfigFile cfg = getCfg(
                    folderType, true, folderType == 2);
    
                ConfigEntry baseReportEntry = getBaseReport(cfg, baseRepName);
                ConfigEntry baseQueryEntry = getBaseQuery(cfg, baseQueryName);
    
                // Copy the subreport definitions from the base report
                // into cfg. If any entry is missing in the predefined
                // report list, cancel and throw exception to the caller.
                Vector subreportProperties = copySubreportsWithOverrides(
                    cfg, baseReportEntry, subreportDefs);

                // retrieve unique report and query names to avoid duplicates
                // (can't create two identical entries in a cfg)
                reportName = ReportUtils.generateUniqueReportName(reportName, cfg);

                String uniqueQueryName = ReportUtils.generateUniqueQueryName(reportName, cfg);
    
                cfg.NewQuery(uniqueQueryName,
                    queryText, baseQueryEntry.GetQryTemplate(),
                    description, "", queryDescription);
    
                cfg.NewRelReport(reportName, uniqueQueryName,
                    description, subreportProperties, isScoped,
                    scopeMode, baseReportEntry);
    
                addToList(cfg, listName, reportName, 13);
    
                setCfg(folderType, cfg);
            
                addToFolder(folderType, listName, folder, reportName);
            }
            finally
            {
                PTUtility.getSystemData().releaseSharedWriteLock();
            }
        }
    }

    private ConfigEntry getBaseQuery(ConfigFile cfg, String baseQueryName)
        throws FolderOperationException
    {
        ConfigEntry baseQuery = cfg.GetQueryEntry(baseQueryName);
        if (baseQuery == null)
        {
            baseQuery = PTUtility.getSystemData().GetQueryItem(
                baseQueryName, userInfo.getToken(), new PTError());
            if (baseQuery == null)
            {
                throw new FolderOperationException( PTUtility.getSystemData().getResourceString("missingQueryEntryX", baseQueryName));
            }
        }
        return baseQuery;
    }

    private ConfigEntry getBaseReport(ConfigFile cfg, String repName)
        throws FolderOperationException
    {
        ConfigEntry baseRep = cfg.GetRelReportEntry(repName);
        if (baseRep == null)
        {
            baseRep = PTUtility.getSystemData().GetRelReportItem(
                repName, userInfo.getToken(), new PTError());
            if (baseRep == null)
            {
                throw new FolderOperationException( PTUtility.getSystemData().getResourceString("missingReportEntryX", repName));
            }
        }
        return baseRep;
    }

    private Vector copySubreportsWithOverrides(ConfigFile cfg, ConfigEntry baseReport, Vector subreportProperties)
        throws FolderOperationException
    {
        Vector subreportList = baseReport.CopyReportData();

        String subrepName;

        for (int i = 0; i < subreportList.size(); ++i)
        {
            RelationProperties relProp = (RelationProperties)subreportList.get(i);
            String subrepDef = relProp.GetRelationDef();
            int relationType = relProp.GetRelationType();
            ConfigEntry subRep = cfg.GetSubreportEntry(subrepDef, relationType);
            if (subRep == null)
            {
                subRep = PTUtility.getSystemData().GetSubreportItem(
                    subrepDef, relationType, userInfo.getToken(), new PTError());
                if (subRep == null)
                {
                    // Remove the subreports that were added
                    for (int j = i - 1; j >= 0; --j)
                    {
                        RelationProperties tmp = (RelationProperties)subreportList.get(j);
                        cfg.DeleteSubreportEntry(tmp.GetRelationDef(), tmp.GetRelationType());
                    }
                    throw new FolderOperationException( PTUtility.getSystemData().getResourceString("missingSubreportEntryX", subrepDef));
                }
            }

            // Generate a unique subreport name
            subrepName = DbUtils.GetRandomFileName(subrepDef);

            while (cfg.GetSubreportEntry(subrepName, relationType) != null)
            {
                subrepName = DbUtils.GetRandomFileName(subrepName);
            }

            relProp.SetRelationDef(subrepName);

            cfg.NewSubreport(relationType, subrepName,
                (Vector) subreportProperties.get(i), subRep);
        }
        return subreportList;
    }

    private static Map.Entry folderFor(Map folders, String member)
    {
        for (Iterator iter = folders.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (Collections.binarySearch((List)entry.getValue(), member) >= 0)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the folder that contains the specified member, if any.
     */
    public String folderFor(int folderType, String listName, String member)
        throws FolderOperationException
    {
        Map folders = getFolders(folderType, listName);

        Map.Entry entry = folderFor(folders, member);
        return entry != null ? (String)entry.getKey() : null;
    }

    /**
     * Gets a ConfigFile instance from the system data for the current user.
     * @param locked true if the cfg should be locked
     */
    private ConfigFile getCfg(int folderType, boolean locked)
        throws FolderOperationException
    {
        return getCfg(folderType, locked, false);
    }

    /**
     * Gets a ConfigFile instance from the system data for the current user.
     * @param locked true if the cfg should be locked
     * @param sharedLock true, if this method should obtain an exclusive lock on the shared cfg file.
     */
    private ConfigFile getCfg(int folderType, boolean locked, boolean sharedLock)
        throws FolderOperationException
    {
        PTError error = new PTError();
        ConfigFile cfg = PTUtility.getSystemData().GetCfg( 
            userInfo.getToken(), userInfo.getDatabase(), folderType, error, locked, sharedLock);
        if (error.isFatalError())
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("failedToLookUpCfgX", error.getMessage()));
        }
        return cfg;
    }

    private void setCfg(int folderType, ConfigFile cfg)
        throws FolderOperationException
    {
        boolean success = false;
        PTError error = new PTError();
        switch (folderType)
        {
        case 1:
            success = PTUtility.getSystemData().SetUserCfg(
                userInfo.getUser(), userInfo.getToken(), error, cfg);
            break;
        case 2:
            success = PTUtility.getSystemData().SetSharedCfg(
                error, cfg);
            break;
        default:
            throw new IllegalStateException("setCfg(): invalid folder type");
        }

        if (success == false || error.isFatalError())
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("failedToSetCfgX", error.getMessage()));
        }
    }

    private ConfigEntry getListEntry(ConfigFile cfg, String listName)
        throws FolderOperationException
    {
        try
        {
            return cfg.getAssociatedListEntry(listName, userInfo.getRole());
        }
        catch (MissingConfigEntryException ex)
        {
            throw new FolderOperationException(
                PTUtility.getSystemData().getResourceString("missingCfgEntryX", ex.getMessage()), ex);
        }
    }

    /**
     * Adds the newly created query/report to the correct associated list.
     * The list, if missing, will be created.
     * @param type List type. Must be 16 (query) or 13 (report).
     */
    public static void addToList(ConfigFile cfg, String listName, String queryReportName, int type)
        throws FolderOperationException
    {
        if (type != 16 && type != 13)
        {
            throw new IllegalArgumentException("Invalid list type. Must be a query or report list.");
        }

        ConfigEntry listEntry = cfg.GetListEntry(listName);

        // Add new list if it does not exist
        if (listEntry == null)
        {
            cfg.NewList(listName, type, queryReportName);
        }
        else
        {
            if (listEntry.GetSection() != type)
            {
                // List with same name exists in a different RSA section
                throw new FolderOperationException( 
                    PTUtility.getSystemData().getResourceString("listTypeMismatch"));
            }
            listEntry.AddToValuesSorted(queryReportName);
        }

        // Associate list with data list box if it hasn't been associated with one yet
        ConfigEntry dlTable = cfg.GetDataListBoxEntry(listName);
        if (dlTable == null)
        {
            cfg.NewDataListBox(listName, listName);
        }
    }

    /**
     * Removes system folder items whose query/report no longer exists in the cfg.
     * @return The list of system items that were removed from the folders.
     */
    public List/*<String>*/ cleanSystemFolder(String listName)
        throws FolderOperationException
    {
        List removed;
        synchronized (getLockObject(3))
        {
            removed = new ArrayList();

            // Open the cfg and folder map once and use them for all the items.
            ConfigFile cfg = getCfg(3, false);
            int section = getListEntry(cfg, listName).GetSection();

            Map folders = getFolders(3, listName);

            for (Iterator iter = folders.values().iterator(); iter.hasNext();)
            {
                List items = (List)iter.next();
                for (Iterator itemIter = items.iterator(); itemIter.hasNext();)
                {
                    String item = (String)itemIter.next();
                    if (systemMemberExists(cfg, section, item) == false)
                    {
                        itemIter.remove();
                        removed.add(item);
                    }
                }
            }
            setFolders(3, listName, folders);
        }
        return removed;
    }

    public List/*<String>*/ cleanSystemFolders()
        throws FolderOperationException
    {
        final String[] sysLists = new String[] {
                "CRREPORTPREDEFINED", "CRQUERYCUSTOM", "CRQUERYPREDEFINED",
                "CRCMQUERY", "CRQUERYREPORTCUSTOM", "CRQUERYREPORTPREDEFINED",
                "TASKREPORTPREDEFINED", "TASKQUERYCUSTOM", "TASKQUERYPREDEFINED",
                "TASKCMQUERY", "TASKQUERYREPORTCUSTOM", "TASKQUERYREPORTPREDEFINED",
                "OBJECTQUERYREPORTPREDEFINED"
        };

        List removed = new ArrayList();

        for (int i = 0; i < sysLists.length; i++)
        {
            removed.addAll(cleanSystemFolder(sysLists[i]));
        }
        return removed;
    }

    /**
     * Returns true if specified query/report exists in the cfg section.
     */
    private static boolean systemMemberExists(ConfigFile cfg, int rsasection, String item)
        throws FolderOperationException
    {
        switch (rsasection)
        {
            case 16:
                return cfg.GetQueryEntry(item) != null;
                    
            case 13:
                return cfg.GetRelReportEntry(item) != null;
                    
            default:
                throw new FolderOperationException(
                    PTUtility.getSystemData().getResourceString("illegalCfgSectionX", item));
        }
    }
}
