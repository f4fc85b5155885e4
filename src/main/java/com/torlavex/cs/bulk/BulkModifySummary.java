/*
 * Collects the outcome of a bulk CR modification and renders it as plain text, as localized
 * resource strings, or as an HTML page through a Velocity template. Callers record each CR with
 * addModifed, passing its attributes that could not be set (empty when all were set), or with
 * addFailed, passing a reason. The static formatters read the summary only through the copying
 * getters. Recording the same CR id twice in one map keeps only the last call's value.
 */
package com.torlavex.cs.bulk;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.velocitytools.PtIncludeTool;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

public class BulkModifySummary {

  public static final String SCCS_ID = "@(#) %full_filespec: BulkModifySummary.java,18:java:W#1 %";

  private Map<String, List<String>> modifiedCrids = new HashMap<String, List<String>>();

  private Map<String, String> failedCrids = new HashMap<String, String>();

  public void addModifed(String crid, List<String> failedAttributes) {
    // Copies the caller's list so later changes to it do not reach the summary; an empty list is
    // stored as the shared empty list, which every formatter treats as a fully successful CR.
    List<String> attrs = failedAttributes.isEmpty() ? Collections
        .<String> emptyList() : Collections
        .unmodifiableList(new ArrayList<String>(failedAttributes));
    modifiedCrids.put(crid, attrs);
  }

  public void addFailed(String crid, String reason) {
    failedCrids.put(crid, reason);
  }

  /**
   * Creates a plain-text details string listing the modified and failed CRs.
   */
  public String toString() {
    StringBuilder mesg = new StringBuilder();
    int index = 0;
    // index runs across both loops, so the separator goes before every entry but the first,
    // whichever map it comes from; one modified and one failed CR give two lines with one
    // separator between. Entries follow hash-map order, not the order they were added.
    for (Iterator iter = modifiedCrids.keySet().iterator(); iter.hasNext(); ++index) {
      if (index > 0)
        mesg.append(System.getProperty("line.separator"));
      String crid = (String) iter.next();
      mesg.append("modifed CR " + crid);
      List<String> failedAttrs = modifiedCrids.get(crid);
      if (!failedAttrs.isEmpty())
        mesg.append("; failed to modify " + failedAttrs);
    }
    for (Iterator iter = failedCrids.keySet().iterator(); iter.hasNext(); ++index) {
      if (index > 0)
        mesg.append(System.getProperty("line.separator"));
      String crid = (String) iter.next();
      mesg.append("failed to modify CR " + crid + "; "
          + failedCrids.get(crid));
    }
    return mesg.toString();
  }

  public Map<String, List<String>> getModifed() {
    return new HashMap<String, List<String>>(modifiedCrids); // returns defensive
                                                            // copy
  }

  public Map<String, String> getFailed() {
    return new HashMap<String, String>(failedCrids);// returns defensive copy
  }

  /**
   * The separator is added only when the successful section is non-empty, so a summary with only
   * failures starts at its first failure; with no failures, the text ends in a trailing separator.
   */
  public static String format( BulkModifySummary summary) {
    StringBuilder sb = new StringBuilder();
    sb.append(formatSuccessfulCrs(summary.getModifed()));
    if(sb.length() > 0) {
      sb.append(PTUtility.Line_Separator);
    }
    sb.append(formatFailedCrs(summary.getFailed()));
    return sb.toString();
  } 

  private static String formatFailedCrs(Map failures) {
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (Iterator iter = failures.keySet().iterator(); iter.hasNext(); ++index) {
      if (index > 0) {
        sb.append(PTUtility.Line_Separator);
      }
      String crid = (String) iter.next();
      String reason = (String) failures.get(crid);
      sb.append(PTUtility.getSystemData().getResourceString("failedToModifyCrXDueToX", new Object[]{crid, reason }));
    }
    return sb.toString();
  }

