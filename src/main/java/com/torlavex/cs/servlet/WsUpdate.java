/*
 * Package administration servlet. It requires a token and a role, maps ACTION_FLAG to a control
 * type, and then does one of several things: loads the package form, runs an install or uninstall
 * on a PackageInstallerThread, sets the package or template root directory, shows an install log,
 * or deletes packages. Messages are gathered through PackageInstaller's static error and info
 * logs. PerformAction clears them at the start of each request, and getPackageResponseForm reads
 * them afterwards to choose a success page, a failure page or the plain form. The final page is
 * written directly to the output stream, with a content length that also counts keep-alive bytes
 * sent while an install thread ran.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WsUpdate extends ServletBase 
{
	static final Logger log = Logger.getLogger(WsUpdate.class);
	
	
	private static final long serialVersionUID = 1L;
	
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException 
{   
	try 
	{
		// initializeRequest runs before PerformAction on both entry points. Any Throwable is
		// logged and answered with a PTFailed page.
		initializeRequest(request);
	    PerformAction(request, response);
	} 
	catch(Throwable e) 
	{
		PTUtility.printMemoryUsage("WsUpdate");
		log.error("WsUpdate: Throwable Exception: ", e);
		super.sendResponse(response, PTFailed("Fatal Torlavex Change Servlet Error"));
	}
}

/**
 * Invoke the servlet.
 */
