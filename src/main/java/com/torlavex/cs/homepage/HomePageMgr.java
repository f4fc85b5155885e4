package com.torlavex.cs.homepage;

import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Cache;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Loads and saves a user's home pages as XML on the user's "<name>Ext" entry under the Preferences
 * branch in LDAP. The name "_SYSTEM_PREFERENCES" holds the administrator home pages instead of a
 * user's.
 */
public class HomePageMgr
{
  private static final Logger LOG = Logger.getLogger(HomePageMgr.class);

  /**
   * One static cache serves every instance, keyed by user name, so user pages and administrator
   * pages live in the same map.
   */
  private static Cache  cache    = new Cache();

  private String        userName;

  private UserInfo      userInfo;

  /**
   * When getSystemPreferences is true, userInfo is not stored and stays null. When it is false,
   * userInfo must not be null.
   */
  public HomePageMgr(UserInfo userInfo, boolean getSystemPreferences)
  {
    if (getSystemPreferences)
    {
      this.userName = "_SYSTEM_PREFERENCES";
    }
    else
    {
      this.userInfo = userInfo;
      this.userName = userInfo.getUser();
    }
  }

  /**
   * Find the users home pages, merged with any administrator defined home
   * pages assigned to the user.
   * 
   * @return The users home pages.
   */
  public HomePages getHomePages()
  {
    HomePages result = null;
    if (cache.containsKey(userName))
      result = ((HomePages) (cache.get(userName)));

    // On a cache miss, read from LDAP. On a hit, every call still reads the LDAP timestamp and
    // reloads if it differs, so at least one LDAP read always happens.
    if (result == null)
    {
      result = getLdapHomePages();
      if (result != null)
        cache.put(userName, result);
    }
    else
    {
      long timeStamp = getLdapHomePageTimeStamp();
      // Only equality is tested, so any change to the stored stamp forces a reload, whichever way
      // it moved.
      if (timeStamp != result.getTimeStamp())
      {
        result = getLdapHomePages();
        if (result != null)
          cache.put(userName, result);
        else
          cache.remove(userName);
      }
    }
    // A null result still goes through the merge, so a user with nothing stored still sees the
    // administrator-assigned pages.
    if (result == null)
      return mergeUserWithAdminDefined(null);
    else
      return mergeUserWithAdminDefined(new HomePages(result));
  }

