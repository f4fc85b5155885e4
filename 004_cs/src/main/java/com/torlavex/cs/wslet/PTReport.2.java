package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Builds the HTML or RTF hyperlinks placed in report output. Every link carries the role and
 * either the token or the database, so the target servlet can act on the right database.
 */
public class PTReport extends Wslet {
    static final Logger log = Logger.getLogger(PTReport.class);
    private Object queryData;
    private String role;
    private String token;

    private PTError ptError;

    /**
     * The system configuration is read once when the instance is created and supplies the default
     * window options.
     */
    private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

    /**
     * Builds the link (HTML or RTF) for a report attribute value.
     */
    private String getAttrDetails(String paramName, String linkText, String paramVal,
            String template, String target, String ToolTipDisplay, String action,
            String linkImage, String imagePrompt, String windowOptions, String database,
            String reportFormat, boolean showDatabaseLabel,
            int relationType, String cscmKey) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "NoFrame";
        // The tooltip is HTML-escaped so a quote in it cannot end the TITLE attribute early.
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        // The format name is matched case-insensitively. A null format means HTML.
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");

        if (template != null) {
            if (target != null) {
                window = target;
            }
            url.append(getServletUrl(true) +
                    "?" +
                    "ACTION_FLAG" +
                    "=" +
                    action +
                    "&" +
                    "TEMPLATE_FLAG" +
                    "=");

            // Inside an RTF document the template needs RTF-aware escaping; HTML output uses plain
            // URL escaping.
            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(template));
            } else {
                url.append(PTUtility.urlEscape(template));
            }

            // With a usable token, the database parameter is left out entirely. Without one, the
            // database is sent, and a central server always names its central CR database instead
            // of the argument.
            if (canUseTokenInLink()) {
                url.append("&" + "token" + "=");   //$NON-NLS-1$ //$NON-NLS-2$
                url.append(token);
            } else {
                String db = database;
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    db = PTUtility.getSystemData().getCentralCrDatabase();
                }
                url.append("&" +
                        "database" +
                        "=");
                // convertChar maps the backslash pattern in the database path to '|' before URL
                // escaping.
                url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
            }

            // status links (18, and 19 for gated) also carry the source database
            if (relationType == 18 ||
                    relationType == 19) {
                // This uses the database argument itself, so it still names the source database
                // when the database parameter above was replaced by the central CR database.
                url.append("&" +
                        "from_db_path" +
                        "=");
                url.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));
            }

            url.append(
                    "&" +
                    "role" +
                    "=");
            // The role follows the same RTF-or-URL escaping rule as the template.
            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(role));
            } else {
                url.append(PTUtility.urlEscape(role));
            }
            //add destination
            url.append(
                    "&" + paramName + "=" +
                    PTUtility.urlEscape(paramVal));

           
            // In RTF mode only the bare URL is kept; convertToRTF adds the visible text at the
            // end. In HTML, HREF and ONCLICK carry the same URL, and "return false" stops the
            // browser from also following HREF after the window opens.
            if (rtf) {
                linkText1.append(url);
            } else {
                linkText1.append("<A HREF=\"");
                linkText1.append(url);
                linkText1.append("\" ");
                linkText1.append("ONCLICK=\"window.open('");
                linkText1.append(url);
                linkText1.append("', '");
                // Unless a target is given, the link opens in the window named NoFrame.
                linkText1.append(window);
                linkText1.append("', '");
                linkText1.append(windowOptions);
                linkText1.append("'); return false;\" ");
                linkText1.append(tooltip);
                linkText1.append(">");
            }

            // With no image in RTF mode nothing follows the URL, because the text is supplied
            // later by convertToRTF.
            if (linkImage == null) {
                if (!rtf) {
                    linkText1.append(escapeHtml(linkText));
                    if (showDatabaseLabel) {
                        linkText1.append(" ");
                        // The java0608 resource is formatted with the alias of the database given,
                        // not the central one.
                        linkText1.append(PTUtility.getSystemData().
                                getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias()));
                    }

                    linkText1.append("</A>");
                }
            } else {
                // Without a prompt, a fixed ALT text is used and is not escaped. A given prompt is
                // HTML-escaped.
                if (imagePrompt == null) {
                    /* default the prompt if not given */

                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"View results\">");
                    linkText1.append("</A>");
                } else {
                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"");
                    linkText1.append(escapeHtml(imagePrompt));

                    linkText1.append(
                            "\">");

                    linkText1.append("</A>");
                }
            }
        } else {
            // Without a template there is no link, only text, which is escaped for HTML and left
            // raw for RTF.
            linkText1.append(rtf ? linkText : escapeHtml(linkText));
            if (showDatabaseLabel) {
                linkText1.append(" ");
                linkText1.append(PTUtility.getSystemData().
                        getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias()));
            }
        }
        // The CSCM link is appended after the closing anchor in HTML only. Type 19 passes true and
        // type 18 false; other types get nothing.
        if (!rtf) {
            if (relationType == 18) {
                linkText1.append(createCSCMLink(cscmKey, database, false));
            } else if (relationType == 19) {
                linkText1.append(createCSCMLink(cscmKey, database, true));
            }
            return (linkText1.toString());
        } else {
            // The RTF display text always carries the java0608 database label, whatever
            // showDatabaseLabel says. In RTF mode linkText1 holds only the bare URL, and
            // convertToRTF pairs it with that text.
            return (ReportMgrRtf.convertToRTF(linkText1.toString(),
                    new StringBuilder(linkText).append(" ").
                    append(PTUtility.getSystemData().getResourceString("java0608", PTUtility.getSystemData().getCcmDatabase(database).getAlias())).toString()));
        }
    }

    /**
     * Builds the transition link (HTML or RTF); plain text when status
     * hyperlinks are disabled.
     */
    private String GetTransDetails(String paramName1, String paramName2,
            String linkText, String paramVal1,
            String paramVal2, String template,
            String target, String ToolTipDisplay,
            String action, String linkImage,
            String imagePrompt, String windowOptions,
            String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "NoFrame";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        // When the system's status-hyperlink setting is off, no URL is built even if a template is
        // given, and only the text is output.
        boolean bTransLink = PTUtility.getSystemData().getCrstatusHyperlink();

        if (template != null && bTransLink) {
            if (target != null) {
                window = target;
            }
            url.append(getServletUrl(true) +
                    "?" +
                    "ACTION_FLAG" +
                    "=" +
                    action +
                    "&" +
                    "TEMPLATE_FLAG" +
                    "=");

            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(template));
            } else {
                url.append(PTUtility.urlEscape(template));
            }

            if (canUseTokenInLink()) {
                url.append("&" + "token" + "=");         //$NON-NLS-1$ //$NON-NLS-2$
                url.append(token);
            } else {
                String db = database;
                if (ServiceLocator.getServerTypeService().isCentralServer()) {
                    db = PTUtility.getSystemData().getCentralCrDatabase();
                }
                url.append("&" +
                        "database" +
                        "=");
                url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
            }

            url.append(
                    "&" +
                    "role" +
                    "=");
            if (rtf) {
                url.append(PTUtility.rtfUrlEscape(role));
            } else {
                url.append(PTUtility.urlEscape(role));
            }

            //add destination
            url.append("&" + paramName1 + "=" + PTUtility.urlEscape(paramVal1));
            // Both destination values are URL-escaped and appended in the order given.
            url.append("&" + paramName2 + "=" + PTUtility.urlEscape(paramVal2));

           
            if (rtf) {
                linkText1.append(url);
            } else {
                linkText1.append("<A HREF=\"");
                linkText1.append(url);
                linkText1.append("\" ");
                linkText1.append("ONCLICK=\"window.open('");
                linkText1.append(url);
                linkText1.append("', '");
                linkText1.append(window);
                linkText1.append("', '");
                linkText1.append(windowOptions);
                linkText1.append("'); return false;\" ");
                linkText1.append(tooltip);
                linkText1.append(">");
            }

            if (linkImage == null) {
                if (!rtf) {
                    linkText1.append(escapeHtml(linkText));
                    linkText1.append("</A>");
                }
            } else {
                if (imagePrompt == null) {
                    /* default the prompt if not given */

                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"View results\">");
                    linkText1.append("</A>");
                } else {
                    linkText1.append(
                            "<IMG SRC=\"");

                    linkText1.append(PTUtility.getPTImages());

                    linkText1.append(linkImage);
                    linkText1.append(
                            "\" BORDER=0 ALT=\"");
                    linkText1.append(escapeHtml(imagePrompt));

                    linkText1.append(
                            "\">");

                    linkText1.append("</A>");
                }
            }
        } else {
            linkText1.append(rtf ? linkText : escapeHtml(linkText));
        }
        // The result goes through convertToRTF only when status hyperlinks are enabled. With them
        // disabled, RTF output is the raw linkText.
        if (rtf && bTransLink) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {
            return (linkText1.toString());
        }
    }

    /**
     * Builds the download link for an attachment (HTML or RTF).
     */
    private String GetAttachDetails(String paramName, String linkText,
            String paramVal, String ToolTipDisplay, String linkImage,
            String imagePrompt, String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        // Attachments always open in the related_obj window with the system's file-download window
        // options, not caller-supplied ones.
        String window = "related_obj";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        // The action, template and relation are fixed, so only the destination parameter varies
        // between attachment links.
        url.append(getServletUrl(true) + "?" + "ACTION_FLAG" + "=" +
                "object_show_form" + "&" + "TEMPLATE_FLAG" + "=" +
                "DownloadAttachment");

        url.append("&" + "RELATION_NAME" + "=" +
                "attachment");


        if (canUseTokenInLink()) {
            url.append("&" + "token" + "=");      //$NON-NLS-1$ //$NON-NLS-2$
            url.append(token);
        } else {
            String db = database;
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                db = PTUtility.getSystemData().getCentralCrDatabase();
            }
            url.append("&" +
                    "database" +
                    "=");
            url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
        }

        // Unlike attribute links, from_db_path is always sent here, taken from the database
        // argument.
        url.append("&" +
                "from_db_path" +
                "=");
        url.append(PTUtility.urlEscape(StringUtils.convertChar(database, "\\\\", "|")));


        url.append(
                "&" +
                "role" +
                "=");
        if (rtf) {
            url.append(PTUtility.rtfUrlEscape(role));
        } else {
            url.append(PTUtility.urlEscape(role));
        }

        //add destination
        url.append(
                "&" + paramName + "=" +
                PTUtility.urlEscape(paramVal));
        if (rtf) {
            linkText1.append(url);
        } else {
            linkText1.append("<A HREF=\"");
            linkText1.append(url);
            linkText1.append("\" ");
            linkText1.append("ONCLICK=\"window.open('");
            linkText1.append(url);
            linkText1.append("', '");
            linkText1.append(window);
            linkText1.append("', '");
            linkText1.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            linkText1.append("'); return false;\" ");
            linkText1.append(tooltip);
            linkText1.append(">");

        }

        if (linkImage == null) {
            if (!rtf) {
                linkText1.append(escapeHtml(linkText));
                linkText1.append("</A>");
            }
        } else {
            if (imagePrompt == null) {
                /* default the prompt if not given */
                linkText1.append(
                        "<IMG SRC=\"");

                linkText1.append(PTUtility.getPTImages());

                linkText1.append(linkImage);
                linkText1.append(
                        "\" BORDER=0 ALT=\"View Attachment\">");
                linkText1.append("</A>");
            } else {
                linkText1.append(
                        "<IMG SRC=\"");

                linkText1.append(PTUtility.getPTImages());

                linkText1.append(linkImage);
                linkText1.append(
                        "\" BORDER=0 ALT=\"");

                linkText1.append(escapeHtml(imagePrompt));

                linkText1.append(
                        "\">");
                linkText1.append("</A>");
            }
        }

        // RTF output is always converted here, with linkText as the display text.
        if (rtf) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {
            return (linkText1.toString());
        }
    }

    /**
     * Builds the download link for an object's source (HTML or RTF).
     */
    private String GetObjectSourceDetails(String paramName, String linkText,
            String paramVal, String ToolTipDisplay, String linkImage,
            String imagePrompt, String database, String reportFormat) {
        StringBuilder url = new StringBuilder("");
        StringBuilder linkText1 = new StringBuilder("");
        String window = "related_obj";
        String tooltip = new StringBuilder("TITLE=\"").append(escapeHtml(ToolTipDisplay)).append("\"").toString();
        boolean rtf = reportFormat != null && reportFormat.equalsIgnoreCase("RTF");
        url.append(getServletUrl(true) + "?" + "ACTION_FLAG" + "=" +
                "object_show_form" + "&" + "TEMPLATE_FLAG" + "=" + "DownloadObject");
        // Object-source downloads also send the attachment relation name.
        url.append("&" + "RELATION_NAME" + "=" +
                "attachment");

        if (canUseTokenInLink()) {
            url.append("&" + "token" + "=");        //$NON-NLS-1$ //$NON-NLS-2$
            url.append(token);
        } else {
            String db = database;
            if (ServiceLocator.getServerTypeService().isCentralServer()) {
                db = PTUtility.getSystemData().getCentralCrDatabase();
            }
            url.append("&" +
                    "database" +
                    "=");
            url.append(PTUtility.urlEscape(StringUtils.convertChar(db, "\\\\", "|")));
        }
        // queryData must be a QueryItem here or the cast throws. from_db_path comes from the
        // query's database, not from the database argument used for the database parameter.
        String queryDatabase = ((QueryItem) queryData).getDatabase();
        url.append("&" +
                "from_db_path" + "=");
        url.append(PTUtility.urlEscape(StringUtils.convertChar(queryDatabase, "\\\\", "|")));

        url.append("&" +
                "role" + "=");
        if (rtf) {
            url.append(PTUtility.rtfUrlEscape(role));
        } else {
            url.append(PTUtility.urlEscape(role));
        }

        //add destination
        url.append("&" + paramName + "=" + PTUtility.urlEscape(paramVal));
        if (rtf) {
            linkText1.append(url);
        } else {
            linkText1.append("<A HREF=\"");
            linkText1.append(url);
            linkText1.append("\" ");
            linkText1.append("ONCLICK=\"window.open('");
            linkText1.append(url);
            linkText1.append("', '");
            linkText1.append(window);
            linkText1.append("', '");
            linkText1.append(PTUtility.getSystemData().GetFileDownloadWindowOptions());
            linkText1.append("'); return false;\" ");
            linkText1.append(tooltip);
            linkText1.append(">");
        }

        if (linkImage == null) {
            if (!rtf) {
                linkText1.append(escapeHtml(linkText));
                linkText1.append("</A>");
            }
        } else {
            if (imagePrompt == null) {
                /* default the prompt if not given */
                linkText1.append("<IMG SRC=\"");
                linkText1.append(PTUtility.getPTImages());
                linkText1.append(linkImage);
                linkText1.append("\" BORDER=0 ALT=\"Download Object Source\">");
                linkText1.append("</A>");
            } else {
                linkText1.append("<IMG SRC=\"");
                linkText1.append(PTUtility.getPTImages());
                linkText1.append(linkImage);
                linkText1.append("\" BORDER=0 ALT=\"");
                linkText1.append(escapeHtml(imagePrompt));
                linkText1.append("\">");
                linkText1.append("</A>");
            }
        }

        // RTF output is always converted here, with linkText as the display text.
        if (rtf) {
            return (ReportMgrRtf.convertToRTF(linkText1.toString(), linkText));
        } else {

            return (linkText1.toString());
        }
    }

    /**
     * Output a report link for an attribute: a link to the chosen report if
     * one is given, otherwise a modify link.
     *
     * @param item shared QueryItem
     * @return The ALink value, or null on error
     */
    private String GetALink(QueryItem item, String modifyText, String linkText, String mailPopup,
            boolean transition, boolean viewAttachment, String viewObjectSource, String formType,
            String chosenReport) {
        try {
            String attrType = null;
            String destAttr = null;
            String destType = (String) getLocalParam("REPORT_TARGET_FRAME");
            String linkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            String windowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            String linkType = (String) getLocalParam("REPORT_LINK_TYPE");

            // Without a WINDOW_OPTIONS parameter the user's configured window options apply.
            if (windowOptions == null) {
                windowOptions = ptDS.GetUserWindowOptions();
            }

            // Only query object types 17, 18 and 19 are supported. Each maps to the attribute that
            // identifies the object and the attribute holding its state. Any other type records a
            // report error and yields null.
            int objectType = item.getParent().getQueryObjectType();
            switch (objectType) {
                case 17:
                    attrType = "problem_number";
                    destAttr = "crstatus";
                    break;
                case 18:
                    attrType = "task_number";
                    destAttr = "status";
                    break;
                case 19:
                    attrType = "cvid";
                    destAttr = "status";
                    break;
                default:
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return (null);
            }
           
            String formText = null;
            // A non-empty chosen report takes precedence, and the modify link is not built. An
            // empty string counts as no report.
            if (chosenReport != null && chosenReport.length() > 0) {
                formText = makeReportLink(chosenReport, linkText,
                        destType, linkImage, imagePrompt,
                        windowOptions, linkType, objectType);
            } else {
                formText = GetModifyLink(mailPopup, destType, linkImage, imagePrompt,
                        attrType, destAttr, modifyText, formType, transition, viewAttachment, viewObjectSource, windowOptions, linkText, linkType);
            }

            // A link builder may leave a fatal error in ptError. Then the message is extended and
            // null is returned instead of partial link text.
            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return (null);
            }

            return (formText);
        } catch (Exception e) {
            log.info("PTReport: GetALink(): REPORT_AUTO_ATTR_VALUE: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return (null);
        }
    }

    /**
     * Output a report link for the REPORT_ALLOW_MODIFY macro. Like the other
     * GetALink, but the remaining options are read from the tag's local
     * parameters.
     *
     * @param item shared QueryItem
     * @return The ALink value, or null on error
     */
    private String GetALink(QueryItem item, String modifyText, String linkText) {
        try {
            String attrType = null;
            String destAttr = null;
            String mailPopup = (String) getLocalParam("REPORT_MODIFY_POPUP");
            // These flags are on whenever the parameter is present, whatever its value, including
            // an empty string.
            boolean transition =
                    getLocalParam("REPORT_TRANSITION") != null;
            boolean viewAttachment =
                    getLocalParam("REPORT_VIEW_ATTACHMENT") != null;
            String viewObjectSource = (String) getLocalParam("REPORT_VIEW_OBJECT_SOURCE");

            // a resource key is replaced by its text when one exists
            if ((viewObjectSource != null) && (!viewObjectSource.equals(""))) {
                // A missing or empty resource leaves the value as given.
                String key = PTUtility.getSystemData().getResourceString(viewObjectSource);
                if ((key != null) && (!key.equals(""))) {
                    viewObjectSource = key;
                }
            }
            String viewText = null;
            String viewType = null;
            String linkImage = null;
            String destType = (String) getLocalParam("REPORT_TARGET_FRAME");
            linkImage = (String) getLocalParam("REPORT_LINK_IMAGE");
            String imagePrompt = (String) getLocalParam("REPORT_IMAGE_PROMPT");
            String windowOptions = (String) getLocalParam("WINDOW_OPTIONS");
            String chosenReport = (String) getLocalParam("CHOSEN_REPORT");
            // Read with the other options; a non-empty value switches from the modify link to a
            // report link below.
            String linkType = (String) getLocalParam("REPORT_LINK_TYPE");
            
            int objectType = item.getParent().getQueryObjectType();
            switch (objectType) {
                case 17:
                    attrType = "problem_number";
                    destAttr = "crstatus";
                    break;
                case 18:
                    attrType = "task_number";
                    destAttr = "status";
                    break;
                case 19:
                    attrType = "cvid";
                    destAttr = "status";
                    break;
                default:
                    log.info("PTReport: REPORT_ALLOW_MODIFY: Could not find correct report definition");
                    ptError.setReportError("Could not find Correct Report Definition");
                    return (null);
            }
            
            // Without a WINDOW_OPTIONS parameter the user's configured window options apply.
            if (windowOptions == null) {
                windowOptions = ptDS.GetUserWindowOptions();
            }
            String formType = (String) getLocalParam("REPORT_FORM_TYPE");
            // Without REPORT_FORM_TYPE the frameset form is used.
            if (formType == null) {
                formType = "frameset_form";
            }

            String formText = null;
            if (chosenReport != null && chosenReport.length() > 0) {
                formText = makeReportLink(chosenReport, linkText,
                        destType, linkImage, imagePrompt,
                        windowOptions, linkType, objectType);
            } else {
                formText = GetModifyLink(mailPopup, destType, linkImage, imagePrompt,
                        attrType, destAttr, modifyText, formType, transition, viewAttachment, viewObjectSource, windowOptions, linkText, linkType);
            }

            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Report Attribute Link");
                return (null);
            }

            return formText;
        } catch (Exception e) {
            log.info("PTReport: REPORT_ALLOW_MODIFY: " + e.getMessage());
            ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return (null);
        }
    }

    /**
     * Encodes plain text for use in HTML content and quoted attributes.
     */
    private static String escapeHtml(String text) {
        // Null in gives null out.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A single pass with no lookbehind, so existing entities are escaped again. For
            // example, a<b "c" gives a&lt;b &quot;c&quot;, and &amp; gives &amp;amp;. Both quote
            // kinds are covered, so the result fits single- or double-quoted attributes.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
} /* end of PTReport */
