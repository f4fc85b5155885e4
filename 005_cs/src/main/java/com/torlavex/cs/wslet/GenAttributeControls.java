package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.lifecycle.AttributeDefinition;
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
 * Generates the <TR> rows for each of the attributes.
 * The params should be set in wslet params.
 * The following wslet params are required
 * <ul>
 * <li>One of: <b>(prompting query def)</b>
 * <li><b>PROMPTING_QUERY_DEF</b>
 * <li>or <b>(list of attributes)</b>
 * <li><b>attributeNames</b> Required - List of attribute names to place controls for.
 * <li><b>token</b> Optional - used for the value of the <code>modifiable_in</code> attribute.
 * </ul>
 * <p>
 * The following wslet params are optional:
 * </p>
 * <ul>
 * <li>JAVASCRIPT_IDENTIFIER</li>
 * <li>SUB_TYPE_OF_FORM</li>
 * <li>SUB_FORM</li>
 * <li>GEN_CCM_USER_UPDATE_FUNCTION</li>
 * </ul>
 * <p>
 * The global parameters are copied into each attribute include<br>
 * If instead <code>PROMPTING_QUERY_DEF</code> is specified,
 * then name/pseudonym mappings are generated using any WSLET parameter
 * <code>JAVASCRIPT_IDENTIFIER</code> for the variable that contains the map.
 * The layout of the names map is
 * <code>mapName['name'] = 'pseudonymName'</code>.</p>
 * <p>The ID specified in JAVASCRIPT_IDENTIFIER must be globally unique i.e. only one
 * copy of this Wslet should be instantiated for the name map to the attribute.</p>
 *<p>For attributes that are controlled by the CCM_USER dialog, a javascript
 * function named <code>users_update_OnClick</code> is generated unless overriden with
 * an optional <code>GEN_CCM_USER_UPDATE_FUNCTION</code> parameter.
 * The  parameter value is expected to be a function signature with the parameter name.<br>
 * An example value:<br>
 * <object><param name=param2 value="GEN_CCM_USER_UPDATE_FUNCTION=users_update_OnClick(newlist)">
 * </object></p>
 */
public class GenAttributeControls extends Wslet {
    static final Logger log = Logger.getLogger(GenAttributeControls.class);
    public static final String SCCS_ID = "@(#) " +
        "%full_filespec: GenAttributeControls.java,31:java:W#1 %";
    /** Pattern used for matching for custom function names */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile("(\\w+)\\s*\\(\\s*(\\w+)\\s*\\)");
    
    final ListboxDependencies attributeRelationships = PTUtility.getCRProcessSecurity().getListboxDependencies();

    /**
     * Runs the wslet
     */
    @Override
    protected String doRun() throws WsletException {
        // A prompting query definition takes precedence, so attributeNames is ignored whenever
        // PROMPTING_QUERY_DEF is set.
        PromptingQueryDef def =
            (PromptingQueryDef)this.getGlobalParam("PROMPTING_QUERY_DEF");
        if (null != def) {
            return genControlsForPromptingQuery(def);
        } else {
            @SuppressWarnings("unchecked")
            List<String> attributeNames = (List<String>)this.getGlobalParam("attributeNames");
            if (null != attributeNames) {
                String token = (String)getGlobalParam("token");
                return genControlsFromAttrList(token, attributeNames);
            }
        }
        // Reached only when neither global parameter is present.
        throw new WsletException("GenAttributeControls: " +
            "Missing global parameter: attribute names or prompting query definition required");
    }

