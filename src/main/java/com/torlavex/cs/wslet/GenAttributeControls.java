package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Generates inline controls for attribute usage -- including the 
 * SCRIPT-tag wrapped functions that set inital settings. <p>For each 
 * attribute, selects an attribute control file from attr_controls.  If there 
 * is no file, it looks for base.<webtype>  ie. base.CCM_STRING</p> 
 * This class produces JavaScript to support the layout of controls 
 * with respect to dependencies and user lists. 
 * Create this wslet w/
 * <ul><li>global params required by PTInclude (most probably)</li>
 * <li>local params: see PTInclude and any other included params</li>
 *        <li>global params:
 *       <ul><li><code>PROMPTING_QUERY_DEF</code> if from prompting query</li>
 *       <li><code>attributeNames</code> a list of the attribute names 
 *          to render for if from form</li></ul></li>
 * </ul>
 */
public class GenAttributeControls extends Wslet
{
   static final Logger log = Logger.getLogger(GenAttributeControls.class);
   public static final String SCCS_ID = 
         "@(#) %full_filespec: GenAttributeControls.java,28:java:W#1 %";
   /**
    * Accepts the whole value only, as "name(param)" with optional spaces; "refresh ( list )" gives
    * name "refresh" and parameter "list", and "f(a, b)" is rejected.
    */
   private static final Pattern FUNCTION_PATTERN = 
         Pattern.compile("(\\w+)\\s*\\(\\s*(\\w+)\\s*\\)");
   /**
    * Read once per instance and used for the parent and child lookups when building each
    * attribute's context data.
    */
   final ListboxDependencies attributeRelationships = 
      PTUtility.getCRProcessSecurity().getListboxDependencies();

   /**
    * {@inheritDoc}
    */
   @Override
   protected String doRun() throws WsletException
   {
      String result;
      final PromptingQueryDef pqd = 
         (PromptingQueryDef) getGlobalParam("PROMPTING_QUERY_DEF");
      // A prompting query definition takes precedence: attributeNames is read only when
      // PROMPTING_QUERY_DEF is absent.
      if (pqd != null)
         result = genControlsForPromptingQuery(pqd);
      else
      {
         List<String> attributeNames = 
            (List<String>) getGlobalParam("attributeNames");
         if (attributeNames != null)
            result = genControlsFromAttrList(
               (String)getGlobalParam("token"), attributeNames);
         else
         {
            throw new WsletException("GenAttributeControls: Missing global " +
                  "parameter: attribute names or prompting query definition required");
         }
      }
      return result;
   }
   
   /**
    * Generates the JavaScript and controls for each of the attributes 
    * in the argument list.  Adds the controls to the page.  Controls are 
    * wrapped in tr's, and the function JavaScript is wrapped in a script 
    * tag.
    * @param token of the type of record the attributes can be added or 
    * modified. Must be valid FORM_ID_VALUES value.
    * @param attributeNames
    * @return controls and JavaScript to add to the page.
    * @throws WsletException
    * @see GenAttributeControls#genControlsForPromptingQuery(PromptingQueryDef)
    */
   private String genControlsFromAttrList(final String token,
      final List<String> attributeNames) throws WsletException
   {
      StringBuilder controls = new StringBuilder(1024);
      controls.append(genUserUpdateFunctionJs(attributeNames));
      // Must run before any control rows are appended, because the wrap inserts at offset 0 and
      // appends at the end, so later rows would otherwise land inside the SCRIPT tag.
      wrapAsHtmlScript(controls);
      
      DependencyChecker dependencyChecker = new DependencyChecker(attributeNames);
      
      String typeOfForm = (String) getLocalParam("SUB_TYPE_OF_FORM");
      String subForm = (String) getLocalParam("SUB_FORM");
      // Per-attribute entries go into this copy, so the wslet's own global parameter table is not
      // changed.
      final Hashtable globalParams = new Hashtable(this.getGlobalParams());
      for (String attribute : attributeNames)
      {
         int dataType = 
            PTUtility.getSystemData().GetAttributeEntry(attribute).GetDataType();
         boolean hasDependency = dependencyChecker.attributeHasDependency(attribute);
         // Replaced on every pass, so each control sees only the context of its own attribute,
         // parent and children.
         globalParams.put("CONTEXT_DATA", createAttributeContextData(
               token, attribute, attributeNames));
         final CharSequence control = 
            genControl(attribute, null, dataType, typeOfForm, 
                  subForm, hasDependency, globalParams);
         controls.append(control).append(PTUtility.Line_Separator);
      }
      return controls.toString();
   }

