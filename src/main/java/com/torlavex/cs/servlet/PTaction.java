/*
 * Dispatches one numbered action per request to edit, relation, folder, attachment, profile and
 * report handlers, then answers with a status page or a streamed report file. doGet and doPost
 * both call initializeRequest and then PerformAction, and any Throwable becomes a failure page.
 * PerformAction checks the required parameters and then, depending on the action type, either
 * refreshes the login cookie or compares the request timestamp with the configuration load time.
 * It then runs the action, which leaves a page or a report file name in ErrorMsg and any error
 * state in a shared PTError, and a final switch on that error code writes the response. Long
 * report runs are registered with RequestTracker and ended in finally blocks. A report that is not
 * done yet gets a completion-check page, and a later request that names the file in CCM_FILE
 * checks for its _lck marker file.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.InvalidNameException;
import com.torlavex.cs.report.PromptingQueryExpander;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.report.RunJspReport;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.cs.wslet.TemplateParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Uses inherited helpers such as sendResponse, LoadStatusErrorTemplate, loadTemplate,
 * loadStatusSuccessTemplate and the streamFileToClient variants to build and write every response.
 */
public class PTaction extends PTactionBase {
    private static final Logger log = Logger.getLogger(PTaction.class);

    private static final long serialVersionUID = -4845552975228888951L;

    /**
     * Created once with the servlet and reused by every request it handles, for profile,
     * saved-report, list box and database-switch actions.
     */
    private final PTAdminActions AdminAction = new PTAdminActions();
    
    /**
     * Counter for the whole process, appended to report file names by action types 41, 42, 72 and
     * 198. Two requests from the same user, database and report within the same second still get
     * distinct names, because getAndIncrement hands out 0, 1, 2 and so on atomically.
     */
    private static final AtomicInteger reportCounter = new AtomicInteger();

    /**
     * Every Throwable, including runtime errors thrown out of PerformAction, is logged with memory
     * usage and answered with the java0115 failure page. If even that send fails, the IOException
     * is only logged at debug level.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            initializeRequest(request);
            PerformAction(request, response);
        } catch (Throwable x) {
            PTUtility.printMemoryUsage("PTaction");
            log.error("PTaction error", x);
            try {
                super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0115")));
            } catch (IOException ex) {
                log.debug("Couldn't send response", ex);
            }
        }
    }

    /**
     * Handles post request.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Same handling as doGet, so GET and POST go through one path, with initializeRequest
        // always run before PerformAction.
        try {
            initializeRequest(request);
            PerformAction(request, response);
        } catch (Throwable x) {
            PTUtility.printMemoryUsage("PTaction");
            log.error("PTaction error", x);
            try {
                super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0115")));
            } catch (IOException ex) {
                log.debug("Could not send back response", ex);
            }
        }
    }

    /**
     * Works in three stages: parameter and timestamp checks, a dispatch switch that fills
     * ErrorMsg, PT_ERROR and the report variables, and a final switch on PT_ERROR's code that
     * writes the response. Handlers that write their own output, such as JSP reports, streamed
     * attachments and completion-check pages, return early and skip the final stage.
     */
    public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PTUtility.printMemoryUsage("PTaction");

        // turn off caching of the response page
        response.setHeader("Cache-Control", "no-cache");

        RequestParameters params;
        try {
            // If the parameters cannot be read, the method returns at once and writes no response
            // of its own.
            params = getRequestParameters(request, response, false, false, false, RequestParameters.NOT_CSAPI_MODE);
        } catch (Exception ex) {
            return;
        }

        // Handlers record failures here instead of throwing, and its error code alone decides
        // between the success and error branches at the end.
        PTError PT_ERROR = new PTError();
        // holds the response page, or the report file name when is_performing_report_action is set
        String ErrorMsg = null;
        String report_report_name = null;
        String report_form_type = null;
        // Passed unchanged to every status template call in this method. It is never set to
        // anything but "false".
        String action_status_value = "false";
        // Only action types 236 and 237 fill this. On the 238 path it is still null, so that
        // action depends on the CVID_LIST parameter.
        CV cvidList[] = null;
        // When true, the final switch treats ErrorMsg as a report file name and streams that file
        // instead of sending ErrorMsg as page text.
        boolean is_performing_report_action = false;
        // Never reassigned, so every report file streamed by the final switch is kept.
        boolean keep_report_file = true;

        // Replaced by PTUtility.getActionType(ACTION_FLAG) below. Both switches branch on this
        // numeric code.
        int action_type = -1;


        String ACTION_FLAG = params.getParameter("ACTION_FLAG");
        String TEMPLATE_FLAG = params.getParameter("TEMPLATE_FLAG");
        String user_role = params.getParameter("role");
        String encrypt_str = params.getParameter("token");
        String TimeStamp = params.getParameter("timestamp");
        String database_name = params.getParameter("database");
        String user = params.getParameter("user");
        String empty_results_template = params.getParameter("empty_results_template");
        String save_report = params.getParameter("save_report");
        // A missing save_report defaults to true. Otherwise only a case-insensitive "true" gives
        // true, so "yes" or "1" give false.
        boolean saveReport = save_report != null ? Boolean.parseBoolean(save_report) : true;

        // Substituting the current date text gives compareTo below a non-null argument. A null
        // would throw and land in the java0119 branch.
        if (TimeStamp == null) {
            TimeStamp = new Date().toString();
        }

        // ACTION_FLAG is always required, and role and token may be missing only for
        // user_validation. The checks are chained with else-if, so when role is missing the token
        // is not checked here at all.
        if (ACTION_FLAG == null) {
            super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0116"), TEMPLATE_FLAG, user_role, null, null, PT_ERROR, action_status_value));
            return;
        } else if (user_role == null) {
            if (!ACTION_FLAG.equals("user_validation")) {
                super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0117"), TEMPLATE_FLAG, user_role, null, null, PT_ERROR, action_status_value));
                return;
            }
        } else if (encrypt_str == null) {
            if (!ACTION_FLAG.equals("user_validation")) {
                super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0118"), TEMPLATE_FLAG, user_role, null, null, PT_ERROR, action_status_value));
                return;
            }
        }

        action_type = PTUtility.getActionType(ACTION_FLAG);

