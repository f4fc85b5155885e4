/*
 * Decides, for a requested property map, which Synergy attributes a change request query must
 * fetch and how each OSLC property will be produced. expandAndSift first lets the PropertyExpander
 * turn a wildcard or default request into explicit names. sift then maps each name to its Synergy
 * name and sorts it into plain attributes, user links, other links, discussions, state predicates,
 * contributors or a few flags. It rejects private attributes with 403. The outcome is carried in a
 * Sifted object holding the collections sift built.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.util.Generic;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: PropertySifter.java,29:java:W#1 %")
public class PropertySifter {

  private static final Logger log = Logger.getLogger(PropertySifter.class);

  private final RenameProperties renamer; 
  private final PropertyExpander expander;
  
  public PropertySifter(RenameProperties renamer, PropertyExpander expander) {
    this.renamer = renamer;
    this.expander = expander;
  }

  /**
   * Either a name rule or a web-type rule alone makes an attribute private. sift refuses such
   * properties with 403, but only after its earlier branches, so a private name with a CCM_LOG web
   * type is still served as a discussion.
   */
  static boolean isPrivateAttributeDef(AttributeDefinition ad) {
    String webType = ad.getWebType();
    String name = ad.getName();
    return
        name.equals("associated_task") ||
        name.equals("has_associated_task") ||
        name.equals("associated_cv") ||
        name.equals("has_associated_task") ||
        name.equals("attachment") ||
        name.equals("transition_log") ||
        name.equals("has_associated_cv") ||
        name.equals("NONE") ||
        name.startsWith("_") ||
        name.startsWith("{") ||
        // disable e-signatures
        webType.equals("CCM_E_SIGNATURE") ||
        webType.equals("CCM_SUBSCRIPTION") ||
        // disable Synergy "has_xxx" relation viewers
        (webType.equals("CCM_RELATION") && ad.getName().startsWith("has_"))
        ;
  }

  /**
   * Looks the name up directly in the process, with no renaming and no synthetic fallback.
   */
  public static boolean isPrivateAttribute(String attributeName, CrProcess process) {
    return isPrivateAttributeDef(process.getAttributeDef(attributeName));
  }

  /** The process attribute, else (no process attribute) the OSLC name's own synthetic definition. */
  public static AttributeDefinition attributeDef(String attr, String prop, CrProcess process) {
    // Only ProcessException triggers the fallback; if the OSLC name also fails, that second
    // exception propagates to the caller.
    try {
      return process.getAttributeDef(attr);
    } catch (ProcessException e) {
      return process.getAttributeDef(prop);
    }
  }

  /** List the actual underlying attributes that we will query from Synergy.
   *  including ones that are needed for OSLC-CM properties.
   */
  public Sifted sift(Map<String,Map> requestedProperties, CrProcess process) throws RestException {
    List<String> underlyingAttributes = (List<String>) Generic.arrayList();
    // always have record key/PK
    underlyingAttributes.add("cvid");
    List<String> attrProps = (List<String>)Generic.arrayList();
    Map<String,Map> linkProps = (Map<String,Map>)Generic.hashMap();
    List<String> discussionProps = (List<String>)Generic.arrayList();
    Map<String,Map> userLinkProps = (Map<String,Map>)Generic.hashMap();
    Map<String,Map> contribProps = Generic.hashMap();
    List<String> statePredicates = Generic.arrayList();
    boolean wantsClosed = false;
    boolean wantsInstanceShape = false;
    boolean wantsServiceProvider = false;
    boolean wantsAssociatedTasks = false;
    
    // Branch order decides the category. The fixed OSLC names and log-typed attributes are routed
    // before the synthetic, private and kind checks, so none of them is warned about or rejected.
    // underlyingAttributes may hold repeats, e.g. crstatus once per requested state predicate plus
    // once for closeDate.
    for (Map.Entry<String,Map> entry : requestedProperties.entrySet()) {
      String prop = entry.getKey();
      // Skips the "" key that DEFAULT carries when it reaches here unexpanded.
      if (prop.equals(""))
        continue;
      // The definition is resolved up front. A name unknown under both its Synergy and OSLC forms
      // therefore fails here, even for the fixed OSLC names whose branches do not use it.
      String attr = renamer.toSynergy(prop);
      AttributeDefinition ad = attributeDef(attr, prop, process);

      if ("oslc:instanceShape".equals(prop)) {
        wantsInstanceShape = true;
      } else if ("oslc:serviceProvider".equals(prop)) {
        wantsServiceProvider = true;
      } else if ("oslc_cm:tracksChangeSet".equals(prop)) {
          wantsAssociatedTasks = true;
      } else if (ad.getWebType().equals("CCM_LOG") || prop.equals("oslc:discussion")) {
        underlyingAttributes.add(prop);
        discussionProps.add(prop);
      } else if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(prop)) {
        underlyingAttributes.add("crstatus");
        statePredicates.add(prop);
      } else if ("dcterms:contributor".equals(prop)) {
        // A contributor needs every contributor attribute fetched; the where-clause side ORs over
        // the same list.
        for (String contrib : RenameProperties.DC_CONTRIBUTORS) {
          underlyingAttributes.add(contrib);
        }
        contribProps.put(prop, entry.getValue());
      } else if (PropertyExpander2.OSLC_CM_LINKS.contains(prop)) {
        linkProps.put(prop, entry.getValue());
      } else if (prop.equals("oslc_cm:closeDate")) {
        // force crstate and "relevant" date attributes to be selected
        underlyingAttributes.add("crstatus");
        // These are the same date attributes the close-date query compares, so the close date can
        // be derived from them together with crstatus.
        underlyingAttributes.addAll(process.getClosedStatePredicateDateAttributes());
        wantsClosed = true;
      } else if (ad.isSynthetic() & ! prop.equals("oslc:score")) {
        log.warn("The attribute '" + attr + "' is " +
              "not defined in your CR process. " +
              "OSLC tools cannot set or get it until it is added.");
      } else if (isPrivateAttributeDef(ad)) {
        throw new RestException(HttpServletResponse.SC_FORBIDDEN,
            StringBundle.forName("52_patch").getResourceString("reservedPropertyX", prop));
      } else if (ad.isRelationship() || ad.isRemoteLink()) {
        linkProps.put(prop, entry.getValue());
      } else {
        // User attributes are both fetched and listed as user links, so attributeAndUserProps
        // includes them but attributeProps does not.
        if (ad.isUser()) {
          userLinkProps.put(prop, entry.getValue());
          underlyingAttributes.add(prop);
        } else {
          underlyingAttributes.add(prop);
          attrProps.add(prop);
        }
      }
    }
    Sifted result =
        new Sifted(underlyingAttributes, attrProps, linkProps, userLinkProps, statePredicates, discussionProps, contribProps);
    result.setWantsServiceProvider(wantsServiceProvider);
    result.setWantsCloseDate(wantsClosed);
    result.setWantsInstanceShape(wantsInstanceShape);
    result.setWantsAssociatedTasks(wantsAssociatedTasks);
    return result;
  }

  /** using the property expander, complete the "*" query with all attributes
   * sift the request.
   * Attributes that are not defined in the CR process are logged as a warning,
   * see {@link AttributeDefinition#isSynthetic()}
   */
  public Sifted expandAndSift(Map<String,Map> requestedProperties, CrProcess process) throws RestException {
    Map<String,Map> expandedRequestedProperties = expander.expand(requestedProperties, process);
    return sift(expandedRequestedProperties, process);
  }

  /**
   * The constructor takes the collections, and the four flags are set afterwards through setters.
   * Getters hand out those same collections, so a change made by one caller is seen by every other
   * reader.
   */
  public static class Sifted {

    private final List<String> underlyingAttributes;
    private final List<String> attributeProps;
    private final List<String> statePredicates;
    private final Map<String,Map> linksProps;
    private final Map<String,Map> userLinkProps;
    private final List<String> discussionProps;
    private final Map<String,Map> contributorProps;
    private boolean wantsCloseDate;
    private boolean wantsInstanceShape;
    private boolean wantsServiceProvider;
    private boolean wantsAssociatedTasks;
    
    private Sifted(
        List<String> underlyingAttributes,
        List<String> attributeProps,
        Map<String,Map> linksProps,
        Map<String,Map> userLinkProps,
        List<String> statePredicates,
        List<String> discussionProps,
        Map<String,Map> contributorProps) {
      this.attributeProps = attributeProps;
      this.linksProps = linksProps;
      this.statePredicates = statePredicates;
      this.underlyingAttributes = underlyingAttributes;
      this.userLinkProps = userLinkProps;
      this.discussionProps = discussionProps;
      this.contributorProps = contributorProps;
    }

    public List<String> underlyingAttributes() { return this.underlyingAttributes; }
    public Map<String,Map> userProps() { return this.userLinkProps; }
    public List<String> attributeProps() { return this.attributeProps; }
    /**
     * Builds a new list: plain attribute properties in sift order, then user property names in the
     * map's iteration order.
     */
    public List<String> attributeAndUserProps() {
      List<String> result = (List) Generic.arrayList(attributeProps.size() + userLinkProps.size());
      result.addAll(attributeProps);
      result.addAll(userLinkProps.keySet());
      return result;
    }
    public List<String> statePredicates() { return this.statePredicates; }
    public Map<String,Map> linkProps() { return this.linksProps; }

    public boolean wantsCloseDate() {
      return this.wantsCloseDate;
    }

    public boolean wantsInstanceShape() {
      return wantsInstanceShape;
    }

    public List<String> discussionProps() {
      return discussionProps;
    }

    public Map<String,Map> contributorProps() {
      return this.contributorProps;
    }

    public void setWantsServiceProvider(boolean v) {
      wantsServiceProvider = v;
    }

    public boolean wantsServiceProvider() {
      return wantsServiceProvider;
    }

    public void setWantsCloseDate(boolean v) {
      wantsCloseDate = v;
    }

    public void setWantsInstanceShape(boolean v) {
      wantsInstanceShape = v;
    }

    public void setWantsAssociatedTasks(boolean v) {
      wantsAssociatedTasks = v;
    }

    public boolean wantsAssociatedTasks() {
      return wantsAssociatedTasks;
    }
  }

}