  /**
   * Maps each attribute name to its display alias, sorts the aliases in natural String order and
   * joins them with ", ". For example, aliases Severity and Owner give "Owner, Severity"; an empty
   * list gives an empty string.
   */
  private static String formatAttributeList(List attributeList) {
    StringBuilder sb = new StringBuilder();
    List<String> aliases = new ArrayList<String>(attributeList.size());
    for(Iterator iter = attributeList.iterator(); iter.hasNext(); ) {
      String attrName = (String) iter.next();
      aliases.add(PTUtility.getSystemData().GetAttributeEntry(attrName).GetAlias(null));
    }
    Collections.sort(aliases);
    Iterator iter = aliases.iterator();
    if(iter.hasNext()) {
      sb.append((String)iter.next());
    }
    while(iter.hasNext()) {
      sb.append(", ");
      sb.append((String)iter.next());
    }
    return sb.toString();
  }

  private static String formatSuccessfulCrs(Map modified) {
    StringBuilder sb = new StringBuilder();
    int index = 0;
    for (Iterator iter = modified.keySet().iterator(); iter.hasNext(); ++index) {
      if (index > 0) {
        sb.append(PTUtility.Line_Separator);
      }
      String crid = (String) iter.next();
      List attributeList = (List)modified.get(crid);
      // An empty list means every requested attribute was set, so the plain success message is
      // used; otherwise the message also names the failed attributes by sorted alias.
      if(attributeList.isEmpty()) {
        sb.append(PTUtility.getSystemData().getResourceString("modifiedCr", crid));
      } else {
        String alias = formatAttributeList(attributeList);
        sb.append(PTUtility.getSystemData().getResourceString("crXModifedAttributesXFailed", new Object[] { crid, alias }));
      }
    }
    return sb.toString();
  }

  /**
   * Builds the bean the template reads under "summary". CRs with no failed attributes only raise
   * successCount, CRs with some failed attributes become warnings, and CRs in the failed map
   * become errors. Each warning and error links to the CR's show form, built from the user's role
   * and database.
   */
  private static void fillContextWithSummary(VelocityContext ctx, UserInfo ui, BulkModifySummary summary) {
    List warnings = new ArrayList();
    int successCount = 0;
    for (Iterator iter = summary.getModifed().entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      List failedAttributes = (List) entry.getValue();
      if (failedAttributes.isEmpty()) {
        ++successCount;
      } else {
        String crid = (String) entry.getKey();
        ModifyErrorBean errorBean = new ModifyErrorBean();
        errorBean.setCrid(crid);
        errorBean.setMessage(formatAttributeList(failedAttributes));
        errorBean.setShowUrl(LinkGenerator.buildCrShowFormUrl(crid, ui.getRole(), ui.getDatabase(), false));
        warnings.add(errorBean);
      }
    }
    List errors = new ArrayList(summary.getFailed().size());
    for (Iterator iter2 = summary.getFailed().entrySet().iterator(); iter2.hasNext();) {
      Map.Entry entry = (Map.Entry) iter2.next();
      String crid = (String) entry.getKey();
      ModifyErrorBean errorBean = new ModifyErrorBean();
      errorBean.setCrid(crid);
      errorBean.setMessage((String) entry.getValue());
      errorBean.setShowUrl(LinkGenerator.buildCrShowFormUrl(crid, ui.getRole(), ui.getDatabase(), false));
      errors.add(errorBean);
    }
    BulkSummaryBean bean = new BulkSummaryBean();
    bean.setSuccessCount(successCount);
    bean.setErrors(errors);
    bean.setWarnings(warnings);
    ctx.put("summary", bean);
  }

  /**
   * Adds the include tool (bound to the user's token) and the helper tool beside the summary, then
   * merges bulk_modify_summary.vm; any merge exception is rethrown unchecked so callers need not
   * declare it.
   */
  public static String formatAsHtml(BulkModifySummary summary, UserInfo ui) {
    VelocityContext ctx = new VelocityContext();
    fillContextWithSummary(ctx, ui, summary);
    ctx.put("ptIncludeTool", new PtIncludeTool(ui.getToken()));
    ctx.put("tool", new VelocityTool());
    try {
      return VelocityUtils
          .mergeAsString(ctx, "user_framework/bulk_modify_summary.vm");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