   /**
    * Generates an <tt>INPUT</tt> control for each of the attributes in the
    * {@link PromptingQueryDef#getAttributeNames()}.  Also generates some
    * JavaScript to establish mappings
    * {@link #genNameToPseudonymMapJs(PromptingQueryDef)}
    * and 
    * to initialize the application's choice lists.  All of this output
    * is wrapped in appropriate HTML to render in a page.
    * 
    * @param pqDef
    * @return the JavaScript and HTML.
    * @throws WsletException
    * @see GenAttributeControls#genControlsFromAttrList(String, List)
    */
   private String genControlsForPromptingQuery(final PromptingQueryDef pqDef) 
   throws WsletException
   {
      final List<Placeholder> invalidPlaceholders = 
         identifyObsoleteAttributes(pqDef);
      // If any placeholder names an attribute with no system entry, only the warning is returned,
      // with no script and no controls.
      if (invalidPlaceholders.size() > 0) //then create warning
      {
         return createObsoleteAttributeMessage(invalidPlaceholders);   
      } //else: carry on and build controls for the prompting query
      StringBuilder controls = new StringBuilder(1024);
      controls.append(genNameToPseudonymMapJs(pqDef));
      controls.append(genUserUpdateFunctionJs(pqDef));
      wrapAsHtmlScript(controls);
      
      String subForm = (String) getLocalParam("SUB_FORM");
      final ContextData contextData = promptingQueryDefToContextData(pqDef);
      final Hashtable globalParams = new Hashtable(this.getGlobalParams());
      // Unlike the attribute-list path, one context holding every query attribute is shared by all
      // placeholders.
      globalParams.put("CONTEXT_DATA", contextData);
      final CharSequence controlsForPD = 
         genControls(pqDef, globalParams, subForm);
      controls.append(controlsForPD);
      return controls.toString();
   }

   private CharSequence genControls(final PromptingQueryDef pqDef,
      final Hashtable globalParams, final String subForm)
   {
      StringBuilder controls = new StringBuilder(1024);
      DependencyChecker dependencyChecker = 
         new DependencyChecker(pqDef.getAttributeNames());
      for (final Placeholder placeholder: pqDef.getPlaceholders())
      {
         // Replaced on every pass in the caller's copied table, so each include sees only its own
         // placeholder.
         globalParams.put("PLACEHOLDER", placeholder);
         String attribute;
         boolean hasDependency = false;
         int dataType = -1;
         if (placeholder.isAttributeBased())
         {
            attribute = placeholder.getAttributeOrType(); 
            hasDependency = dependencyChecker.attributeHasDependency(
               attribute);
            // Attribute-based placeholders without a system entry were already turned into the
            // warning, so an entry exists here.
            dataType = 
               PTUtility.getSystemData().GetAttributeEntry(attribute).GetDataType();
         }
         else //is not attr based: some other type of thing in prompting query
         {
            // Other placeholders have no attribute, so the pseudonym stands in for the control
            // lookup, and hasDependency stays false.
            attribute = placeholder.getPseudonymn();
            dataType = 
               PTUtility.getControlType(placeholder.getAttributeOrType());
         }
         final CharSequence control = 
            genControl(attribute, placeholder.getPseudonymn(), dataType, "QUERY", 
                  subForm, hasDependency, globalParams);
         controls.append(control).append(PTUtility.Line_Separator);
      }
      return controls;
   }

   /**
    * Generates a JavaScript object map used to utilize the dependency
    * functions already in the cs applications.  These functions handle the
    * attribute's dependency requirements based on its name.  The pseudonym is used
    * for the value, id, and name of the controls.  The name is used 
    * for the key in the map.
    * 
    * @param pqDef
    * @return the JavaScript string
    */
   private CharSequence genNameToPseudonymMapJs(PromptingQueryDef pqDef)
   {
      String identifier = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
      // A null or empty JAVASCRIPT_IDENTIFIER falls back to nameToPseudonymMap.
      if (identifier == null || identifier.length() == 0)
         identifier = "nameToPseudonymMap";
      StringBuilder js = new StringBuilder();
      js.append("var ").append(identifier).append(" = new Object();");
      js.append(PTUtility.Line_Separator);
      
      for (Placeholder placeholder : pqDef.getPlaceholders())
      {
         // Both key and value go through valueToJSString before being written into the generated
         // assignment. If two placeholders share a name, the later assignment wins in the map.
         String key = StringUtils.valueToJSString(placeholder.getName());
         String pseudonym = 
            StringUtils.valueToJSString(placeholder.getPseudonymn());
         js.append(identifier).append("[").append(key).append("] = "). 
            append(pseudonym).append(";");
         js.append(PTUtility.Line_Separator);
      }
      return js;
   }
   
