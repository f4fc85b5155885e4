package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Reads and writes one cookie whose value has the form owner*db|role|token:db|role|token: and so
 * on. The name and value go through PTUtility.escape16 on write and unescape16 on read.
 */
public class CookieMgr 
{
	private static final Logger log = Logger.getLogger(CookieMgr.class);
	
	private HttpServletRequest req = null;
	private HttpServletResponse res = null;
	private String PIPE = "|";	
	private String SEPERATOR = ":";
	private String COOKIE_NAME = "CSInfoCookie"; 
	
	public static final String LOGIN_COOKIE_NAME = populateCookieName();
	
	public CookieMgr(HttpServletRequest req, HttpServletResponse res)
	{
		this.req = req;
		this.res = res;
	}
	
	public CookieMgr(HttpServletRequest req)
	{
		this.req = req;	
	}
	
	/**
	 * Adds new & updates existing cookie info
	 * @param ownerName
	 * @param database
	 * @param role
	 * @param dbToken
	 */
	public void updateCookie(String ownerName,String database, String role, String dbToken)
	{			
	    // The existing cookie is kept only when its owner part, before '*', matches ownerName
	    // ignoring case. Otherwise it is replaced by a new cookie holding just this entry.
	    String curCookieValue = getCookieForCurrentRelease();
		// does it exist ?
		if( !this.isCurrentUsersCookie(curCookieValue, ownerName) )
			curCookieValue = null;
		
		if( curCookieValue == null )
			createAndSetNewCookie(ownerName, database, role, dbToken);
		else
			updateAndSetCurrentCookie(curCookieValue,database,role,dbToken);
	}
	
	private void updateAndSetCurrentCookie(String curCookieValue, String database,
			String role, String dbToken) {
	
		// Each entry ends with ':' and starts after '*' or ':', so a match covers a whole entry, e.g. "db1|dev|t9:".
		String currentUserInfo = database+PIPE+role+PIPE+dbToken+SEPERATOR;		
		String newCookieValue = null;
		
		// if the value to add is not already there in the cookie
		if( indexOfEntry(curCookieValue, currentUserInfo) == -1 )
		{
			// check if only database or only token has changed
			int curPipeDbSepIndex = indexOfEntry(curCookieValue, database+PIPE+role+PIPE);
			
			// There is no entry for this db and role yet. If the value already has an entry,
			// append to it. If it has no ':', the whole value becomes this single entry.
			if( curPipeDbSepIndex == -1 ) // not found db/role
				if( curCookieValue.indexOf(SEPERATOR) != -1 )// existing got appended
					newCookieValue = curCookieValue+currentUserInfo;
				else 
					newCookieValue = currentUserInfo;
			else
			{
				// The db and role match but the token differs. Cut out the old entry up to its ':'
				// and append the new one, so the latest entry is always last. Example:
				// "o*u|d|a:x|y|z:" with token b becomes "o*x|y|z:u|d|b:".
				int curSepIndex = curCookieValue.indexOf(SEPERATOR,curPipeDbSepIndex);
				String tmpCookieValue = curCookieValue.substring(0, curPipeDbSepIndex);
				tmpCookieValue += curCookieValue.substring(curSepIndex+1, curCookieValue.length());	
				newCookieValue = tmpCookieValue + currentUserInfo; 
			}			
									
			// No cookie is written when the identical entry is already present.
			setCookie(newCookieValue);
		}
	}

	private int indexOfEntry(String value, String entry) {
		int i = value.indexOf(entry);
		while (i > 0 && value.charAt(i-1) != '*' && value.charAt(i-1) != SEPERATOR.charAt(0))
			i = value.indexOf(entry, i+1);
		return i;
	}

	private void createAndSetNewCookie(String ownerName, String database,
			String role, String dbToken) {
		
		String val = ownerName+"*"+database+PIPE+role+PIPE+dbToken+SEPERATOR;
		setCookie(val);
	}
	
	/**
	 * Uses res, which only the two-argument constructor sets.
	 */
	private void setCookie(String val)
	{
		Cookie cookie = new Cookie(PTUtility.escape16(COOKIE_NAME),  PTUtility.escape16(val) );
		cookie.setPath("/");
		// One year in seconds (31,536,000). Path "/" sends the cookie to every path on the host.
		int expires = 60 * 60 * 24 * 365;
		
		cookie.setMaxAge(expires);
		
		// add cookie
		res.addCookie(cookie);
	}
	
