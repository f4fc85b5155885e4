/*
 * Base servlet that shared request setup and response writing hang off. getRequestParameters runs
 * an initialization check before building RequestParameters. The check needs system data to be
 * present. For CSAPI XML requests while the transaction server is down, only enable_server or
 * Admin content passes. For other requests, a named role whose server is down fails when a token
 * is needed. Each failure becomes an HTML alert page from PTFailed or a SOAP fault from
 * xmlResponse before being rethrown. Templates are evaluated by TemplateParser under the forms
 * directory, with PT_ERROR and CONTEXT_DATA entries in the data table. Output methods encode with
 * the system Java charset. The file streaming methods read from the workstation files or temp
 * directory, can rewrite line endings for text downloads, and remove the file and its "_lck"
 * companion when debug is off.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.InvalidTokenException;
import com.torlavex.cs.ReloginNeededException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.SystemInitializationException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.CsUrlEncoder;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base servlet class.
 */
public class ServletBase extends HttpServlet {

  // Initialize global logging category
  private static final Logger log = Logger.getLogger(ServletBase.class);

  // Global parameter names
  public static final String ROOT_DIR = "rootdir";
  public static final String CCM_HOME = "ccm_home"; // The ccm_home
  public static final String PORT = "port";
  public static final String PROTOCOL = "protocol";
  public static final String HOSTNAME = "hostname";
  public static final String IS_CENTRAL_SERVER = "isCentralServer";
  public static final String IS_REMOTE_SERVER = "isRemoteServer";
  public static final String IS_STANDALONE_SERVER = "isStandAloneServer";

