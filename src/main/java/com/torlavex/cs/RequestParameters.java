package com.torlavex.cs;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.process.MissingRequiredFieldException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;

/**
 * This class handles both multipart (which includes file attachments) and standard POST requests in one (1) table.<br>
 * <br>
 * This class also decodes encoded password parameters contained in a request and gives access to the parameter values
 * through their names.<br>
 */
public class RequestParameters
{
    /**
     * Log4J instance for this class. Lots of logging is done in the debug mode.
     */
    static final Logger log = Logger.getLogger( RequestParameters.class );

    /**
     * Describes a CSAPI model, currently this is defined for Shared Lib reflection mode.
     */
    public final static int CSAPI_MODE = 1;

    /**
     * Describes that the class is not in CSAPI mode, this means the HTTP servlet request processing will not be skipped.
     */
    public final static int NOT_CSAPI_MODE = -1;

    /**
     * If true, the session token validation is skipped.
     */
    private boolean isLogin = false;

    private int reqMode = NOT_CSAPI_MODE;

    /**
     * The role of the report to be ran.
     */
    private String reportRole = null;

    /**
     * Contains all of the request parameters for both multi-part and regular forms.
     */
    private Hashtable<String, Object> ReqParams = new Hashtable<String, Object>();

    /**
     * This constructor creates an instance of the RequestParameters object. This instance is then populated through the method
     * processParameters().
     * 
     * @param request An HTTP Servlet request.
     * @param isLogin A boolean if true this bypasses the need for a session token.
     * @param reqMode This is set to CSAPI_MODE when the PT Web Layer is running inside CS Client and HTTP Servlet request
     *        processing is unnecessary.
     * @throws IOException If any IO exception occurs during HTTP Servlet request processing.
     * @throws FileUploadException If any exception occurs during HTTP Servlet request processing.
     * @throws InvalidTokenException Thrown when the token is invalid and anything else in the try block is thrown.
     */
    public RequestParameters( HttpServletRequest request, boolean isLogin, int reqMode ) throws IOException, FileUploadException,
            InvalidTokenException
    {
        this.isLogin = isLogin;
        this.reqMode = reqMode;
        processParameters( request );
    }

    /**
     * Default constructor.
     */
    public RequestParameters()
    {
    }

    /**
     * Retrieves a parameter from the list.
     * 
     * @param name The name of the request parameter to be retrieved.
     */
    public String getParameter( String name )
    {
        return (String) ReqParams.get( name );
    }

    public boolean getBooleanParameter( String name )
    {
        return Boolean.valueOf( getParameter( name ) );
    }

    public int getIntegerParameter( String name )
    {
        return Integer.parseInt( getParameter( name ) );
    }

    /**
     * Validates whether or not a string is null or empty. If it is then it is considered to be null and the
     * MissingRequiredFieldException is thrown with a String indicating what is missing.
     * 
     * @param name The key to get from the table.
     * @return the String value at that index in the params table.
     * @throws MissingRequiredFieldException If the field is missing and we do not run into an exception.
     */
    public String getRequiredParameter( String name ) throws MissingRequiredFieldException
    {
        String param = (String) ReqParams.get( name );

        if( param == null || param.length() == 0 )
        {
            String resString = PTUtility.getSystemData().getResourceString( "missingRequiredParamX", name );

            throw new MissingRequiredFieldException( resString, name );
        }

        return param;

    }

    /**
     * Creates a new Hashtable containing the parameter data and their respective values.
     * 
     * @return A Hashtable representation of all of the request parameters.
     */
    public Hashtable asParamTable()
    {
        return new Hashtable<String, Object>( ReqParams );
    }

    /**
     * Adds a parameter into their Hashtable and it's respective value. The value is not stored if it is NULL, "NO_ACTION" or
     * "undefined".
     * 
     * @param name The key.
     * @param value The String value for that key.
     */
    public void addParameter( String name, String value )
    {
        if( value == null || value.equals( "NO_ACTION" ) || value.equals( "undefined" ) )
        {
        }
        else
        {
            if( name.equals( "generic_data" ) || name.equals( "old_generic_data" ) )
            {
                ReqParams.put( name, unencodePassword( value ) );
            }
            else
            {
                if( name.equals( "from_db_path" ) )
                {
                    ReqParams.put( "from_db_path", unHackDatabase( value ) );
                }
                else if( name.equals( "QUERY_DBS" ) )
                {
                    ReqParams.put( "QUERY_DBS", unHackDatabase( value ) );
                }
                else
                {
                    ReqParams.put( name, value );
                }
            }
        }
    }

