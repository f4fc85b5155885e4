/*
 * Builds query-string URLs for a web front end. Each URL starts from the base that
 * PTUtility.getPTweb gives for the container flag, or from PTUtility.getPTaction for attachments,
 * and then appends fixed ACTION_FLAG and TEMPLATE_FLAG values plus values from the caller. The
 * public CR and task form builders hand off to two private builders, which differ in whether they
 * send a database path or a token. The other builders assemble their strings inline. No state is
 * kept, so calls can come in any order.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;

public class LinkGenerator {

    private LinkGenerator() {
        //should not be instantiated
    }
    
    //<PT_WEB>?ACTION_FLAG=frameset_form&
    //TEMPLATE_FLAG=ProblemReportView&
    //database=<database>&role=<role>&problem_number=<problem_number>
    public static String buildCrShowFormUrl(String crId, String role, String database, boolean isContainerCcm) {
        // Passes null for fromDb, so a CR form URL never carries from_db_path, and crId becomes
        // the problem_number value.
        return buildShowFormUrl(role, "problem_number", "ProblemReportView", "frameset_form", crId, database, null, isContainerCcm);
    }
    
    //<PT_WEB>?ACTION_FLAG=frameset_form&
    //TEMPLATE_FLAG=ProblemReportView&
    //token=<token>&role=<role>&problem_number=<problem_number>
    public static String buildCrShowFormUrlWithToken(String crId, String role, String token, boolean isContainerCcm) {
        return buildShowFormUrlWithToken(role, "problem_number", "ProblemReportView", "frameset_form", crId, token, null, isContainerCcm);
    }
    
    public static String buildTaskShowFormUrl(String taskId, String role, String database, String fromDb, boolean isContainerCcm) {
        // Unlike the CR variant, this passes fromDb through, so from_db_path is appended whenever
        // the caller supplies a non-null value.
        return buildShowFormUrl(role, "task_number", "TaskDetailsView", "frameset_form", taskId, database, fromDb, isContainerCcm);
    }
    
    public static String buildTaskShowFormUrlWithToken(String taskId, String role, String token, String fromDb, boolean isContainerCcm) {
        return buildShowFormUrlWithToken(role, "task_number", "TaskDetailsView", "frameset_form", taskId, token, fromDb,isContainerCcm);
    }

    //<PT_WEB>?ACTION_FLAG=<action>&
    //TEMPLATE_FLAG=<page>&
    //database=<database>&role=<role>&<p_param>=<id>
    private static String buildShowFormUrl(String role, String p_param, String page, String action, String id, String database, String fromDb, boolean isContainerCcm) {
        // The 50 is only an initial capacity; the builder grows as the base URL and escaped values
        // are appended.
        StringBuilder url = new StringBuilder(50);
        url.append(PTUtility.getPTweb(isContainerCcm));
        url.append("?ACTION_FLAG=" + action);
        url.append("&TEMPLATE_FLAG=" + PTUtility.urlEscape(page));
        // The database value is run through StringUtils.convertChar with "|" as the replacement
        // before it is escaped, the same treatment from_db_path receives.
        url.append("&database=" + PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
        // Only null omits from_db_path; an empty string still appends "&from_db_path=" with an
        // empty value.
        if (null != fromDb){
            url.append("&from_db_path=" + PTUtility.urlEscape(StringUtils.convertChar(fromDb, "\\\\", "|")));
        }
        url.append("&role=" + PTUtility.urlEscape(role));
        // The parameter name is appended unescaped and only id is escaped, so a call such as
        // buildCrShowFormUrl("123", ...) ends with "&problem_number=123".
        url.append("&" + p_param + "=" + PTUtility.urlEscape(id));
        return url.toString();
    }
    
    //<PT_WEB>?ACTION_FLAG=<action>&
    //TEMPLATE_FLAG=<page>&
    //token=<token>&role=<role>&<p_param>=<id>
    private static String buildShowFormUrlWithToken(String role, String p_param, String page, String action, String id, String token, String fromDb, boolean isContainerCcm) {
        StringBuilder url = new StringBuilder(50);
        url.append(PTUtility.getPTweb(isContainerCcm));
        url.append("?ACTION_FLAG=" + action);
        url.append("&TEMPLATE_FLAG=" + PTUtility.urlEscape(page));
        // The token takes the place of the database parameter, and from_db_path comes after role
        // here, so the parameter order differs from buildShowFormUrl.
        url.append("&token=" + PTUtility.urlEscape(token));        
        url.append("&role=" + PTUtility.urlEscape(role));
        if (null != fromDb){
            url.append("&from_db_path=" + PTUtility.urlEscape(StringUtils.convertChar(fromDb, "\\\\", "|")));
        }
        url.append("&" + p_param + "=" + PTUtility.urlEscape(id));
        return url.toString();
    }
    
    
    public static String buildImmediateCrReportUrl(UserInfo user, int configType, String task, String reportTitle, boolean isContainerCcm) {
        String temp;
        // A null or empty title, as PTUtility.isNullOrEmpty judges it, leaves SUPP_REPORT_TITLE
        // out entirely instead of sending it empty.
        if (PTUtility.isNullOrEmpty(reportTitle)) {
            temp = "";
        } else {
            temp = "&SUPP_REPORT_TITLE=" + PTUtility.urlEscape(reportTitle);
        } 
        // The token is inserted as getToken returns it. configType is written as a decimal int, so
        // 2 yields "SUPP_REPORT_CONFIG_TYPE=2".
        String url = PTUtility.getPTweb(isContainerCcm) + "?"
            + "token" + "=" + user.getToken() + "&" 
            + "role" + "=" + (PTUtility.urlEscape(user.getRole())) 
            + "&" + "ACTION_FLAG" + "=" + "admin_form" 
            + "&" + "TEMPLATE_FLAG" + "=BuildingReport&beginLongRequest=true&SUPP_REPORT_CONFIG_TYPE=" + configType 
            + "&SUPP_ACTION_FLAG=report&SUPP_CHOSEN_REPORT=" + PTUtility.urlEscape(task) + temp ;
        return url;
   }
    
    /**
     * The token and role come from user, and crID and frameTemplate are each escaped before being
     * appended.
     */
    public static String buildCrTransitionUrl(UserInfo user, String crID, String frameTemplate, boolean isContainerCcm) {
        // <PT_WEB>?token=<token>&role=<role>&ACTION_FLAG=frameset_form&TEMPLATE_FLAG=ProblemTransitionView&problem_number=<PROBLEM_NUMBER>&FRAME_TEMPLATE_FLAG=<frameTemplate>
        String url = PTUtility.getPTweb(isContainerCcm) + "?" 
            + "token" + "=" + user.getToken() + "&" 
            + "role" + "=" + (PTUtility.urlEscape(user.getRole())) 
            + "&" + "ACTION_FLAG" + "=" + "frameset_form" 
            + "&" + "TEMPLATE_FLAG" + "=ProblemTransitionView&" 
            + "problem_number" + "=" + (PTUtility.urlEscape(crID)) 
            + "&" + "FRAME_TEMPLATE_FLAG" + "=" 
            + (PTUtility.urlEscape(frameTemplate));
        
        return url;
    }
    
    //<PT_WEB>?TEMPLATE_FLAG=DialogQueriesLite&ACTION_FLAG=frameset_form&roleUser&SUPP_TITLE=<PT_RESOURCE lbl00168>&SUPP_TEMPLATE_FLAG=QueriesViewLite&SUPP_SCOPE_LABEL=YYY<PT_RESOURCE lbl00061>&SUPP_HELP_ID=1&SUPP_READONLY_TITLE=<readOnly>&token=<token>
    public static String buildQueryBuilderUrl(UserInfo user, boolean isContainerCcm) {
        boolean readOnly = false;
        
    	// We need to set ReadOnly title if in Central DB & PT_Action
    	if(ServiceLocator.getServerTypeService().isCentralServer() & user.getContextDatabase().equals(PTUtility.getSystemData().getCentralCrDatabase()))
    	{
    		readOnly = true;
    	}
   	    
        // Concatenating "role" and "User" produces a bare "&roleUser" item with no "=". readOnly
        // is rendered by string concatenation as "true" or "false".
        String url = PTUtility.getPTweb(isContainerCcm) + "?" 
            + "TEMPLATE_FLAG" + "=" + "DialogQueriesLite" 
            + "&" + "ACTION_FLAG" + "=" + "frameset_form"
            + "&" + "role" + "User" + "&" + "SUPP_TITLE" + "="
            + PTUtility.urlEscape(PTUtility.getStringProvider().getResourceString("lbl00168")) + "&" 
            + "SUPP_TEMPLATE_FLAG" + "=QueriesViewLite&SUPP_SCOPE_LABEL=YYY" + PTUtility.urlEscape(PTUtility.getStringProvider().getResourceString("lbl00061"))
            + "&" + "SUPP_HELP_ID" + "=" + "1" + "&" + "SUPP_READONLY_TITLE" + "=" 
            + readOnly + "&" + "token" + "=" + user.getToken(); 
        
        return url;
    }
    
    //<PT_WEB>?ACTION_FLAG=frameset_form&TEMPLATE_FLAG=DialogSubmit&CCM_SUBMIT_FORM=START_HERE2<change_request_number>&role=<role>&token=<token>
    public static String buildCrSubmitFormUrlWithToken(String token, String role, String crID, boolean isContainerCcm) {
        // "START_HERE" and "2" are appended back to back before the escaped crID, so crID "45"
        // gives CCM_SUBMIT_FORM=START_HERE245.
        StringBuilder url = new StringBuilder(PTUtility.getPTweb(isContainerCcm)).append("?");
        url.append("ACTION_FLAG");
        url.append("=");
        url.append("frameset_form");
        url.append("&");
        url.append("TEMPLATE_FLAG");
        url.append("=");
        url.append("DialogSubmit");
        url.append("&");
        url.append("CCM_SUBMIT_FORM");
        url.append("=");
        url.append("START_HERE");
        url.append("2");
        url.append(PTUtility.urlEscape(crID));
        url.append("&role=");
        url.append(PTUtility.urlEscape(role));
        url.append("&token=");
        url.append(PTUtility.urlEscape(token));
        
        return url.toString();
    }

    public static String buildAttachmentLink(String token, String cvid, UserInfo userInfo) {
        // Builds on getPTaction instead of getPTweb, so no container flag applies. cvid and the
        // role are escaped with escape16 rather than urlEscape.
        StringBuilder url = new StringBuilder(PTUtility.getPTaction()).append("?");
        //<PT_action>?ACTION_FLAG=view_attachment&cvid=<cvid>&role=<role>&token=<token>
        url.append("ACTION_FLAG");
        url.append("=view_attachment&cvid=");
        url.append(PTUtility.escape16(cvid));
        url.append("&role=");
        url.append(PTUtility.escape16(userInfo.getRole()));
        url.append("&token=");
        // The token is appended exactly as passed, while userInfo contributes only the role.
        url.append(token);
        return url.toString();    
    }
    
}