  /**
   * Checks if the request needs a token. A request is tokenless when its ACTION_FLAG has a value other than
   * NO_ACTION and that value is tokenless_form, tokenless_frameset_form or tokenless_submit_problem; then false is
   * returned, otherwise true.
   */
  public static boolean checkIfNeedToken(HttpServletRequest request) {
    // A missing ACTION_FLAG or the value NO_ACTION falls through to true; for example
    // ACTION_FLAG=tokenless_form gives false, while ACTION_FLAG=save gives true.
    String actionflag = request.getParameter("ACTION_FLAG");
    if (actionflag != null && !actionflag.equals("NO_ACTION")) {
      if (actionflag.equals("tokenless_form") || actionflag.equals("tokenless_frameset_form")
          || actionflag.equals("tokenless_submit_problem")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Throws when the system cannot serve this request; returning normally means the request may
   * proceed to RequestParameters construction.
   */
  private void checkSystemInitialization(HttpServletRequest request, int requestType)
      throws SystemInitializationException {
    if (PTUtility.getSystemData() == null) {
      throw new SystemInitializationException("System data not initialized");
    }
    // a CSAPI_MODE request is an XML request
    if (requestType == RequestParameters.CSAPI_MODE) {
      // While the global transaction server is down, an XML request is let through only if its raw
      // text contains one of the two exact tag strings; this is a plain substring test, so a
      // differently spaced tag such as "<csapi_role> Admin</csapi_role>" does not match.
      if (PTUtility.getSessionTable().getTransactionServerDown()) {
        String xmlContent = request.getParameter("XML_CONTENT");
        // With the server down, a CSAPI request without XML_CONTENT cannot be inspected, so it is
        // rejected with its own message.
        if (xmlContent == null) {
          throw new SystemInitializationException("Invalid XML Data", PTUtility.getDebug());
        }
        if (xmlContent.indexOf("<csapi_action_flag>enable_server</csapi_action_flag>") >= 0) {
          return;
        }
        if (xmlContent.indexOf("<csapi_role>Admin</csapi_role>") >= 0) {
          return;
        }
        throw new SystemInitializationException(PTUtility.getSystemData().getResourceString("java0557"),
            PTUtility.getDebug());
      }
    } else {
      // NO_ACTION is treated the same as an absent role, so no per-role check is made for it.
      String role = request.getParameter("role");
      if (role == null || role.equals("NO_ACTION")) {
        role = null;
      }
      // Only requests that need a token and name a role are checked against that role's server
      // state; tokenless forms therefore pass even when the role's server is down.
      if (checkIfNeedToken(request) && role != null && PTUtility.getSessionTable().getTransactionServerDown(role)) {
        throw new SystemInitializationException(PTUtility.getSystemData().getResourceString("java0558", role),
            PTUtility.getDebug());
      }
    }
  }

  /**
   * Parses the request in order to get the common parameters of every servlet.
   * 
   * @param request
   *          Servlet request.
   * @param response
   *          Servlet response.
   * @param isAdmin
   *          Boolean value to indicate if it is a administration request.
   * @param isXml
   *          Boolean value to indicate if errors are reported as XML.
   * @return RequestParameters object.
   * @throws ReloginNeededException
   *           on relogin needed.
   * @throws InvalidTokenException
   * @throws Exception
   */
  protected RequestParameters getRequestParameters(HttpServletRequest request, HttpServletResponse response,
      boolean isAdmin, boolean isXml, boolean skipTokenCheck, int requestType)
      throws SystemInitializationException, InvalidTokenException, IOException, Exception {
    // Stays null and is returned as null when an admin request raises ReloginNeededException or
    // InvalidTokenException, because those catches rethrow only for non-admin requests; callers
    // passing isAdmin true must handle a null result.
    RequestParameters requestParameters = null;

    try {
      // The initialization check must come first, since RequestParameters construction is where
      // token validation (unless skipTokenCheck) and relogin detection raise their exceptions.
      checkSystemInitialization(request, requestType);
      requestParameters = new RequestParameters(request, skipTokenCheck, requestType);
    } catch (SystemInitializationException e) {
      // Without system data there are no resource strings to build a message from, so nothing is
      // written and the exception goes straight to the caller.
      if (PTUtility.getSystemData() == null) {
        throw e; // no system data to build an answer from
      }
      if (isXml) {
        // XML callers get a SOAP fault with code 1000 and an empty csapi_response element; HTML
        // callers get the alert page instead.
        xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", e.getMessage()), "");
      } else {
        sendResponse(response,
            PTFailed(PTUtility.getSystemData().getResourceString("java0559", e.getMessage())));
      }
      throw e;
    } catch (LicensingException e) {
      // Shown in frameset mode so that confirming the alert sends the top window to the start
      // page; the licensing error is then wrapped in a plain Exception.
      sendResponse(response, PTFailed(e.getMessage(), true));
      throw new Exception(e);
    } catch (ReloginNeededException e) {
      if (!isAdmin) {
        reloginConfirmPage(request, response);
        throw e;
      }
    } catch (InvalidTokenException e) {
      if (!isAdmin) {
        // A stale token is reported with the tokenObsolete resource string in frameset mode, which
        // returns the user to the start page.
        sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("tokenObsolete"), true));
        throw e;
      }
    } catch (IOException e) {
      // IOException and the general case use java0559 for XML callers and java0560 for HTML
      // callers.
      if (isXml) {
        xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", e.getMessage()), "");
      } else {
        sendResponse(response,
            PTFailed(PTUtility.getSystemData().getResourceString("java0560", e.getMessage())));
      }
      throw e;
    } catch (Exception e) {
      if (isXml) {
        xmlResponse(response, 1000, PTUtility.getSystemData().getResourceString("java0559", e.getMessage()), "");
      } else {
        sendResponse(response,
            PTFailed(PTUtility.getSystemData().getResourceString("java0560", e.getMessage())));
      }
      throw e;
    }
    return requestParameters;
  }

  /**
   * Method to initialize the servlet request, generic method overridden by subclasses.
   * 
   * @param request
   *          The servlet request.
   */
  protected void initializeRequest(HttpServletRequest request) {

    // Multipart bodies are left with the encoding the client sent; only other requests get the
    // system charset forced.
    String contentType = request.getContentType();
    if (contentType != null && contentType.indexOf("multipart/form-data") >= 0) {
      // multipart requests keep their own character encoding
      return;
    }

    try {
      String clientCharSet = request.getCharacterEncoding();
      String javaCharSet = PTUtility.getSystemData().GetJavaStringCharSet();
      // The encoding is replaced only when it is missing or differs in more than case; it takes
      // effect only if set before any parameter is read, so this must run before
      // getRequestParameters.
      if (clientCharSet == null || !clientCharSet.equalsIgnoreCase(javaCharSet)) {
        request.setCharacterEncoding(javaCharSet);
      }
    } catch (UnsupportedEncodingException e) {
      log.error("Unsupported character set error.");
      log.error(e.getMessage(), e);
    } catch (Exception e) {
      log.debug("Error while attempting to set character encoding on request.");
      log.debug(e.getMessage(), e);
    }
  }

  /**
   * Method to load the login template file and send it back to the client service
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @throws IOException
   *           on error.
   */
  protected void reloginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The login template is chosen per role; if no template name is found, loadTemplate returns
    // the PTFailed page carrying the java0573 message instead.
    String templateName = PTUtility.getSystemData().getTemplateFile("Login", request.getParameter("role"));
    sendResponse(response, loadTemplate(templateName, PTUtility.getSystemData().getResourceString("java0573")));
  }

