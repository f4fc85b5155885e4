/*
 * Builds OSLC resource shapes that describe change request properties: the full shape for a
 * process, a query-results shape that nests that full shape, and a submit shape for a target
 * state. Each public entry point creates a shape whose URL comes from RestUrls. It then filters
 * candidate attributes and passes each one to property(), which picks a builder by attribute type
 * and web type. Every builder starts from constructProp, which copies title, description and the
 * read-only or hidden flags. Transition date and user attributes, collected from all states, are
 * kept out of both show and submit shapes, and one ListboxValues instance is shared by all
 * properties of a single shape build.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.AllowedValues;
import com.ibm.rational.oslc2.resources.PropertyResource;
import com.ibm.rational.oslc2.resources.PropertyResource.Occurrence;
import com.ibm.rational.oslc2.resources.PropertyResource.Representation;
import com.ibm.rational.oslc2.resources.PropertyResource.ValueType;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessForm;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Creation of shapes for all the member
 */
@Version("%full_filespec: ShapeService.java,4:java:W#1 %")
public class ShapeService {

    /**
     * Range URIs for remote link kinds, used as values in LINKS_TO_RANGES; relationshipProperty
     * reaches the change set range through the tracksChangeSet entry.
     */
    private static final String CHANGE_SET_URI = "http://open-services.net/ns/scm#ChangeSet";
    private static final String TEST_SCRIPT_URI = "http://open-services.net/ns/qm#TestScript";
    private static final String TEST_PLAN_URI = "http://open-services.net/ns/qm#TestPlan";
    private static final String TEST_EXECUTION_RECORD_URI = "http://open-services.net/ns/qm#TestExecutionRecord";
    private static final String TEST_RESULT_URI = "http://open-services.net/ns/qm#TestResult";
    private static final String TEST_CASE_URI = "http://open-services.net/ns/qm#TestCase";
    private static final String REQUIREMENT_URI = "http://open-services.net/ns/rm#Requirement";

    /**
     * Used only by definitionUrl, to warn about unknown prefixes.
     */
    private static final Logger log = Logger.getLogger(ShapeService.class);
    
    /**
     * Maps the attribute type string from AttributeDefinition.getType to an OSLC value type;
     * typeForAttribute falls back to String for any type not listed here.
     */
    private static final Map<String, ValueType> TYPES_TO_VALUE_TYPES;
    static {
        TYPES_TO_VALUE_TYPES = Generic.hashMap();
        TYPES_TO_VALUE_TYPES.put("string", ValueType.String);
        // Both text kinds map to String, just as both date and time below map to DateTime.
        TYPES_TO_VALUE_TYPES.put("text", ValueType.String);
        TYPES_TO_VALUE_TYPES.put("uptext", ValueType.String);
        TYPES_TO_VALUE_TYPES.put("date", ValueType.DateTime);
        TYPES_TO_VALUE_TYPES.put("time", ValueType.DateTime);
        TYPES_TO_VALUE_TYPES.put("boolean", ValueType.Boolean);
        TYPES_TO_VALUE_TYPES.put("int", ValueType.Integer);
        TYPES_TO_VALUE_TYPES.put("float", ValueType.Float);
    }

