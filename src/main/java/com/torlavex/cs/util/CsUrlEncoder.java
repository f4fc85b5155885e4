package com.torlavex.cs.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Escaping helpers. Each returns the same input instance when no character had to change, and
 * throws NullPointerException on a null input.
 */
public class CsUrlEncoder {


        /**
         * This is 32. encode subtracts it to turn the lower-case hex letters from
         * Character.forDigit into upper case.
         */
        static final int caseDiff = ('a' - 'A');
        /**
         * Digits up to base 36, indexed by i & mask. Hex output uses only the first 16, so it
         * comes out lower case, unlike encode.
         */
        static final char[] digits = {
                '0' , '1' , '2' , '3' , '4' , '5' ,
                '6' , '7' , '8' , '9' , 'a' , 'b' ,
                'c' , 'd' , 'e' , 'f' , 'g' , 'h' ,
                'i' , 'j' , 'k' , 'l' , 'm' , 'n' ,
                'o' , 'p' , 'q' , 'r' , 's' , 't' ,
                'u' , 'v' , 'w' , 'x' , 'y' , 'z'
				     };
				   
	/**
	 * Indexed by char value. BitSet.get returns false beyond the set bits, so every char above 255
	 * is always escaped.
	 */
	static BitSet dontNeedEncoding;
	static BitSet dontNeedFileEncoding;
	static BitSet dontNeedEncodingRTF;
	
	static {
		// Characters that are passed through unencoded
		dontNeedEncoding = new BitSet(256);

		// a-z
		for (int i = 97; i <= 122; ++i) {
			dontNeedEncoding.set(i);
		}
		// A-Z
		for (int i = 65; i <= 90; ++i) {
			dontNeedEncoding.set(i);
		}
		// 0-9
		for (int i = 48; i <= 57; ++i) {
			dontNeedEncoding.set(i);
		}
		// Other valid characters
		dontNeedEncoding.set(' ');
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		// Space and '*' pass through. Space is altered only when the space flag asks for '+'.
		dontNeedEncoding.set('*');
		
		//for file Names
		dontNeedFileEncoding = new BitSet(256);
		// a-z
		for (int i = 97; i <= 122; ++i) {
			dontNeedFileEncoding.set(i);
		}
		// A-Z
		for (int i = 65; i <= 90; ++i) {
			dontNeedFileEncoding.set(i);
		}
		// 0-9
		for (int i = 48; i <= 57; ++i) {
			dontNeedFileEncoding.set(i);
		}
		// Other valid characters
		dontNeedFileEncoding.set('_');
		dontNeedFileEncoding.set('.');
		
		
		//for RichText Box
		dontNeedEncodingRTF = new BitSet(256);
		// a-z
		for (int i = 97; i <= 122; ++i) {
			dontNeedEncodingRTF.set(i);
		}
		// A-Z
		for (int i = 65; i <= 90; ++i) {
			dontNeedEncodingRTF.set(i);
		}
		// 0-9
		for (int i = 48; i <= 57; ++i) {
			dontNeedEncodingRTF.set(i);
		}
		// Other valid characters
		dontNeedEncodingRTF.set(' ');
		dontNeedEncodingRTF.set('-');
		dontNeedEncodingRTF.set('_');
		dontNeedEncodingRTF.set('.');
		dontNeedEncodingRTF.set('*');
		// Backslash is always escaped in RTF output.
		dontNeedEncodingRTF.clear('\\');
	}
	
    /**
     * You can't call the constructor.
     */
    private CsUrlEncoder() { }

