/*
 * Parses a nested property selection such as a,b{c,d} into ordered maps of name to sub-property
 * map, and writes such maps back as text. An empty sub-map marks a leaf, the shared WILDCARD map
 * stands for "*", and DEFAULT stands for an empty selection. stringify checks WILDCARD by
 * identity, so a parsed wildcard round-trips as {*}.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * parse dojo.data-style prop:{sub-props}
 * convert parsed properties to normalized string.
 */
@Version("%full_filespec: PropertyParser.java,14:java:W#1 %")
public class PropertyParser {

  /**
   * Key "*" with an empty sub-map; parseAnyLevel returns this very instance for any level
   * containing '*'.
   */
  public final static Map<String,Map> WILDCARD = Collections.<String,Map>singletonMap("*", Collections.<String,Map>emptyMap());
  /**
   * Key "" with an empty sub-map. It is returned for a null or empty expression and used as the
   * sub-map of name{}, which stringifies back to name{}.
   */
  public final static Map<String,Map> DEFAULT = Collections.<String,Map>singletonMap("", Collections.<String,Map>emptyMap());

  /** parse a properties expression and returns a property map
   * @param propExpr properties expression
   * @return defaults to DEFAULT if null, returns WILDCARD for "*"
   */
  public static Map<String, Map> parse(String propExpr) {
    if (propExpr == null)
      return DEFAULT;
    // Example: "a,b{c,d}" parses to {a:{}, b:{c:{}, d:{}}}, while "" or ",," yield an empty map
    // and therefore DEFAULT.
    Map<String, Map> pmap = parseAnyLevel(propExpr);
    return pmap.isEmpty() ? DEFAULT : pmap;
  }

  private static void stringifyToBuffer(Map<String, Map> propMap, StringBuilder b) {
    boolean notfirst = false;
    for (Map.Entry<String, Map> prop : propMap.entrySet()) {
      if (notfirst) {
        b.append(',');
      } else {
        notfirst = true;
      }
      b.append(prop.getKey());
      Map sub = prop.getValue();
      // A leaf prints just its name. DEFAULT is not empty, so it recurses and prints name{} with
      // nothing inside.
      if (sub.isEmpty()) {
        continue;
      } else if (sub == WILDCARD) {
        b.append('{').append("*").append('}');
      } else {
        b.append('{');
        stringifyToBuffer(sub, b);
        b.append('}');
      }
    }
  }

  /** stringify a property map
   */
  public static String stringify(Map<String, Map> propMap) {
    StringBuilder b = new StringBuilder();
    stringifyToBuffer(propMap, b);
    return b.toString();
  }

  /**
   * Scans one level, collecting name characters until ',' or '{'; a brace hands the matched inner
   * text to a recursive call. A '*' anywhere at this level returns WILDCARD at once and drops
   * names already collected, so "a,*" parses as WILDCARD. A '{' with no name before it throws.
   */
  private static Map<String, Map> parseAnyLevel(String propExpr) {
    Map<String, Map> propMap = new LinkedHashMap<String, Map>();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < propExpr.length(); ++i) {
      char ch = propExpr.charAt(i);
      if (ch == '{') {
        if (b.length() == 0)
          throw new RuntimeException("malformed property at: " + propExpr.substring(i));
        int close = findClosingBrace(propExpr, i+1);
        String subExpr = propExpr.substring(i+1, close);
        Map<String, Map> sub = parseAnyLevel(subExpr);
        propMap.put(validateName(b), sub.isEmpty() ? DEFAULT : sub);
        b = new StringBuilder();
        // also skips the separator following the closing brace
        i = close + 1;
      } else if (ch == '*') {
        return WILDCARD;
      } else if (ch == ',') {
        // Empty names between commas, as in "a,,b", are skipped.
        if (b.length() == 0)
          continue;
        propMap.put(validateName(b), Collections.<String,Map>emptyMap());
        b = new StringBuilder();
      } else {
        b.append(ch);
      }
    }
    if (b.length() != 0)
      propMap.put(validateName(b), Generic.<String,Map>hashMap());
    return propMap;
  }

  /**
   * COMMENTS mode ignores the spaces inside the pattern. It accepts a letter-led word of letters,
   * digits and underscores, optionally followed by a colon and a second such word, e.g.
   * oslc_cm:closed. It rejects _x, a:b:c, and the " b" left by "a, b".
   */
  private final static Pattern PROPERTY_NAME_RE = Pattern.compile(
      "\\p{Alpha}[\\p{Alnum}_]*" +
      "(?: : \\p{Alpha}[\\p{Alnum}_]* )?",
      Pattern.COMMENTS);
  
  /** return property name, or throw exception
   */
  private static String validateName(StringBuilder b) {
    if (PROPERTY_NAME_RE.matcher(b).matches())
      return b.toString();
    throw new RuntimeException("malformed property name: " + b);
  }
  
  /** return index in propExpr of the } that matches the one before index
   * @throws RuntimeException if not found
   */
  private static int findClosingBrace(String propExpr, int index) {
    // The count starts at one for the brace just before index. For a{b{c}}, the scan starts after
    // the first brace, reaches two at the inner brace, and returns the index of the last }.
    int cnt = 1;
    for (int i = index; i < propExpr.length(); ++i) {
      char ch = propExpr.charAt(i);
      if (ch == '{') { ++cnt; continue; }
      if (ch == '}') {
        --cnt;
        if (cnt == 0) return i;
        continue;
      }
    }
    throw new RuntimeException("unmatched properties brace after: " + propExpr.substring(index));
  }

}
