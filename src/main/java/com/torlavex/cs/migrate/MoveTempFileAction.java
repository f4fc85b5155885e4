/*
 * Streams the file named by the file request parameter into the response for an admin caller, then
 * removes it, so each exported file is fetched once.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.user.UserInfo;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sends one file of a package that RemoteServerServiceImpl.exportCrs exported, then deletes it.
 * RemoteExporter on the central server fetches each file of the package here.
 */
public class MoveTempFileAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    UserInfo admin = ApiUtils.activateUser(request.getParameter("token"));
    // The role must equal "Admin" exactly; any other role gets the localized exception before the
    // file is touched.
    if (!"Admin".equals(admin.getRole()))
      throw new ChangeRuntimeException(StringBundle.forName("51_patch") //
          .getResourceString("onlyAdminsCanMigrate"));

    File file = new File(request.getParameter("file"));
    FileUtils.copyFile(file, response.getOutputStream());
    // Runs only after the copy succeeded, since a failing copyFile throws first; deleteQuietly
    // ignores a failed delete.
    FileUtils.deleteQuietly(file);
    // Null means no forward: the response body is just the file bytes.
    return null;
  }
}
