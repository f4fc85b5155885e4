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
 * Keeps login tokens in a single cookie shaped "user*db|role|token:db|role|token:", for example
 * "u1*db1|r1|t1:db2|r2|t2:". Writing needs the response constructor; with the request-only
 * constructor, res is null.
 */
public class CookieMgr
{
	private static final Logger log = Logger.getLogger(CookieMgr.class);

	private HttpServletRequest req = null;

	private HttpServletResponse res = null;

	private String PIPE = "|";

	// terminates each database|role|token entry in the cookie
	private String SEPERATOR = ":";

	private String COOKIE_NAME = "CSInfoCookie_52";
	
	/**
	 * Computed once at class load; null if the context root is unavailable at that time.
	 */
	public static final String LOGIN_COOKIE_NAME = populateCookieName();

	public CookieMgr(HttpServletRequest request, HttpServletResponse response)
	{
		req = request;
		res = response;
	}

	public CookieMgr(HttpServletRequest request)
	{
		req = request;
	}

	public void updateCookie(String user, String database, String role, String token)
	{
		String existingCookie = getCookieForCurrentRelease();
		// A cookie missing or belonging to another user (compared case-insensitively) is replaced
		// whole, dropping all its entries.
		if (!isCurrentUsersCookie(existingCookie, user))
		{
			existingCookie = null;
		}

		if (existingCookie == null)
		{
			// write new cookie
			createAndSetNewCookie(user, database, role, token);
		}
		else
		{
			//this cookie is good as the user is same
			updateAndSetCurrentCookie(existingCookie, database, role, token);
		}
	}

	/*
	 * @param cookie Existing Cookie read Out from Client Browser
	 * @param database current Session Database
	 * @param role Current session role
	 * @param token Current session token
	 * The update of the cookie involves finding what all tokens
	 * Exist Currently for the Database and Role passed.
	 * 1) If None of them exist, the token entry is appended
	 *  to the cookie with ":" seperator
	 * 2) If an entry for the Database and Role exists, it is
	 *  removed and the new token entry is appended.
	 */
	private void updateAndSetCurrentCookie(String cookie, String database, String role, String token)
	{
		String tokenStr = database + PIPE + role + PIPE + token + SEPERATOR;

		// If this exact entry is already present, no cookie is written.
		if (indexOfEntry(cookie, tokenStr) == -1)
		{
			int dbIndex = indexOfEntry(cookie, database + PIPE + role + PIPE);
			String tempCookie = null;
			if (dbIndex == -1)
			{
				if (cookie.indexOf(SEPERATOR) != -1)
				{
					tempCookie = cookie + tokenStr;
				}
				else
				{
					tempCookie = tokenStr;
				}
			}
			else
			{
				// The old entry for this database and role is cut out up to its ":" and the new
				// one appended. Example: "u1*a|r|t1:b|r|t2:" updated with a, r, t3 becomes
				// "u1*b|r|t2:a|r|t3:".
				int tokenEndIndex = cookie.indexOf(SEPERATOR, dbIndex);

				tempCookie = cookie.substring(0, dbIndex);
				tempCookie += cookie.substring(tokenEndIndex + 1, cookie.length());
				tempCookie += tokenStr;
			}
			 setCookie(tempCookie);
		}
	}

	private int indexOfEntry(String cookie, String entry)
	{
		int i = cookie.indexOf(entry);
		while (i > 0 && cookie.charAt(i - 1) != '*' && cookie.charAt(i - 1) != SEPERATOR.charAt(0))
		{
			i = cookie.indexOf(entry, i + 1);
		}
		return i;
	}

	/*
	 * @param user Current Logged in user
	 * @param database database in the current Session
	 * @param role Current Client Role
	 * @param token Current Session Token
	 * Creates a new Cookie from request and appends corresponding
	 * tokens.
	 */
	private void createAndSetNewCookie(String user, String database, String role, String token)
	{

		String tempCookie = user + "*" + database + PIPE + role + PIPE + token + SEPERATOR;
		setCookie(tempCookie);

	}

	/*
	 * Sets a Cookie in Response Object, Also checks is SSL is enabled.
	 * If SSL is enabled, The cookie is made to travel only over https
	 */
	private void setCookie(String cookieValue)
	{
		Cookie cookie = new Cookie(PTUtility.escape16(COOKIE_NAME), PTUtility.escape16(cookieValue));
		cookie.setPath("/");
		// Without session sharing no max age is set, so the browser drops the cookie when it
		// closes; with sharing it lasts one year.
		if (PTUtility.getSystemData().isSessionSharingEnabled())
			cookie.setMaxAge(60 * 60 * 24 * 365);
		if (PTUtility.isSslEnabled())
			cookie.setSecure(true);
		res.addCookie(cookie);
	}