    /**
     * Maps OSLC link names to the range URI set on link properties; the array is laid out as each
     * name followed by its range. A link whose name is absent here gets no range at all.
     */
    private static final Map<String, String> LINKS_TO_RANGES;
    static {
        LINKS_TO_RANGES = Generic.hashMap(new String[] {
           "oslc_cm:relatedChangeRequest",   "http://open-services.net/ns/cm#ChangeRequest",     
           "oslc_cm:affectsPlanItem",        "http://open-services.net/ns/cm#ChangeRequest",
           "oslc_cm:affectedByDefect",       "http://open-services.net/ns/cm#ChangeRequest",
           "oslc_cm:tracksRequirement",      REQUIREMENT_URI,
           "oslc_cm:implementsRequirement",  REQUIREMENT_URI,
           "oslc_cm:affectsRequirement",     REQUIREMENT_URI,
           "oslc_cm:testedByTestCase",       TEST_CASE_URI,
           "oslc_cm:affectsTestResult",      TEST_RESULT_URI,
           "oslc_cm:blocksTestExecutionRecord",    TEST_EXECUTION_RECORD_URI,
           "oslc_cm:relatedTestExecutionRecord",   TEST_EXECUTION_RECORD_URI,
           "oslc_cm:relatedTestCase",    TEST_CASE_URI,
           "oslc_cm:relatedTestPlan",    TEST_PLAN_URI,
           "oslc_cm:relatedTestScript",  TEST_SCRIPT_URI,
           "oslc_cm:tracksChangeSet",    CHANGE_SET_URI,
           // Add any others here.
        });
    }

    /**
     * Builds the shape for a query result page: a repeating change:changeRequest member property
     * whose value shape is the full shape from shapeForChangeRequest, plus exactly one
     * oslc:responseInfo. Each call rebuilds that nested shape, so it costs a full pass over the
     * process attributes.
     */
    public RestCrQueryResultsShape shapeForChangeRequestQueryResults(UserInfo userInfo, CrProcess crProcess) {
        final RestCrQueryResultsShape rval = new RestCrQueryResultsShape(
           RestUrls.forShapeOfChangeRequestQueryResults(userInfo.getContextDatabase(),
                                                        userInfo.getRole()).toString());
        PropertyResource prop = new PropertyResource("change:changeRequest",
           "http://www.ibm.com/xmlns/prod/rational/change/2.0/query_results/change:changeRequest",
           ValueType.Resource, Occurrence.OneOrMany);
        // Marks change requests as the members of the result collection, unlike oslc:responseInfo.
        prop.setMemberProperty(true);
        prop.setRange("http://open-services.net/ns/cm#ChangeRequest");
        prop.setValueShape(shapeForChangeRequest(userInfo, crProcess));
        
        rval.addProperty(prop);
        
        rval.addProperty(new PropertyResource("oslc:responseInfo",
           definitionUrl("oslc:responseInfo"),
           ValueType.LocalResource, Occurrence.ExactlyOne));
        
        return rval;
    }