  /**
   * Method to forward the client to the relogin confirmation page
   * 
   * @param request
   *          The servlet request.
   * @param response
   *          The servlet response.
   * @throws IOException
   *           on error.
   */
  protected void reloginConfirmPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Forwards to the relogin action rather than rendering a page here.
    sendConfirmResponse(request, response);
  }

  /**
   * Opens the envelope, writes the Fault with the given code and message, and opens Response and
   * csapi_response without closing them; it must be paired with getEndXMLResponse around the
   * payload.
   */
  protected String getStartXMLResponse(String message, int errorCode) {
    StringBuilder response = new StringBuilder("");
    response.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
    response.append("<SOAP-ENV:Envelope>" + PTUtility.Line_Separator);
    response.append("<SOAP-ENV:Body>" + PTUtility.Line_Separator);
    response.append("<SOAP-ENV:Fault>" + PTUtility.Line_Separator);
    response.append("<faultcode>" + Integer.toString(errorCode) + "</faultcode>" + PTUtility.Line_Separator);
    response.append("<faultstring>" + message + "</faultstring>" + PTUtility.Line_Separator);
    response.append("</SOAP-ENV:Fault>" + PTUtility.Line_Separator);
    response.append("<SOAP-ENV:Response>" + PTUtility.Line_Separator);
    response.append("<csapi_response>");
    if (PTUtility.getDebug()) {
      log.info(response.toString());
    }
    return response.toString();
  }

  /**
   * Closes, in reverse order, the four elements left open by getStartXMLResponse.
   */
  protected String getEndXMLResponse() {
    StringBuilder response = new StringBuilder("");
    response.append("</csapi_response>" + PTUtility.Line_Separator);
    response.append("</SOAP-ENV:Response>" + PTUtility.Line_Separator);
    response.append("</SOAP-ENV:Body>" + PTUtility.Line_Separator);
    response.append("</SOAP-ENV:Envelope>" + PTUtility.Line_Separator);
    if (PTUtility.getDebug()) {
      log.info(response.toString());
    }
    return response.toString();
  }

  /**
   * The body is the start fragment, then the file's bytes, then the end fragment; no
   * Content-Length is set here, unlike sendXMLBufferedResponse.
   */
  protected void xmlResponse(String xmlFilename, HttpServletResponse response, int errorCode,
      String message) throws IOException {
    setNoCacheHeaders(response);
    response.setContentType("text/xml; charset=" + PTUtility.getSystemData().GetJavaStringCharSet());
    ServletOutputStream hsos = response.getOutputStream();

    String startMsg = getStartXMLResponse(message, errorCode);
    hsos.write(startMsg.getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));

    PTUtility.writeFileToStream(new File(xmlFilename), hsos);

    String endMsg = getEndXMLResponse();
    hsos.write(endMsg.getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));

    hsos.close();
  }

  /**
   * Builds a complete envelope in one string with xmlResponseElement embedded inside
   * csapi_response; head and body are joined before sending, and sendXMLResponse sets the length
   * from the encoded bytes.
   */
  protected void xmlResponse(HttpServletResponse response, int errorCode, String message,
      String xmlResponseElement) throws IOException {

    StringBuilder response_head;
    StringBuilder response_body;

    response_head = new StringBuilder("");
    response_body = new StringBuilder("");
    response_head.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
    response_head.append("<SOAP-ENV:Envelope>" + PTUtility.Line_Separator);
    response_head.append("<SOAP-ENV:Body>" + PTUtility.Line_Separator);
    response_head.append("<SOAP-ENV:Fault>" + PTUtility.Line_Separator);
    response_head.append("<faultcode>" + Integer.toString(errorCode) + "</faultcode>" + PTUtility.Line_Separator);
    response_head.append("<faultstring>" + message + "</faultstring>" + PTUtility.Line_Separator);
    response_head.append("</SOAP-ENV:Fault>" + PTUtility.Line_Separator);
    response_head.append("<SOAP-ENV:Response>" + PTUtility.Line_Separator);
    response_body.append("<csapi_response>" + xmlResponseElement + "</csapi_response>" + PTUtility.Line_Separator);
    response_body.append("</SOAP-ENV:Response>" + PTUtility.Line_Separator);
    response_body.append("</SOAP-ENV:Body>" + PTUtility.Line_Separator);
    response_body.append("</SOAP-ENV:Envelope>" + PTUtility.Line_Separator);

    if (PTUtility.getDebug()) {
      log.info(response_head.toString() + response_body.toString());
    }

    sendXMLResponse(response, response_head.toString() + response_body.toString());
  }

  /**
   * Writes PT_ERROR into the caller's table, so the table is changed by this call; an empty name,
   * a parser error or any other exception yields null.
   */
  protected String loadTemplate(Hashtable globalTemplateData, String templateName) {

    if (templateName == null || templateName.length() == 0) {
      log.info("LoadTemplate Error");
      return null;
    }

    try {
      PTError err = new PTError();
      globalTemplateData.put("PT_ERROR", err);

      TemplateParser parser = new TemplateParser();
      String outString = parser.evaluate(globalTemplateData, new File(PTUtility.getFormsDir() + templateName));

      // The parser reports template errors through the PTError placed in the table; a fatal one is
      // turned into a ChangeRuntimeException carrying its message.
      if (err.isFatalError()) {
        throw new ChangeRuntimeException("Could not load template. " + err.getMessage());
      }

      return outString;
    } catch (WsletException e) {
      log.info("LoadTemplate WsletException: " + e.getMessage());
      return null;
    } catch (Exception e) {
      log.info("LoadTemplate Exception: " + e);
      log.error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * Uses a fresh table holding a new PTError and an empty ContextData; an empty name or any
   * failure returns the PTFailed page for errorMessage instead of null, and the PTError is not
   * checked afterwards.
   */
  protected String loadTemplate(String pageToLoad, String errorMessage) {

    String outString;

    if (pageToLoad == null || pageToLoad.length() == 0) {
      return (PTFailed(errorMessage));
    }

    try {
      Hashtable<Object, Object> data = new Hashtable<Object, Object>();
      ContextData cdata = new ContextData();
      data.put("PT_ERROR", new PTError());
      data.put("CONTEXT_DATA", cdata);

      TemplateParser parser = new TemplateParser();
      outString = parser.evaluate(data, new File(PTUtility.getFormsDir() + pageToLoad));
    } catch (WsletException e) {
      log.info("LoadTemplate WsletException: " + e.getMessage());
      return (PTFailed(errorMessage));
    } catch (Exception e) {
      log.info("LoadTemplate Exception: " + e);
      log.error(e.getMessage(), e);
      return (PTFailed(errorMessage));
    }
    return (outString);
  }

  /**
   * Loads a template with the given global data, adding the external and TEMPLATE_NAME form data as context data.
   * 
   * @param globalTemplateData
   *          The global template data
   * @param pageToLoad
   *          The template HTML page to template to load
   * @param error
   *          Receives the errors that occur while loading
   * @return the template information to display to the web page, or null on error
   */
  protected static String loadTemplate(Hashtable globalTemplateData, String pageToLoad,
      PTError error) {

    // The caller's error object gets the failure message, and null is returned for each failure
    // path.
    String templateName;
    String returnString = "";
    FormData formData;

    if (pageToLoad == null || pageToLoad.length() == 0) {
      log.info("LoadTemplate: " + PTUtility.getSystemData().getResourceString("java0226"));
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0226"));
      return (null);
    }

    // In debug mode every key is cast to String before logging; this happens outside the try, so a
    // non-String key throws ClassCastException out of the method.
    if (PTUtility.getDebug()) {
      log.info("LoadTemplate: " + PTUtility.getFormsDir() + pageToLoad);
      Enumeration en = globalTemplateData.keys();
      String nextKey;
      while (en.hasMoreElements()) {
        nextKey = (String) en.nextElement();
        log.info("Global Template Data: " + nextKey + ": " + globalTemplateData.get(nextKey));
      }
    }

    // PT_ERROR is set before parsing so the template can record errors straight into the caller's
    // error object.
    globalTemplateData.put("PT_ERROR", error);
    ContextData contextData = new ContextData();

    try {
      // remove rather than get consumes the external data, so it is not passed to the template as
      // a separate entry and is not reused on a later call with the same table.
      formData = (FormData) globalTemplateData.remove("EXTERNAL_CONTEXT_DATA");
      if (formData != null) {
        // external context data
        contextData.put(formData, ContextData.CONTEXT_SET_FROM_EXTERNAL);
      }

      // TEMPLATE_NAME stays in the table; its stored form data is fetched through the object
      // process security and added after the external data.
      templateName = (String) globalTemplateData.get("TEMPLATE_NAME");

      if (templateName != null) {
        formData = PTUtility.getObjectProcessSecurity().GetTemplateData(templateName);
        // template context data
        contextData.put(formData, ContextData.CONTEXT_SET_FROM_SHOW);
      }

      // Replaces any CONTEXT_DATA already in the table with the one built here.
      globalTemplateData.put("CONTEXT_DATA", contextData);

      TemplateParser parser = new TemplateParser();
      returnString = parser.evaluate(globalTemplateData, new File(PTUtility.getFormsDir() + pageToLoad));

      // A fatal error recorded during evaluation discards the output: java0068 is appended to the
      // error and null is returned.
      if (error.isFatalError()) {
        error.appendMessage(PTUtility.getSystemData().getResourceString("java0068"));
        return (null);
      }
    } catch (WsletException e) {
      log.info("LoadTemplate WsletException: " + e.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
      return (null);
    } catch (Exception e) {
      log.info("LoadTemplate Exception: " + e);
      log.error(e.getMessage(), e);
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0069"));
      return (null);
    }
    return (returnString);
  }

  /**
   * Method that sets the no cache headers
   * 
   * @param res
   *          The servlet response
   */
  protected void setNoCacheHeaders(HttpServletResponse res) {
    // Expires 0 together with no-store stops clients and proxies from keeping the page.
    res.setHeader("Expires", "0");
    res.setHeader("Cache-Control", "no-store");
  }

  /**
   * Method that sends the output back to the client service, encoded in the system character set.
   * 
   * @param res
   *          The servlet response.
   * @param InfoToSend
   *          The string to return to the client
   * @throws IOException
   *           on error.
   */
  protected void sendResponse(HttpServletResponse res, String InfoToSend) throws IOException {
    ServletOutputStream sos = null;
    // Bytes are produced first so Content-Length counts encoded bytes, not characters; for example
    // 10 characters including two that take two bytes in UTF-8 give a length of 12.
    byte[] data = InfoToSend.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());

    // No-cache headers are added only when the system data says cache headers are not wanted.
    if (!PTUtility.getSystemData().CacheHeaders()) {
      setNoCacheHeaders(res);
    }
    res.setContentType(PTUtility.getContentType());
    res.setContentLength(data.length);

    // Write failures and an output stream that cannot be obtained are swallowed; the declared
    // IOException can still come from getBytes when the charset is unsupported.
    try {
      sos = res.getOutputStream();
      sos.write(data);
      sos.flush();
    } catch (IllegalStateException ile) {
      // ignore
    } catch (IOException e) {
      // ignore
    } finally {
      IoUtils.closeQuietly(sos);
    }
  }

  protected void sendXMLBufferedResponse(HttpServletResponse res, int errorCode, String message,
      String tempFile, String XMLSubDir) throws IOException {
    File temp;

    // The file name is appended directly to the workstation files directory for XMLSubDir.
    String tempPath = PTUtility.getWsfilesDir(XMLSubDir) + tempFile;
    temp = new File(tempPath);

    try {
      String startMsg = getStartXMLResponse(message, errorCode);
      String endMsg = getEndXMLResponse();
      byte[] startBytes = startMsg.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());
      byte[] endBytes = endMsg.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());

      setNoCacheHeaders(res);
      res.setContentType("text/xml; charset=" + PTUtility.getSystemData().GetJavaStringCharSet());

      // The length is the sum of the three parts, for example 300 + 1000 + 80 = 1380 bytes; a file
      // larger than Integer.MAX_VALUE bytes does not fit the int cast.
      res.setContentLength(startBytes.length + endBytes.length + (int) temp.length());

      OutputStream fos = res.getOutputStream();
      fos.write(startBytes);

      PTUtility.writeFileToStream(temp, fos);

      fos.write(endBytes);
      fos.close();

    } catch (IOException e) {
      // A read failure falls back to the HTML alert page naming the temp path.
      log.info("Cannot read temp file: " + tempPath);
      sendResponse(res, PTFailed("Cannot read temp file: " + tempPath));
      return;
    }
  }

  protected void sendXMLResponse(HttpServletResponse res, String data_send) throws IOException {
    OutputStream fos = null;
    // Unlike sendResponse, this method does not catch stream errors, so they reach the caller.
    byte[] data = data_send.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());

    setNoCacheHeaders(res);
    res.setContentType("text/xml; charset=" + PTUtility.getSystemData().GetJavaStringCharSet());
    res.setContentLength(data.length);

    fos = res.getOutputStream();
    fos.write(data);
    fos.close();
  }

  /**
   * Ask a user to confirm if he/she wants to relogin, by forwarding to the relogin page.
   * 
   * @param req
   * @param res
   * @throws IOException
   */
  protected void sendConfirmResponse(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // The content type is set before forwarding; a ServletException from the forward is only
    // logged, while an IOException propagates.
    try {
      res.setContentType(PTUtility.getContentType());
      //pickup request to send
      RequestDispatcher rd = req.getRequestDispatcher("/reLogin.do");
      rd.forward(req, res);
    } catch (ServletException e) {
      log.error("Failed to forward the request. " + e.getMessage(), e);
    }
  }

  /**
   * Plain alert page without the frameset redirect script.
   */
  protected String PTFailed(String reason) {
    return (PTFailed(reason, false));
  }

  protected String PTFailed(String reason, boolean inFrameSet) {
    // 512 is only the initial capacity; the builder grows as needed.
    StringBuilder InfoToSend = new StringBuilder(512); // roughly large enough for the output
    // The reason goes through StringUtils.convertChar here and createValidHtmlString below before
    // it is placed inside the quoted confirm() argument.
    String quote_Message = StringUtils.convertChar(reason, "\\\\", "\\\\");

    InfoToSend.append("<HTML>" + PTUtility.Line_Separator);
    InfoToSend.append(" <HEAD>" + PTUtility.Line_Separator);
    InfoToSend.append(PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
    InfoToSend.append("  <TITLE>" + PTUtility.Line_Separator);
    InfoToSend.append(PTUtility.getSystemData().getResourceString("java0574") + PTUtility.Line_Separator);
    InfoToSend.append("  </TITLE>" + PTUtility.Line_Separator);
    InfoToSend.append("  <SCRIPT LANGUAGE='JavaScript1.1'>" + PTUtility.Line_Separator);
    InfoToSend.append("\tfunction onLoad()" + PTUtility.Line_Separator);
    InfoToSend.append("\t{" + PTUtility.Line_Separator);
    // Cancelling the dialog ends the script; without the frameset block, confirming also does
    // nothing more.
    InfoToSend.append("\t\tif (!confirm('" + PTUtility.createValidHtmlString(quote_Message) + "'))"
        + PTUtility.Line_Separator);
    InfoToSend.append("\t\t{" + PTUtility.Line_Separator);
    InfoToSend.append("\t\t\treturn;" + PTUtility.Line_Separator);
    InfoToSend.append("\t\t}" + PTUtility.Line_Separator + PTUtility.Line_Separator);
    // The role is read from the first frame of the top window, or else from the opener's top
    // window. In the opener case the popup closes and the opener is redirected. Admin goes to
    // /admin.do, and any other role goes to /.
    if (inFrameSet) {
      InfoToSend.append("\t\tvar role;" + PTUtility.Line_Separator);
      InfoToSend.append("\t\tif (top.frames[0])" + PTUtility.Line_Separator);
      InfoToSend.append("\t\t{" + PTUtility.Line_Separator);
      InfoToSend.append("\t\t\trole = top.frames[0].role;" + PTUtility.Line_Separator);
      InfoToSend.append("\t\t}" + PTUtility.Line_Separator);
      InfoToSend.append("\t\telse if (window.opener.top.frames[0])"
          + PTUtility.Line_Separator);
      InfoToSend.append("\t\t{" + PTUtility.Line_Separator);
      InfoToSend.append("\t\t\trole = window.opener.top.frames[0].role;"
          + PTUtility.Line_Separator);
      InfoToSend.append("\t\t\twindow.close();" + PTUtility.Line_Separator);
      InfoToSend
          .append("\t\t\twindow.opener.top.location = (role == 'Admin')? '/admin.do' : '/';"
              + PTUtility.Line_Separator);
      InfoToSend.append("\t\t\treturn;" + PTUtility.Line_Separator);
      InfoToSend.append("\t\t}" + PTUtility.Line_Separator);
      InfoToSend.append("\t\ttop.location = (role == 'Admin')? '/admin.do' : '/';" + PTUtility.Line_Separator);
    }
    InfoToSend.append("\t}" + PTUtility.Line_Separator);
    InfoToSend.append("  </SCRIPT>" + PTUtility.Line_Separator);
    InfoToSend.append(" </HEAD>" + PTUtility.Line_Separator);
    // The confirmation runs when the empty body finishes loading.
    InfoToSend.append(" <BODY BGCOLOR=white ONLOAD='onLoad()'>" + PTUtility.Line_Separator);
    InfoToSend.append(" </BODY>" + PTUtility.Line_Separator);
    InfoToSend.append("</HTML>" + PTUtility.Line_Separator);

    return (InfoToSend.toString());
  }

  protected void streamFileToClient(HttpServletResponse res, String tempFile, boolean isRepeatable,
      String subDir) throws IOException {
    File temp;

    // tempFile is relative to the workstation files directory for subDir.
    temp = new File(PTUtility.getWsfilesDir(subDir) + tempFile);

    /*
     * If the file does not exist, there is nothing to send.
     */

    if (!temp.exists()) {
      // A missing file leaves the response without a body and without an error page.
      return;
    }

    try {
      res.setContentType(PTUtility.getContentType());
      res.setContentLength((int) temp.length());

      OutputStream fos = res.getOutputStream();

      PTUtility.writeFileToStream(temp, fos);

      fos.close();

      // Non-repeatable downloads are removed with their "_lck" companion after sending; in debug
      // mode both are kept.
      if (!isRepeatable && !PTUtility.getDebug()) {
        if (!temp.delete()) {
          log.info("Failed to delete file: " + PTUtility.getWsfilesDir(subDir) + tempFile);
        }

        temp = new File(PTUtility.getWsfilesDir(subDir) + tempFile + "_lck");
        if (temp.exists()) {
          if (!temp.delete()) {
            log.info("Failed to delete lock file: " + PTUtility.getWsfilesDir(subDir) + tempFile
                + "_lck");
          }
        }
      }
    } catch (IOException e) {
      // send response says we were unable to read the temp file
      log.info("Cannot read temp file: " + PTUtility.getWsfilesDir(subDir) + tempFile);
      // The error page is written to the same response, after any part of the file that was
      // already sent.
      sendResponse(
          res,
          PTFailed(PTUtility.getSystemData().getResourceString("java0575",
              PTUtility.getWsfilesDir(subDir) + tempFile)));
      return;
    }
  }

  /**
   * Stream a file to client.
   */
  protected void streamFileToClient(HttpServletResponse response, String tempFile) throws IOException {
    // tempFile is a full path here, and there is no existence check before the length is read.
    File temp = new File(tempFile);
    try {
      response.setContentType(PTUtility.getContentType());
      response.setContentLength((int) temp.length());

      OutputStream fos = response.getOutputStream();

      PTUtility.writeFileToStream(temp, fos);

      fos.close();

      // This overload deletes only the file itself, not a lock file, and keeps it in debug mode.
      if (!PTUtility.getDebug() && !temp.delete()) {
        log.info("Failed to delete temp file: " + tempFile);
      }
    } catch (IOException e) {
      // send response says we were unable to read the temp file
      log.info("Cannot read temp file: " + tempFile);
      sendResponse(response, PTFailed(PTUtility.getSystemData().getResourceString("java0575",
          tempFile)));
    }
  }

  /*
   * This method is called to stream a cached attachment file to the client browser.
   */
  protected void streamAttachmentFileToClient(HttpServletResponse response, HttpServletRequest request,
      CachedDownload cd, PTError error) {
    File attachFile;
    boolean deleteAfter = false;
    // Files from the CM cache are streamed from their own location and kept; otherwise the file
    // with the same name in the temp directory is streamed and deleted afterwards.
    if (cd.isFromCmCache()) {
      attachFile = new File(cd.getTempFile().getAbsolutePath());
    } else {
      attachFile = new File(PTUtility.getTempDir(), cd.getTempFile().getName());
      deleteAfter = true;
    }
    // isWorkstationFile is false, so deleteAfter decides whether the file is removed.
    streamFileToClient(response, request, attachFile, deleteAfter, cd.getDisplayName(), error, cd
        .getObjectType(), false);
  }

  /*
   * This method is called to stream the Workstation file or a temp file to the client browser.
   */
  protected void streamFileToClient(HttpServletResponse response, HttpServletRequest request,
      String attachmentFilename, boolean deleteAfter, String attachmentFile, PTError error,
      String ftype, boolean isWorkstationFile, String XMLSubDir) {
    File attachFile;

    // Workstation files come from the workstation files directory and are never deleted by the
    // final overload, whatever deleteAfter says.
    if (isWorkstationFile) {
      attachFile = new File(PTUtility.getWsfilesDir(XMLSubDir), attachmentFilename);
    } else {
      attachFile = new File(PTUtility.getTempDir(), attachmentFilename);
    }
    streamFileToClient(response, request, attachFile, deleteAfter, attachmentFile, error, ftype, isWorkstationFile);
  }

  /*
   * This method is called to stream any file to the client browser.
   */
  protected void streamFileToClient(HttpServletResponse response, HttpServletRequest request, File attachFile,
      boolean deleteAfter, String attachmentFile, PTError error, String ftype, boolean isWorkstationFile) {
    String eolChar;
    // Used only for the BINARY chunked copy; the text paths copy byte by byte through the buffered
    // stream.
    byte buffer[] = new byte[8192];
    int dataRead, dataWritten = 0, CR = 13, LF = 10, index;
    BufferedInputStream dis = null;
    OutputStream os;
    String extension = null;
    boolean dataAvailable = true;
    boolean clientIsPC;

    // Marks the download as cacheable only by the client, not by shared caches.
    response.setHeader("Cache-Control", "private");

    if (PTUtility.getDebug()) {
      log.info("StreamFileToClient: [TempFile:" + attachFile + "][AttachmentFile:" + attachmentFile
          + "][FileType:" + ftype + "]");
    }

    try {
      // A missing or unreadable file is reported through error and nothing is written to the
      // response.
      if (!attachFile.exists() || !attachFile.canRead()) {
        error.setGeneralError(PTUtility.getSystemData().getResourceString("java0232"));
        log.info("StreamFileToClient: Attachment File Read Error");
        return;
      }
    } catch (NullPointerException e) {
      log.info("Attachment File not found Exception: " + e.getMessage());
      error.setGeneralError(PTUtility.getSystemData().getResourceString("java0580"));
      return;
    } catch (SecurityException e) {
      log.info("Attachment File Access Exception: " + e.getMessage());
      error.setGeneralError("Attachment File not Accessible");
      return;
    }

    // Extension is the text after the last dot, for example "report.txt" gives "txt" and "name."
    // gives ""; with no dot it stays null. attachmentFile and ftype must not be null, since these
    // calls are outside any catch that handles NullPointerException.
    if ((index = attachmentFile.lastIndexOf(".")) >= 0) {
      try {
        extension = attachmentFile.substring(index + 1, attachmentFile.length());
      } catch (Exception e) {
        extension = null;
      }
    }

    try {

      dis = new BufferedInputStream(new FileInputStream(attachFile), 8192);
      String clientUserAgent = request.getHeader("User-Agent");

      if (ftype.compareTo("BINARY") != 0) {
        // An end-of-line value of "LF" for the user agent means a non-PC client; any other value
        // is treated as a PC.
        eolChar = PTUtility.getEolChar(clientUserAgent);
        response.setContentType(PTUtility.getSystemData().GetMimeType(extension, false, clientUserAgent));
        response.setHeader("Content-Disposition", "attachment; filename=\""
            + CsUrlEncoder.encode(attachmentFile, PTUtility.getSystemData().GetJavaStringCharSet(), false)
            + "\"");

        if (eolChar.equalsIgnoreCase("LF")) {
          clientIsPC = false;
          if (PTUtility.getDebug()) {
            log.info("StreamFileToClient: ClientIsPC = false: [User-Agent:" + clientUserAgent + "][EOL:"
                + eolChar + "]");
          }
        } else {
          clientIsPC = true;
          if (PTUtility.getDebug()) {
            log.info("StreamFileToClient: ClientIsPC = true: [User-Agent:" + clientUserAgent + "][EOL:"
                + eolChar + "]");
          }
        }

        os = response.getOutputStream();
        try {
          // A CRLF file sent to a PC is copied unchanged, so its size on disk is the content
          // length.
          if (clientIsPC && (ftype.compareTo("CRLF") == 0)) {
            response.setContentLength((int) attachFile.length());
            while (dataAvailable) {
              dataRead = dis.read();
              if (dataRead != -1) {
                os.write(dataRead);
              } else {
                dataAvailable = false;
              }
            }
          } else if (!clientIsPC && (ftype.compareTo("CRLF") == 0)) {
            // For a non-PC client every CR byte (13) is dropped, so "a\r\nb" (4 bytes) becomes
            // "a\nb" (3 bytes); the length is known only after the loop.
            while (dataAvailable) {
              dataRead = dis.read();
              if (dataRead != -1) {
                if (dataRead != CR) {
                  dataWritten++;
                  os.write(dataRead);
                }
              } else {
                dataAvailable = false;
              }
            }
            response.setContentLength(dataWritten);
          } else if (clientIsPC && (ftype.compareTo("LF") == 0)) {
            // For a PC client a CR is written before each LF, so "a\nb" (3 bytes) becomes "a\r\nb"
            // (4 bytes), and each written byte is counted.
            while (dataAvailable) {
              dataRead = dis.read();
              if (dataRead != -1) {
                if (dataRead == LF) {
                  dataWritten++;
                  os.write(CR);
                }
                dataWritten++;
                os.write(dataRead);
              } else {
                dataAvailable = false;
              }
            }
            response.setContentLength(dataWritten);
          } else if (!clientIsPC && (ftype.compareTo("LF") == 0)) {
            // An LF file sent to a non-PC client already matches its line endings and is copied
            // unchanged.
            response.setContentLength((int) attachFile.length());
            while (dataAvailable) {
              dataRead = dis.read();
              if (dataRead != -1) {
                os.write(dataRead);
              } else {
                dataAvailable = false;
              }
            }
          } else {
            // Other non-BINARY file types are copied unchanged at their size on disk.
            response.setContentLength((int) attachFile.length());
            while (dataAvailable) {
              dataRead = dis.read();
              if (dataRead != -1) {
                os.write(dataRead);
              } else {
                dataAvailable = false;
              }
            }
          }
        } finally {
          os.close();
        }
      } else {
        // Binary files are typed with the binary flag set, copied in 8192-byte chunks and sent
        // without a Content-Length.
        response.setContentType(PTUtility.getSystemData().GetMimeType(extension, true, clientUserAgent));
        response.setHeader("Content-Disposition", "attachment; filename=\""
            + CsUrlEncoder.encode(attachmentFile, PTUtility.getSystemData().GetJavaStringCharSet(), false)
            + "\"");

        boolean fileRead = false;
        os = response.getOutputStream();
        try {
          while (!fileRead) {
            if ((dataRead = dis.read(buffer)) < 0) {
              fileRead = true;
            } else {
              os.write(buffer, 0, dataRead);
            }
          }
        } finally {
          os.close();
        }
      }

      // Closed before deletion so the file is no longer held open; the finally below then closes
      // it again quietly.
      dis.close();
      // Deletion happens only for files not taken from the workstation directory, when deleteAfter
      // is set and debug is off; the companion "_lck" file is removed with it.
      if (!isWorkstationFile && deleteAfter && !PTUtility.getDebug()) {
        if (!attachFile.delete()) {
          log.info("Failed to Delete File: " + attachFile);
        }

        try {
          File lockFile = new File(attachFile.getAbsolutePath() + "_lck");
          if (lockFile.exists()) {
            if (!lockFile.delete()) {
              log.info("Failed to Delete Lock File: " + attachFile + "_lck");
            }
          }
        } catch (NullPointerException e) {
          log.error(e, e);
        }

      }

    } catch (IOException e) {
      // A read or write failure here is only logged; error is not set, so the caller cannot tell
      // the download was cut short.
      log.info("Download Attachment File Exception: " + e.getMessage());
    } finally {
      IoUtils.closeQuietly(dis);
    }
  }
}