   /**
    * Produces a JavaScript function for initialize the state of all user 
    * attributes returned by the user listing.  The function name and its
    * parameter name can be obtained from wslet parameter 
    * GEN_CCM_USER_UPDATE_FUNCTION.  If this param is null or empty, 
    * <tt>users_update_OnClick</tt> (function name) and <tt>newlist</tt>
    * (parameter name) are used.
    * @param attributeNames
    * @return this wslet's JavaScript: a function definition
    * @throws WsletException
    */
   private CharSequence genUserUpdateFunctionJs(List<String> attributeNames) 
   throws WsletException
   {
      String[] signature = getFunctionNameAndParameter();
      
      StringBuilder updateLines = new StringBuilder();
      for (String attrName : attributeNames)
      {
         // 172 is the user attribute data type
         if (PTUtility.getSystemData().GetAttributeEntry(attrName).GetDataType() 
               == 172)
         {
            updateLines.append("\t");
            updateLines.append("CtrlUtils.setUserList('").
                append(attrName).
                append("', ").
                append(signature[1]).
                append(");");
            updateLines.append(PTUtility.Line_Separator);
         }
      }      
      // The function is always emitted, with an empty body when no user attributes are present, so
      // the page's call to it still resolves.
      return buildJsFunction(signature[0], new String[]{signature[1]},
            updateLines);
   }

   /**
    * Does basically the same work as 
    * {@link #genUserUpdateFunctionJs(List)} only the 
    * <tt>CtrlUtils.setUserList(...)</tt> call includes the pseudonym as 
    * the attribute being updated instead of the name.
    */
   private CharSequence genUserUpdateFunctionJs(PromptingQueryDef pqDef)
   throws WsletException
   {
      String[] signature = getFunctionNameAndParameter();

      StringBuilder updateLines = new StringBuilder();
      for (Placeholder placeholder : pqDef.getPlaceholders())
      {
         if (placeholder.isUserAttribute())
         {
            updateLines.append("\t");
            updateLines.append("CtrlUtils.setUserList('").
               append(placeholder.getPseudonymn()).
               append("', ").
               append(signature[1]).
               append(");");
            updateLines.append(PTUtility.Line_Separator);
         }
      }
      return buildJsFunction(signature[0], new String[]{signature[1]},
            updateLines);
   }

   /**
    * Obtains the wslet param GEN_CCM_USER_UPDATE_FUNCTION and parses it 
    * into the function name and its parameter name.  If the param has a 
    * null or empty value, returns {@code users_update_OnClick} and 
    * {@code newlist}.
    * @return the function name and the parameter name
    * @throws WsletException
    */
   private String[] getFunctionNameAndParameter() throws WsletException
   {
      String signature = 
         (String) getLocalParam("GEN_CCM_USER_UPDATE_FUNCTION");
      String name;
      String param;
      if (signature == null || signature.length() == 0)
      {
         name = "users_update_OnClick";
         param = "newlist";
      }
      else
      {
         Matcher matcher = FUNCTION_PATTERN.matcher(signature);
         // matches() requires the whole value to fit the pattern; a partial match is rejected with
         // an exception.
         if (matcher.matches())
         {
            name = matcher.group(1);
            param = matcher.group(2);
         }
         else
            throw new WsletException("Invalid value wslet parameter value: " +
                  "GEN_CCM_USER_UPDATE_FUNCTION=" + signature);
      }
      return new String[] { name, param };
   }

   /**
    * Generates JavaScript function definitions (using name, parameters, and body).
    * @param name
    * @param argNames
    * @param functionBody
    * @return the function definition.
    */
   static CharSequence buildJsFunction(final String name, 
      final String[] argNames, final CharSequence functionBody)
   {
      StringBuilder func = new StringBuilder();
      func.append("function ").append(name).append("(");
      // Arguments are comma-separated with none after the last; { "a", "b" } gives "function f(a,
      // b)".
      for (int i=0; i < argNames.length; i++)
      {
         func.append(argNames[i]);
         if (i < argNames.length-1)
            func.append(", ");
      }
      func.append(")").append(PTUtility.Line_Separator);
      func.append("{").append(PTUtility.Line_Separator);
      func.append(functionBody).append(PTUtility.Line_Separator);
      func.append("}").append(PTUtility.Line_Separator);
      return func;
   }