    /*
     * Collect the transition date and user attributes of all states into a set.
     * These are left out of the shapes.
     */
    private final Set<String> getTransitionAttribute(CrProcess crProcess) {
       // The set removes duplicates when several states share an attribute; a process whose states
       // define neither attribute yields an empty set, and then nothing is skipped.
       final Set<String> rval = Generic.hashSet();
       for (final StateDefinition stateDef : crProcess.getAllStateDefs()) {
          final String transAttribute = stateDef.getTransitionDateAttribute();
          if (transAttribute != null) {
             rval.add(transAttribute);
          }
          final String userAttribute = stateDef.getTransitionUserAttribute();
          if (userAttribute != null) {
             rval.add(userAttribute);
          }
       }
       return rval;
    }
    
    
    /**
     * Builds the full change request shape in four passes: process attributes, then the standard
     * OSLC CM attributes and links mapped back to process attribute names, then the state
     * predicates. Every property is AtMostOne except the predicates, which are ExactlyOne.
     */
    public ChangeRequestShape shapeForChangeRequest(UserInfo userInfo, CrProcess crProcess) {
        final ChangeRequestShape rval = new ChangeRequestShape(
           RestUrls.forShapeOfChangeRequest(userInfo.getContextDatabase(), userInfo.getRole()).toString());
        
        // A single ListboxValues serves every listbox attribute of this shape.
        final ListboxValues listboxValues = new ListboxValues();

        // Computed once before the loops, so each skipOnShow check is a set lookup.
        final Set<String> transitionAttrs = getTransitionAttribute(crProcess);
        
        for (final AttributeDefinition attrDef : crProcess.getAttributeDefs()) {
           final String attrName = attrDef.getName();
            // Private attributes are dropped only in this pass; the OSLC attribute and link passes
            // below check transition attributes only.
            if (PropertySifter.isPrivateAttribute(attrName,crProcess)) {
                continue;
            }

            if (skipOnShow(attrDef, transitionAttrs)) {
                continue;
            }
            
            // Process attributes are named under the change prefix, while the OSLC passes below
            // keep the standard names.
            final String oslcName     = RestProperty.addPrefix("change", attrDef.getName());
            final PropertyResource pr = property(userInfo, oslcName, attrDef, listboxValues, Occurrence.AtMostOne);
            // property returns null for has_ relationships, which leaves them out of the shape.
            if (pr != null) {
                rval.addProperty(pr);
            }
        }

        // Each standard OSLC CM name is translated to its process attribute name, and
        // PropertySifter supplies the definition used for type, title and flags. The shape still
        // uses the OSLC name.
        for (String oslcName : PropertyExpander2.OSLC_CM_ATTRIBUTES) {
           final String synergyName = RenameProperties.V2.toSynergy(oslcName);
           final AttributeDefinition attrDef = PropertySifter.attributeDef(synergyName, oslcName, crProcess);

           if (skipOnShow(attrDef, transitionAttrs)) {
              continue;
           }
           
           final PropertyResource pr = property(userInfo, oslcName, attrDef, listboxValues, Occurrence.AtMostOne);
           if (pr == null) {
               continue;
           }
           rval.addProperty(pr);
        }

        // Links take the same path; property sends attributes whose web type is OSLC_LINK to
        // linkProperty.
        for (String oslcName : PropertyExpander2.OSLC_CM_LINKS) {
           final String synergyName = RenameProperties.V2.toSynergy(oslcName);
           final AttributeDefinition attrDef = PropertySifter.attributeDef(synergyName, oslcName, crProcess);

           if (skipOnShow(attrDef, transitionAttrs)) {
              continue;
           }
           
           final PropertyResource pr = property(userInfo, oslcName, attrDef, listboxValues, Occurrence.AtMostOne);
           if (pr == null) {
               continue;
           }
           rval.addProperty(pr);
        }

        // State predicates are not process attributes, so they are built directly as required,
        // read-only booleans with no title or description.
        for (String oslcName : PropertyExpander2.OSLC_CM_STATE_PREDICATES) {
            final PropertyResource pr =  new PropertyResource(oslcName, definitionUrl(oslcName), ValueType.Boolean, Occurrence.ExactlyOne);
            pr.setReadOnly(true);
            rval.addProperty(pr);
        }
        
        return rval;
    }

    /**
     * Builds the shape for submitting a new change request into the given state from the default
     * form of its submit transition. Required form attributes become ExactlyOne and optional ones
     * AtMostOne, and names come from bestName, so they carry the change prefix.
     */
    public ChangeRequestShape shapeForSubmitToState(UserInfo userInfo, String state, CrProcess crProcess) {
        final ChangeRequestShape rval = new ChangeRequestShape(
           RestUrls.forShapeOfSubmitToState(userInfo.getContextDatabase(), userInfo.getRole(), state).toString());
        
        // The submit transition for the state supplies the form that decides which attributes
        // appear.
        final Transition submitTransition = crProcess.getTransitionForSubmit(state);
        final ListboxValues listboxValues = new ListboxValues();
        final ProcessForm transitionForm =  submitTransition.getDefaultTransitionForm();

        final Set<String> transitionAttrs = getTransitionAttribute(crProcess);
        
        // Required attributes use ExactlyOne, which also makes listboxProperty leave the listbox
        // default out of the allowed values.
        for (final AttributeFormat attrFormat : transitionForm.getRequiredAttributes()) {
           final AttributeDefinition attrDef = crProcess.getAttributeDef(attrFormat.getAttributeName());
           
           if (skipOnSubmit(attrDef,transitionAttrs,crProcess)) {
              continue;
           }
           
           final PropertyResource pr = property(userInfo, bestName(attrDef), attrDef, listboxValues, Occurrence.ExactlyOne);
           if (pr != null) {
              rval.addProperty(pr);
           }
        }
        
        // Optional attributes use AtMostOne, so a listbox here can offer the default value.
        for (final AttributeFormat attrFormat : transitionForm.getOptionalAttributes()) {
            final AttributeDefinition attrDef = crProcess.getAttributeDef(attrFormat.getAttributeName());
           
            if (skipOnSubmit(attrDef,transitionAttrs, crProcess)) {
               continue;
            }
            
            final PropertyResource pr = property(userInfo, bestName(attrDef), attrDef, listboxValues, Occurrence.AtMostOne);
            if (pr != null) {
               rval.addProperty(pr);
            }
        }
        
        return rval;
    }
    
