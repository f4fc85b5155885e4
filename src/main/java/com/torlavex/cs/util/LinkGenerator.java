package com.torlavex.cs.util;

/**
 * Generates links to content hosted in CCM. One of the most important aspects
 * of this utility is that it keeps all URL Is in one place.
 * 
 */
public class LinkGenerator {

    /**
     * Disallow users of this class from create new instances.
     */
    private LinkGenerator() {
        // We use the private constructor as a way to disallow users of this class from
        // making new instances.
    }

    /**
     * CR and task URLs share one builder and differ only in the number parameter name and the
     * template.
     */
    public static String buildCrShowFormUrl(String crNumber, String role, String db) {
        return buildShowFormUrl(role, "problem_number", "ProblemReportView", "frameset_form", crNumber, db, null);
    }

    /**
     * As the three-argument form; inside the CM client the URL is absolute.
     */
    public static String buildCrShowFormUrl(String crNumber, String role, String db, boolean isContainerCcm) {
        return inContainer(buildCrShowFormUrl(crNumber, role, db), isContainerCcm);
    }

    public static String buildCrShowFormUrlWithToken(String crNumber, String role, String token, boolean isContainerCcm) {
        return inContainer(buildCrShowFormUrlWithToken(crNumber, role, token), isContainerCcm);
    }

    private static String inContainer(String url, boolean isContainerCcm) {
        return isContainerCcm ? PTUtility.getPTweb(true) + url.substring(PTUtility.getPTweb().length()) : url;
    }

    public static String buildCrShowFormUrlWithToken(String crNumber, String role, String token) {
        return buildShowFormUrlWithToken(role, "problem_number", "ProblemReportView", "frameset_form", crNumber, token,
                null);
    }

    /**
     * Create a task show form URL with the given parameters.
     * 
     * @param taskNumber
     *            task number
     * @param role
     *            role used in the generated URL
     * @param db
     *            the database used in the generated URL
     * @param fromDbPath
     *            value of the from_db_path parameter, omitted from the
     *            generated URL when <code>null</code>.
     * @return String containing generated url.
     */
    public static String buildTaskShowFormUrl(String taskNumber, String role, String db, String fromDbPath) {
        return buildShowFormUrl(role, "task_number", "TaskDetailsView", "frameset_form", taskNumber, db, fromDbPath);
    }

    /**
     * Create a task show form url with the given parameters which authenticates
     * the user with the given token.
     * 
     * @param taskNumber
     *            task number
     * @param role
     *            role of the authenticating user
     * @param token
     *            token which authenticates the user accessing CCM
     * @param fromDbPath
     *            value of the from_db_path parameter, omitted from the
     *            generated URL when <code>null</code>.
     * @return String containing generated url.
     */
    public static String buildTaskShowFormUrlWithToken(String taskNumber, String role, String token, String fromDbPath) {
        return buildShowFormUrlWithToken(role, "task_number", "TaskDetailsView", "frameset_form", taskNumber, token,
                fromDbPath);
    }

    /**
     * actionFlagName is appended unescaped. Every other value is URL-escaped, and db and
     * fromDbPath first pass through StringUtils.convertChar. A null fromDbPath omits from_db_path.
     */
    private static String buildShowFormUrl(String role, String numberParamName, String templateFlagName,
            String actionFlagName, String number, String db, String fromDbPath) {
        // 50 is only the starting capacity, and the builder grows as needed.
        StringBuilder sb = new StringBuilder(50);
        sb.append(PTUtility.getPTweb());
        sb.append("?ACTION_FLAG=").append(actionFlagName);
        sb.append("&TEMPLATE_FLAG=").append(PTUtility.urlEscape(templateFlagName));
        sb.append("&database=").append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
        if (fromDbPath != null) {
            sb.append("&from_db_path=").append(PTUtility.urlEscape(StringUtils.convertChar(fromDbPath, "\\\\", "|")));
        }
        sb.append("&role=").append(PTUtility.urlEscape(role));
        sb.append("&").append(numberParamName).append("=").append(PTUtility.urlEscape(number));
        return sb.toString();
    }

    /**
     * No database parameter is written. The token and role come before from_db_path.
     */
    private static String buildShowFormUrlWithToken(String role, String numberParamName, String templateFlagName,
            String actionFlagName, String number, String token, String fromDbPath) {
        StringBuilder sb = new StringBuilder(50);
        sb.append(PTUtility.getPTweb());
        sb.append("?ACTION_FLAG=").append(actionFlagName);
        sb.append("&TEMPLATE_FLAG=").append(PTUtility.urlEscape(templateFlagName));
        sb.append("&token=").append(PTUtility.urlEscape(token));
        sb.append("&role=").append(PTUtility.urlEscape(role));
        if (fromDbPath != null) {
            sb.append("&from_db_path=").append(PTUtility.urlEscape(StringUtils.convertChar(fromDbPath, "\\\\", "|")));
        }
        sb.append("&").append(numberParamName).append("=").append(PTUtility.urlEscape(number));
        return sb.toString();
    }

    public static String buildCrSubmitFormUrlWithToken(String token, String role, String crNumber) {
        // The CR number follows the literal "START_HERE2" directly, so crNumber "42" gives
        // CCM_SUBMIT_FORM=START_HERE242.
        StringBuilder sb = new StringBuilder(PTUtility.getPTweb()).append('?');
        sb.append("ACTION_FLAG");
        sb.append('=');
        sb.append("frameset_form");
        sb.append('&');
        sb.append("TEMPLATE_FLAG");
        sb.append('=');
        sb.append("DialogSubmit");
        sb.append('&');
        sb.append("CCM_SUBMIT_FORM");
        sb.append('=');
        sb.append("START_HERE");
        sb.append('2');
        sb.append(PTUtility.urlEscape(crNumber));
        sb.append("&role=");
        sb.append(PTUtility.urlEscape(role));
        sb.append("&token=");
        sb.append(PTUtility.urlEscape(token));
        return sb.toString();
    }
    
}
