package com.torlavex.cs.util;

import org.apache.log4j.Logger;

/**
 * Strings that one server of a cluster sends to another to prove it shares the installation's
 * key: the sending time, encrypted. A string is valid for a limited time after it was made.
 */
public final class ChallengeResponseStrings {
	private static final Logger log = Logger.getLogger(ChallengeResponseStrings.class);
	private static final String PREFIX = "challenge:";
	private static final long VALID_MILLIS = 10 * 60 * 1000L;

	private ChallengeResponseStrings() {
	}

	public static String generate() {
		return new PasswordManager().encrypt(PREFIX + System.currentTimeMillis());
	}

	public static boolean validate(String challengeResponse) {
		if (challengeResponse == null) {
			return false;
		}
		try {
			String plain = new PasswordManager().decrypt(challengeResponse);
			if (plain == null || !plain.startsWith(PREFIX)) {
				return false;
			}
			long made = Long.parseLong(plain.substring(PREFIX.length()));
			return Math.abs(System.currentTimeMillis() - made) <= VALID_MILLIS;
		} catch (RuntimeException e) {
			log.info("Invalid challenge response string: " + e.getMessage());
			return false;
		}
	}
}