    /**
     * Submit shapes leave out five fixed names (crstatus, submitter, creator, created_in,
     * create_time), plus private attributes and transition attributes.
     */
    private boolean skipOnSubmit(AttributeDefinition attrDef, Set<String> transitionAttrs, CrProcess crProcess) {
       final String attrName = attrDef.getName();
       return ("crstatus".equals(attrName) ||
               "submitter".equals(attrName) ||
               "creator".equals(attrName) ||
               "created_in".equals(attrName) ||
               "create_time".equals(attrName) ||
               PropertySifter.isPrivateAttribute(attrName, crProcess) ||
               transitionAttrs.contains(attrName));
    }
    
    
    /**
     * Show shapes only exclude transition date and user attributes; the caller handles private
     * attributes where needed.
     */
    private boolean skipOnShow(AttributeDefinition attrDef, Set<String> transitionAttrs) {
       return transitionAttrs.contains(attrDef.getName());
    }
    
    
    /**
     * Picks a builder by checking, in order: a child or sibling type, the OSLC_LINK web type, the
     * two listbox web types, user attributes, CCM_LOG, and otherwise a plain attribute. The order
     * matters, so a child attribute with a listbox web type still becomes a relationship. Returns
     * null only for has_ relationships.
     */
    static PropertyResource property(UserInfo userInfo, String oslcName,
                                     AttributeDefinition attrDef,
                                     ListboxValues listboxValues,
                                     Occurrence occurance) {
        final String webTypeName = attrDef.getWebType();
        final String attrType    = attrDef.getType();
        // getWebType and getType must not be null, since equals is called on them directly.
        boolean isLink = webTypeName.equals("OSLC_LINK");
        boolean isResource = attrType.equals("child") || attrType.equals("sibling");
        boolean isListbox = webTypeName.equals("CCM_LISTBOX") || webTypeName.equals("CCM_VALUELISTBOX");
        boolean isLog = webTypeName.equals("CCM_LOG");
        
        final PropertyResource rval;
        
        // Relationship attributes are recognised by their type, not their web type.
        if (isResource) {
           if (attrDef.getName().startsWith("has_")) {
              // "has_" relationships are not part of the shape
              rval = null;
           } else {   
              rval = relationshipProperty(userInfo, oslcName, attrDef);
           }
        } else if (isLink) {
           rval = linkProperty(oslcName, attrDef);
        } else if (isListbox) {
           rval = listboxProperty(userInfo, oslcName, attrDef, listboxValues, occurance);
        } else if (attrDef.isUser()) {
           rval = userProperty(oslcName, attrDef, occurance);
        } else if (isLog) {
           rval = logProperty(oslcName, attrDef, occurance);
        } else {
           rval = attributeProperty(oslcName, attrDef, occurance);
        }

        return rval;
    }

    /**
     * Log attributes are always exposed as read-only Discussion resources, whatever the web type
     * says.
     */
    private static PropertyResource logProperty(String oslcName, AttributeDefinition attrDef, Occurrence occurance) {
        PropertyResource rval = constructProp(oslcName, attrDef, ValueType.Resource, occurance);
        rval.setRange("http://open-services.net/ns/core#Discussion");
        rval.setReadOnly(true);
        return rval;
    }

