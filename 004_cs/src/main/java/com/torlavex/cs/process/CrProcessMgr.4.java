package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/** This is the Process Management class.
*/
@SuppressWarnings("unchecked")
public class CrProcessMgr extends XmlMgrBase implements Comparator {
    private static final Logger log = Logger.getLogger(CrProcessMgr.class);
      
    /**
     * Builds the javascript declarations that describe the CR process held in the given node.
     * Returns null and sets a general error on pterr when the process data is invalid.
     */
    private String GetTableData(Node mainNode, String sXml, ProcessUpgradeWarnings warnings, PTError pterr) {
        try { 
            Node aNode=null;
            StringBuilder sTable = new StringBuilder(128);
            // The raw process XML is emitted as a script string alongside the parsed data, using
            // the same valueToJSString conversion as every other value.
            sTable.append("var ");
            sTable.append("CR_PROCESS_XML");
            sTable.append(" = ");
            sTable.append(StringUtils.valueToJSString(sXml));
            sTable.append(";");
            sTable.append(PTUtility.Line_Separator);

            sTable.append("var ");
            // CR_PROCESS_DATA is declared as an empty object before any property is assigned,
            // since every later line writes into it.
            sTable.append("CR_PROCESS_DATA");
            sTable.append(" = {};");
            sTable.append(PTUtility.Line_Separator);

            // push trelation warnings
            sTable.append("CR_PROCESS_DATA").append(".trelationWarnings = ");
            // A null warnings object, or a null warning list, throws here and ends up in the catch
            // below. The method then returns null with a parse error.
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(warnings.getTrelationWarnings());
            sTable.append(jsonArray.serialize()).append(";");
            sTable.append(PTUtility.Line_Separator);
 
            sTable.append("CR_PROCESS_DATA");
            sTable.append(".");
            // The positional array must exist before the first indexed assignment below.
            sTable.append("CR_PROCESS");
            sTable.append(" = new Array();"); 
            sTable.append(PTUtility.Line_Separator);        

            {//CR_PROCESS
                // All attribute lookups below start again from the first child of this node. The
                // order of attributes in the XML therefore does not change which index each value
                // lands in.
                Node cpNode = mainNode;
                // An empty process node is rejected at once. A null mainNode throws here instead
                // and ends up in the catch below as a parse error.
                if(!(cpNode.hasChildNodes())) {
                    log.info("CR_PROCESS is Invalid");
                    pterr.setGeneralError("CR_PROCESS is Invalid");
                    return null;
                }


                {//NAME -- JS_IDX = 0
                  // NAME, DESCRIPTION and CRPROC_ID are the only simple attributes that are
                  // required. Every other simple attribute below falls back to null or to a fixed
                  // default when it is missing.
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "NAME", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:NAME is Invalid");
                    pterr.setGeneralError("CR_PROCESS:NAME is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[0] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //NAME");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//DESCRIPTION -- JS_IDX = 1
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "DESCRIPTION", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:DESCRIPTION is Invalid");
                    pterr.setGeneralError("CR_PROCESS:DESCRIPTION is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[1] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //DESCRIPTION");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//SOURCE_ATTRIBUTES
                  // The XML version is read from the process node and passed on, so source
                  // attributes are built against the same version that is later written at index
                  // 26.
                  String ret = GetSourceAttrsData(cpNode, getVersionOfXML(cpNode), pterr);
                  // Either signal aborts the whole output: a null result, or a fatal error left in
                  // pterr even when some text came back. The general error set here is the message
                  // the caller sees.
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
                    pterr.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }

                {//LIFE_CYCLE
                  // No index 2 or 3 is written directly in this method; the source attribute and
                  // life cycle text from the helpers goes between DESCRIPTION and IMAGE_FILE.
                  String ret = GetLifeCycleData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
                    pterr.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }
                {//IMAGE_FILE -- JS_IDX = 4
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "IMAGE_FILE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[4] = ");
                  // A missing IMAGE_FILE gives a null entry rather than an error, which keeps
                  // index 4 present.
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //IMAGE_FILE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ADMIN_ROLE -- JS_IDX = 5
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ADMIN_ROLE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[5] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //ADMIN_ROLE");
                  sTable.append(PTUtility.Line_Separator);

                }
                {//CRPROC_ID -- JS_IDX = 6
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CRPROC_ID", "CR_PROCESS");
                  if ( aNode == null ){
                    log.info("CR_PROCESS:CRPROC_ID is Invalid");
                    pterr.setGeneralError("CR_PROCESS:CRPROC_ID is Invalid");
                    return null;
                  }
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[6] = ");
                  sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                  sTable.append("; //CRPROC_ID");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ID_MAPPING -- JS_IDX = 7
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ID_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[7] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //ID_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                

                {//STATE_MAPPING -- JS_IDX[8] = STATE_MAPPING
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "STATE_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[8] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //STATE_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ATTR_MAPPING --JS_IDX = 9
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "ATTR_MAPPING", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[9] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //ATTR_MAPPING");
                  sTable.append(PTUtility.Line_Separator);
                }
                 //Base CR Process Info
                {
                 //BASE_SHOW --JS_IDX=10
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_SHOW", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[10] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_SHOW");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_SUBMIT --JS_IDX=11
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_SUBMIT", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[11] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_SUBMIT");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_TRANSITION --JS_IDX=12
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_TRANSITION", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[12] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_TRANSITION");
                  sTable.append(PTUtility.Line_Separator);

                 //BASE_QUERY --JS_IDX=13
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_QUERY", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[13] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_QUERY");
                  sTable.append(PTUtility.Line_Separator);
                }
               //===============

               {//REQ_FIELD
                  // No index 14 to 16 is written directly in this method; the required, optional
                  // and read-only field text goes between BASE_QUERY at 13 and COMPLETE_REPORT at
                  // 17.
                  String ret = GetCRPReqAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:REQ_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }
               {//OPT_FIELD
                  String ret = GetCRPOptAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:OPT_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }
               {//RO_FIELD
                  String ret = GetCRPROAttributeData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:RO_FIELD is Invalid");
                    pterr.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
                    return null;
                  }
                  sTable.append(ret);
               }

               {//COMPLETE_REPORT --JS_IDX= 17
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[17] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT");
                   sTable.append(PTUtility.Line_Separator);
               }

               {//COMPLETE_REPORT_NAME --JS_IDX= 18
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_NAME", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[18] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_NAME");
                   sTable.append(PTUtility.Line_Separator);
               }

               {//COMPLETE_REPORT_QUERY --JS_IDX= 19
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_QUERY", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[19] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_QUERY");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_FORMAT --JS_IDX= 20
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_FORMAT", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[20] = ");
                   // A missing report format defaults to "HTML" instead of null.
                   sTable.append(StringUtils.valueToJSString(aNode==null ? "HTML" : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_FORMAT");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_DESC --JS_IDX= 21
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_DESC", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[21] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_DESC");
                   sTable.append(PTUtility.Line_Separator);
               }
               {//COMPLETE_REPORT_ATTRS --JS_IDX= 22
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_ATTRS", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[22] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_ATTRS");
                   sTable.append(PTUtility.Line_Separator);
               }
                {//COMPLETE_REPORT_SORT_ORDER --JS_IDX= 23
                   aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "COMPLETE_REPORT_SORT_ORDER", "CR_PROCESS");
                   sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[23] = ");
                   sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                   sTable.append("; //COMPLETE_REPORT_SORT_ORDER");
                   sTable.append(PTUtility.Line_Separator);
                }
                {//CCM_ROLES --JS_IDX= 24
                    aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CCM_ROLES", "CR_PROCESS");
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[24] = ");
                    sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                    sTable.append("; //CCM_ROLES");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//UNUSED --JS_IDX= 25
                    // Index 25 is always written as an empty string so that every later position
                    // keeps its fixed index; the page reads these entries by position, so removing
                    // this line would shift VERSION and everything after it.
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[25] = ''; // Empty place holder value");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//VERSION --JS_IDX= 26
                    sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[26] = ");
                    // VERSION is taken from the process node itself, not from a named attribute
                    // like the other entries.
                    sTable.append(StringUtils.valueToJSString(getVersionOfXML(cpNode)));
                    sTable.append("; //VERSION");
                    sTable.append(PTUtility.Line_Separator);
                }
                {//BASE_COPY --JS_IDX= 27
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "BASE_COPY", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[27] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? null : GetAttributeNodeValue(aNode)));
                  sTable.append("; //BASE_COPY");
                  sTable.append(PTUtility.Line_Separator);
                }

                {//WEB_ROLES
                  // No index 28 is written directly in this method; the web role text goes between
                  // BASE_COPY at 27 and the role dialogs at 29.
                  String ret = GetRoleData(cpNode, pterr);
                  if ( ret == null || pterr.isFatalError() ) {
                    log.info("CR_PROCESS:WEB_ROLES is Invalid");
                    pterr.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
                    return null;
                  }
                  sTable.append(ret);
                }

                {//ROLE BASED DIALOG--JS_IDX[29]

                  // wrolNodes is never null after this try, so reading its length is always valid.
                  Node[] wrolNodes = null;
                  // A failure while reading the roles is logged and treated as having no roles, so
                  // index 29 becomes an empty array instead of aborting the whole process output.
                  try {
                      wrolNodes =  GetRoles(cpNode, pterr);
                  } catch (Exception ex) {
                      log.info("WEB_ROLES are Invalid: "+ex.getMessage());
                      wrolNodes = new Node[0];
                  }
                  int nrols = wrolNodes.length;
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29] = new Array(); //ROLE BASED DIALOGS");
                  sTable.append(PTUtility.Line_Separator);

                  // When there are no roles, only the empty [29] array is written.
                  for(int i=0; i< nrols; i++){
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29]["+i+"] = new Array(); //ROLE DIALOG");
                      sTable.append(PTUtility.Line_Separator);

                      String aRole = GetRoleName(wrolNodes[i]);
                      {//REQ_FIELD
                          // The same loop index i is passed here as was used for the [29][i] array
                          // declared just above.
                          String ret = GetCRPReqAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                      {//OPT_FIELD
                          String ret = GetCRPOptAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                      {//RO_FIELD
                          String ret = GetCRPROAttributeData(cpNode, aRole, i, pterr);
                          if ( ret == null || pterr.isFatalError() ) {
                              log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + aRole);
                              pterr.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: " + aRole);
                              return null;
                          }
                          sTable.append(ret);
                      }
                  } //for ROLES

                }

                {//CUSTOM WEB TYPE --JS_IDX[30]
                  // Index 30 is always declared, so the page gets an empty array when
                  // CUSTOM_WEB_TYPES is absent or has no CUSTOM_WEB_TYPE children.
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30] = new Array(); //CUSTOM WEB TYPES");
                  sTable.append(PTUtility.Line_Separator);
                  
                  Node wrols =  GetFirstObjectNodeByName(cpNode.getFirstChild(), "CUSTOM_WEB_TYPES", "CR_PROCESS");
                  if(wrols != null) {
                    wrols =  GetFirstObjectNodeByName(wrols.getFirstChild(), "CUSTOM_WEB_TYPE", "CUSTOM_WEB_TYPES");
                  }
                  int i=0;
                  // The loop ends when there is no next CUSTOM_WEB_TYPE sibling. i gives the
                  // entries dense positions 0, 1, 2 and so on, in document order.
                  while(wrols != null ){
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"] = new Array(); //CUSTOM WEB TYPE");
                      sTable.append(PTUtility.Line_Separator);

                      //name
                      aNode = GetFirstAttributeNodeByName(wrols.getFirstChild(), "NAME", "CUSTOM_WEB_TYPE");
                      // NAME and BASE_WEB_TYPE are required for every custom web type. One
                      // incomplete entry discards the whole output, not just that entry.
                      if ( aNode == null ){
                        log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        pterr.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        return null;
                      }
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"][0] = ");
                      sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                      sTable.append("; //NAME");
                      sTable.append(PTUtility.Line_Separator);
                      
                      //BASE_WEB_TYPE
                      aNode = GetFirstAttributeNodeByName(wrols.getFirstChild(), "BASE_WEB_TYPE", "CUSTOM_WEB_TYPE");
                      if ( aNode == null ){
                        log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        pterr.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
                        return null;
                      }
                      sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[30]["+i+"][1] = ");
                      sTable.append(StringUtils.valueToJSString(GetAttributeNodeValue(aNode)));
                      sTable.append("; //BASE_WEB_TYPE");
                      sTable.append(PTUtility.Line_Separator); 
                        
                      //get next custom web type
                      wrols = GetNextObjectNodeByName(wrols, "CUSTOM_WEB_TYPE");
                      i++;
                  }

                }

                {//HDR_BGCOLOR --JS_IDX= 31
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "HDR_BGCOLOR", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[31] = ");
                  // Missing header colours default to "White" for the background and "Black" for
                  // the text.
                  sTable.append(StringUtils.valueToJSString(aNode == null ? "White" : GetAttributeNodeValue(aNode)));
                  sTable.append("; //HDR_BGCOLOR");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//HDR_TXTCOLOR --JS_IDX= 32
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "HDR_TXTCOLOR", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[32] = ");
                  sTable.append(StringUtils.valueToJSString(aNode == null ? "Black" : GetAttributeNodeValue(aNode)));
                  sTable.append("; //HDR_TXTCOLOR");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//MERGE_LOG --JS_IDX= 33
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "MERGE_LOG", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[33] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //MERGE_LOG");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//MERGE_LOG_VIEW --JS_IDX= 34
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "MERGE_LOG_VIEW", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[34] = ");
                  // MERGE_LOG_VIEW is written as a bare true or false literal, not a quoted
                  // string. A missing or unparsable value gives false.
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), false));
                  sTable.append("; //MERGE_LOG_VIEW");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//READ_SECURITY_ATTRIBUTE --JS_IDX= 35
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "READ_SECURITY_ATTRIBUTE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[35] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //READ_SECURITY_ATTRIBUTE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//REL_SEC_MODE --JS_IDX= 36
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "REL_SEC_MODE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[36] = ");
                  // A missing relation security mode defaults to "NONE".
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "NONE" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //REL_SEC_MODE");
                  sTable.append(PTUtility.Line_Separator);
                }
                
                {//PACKAGE_TEMPLATE --JS_IDX= 37
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "PACKAGE_TEMPLATE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[37] = ");
                  // A missing package template defaults to "None", which is not the same as a null
                  // value.
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "None" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //PACKAGE_TEMPLATE");
                  sTable.append(PTUtility.Line_Separator);
                }

                {//POST_GENERAL_TRIGGER --JS_IDX= 38
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "POST_GENERAL_TRIGGER", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[38] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //POST_GENERAL_TRIGGER");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//POST_MODIFY_ONLY_GENERAL_TRIGGER --JS_IDX= 39
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[39] = ");
                  // Unlike MERGE_LOG_VIEW, a missing or unparsable value here gives true.
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), true));
                  sTable.append("; //POST_MODIFY_ONLY_GENERAL_TRIGGER");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//INTEGRATION_ACTIVE --JS_IDX= 40
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "INTEGRATION_ACTIVE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[40] = ");
                  sTable.append(toJSBoolean(aNode==null ? null : GetAttributeNodeValue(aNode), true));
                  sTable.append("; //INTEGRATION_ACTIVE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//INTEGRATION_ROLE --JS_IDX= 41
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "INTEGRATION_ROLE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[41] = ");
                  // A missing integration role defaults to "User".
                  sTable.append(StringUtils.valueToJSString(aNode==null ? "User" : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //INTEGRATION_ROLE");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//ASSIGNED_QUERY --JS_IDX= 42
                  // The assigned query comes from its own helper rather than a direct attribute
                  // lookup, and a null result is emitted as is.
                  String assignedQuery = getAssignedQuery(cpNode);
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[42] = ");
                  sTable.append(StringUtils.valueToJSString(assignedQuery));
                  sTable.append("; //ASSIGNED_QUERY");
                  sTable.append(PTUtility.Line_Separator);
                }
                {//CR_TYPE_ATTRIBUTE --JS_IDX= 43
                  aNode = GetFirstAttributeNodeByName(cpNode.getFirstChild(), "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
                  sTable.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[43] = ");
                  sTable.append(StringUtils.valueToJSString(aNode==null ? null : GetAttributeNodeValue(aNode) ));
                  sTable.append("; //CR_TYPE_ATTRIBUTE");
                  sTable.append(PTUtility.Line_Separator);
                }
                
            } //CR_PROCESS


            // The text is returned only once every required part has been emitted. Any earlier
            // return hands back null, and the partly built buffer is dropped.
            return sTable.toString();
        } catch ( Exception e ){
            // Any unexpected exception, including a null node or a failing helper, is logged with
            // its stack trace. It is then reported through pterr as a general parse error.
            log.error("CR process file could not be parsed", e);
            pterr.setGeneralError("CR process file could not be parsed");
        }
        // This line is reached only after an exception, so a null return always comes with an
        // error set in pterr.
        return null;
    }

    /**
     * Returns a javascript boolean literal for the given attribute value,
     * or the default when the value is not a boolean.
     */
    private static String toJSBoolean(String value, boolean defaultValue) {
        if (value != null) {
            String v = value.trim();
            if ("true".equalsIgnoreCase(v)) {
                return "true";
            }
            if ("false".equalsIgnoreCase(v)) {
                return "false";
            }
        }
        return defaultValue ? "true" : "false";
    }

    
    
}
