/*
 * Shared constants: login labels, product and launcher names, the parameter keys SCInterface posts
 * to the API servlet, and the file age limit used by Utilities.doesFileExist.
 */
package com.torlavex.cs.applet.util;

public class Constants {

	public static final String USER_ID = "User Name: ";
	public static final String PASSWORD = "Password: ";
	public static final String DATABASE = "Database: ";
	public static final String ROLE = "Role: ";
	public static final String PRODUCT_NAME = "Torlavex Change";
	public static final String LOGIN_TITLE = PRODUCT_NAME + " Login";
	public static final String CMLAUNCHEREXE = "CMLauncher.exe";
	
	/**
	 * In milliseconds, because doesFileExist adds it to File.lastModified and compares the sum
	 * with System.currentTimeMillis; it is not final, so code can change the limit at runtime.
	 */
	public static long EXPIRATION_TIME = 604800000;		//7 days
	
	public static final String PARAM_ACTION = "ACTION_FLAG";
	public static final String PARAM_USER = "user";
	public static final String PARAM_ROLE = "role";
	public static final String PARAM_TOKEN = "token";
	public static final String PARAM_DATABASE = "database";
	/**
	 * loginUser sends the password under this key, already turned into Utilities.encodePassword's
	 * R:code*R list.
	 */
	public static final String PARAM_PASSWORD = "generic_data";
	
}