    /**
     * Emits one SCRIPT block holding the user-update function, then one table row per attribute,
     * in list order.
     */
    private String genControlsFromAttrList(String token, List<String> attributeNames)
        throws WsletException {
        StringBuilder sb = new StringBuilder(1024);
        sb.append(genUserUpdateFunctionJs(attributeNames));
        // Wrapping happens before any control is appended, so only the generated function ends up
        // inside the SCRIPT tags.
        wrapAsHtmlScript(sb);
        // the implicit params
        DependencyChecker hasDepChecker = new DependencyChecker(attributeNames);
        String subTypeOfForm = (String)getLocalParam("SUB_TYPE_OF_FORM");
        String subForm = (String)getLocalParam("SUB_FORM");
        // copy the global params into each generated include
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Hashtable<String, Object> globalParams = new Hashtable(getGlobalParams());
        for (String attribute : attributeNames) {
            ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attribute);
            int dataType = entry.GetDataType();
            boolean hasDependencyChecked = hasDepChecker.attributeHasDependency(attribute);
            globalParams.put("CONTEXT_DATA",
                             createAttributeContextData(token, attribute, attributeNames));
            sb.append(genControl
                      (attribute, null, dataType, subTypeOfForm, subForm,
                       hasDependencyChecked, globalParams));
            sb.append(PTUtility.Line_Separator);
        }
        return sb.toString();
    }

    /**
     * If any attribute-based placeholder names an attribute with no configuration entry, the
     * result is only an error message and no controls are generated.
     */
    private String genControlsForPromptingQuery(PromptingQueryDef query)
        throws WsletException {
        List<Placeholder> invalids = identifyObsoleteAttributes(query);
        if (invalids.size() > 0) {
            return createObsoleteAttributeMessage(invalids);
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append(genNameToPseudonymMapJs(query));
        sb.append(genUserUpdateFunctionJs(query));
        // The name map and the user-update function share one SCRIPT block that comes ahead of the
        // controls.
        wrapAsHtmlScript(sb);
        String subForm = (String)getLocalParam("SUB_FORM");
        ContextData cd = promptingQueryDefToContextData(query);
        // copy the global params into each generated include
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Hashtable<String, Object> globalParams = new Hashtable(getGlobalParams());
        // All placeholders share one context holding every query attribute, unlike the
        // attribute-list path, which builds one per attribute.
        globalParams.put("CONTEXT_DATA", cd);
        CharSequence htmlControls = genControls(query, globalParams, subForm);
        sb.append(htmlControls);
        return sb.toString();
    }

    /**
     * PLACEHOLDER in globalParams is overwritten for each placeholder, and each include is run
     * before the next one replaces it.
     */
    private CharSequence genControls(PromptingQueryDef query, Hashtable globalParams, String subForm) {
        StringBuilder html = new StringBuilder(1024);
        DependencyChecker hasDepChecker = new DependencyChecker(query.getAttributeNames());
        for (Placeholder placeholder : query.getPlaceholders()) {
            globalParams.put("PLACEHOLDER", placeholder);
            String attrGin;
            boolean hasDependencyChecked;
            int dataType;
            // Attribute-based placeholders take their data type from the attribute configuration.
            // Others use their pseudonym as the attribute name and take their data type from their
            // type name, and are never dependency-checked.
            if (placeholder.isAttributeBased()) {
                attrGin = placeholder.getAttributeOrType();
                hasDependencyChecked = hasDepChecker.attributeHasDependency(attrGin);
                dataType = 
                    PTUtility.getSystemData().GetAttributeEntry(attrGin).GetDataType();
            } else {
                attrGin = placeholder.getPseudonymn();
                hasDependencyChecked = false;
                dataType =
                    PTUtility.getControlType(placeholder.getAttributeOrType());
            }
            // Query controls always use the QUERY form subtype; the SUB_TYPE_OF_FORM wslet
            // parameter is not read on this path.
            String subTypeOfForm = "QUERY";
            html.append(genControl
                        (attrGin, placeholder.getPseudonymn(), dataType,
                         subTypeOfForm, subForm, hasDependencyChecked, globalParams));
            html.append(PTUtility.Line_Separator);
        }
        return html;
    }
    
    /**
     * This generates a Javascript Map from api name to pseudonym.
     * 
     * @param query query definition whose placeholders are mapped
     * @return a prompting query def map from api name to pseudonym.
     */
    private CharSequence genNameToPseudonymMapJs(PromptingQueryDef query) {
        // A missing or empty JAVASCRIPT_IDENTIFIER falls back to nameToPseudonymMap. Two copies of
        // this wslet on one page would declare the same variable.
        String javascriptIdentifier = (String)getLocalParam("JAVASCRIPT_IDENTIFIER");
        if (null == javascriptIdentifier || javascriptIdentifier.length() == 0) {
            javascriptIdentifier = "nameToPseudonymMap";
        }
        StringBuilder js = new StringBuilder();
        js.append("var ").append(javascriptIdentifier).append(" = new Object();");
        js.append(PTUtility.Line_Separator);
        for (Placeholder placeholder : query.getPlaceholders()) {
            // Both key and value go through valueToJSString, giving one line per placeholder in
            // the form map['name'] = 'pseudonymName'.
            String key = StringUtils.valueToJSString(placeholder.getName());
            String value = StringUtils.valueToJSString(placeholder.getPseudonymn());
            js.append(javascriptIdentifier)
                .append("[").append(key).append("] = ").append(value).append(";");
            js.append(PTUtility.Line_Separator);
        }
        return js;
     }

    /**
     * Generates a list of update JavaScript functions for CCM_USER type attributes.
     * The function call is based on any wslet parameter
     * <code>GEN_CCM_USER_UPDATE_FUNCTION</code>. If that is not specified,
     * the function is <code>users_update_OnClick(newlist)</code>
     * @param attributeNames attribute names used to identify any user attributes
     * @return javascript function code
     * @throws WsletException
     */
    private CharSequence genUserUpdateFunctionJs(List<String> attributeNames) throws WsletException {
        // The function is always emitted, even with an empty body when no attribute has data type
        // 172.
        String[] namePair = getFunctionNameAndParameter();
        StringBuilder body = new StringBuilder();
        for (String attributeName : attributeNames) {
            ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attributeName);
            // Only attributes whose configured data type is 172 get a setUserList call. The
            // function's own parameter is passed on as the list.
            if (entry.GetDataType() == 172) {
                body.append("\t");
                body.append("CtrlUtils.setUserList('");
                body.append(attributeName);
                body.append("', ").append(namePair[1]).append(");");
                body.append(PTUtility.Line_Separator);
            }
        }
        // The name pair and body give, for example, "function users_update_OnClick(newlist)"
        // followed by the braced body.
        return buildJsFunction(namePair[0], new String[] { namePair[1] }, body);
    }
    
    /**
     * Generates a list of update JavaScript functions for CCM_USER type attributes.
     * The function call is based on any wslet parameter
     * <code>GEN_CCM_USER_UPDATE_FUNCTION</code>. If that is not specified,
     * the function is <code>users_update_OnClick(newlist)</code>
     * @param query query definition used to identify any user attributes
     * @return javascript function code
     * @throws WsletException
     */
    private CharSequence genUserUpdateFunctionJs(PromptingQueryDef query) throws WsletException {
        String[] namePair = getFunctionNameAndParameter();
        StringBuilder body = new StringBuilder();
        for (Placeholder placeholder : query.getPlaceholders()) {
            // Placeholders are keyed by pseudonym here, matching the SUB_ATTR name their controls
            // are generated with.
            if (placeholder.isUserAttribute()) {
                body.append("\t");
                body.append("CtrlUtils.setUserList('");
                body.append(placeholder.getPseudonymn());
                body.append("', ").append(namePair[1]).append(");");
                body.append(PTUtility.Line_Separator);
            }
        }
        return buildJsFunction(namePair[0], new String[] { namePair[1]}, body);
    }
    
    /**
     * Gets from the wslet Params, the paramter
     * <code>GEN_CCM_USER_UPDATE_FUNCTION</code>, if it exists and
     * returns a string array with two elements. The first is the
     * function name, and the second is the List parameter name.
     * @return an array containing the function name and its single parameter
     * @throws WsletException
     */
    private String[] getFunctionNameAndParameter() throws WsletException {
        // A missing or empty parameter keeps the defaults users_update_OnClick and newlist.
        String function  = (String)getLocalParam("GEN_CCM_USER_UPDATE_FUNCTION");
        String fname = "users_update_OnClick";
        String pname = "newlist";
        if (null != function && function.length() != 0) {
            // The whole value must be one word, then a single word parameter in parentheses. "f(
            // list )" gives ["f", "list"], while "f(a, b)" or "f()" throws.
            Matcher matcher = FUNCTION_PATTERN.matcher(function);
            if (!matcher.matches()) {
                throw new WsletException("Invalid value"
                    + " wslet parameter value: GEN_CCM_USER_UPDATE_FUNCTION=" + function);
            }
            fname = matcher.group(1);
            pname = matcher.group(2);
        }
        return new String[] { fname, pname };
    }
    
    /**
     * Creates the generated function from a name, the parameter names, and the body
     * that is enclosed within the function in curly braces.
     * @param functionName the name of the function
     * @param parameterNames the list of parameter names
     * @param body the text to place in the function before the closing curly braces
     */
    static CharSequence buildJsFunction
        (String functionName, String[] parameterNames, CharSequence body) {
        StringBuilder fdef = new StringBuilder();
        fdef.append("function ");
        fdef.append(functionName);
        fdef.append("(");
        // Names are comma-separated, so {"a", "b"} gives "f(a, b)" and an empty array gives "f()".
        for (int i = 0; i < parameterNames.length; ++i) {
            fdef.append(parameterNames[i]);
            if (i < parameterNames.length - 1) {
                fdef.append(", ");
            }
        }
        fdef.append(")");
        fdef.append(PTUtility.Line_Separator);
        fdef.append("{");
        fdef.append(PTUtility.Line_Separator);
        fdef.append(body);
        // A line separator always follows the body, so the closing brace sits on its own line even
        // if the body has no trailing newline.
        fdef.append(PTUtility.Line_Separator);
        fdef.append("}");
        fdef.append(PTUtility.Line_Separator);
        return fdef;
    }
    
    /**
     * Determines the include file name for a particular attribute and data type.<br>
     * The file is looked up in the attribute controls directory
     * and is of the form attrName.webType<br>
     * Rules for include file name determination:
     * <ul>
     * <li> If the file named attr_name.webType exists, attr_controls/attr_name.webType
     * <li> Else, attr_controls/base.webType
     * </ul>
     * @return string naming the control file
     */
    private static String getRelativeControlPath(String attribute, int dataType) {
        AttributeDefinition attrDef =
            ServiceLocator.processService().getProcess().getAttributeDef(attribute);
        String ui;
        if (!attrDef.isSynthetic()) {
            ui = attrDef.getWebType();
        } else {
            // Casted (synthetic) attributes have no web type, so fall back on
            // the control type of the data type.
            try {
                ui = PTUtility.getControlType(dataType);
            } catch (NoSuchFieldException e) {
                // An unmapped data type is logged and rendered with the CCM_STRING control instead
                // of failing the page.
                log.error("Casted attribute " + attribute + "  of unknown type to "
                          + "CCM_STRING", e);
                ui = "CCM_STRING";
            }
        }        
        String fileRel = attribute + "." + ui;
        // An attribute-specific include file, when it exists on disk, overrides the shared base
        // file for that web type.
        File file = new File(PTUtility.getAttributeControlsDir(), fileRel);
        if (file.exists()) {
            return "attr_controls/" + fileRel;
        }
        return "attr_controls/" + "base." + ui;
    }
    
    private static ContextData promptingQueryDefToContextData
        (PromptingQueryDef query) {
        FormData formData = new FormData();
        // Every attribute of the query is added to one FormData with the flag false.
        for (String attrName : query.getAttributeNames()) {
            formData.addAttribute(new FormAttribute(attrName, false));
        }
        ContextData cd = new ContextData();
        cd.put(formData, 0);
        return cd;
    }
    
    /**
     * Class to determine if each attribute has a dependency to another attribute in the list.
     */
    private static class DependencyChecker {
        private final Set<String> allAttributes;
        private final ListboxDependencies relationships;
        
        public DependencyChecker(Collection<String> attributePlaceHolders) {
            // Copied into a set for constant-time membership checks per child.
            allAttributes = new HashSet<String>(attributePlaceHolders);
            // Fetched here because a static nested class cannot reach the outer instance's
            // attributeRelationships field.
            relationships = PTUtility.getCRProcessSecurity().getListboxDependencies();
        }
        
        public boolean attributeHasDependency(String attribute) {
            // Only children are checked; having a parent on the form does not count as a
            // dependency.
            for (String childAttr : relationships.getChildren(attribute)) {
                if (allAttributes.contains(childAttr)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Builds form data for the attribute, its listbox children and its parent, limited to the
     * attributes actually on this form.
     */
    private ContextData createAttributeContextData
    (String token, String attribute, List<String> attributeNames) {
        Collection<String> attributes = new ArrayList<String>
            (attributeRelationships.getChildren(attribute));
        String parent = attributeRelationships.getParent(attribute);
        if (null != parent) {
            attributes.add(parent);
        }
        attributes.add(attribute);
        FormData formData = new FormData();
        for (String attr : attributes) {
            // Related attributes not on the form are left out, so the include sees only attributes
            // that have controls.
            if (!attributeNames.contains(attr)) continue;
            String value = "";
            // Only modifiable_in gets a value, derived from the token; every other attribute
            // starts empty.
            if (attr.equals("modifiable_in")) {
                value = DbUtils.GetDCM_dbid(token);
            }
            FormAttribute formAttr = new FormAttribute(attr, value, true, false, false);
            // The required flag comes from process security, per attribute.
            formAttr.setRequired(PTUtility.getCRProcessSecurity().isRequiredAttribute(attr));
            formData.addAttribute(formAttr);
        }
        ContextData cd = new ContextData();
        cd.put(formData, 1);
        return cd;
    }
    
    /**
     * Generates the controls for a single attribute as an html table row.
     * 
     * @param attribute is an attribute name, or a pseudonym name for
     *         placeholders that are not attribute based
     * @param pseudonym the name used for the control; the attribute if null
     * @param dataType
     * @param typeOfForm
     * @param subForm
     * @param hasDynamicListbox
     * @param globalParams are the global parms that are included directly in the
     * PTInclude. Usually, this is a copy of getGlobalParams()
     * @return html or script for the control
     */
    private CharSequence genControl(String attribute, String pseudonym, int dataType,
                                    String typeOfForm, String subForm,
                                    boolean hasDynamicListbox, Hashtable globalParams) {
        // A null pseudonym means the control is named after the attribute itself.
        if (null == pseudonym) pseudonym = attribute;
        PTInclude ca = new PTInclude();
        ca.setGlobalParams(globalParams);
        ca.addGlobalParam("PT_ERROR", new PTError());
        // The include path is passed as a parameter name. As its value says, a name without the
        // SUB_ prefix is taken as the file to include.
        ca.addLocalParam
        (getRelativeControlPath(attribute, dataType),
         "param name is assumed to be the file since it doesn't start with 'SUB_'!");
        ca.addLocalParam("SUB_DEP_CHECK", Boolean.toString(hasDynamicListbox));
        ca.addLocalParam("SUB_ATTR", pseudonym);
        ca.addLocalParam("SUB_TYPE_OF_FORM", typeOfForm);
        ca.addLocalParam("SUB_COLUMN_COUNT", "1");
        ca.addLocalParam("SUB_FORM", subForm);
        // Data type 352 gets 76 rows and everything else 4. Data type 122 gets size 25 and
        // everything else 30.
        ca.addLocalParam("SUB_ROWS", (dataType == 352) ? "76" : "4");
        ca.addLocalParam("SUB_COLS", "60");
        ca.addLocalParam("SUB_SIZE", (dataType == 122) ? "25" : "30");
        StringBuilder html = new StringBuilder(512);
        html.append(ca.doRun());
        // Each control's output becomes exactly one table row.
        wrapAsHtmlRow(html);
        return html;
    }
    
    private List<Placeholder>
    identifyObsoleteAttributes(PromptingQueryDef query) {
        List<Placeholder> results = new ArrayList<Placeholder>();
        for (Placeholder placeholder : query.getPlaceholders()) {
            // Placeholders that are not attribute-based have no configuration entry to check and
            // are never reported.
            if (!placeholder.isAttributeBased()) continue;
            String attribute = placeholder.getAttributeOrType();
            ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attribute);
            // An attribute is obsolete only when no configuration entry exists for it.
            boolean isValid = entry != null;
            if (!isValid) results.add(placeholder);
        }
        return results;
    }
    
    private String createObsoleteAttributeMessage(List<Placeholder> invalids) {
        StringBuilder builder = new StringBuilder();
        for (Placeholder p : invalids) {
            // Name and type are HTML-encoded before they go into the list items.
            String name = StringUtils.encodeString(p.getName(), "HTML");
            String at_type = StringUtils.encodeString(p.getAttributeOrType(), "HTML");
            builder.append("<LI>").append(name).append(" ").append(at_type).append("</LI>");
            builder.append(PTUtility.Line_Separator);
        }
        // The list items are passed as the argument of the queryPromptInvalidAttributes resource
        // message.
        return PTUtility.getSystemData().getResourceString("queryPromptInvalidAttributes", builder.toString());
    }
    
    /**
     * Wraps the argument <code>sb</code> in <code>TR</code> tags.
     * This allows each attribute control to reside in one row in a table
     */
    private static void wrapAsHtmlRow(StringBuilder sb) {
        sb.insert(0, "<TR>");
        sb.append("</TR>");
    }
    
    /**
     * Wraps the argument <code>sb</code> in <code>SCRIPT</code> tags.
     * This allows the wrapped output to be inserted into a WSLET tag pair.
     */
    private static void wrapAsHtmlScript(StringBuilder sb) {
        sb.insert(0, "<SCRIPT TYPE=\"text/javascript\">" + PTUtility.Line_Separator);
        sb.append("</SCRIPT>");
        sb.append(PTUtility.Line_Separator);
    }

}
