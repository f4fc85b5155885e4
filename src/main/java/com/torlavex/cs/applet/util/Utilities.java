package com.torlavex.cs.applet.util;

import com.torlavex.cm.ccm_client.remote.Request;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;
import java.util.StringTokenizer;

public class Utilities {
	
	public static boolean doesFileExist(String strFileName, boolean checkExpiration) {
		boolean bvalue = false;
		File file = new File(strFileName);
		if (file.exists()) {
			if (checkExpiration) {
				long now = System.currentTimeMillis();
		        if (file.lastModified() + Constants.EXPIRATION_TIME < now) {
		        	bvalue = false;
		        }
		        else {
		        	bvalue = true;
		        }
			}
			else {
				bvalue = true;
			}
		}
		else {
			bvalue = false;
		}
		
		return bvalue;
	}	
	
	/**
	 * Parse string into an array of strings with a given delimiter
	 * @param inString
	 * @param delim
	 * @return the tokens
	 */
	public static String[] parseValues(String inString, String delim) {
		StringTokenizer tokenizer;
		int count;
		String[] arr;
		tokenizer = new StringTokenizer(inString, delim);
		count = tokenizer.countTokens();
		arr = new String[count];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			arr[i++] = tokenizer.nextToken();
		}
		return arr;
	}

	/**
	 * UTF-8 encode the String
	 * @param str
	 * @return the encoded string
	 */
	public static String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("The Java runtime environment does not contain a UTF-8 character set. (" + e.getMessage() + ")");
		}
	}
	
	/**
	 * Encode password with random number
	 * @param password
	 * @return the encoded password
	 */
	public static String encodePassword(String password) {
		Random randomNumber;
		StringBuffer encrypted;
		int R;

		// a random multiplier from 1 to 32767, so that any character code times it still fits an int
		randomNumber = new Random(System.currentTimeMillis());
		R = randomNumber.nextInt(32767) + 1;
		encrypted = new StringBuffer(Integer.toString(R) + ":");

		int MaxChar = password.length();
		for (int i = 0; i < MaxChar; i++) {
			encrypted.append(Integer.toString(password.charAt(i) * R));
			if (i < MaxChar - 1)
				encrypted.append(",");
		}

		return encrypted.toString();
	}

	/**
	 * Create a MAC string for the command provided
	 * @param command
	 * @param route
	 * @param mongoose_key
	 * @param argv
	 * @param token
	 * @return the MAC string, or null on error
	 */
	public static String createMACString(String command, String route,
			String mongoose_key, String[] argv, String token) {
		try {
			return Request.makeRequest(command, route, mongoose_key, argv)
					.toMacString(token);
		} catch (CcmIOException e) {
			System.out.println(e.getMessage());
		} catch (CcmException e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