    /**
     * User attributes are references to Person resources. creator and modify_user are forced
     * read-only, while other user attributes keep whatever constructProp set from the web type.
     */
    private static PropertyResource userProperty(String oslcName, AttributeDefinition attrDef, Occurrence occurance) {
        PropertyResource rval = constructProp(oslcName, attrDef, ValueType.Resource, occurance);
        final String synergyName = attrDef.getName();
        if (synergyName.equals("creator") || synergyName.equals("modify_user")) {
           rval.setReadOnly(true);
        }
        rval.setRepresentation(Representation.Reference);
        rval.setRange("http://xmlns.com/foaf/0.1/#Person");
        return rval;
    }

    /**
     * Allowed values come from the listbox entries for CCM_LISTBOX and from the value listbox
     * entries otherwise. An entry with a null value stands for the default and is replaced by the
     * system listbox default, but only when the occurrence is not ExactlyOne and the attribute is
     * not modifiable_in; otherwise it is dropped. For example, entries (null, high, low) give
     * default, high, low on an optional attribute but only high, low on a required one.
     */
    private static PropertyResource listboxProperty(UserInfo userInfo, String oslcName, AttributeDefinition attrDef, ListboxValues listboxValues, Occurrence occurance) {
        PropertyResource rval = constructProp(oslcName, attrDef, ValueType.String, occurance);
        List<NameValueBean> beans = attrDef.getWebType().equals("CCM_LISTBOX") ?
                listboxValues.getListboxEntries(userInfo, attrDef.getName()) :
                listboxValues.getValueListboxEntries(userInfo, attrDef.getName());
        
        AllowedValues allowedValues = new AllowedValues();
        for (NameValueBean bean : beans) {
            final String beanValue = bean.getValue();
            final boolean isDefault =  (beanValue == null);
            if (isDefault) {
               if (occurance != Occurrence.ExactlyOne && !attrDef.getName().equals("modifiable_in")) {
                  allowedValues.addAllowedValue(PTUtility.getSystemData().GetListboxDefault());
               }
            } else {
               allowedValues.addAllowedValue(beanValue);
           }
        }
        rval.setAllowedValues(allowedValues);
        
        return rval;
    }

    /**
     * Plain attributes get their value type from typeForAttribute; create_time, created_in and
     * modify_time are forced read-only.
     */
    private static PropertyResource attributeProperty(String oslcName, AttributeDefinition attrDef, Occurrence occurance) {
        PropertyResource rval = constructProp(oslcName, attrDef, typeForAttribute(attrDef), occurance);
        final String synergyName = attrDef.getName();
        if ((  synergyName.equals("create_time")
                || synergyName.equals("created_in")
                || synergyName.equals("modify_time"))) {
           rval.setReadOnly(true);
        }
        return rval;
    }

    /**
     * Common base for every builder. It sets the name and definition URL from the OSLC name, sets
     * title and description only when they are non-empty, and sets read-only for CCM_READONLY and
     * hidden for CCM_HIDDEN. Builders may add read-only afterwards but never clear it.
     */
    private static PropertyResource constructProp(String oslcName, AttributeDefinition attrDef, ValueType valueType, Occurrence occurance) {
        final PropertyResource rval =  new PropertyResource(oslcName, definitionUrl(oslcName), valueType, occurance);
        final String attrAlias = attrDef.getAlias();
        if (!PTUtility.isNullOrEmpty(attrAlias)) {
            rval.setTitle(attrAlias);
        }
        final String attrDescription = attrDef.getDescription();
        if (!PTUtility.isNullOrEmpty(attrDescription)) {
            rval.setDescription(attrDescription);
        }
        if ("CCM_READONLY".equals(attrDef.getWebType())) {
           rval.setReadOnly(true);
        }
        if ("CCM_HIDDEN".equals(attrDef.getWebType())) {
           rval.setHidden(true);
        }
        return rval;
    }