    public static CV[] transformCVIDList( String cvids )
    {
        if( cvids == null || cvids.length() == 0 )
        {
            return null;
        }

        String[] cvidStrings = PTUtility.parseValuesMultiDelim( cvids, "|" );

        CV[] cvs = new CV[cvidStrings.length];

        for( int i = 0; i < cvidStrings.length; i++ )
        {
            cvs[i] = new CV( Integer.parseInt( cvidStrings[i] ) );
        }

        return cvs;
    }

    public static String transformCVIDList( CV[] cvs )
    {
        if( cvs == null || cvs.length == 0 )
        {
            return null;
        }

        StringBuilder buf = new StringBuilder( cvs.length * 6 );

        for( CV cv : cvs )
        {
            if( buf.length() > 0 )
            {
                buf.append( "|" );
            }

            buf.append( cv.getCvid() );
        }

        return buf.toString();
    }

    /**
     * Gets the names of the parameters from hashtable.
     * 
     * @return A collection of strings.
     */
    public Enumeration<String> getParameterNames()
    {
        return ReqParams.keys();
    }

    /**
     * Retrieves the unencoded password. The encoded form is a divisor followed by ':' and a comma separated list of character
     * codes multiplied by that divisor.
     * 
     * @param pass An encoded password string.
     * @return A decoded password string, or the input itself if it is not encoded as expected.
     */
    public static String unencodePassword( String pass )
    {
        try
        {
            String rawData = "";

            int from = 0;
            int pos = -1;
            int divisor = Integer.parseInt( pass.substring( from, pass.indexOf( ":" ) ) );
            from = pass.indexOf( ":" ) + 1;

            while( ( pos = pass.indexOf( ",", from ) ) > 0 )
            {
                rawData += (char) ( Integer.parseInt( pass.substring( from, pos ) ) / divisor );
                from = pos + 1;
            }

            rawData += (char) ( Integer.parseInt( pass.substring( from ) ) / divisor );

            return rawData;
        }
        catch( Exception ex )
        {
            if( PTUtility.getDebug() == true )
            {
                log.info( "Warning: The password is not encoded as expected." );
            }
            return pass;
        }
    }

    /**
     * Extracts and processes the HTTP Servlet request parameters for both multipart forms (file upload) and regular post form
     * requests. This method also performs a login check via a session token validation.
     * 
     * @param request The HTTP Servlet request.
     * @throws IOException This could be thrown from the parseAttachments() method of processing a multipart form.
     * @throws FileUploadException This could be thrown from the parseAttachments() method.
     */
    private void processParameters( HttpServletRequest request ) throws IOException, FileUploadException, InvalidTokenException
    {
        if( PTUtility.getDebug() )
        {
            logDebugInfo( request );
        }

        String contentType = request.getContentType();

        if( contentType != null && contentType.indexOf( "multipart/form-data" ) >= 0 )
        {
            parseAttachments( request );
        }
        else
        {
            parseParameters( request );
        }

        if( reqMode == CSAPI_MODE )
        {
            // Shared Lib code executed from CC, no HTTP Servlet processing needed
            return;
        }

        String action_flag = getParameter( "ACTION_FLAG" );

        if( action_flag != null && action_flag.equals( "user_validation" ) )
        {
            return;
        }

        try
        {
            validateAToken( request );
        }
        catch( LoginException ex )
        {
            if( getParameter( "database" ) != null )
            {
                throw new ReloginNeededException( ex, reportRole );
            }
            else
            {
                throw new InvalidTokenException( ex );
            }
        }
        catch( CcmApiException ex )
        {
            if( getParameter( "database" ) != null )
            {
                throw new ReloginNeededException( ex, reportRole );
            }
            else
            {
                throw new InvalidTokenException( ex );
            }
        }
    }