    /**
     * Translates a string into <code>%XX</code> / <code>%uXXXX</code> escaped form,
     * using the UTF-16 value of each unsafe character.
     *
     * @param   s   <code>String</code> to be translated.
     * @param   space   replace space if <code>true</code>.
     * @return  the translated <code>String</code>.
     */
    public static String encode16(String s, boolean space) {
		boolean needToChange = false;
	
		StringBuilder out = new StringBuilder(s.length());
	
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (dontNeedEncoding.get(c)) {
			    if (space && c == ' ') {
				c = '+';
				needToChange = true;
			    }
			    out.append(c);
			} else {
				needToChange = true;
				// Examples: 'é' (0xE9) becomes "%e9", and '€' (0x20AC) becomes "%u20ac". Each half
				// of a surrogate pair gets its own %uXXXX.
				if( c > 255 )
					out.append( "%u" + toHexString(c, 4) );
				else
					out.append("%" + toHexString(c, 2));
			}
		}
		if( needToChange )
		    return out.toString();
		else
            return s;	
    }

    /**
     * Translates a string into <code>application/x-www-form-urlencoded</code>
     * format. This method uses the specified encoding scheme to obtain the
     * bytes for unsafe characters.
     *
     * @param   s   <code>String</code> to be translated.
     * @param   enc   The name of a supported character encoding.
     * @param   space   replace space if <code>true</code>.
     * @return  the translated <code>String</code>.
     * @exception  UnsupportedEncodingException
     *             If the named encoding is not supported.
     */
    public static String encode(String s, String enc, boolean space)
    throws UnsupportedEncodingException 
    {
		// use the specified encoding to extract bytes out of the given string so that the encoding part doesn't need to be implemented here.
	
		boolean needToChange = false;
		boolean needNewWriter = false;
		int numChars = s.length();
		StringBuilder out = new StringBuilder( numChars < 64 ? numChars+16 : (numChars * 5 / 4) );  //(allow extra for encoding room)
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(64);
		java.io.BufferedWriter writer =
		  new java.io.BufferedWriter(new java.io.OutputStreamWriter(buf, enc));
	
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			if (dontNeedEncoding.get(c)) {
			    // A space marks the result as changed even when it stays a space, so an equal but
			    // new string is returned.
			    if (c == ' ') {
				c = (space ? '+' : ' ');
				needToChange = true;
			    }
			    out.append((char)c);
			    needNewWriter = true;
			} else {
			    // convert to external encoding before hex conversion
			    try {
					// start a fresh writer after a run of unencoded characters
					if (needNewWriter) {
						// Each run of unsafe characters is written through a fresh writer over the
						// same buffer.
						writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(buf, enc));
						needNewWriter = false;
					}
					writer.write((char) c);
					// if we are writing a extended unicode character, write the low surrogate also
					if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()) {
						int d = s.charAt(i+1);
						if (d >= 0xDC00 && d <= 0xDFFF) {
							writer.write((char) d);
							++i;
						}
					}
					// The flush is needed before buf is read, or the bytes would still sit in the
					// writer.
					writer.flush();
			    } catch(java.io.IOException e) {
					// On IOException the character is dropped and nothing is appended for it.
					buf.reset();
					continue;
			    }
			    byte[] ba = buf.toByteArray();
			    for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// Each encoded byte becomes %XX in upper case. The & 0xF removes sign
					// extension. Example: 'é' in UTF-8 becomes "%C3%A9".
					char ch = Character.forDigit(ba[j] >> 4 & 0xF, 16);
					if( Character.isLetter(ch) )
					    ch -= caseDiff;
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if( Character.isLetter(ch))
					    ch -= caseDiff;
					out.append(ch);
			    }
			    buf.reset();
			    needToChange = true;
			}
		}
	
		return (needToChange? out.toString() : s);   
	}
	
	
    /**
     * Translates a string into RTF unicode escapes (<code>\\uNNNN?</code>).
     *
     * @param   s   <code>String</code> to be translated.
     * @param   space   replace space if <code>true</code>.
     * @return  the translated <code>String</code>.
     */
	public static String encode16_RTF(String s, boolean space) {
		boolean needToChange = false;

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (dontNeedEncodingRTF.get(c)) {
			    if (space && c == ' ') {
				c = '+';
				needToChange = true;
			    }
			    out.append(c);
			} else {
				needToChange = true;
				out.append("\\u" + Integer.toString(c) + "?");
			}
		}
		
	    if (needToChange) return out.toString();
	    else return s;
    }

    /**
     * Translates a string into a file name safe form: every character other than
     * letters, digits, underscore and dot is replaced by its hex value, without a prefix.
	 */	
        public static String encodeFileName16(String s) 
	{
		boolean needToChange = false;

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (dontNeedFileEncoding.get(c))
			    out.append(c);
				
			else {
				// No marker separates hex from plain characters, e.g. "a b" becomes "a20b".
				needToChange = true;
				if( c > 255 )
					out.append(toHexString(c, 4));
				else
					out.append(toHexString(c, 2));
			}
		}
	    if (needToChange) return out.toString();
	    else return s;
  }


    /**
     * Convert an integer to a string according to the radix (shift), constrained by a minimum digits
     * @param i
     * @param shift
     * @param minDigits
     * @return string
     */
    private static String toUnsignedString(int i, int shift, int minDigits) {



        // 32 slots are enough for base 2 of any int. The unsigned shift >>> ends the loop for
        // negative values too.
        char[] buf = new char[32];
        int charPos = 32;
        int radix = 1 << shift;
        int mask = radix - 1;
        do {
            buf[--charPos] = digits[i & mask];
            i >>>= shift;
        } while (i != 0);

        String toConvert = new String(buf, charPos, (32 - charPos));
        StringBuilder result = new StringBuilder("");

        // Left-pads with zeros up to minDigits. Longer values are not cut, e.g.
        // toHexString(0x20AC, 2) gives "20ac".
        for (int j = toConvert.length(); j < minDigits; ++j) {
            result.append("0");
        }
        
        result.append(toConvert);
        
        return result.toString();
    }

    /**
     * Convert an integer to a hex string containing the given number of digits.
     * ie toHexString(1,4) returns "0001".
     * @param minDigits
     * @return string
     */
    private static String toHexString(int i, int minDigits) {
        return toUnsignedString(i, 4, minDigits);
    }

}