	/**
	 * Sets a Cookie in Response Object, Also checks is SSL is enabled.
	 * If SSL is enabled, The cookie is made to travel only over https
	 */
	public void setCookie(String cookieValue, String cookieName)
	{
		Cookie cookie = new Cookie(PTUtility.escape16(cookieName), PTUtility.escape16(cookieValue));
		cookie.setPath("/");
		cookie.setMaxAge(60 * 60 * 24 * 365);
		if (PTUtility.isSslEnabled())
			cookie.setSecure(true);
		res.addCookie(cookie);
	}

	
	
	/**
	 * Each match is one "db|role|token:" entry. The database and role cannot contain "|", and the
	 * token cannot contain ":".
	 */
	private static final Pattern DB_ROLE_TOKEN_REGEX = Pattern.compile("([^|]*)\\|([^|]*)\\|([^:]*):");
	/*
	 * Loops through the cookie to find the tokens corresponding 
	 * to the database, with those for the given role first 
	 * @param database The database of which the user is currently login into
	 * @param role the Current Role of the user 
	 * @return List of tokens for the database
	 */
	public List<String> getDatabaseTokens(String database, String role) 
	{
	    String cookie = getCookieNoUser();
		if (cookie == null || cookie.length() == 0)
		{
			return Collections.emptyList();
		}
		else
		{
		    return extractTokensFromCookieWithoutUser(database, role, cookie);
		}
	}

	/**
	 * Never returns null: gives "" when the cookie is missing, has no "*", or has nothing after
	 * it.
	 */
	private String getCookieNoUser()
	{
		String existingCookie = getCookieForCurrentRelease();
		if (existingCookie == null)
		{
			return "";
		}

		int userIndex = existingCookie.indexOf('*');
		if (userIndex == -1 || userIndex + 1 == existingCookie.length())
		{
			log.warn("Possible bad cookie in request");
			return "";  
		}

		return existingCookie.substring(userIndex + 1);
	}
	
	
	/**
	 * Returns the token of the last entry, which is the most recently appended one, or "" when
	 * there is none.
	 */
	public String extractTokenFromCookie()
	{
	    String cookie = getCookieNoUser();
	    Matcher matcher = DB_ROLE_TOKEN_REGEX.matcher(cookie);
	    String token = "";
	    
	    while (matcher.find())
	    {
	        token = matcher.group(3);
	    }
	    return token;
	}
	
	
	private static List<String> extractTokensFromCookieWithoutUser(String database, String role, String cookieWithoutUser)
	{
	    List<String> tokens = new ArrayList<String>();
	    Matcher matcher = DB_ROLE_TOKEN_REGEX.matcher(cookieWithoutUser);
	    
	    while (matcher.find())
	    {
	        String database2 = matcher.group(1);
	        String role2 = matcher.group(2);
	        String token = matcher.group(3);
	        if (!database2.equals(database)) continue;
	        if (role2.equals(role))
	        {
	            tokens.add(0, token);
	        }
	        else
	        {
	            tokens.add(token);
	        }
	    }
	    return tokens;
	}
	
	
	/*
	 * @param cookie Existing Cookie read Out from Request
	 * @param user Current Logged in user 
	 * @return Boolean to give if A valid cookie is actually Obtained from the Request
	 */
	private boolean isCurrentUsersCookie(String cookie, String user)
	{
		try
		{
			// A null cookie or one without "*" throws here and is reported as not the user's.
			String eCookieUser = cookie.substring(0, cookie.indexOf("*"));
			if (eCookieUser.equalsIgnoreCase(user))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}

	/*
	 * @param None
	 * @return Existing cookie from request, returns null in case of no matching
	 * cookie is found
	 */
	public String getCookieForCurrentRelease()
	{
		Cookie[] cookies = req.getCookies();
		String token = null;

		if (cookies != null && cookies.length > 0)
		{
			Cookie c = null;
			for (int i = 0; i < cookies.length; i++)
			{
				// Names are compared after unescaping and case-insensitively; the first matching
				// cookie wins.
				if ((PTUtility.unescape16(cookies[i].getName())).equalsIgnoreCase(COOKIE_NAME))
				{
					token = PTUtility.unescape16(cookies[i].getValue());
					break;
				}
			}
		}

		return token;
	}
	
	private static String populateCookieName()
	{
		String cookieName = null;
		try
		{
			// A leading "/" is stripped. Port 8080 and root "/change" give
			// "ChangeLoginCookie_8080_change".
			String contextRoot = PTUtility.getContextRoot().startsWith("/") ? 
			        PTUtility.getContextRoot().substring(1) : PTUtility.getContextRoot();
			cookieName = "ChangeLoginCookie_" 
					+ PTUtility.getServerPort()
					+ "_"
					+ contextRoot;
		}
		catch (IllegalStateException e)
		{
			log.error(e.getMessage());
		}
		
		return cookieName;
	}
	
}