  /**
   * Returns null on any failure: LDAP error, a timestamp that is not a number, or bad XML. Callers
   * treat null as nothing stored.
   */
  private HomePages getLdapHomePages()
  {
    try
    {
      // Get the user's home pages.
      String[] keys = new String[2];
      keys[0] = "scHomePage";
      keys[1] = "scHomePageTimeStamp";

      Map resultMap = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(),
          "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", keys);

      String xmlString = null;
      if (resultMap.containsKey(keys[0]))
        xmlString = (String) resultMap.get(keys[0]);

      // A missing timestamp attribute leaves 0 here, while getLdapHomePageTimeStamp reports a
      // missing one as Long.MIN_VALUE.
      long timeStamp = 0;
      if (resultMap.containsKey(keys[1]))
        timeStamp = Long.parseLong((String) resultMap.get(keys[1]));

      return new HomePagesFactory(xmlString, timeStamp).getHomePages();
    }
    catch (Exception e)
    {
      LOG.error("Failed to parse users home page xml. " + e);
      return null;
    }
  }

  /**
   * Check to see if an administrator has defined any home pages. Add them to
   * the users list.
   * 
   * @return The home pages with the users and any administrator defined home
   *         pages.
   */
  private HomePages mergeUserWithAdminDefined(HomePages userPages)
  {
    // If the user name is _SYSTEM_PREFERENCES we are getting back the
    // administrator home pages XML file, not user preferences. Don't try to
    // merge the administrator pages into themselves, that would recurse.
    if (userName.equals("_SYSTEM_PREFERENCES"))
      return userPages;

    HomePageAssignment homePageAssignment = new HomePageAssignmentMgr().getUsersHomePageAssignments(userInfo);

    if (homePageAssignment == null)
      return userPages;

    HomePages homePages = new HomePages();
    // With no user pages, the merged result gets the stamp Long.MIN_VALUE.
    if (userPages == null)
      homePages.setTimeStamp(Long.MIN_VALUE);
    else
      homePages.setTimeStamp(userPages.getTimeStamp());

    // Set the administrator default home page so the client can determine if
    // the home page should be replaced with the administrator's default home
    // page.
    homePages.setAdminDefaultHomePage(homePageAssignment.getDefaultHomePage());

    List administratorsHomePages = homePageAssignment.getHomePages();

    // The administrator pages are read through the same shared cache and the same timestamp check
    // as the user's pages.
    HomePageMgr adminHomePageMgr = new HomePageMgr(userInfo, true);
    HomePages adminHomePages = adminHomePageMgr.getHomePages();

    List userHomePages = null;
    if (userPages == null)
    {
      userHomePages = new ArrayList();
    }
    else
    {
      userHomePages = userPages.getHomePages();
      if (userPages.hasDefaultHomePageBeenSet())
        homePages.setDefaultHomePage(userPages.getDefaultHomePage());
    }

    int k = 0;
    // User pages come first. Each assigned admin page is appended in assignment order, but only if
    // no user page has the same name, so a user's own copy wins. If adminHomePages is null,
    // nothing is appended.
    for (int j = 0; j < administratorsHomePages.size(); ++j)
    {
      boolean existsInUserPage = false;
      String adminPageName = (String) administratorsHomePages.get(j);
      for (k = 0; k < userHomePages.size(); ++k)
      {
        if (adminPageName.equals(((HomePage) userHomePages.get(k)).getName()))
        {
          existsInUserPage = true;
          break;
        }
      }
      try
      {
        if (!existsInUserPage && adminHomePages != null)
          userHomePages.add(adminHomePages.getHomePage(adminPageName));
      }
      catch (UnknownHomePageException e)
      {
        // A page that is assigned but no longer defined is skipped; the merge carries on with the
        // rest.
        if (LOG.isDebugEnabled())
        {
          LOG.error("User '" + userName + "' has an invalid admin home page '" + adminPageName
              + "' assigned. This page no longer exists.");
        }
      }
    }

    homePages.setHomePages(userHomePages);

    return homePages;
  }

  /**
   * Save the home pages XML file in LDAP.
   * 
   * @param xmlString
   *          The home pages XML string.
   * @return True if the home pages where successfully saved.
   */
  public boolean setLdapHomePages(String xmlString)
  {
    // The extension entry is created first when missing, because the attributes are written onto
    // that entry.
    String synergyPersonExtFilter = getSynergyPersonExtFilter();

    try
    {
      // Check if the user extension entry exists in LDAP. If not create it.
      if (!TDSService.doesObjectExist(synergyPersonExtFilter,
          "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com"))
        TDSService.createSynergyPersonExtEntry(userName);

      // Save the home page string on the user's Synergy Person Extension.
      Hashtable savePrefEntry = new Hashtable();
      savePrefEntry.put("scHomePage", xmlString);
      // The XML and a new stamp are written together, so every reader sees a changed stamp and
      // reloads from LDAP.
      savePrefEntry.put("scHomePageTimeStamp", String.valueOf(System.currentTimeMillis()));

      boolean result = TDSService.setObjectAttribtes(synergyPersonExtFilter,
          "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", savePrefEntry);

      if (!result)
        LOG.info("Failed to update LDAP with users home page for user: " + userName);

      return result;
    }
    catch (Exception e)
    {
      LOG.error("Failed to save home pages in LDAP.", e);
      return false;
    }
  }

  /**
   * Save the home pages XML file in LDAP.
   * 
   * @param homePages
   *          The home pages.
   * @return True if the home pages were successfully saved.
   */
  public boolean save(HomePages homePages)
  {
    try
    {
      // Create a copy of the home pages and add the copy to the cache, so
      // later changes to the passed in object don't alter the cached state.
      homePages = new HomePages(homePages);

      // The cached copy keeps its old stamp while LDAP gets a new one, so the next getHomePages
      // finds a mismatch and reloads what was stored. The copy is cached only when the write
      // succeeds.
      boolean result;
      // toXml is passed true only for the administrator pages.
      if (userName.equals("_SYSTEM_PREFERENCES"))
        result = setLdapHomePages(homePages.toXml(true));
      else
        result = setLdapHomePages(homePages.toXml(false));
      if (result)
        cache.put(userName, homePages);
      return result;
    }
    catch (XMLStreamException e)
    {
      LOG.error("Unable to save home page XML to LDAP.", e);
      return false;
    }
  }

  /**
   * A missing attribute and any error both yield Long.MIN_VALUE. getHomePages reads that as a
   * change unless the cached stamp is also Long.MIN_VALUE.
   */
  private long getLdapHomePageTimeStamp()
  {
    try
    {
      String[] keys = new String[1];
      keys[0] = "scHomePageTimeStamp";

      Map resultMap = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(),
          "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", keys);

      if (resultMap.containsKey(keys[0]))
        return Long.parseLong((String) resultMap.get(keys[0]));
      else
        return Long.MIN_VALUE;
    }
    catch (Exception e)
    {
      // Don't care if we get an exception here just return Long.MIN_VALUE
      return Long.MIN_VALUE;
    }
  }

  /**
   * For the user name "user1" this gives "(cn=user1Ext)"; the user name goes in exactly as it is.
   */
  private String getSynergyPersonExtFilter()
  {
    StringBuilder synergyPersonExtFilter = new StringBuilder();
    synergyPersonExtFilter.append("(cn=");
    synergyPersonExtFilter.append(userName);
    synergyPersonExtFilter.append("Ext)");
    return synergyPersonExtFilter.toString();
  }

  /**
   * Check to see if the user is a home page administrator.
   * 
   * @return True if the user is in the home page admin role.
   */
  public static boolean isHomePageAdmin(UserInfo loggedInUser)
  {
    // A user is a home page administrator when they are a CrProcess admin or their privileges
    // contain this configured role.
    String adminRole = PTUtility.getSystemData().getHomePageAdminRole();

    // CrProcess admins are always home page administrators, whether or not
    // they have the home page admin role.
    if (loggedInUser.isCrProcessAdmin() || loggedInUser.getPrivileges().contains(adminRole))
      return true;
    else
      return false;
  }
}