   /**
    * Determines the path below the attribute controls directory of the 
    * attribute control.
    * If there is a control for the web_type of the attribute, it is obtained. 
    * If the web_type is not determined, then a control based on 
    * the corresponding basic DCCM data type is used.  An unknown data type
    * causes the <tt>CCM_STRING</tt> control to be used.
    *  
    * @param name the attribute/fielddef
    * @param dataType
    * @return the relative control name based on type
    */
   private static String getRelativeControlPath(String name, int dataType)
   {
      CrProcess process = ServiceLocator.processService().getProcess();
      String webType;
      try
      {
         // The attribute's own web type comes first. If the process has no definition for the
         // name, the data type decides, and an unknown data type falls back to CCM_STRING.
         webType = process.getAttributeDef(name).getWebType();
      }
      catch (ProcessException e)
      {
         try
         {
            webType = PTUtility.getControlType(dataType);
         }
         catch (NoSuchFieldException e1)
         {
            log.error("Casted attribute " + name + "  of unknown type to " +
               "CCM_STRING", e1);
            webType = "CCM_STRING";
         }
      }
      // For name "severity" and web type CCM_STRING this gives "attr_controls/severity.CCM_STRING"
      // if that file exists, else "attr_controls/base.CCM_STRING". The existence of the base file
      // is not checked.
      final String fileName = name + '.' + webType;
      File control = new File(PTUtility.getAttributeControlsDir(),
            fileName);
      String relativeControlPath;
      if (control.exists())
         relativeControlPath = "attr_controls" + '/' + fileName;
      else
         relativeControlPath = "attr_controls" + "/" +
            "base" + '.' + webType;
      return relativeControlPath;
   }

   /**
    * 
    * @param pqDef
    * @return the ContextData for this BuildPromptingQueryForm
    */
   private static ContextData promptingQueryDefToContextData(PromptingQueryDef pqDef)
   {
      final FormData formData = new FormData();
      for (String attrName : pqDef.getAttributeNames())
         formData.addAttribute(new FormAttribute(attrName, false));
      final ContextData contextData = new ContextData();
      contextData.put(formData, 0);
      return contextData;
   }

   /**
    * Creates context for a Fully initialized <tt>FormAttribute</tt> for the
    * given attribute and for its parent and child attributes, if any, 
    * that are also in the list of attribute names.
    * 
    * @param formName used to obtain the default value of modifiable_in
    * @param attributeName
    * @param attributeNames
    * @return the context data holding the form attributes
    */
   private ContextData createAttributeContextData(String formName, String attributeName, List<String> attributeNames)
   {
      // Copied so that adding the parent and the attribute itself leaves the relationship data
      // untouched.
      Collection<String> children = 
         new ArrayList<String>(attributeRelationships.getChildren(attributeName));
      String parent = attributeRelationships.getParent(attributeName);
      if (null != parent) children.add(parent); //parents for dependency checking (if present)
      children.add(attributeName);
      FormData data = new FormData();
      for (String childAttr : children)
      {
         // Only attributes being rendered are included; parents and children outside the list are
         // dropped.
         if (!attributeNames.contains(childAttr))
            continue;
         // Only modifiable_in gets a default, taken from the form token; all others default to an
         // empty string.
         String defaultValue = childAttr.equals("modifiable_in") ? 
               DbUtils.GetDCM_dbid(formName) : "";
         FormAttribute formAttr = new FormAttribute(childAttr, defaultValue, true, 
            false, false);
         formAttr.setRequired(PTUtility.getCRProcessSecurity().isRequiredAttribute(childAttr));
         data.addAttribute(formAttr);
      }
      ContextData contextData = new ContextData();
      contextData.put(data, 1);
      return contextData;
   }