    /**
     * Splits the name with COLON_RE into at most two parts, prefix and local name, and maps the
     * prefix to a namespace. A name that does not split is treated as change, so severity and
     * change:severity give the same change 2.0 URL. Unknown prefixes log a warning and also fall
     * back to the change namespace, with the prefix dropped from the URL.
     */
    private static String definitionUrl(String oslcName) {
        final String[] split = RenameProperties.COLON_RE.split(oslcName,2);
        final String prefix = split.length == 1 ? "change" : split[0];
        final String localName = split.length == 1 ? oslcName : split[1];

        final String rval;
        if ("dcterms".equals(prefix)) {
            rval = "http://purl.org/dc/terms/" + localName;
        } else if ("oslc".equals(prefix)) {
            rval = "http://open-service.net/ns/core#" + localName;
        } else if ("oslc_cm".equals(prefix)) {
            rval = "http://open-service.net/ns/cm#" + localName;
        } else if ("foaf".equals(prefix)) {
            rval = "http://xmlns.com/foaf/spec/#term_" + localName;
        } else if ("change".equals(prefix)) {
            rval = "http://www.ibm.com/xmlns/prod/rational/change/2.0/" + localName;
        } else {
            log.warn("Unknown OSLC property prefix for: " + oslcName);
            rval = "http://www.ibm.com/xmlns/prod/rational/change/2.0/" + localName;
        }
        return rval;
    }

    /**
     * The OSLC property name of the attribute, with the change prefix added.
     */
    private static String bestName(AttributeDefinition attrDef) {
        final String synergyName = attrDef.getName();
        return RestProperty.addPrefix("change", RenameProperties.V2.toOslc(synergyName));
    }

    /**
     * A remote link may hold any number of references. Its range is looked up by the attribute's
     * OSLC name and left unset when LINKS_TO_RANGES has no entry for that name.
     */
    private static PropertyResource linkProperty(String oslcName, AttributeDefinition attrDef) {
        PropertyResource rval = constructProp(oslcName, attrDef, ValueType.Resource, Occurrence.ZeroOrMany);
        rval.setRepresentation(Representation.Reference);
        final String oslcAttrName = RenameProperties.V2.toOslc(attrDef.getName());
        setRangeForRemoteLink(oslcAttrName, rval);
        return rval;
    }

    private static void setRangeForRemoteLink(String oslcAttrName, PropertyResource rval) {
       final String range = LINKS_TO_RANGES.get(oslcAttrName);
       if (range != null) {
          rval.setRange(range);
       }
    }

    /**
     * Relationships are references ranged as change requests, with the change request shape URL as
     * their value shape. associated_task is the exception: it becomes a read-only reference ranged
     * as a change set, with no value shape.
     */
    private static PropertyResource relationshipProperty(UserInfo userInfo, String oslcName, AttributeDefinition attrDef) {
        PropertyResource rval = constructProp(oslcName, attrDef, ValueType.Resource, Occurrence.ZeroOrMany);
        rval.setRepresentation(Representation.Reference);
        if ("associated_task".equals(attrDef.getName())) {
            rval.setRange(LINKS_TO_RANGES.get("oslc_cm:tracksChangeSet"));
            rval.setReadOnly(true);
        } else {
            rval.setRange("http://open-services.net/ns/cm#ChangeRequest");
            // just always use CR for these
            rval.setValueShape(RestUrls.forShapeOfChangeRequest(userInfo.getDatabase(), userInfo.getRole()).toString());
        }
        return rval;
    }

    /**
     * For example, type int gives Integer, while a type missing from TYPES_TO_VALUE_TYPES gives
     * String.
     */
    private static ValueType typeForAttribute(AttributeDefinition attrDef) {
        final String synergyAttrType = attrDef.getType();
        final ValueType rval = TYPES_TO_VALUE_TYPES.get(synergyAttrType);
        return rval == null ? ValueType.String : rval;
    }

}