    /**
     * Checks to determine if a token is needed, it is possible that the request has not data for the user to return.
     * 
     * @return A boolean indicating whether or not a token generation is needed.
     */
    private boolean checkIfNeedToken()
    {
        String action = getParameter( "ACTION_FLAG" );

        if( action != null && !action.equals( "NO_ACTION" ) )
        {
            if( action.equals( "tokenless_form" ) || action.equals( "tokenless_frameset_form" )
                    || action.equals( "tokenless_submit_problem" ) )
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * On a central server this returns the central CR database followed by the given database as context database, otherwise
     * the given database followed by NULL.
     * 
     * @param database The name of the requested database.
     * @return a String array containing the database and the context database.
     */
    private static String[] getDatbaseAndContextDatabase( String database )
    {
        if( ServiceLocator.getServerTypeService().isCentralServer() )
        {
            return new String[]
            {
                    PTUtility.getSystemData().getCentralCrDatabase(), database
            };
        }
        else
        {
            return new String[]
            {
                    database, null
            };
        }
    }

    /**
     * This method will check the database parameter to ensure the information is accurate according to the user validation.
     * 
     * @param request The HTTP Servlet request parameters.
     * @throws LoginException If the assumption remains that the user is not in the database based on the user token data.
     * @throws CcmApiException If the activation of the user fails.
     */
    private void validateAToken( HttpServletRequest request ) throws CcmApiException, LoginException
    {
        if( isLogin )
        {
            return;
        }

        if( !checkIfNeedToken() )
        {
            return;
        }

        // We have gone through the login process and have a token
        if( getParameter( "token" ) != null )
        {
            LoginUtils.validateToken( getParameter( "token" ) );

            String reqDB = getParameter( "database" );
            UserInfo userInfo = LoginUtils.getUserInfo( getParameter( "token" ) );

            // Check license validity
            userInfo.performLicenseCheck();

            if( reqDB != null )
            {
                reqDB = unHackDatabase( reqDB );
            }

            // If there is no database, we don't need to activate the user.
            if( reqDB == null || reqDB.equals( "NO_ACTION" ) || reqDB.equals( userInfo.getDatabase() ) )
            {
                addParameter( "database", userInfo.getDatabase() );

                addParameter( "user", userInfo.getUser() );

                addParameter( "role", userInfo.getRole() );
            }
            else
            {
                CcmApi oSession = new CcmApi();

                String[] dbsFromReq = getDatbaseAndContextDatabase( reqDB );
                String userToken = oSession.activateUser( userInfo.getUser(), dbsFromReq[0], dbsFromReq[1], userInfo.getRole() );

                // We know we have chosen a new database
                addParameter( "database", reqDB );

                addParameter( "token", userToken );

                addParameter( "user", userInfo.getUser() );

                addParameter( "role", userInfo.getRole() );
            }
        }
        else
        {
            ensureValidTokenFromCookie( request );
        }
    }

    private String unHackDatabase( String reqDB )
    {
        if( reqDB.indexOf( "|" ) != -1 )
        {
            reqDB = reqDB.replaceAll( "\\|", "\\\\" );
        }

        return reqDB;
    }

    /**
     * Make sure a valid token is in the cookie. If another database is requested, the user is activated in that database and
     * the new token is used.
     * 
     * @param request An HTTP request.
     * @throws CcmApiException If the activation of the user fails.
     */
    private void ensureValidTokenFromCookie( HttpServletRequest request ) throws CcmApiException
    {
        List tokens = extractTokensFromCookie( request );
        String userToken = null;
        UserInfo userInfo = null;

        for( int i = 0; i < tokens.size(); i++ )
        {
            userToken = (String) tokens.get( i );
            userInfo = LoginUtils.getUserInfo( userToken );

            if( userInfo != null )
            {
                break;
            }
        }

        if( userInfo == null )
        {
            throw new CcmApiException( "User's cookie does not contain a valid token. User must login.", false );
        }

        // Check license validity
        userInfo.performLicenseCheck();

        CcmApi oSession = new CcmApi();

        String reqDB = getParameter( "database" );

        if( reqDB != null )
        {
            reqDB = unHackDatabase( reqDB );
        }

        // If there is no database, or the requested database and the user's
        // database match, we can use the token from the cookie.
        if( reqDB == null || reqDB.equals( "NO_ACTION" ) || reqDB.equals( userInfo.getDatabase() ) )
        {
            addParameter( "database", userInfo.getDatabase() );

            addParameter( "token", userToken );

            addParameter( "user", userInfo.getUser() );

            addParameter( "role", userInfo.getRole() );
        }
        else
        {
            String[] dbsFromReq = getDatbaseAndContextDatabase( reqDB );
            userToken = oSession.activateUser( userInfo.getUser(), dbsFromReq[0], dbsFromReq[1], userInfo.getRole() );

            // We know we have chosen a new database
            addParameter( "database", reqDB );

            addParameter( "token", userToken );

            addParameter( "user", userInfo.getUser() );

            addParameter( "role", userInfo.getRole() );
        }
    }

    /**
     * This method extracts the user's cookie from the HTTP request. The users login tokens are retrieved from that cookie.
     * 
     * @param request The HTTP Request.
     * @return The user tokens for the requested database and role, empty if no database is given.
     */
    private List<String> extractTokensFromCookie( HttpServletRequest request )
    {
        String db = getParameter( "database" );

        if( db == null )
        {
            return Collections.EMPTY_LIST;
        }

        db = unHackDatabase( db );

        String role = getParameter( "role" );

        this.reportRole = role;

        CookieMgr cookieMgr = new CookieMgr( request );

        return cookieMgr.getDatabaseTokens( db, role );
    }

    /**
     * Extract the parameters from a request and stores them in a table. Used when no attachments exist (post).
     * 
     * @param request The HTTP Servlet request.
     */
    private void parseParameters( HttpServletRequest request )
    {
        Enumeration rawParams = request.getParameterNames();

        while( rawParams.hasMoreElements() )
        {
            String name = (String) rawParams.nextElement();
            String val = request.getParameter( name );

            addParameter( name, val );
        }
    }

    /**
     * Logs the request headers and form parameters of the HTTP Servlet request.
     * 
     * @param request The HTTP Servlet request.
     */
    private void logDebugInfo( HttpServletRequest request )
    {
        StringBuilder sb = new StringBuilder( PTUtility.Line_Separator );

        sb.append( PTUtility.Line_Separator + "Request Headers:" );
        sb.append( PTUtility.Line_Separator + "----------------" + PTUtility.Line_Separator );

        List<String> reqHeaders = PTUtility.enumToSortedList( request.getHeaderNames() );

        for( String header : reqHeaders )
        {
            String value = request.getHeader( header );

            sb.append( header + "=" + value + PTUtility.Line_Separator );
        }

        sb.append( PTUtility.Line_Separator + "Form Parameters:" );
        sb.append( PTUtility.Line_Separator + "----------------" + PTUtility.Line_Separator );

        List<String> reqParams = PTUtility.enumToSortedList( request.getParameterNames() );

        for( String param : reqParams )
        {
            String value = request.getParameter( param );

            if( param.equals( "XML_CONTENT" ) )
            {
                value = PTUtility.restrictPrintedXMLData( request.getParameter( param ) );
            }
            else if( param.equals( "generic_data" ) || param.equals( "old_generic_data" ) )
            {
                // Encoded passwords are not written to the log
                value = "********";
            }

            sb.append( param + "=" + value + PTUtility.Line_Separator );
        }

        log.info( sb.toString() );
    }

    /**
     * Extracts all HTML form fields from a multipart HTTP request that may contain a file attachment. Form fields are stored
     * as parameters, uploaded files are written to a temp file whose name is stored with the original file name.
     * 
     * @param request The HTTP Servlet request.
     * @throws FileUploadException If any exception occurs during HTTP Servlet request processing.
     * @throws IOException If any IO exception occurs during HTTP Servlet request processing.
     */
    private void parseAttachments( HttpServletRequest request ) throws FileUploadException, IOException
    {
        DiskFileUpload upload = new DiskFileUpload();

        upload.setHeaderEncoding( PTUtility.getSystemData().GetJavaStringCharSet() );

        List<FileItem> fileItems = (List<FileItem>) upload.parseRequest( request );

        // Get all of the Items from the request.
        for( FileItem item : fileItems )
        {
            if( item.isFormField() )
            {
                addParameter( item.getFieldName(), item.getString( PTUtility.getSystemData().GetJavaStringCharSet() ) );
            }
            else
            {
                String fieldName = item.getFieldName();
                String fileName = item.getName();

                // Strip any client side path from the file name so that
                // only the file name itself is kept.
                int start = fileName.lastIndexOf( "/" );

                if( start != -1 )
                {
                    fileName = fileName.substring( start + 1 );
                }

                start = fileName.lastIndexOf( "\\" );

                if( start != -1 )
                {
                    fileName = fileName.substring( start + 1 );
                }

                if( fileName != null && fileName.length() > 0 )
                {
                    // Store the attachment under a random temp file name
                    String padded = DbUtils.GetRandomFileName( fieldName );

                    File uploadedFile = new File( PTUtility.getTempDir(), padded );

                    try
                    {
                        item.write( uploadedFile );
                    }
                    catch( Exception ex )
                    {
                        log.info( "ParseAttachment: " + ex.getMessage() );
                        log.info( "Failed to Read Attachment File: " + fileName );
                        throw new IOException( ex.getMessage() );
                    }

                    // Save the binary type marker, the real filename and the temp file name
                    ReqParams.put( fieldName + "object_web_type", "BINARY" );
                    ReqParams.put( fieldName, fileName );
                    ReqParams.put( fieldName + "_TEMP_FILE", padded );
                }
            }
        }
    }

    /**
     * Translates the internal value of the request parameter map into a string value.
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return ReqParams.toString();
    }
}
