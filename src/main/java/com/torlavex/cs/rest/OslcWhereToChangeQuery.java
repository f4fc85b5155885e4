/*
 * Translates the comparisons of an OSLC where clause into Synergy query text, using the CR
 * process's attribute and state definitions. visitComparison is the single entry point. It sends
 * identifiers to cr("…") terms. It splits URI values by attribute kind into user, link or
 * relationship terms. It expands boolean state predicates and the close date into crstatus
 * disjunctions, and hands every other comparison to the superclass conversion. The process and
 * renamer are set at construction and only read afterwards.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.queryparser.QueryBuilder;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.DefaultQueryBuilder;
import com.ibm.rational.oslc2.utils.OslcToSynergyQueryGenerator;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.util.Generic;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@Version("%full_filespec: OslcWhereToChangeQuery.java,9:java:W#1 %")
public class OslcWhereToChangeQuery extends OslcToSynergyQueryGenerator.OslcToSynergyQueryConverter {

  private final CrProcess process;
  private final RenameProperties renamer;

  public OslcWhereToChangeQuery(RenameProperties renamer, CrProcess process) {
    this.process = process;
    this.renamer = renamer;
  }

  /**
   * Answers from the process attribute definition: true only for the types "date" and "time".
   */
  protected boolean isDateAttribute(String attrName) {
    AttributeDefinition ad = process.getAttributeDef(attrName);
    String type = ad.getType();
    return "date".equals(type) || "time".equals(type);
  }

  protected String renamePropertyForSynergy(String propName) {
    return renamer.toSynergy(propName); 
  }
  
  /**
   * The order of tests matters. Identifier names are caught before the URI check, so an identifier
   * given as a URI still becomes a cr term built from the URI's toString. Within this method
   * renaming happens only in the URI branch, and dcterms:contributor is handled before it because
   * it spans several attributes.
   */
  @Override
  public QueryBuilder visitComparison(String attrName, String opStr, Object value) {
    if ("dcterms:identifier".equals(attrName) || "change:problem_number".equals(attrName))
      return visitId(opStr, value);
    if (value instanceof URI) {
      if ("dcterms:contributor".equals(attrName))
        return visitDcTermsContributor(opStr, (URI)value);
      attrName = renamePropertyForSynergy(attrName);
      AttributeDefinition ad = process.getAttributeDef(attrName);
      if (ad.isUser())
        return visitUser(attrName, opStr, (URI)value);
      if (ad.isRemoteLink())
        return visitRemoteLink(attrName, opStr, (URI)value);
      return visitRelationship(attrName, opStr, (URI)value);
    }
    // A state predicate takes this path only with a Boolean value; with any other value it reaches
    // the superclass as an ordinary comparison.
    if (PropertyExpander2.OSLC_CM_STATE_PREDICATES.contains(attrName) 
        && value instanceof Boolean)
      return visitStatePredicate(attrName, opStr, (Boolean)value);
    if ("oslc_cm:closeDate".equals(attrName))
      return visitCloseDate(opStr, value);
    return super.visitComparison(attrName, opStr, value);
  }

  /**
   * Values other than Date or String give an empty builder, as do processes with no closed states
   * or no closed-date attributes. Both are checked before anything is appended, so no unbalanced
   * parentheses are written. Example: date attributes A and B with closed states X and Y give
   * ((A-cmp or B-cmp) and (crstatus X or crstatus Y)), with each comparison built by the
   * superclass.
   */
  private QueryBuilder visitCloseDate(String opStr, Object value) {
    DefaultQueryBuilder b = new DefaultQueryBuilder();
    Date d;
    if (value instanceof Date)
      d = (Date)value;
    else if (value instanceof String)
      d = DateUtils.fromAnyXsdDateOrTime((String)value);
    else
      return b;
    List<String> cDateAttrs = process.getClosedStatePredicateDateAttributes();
    List<StateDefinition> cState = process.getStateDefsForPredicate("oslc_cm:closed");
    if (cState.isEmpty() || cDateAttrs.isEmpty())
      return b;
    boolean first = true;
    b.append("((");
    // closeDate = date attr#1 value or closeDate = date attr#2 value ...
    for (String cDateAttr : cDateAttrs) {
      if (first) {
        first = false;
      } else {
        b.append(" or ");
      }
      b.append(super.visitComparison(cDateAttr, opStr, d));
    }
    b.append(") and (");
    // and crstatus is one of the closed substates
    first = true;
    for (StateDefinition cStateDef : cState) {
      if (first) {
        first = false;
      } else {
        b.append(" or ");
      }
      b.append(super.visitComparison("crstatus", "=", cStateDef.getName()));
    }
    b.append("))");
    return b;
  }

  /**
   * The term is negated when exactly one of "value is false" and "operator is !=" holds. So
   * closed=true or closed!=false selects the states carrying the predicate, while closed=false or
   * closed!=true selects all states minus those. Each state becomes crstatus="name", joined by or
   * inside parentheses. If no state qualifies, the builder is still empty and the cvtype="problem"
   * term is written instead.
   */
  private QueryBuilder visitStatePredicate(String attr, String opStr, boolean value) {
    boolean doNotEqual = ! value;
    if (opStr.equals("!="))
      doNotEqual = ! doNotEqual;
    DefaultQueryBuilder b = new DefaultQueryBuilder();
    Collection<StateDefinition> states;
    if (doNotEqual) {
      states = Generic.hashSet(process.getAllStateDefs());
      states.removeAll(process.getStateDefsForPredicate(attr));
    } else {
      states = process.getStateDefsForPredicate(attr);
    }
    boolean first = true;
    for (StateDefinition state : states) {
      if (first) {
        first = false;
        b.append("(");
      } else {
        b.append(" or ");
      }
      b.append("crstatus=\"");
      b.append(state.getName());
      b.append("\"");
    }
    if(b.toString().isEmpty()){
      b.append("cvtype=\"problem\"");
    }else{
      b.append(")");
    }
    return b;
  }
  
  private QueryBuilder visitRemoteLink(String attrName, String opStr, URI value) {
    return visitRelationship(attrName, opStr, value);
  }

  /**
   * Takes the last '/'-separated segment of the raw path and percent-decodes it as UTF-8. For
   * example, .../users/a%20b gives "a b", and a trailing slash is ignored. Returns null only when
   * split leaves no segments, as for the path "/".
   */
  private static String lastComponent(URI in) {
    String[] a = in.getRawPath().split("/");
    if (a.length == 0)
      return null;
    try {
      return URLDecoder.decode(a[a.length-1], "utf-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this platform-default decode is not expected to
      // run.
      return URLDecoder.decode(a[a.length-1]);
    }
  }

  /**
   * Any operator other than != is treated as a plain has_ test. Example: attribute x with value
   * .../cr/42 gives has_x(cr("42")), or not has_x(cr("42")) for !=.
   */
  private QueryBuilder visitRelationship(String attrName, String opStr, URI value) {
    DefaultQueryBuilder b = new DefaultQueryBuilder();
    String current = lastComponent(value);
    if (current == null)
      return new DefaultQueryBuilder();
    if ("!=".equals(opStr))
      b.append("not ");
    b.append("has_");
    b.append(attrName);
    b.append("(");
    cr(current, b);
    b.append(")");
    return b;
  }
  
  /**
   * Reduces the user URI to its last path segment and compares that name through the superclass;
   * an empty path yields an empty builder.
   */
  private QueryBuilder visitUser(String attrName, String opStr, URI value) {
    String userName = lastComponent(value);
    if (userName == null)
      return new DefaultQueryBuilder();
    return super.visitComparison(attrName, opStr, userName);
  }
  
  /**
   * ORs one comparison per attribute in DC_CONTRIBUTORS. It passes the decoded user name as a
   * String, so each comparison goes back through visitComparison without entering the URI branch.
   * An unusable URI or an empty list returns an empty builder before "(" is written.
   */
  private QueryBuilder visitDcTermsContributor(String opStr, URI value) {
    DefaultQueryBuilder b = new DefaultQueryBuilder();
    String userName = lastComponent(value);
    if (userName == null)
      return b;
    String[] attrs = RenameProperties.DC_CONTRIBUTORS;
    if (attrs.length == 0)
      return b;
    boolean first = true;
    b.append("(");
    for (String attr : attrs) {
      if (first) {
        first = false;
      } else {
        b.append(" or ");
      }
      b.append(visitComparison(attr, opStr, userName));
    }
    b.append(")");
    return b;
  }

  /**
   * A double quote would end the quoted literal early, so identifiers containing one are rejected
   * with IllegalArgumentException.
   */
  private static void cr(final String current, DefaultQueryBuilder b) {
    if (current.indexOf('"') >= 0)
      throw new IllegalArgumentException("malformed change request identifier: " + current);
    b.append("cr(\"");
    b.append(current);
    b.append("\")");
  }

  /**
   * Only != negates; every other operator gives a bare cr("value") match, with the value rendered
   * by toString.
   */
  private QueryBuilder visitId(String opStr, Object value) {
    DefaultQueryBuilder b = new DefaultQueryBuilder();
    if (opStr.equals("!="))
      b.append("not ");
    cr(value.toString(), b);
    return b;
  }

}