   /**
    * Adds attribute related parameters to the globalParameters and 
    * executes a PTInclude to get the control html and javascript.  Wraps 
    * the results in a tr.
    * @param attribute must be the actual attribute/fielddef
    * @param pseudonym to use in the submit name,id,value; if 
    * <code>null</code>, then attribute is used
    * @param dataType of the attribute
    * @param typeOfForm non-<code>null</code> local param
    * @param subForm non-<code>null</code> local param
    * @param hasDependency whether the control is dependent on another attribute for its list
    * @param globalParameters must include the call context data of the 
    *        attribute as CONTEXT_DATA.
    * @return the control's representation
    */
   @SuppressWarnings("unchecked")
   private CharSequence genControl(final String attribute, String pseudonym,
      int dataType, String typeOfForm, String subForm, boolean hasDependency,
      Hashtable globalParameters)
   {
      // A null pseudonym means the attribute name is used for the control's submit name, id and
      // value.
      if (pseudonym == null)
         pseudonym = attribute;
      //prepare parameters for a include
      PTInclude include = new PTInclude();
      include.setGlobalParams(globalParameters);
      include.addGlobalParam("PT_ERROR", new PTError());
      final String relativeControlPath = 
         getRelativeControlPath(attribute, dataType);
      // The control path goes in as the parameter name; as the value text states, a name without
      // the SUB_ prefix is taken as the file to include.
      include.addLocalParam(relativeControlPath, 
            "param name is assumed to be the file since it doesn't start" +
            " with 'SUB_'!"
         );
      include.addLocalParam("SUB_DEP_CHECK", Boolean.toString(hasDependency));
      include.addLocalParam("SUB_ATTR", pseudonym);
      include.addLocalParam("SUB_TYPE_OF_FORM", typeOfForm);
      include.addLocalParam("SUB_COLUMN_COUNT", "1");
      include.addLocalParam("SUB_FORM", subForm);
      include.addLocalParam("SUB_ROWS", "4");
      include.addLocalParam("SUB_COLS", "60"); 
      // Data type 122 gets a size of 25; every other type gets 30.
      include.addLocalParam("SUB_SIZE", (dataType == 122 ? "25" : "30"));
      final StringBuilder control = new StringBuilder(512);
      control.append(include.doRun());
      // Wrapping happens after the include has run, so the whole control output sits in one table
      // row.
      wrapAsHtmlRow(control);
      return control;
   }

   /**
    * Only attribute-based placeholders are checked; a placeholder is reported when its attribute
    * has no system data entry.
    */
   private List<Placeholder> identifyObsoleteAttributes(PromptingQueryDef pqDef)
   {
      List<Placeholder> result = new ArrayList<Placeholder>();
      for (Placeholder placeholder : pqDef.getPlaceholders())
      {
         if (placeholder.isAttributeBased())
         {
            String attrName = placeholder.getAttributeOrType();
            if (PTUtility.getSystemData().GetAttributeEntry(attrName) == null)
               result.add(placeholder);
         }
      }
      return result;
   }

   private String createObsoleteAttributeMessage(List<Placeholder> placeholders)
   {
      StringBuilder bldr = new StringBuilder();
      // Names and attributes are HTML-encoded before they go into the list items substituted into
      // the resource message.
      for (Placeholder ph : placeholders)
         bldr.append("<LI>").
            append(StringUtils.encodeString(ph.getName(), "HTML")).
            append(" ").
            append(StringUtils.encodeString(ph.getAttributeOrType(), "HTML")).
            append("</LI>").append(PTUtility.Line_Separator);
      return PTUtility.getSystemData().getResourceString("queryPromptInvalidAttributes", 
         bldr.toString());
   }

   private static void wrapAsHtmlRow(StringBuilder controlArea)
   {
      controlArea.insert(0, "<TR>"); //start tr
      controlArea.append("</TR>");
   }

   private static void wrapAsHtmlScript(StringBuilder controlArea)
   {
      controlArea.insert(0, "<SCRIPT TYPE=\"text/javascript\">" +
         PTUtility.Line_Separator);
      controlArea.append("</SCRIPT>");
      controlArea.append(PTUtility.Line_Separator);
   }
   
   /**
    * Utility for checking for children that are also in the list of all
    * attributes. Simple wrapping of the <tt>ListboxDependencies</tt> for
    * readability
    */
   private static class DependencyChecker
   {
      private final Set<String> allAttributes;
      private final ListboxDependencies relationships;
      
      public DependencyChecker(Collection<String> attributes)
      {
         // Copied into a set so that membership tests are constant-time and duplicate names
         // collapse.
         this.allAttributes = new HashSet<String>(attributes);
         this.relationships = 
            PTUtility.getCRProcessSecurity().getListboxDependencies();
      }
      
      /**
       * Determines whether the given attribute has a dependency to 
       * another attrribute in the list of all attributes.
       * @param attribute
       * @return whether the given attribute has a dependency to 
       * another attrribute in the list of all attributes
       */
      public boolean attributeHasDependency(String attribute)
      {
         // True only when one of this attribute's children is also rendered; a parent in the list
         // does not count.
         for (String child : relationships.getChildren(attribute))
            if (allAttributes.contains(child))
               return true;
         return false;
      }
   }
}