public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException 
{   
	try 
	{
		initializeRequest(request);
	    PerformAction(request, response);
	} 
	catch(Throwable e) 
	{
		PTUtility.printMemoryUsage("WsUpdate");
		log.error("WsUpdate: Throwable Exception: ", e);
		super.sendResponse(response, PTFailed("Fatal Torlavex Change Servlet Error"));
	}
}

    /**
     * This processes all the flags for the servlet.
     *
     *@param request HttpServletRequest
     *@param response HttpServletResponse
     */
    public void PerformAction(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
        //get the action Flag and locations.
        RequestParameters t_requestParams = null;
        try
        {
        	t_requestParams = getRequestParameters(request,response,false, false, false, -1);
        }
        catch(Exception e)
        {
           // An error message has already been delivered
           return;
        }
        
        String actionFlag = t_requestParams.getParameter("ACTION_FLAG");
        String token = t_requestParams.getParameter("token");
        String role  = t_requestParams.getParameter("role");
        String returnPage = null;

        // Counts bytes already sent during an install or uninstall, so the final Content-Length
        // can include them.
        int myBytesWritten = 0;
        // Headers and content type are set before the output stream is taken, because the install
        // branch writes to this stream before the final page.
        setNoCacheHeaders(response);
        response.setContentType(PTUtility.getContentType());
        ServletOutputStream out = response.getOutputStream();
        
        //Set the Strings that are used to hold the error and status information
        PackageInstaller.setErrorLog("");
        PackageInstaller.setInfoLog("");
        //Determine if the request contains a token or not.
        if ( (token == null) || token.length()==0)
        {
        	// The token is checked before the role. Either missing value returns the
        	// PackageInstaller message page at once, and no content length is set on that path.
        	PackageInstaller.PrintError("Must have a Token to modify packages");
        	returnPage = PackageInstaller.returnMessage();
        	super.sendResponse(response, returnPage);
        	return;
        }
        if ( (role == null) || role.length()==0)
        {
            PackageInstaller.PrintError("Must have a Role to modify packages");
            returnPage = PackageInstaller.returnMessage();
            super.sendResponse(response, returnPage);
            return;
        }
        String tempRetVal = null;
        // getControlType returns -1 for a null or unknown flag, which falls through to the default
        // branch.
        int controlType = getControlType(actionFlag);
        switch(controlType)
        {   
        	//Cases are the values returned by getControlType.
           	case 2: // package_form
                            
           		tempRetVal = LoadPackageForm(token, role);
            	break;
            
            case 3: // install_package
            case 4: // uninstall_package
            	// isInstall is true only for control type 3, so getPackageResponseForm labels the
            	// result Install or Uninstall. The finally block builds that form even after an
            	// exception.
            	boolean isInstall = false;
            	try
            	{    
            		String packageName = t_requestParams.getParameter("PACKAGE_NAME");
            		// "NO_ACTION" is treated like an empty name. The exception raised here is
            		// reported through the generic catch below.
            		if (packageName == null || packageName.length() == 0 || packageName.equals("NO_ACTION"))
            			throw new Exception("A package name is required");
            		PackageInstallerThread pit = null;
            		if (controlType == 3)
            		{
            			// Only an install clears the status log. Uninstall leaves it as it was.
            			PackageInstaller.setStatusLog("");
            			pit = new PackageInstallerThread(packageName, token);
            		}
            		else
            		{
            			String cleanRoles = t_requestParams.getParameter("ROLE_LIST");
            			String cleanBackupDir = t_requestParams.getParameter("BACKUP_DIRECTORY");
            			// An uninstall also needs the backup directory and the role list taken
            			// from the request.
            			pit  = new PackageInstallerThread(packageName, cleanBackupDir, 
            					cleanRoles, token, false);
            		}
            		pit.start();
            		//While the thread runs, a character is sent back about every 200 seconds to keep the browser from timing out.
            		String j_start="<!-- ";
            		String j_end=" -->";
            		String j_dot=".";
            		// The keep-alive output is wrapped in an HTML comment: "<!-- " first, dots
            		// while waiting, " -->" once the thread ends. It is encoded with the same
            		// configured charset as the final page.
            		byte[] data_start=j_start.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());
            		byte[] data_end=j_end.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());
            		byte[] data_dot=j_dot.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());
            		out.write(data_start);
            		myBytesWritten += data_start.length;
            		int cnt = 0;
            		while(pit.isAlive())
            		{
            			Thread.sleep(1000);
            			// cnt counts one-second sleeps. It climbs from 0 to 201 over 201 loops, so
            			// the next loop, after about 202 seconds in all, writes and flushes one
            			// dot and resets cnt to 0.
            			if(cnt>200)
            			{
            				out.write(data_dot);
            				out.flush();
            				myBytesWritten += data_dot.length;
            				cnt=0;
            			}
            			else
            			{
            				cnt++;
            			}
            		}
            		out.write(data_end);
            		myBytesWritten += data_end.length;
            		pit = null;
            		isInstall = (controlType == 3);
            	}
            	catch (CcmApiException e)
            	{
            		// We get here on an invalid user.
            		PackageInstaller.PrintError("Invalid user");
            		isInstall = (controlType == 3);
            	}
            	catch (Exception e)
            	{
            		// Any other failure, including a missing package name, records its message in
            		// the error log. That makes getPackageResponseForm return the failure
            		// template.
            		PackageInstaller.PrintError(e.getMessage());
            		isInstall = (controlType == 3);
            	}
            	finally
            	{
            		tempRetVal = getPackageResponseForm(isInstall, role, token);
            	}
            	break;

            case 6: // set_package_directory
                String pkgDir = t_requestParams.getParameter("PACKAGE_DIRECTORY");
                // compareTo(...) == 0 is an exact, case-sensitive match, so only the literal
                // "NO_ACTION" counts as no value.
                if (pkgDir == null || pkgDir.length() <= 0 || pkgDir.compareTo("NO_ACTION") == 0)
             	{
                    PackageInstaller.PrintError("Supply a Package Directory");
                    tempRetVal = PackageInstaller.returnMessage();
                    break;
                }
         
                // Appends the separator when the last character differs. For example, with "/" as
                // the separator, "pkgs" becomes "pkgs/".
                if ((pkgDir.substring(pkgDir.length()-1,pkgDir.length()) .compareTo(PTUtility.File_Separator) != 0) )
           		{
                	pkgDir += PTUtility.File_Separator;
           		}
           		setPackagesRootDir(pkgDir);
           		// The confirmation goes through PrintError, the same channel used for errors,
           		// before the form is reloaded.
           		PackageInstaller.PrintError("Set the Package Directory");
           		tempRetVal = LoadPackageForm(token, role);
           		break;

            case 7: // view_install_log
                //Setup the page
                String logpackageName = t_requestParams.getParameter("PACKAGE_NAME");
                String logbackupDirectory = t_requestParams.getParameter("BACKUP_DIRECTORY");
                StringBuilder j_log = new StringBuilder("");
                j_log.append("<HTML>");
                j_log.append("<HEAD>");
                j_log.append(PTUtility.getMetaDataContentType());
                j_log.append("<TITLE>").append(PTUtility.getSystemData().getResourceString("productName"));
                j_log.append("</TITLE>");
                j_log.append("<SCRIPT LANGUAGE=\"JavaScript1.1\">");
                j_log.append("window.focus();");
                j_log.append("</SCRIPT>");
                j_log.append("</HEAD>");
                j_log.append("<BODY BGCOLOR=gray>");
                j_log.append("<FORM NAME=viewlog ONSUBMIT=\"return(false);\">");
                j_log.append("<CENTER>");
                j_log.append("<TEXTAREA NAME=logfile ROWS=40 COLS=100 WRAP=virtual>");
                // install.log is read from the backup directory that getBackupDir resolves from
                // PACKAGE_NAME and BACKUP_DIRECTORY. Its text is placed inside the TEXTAREA as
                // ReadFile returns it.
                j_log.append(PackageInstaller.ReadFile(PackageInstaller.getBackupDir(logpackageName,logbackupDirectory) + "install.log", false));
                j_log.append("</TEXTAREA>");
                j_log.append("</CENTER>");
                j_log.append("</FORM>");
                j_log.append("</BODY>");
                j_log.append("</HTML>");
                tempRetVal = j_log.toString();
                break;
                
            case 9: // set_template_directory
                // The template directory is read from the PACKAGE_DIRECTORY parameter, not a
                // separate one.
                String tplDir = t_requestParams.getParameter("PACKAGE_DIRECTORY"); 
                if (tplDir == null || tplDir.length() <= 0 || tplDir.compareTo("NO_ACTION") == 0)
            	{
                   PackageInstaller.PrintError("Supply a Template Directory");
                   tempRetVal = PackageInstaller.returnMessage();
                   break;
                }
                
                if ((tplDir.substring(tplDir.length()-1,tplDir.length()).compareTo(PTUtility.File_Separator) != 0) )
          		{
                	tplDir += PTUtility.File_Separator;
          		}
          		setTemplatesRootDir(tplDir);
          		PackageInstaller.PrintError("Set the Template Directory");
          		tempRetVal = LoadPackageForm(token, role);
          		break;                
            case 10: // delete_package
                //Setup the page
            	String packageDir = t_requestParams.getParameter("PACKAGE_DIRECTORY");
            	String packageToDelete = t_requestParams.getParameter("PACKAGE_NAME");
            	boolean deleted = false;
            	String errorMessage = "";
            	// A missing directory or package name gives the KeepButtonbarBlockStatus error
            	// page without deleting anything.
            	if(packageDir==null){
            		errorMessage="PACKAGE_DIRECTORY is required to remove a package.";
            		tempRetVal = LoadStatusErrorTemplate(errorMessage,"KeepButtonbarBlockStatus",role, token, new PTError());
            		break;
            	}
            	if(packageToDelete==null){
            		errorMessage="PACKAGE_NAME is required to remove a package.";
            		tempRetVal = LoadStatusErrorTemplate(errorMessage,"KeepButtonbarBlockStatus",role, token, new PTError());
            		break;
            	}
            	// A doubled trailing separator is trimmed and a missing one is added. For example,
            	// "pkgs//" and "pkgs" both become "pkgs/".
            	if(packageDir.endsWith(PTUtility.File_Separator+PTUtility.File_Separator)){
            		packageDir = packageDir.substring(0,packageDir.length()-1);
            	}
            	if(!packageDir.endsWith(PTUtility.File_Separator)){
            		packageDir = packageDir+PTUtility.File_Separator;
            	}

            	// PACKAGE_NAME may name several packages separated by "|". Each one is resolved
            	// against packageDir.
            	String toDelete[] = PTUtility.parseValuesMultiDelim(packageToDelete,"|");
            	for(int i=0;i<toDelete.length;i++){
            		String packageFullPath = packageDir+toDelete[i];
            		try{
            			File packageFile = new File(packageFullPath);
            			// Entries whose canonical path falls outside the base package directory,
            			// for example through "..", are skipped and count as a failure.
            			if(!isInsideDirectory(new File(PackageInstaller.getBasePackageDir()), packageFile)){
            				deleted=false;
            				log.info("Unable to delete package: "+packageFullPath+" : not inside "+PackageInstaller.getBasePackageDir());
            				continue;
            			}
            			// deleted stays true only while every entry so far succeeded: the first
            			// entry sets it and later ones AND with it. For "a|b", a failure on b
            			// leaves it false. An empty list also leaves it false.
            			deleted = PTUtility.deleteFiles(packageFile) && (i == 0 || deleted);
            		}catch(Exception e){
            			deleted=false;
            			log.info("Unable to delete package: "+packageFullPath+" : "+e.getMessage());
            			log.error(e);
            		}      		
            	}
            	// Success reloads the package form. Any failed entry reports the whole
            	// PACKAGE_NAME value.
            	if(deleted){
            		tempRetVal = LoadPackageForm(token, role);
            	}else{
            		errorMessage = "Failed to remove package "+packageToDelete;
            		tempRetVal = LoadStatusErrorTemplate(errorMessage,"KeepButtonbarBlockStatus",role, token, new PTError());
            	}
           		break;
             	                
            default:
                PackageInstaller.PrintError("Invalid Action for Servlet: WsUpdate");
                tempRetVal = PackageInstaller.returnMessage();
                break;
        }

        returnPage=tempRetVal;
    	
        // A null page, for example when LoadPackageForm cannot resolve the user, is replaced by
        // the collected PackageInstaller messages.
        if ( (returnPage == null) || returnPage.length()==0)
        {
            PackageInstaller.PrintError("Failed to build a return form");
            returnPage = PackageInstaller.returnMessage();
        }
        
        byte[] data=returnPage.getBytes(PTUtility.getSystemData().GetJavaStringCharSet());
        // With a single-byte charset and one dot sent, myBytesWritten is 5 + 1 + 4 = 10, and that
        // is added to the final page's length.
        int realLength = data.length + myBytesWritten;
        response.setContentLength(realLength);
        out.write(data);
        out.close();
		
    }
    
    /**
     * Synchronized wrapper around the static PackageInstaller setter.
     * 
     * @param sPackageDir
     */
    private synchronized void setPackagesRootDir(String sPackageDir)
    {
    	// Both setters are synchronized on this servlet instance, so the two directory updates
    	// from this servlet do not interleave.
    	PackageInstaller.setPackagesRootDir(sPackageDir);
    }
    
    private synchronized void setTemplatesRootDir(String sTplDir)
    {
    	PackageInstaller.setTemplatesRootDir(sTplDir);
    }    

    /**
     * Check that a file lies below the given directory.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException
    {
    	// Canonical paths resolve ".." and links before comparing. The separator-ended prefix
    	// keeps "/base2/x" from matching "/base", and the base directory itself returns false.
    	String base = dir.getCanonicalPath();
    	String path = target.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return !path.equals(base) && path.startsWith(prefix);
    }

    
    /**
     * Load the form for a Build control
     *
     *@param token the user's token
     *@param role the user's role
     */
    private String LoadPackageForm(String token, String role)
    {
        // Resolves the user name for the token. On a CcmApiException it records the message and
        // returns null, which PerformAction replaces with the message page.
        String myUser = "";
        CcmApi pCM;
        Hashtable<String, String> tplData = new Hashtable<String, String>();
        
        try
        {
            pCM = new CcmApi();      
            myUser = pCM.GetActiveUserInfo(token).getUser(); 
        }
        catch (CcmApiException e)
        {
        	PackageInstaller.PrintError("LoadPackageForm Exception: " + e.getMessage());
            return null;
        }
         
        tplData.put("role", role);
        tplData.put("token", token);
        tplData.put("user", myUser);
        
        // The form template receives only role, token and user.
        return loadTemplate(tplData, "admin_framework/admin_package_install.html");
    } 

    /**
     * Load the error status template.
     */
    private String LoadStatusErrorTemplate(String is_Error, String is_template, 
    		String is_Role, String is_Token,
            PTError pErr)
    {
       CcmApi pCM;
       String myUser = "";
       Hashtable<Object, Object> o_data=new Hashtable<Object, Object>();
       // The configuration load time is passed to the template as "timestamp".
       String o_Time=PTUtility.getSystemData().GetConfigurationDataLoadTime();
       
       try
       {
          pCM = new CcmApi();       
          myUser = pCM.GetActiveUserInfo(is_Token).getUser();
       }
       catch(CcmApiException e)
       {
          log.info("LoadStatusErrorTemplate Exception: " + e.getMessage());
          // If the user cannot be resolved, the java0226 resource string is returned in place of a
          // rendered page.
          return PTUtility.getSystemData().getResourceString("java0226");
       }
       
       PTactionBase.putStatus(o_data, is_Error, "false"); // the template reads it from the context data
       o_data.put("role", is_Role);
       o_data.put("token", is_Token);
       o_data.put("timestamp", o_Time);
       o_data.put("user", myUser);
       
       // Any error already held in pErr is cleared before loadTemplate receives it.
       pErr.ClearError();
       
       // With no template name given, the per-role "LineStatus" template is used. getTemplateFile
       // chooses the file from the name and the role.
       if (is_template==null)
       {
           return loadTemplate(o_data, PTUtility.getSystemData().getTemplateFile("LineStatus", is_Role), pErr);
       }
       else
       {
           return loadTemplate(o_data, PTUtility.getSystemData().getTemplateFile(is_template, is_Role), pErr);
       }
    }

    /**
     * Load the success status template.
     */
    private String LoadStatusSuccessTemplate(String is_success, String is_template, 
    		String is_Role, String is_Token)
    {
       CcmApi pCM;
       String myUser = "";
       Hashtable<Object, Object> o_data=new Hashtable<Object, Object>();
       String o_Time=PTUtility.getSystemData().GetConfigurationDataLoadTime();
       
       try
       {
          pCM = new CcmApi();       
          myUser = pCM.GetActiveUserInfo(is_Token).getUser(); 
       } 
       catch(CcmApiException e)
       {
    	  log.info("LoadStatusSuccessTemplate Exception: " + e.getMessage());
    	  return PTUtility.getSystemData().getResourceString("java0226");
       }
       
       // Same context as the error variant, except the status flag is "true" and each call gets a
       // fresh PTError.
       PTactionBase.putStatus(o_data, is_success, "true"); // the template reads it from the context data
       o_data.put("role", is_Role);
       o_data.put("token", is_Token);
       o_data.put("timestamp", o_Time);
       o_data.put("user", myUser);
       
       if (is_template == null)
       {
            return loadTemplate(o_data, PTUtility.getSystemData().getTemplateFile("LineStatus", is_Role), new PTError());
       }
       else
       {
            return loadTemplate(o_data, PTUtility.getSystemData().getTemplateFile(is_template, is_Role), new PTError());
       }
    }

        
    /**
     * Map the action flag to a control type
     */
    private int getControlType(String is_actionFlag)
    {
        // Flags are matched exactly and case-sensitively. Null or unrecognized flags give -1.
        if(is_actionFlag == null)
			return -1;
        if(is_actionFlag.compareTo("delete_package") == 0)
			return 10;
		else if(is_actionFlag.compareTo("package_form") == 0)
            return 2;
		else if(is_actionFlag.compareTo("install_package") == 0)
			return 3;
		else if(is_actionFlag.compareTo("uninstall_package") == 0)
			return 4;        
		else if(is_actionFlag.compareTo("set_package_directory") == 0)
			return 6;
		else if(is_actionFlag.compareTo("view_install_log") == 0)
		    return 7;
		else if(is_actionFlag.compareTo("set_template_directory") == 0)
			return 9;
		else
			return -1;
    }
    
    private String getPackageResponseForm(boolean isInstall, String role, String token)
    {
    	// The error log takes priority. If both logs are empty, the plain form is shown. If only
    	// the info log has text, the success template is shown. For example, an error log of "x"
    	// on install yields "<B>Package Install Failed</B><BR>x".
    	String strType = isInstall?"Install":"Uninstall";
    	String errLog = PackageInstaller.getErrorLog();
    	String infoLog = PackageInstaller.getInfoLog();
    	
		if(errLog.length() == 0)
		{
			if (infoLog.length() == 0)
			{
				return LoadPackageForm(token, role);
			}
			else
			{
				return LoadStatusSuccessTemplate("<B>Package " + strType + " Succeeded</B><BR>" + infoLog, 
						"PackageSuccess", 
						role, token);
			}
		}
		else
		{
			return LoadStatusErrorTemplate("<B>Package " + strType + " Failed</B><BR>" + errLog, 
						"KeepButtonbarBlockStatus", 
						role, 
						token,
						new PTError());
			                                       
		}
    }
    
}