	/**
	 * Sets a cookie with a given value and name.
	 * @param val
	 * @param cookieName
	 */
	 public void setCookie( String val, String cookieName )
	 {
		Cookie cookie = new Cookie( PTUtility.escape16( cookieName ), PTUtility.escape16( val ));
		cookie.setPath( "/" );
		int expires = 60 * 60 * 24 * 365;
		cookie.setMaxAge( expires );
		res.addCookie( cookie );
	 }

	/**
     * Return all tokens for the specified database and role
     * If multiple tokens, the first one is for the role.
     * @return a list of tokens, empty if none found
     */
	//match parts of cookie of the form x|y|z:
	private static final Pattern DB_ROLE_TOKEN_REGEX = Pattern.compile("([^|]*)\\|([^|]*)\\|([^:]*):");
    @SuppressWarnings("unchecked")
    public List<String> getDatabaseTokens(final String db, final String role) {
        final String cookieVal = getCookieForCurrentRelease();
        if (cookieVal == null) return Collections.emptyList();
        // The owner before the first '*' is skipped and not compared here. A missing or trailing
        // '*' gives an empty list.
        int starAt = cookieVal.indexOf('*');
        if(starAt == -1 || starAt + 1 == cookieVal.length()){
            log.warn("Possible bad cookie in request");
            return Collections.emptyList();
        }
        final String cookieWithoutUser = cookieVal.substring(starAt +1 );
        return extractTokensFromCookieWithoutUser(db, role, cookieWithoutUser);
        
    }
    
    /**
     * Given the cookie after the user name has been trimmed,
     * extract the list of tokens
     * @param db
     * @param role
     * @param cookieWithoutUser
     * @return a list of tokens valid for a particular db and role with the particular role at the front
     */
    private static List<String> extractTokensFromCookieWithoutUser(
            final String db, final String role, final String cookieWithoutUser) {
        List<String> tokens = new ArrayList<String>();
        Matcher m = DB_ROLE_TOKEN_REGEX.matcher(cookieWithoutUser);
        while( m.find() ){
            final String cookieDb = m.group(1);
            final String cookieRole = m.group(2);
            final String cookieToken = m.group(3);
            if( !cookieDb.equals(db)) continue;
            
            if( cookieRole.equals(role)){
                // The matching role goes to the front and other roles follow in cookie order. If the
                // role occurs twice, the later token ends up first.
                tokens.add(0, cookieToken);
            }
            else
            {
                tokens.add(cookieToken);
            }
            
        }
        return tokens;
    }
	
	private boolean isCurrentUsersCookie(String cookie, String currentUser)
	{
	 try
	 {
		// A null cookie or a value without '*' throws here and yields false.
		if(cookie.substring(0, cookie.indexOf("*")).equalsIgnoreCase(currentUser))
		 return true;
	 }
	 catch(Exception e)
	 {
	 }
	 
	 return false;
	}
	
	/**
	 * @return  the COOKIE_NAME cookie's value OR null if the cookie was not found.
	 */
	public String getCookieForCurrentRelease() {
	 Cookie[] cookies = req.getCookies();
	 if(cookies != null && cookies.length > 0)
	 {
	  for(int i = 0 ; i < cookies.length ; i++)
	  {
	   
	   // Names are compared after unescaping and ignoring case, and the first match wins.
	   if( PTUtility.unescape16( cookies[i].getName() ).equalsIgnoreCase(COOKIE_NAME) )
	   {
	       return PTUtility.unescape16( cookies[i].getValue() );
	   }
	  }
	 }
	return null;
	}
	
	/**
	 * Determines cookie name.
	 */
	private static String populateCookieName() {
		String name = null;
		try {
			 // This is evaluated once, when the class loads. If the port lookup throws
			 // IllegalStateException, LOGIN_COOKIE_NAME stays null.
			 name = "ChangeLoginCookie_" + PTUtility.getServerPort();
		} catch( IllegalStateException e ) {
			log.error( e.getMessage() );
		}
		return name;
	}

}
