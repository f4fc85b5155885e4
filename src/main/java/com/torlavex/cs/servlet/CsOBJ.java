/*
 * Saves the raw request body as a file in the temp directory under a generated name and replies
 * through xmlResponse with a status code and, on success, that file name. doGet and doPost both
 * delegate to PerformAction. If anything escapes PerformAction they only print memory usage and
 * log the Throwable, so the client gets no reply on that path. The int constants are the status
 * codes handed to xmlResponse.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CsOBJ extends ServletBase 
{
	static final Logger log = Logger.getLogger(CsOBJ.class);
	
	
	private static final long serialVersionUID = 1L;
	public static final int FAILED = 1000;
	public static final int SUCCESS = 0;
	public static final int MISSING_REQUIRED_DATA = 1;
	public static final int LOGIN_AGAIN = 2;
	public static final int UNKNOWN_REQUEST_ACTION = 3;
	public static final int UNKNOWN_ERROR = 4;
	public static final int USER_CONFIG_DATA_ERROR = 5;
	
    /**
     * Invoke the servlet
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
    {   
        try 
        {
            PerformAction(request, response);
        } 
        catch(Throwable e) 
        {
        	// Unlike the other servlets here, this catch sends nothing back to the client.
        	PTUtility.printMemoryUsage("CsOBJ");
        	log.error("CsOBJ: Throwable Exception: ", e);
        }
    }

    /**
     * Invoke the servlet
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
    {   
        try 
        {
            PerformAction(request, response);
        } 
        catch(Throwable e) 
        {
        	PTUtility.printMemoryUsage("CsOBJ");
        	log.error("CsOBJ: Throwable Exception: ", e);
        }
    }

    /**
     * Perform the requested action
     */
    public void PerformAction(HttpServletRequest request, HttpServletResponse response)
        throws IOException 
    {
    	PTUtility.printMemoryUsage("CsOBJ");
    	FileOutputStream fos;
    	File newFile;
    	String newFileName;
        try
        {
           ServletInputStream sis = request.getInputStream();
           
           // The generated name starts with "apiObject_". It is the value returned to the client
           // on success, so the client can identify the stored file.
           newFileName = DbUtils.GetRandomFileName("apiObject_");
           newFile = new File(PTUtility.getTempDir(), newFileName);
           fos = new FileOutputStream(newFile);
           
           int c;
           try
           {
              // Copies one byte per call until read returns -1, writing each byte straight to the
              // unbuffered FileOutputStream.
              while ((c = sis.read()) >= 0)
              {
                 fos.write(c);
              }
           }
           catch(EOFException e)
           {
        	   // End of stream; the data read so far is kept
           }
           catch(IOException e)
           {
              // fos.write also throws IOException, so a write failure inside the loop lands here
              // too. In either case the partial file is closed and deleted before the FAILED
              // reply.
              fos.close();
              newFile.delete();
              xmlResponse(response, FAILED, "Failed to read data stream", "");
              return;
           }

           // The stream is closed before replying SUCCESS, so the file is complete when the name
           // is reported.
           fos.close();
           xmlResponse(response, SUCCESS, "Saved file on server", newFileName);
        }
        catch (Exception e)
        {
           // Reached when the stream or file cannot be opened or the final close fails. No file
           // name is returned.
           xmlResponse(response, FAILED, "Failed to write file", "");
           return;
        }
    }  
}
