package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.lifecycle.icon.RelationshipIcons;
import com.torlavex.cs.lifecycle.icon.UniqueIconPicker;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Manager class responsible for the access, creation and update of Change Request(CR) Process
 * information
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
    private static final Logger log = Logger.getLogger( CrProcessMgr.class );

    /**
     * Returns JS code that fills CR_PROCESS_DATA.CR_PROCESS[28] with the web roles and their CM roles.
     * 
     * @param fieldConfigurationRootNode root DOM node 
     * @param err Error object used to report any errors
     * @return JS string containing the web roles (JS array), null on errors
     */
    private String GetRoleData( Node fieldConfigurationRootNode, PTError err )
    {
        Node elementName = null;
        try
        {
            StringBuilder roleData = new StringBuilder(128);
            Node roleNode, attributeNode, cmRoleNode;
            String nodeValue;

            // A root with no children is reported as an error and returns null. An absent
            // WEB_ROLES further down is not an error.
            if ( fieldConfigurationRootNode.hasChildNodes() )
            {
                roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(),
                        "WEB_ROLES", "CR_PROCESS" );
            }
            else
            {
                log.info( "CR_PROCESS:WEB_ROLES is Invalid" );
                err.setGeneralError( "CR_PROCESS:WEB_ROLES is Invalid" );
                return null;
            }

            // write the position of the role data within CR_PROCESS_DATA

            roleData.append( "CR_PROCESS_DATA" );
            roleData.append( "." );
            roleData.append( "CR_PROCESS" );
            // The header is written before the WEB_ROLES check, so a CR_PROCESS with no WEB_ROLES
            // still yields a valid empty array rather than null.
            roleData.append( "[28] = new Array(); //WEB_ROLES" );
            roleData.append( PTUtility.Line_Separator );

            if ( roleNode == null )
            {
                return roleData.toString();
            }

            elementName = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );

            int currentRole = 0;

            while ( elementName != null )
            {
                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "NAME",
                        "ROLE" );

                // A ROLE without NAME is skipped with only a log entry and no error. The continue
                // also skips the currentRole increment, so the emitted role indices stay dense:
                // three roles where the middle one lacks NAME come out as [28][0] and [28][1].
                if ( attributeNode == null )
                {
                    log.info( "ROLE:NAME is Invalid" );
                    elementName = GetNextObjectNodeByName( elementName, "ROLE" );
                    continue;
                }

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "] = new Array(); //ROLE" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "][0] = " );

                nodeValue = GetAttributeNodeValue( attributeNode );

                roleData.append( StringUtils.valueToJSString(nodeValue) );
                roleData.append( "; //NAME" );
                roleData.append( PTUtility.Line_Separator );

                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                        "DESCRIPTION", "ROLE" );
                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "][1] = " );

                // DESCRIPTION is optional. A missing one is passed to valueToJSString as null
                // instead of aborting.
                nodeValue = ( attributeNode == null ) ? null : GetAttributeNodeValue( attributeNode );

                roleData.append( StringUtils.valueToJSString(nodeValue) );
                roleData.append( "; //DESCRIPTION" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                // POSITION repeats the dense index, not the ROLE's place among its XML siblings.
                // The second named role gets [28][1][2] = 1 even if a nameless ROLE came before
                // it.
                roleData.append( "[28][" + currentRole + "][2] = " + currentRole + "; //POSITION" );
                roleData.append( PTUtility.Line_Separator );

                roleData.append( "CR_PROCESS_DATA" );
                roleData.append( "." );
                roleData.append( "CR_PROCESS" );
                roleData.append( "[28][" + currentRole + "][3] = new Array(); //CM ROLES" );
                roleData.append( PTUtility.Line_Separator );

                // now write the CMROLES

                cmRoleNode = GetFirstObjectNodeByName( elementName.getFirstChild(), "CMROLE", "ROLE" );
                int currentCMRole = 0;

                while ( cmRoleNode != null )
                {
                    attributeNode = GetFirstAttributeNodeByName( cmRoleNode.getFirstChild(), "NAME",
                            "CMROLE" );

                    // Unlike a nameless ROLE, a nameless CMROLE aborts the whole output and
                    // returns null with an error set, discarding the roles already written.
                    if ( attributeNode == null )
                    {
                        log.info( "CMROLE:NAME is Invalid" );
                        err.setGeneralError( "CMROLE:NAME is Invalid" );
                        return null;
                    }

                    roleData.append( "CR_PROCESS_DATA" );
                    roleData.append( "." );
                    roleData.append( "CR_PROCESS" );
                    // CM role indices restart at 0 for each role. The first CMROLE of the second
                    // named role is written at [28][1][3][0].
                    roleData.append( "[28][" + currentRole + "][3][" + currentCMRole + "] = " );

                    nodeValue = GetAttributeNodeValue( attributeNode );

                    roleData.append( StringUtils.valueToJSString(nodeValue) );
                    roleData.append( "; //NAME" );
                    roleData.append( PTUtility.Line_Separator );

                    cmRoleNode = GetNextObjectNodeByName( cmRoleNode, "CMROLE" );

                    currentCMRole = currentCMRole + 1;

                }

                elementName = GetNextObjectNodeByName( elementName, "ROLE" );

                currentRole = currentRole + 1;

            }

            return roleData.toString();

        }
        catch ( Exception Ex )
        {
            log.info( "XML File cannot be Parsed" );
            err.setGeneralError( "XML File cannot be Parsed" );
            return null;
        }
    }


    
    /**
     * Reads the first NAME attribute of a ROLE node. The lookup result is passed on without a null
     * check.
     */
    private String GetRoleName( Node iRole )
    {
        Node attributeNode;
        attributeNode = GetFirstAttributeNodeByName( iRole.getFirstChild(), "NAME", "ROLE" );
        return GetAttributeNodeValue( attributeNode );
    }
    
    /**
     * Returns every ROLE node under WEB_ROLES in document order. Unlike GetRoleData, it keeps
     * ROLEs that have no NAME. It returns an empty array when the root has no children or
     * WEB_ROLES is absent, without setting an error. It returns null only when an exception
     * occurs.
     */
    private Node[] GetRoles( Node fieldConfigurationRootNode, PTError err )
    {
        Node roleNode, elementName = null;
        try
        {
            if ( fieldConfigurationRootNode.hasChildNodes() )
            {
                roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(),
                        "WEB_ROLES", "CR_PROCESS" );
            }
            else
            {
                return new Node[0];
            }
            
            if ( roleNode == null )
                return new Node[0];
            
            // The first pass counts ROLE siblings so the result array can be sized exactly before
            // the second pass fills it.
            int nRoles = 0;
            Node aRole = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );
            while ( aRole != null )
            {
            	nRoles++;
            	aRole = GetNextObjectNodeByName( aRole, "ROLE" );
            }
            Node result[] = new Node[nRoles];
            
            // WEB_ROLES is looked up again with the same arguments as above, so the second pass
            // walks the same sibling list it counted.
            roleNode = GetFirstObjectNodeByName( fieldConfigurationRootNode.getFirstChild(), "WEB_ROLES", "CR_PROCESS" );
            elementName = GetFirstObjectNodeByName( roleNode.getFirstChild(), "ROLE", "WEB_ROLES" );
            int i = 0;
            while ( elementName != null )
            {
            	result[i++] = elementName;
            	elementName = GetNextObjectNodeByName( elementName, "ROLE" );
            }
            
            return result; 
        }
        catch (Exception Ex)
        {
            log.info( "XML File cannot be Parsed" );
            err.setGeneralError( "XML File cannot be Parsed" );
            return null;
        }        
    }

    /**
     * Fills a JSONArray with the definitions of the custom attributes and adds the missing default ones
     * @param sourceAttributesNode DOM XML Node 
     * @param version tool version; for "5.1" the relationship defaults are not added
     * @param err Error value used to report any errors during parsing
     * @return JSONArray of attribute definitions, the ones read so far on errors
     */
    
    private JSONArray getAttributeDefinitions( Node sourceAttributesNode, String version, PTError err )
    {
    	JSONArray result = new JSONArray();
        // A null node gives an empty array with no error set. A node with no children at all sets
        // an error.
        if (sourceAttributesNode == null)
        	return result;
        // One picker serves the whole call: the loop and the relationship defaults below both draw
        // from it. Reordering or adding nextIcon calls changes which icon each default receives.
        UniqueIconPicker iconPicker = new UniqueIconPicker( RelationshipIcons.getNames() );
        
        Node elementName = null;
        Node attributeNode;
        String nodeValue;
        boolean hasFieldNone = false;
        boolean hasFieldModifyUser = false;
        boolean hasFieldModifyTime = false;
        boolean hasFieldAssocCV = false;
        boolean hasFieldHasAssocCV = false;
        boolean hasFieldAssocTask = false;

        if ( sourceAttributesNode.hasChildNodes() )
        {
            elementName = GetFirstObjectNodeByName( sourceAttributesNode.getFirstChild(),
                    "ATTRIBUTE", "SOURCE_ATTRIBUTES" );
        }
        else
        {
            log.info( "SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid" );
            err.setGeneralError( "SOURCE_ATTRIBUTES:ATTRIBUTE is Invalid" );
            return result;
        }

        int attributeCount = 0;

        // On any error inside this loop, the definitions completed so far are returned. The one in
        // progress is dropped, because result.add is its last step.
        while ( elementName != null )
        {
            JSONArray attributeDef = new JSONArray();
            if ( elementName.hasChildNodes() )
            {
                attributeNode = elementName.getFirstChild();
            }
            else
            {
                log.info( "ATTRIBUTE is Invalid" );
                err.setGeneralError( "ATTRIBUTE is Invalid" );
                return result;
            }

            // each attribute will be mapped to a NAME, TYPE, WEB_TYPE, ALIAS and QUERY_ATTRIBUTE(Singled
            // Queried)
            // ATTRIBUTE attributes

            attributeNode = GetFirstAttributeNodeByName( attributeNode, "NAME", "ATTRIBUTE" );

            if ( attributeNode == null )
            {
                log.info( "ATTRIBUTE:NAME is Invalid" );
                err.setGeneralError( "ATTRIBUTE:NAME is Invalid" );
                return result;
            }

            String attributeName = GetAttributeNodeValue( attributeNode );
            String attributeNameCopy = attributeName;

            attributeDef.add( attributeNameCopy ); // element with index 0
            
            // These flags record which built-in attributes the configuration already defines, so
            // the defaults appended after the loop do not duplicate them. Matching is exact and
            // case-sensitive.
            if ( attributeName.equals( "NONE" ) ) 
            {
                hasFieldNone = true;
            }
            
            if ( attributeName.equals( "modify_time" ) )
            {
                hasFieldModifyTime = true;
            }
            
            if ( attributeName.equals( "modify_user" ) )
            {
                hasFieldModifyUser = true;
            }
            
            if ( attributeName.equals( "associated_cv" ) )
            {
            	hasFieldAssocCV = true;
            }
            
            if ( attributeName.equals( "has_associated_cv" ) )
            {
            	hasFieldHasAssocCV = true;
            }
            
            if ( attributeName.equals( "has_associated_task" ) )
            {
            	hasFieldAssocTask = true;
            }
          
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "TYPE",
                    "ATTRIBUTE" );

            if ( attributeNode == null )
            {
                log.info( "ATTRIBUTE:TYPE is Invalid" );
                err.setGeneralError( "ATTRIBUTE:TYPE is Invalid" );
                return result;
            }
            attributeDef.add( GetAttributeNodeValue( attributeNode ) ); // element with index 1
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "WEB_TYPE",
                    "ATTRIBUTE" );
            // nodeValue keeps WEB_TYPE for the icon decision below. Index 2 may therefore be null,
            // while the other optional string slots default to "".
            nodeValue = ( attributeNode == null ) ? null : GetAttributeNodeValue( attributeNode );
             // Web Type is optional so we deal with
            attributeDef.add( nodeValue ); // it here
            // this is optional, so deal with gracefully. If its null, just tell it its null.
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(), "ALIAS",
                    "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 3
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "QUERY_ATTRIBUTE", "ATTRIBUTE" );
            // A flag is true only when its value equals "true" ignoring case. Any other text, such
            // as "yes" or "1", reads as false.
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue(
                    attributeNode).compareToIgnoreCase( "true" ) == 0 ) ); // element with index
                                                                        // 4
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "DEPENDENT_ATTRS", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 5

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "REPORT_ATTRIBUTE", "ATTRIBUTE" );

            // if no report_attribute, we inplicitly assume it is to be reported on

            attributeDef.add( ( attributeNode == null ) ? true
                                                       : (GetAttributeNodeValue( attributeNode ).compareToIgnoreCase( "true" ) == 0) ); // element with
                                                                                             // index 6

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "LISTBOX_VALUES", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 7
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "LISTBOX_LABELS", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 8
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_TRIGGER", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                                 // with
                                                                                                 // index
                                                                                                 // 9
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_MODIFY_ONLY_TRIGGER", "ATTRIBUTE" );

            // if no POST_MODIFY_ONLY_TRIGGER, we inplicitly assume it is to be true

            attributeDef.add( ( attributeNode == null ) ? true
                                                       : ( GetAttributeNodeValue( attributeNode).compareToIgnoreCase( "true" ) == 0) ); // element
                                                                                                  // with
                                                                                                  // index
                                                                                                  // 10
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "USER_PREF_ATTRIBUTE", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue(
                    attributeNode).compareToIgnoreCase( "true" ) == 0 ) ); // element with
                                                                               // index 11
                                                                               
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "DESCRIPTION", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
                                                                                               // with
                                                                                               // index
                                                                                               // 12
            
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "TRIGGER_ATTRIBUTE", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? false : ( GetAttributeNodeValue( attributeNode ).compareToIgnoreCase( "true" ) == 0 ) ); // element
                                                                                                                               // with
                                                                                                                               // index
                                                                                                                               // 13
            
            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "POST_RELATION_TRIGGER_TYPE", "ATTRIBUTE" );
            attributeDef.add( ( attributeNode == null ) ? "" : GetAttributeNodeValue( attributeNode ) ); // element
            																		             // with
            																		             // index
            																			 	             // 14   

            String iconName;
            // Only a CCM_RELATION attribute other than NONE gets an icon. A configured ICON wins;
            // otherwise the picker supplies one. All other attributes store "" at index 15.
            if ( "CCM_RELATION".equals( nodeValue) && !"NONE".equals( attributeNameCopy ) )
            {
                attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                        "ICON", "ATTRIBUTE" );
                if ( attributeNode == null )
                {                                                                            // element
                                                                                           // with
                																				   // index
                                                                                           // 15
                    iconName = iconPicker.nextIcon( attributeNameCopy );    
                }
                else
                {
                    iconName = GetAttributeNodeValue( attributeNode );
                }
            }
            else
            {
                iconName = "";
                
            }
            attributeDef.add( iconName );        

            attributeNode = GetFirstAttributeNodeByName( elementName.getFirstChild(),
                    "ENABLED_IN_BROWSE_QUERIES", "ATTRIBUTE" );
            // Boolean.valueOf also accepts "true" case-insensitively. A missing value defaults to
            // true.
            attributeDef.add( ( attributeNode == null ) ? true : ( Boolean.valueOf( GetAttributeNodeValue( attributeNode ) ).booleanValue() ) ); // element
			 // with
			// index
			 //	16                                                                                                                             

            elementName = GetNextObjectNodeByName( elementName, "ATTRIBUTE" );
            attributeCount++;

            result.add( attributeDef );
        }

        // Missing built-in definitions are appended after all configured ones, always in this
        // fixed order.
        if ( !hasFieldNone )
        {
            result.add( buildAttributeDefinition( "NONE", "child", "CCM_RELATION", "Copy", false, "", false, "", "", "", true, false, "", false, "", "", false ) );
        }
           
        if ( !hasFieldModifyTime )
        {
            result.add( buildAttributeDefinition( "modify_time", "time", "CCM_DATE", "Last Modified Time", true, "", true, "", "", "", true, false, "The time when the object was last modified.", false, "", "", false ) );
        }
        
        if ( !hasFieldModifyUser )
        {
            result.add( buildAttributeDefinition( "modify_user", "string", "CCM_READONLY", "Last Modified User", true, "", true, "", "", "", true, false, "The user who last modified the object.", false, "", "", false ) );
        }
        
        // For version "5.1" only NONE, modify_time and modify_user are supplied. Any other version
        // string, including null, also gets the three relationship defaults.
        if ( "5.1".equals(version) )
        {
        	return result;
        }
        
        if ( !hasFieldAssocCV )
        {
            JSONArray attributeDef = buildAttributeDefinition( "associated_cv", "child", "CCM_RELATION", "Associated Objects", false, "", false, "", "", "", true, false, "Relationship that displays the associated objects of the task.", false, "", iconPicker.nextIcon( "associated_cv" ), true );
            result.add( attributeDef );

        }
        
        if ( !hasFieldHasAssocCV )
        {
            JSONArray attributeDef = buildAttributeDefinition( "has_associated_cv", "child", "CCM_RELATION", "Tasks for Object", false, "", false, "", "", "", true, false, "Relationship that displays the associated tasks of the object.", false, "", iconPicker.nextIcon( "has_associated_cv" ), true );
            result.add( attributeDef );
        }
        
        if ( !hasFieldAssocTask )
        {
            JSONArray attributeDef = buildAttributeDefinition( "has_associated_task", "child", "CCM_RELATION", "Associated CRs", false, "", false, "", "", "", true, false, "Relationship that displays the associated CRs of a task.", false, "", iconPicker.nextIcon( "has_associated_task" ), true );
            result.add( attributeDef );            
        }

        return result;
    }
    
    /**
     * Builds one definition in the same 17-slot layout the parsing loop produces, so parameter
     * order must match those indices. listbox_display fills the LISTBOX_LABELS slot (8),
     * cv_trigger fills POST_TRIGGER (9), and must_modify_to_trigger fills POST_MODIFY_ONLY_TRIGGER
     * (10). is_post_trigger_type_attribute fills TRIGGER_ATTRIBUTE (13), icon_name fills slot 15
     * and enabled_in_browse_queries fills slot 16.
     */
    private static JSONArray buildAttributeDefinition( final String name, final String type, final String webtype,
            final String title, final boolean can_query, final String dep_attrs, final boolean can_report, final String listbox_values, final String listbox_display,
            final String cv_trigger, final boolean must_modify_to_trigger, final boolean user_preference,
            final String description, final boolean is_post_trigger_type_attribute, final String post_trigger_type, final String icon_name, final boolean enabled_in_browse_queries )
    {
        JSONArray attributeDef = new JSONArray();
        
        attributeDef.add( name );
        attributeDef.add( type );
        attributeDef.add( webtype );
        attributeDef.add( title );
        attributeDef.add( can_query );
        attributeDef.add( dep_attrs );
        attributeDef.add( can_report );
        attributeDef.add( listbox_values );
        attributeDef.add( listbox_display );
        attributeDef.add( cv_trigger );
        attributeDef.add( must_modify_to_trigger );
        attributeDef.add( user_preference );
        attributeDef.add( description );
        attributeDef.add( is_post_trigger_type_attribute );
        attributeDef.add( post_trigger_type );
        attributeDef.add( icon_name );
        attributeDef.add( enabled_in_browse_queries );
        
        return attributeDef;
    }    

}
