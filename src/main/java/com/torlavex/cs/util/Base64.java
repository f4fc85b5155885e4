package com.torlavex.cs.util;

/**
 * Base64 text form of binary data (RFC 4648, with padding).
 */
public final class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** Decodes Base64 text; line breaks in the text are ignored. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
