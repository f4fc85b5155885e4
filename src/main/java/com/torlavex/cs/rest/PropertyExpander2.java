/*
 * Extends property expansion so that a wildcard or default property request becomes the full set
 * of process attributes. It adds the fixed OSLC-CM attribute names, state predicates and link
 * names, each mapped to an empty sub-property map. The query converter checks state predicates
 * against OSLC_CM_STATE_PREDICATES, and the sifter routes names by their membership in the
 * predicate and link sets.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Version("%full_filespec: PropertyExpander2.java,9:java:W#1 %")
public class PropertyExpander2 extends PropertyExpander {
  
  // OSLC-CM URIs for change request bean properties
  public static final List<String> OSLC_CM_ATTRIBUTES = Arrays.asList(
      "oslc:shortTitle",
      "dcterms:description",
      "dcterms:title",
      "dcterms:identifier",
      "dcterms:subject",
      "dcterms:contributor",
      "dcterms:created",
      "dcterms:modified",
      "dcterms:type",
      "dcterms:creator",
      "oslc:discussion",
      "oslc_cm:closeDate",
      "oslc:serviceProvider",
      "oslc:instanceShape",
      "oslc_cm:status"
      );

  /**
   * Membership makes the sifter collect a property as a link instead of fetching it as an
   * attribute.
   */
  public static Set<String> OSLC_CM_LINKS = Generic.<String>hashSet(
      "oslc_cm:relatedChangeRequest",
      "oslc_cm:affectsPlanItem",
      "oslc_cm:affectedByDefect",
      "oslc_cm:tracksRequirement",
      "oslc_cm:implementsRequirement",
      "oslc_cm:affectsRequirement",
      "oslc_cm:testedByTestCase",
      "oslc_cm:affectsTestResult",
      "oslc_cm:blocksTestExecutionRecord",
      "oslc_cm:relatedTestExecutionRecord",
      "oslc_cm:relatedTestCase",
      "oslc_cm:relatedTestPlan",
      "oslc_cm:relatedTestScript",
      "oslc_cm:tracksChangeSet",
      "dcterms:relation"
      );

  /**
   * Membership, together with a Boolean value, sends a where-clause comparison to the crstatus
   * expansion; in the sifter it causes crstatus to be fetched.
   */
  public static Set<String> OSLC_CM_STATE_PREDICATES = Generic.<String>hashSet(
      "oslc_cm:closed",
      "oslc_cm:inprogress",
      "oslc_cm:fixed",
      "oslc_cm:approved",
      "oslc_cm:reviewed",
      "oslc_cm:verified"
      );

  /**
   * Adds each OSLC-CM attribute to the given map in place, all sharing one empty map as
   * sub-properties, and returns that same map.
   */
  private static Map<String,Map> addOslcCmAttributes(Map<String,Map> propMap) {
    final Map emptyMap = Collections.emptyMap();
    for (final String attr : OSLC_CM_ATTRIBUTES)
      propMap.put(attr, emptyMap);
    return propMap;
  }

  /** default attributes for get
   * @param dp  CR process
   * @return list of attribute definitions
   */
  public static List<AttributeDefinition> getDefaultChangeAttributes(CrProcess dp) {
    // Keeps process order and drops only CCM_RELATION attributes whose names start with has_. For
    // example, a has_x relation viewer is skipped while a plain x relation is kept.
    List<AttributeDefinition> defs = dp.getAttributeDefs();
    // creation of empty list to hold all the result
    List<AttributeDefinition> result = (List<AttributeDefinition>)Generic.arrayList(defs.size());
    for (AttributeDefinition def : defs) {
      if (def.getWebType().equals("CCM_RELATION") && def.getName().startsWith("has_")) {
        continue; // skip the synthetic relation attributes
      } else {
        result.add(def);
      }
    }
    return result;
  }

  /** For wildcard or "default", add OSLC-CM properties
   */
  @Override
  public Map<String, Map> expand(Map<String, Map> properties, CrProcess process) {
    Map<String,Map> pmap = properties;
    // Compares by content, so a freshly parsed "*" or empty request is expanded just as the
    // constants are. Any other request is returned unchanged, so explicitly named properties are
    // never augmented.
    if (pmap.equals(PropertyParser.WILDCARD)
        || pmap.equals(PropertyParser.DEFAULT)) {
      // The new map is built from the process attribute definitions; OSLC names put afterwards
      // replace any process attribute of the same name.
      pmap = addOslcCmAttributes(asPropertyMap(process.getAttributeDefs()));
      for (String statePredicate : OSLC_CM_STATE_PREDICATES) {
        pmap.put(statePredicate, Collections.emptyMap());
      }
      for (String link : OSLC_CM_LINKS) {
        pmap.put(link, Collections.emptyMap());
      }
    }
    return pmap;
  }
}
