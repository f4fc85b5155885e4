package com.torlavex.cs.user;

import org.apache.log4j.Logger;

/**
 * Pairs a user's name with the name shown for the user.
 */
public class DisplayName implements Comparable<DisplayName> {
	// Logger
	private final static Logger LOG = Logger.getLogger(DisplayName.class);
	
	// The name shown for the user
	private final String displayName;
	
	// The user's name
	private final String name;

	private boolean aPotentialUser;
	
	/**
	 * Constructs a new DisplayName object. 
	 */
	public DisplayName(String displayName, String name) {
		this.displayName = displayName;
		this.name = name;
	}	

	/**
	 * Returns the name shown for the user.
	 *
	 * @return the name shown for the user
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * Returns the user's name.
	 *
	 * @return the user's name
	 */
	/** Marks a directory user who may become a user of the program (shown on the user pages). */
	public void setAPotentialUser(boolean aPotentialUser) {
		this.aPotentialUser = aPotentialUser;
	}

	public boolean isAPotentialUser() {
		return aPotentialUser;
	}

	public String getName() {
		return name;
	}
	
	public boolean equals(DisplayName anotherDisplayName) {
		return name.equals(anotherDisplayName.getName());
	}
	
	public boolean equals(Object obj) {
		return obj instanceof DisplayName && equals((DisplayName) obj);
	}
	
	 /**
	  * Hashes on the user name alone, the same field equals compares.
	  */
	 public int hashCode() {
		 return name.hashCode();
	 }
	
	/**
	 * Orders by the shown name, ignoring case. Two entries with different user names but equal
	 * shown names compare as 0.
	 */
	public int compareTo(DisplayName obj){
		String displayName1 = this.displayName;
		String displayName2 = obj.getDisplayName();
		return displayName1.compareToIgnoreCase(displayName2);
		
	}

	public String toString() {
		return displayName;
	}
	
	/**
	 * Builds the name shown for a user. With "Ann", "Lee" and user "alee", FIRSTLAST gives "Ann
	 * Lee (alee)" and LASTFIRST gives "Lee, Ann (alee)". A null first or last name, or any other
	 * format, gives just the user name.
	 */
	public static String formatDisplayName(String displayNameFormat, String username, String firstName, String lastName) {
        String friendly;
        if ((firstName == null) || (lastName == null)) {
            if (LOG.isDebugEnabled()) LOG.info("The user '" + username + "' has a null first or last name.");
            if (LOG.isDebugEnabled()) LOG.info("\tFirst Name: " + firstName);
            if (LOG.isDebugEnabled()) LOG.info("\tLast Name : " + lastName);
            return username;
        }
        // The pair "New" "User" always falls back to the user name, whatever the format.
        if (firstName.equals("New") && lastName.equals("User")) {
            friendly = username;
        } else if (displayNameFormat.equals("FIRSTLAST")) {
            friendly = firstName + " " + lastName + " (" + username + ")";
        } else if (displayNameFormat.equals("LASTFIRST")) {
            friendly = lastName + ", " + firstName + " (" + username + ")";
        } else {
            friendly = username;
        }
        return friendly;
	}

}