        // First switch. The first group refreshes the login cookie from user, database, role and
        // token and adds isSupressTokenValue=true to params. The second group does nothing. Every
        // other action type must send a timestamp exactly equal to the configuration load time.
        // Neither of the first two groups gets the timestamp check.
        switch (action_type) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 72:
            case 198:
            case 236:
            case 237:
            case 238:
                CookieMgr cookie_mgr = new CookieMgr(request, response);
                cookie_mgr.updateCookie(user, database_name, user_role, encrypt_str);
                params.addParameter("isSupressTokenValue", "true");
                break;
            case 78:
            case 104:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 138:
            case 161:
            case 220:
            case 221:
            case 263:
            case 272:
            case 288:
            case 293:
            case 313:
            case 324:
                // no configuration timestamp check for these actions
                break;
            default:
                try {
                    // Reject requests made against configuration data other than the currently loaded one
                    if (PTUtility.getSystemData().GetConfigurationDataLoadTime().compareTo(TimeStamp) != 0) {
                        super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0233"), TEMPLATE_FLAG, user_role, encrypt_str, database_name, PT_ERROR, action_status_value));
                        return;
                    }
                } catch (Exception e) {
                    super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0119"), TEMPLATE_FLAG, user_role, encrypt_str, database_name, PT_ERROR, action_status_value));
                    return;
                }
        } // switch

        // Second switch. Each case sets ErrorMsg to a finished page or a report file name and
        // records failures in PT_ERROR. A case that returns has already written the response.
        switch (action_type) {
            // Modify, transition and submit share one pattern: the handler's page goes into
            // ErrorMsg, and any exception becomes the generic java0228 message with a general
            // error.
            case 34:
            case 60:
            case 102:
                try {
                    ErrorMsg = ModifyAction(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            case 35:
            case 59:
            case 103:
                try {
                    ErrorMsg = TransitionAction(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            // These action types always end with java0228 and a general error. No handler is
            // called.
            case 36:
            case 58:
            case 89:
            case 100:
            case 101:
                log.info("PTaction: Auto assign actions are no longer supported");
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                PT_ERROR.setGeneralError();
                break;
            case 37:
            case 57:
            case 98:
            case 337:
                try {
                    ErrorMsg = SubmitAction(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            // Report run. It resolves the report and its first-level form, names the output file
            // after the user and the current second, and then either runs a JSP report in this
            // thread or starts a worker thread and waits for it.
            case 38:
            case 39: {
                String ChosenReport = params.getParameter("CHOSEN_REPORT");
                if (ChosenReport == null || ChosenReport.length() == 0) {
                    log.info("PTaction: Undefined Report");
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                    break;
                }
                String report_config_type_str = params.getParameter("REPORT_CONFIG_TYPE");
                // A non-numeric REPORT_CONFIG_TYPE throws here, before the try below, so the
                // exception reaches the catch in doGet or doPost.
                int report_config_type = (report_config_type_str == null) ? 0 : Integer.parseInt(report_config_type_str);
                try {
                    ConfigEntry aReportEntry = PTUtility.getSystemData().GetRelReportItem(ChosenReport, encrypt_str, report_config_type, PT_ERROR);
                    if (aReportEntry == null) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                        break;
                    }
                    // If no problem, task or object entry matches, this is null and the call on
                    // the next line throws into the java0121 catch below.
                    ConfigEntry aFormEntry = getFirstReportLevel(encrypt_str, aReportEntry, report_config_type, PT_ERROR);

                    // A main template such as "report.jsp" selects the JSP path, and any other
                    // name runs through ReportRunner.
                    boolean isJSPReport = aFormEntry.GetMainTemplate().endsWith(".jsp");

                    // The export form, such as HTML or RTF, becomes the file extension and later
                    // picks the streaming mode in the final switch.
                    report_form_type = aReportEntry.GetExportForm();
                    is_performing_report_action = true;
                    // The name is the user, an underscore, a stamp in MM_dd_yyyy_HH_mm_ss form, a
                    // dot and the export form, passed through DbUtils.FileNameFilter. Two requests
                    // by one user in the same second get the same name.
                    ErrorMsg = DbUtils.FileNameFilter(user + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "." + report_form_type);

                    UserInfo userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
                    LongRequest submitter = null;
                    // Without long_request_id a new tracked request starts. With one, the request
                    // must still be active. Otherwise the run counts as cancelled: doCancel
                    // cancels it and returns the BlockStatus page, and the flag is reset so that
                    // page is sent as text.
                    String requestId = params.getParameter("long_request_id");
                    if (requestId == null) {
                        submitter = RequestTracker.instance().beginRequest(userinfo, ChosenReport);
                    } else {
                        submitter = RequestTracker.instance().getActiveRequest(requestId);
                        if (submitter == null) {
                            is_performing_report_action = false;
                            ErrorMsg = doCancel(requestId, PT_ERROR);
                            break;
                        }
                    }

                    ReportRunner reportRunner = new ReportRunner(ErrorMsg, ChosenReport, report_form_type, params, submitter);
                    // JSP reports write straight to the response, so the method returns here. The
                    // finally block ends the tracked request even if runReport throws.
                    if (isJSPReport) {
                        try {
                            new RunJspReport(request, response, reportRunner)
                                    .runReport(ChosenReport, aReportEntry.getStyle(), aFormEntry.GetMainTemplate(), userinfo);
                        } finally {
                            RequestTracker.instance().endRequest(submitter);
                        }
                        return;
                    }
                    // Each join waits at most 30 seconds. If the worker has finished, the request
                    // is ended and the loop exits to the final switch, which streams the file. If
                    // it is still running, a completion-check page carrying the request id is
                    // sent, and the tracked request stays open for later requests.
                    Thread reportThread = new Thread(reportRunner, "API: Report Runner (" + ChosenReport + ")");
                    reportThread.start();
                    while (reportThread.isAlive()) {
                        try {
                            reportThread.join(30000);
                            if (!reportThread.isAlive()) {
                                RequestTracker.instance().endRequest(submitter);
                            } else {
                                // still running: let the client poll for completion
                                LoadReportCompletionCheck(response, userinfo, submitter.getId(), TEMPLATE_FLAG, ErrorMsg, ChosenReport, report_form_type, PT_ERROR);
                                return;
                            }
                        } catch (InterruptedException e) {
                            log.error("Build Report Failed due to Thread interruption", e);
                        }
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
                }
                break;
            }
            // Report scoped to one object. The id comes from task_number, cvid or problem_number
            // depending on the action type, and type 198 uses an empty id, which skips the
            // existence check.
            case 41:
            case 42:
            case 72:
            case 198: {
                String perform_as_thread = params.getParameter("DOWNLOAD_FLAG");
                try {
                    String cvid = null;
                    switch (action_type) {
                        case 41:
                            cvid = params.getParameter("task_number");
                            break;
                        case 42:
                            cvid = params.getParameter("cvid");
                            break;
                        case 72:
                            cvid = params.getParameter("problem_number");
                            break;
                        default:
                            cvid = "";
                    }
                    // A missing id parameter, or an id whose object does not exist, fails with
                    // java0236. The break leaves the whole switch, so no report runs.
                    if (cvid == null) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0236"));
                        break;
                    }
                    if (cvid.length() > 0) {
                        boolean object_exists = DoesObjectExist(encrypt_str, action_type, cvid, PT_ERROR);
                        if (!object_exists) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0236"));
                            break;
                        }
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0120", report_report_name));
                }
                try {
                    report_report_name = params.getParameter("CHOSEN_REPORT");
                    if (report_report_name == null || report_report_name.length() == 0) {
                        log.info("PTaction: Undefined Report");
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                        break;
                    }
                    String report_config_type_str = params.getParameter("REPORT_CONFIG_TYPE");
                    int report_config_type = (report_config_type_str == null) ? 0 : Integer.parseInt(report_config_type_str);

                    UserInfo userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
                    try {
                        ConfigEntry aReportEntry = PTUtility.getSystemData().GetRelReportItem(report_report_name, encrypt_str, report_config_type, PT_ERROR);
                        if (aReportEntry == null) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                            break;
                        }
                        // Form lookup tries problem, task and then object items for the report's
                        // first relation, in the same order as getFirstReportLevel.
                        ConfigEntry aFormEntry = PTUtility.getSystemData().GetProblemItem(aReportEntry.GetRelationDef(0), encrypt_str, report_config_type, PT_ERROR);
                        if (aFormEntry == null) {
                            aFormEntry = PTUtility.getSystemData().GetTaskItem(aReportEntry.GetRelationDef(0), encrypt_str, report_config_type, PT_ERROR);
                            if (aFormEntry == null) {
                                aFormEntry = PTUtility.getSystemData().GetObjectItem(aReportEntry.GetRelationDef(0), encrypt_str, report_config_type, PT_ERROR);
                            }
                        }
                        boolean isJSPReport = aFormEntry.GetMainTemplate().endsWith(".jsp");

                        report_form_type = aReportEntry.GetExportForm();
                        is_performing_report_action = true;
                        String serverName = PTUtility.getSystemData().getDatabaseID(database_name);
                        // Adds the database id and the reportCounter value. Two calls in the same
                        // second therefore differ, for example "..._0_ R.ext" and "..._1_ R.ext",
                        // where underscore and space precede the report name before FileNameFilter
                        // is applied.
                        ErrorMsg = DbUtils.FileNameFilter(user + "_" + serverName + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + reportCounter.getAndIncrement() + "_ " + report_report_name + "." + report_form_type);
                        // Unlike action types 38 and 39, a new tracked request always starts here.
                        // Each branch ends it in a finally block.
                        LongRequest submitter = RequestTracker.instance().beginRequest(userinfo, report_report_name);
                        if (isJSPReport) {
                            try {
                                ReportRunner reportRunner = new ReportRunner(ErrorMsg, report_report_name, report_form_type, params, submitter);
                                reportRunner.setEmptyResultsTemplate(empty_results_template);
                                new RunJspReport(request, response, reportRunner)
                                        .runReport(report_report_name, aReportEntry.getStyle(), aFormEntry.GetMainTemplate(), userinfo);
                            } finally {
                                RequestTracker.instance().endRequest(submitter);
                            }
                            return;
                        } else {
                            // the report runs in the request thread
                            try {
                                ReportRunner reportRunner = new ReportRunner(ErrorMsg, report_report_name, report_form_type, params, submitter);
                                reportRunner.setEmptyResultsTemplate(empty_results_template);
                                reportRunner.setSaveReport(saveReport);
                                reportRunner.run();
                            } finally {
                                RequestTracker.instance().endRequest(submitter);
                            }
                                                      
                            // The first byte of the _lck file tells whether the run failed. If it
                            // did, the type is switched to HTML, so the final switch streams the
                            // file for display instead of offering a download.
                            if(lockFileReportError(ErrorMsg,user))
                               report_form_type= "HTML";// show the report error as HTML
                            
                            // Non-HTML output with DOWNLOAD_FLAG present is answered with a
                            // completion-check page that uses DOWNLOAD_FLAG's value as the
                            // template flag and has no request id. Otherwise the final switch
                            // streams the file.
                            if (!report_form_type.equals("HTML") && perform_as_thread != null) {
                                LoadReportCompletionCheck(response, userinfo, null, perform_as_thread, ErrorMsg, report_report_name, report_form_type, PT_ERROR);
                                return;
                            }
                        }
                        break;

                    } catch (Exception e) {
                        log.error(e);
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0121"));
                        break;
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", report_report_name));
                    break;
                }
            }
            // A DISASSOCIATE parameter with any value deletes the relation. Without it the
            // relation is created.
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                try {
                    if (params.getParameter("DISASSOCIATE") == null) {
                        ErrorMsg = CreateRelationAction(params, PT_ERROR);
                    } else {
                        ErrorMsg = DeleteRelationAction(params, PT_ERROR);
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            case 78:
                try {
                    ErrorMsg = AdminAction.UpdateUserProfileAction(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0228"));
                }
                break;
            // Submits only after problem_number names an existing object. A missing or unknown
            // number gives java0236 and no submit.
            case 84:
            case 88:
            case 99:
                try {
                    String problem_number = params.getParameter("problem_number");
                    if (problem_number == null) {
                        PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0236"));
                        PT_ERROR.setGeneralError();
                    } else if (DoesObjectExist(encrypt_str, action_type, problem_number, PT_ERROR)) {
                        ErrorMsg = SubmitAction(params, PT_ERROR);
                    } else {
                        PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0236"));
                        PT_ERROR.setGeneralError();
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            // Attachment download. A fatal error recorded by viewAttachment or a null download
            // ends with an error page. After a successful stream the method returns. If streaming
            // records a fatal error, control reaches the final switch with that error.
            case 104: {
                CachedDownload download = null;
                try {
                    download = viewAttachment(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0136"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                if (PT_ERROR.isFatalError()) {
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0137"));
                    PT_ERROR.setGeneralError();
                    break;
                } else if (download == null) {
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0136"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                try {
                    streamAttachmentFileToClient(response, request, download, PT_ERROR);
                    if (!PT_ERROR.isFatalError()) {
                        // we successfully transferred the file content to the client
                        return;
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0138"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                break;
            }
            // Folder member actions. For create and delete, the error text includes the exception
            // message through the *X resource strings.
            case 124:
                try {
                    ErrorMsg = addUserReport(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("failedToCreateReportX", e.getMessage()));
                }
                break;
            case 125:
                try {
                    ErrorMsg = deleteQueryOrReport(params, true, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("failedToDeleteReportX", e.getMessage()));
                }
                break;
            case 126:
                try {
                    ErrorMsg = AdminAction.UpdUserReport(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
                }
                break;
            case 127:
                try {
                    ErrorMsg = addUserQuery(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("failedToCreateQueryX", e.getMessage()));
                }
                break;
            case 128:
                try {
                    ErrorMsg = deleteQueryOrReport(params, false, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("failedToDeleteQueryX", e.getMessage()));
                }
                break;
            case 129:
                try {
                    ErrorMsg = AdminAction.UpdUserQuery(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
                }
                break;
            case 130:
                try {
                    ErrorMsg = AdminAction.AddUserListbox(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
                }
                break;
            case 131:
                try {
                    ErrorMsg = AdminAction.DelUserListbox(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
                }
                break;
            case 132:
                try {
                    ErrorMsg = AdminAction.UpdUserListbox(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0229"));
                }
                break;
            // Follow-up for an earlier report. CCM_FILE names the file, and all three values are
            // required before the file is looked up.
            case 138:
                try {
                    ErrorMsg = params.getParameter("CCM_FILE");
                    report_report_name = params.getParameter("REPORT_REPORTNAME");
                    report_form_type = params.getParameter("REPORT_FORM_TYPE");


                    String perform_as_thread = params.getParameter("DOWNLOAD_FLAG");
                    String is_perform_download = params.getParameter("PERFORM_DOWNLOAD");

                    if (ErrorMsg == null || ErrorMsg.length() == 0) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0130"));
                        break;
                    }
                    if (report_report_name == null || report_report_name.length() == 0) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0027"));
                        break;
                    }
                    if (report_form_type == null || report_form_type.length() == 0) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0131"));
                        break;
                    }
                    // Rejects names that resolve outside the user's wsfiles directory, such as
                    // "../other/f", with the same message as a missing CCM_FILE.
                    if (!isInWsfilesDir(user, ErrorMsg)) {
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0130"));
                        break;
                    }

                    String reportPath = PTUtility.getWsfilesDir(user) + ErrorMsg;
                    // The report counts as finished once a file with "_lck" appended to its name
                    // exists.
                    String CompletedFile = reportPath + "_lck";
                    File lock_file = new File(CompletedFile);

                    UserInfo userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
                    String requestId = params.getParameter("long_request_id");
                    if (lock_file.exists()) {
                        // The run is over, so the tracked request is ended here by its id string.
                        RequestTracker.instance().endRequest(requestId);
                        is_performing_report_action = true;
                        
                        if(lockFileReportError(ErrorMsg,user))
                         report_form_type= "HTML";// show the report error as HTML
                        
                        // The && binds tighter than the ||. The file is streamed when
                        // PERFORM_DOWNLOAD is present and not "false", or when the type is HTML.
                        // Otherwise another completion-check page is sent, now with DOWNLOAD_FLAG
                        // as the template flag.
                        if (is_perform_download != null && !is_perform_download.equals("false") || report_form_type.equals("HTML")) {
                            break;
                        } else {
                            LoadReportCompletionCheck(response, userinfo, requestId, perform_as_thread, ErrorMsg, report_report_name, report_form_type, PT_ERROR);
                            return;
                        }
                    } else {
                        // Not finished yet, so the completion-check page is sent again with the
                        // same request id and TEMPLATE_FLAG.
                        LoadReportCompletionCheck(response, userinfo, requestId, TEMPLATE_FLAG, ErrorMsg, report_report_name, report_form_type, PT_ERROR);
                        return;
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0120", report_report_name));
                    break;
                }
            case 161:
                // Cancels the tracked request named by long_request_id and sends a BlockStatus
                // confirmation.
                ErrorMsg = doCancel(params.getParameter("long_request_id"), PT_ERROR);
                break;
            // These actions are not wrapped in try. A runtime exception from them reaches the
            // catch in doGet or doPost.
            case 220:
                ErrorMsg = AdminAction.SaveUserSavedReport(params, PT_ERROR);
                break;
            case 221:
                ErrorMsg = AdminAction.DeleteUserSavedReport(params, PT_ERROR);
                break;
            // First page of an incremental report. The report, query and query string each come
            // from the request first and from configuration second. A missing value at any step
            // gives java0065, java0066 or java0007.
            case 236:
            case 237: {
                String chosenQuery = null;
                try {
                    String report_report_dbs_str = params.getParameter("QUERY_DBS");
                    // A QUERY_DBS value containing ";" such as "a;b" is refused below with
                    // java0607. A missing value, or a single name such as "a", goes ahead.
                    if (report_report_dbs_str == null || report_report_dbs_str.length() == 0 || report_report_dbs_str.indexOf(";") == -1) {
                        report_report_name = params.getParameter("CHOSEN_REPORT");
                        if (report_report_name == null || report_report_name.length() == 0) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                            break;
                        }
                        String report_config_type_str = params.getParameter("REPORT_CONFIG_TYPE");
                        int report_config_type = (report_config_type_str == null) ? 0 : Integer.parseInt(report_config_type_str);
                        String query_config_type_str = params.getParameter("QUERY_CONFIG_TYPE");
                        // When absent, QUERY_CONFIG_TYPE takes the value of REPORT_CONFIG_TYPE,
                        // which itself defaults to 0.
                        int query_config_type = (query_config_type_str == null) ? report_config_type : Integer.parseInt(query_config_type_str);

                        ConfigEntry aReportEntry = PTUtility.getSystemData().GetRelReportItem(report_report_name, encrypt_str, report_config_type, PT_ERROR);
                        if (aReportEntry == null) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                            break;
                        }

                        chosenQuery = params.getParameter("CHOSEN_QUERY");
                        if (chosenQuery == null || chosenQuery.length() == 0) {
                            chosenQuery = aReportEntry.GetQuery();
                        }
                        if (chosenQuery == null || chosenQuery.length() == 0) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
                            break;
                        }

                        ConfigEntry aQueryEntry = PTUtility.getSystemData().GetQueryItem(chosenQuery, encrypt_str, query_config_type, PT_ERROR);
                        if (aQueryEntry == null) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0066"));
                            break;
                        }
                        String qry_str = params.getParameter("QUERY_STRING");
                        if (qry_str == null || qry_str.length() == 0) {
                            qry_str = aQueryEntry.GetQryString();
                        }
                        if (qry_str == null || qry_str.length() == 0) {
                            PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0007"));
                            break;
                        }

                        UserInfo userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
                        String requestId = params.getParameter("long_request_id");
                        LongRequest submitter = null;
                        // A given long_request_id is reused if that request is still active.
                        // Otherwise a fallback request starts. Either way the outer finally ends
                        // it.
                        if (null != requestId) {
                            submitter = RequestTracker.instance().getActiveRequest(requestId);
                        }
                        if (null == submitter) {
                            submitter = RequestTracker.instance().beginRequest(userinfo, "<incremental report fallback request>");
                        }
                        try {
                            try {
                                report_form_type = aReportEntry.GetExportForm();
                                is_performing_report_action = true;
                                ErrorMsg = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database_name) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + report_report_name + "." + report_form_type);
                                // get the result set
                                ReportRunner reportRunner = new ReportRunner(ErrorMsg, report_report_name, report_form_type, params, true, submitter);
                                // This run uses the ReportRunner constructor with the extra true
                                // argument, and afterwards its CV list is read. An empty or null
                                // list breaks out with ErrorMsg still set and no error recorded,
                                // so the final switch streams ErrorMsg as a file.
                                reportRunner.run();
                                cvidList = reportRunner.getCVIDList();
                                if (cvidList == null || cvidList.length == 0) {
                                    break;
                                }
                            } catch (Exception e) {
                                log.error("Paging Report: Build Report Failed", e);
                                PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0123"));
                                break;
                            }
                            // build the first page as an incremental subreport
                            MultiReturnValuesHack holder = new MultiReturnValuesHack();
                            holder.reportType = report_form_type;
                            holder.responsePage = ErrorMsg;
                            holder.responsePageIsFile = is_performing_report_action;
                            holder.templateFlag = TEMPLATE_FLAG;

                            // The first page is always built with sorting off.
                            this.handleIncrementalSubreport(encrypt_str, submitter, user, database_name, cvidList, params, holder, PT_ERROR,false);

                            report_form_type = holder.reportType;
                            ErrorMsg = holder.responsePage;
                            is_performing_report_action = holder.responsePageIsFile;
                            TEMPLATE_FLAG = holder.templateFlag;
                            break;

                        } finally {
                            RequestTracker.instance().endRequest(submitter);
                        }
                    } else {
                        // queries over several databases are not supported
                        PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0607"));
                        break;
                    }
                } catch (Exception e) {
                    log.error("PTaction: Query/Report failed", e);
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0124"));
                    break;
                }
            }
            // Later pages of an incremental report. cvidList is still null here, so the page list
            // must come from CVID_LIST, or handleIncrementalSubreport fails with java0009.
            case 238: {
                UserInfo userinfo;
                try {
                    userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
                } catch (CcmApiException e) {
                    PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0124"));
                    break;
                }

                // The holder starts from the current null and false values.
                // handleIncrementalSubreport fills it, and the values are copied back after the
                // call.
                MultiReturnValuesHack holder = new MultiReturnValuesHack();
                holder.reportType = report_form_type;
                holder.responsePage = ErrorMsg;
                holder.responsePageIsFile = is_performing_report_action;
                holder.templateFlag = TEMPLATE_FLAG;

                String requestId = params.getParameter("long_request_id");
                // Reuse the active request when an id is given, otherwise start one here
                LongRequest submitter = null;
                // Without an id a new request is started. With an id, whatever the active-request
                // lookup returns is passed on and then ended in finally.
                if (null == requestId) {
                    submitter = RequestTracker.instance().beginRequest(userinfo, "<incremental subreport request>");
                } else {
                    submitter = RequestTracker.instance().getActiveRequest(requestId);
                }
                // Boolean.valueOf gives true only for a case-insensitive "true". A missing
                // parameter gives false.
                boolean sorting = Boolean.valueOf(params.getParameter("sorting")).booleanValue();
                try {
                    this.handleIncrementalSubreport(encrypt_str, submitter, user, database_name, cvidList, params, holder, PT_ERROR,sorting);
                } finally {
                    RequestTracker.instance().endRequest(submitter);
                }

                report_form_type = holder.reportType;
                ErrorMsg = holder.responsePage;
                is_performing_report_action = holder.responsePageIsFile;
                TEMPLATE_FLAG = holder.templateFlag;
                break;
            }
            case 254:
                try {
                    ErrorMsg = DeleteCR(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            case 255:
                try {
                    ErrorMsg = DeleteTask(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            // Object source download. If viewObject records a fatal error, the java0140 page is
            // shown. Otherwise the temp file's name, display name and object type are passed to
            // streamFileToClient.
            case 263: {
                CachedDownload download = null;
                try {
                    download = viewObject(params);
                } catch (Exception e) {
                    log.error("Failed to download object source", e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0139"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                if (PT_ERROR.isFatalError()) {
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0140"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                try {
                    // We are going to essentially stream the file to the client for binary file types
                    streamFileToClient(response,
                            request,
                            download.getTempFile().getName(),
                            true,
                            download.getDisplayName(),
                            PT_ERROR,
                            download.getObjectType(),
                            false,
                            null);
                    // If streaming records a fatal error, control reaches the final switch, which
                    // shows PT_ERROR's messages.
                    if (!PT_ERROR.isFatalError()) {
                        // we successfully transferred the file content to the client
                        return;
                    }
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0141"));
                    PT_ERROR.setGeneralError();
                    break;
                }
                break;
            }
            case 272:
                try {
                    ErrorMsg = AdminAction.UpdateUserProfileActionXML(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0228"));
                }
                break;
            case 288:
                try {
                    ErrorMsg = GenerateElectronicSignature(params, PT_ERROR);
                } catch (Exception e) {
                    log.error(e);
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                    PT_ERROR.setGeneralError();
                }
                break;
            case 293:
                // Receives the request and response as well as params, unlike most handlers.
                ErrorMsg = AdminAction.switchDatabase(request, response, params, PT_ERROR);
                break;
            case 313:
                ErrorMsg = deleteAttachment(encrypt_str, params, PT_ERROR);
                break;
            // Only CcmApiException is caught here, and its own message is shown to the user.
            case 323:
                try {
                    ErrorMsg = ModifyActionAsync(params, PT_ERROR);
                } catch (CcmApiException e) {
                    log.error(e);
                    PT_ERROR.appendMessage(e.getMessage());
                    PT_ERROR.setGeneralError();
                }
                break;
            case 324:
                try {
                    ErrorMsg = handleBulkModifyCompletionCheck(params, PT_ERROR);
                } catch (CcmApiException e) {
                    // The error page built from the exception is placed in ErrorMsg. When no error
                    // code is recorded, the final switch sends it as the normal page.
                    ErrorMsg = LoadStatusErrorTemplate(e.getMessage(), "BlockStatus", user_role, encrypt_str, database_name, PT_ERROR, "false");
                }
                break;
            default:
                log.info("PTaction: " + PTUtility.getSystemData().getResourceString("java0228"));
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0228"));
                PT_ERROR.setGeneralError();
                break;
        }


        // Code 0 means success. An empty ErrorMsg becomes the java0069 page, a report file is
        // streamed, and anything else is sent as page text. Any other code renders the status
        // error template.
        switch (PT_ERROR.getErrorCode()) {
            case 0:
                if (ErrorMsg == null || ErrorMsg.length() <= 0) {
                    super.sendResponse(response, LoadStatusErrorTemplate(PTUtility.getSystemData().getResourceString("java0069"), TEMPLATE_FLAG, user_role, encrypt_str, database_name, PT_ERROR, action_status_value));
                }
                else { // issue the response
                    if (is_performing_report_action) {

                        if (report_form_type.equals("HTML")) {
                                // shown in the user's browser
                                streamFileToClient(response, ErrorMsg, keep_report_file, user);
                        } else {
                            String mode;
                            if (report_form_type.equals("RTF")) {
                                // RTF is sent as binary, without line terminator translation
                                mode = "BINARY";
                            } // otherwise line endings follow the server's platform
                            else {
                                // For example, an os.name containing "Windows" gives CRLF, and
                                // "Linux" gives LF.
                                if (System.getProperty("os.name").indexOf("Windows") != -1) {
                                    mode = "CRLF";
                                } else {
                                    mode = "LF";
                                }
                            }
                            streamFileToClient(response, request, ErrorMsg, true, ErrorMsg, PT_ERROR, mode, keep_report_file, user);
                        }
                    } else {
                        super.sendResponse(response, ErrorMsg);
                    }
                }
                break;
            default:
                // ErrorDetail stays null. Empty-result, max-query and syntax errors use the report
                // error text. Other errors show all messages in debug mode and only the first
                // message otherwise.
                String ErrorDetail = null;
                if (PT_ERROR.isEmptyResults() || PT_ERROR.isMaxQueryError() || PT_ERROR.isSyntaxError()) {
                    ErrorMsg = PT_ERROR.getReportErrorMessage(ErrorDetail);
                } else if (PTUtility.getDebug()) {
                    ErrorMsg = PT_ERROR.getMessage();
                } else {
                    ErrorMsg = PT_ERROR.getFirstMessage();
                }
                super.sendResponse(response, LoadStatusErrorTemplate(ErrorMsg, TEMPLATE_FLAG, user_role, encrypt_str, database_name, PT_ERROR, action_status_value));
                break;
        } // switch error code
    }

    /**
     * Finds the form for the report's first relation definition by trying problem items, then task
     * items, then object items. It returns null if none of them matches.
     */
    private static ConfigEntry getFirstReportLevel(String encrypt_str, ConfigEntry aReportEntry, int report_config_type,
            PTError PT_ERROR) {
        ConfigEntry aFormEntry = PTUtility.getSystemData().GetProblemItem(aReportEntry.GetRelationDef(0),
                encrypt_str, report_config_type, PT_ERROR);
        if (aFormEntry == null) {
            aFormEntry = PTUtility.getSystemData().GetTaskItem(aReportEntry.GetRelationDef(0), encrypt_str, report_config_type, PT_ERROR);
            if (aFormEntry == null) {
                aFormEntry = PTUtility.getSystemData().GetObjectItem(aReportEntry.GetRelationDef(0),
                        encrypt_str, report_config_type, PT_ERROR);
            }
        }
        return aFormEntry;
    }

    /**
     * Builds one page of an incremental report. The page is taken from the CVID_LIST parameter,
     * or from 'cvidList' when that parameter is absent, using INCREMENT_SIZE and
     * INCREMENT_PAGE_NUMBER.
     */
    @SuppressWarnings("unchecked")
    private void handleIncrementalSubreport(String encrypt_str, LongRequest submitter, String user, String database_name,
            CV[] cvidList, RequestParameters params, MultiReturnValuesHack holder, PTError PT_ERROR,
            boolean sorting) {

        int startIndex = 0;
        int endIndex = 0;
        int pageNumber = 0;
        int incrementPageSize = 0;
        String chosenReport = params.getParameter("CHOSEN_REPORT");
        // Set first, so every failure below is shown with the BlockStatus template.
        holder.templateFlag = "BlockStatus";

        try {
            // A CVID_LIST parameter overrides the given list
            CV[] intCVIDList = RequestParameters.transformCVIDList(params.getParameter("CVID_LIST"));
            if (intCVIDList != null) {
                cvidList = intCVIDList;
            } else if (cvidList == null || cvidList.length == 0) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0009"));
                PT_ERROR.setGeneralError();
                return;
            }
            // A missing or non-numeric INCREMENT_SIZE gives java0125. A negative value gives
            // java0126, and zero gives java0127.
            try {
                incrementPageSize = Integer.parseInt(params.getParameter("INCREMENT_SIZE"));
            } catch (Exception e) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0125"));
                PT_ERROR.setGeneralError();
                return;
            }

            if (incrementPageSize < 0) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0126"));
                PT_ERROR.setGeneralError();
                return;
            }
            if (incrementPageSize == 0) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0127"));
                PT_ERROR.setGeneralError();
                return;
            }
            // This may not yet exist, default to 0
            String pageValue = params.getParameter("INCREMENT_PAGE_NUMBER");
            if (pageValue != null) {
                // A non-numeric page number records an error but does not return, so the first
                // page is still built.
                try {
                    pageNumber = Integer.parseInt(pageValue);
                } catch (Exception e) {
                    PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0128"));
                    PT_ERROR.setGeneralError();
                }
            }
            // Client page numbers are one-based, and both 0 and 1 select the first page. With
            // INCREMENT_SIZE 25 and page 3, startIndex is 50 and endIndex is 75.
            if (pageNumber != 0) {
                pageNumber--;
            }
            startIndex = pageNumber * incrementPageSize;
            endIndex = startIndex + incrementPageSize;
            // Only a start beyond the list fails. With 60 entries and size 20, page 4 gives start
            // 60, end clamped to 60, and an empty page. Size 25 with page 3 gives entries 50 up to
            // 60, which is ten entries.
            if (startIndex > cvidList.length) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0129"));
                PT_ERROR.setGeneralError();
                return;
            }
            if (endIndex > cvidList.length) {
                endIndex = cvidList.length;
            }
            // Get sub-range of cvid objects
            CV[] nextCVIDList = new CV[endIndex - startIndex];
            int nextIndex = 0;
            for (int i = startIndex; i < endIndex; i++) {
                nextCVIDList[nextIndex] = cvidList[i];
                nextIndex++;
            }
            // Checked only after the page is cut, so a missing CHOSEN_REPORT still fails with
            // java0065 before any report runs.
            if (chosenReport == null || chosenReport.length() == 0) {
                log.info("PTaction: Paging Report: Undefined Report");
                PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0065"));
                return;
            }
            Hashtable templateData = new Hashtable();
            // Shown values are one-based. startIndex 50 appears as incrementStart 51, and
            // pageNumber is turned back into the client's number. CVID_LIST holds the full list,
            // not just this page.
            templateData.put("incrementStart", Integer.toString(startIndex + 1));
            templateData.put("incrementEnd", Integer.toString(endIndex));
            templateData.put("totalSize", Integer.toString(cvidList.length));
            templateData.put("INCREMENT_SIZE", Integer.toString(incrementPageSize));
            templateData.put("INCREMENT_PAGE_NUMBER", Integer.toString(pageNumber + 1));
            templateData.put("CVID_LIST", RequestParameters.transformCVIDList(cvidList));
            // Build the report for the given set of CVIDs
            String report_config_type_str = params.getParameter("REPORT_CONFIG_TYPE");
            int report_config_type = (report_config_type_str == null) ? 0 : Integer.parseInt(report_config_type_str);
            try {
                ConfigEntry aReportEntry = PTUtility.getSystemData().GetRelReportItem(chosenReport, encrypt_str, report_config_type, PT_ERROR);
                holder.reportType = aReportEntry.GetExportForm();
                holder.responsePageIsFile = true;// the page is streamed as a file
                holder.responsePage = DbUtils.FileNameFilter(user + "_" + PTUtility.getSystemData().getDatabaseID(database_name) + "_" + DateUtils.fileNameDateStamp("MM_dd_yyyy_HH_mm_ss") + "_" + chosenReport + "." + holder.reportType);
                boolean first_pass = false;
                // Only the first page, sent as client page 0 or 1, runs with first_pass set.
                if (pageNumber == 0) {
                    first_pass = true;
                }
                ReportRunner reportRunner = new ReportRunner(holder.responsePage, chosenReport, holder.reportType, params, nextCVIDList, first_pass,
                        templateData, submitter,sorting);
                reportRunner.run();
            } catch (Exception e) {
                log.error(e);
                PT_ERROR.setReportError(PTUtility.getSystemData().getResourceString("java0123"));
            }
        } catch (Exception e) {
            log.error(e);
            PT_ERROR.setGeneralError(PTUtility.getSystemData().getResourceString("java0120", chosenReport));
        }
    }

    /**
     * Cancels the tracked request by id and returns a BlockStatus page with java0132 and status
     * "true", built from the BlockStatus template file.
     */
    private String doCancel(String requestId, PTError PT_ERROR) {
        RequestTracker.instance().cancelRequest(requestId);
        Hashtable templateData = new Hashtable();
        putStatus(templateData, PTUtility.getSystemData().getResourceString("java0132"), "true");
        return loadTemplate(templateData, PTUtility.getSystemData().getTemplateFile("BlockStatus", null), PT_ERROR);
    }

    /**
     * attachment_cvid must be numeric, because parseInt throws otherwise and nothing here catches
     * it. RELATION_NAME defaults to "attachment". A user lookup failure returns only the exception
     * message as the page. A delete failure returns the status error template, and success returns
     * the success template with CCM_CALLBACK.
     */
    private String deleteAttachment(String encrypt_str, RequestParameters params, PTError PT_ERROR) {
        int cvid = Integer.parseInt(params.getParameter("attachment_cvid"));
        String TEMPLATE_FLAG = params.getParameter("TEMPLATE_FLAG");
        String user_role = params.getParameter("role");
        String database_name = params.getParameter("database");
        String relationName = params.getParameter("RELATION_NAME");
        relationName = (relationName == null) ? "attachment" : relationName;
        try {
            UserInfo userinfo = new CcmApi().GetActiveUserInfo(encrypt_str);
            ServiceLocator.attachmentService().deleteAttachment(userinfo, cvid, relationName);
        } catch (CcmApiException e) {
            log.error("Failed to get userInfo object.", e);
            return e.getMessage();
        } catch (ChangeRuntimeException e) {
            log.error("Failed to delete attachment:", e);
            return this.LoadStatusErrorTemplate(e.getMessage(), TEMPLATE_FLAG,
                    user_role, encrypt_str, database_name, PT_ERROR, "false");
        }
        String callbackfunction = params.getParameter("CCM_CALLBACK");
        String success_msg = PTUtility.getSystemData().getResourceString("attachmentDeleteSucceeded");
        return loadStatusSuccessTemplate(success_msg, TEMPLATE_FLAG, encrypt_str, PT_ERROR, callbackfunction, null);
    }

    /**
     * Sends a page built from a template and filled with what a later request needs: token, role,
     * database, user, the configuration timestamp, CCM_FILE, and long_request_id when known. Every
     * failure, from a missing template to a parse error, ends with the java0142 failure page.
     */
    public void LoadReportCompletionCheck(HttpServletResponse response, UserInfo userinfo, String requestId, String TEMPLATE_FLAG, String CcmFile, String ReportName, String ReportType, PTError PT_ERROR) throws IOException {
        try {
            Hashtable templateData = new Hashtable();
            String user_client = PTUtility.getTrapezeWsfilesDir(userinfo.getUser());
            // Joins the file, report name, report type and user directory with "|", for example
            // "f.pdf|R|PDF|dir".
            templateData.put("ERROR_STATE", CcmFile + "|" + ReportName + "|" + ReportType + "|" + user_client);
            templateData.put("CCM_FILE", CcmFile);
            templateData.put("role", userinfo.getRole());
            templateData.put("token", userinfo.getToken());
            templateData.put("database", userinfo.getDatabase());
            templateData.put("timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime());
            templateData.put("user", userinfo.getUser());
            // There may not always be a 'requestId'
            if (null != requestId) {
                templateData.put("long_request_id", requestId);
            }
            // Clears earlier errors, so the isFatalError check after parsing reflects only
            // problems in this template.
            PT_ERROR.ClearError();
            // An empty flag uses ReportCompletionCheck. A flag with no template file falls back to
            // ReportCompletionCheck for the same role.
            if (TEMPLATE_FLAG == null || TEMPLATE_FLAG.length() == 0) {
                TEMPLATE_FLAG = "ReportCompletionCheck";
            }
            String template_name = PTUtility.getSystemData().getTemplateFile(TEMPLATE_FLAG, userinfo.getRole());
            if (template_name == null || template_name.length() == 0) {
                log.info("LoadTemplate: " + PTUtility.getSystemData().getResourceString("java0226"));
                template_name = PTUtility.getSystemData().getTemplateFile("ReportCompletionCheck", userinfo.getRole());
                if (template_name == null || template_name.length() == 0) {
                    log.info("LoadTemplate: " + PTUtility.getSystemData().getResourceString("java0226"));
                    super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
                    return;
                }
            }
            // Only when debug logging is enabled, the template path and every key and value are
            // written at info level.
            if (log.isDebugEnabled()) {
                log.info("LoadTemplate: " + PTUtility.getFormsDir() + template_name);
                Enumeration en = templateData.keys();
                if (en.hasMoreElements()) {
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        log.info("Load Report Completion Check Data:" + key + ":" + templateData.get(key));
                    }
                }

            }
            try {
                // The parser receives PT_ERROR in its data, so a fatal error recorded during
                // evaluation means the parsed output is discarded.
                templateData.put("PT_ERROR", PT_ERROR);
                String output = new TemplateParser().evaluate(templateData, new File(PTUtility.getFormsDir() + template_name));
                if (PT_ERROR.isFatalError()) {
                    log.info("Failed to Parse the Template");
                    super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
                    return;
                }
                super.sendResponse(response, output);
                return;
            } catch (Exception e) {
                log.error(e);
                super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
                return;
            }
        } catch (Exception e) {
            log.error(e);
            super.sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0142")));
        }
    }

    /**
     * Creates a relation and returns the status page, or null on failure.
     */
    protected String CreateRelationAction(RequestParameters params, PTError PT_ERROR) {
        String template_flag = params.getParameter("TEMPLATE_FLAG");
        String encrypt_str = params.getParameter("token");
        String err_msg = null;
        String newObjInfo;
        try {
            // A null result fails with java0170. A non-null result with a fatal error recorded is
            // added as a message together with java0232. err_msg is always null, so every failure
            // returns null and leaves the report to the caller's final switch.
            newObjInfo = do_CreateRelation(params, PT_ERROR);
            if (newObjInfo == null) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0170"));
                PT_ERROR.setGeneralError();
                return err_msg;
            } else if (PT_ERROR.isFatalError()) {
                PT_ERROR.appendMessage(newObjInfo);
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
                return err_msg;
            }
        } catch (Exception e) {
            // Only the exception message becomes the error. Nothing is logged here.
            PT_ERROR.setGeneralError(e.getMessage());
            return err_msg;
        }
        String callbackfunction = params.getParameter("CCM_CALLBACK");
        return loadStatusSuccessTemplate(newObjInfo, template_flag, encrypt_str, PT_ERROR, callbackfunction, null);
    }

    /**
     * Deletes a relation and returns the status page, or null on failure.
     */
    protected String DeleteRelationAction(RequestParameters params, PTError PT_ERROR) {
        String template_flag = params.getParameter("TEMPLATE_FLAG");
        String encrypt_str = params.getParameter("token");
        String err_msg = null;
        String Info = null;

        try {
            // Same contract as CreateRelationAction, but a null result gives java0172, and
            // exceptions are also logged at debug level.
            Info = do_DeleteRelation(params, PT_ERROR);
            if (Info == null) {
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0172"));
                PT_ERROR.setGeneralError();
                return err_msg;
            } else if (PT_ERROR.isFatalError()) {
                PT_ERROR.appendMessage(Info);
                PT_ERROR.appendMessage(PTUtility.getSystemData().getResourceString("java0232"));
                return err_msg;
            }
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            PT_ERROR.appendMessage(e.getMessage());
            PT_ERROR.setGeneralError();
            return err_msg;
        }
        String callbackfunction = params.getParameter("CCM_CALLBACK");
        return loadStatusSuccessTemplate(Info, template_flag, encrypt_str, PT_ERROR, callbackfunction, null);
    }

    /**
     * Tells whether the given file name resolves to a file within the user's wsfiles directory.
     */
    private static boolean isInWsfilesDir(String user, String fileName) {
        // Both paths are made canonical, which resolves ".." and symbolic links, and are then
        // compared by prefix after a trailing separator is added. So a base of /w/u does not
        // accept /w/u2/f, and an empty name, which resolves to the base itself, gives false. An
        // IOException also gives false.
        try {
            String baseDir = PTUtility.getWsfilesDir(user);
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(baseDir + fileName).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the error flag stored in the report's lock file; false if it cannot be read.
     */
    private boolean lockFileReportError(String CcmFile, String user) {
        String reportPath = PTUtility.getWsfilesDir(user) + CcmFile;
        String CompletedFile = reportPath + "_lck";

        DataInputStream in = null;
        boolean report_error = false;
        try {
            in = new DataInputStream(new FileInputStream(CompletedFile));
            // readBoolean treats a nonzero first byte as true, meaning the report failed. A
            // missing or empty file is logged and counts as no error.
            report_error = in.readBoolean();
        } catch (java.io.IOException ie) {
            log.info("Failed to read in contents of report lock file");
        } finally {
            try {
                in.close();
            } catch (java.lang.Exception e) {
            }
        }
        return report_error;
    }

    /**
     * Used to hold multiple return values in a holder object
     */
    private static class MultiReturnValuesHack {

        /**
         * Page text, or a report file name when responsePageIsFile is true.
         */
        private String responsePage;
        private boolean responsePageIsFile;
        private String reportType;
        private String templateFlag;
    }
    
    private static String deleteQueryOrReport(RequestParameters params, boolean isReport, PTError ptError)
        throws MissingRequiredFieldException, CcmApiException, FolderOperationException {
        // Declares MissingRequiredFieldException and two other exceptions. PerformAction catches
        // them and shows failedToDeleteReportX or failedToDeleteQueryX with the exception message.
        String token = params.getRequiredParameter("token");
        String listName = params.getRequiredParameter("CCM_DATALISTBOX");
        // The member to delete comes from CHOSEN_REPORT when isReport is true, and from
        // CHOSEN_QUERY otherwise.
        String memberName = params.getRequiredParameter(isReport ? "CHOSEN_REPORT" : "CHOSEN_QUERY");
        boolean isPublic = params.getBooleanParameter("SHARED");
        String tf = params.getParameter("TEMPLATE_FLAG");
        String cb = params.getParameter("CCM_CALLBACK");
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
        // shared members use configuration type 2, personal ones 1
        int configType = 1;
        if (isPublic) {
            configType = 2;
        }
        // Deletes from the shared or personal list according to configType, and only then builds
        // the java0416 or java0420 success page.
        FolderMgr.getInstance(userInfo).deleteFolderMember(configType, listName, memberName);
        return loadStatusSuccessTemplate(PTUtility.getSystemData().
                getResourceString(isReport ? "java0416" : "java0420"),
                tf, userInfo, ptError, cb, null);
    }

    private static String addUserReport(RequestParameters params, PTError ptError) throws MissingRequiredFieldException,
            CcmApiException, FolderOperationException,
            InvalidNameException, NumberFormatException {
        String token = params.getRequiredParameter("token");
        String listName = params.getRequiredParameter("CCM_DATALISTBOX");
        String reportName = params.getRequiredParameter("CCM_REPORT");
        // QUERY_STRING is read into queryName, and CCM_REPORT is the name of the new member.
        String queryName = params.getRequiredParameter("QUERY_STRING");
        String chosenReport = params.getRequiredParameter("CHOSEN_REPORT");
        String chosenQuery = params.getRequiredParameter("CHOSEN_QUERY");
        String reportDescription = params.getRequiredParameter("DESCRIPTION");
        boolean isIncremental = params.getBooleanParameter("INCREMENTAL");
        boolean isPublic = params.getBooleanParameter("SHARED");
        String subFolderName = params.getParameter("FOLDER");
        String tf = params.getParameter("TEMPLATE_FLAG");
        String cb = params.getParameter("CCM_CALLBACK");
        int incSize = 0;
        // INCREMENT_SIZE is read only when INCREMENTAL is true. Otherwise 0 is stored.
        if (isIncremental) {
            incSize = params.getIntegerParameter("INCREMENT_SIZE");
        }
        Vector<Vector<String>> reportParams = getReportParams(params);
        String promptingQueryXML = params.getParameter("PROMPTING_QUERY_XML");
        String originalQueryString = queryName;
        Map<String, String> placeholders = PromptingQueryExpander.extractPlaceholderValues(params);
        // When the request carries prompting placeholder values, the query text is expanded with
        // them before saving. Otherwise it is stored exactly as sent.
        if (!placeholders.isEmpty()) {
            queryName = new PromptingQueryExpander(originalQueryString).expand(placeholders);
        }
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
        // shared members use configuration type 2, personal ones 1
        int configType = 1;
        if (isPublic) {
            configType = 2;
        }
        // Saves the member with its sub-report parameters and prompting XML, and then returns the
        // java0454 success page.
        FolderMgr.getInstance(userInfo).createReportMember(configType, listName, subFolderName, reportName, chosenReport,
                chosenQuery, queryName, reportDescription, reportParams, isIncremental, incSize, promptingQueryXML);
        return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("java0454"),
                tf, userInfo, ptError, cb, null);
    }

    private static String addUserQuery(RequestParameters params, PTError ptError) throws MissingRequiredFieldException, CcmApiException, InvalidNameException, FolderOperationException {
        String token = params.getRequiredParameter("token");
        String listName = params.getRequiredParameter("CCM_DATALISTBOX");
        String queryName = params.getRequiredParameter("CCM_QUERY");
        String queryString = params.getRequiredParameter("QUERY_STRING");
        String chosenQuery = params.getRequiredParameter("CHOSEN_QUERY");
        String queryDescription = params.getRequiredParameter("DESCRIPTION");
        boolean isPublic = params.getBooleanParameter("SHARED");
        String subFolderName = params.getParameter("FOLDER");
        String tf = params.getParameter("TEMPLATE_FLAG");
        String cb = params.getParameter("CCM_CALLBACK");
        String promptingQueryXML = params.getParameter("PROMPTING_QUERY_XML");
        String originalQueryString = queryString;
        // Expands placeholders in QUERY_STRING the same way addUserReport does, before the query
        // member is created.
        Map<String, String> placeholders = PromptingQueryExpander.extractPlaceholderValues(params);
        if (!placeholders.isEmpty()) {
            queryString = new PromptingQueryExpander(originalQueryString).expand(placeholders);
        }
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
        // shared members use configuration type 2, personal ones 1
        int configType = 1;
        if (isPublic) {
            configType = 2;
        }
        // CCM_QUERY is the new member's name and CHOSEN_QUERY the query it is based on. Success
        // returns the java0462 page.
        FolderMgr.getInstance(userInfo).createQueryMember(configType, listName, subFolderName, queryName, chosenQuery,
                queryString, queryDescription, promptingQueryXML);
        return loadStatusSuccessTemplate(PTUtility.getSystemData().getResourceString("java0462"),
                tf, userInfo, ptError, cb, null);
    }

    /**
     * Builds one four-entry vector per sub-report level, in the order ATTRIBUTES_i, SORT_ORDER_i,
     * CUSTOM_WSLET_i, XML_CONTENT_i. With two levels it reads indexes 0 and 1, and whatever
     * getParameter returns for a missing name is stored as is.
     */
    static Vector<Vector<String>> getReportParams(RequestParameters params) {
        Vector<Vector<String>> reportParams = new Vector<Vector<String>>();
        for (int i = 0; i < PTUtility.getSystemData().GetSubReportLevel(); i++) {
            Vector<String> subReportParam = new Vector<String>();
            subReportParam.add(params.getParameter("ATTRIBUTES_" + i));
            subReportParam.add(params.getParameter("SORT_ORDER_" + i));
            subReportParam.add(params.getParameter("CUSTOM_WSLET_" + i));
            subReportParam.add(params.getParameter("XML_CONTENT_" + i));
            reportParams.add(subReportParam);
        }
        return reportParams;
    }
}
