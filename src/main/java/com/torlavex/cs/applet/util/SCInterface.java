/*
 * Client for the server's API servlet. Each public request method fills a Hashtable with
 * ACTION_FLAG and its parameters. generatePostURLRequest turns that table into a URL-encoded form
 * body, and callSC posts it over HTTP or HTTPS, following the codebase protocol. parseApiResponse
 * then pulls one tag's text from the XML reply, or throws APIException with the ERROR text. The
 * three ccm getters parse the XML that populateCcmProperties stores, so that call must come first;
 * downloadFileFromTrapezeDirectory separately GETs a file under /trapeze/ and writes it to local
 * disk.
 */
package com.torlavex.cs.applet.util;

import com.torlavex.cs.applet.xml.XMLException;
import com.torlavex.cs.applet.xml.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides methods to communicate with the Change Server Application Programming Interface (API).
 */
public class SCInterface {

	/**
	 * Appended to baseUrl for every API POST; downloads use trapezeUrl instead.
	 */
	protected final static String SCINTERFACE_SERVLET = "/servlet/CSInterfaceApiServlet";
	protected final static String HeaderContentType = "Content-Type";
	protected final static String HeaderContentLength = "Content-Length";
	/**
	 * Matches the key=value&key=value body built by generatePostURLRequest, whose values are
	 * URL-encoded.
	 */
	protected final static String ContentType = "application/x-www-form-urlencoded";
	
	private String baseUrl;
	private String trapezeUrl;
	/**
	 * Set once in the constructor; selects HttpsURLConnection or HttpURLConnection for every
	 * request and download.
	 */
	private boolean isHTTPS = false;
	/**
	 * Raw reply from the last populateCcmProperties call, kept so each getter can parse its tag
	 * without a new request; null until that call.
	 */
	private String ccmPropertiesXml;
	
    public SCInterface(URL codebase) {
        this.baseUrl = codebase.getProtocol() + "://" + codebase.getHost() + ":" + codebase.getPort();        
        this.trapezeUrl = codebase.getProtocol() + "://" + codebase.getHost() + ":" + codebase.getPort() + "/trapeze/";
        // The protocol test ignores case, so "HTTPS" also selects the HTTPS paths.
        if ( codebase.getProtocol().equalsIgnoreCase("https") ) {
        	isHTTPS = true;
        }
    }
	
	/**
	 * Login user on server and return the token from the response.
	 * @param user
	 * @param password
	 * @param role
	 * @param database
	 * @return the login token
	 * @throws APIException
	 * @throws HTTPException
	 */
	public String loginUser(String user, String password, String role, String database) throws APIException, HTTPException {
		// Hashtable rejects null values with NullPointerException, and its enumeration order is
		// unspecified, so the servlet must read parameters by name, not position.
		Hashtable params = new Hashtable();
		params.put(Constants.PARAM_ACTION, "login_user");
		params.put(Constants.PARAM_USER, user);
		// encodePassword picks a random R in 1..32767 and emits R, a colon, then each char code
		// times R, comma-separated; e.g. R=3 and "ab" give "3:291,294".
		params.put(Constants.PARAM_PASSWORD, Utilities.encodePassword(password));
		params.put(Constants.PARAM_ROLE, role);
		params.put(Constants.PARAM_DATABASE, database);

		String xml = callSC(generatePostURLRequest(params));
		try {
			// The LOGIN_USER text is the token; a reply without that tag raises APIException
			// carrying the server's ERROR text.
			return parseApiResponse(xml, "LOGIN_USER");
		} catch (XMLException e) {
			throw new APIException(e);
		}
	}
    
	
	/**
	 * Needs no login parameters. Parse failures and a missing ROLES tag both yield an empty
	 * string, while transport failures from callSC still propagate as HTTPException.
	 */
	public String getRoles() throws HTTPException, APIException {
		Hashtable params = new Hashtable();
		params.put(Constants.PARAM_ACTION, "get_roles");
		String xml = callSC(generatePostURLRequest(params));
		String response = "";
		try {
			response = parseApiResponse(xml, "ROLES");
		} catch (XMLException e) {
			// no roles available, return empty string
		} catch (APIException e) {
			// no roles available, return empty string
		}
		return response;
	}
	
	
	/**
	 * Only stores the raw reply; nothing is parsed here, so a server error surfaces later, when a
	 * getter finds no tag of its own and throws with the ERROR text.
	 */
	public void populateCcmProperties(final String token, final String database) throws HTTPException, APIException {
		Hashtable params = new Hashtable();
		params.put(Constants.PARAM_ACTION, "getCcmProperties");
		params.put(Constants.PARAM_TOKEN, token);
		params.put(Constants.PARAM_DATABASE, database);
		ccmPropertiesXml = callSC(generatePostURLRequest(params));
	}

	public String getCcmRouterPort() throws APIException {
		try {
			// Reads the stored reply, so it reflects the last populateCcmProperties call; XML
			// parse errors are rewrapped as APIException, as in the two getters below.
			return parseApiResponse(ccmPropertiesXml, "ROUTER_PORT");
		} catch (XMLException e) {
			throw new APIException(e);
		}
	}
	
	public String getCcmHome() throws APIException {
		try {
			return parseApiResponse(ccmPropertiesXml, "CCM_HOME");
		} catch (XMLException e) {
			throw new APIException(e);
		}
	}
	
	public String getCcmRelease() throws APIException {
		try {
			return parseApiResponse(ccmPropertiesXml, "RELEASE");
		} catch (XMLException e) {
			throw new APIException(e);
		}
	}

	
    /**
     * The token counts as valid only when the reply contains AUTHENTICATE_TOKEN; that element's
     * value is ignored.
     */
    public boolean authenticateToken(String user, String token, String database) throws HTTPException, APIException {
    	Hashtable params = new Hashtable();
		params.put(Constants.PARAM_ACTION, "authenticate_token");
		params.put(Constants.PARAM_USER, user);
		params.put(Constants.PARAM_DATABASE, database);
		params.put(Constants.PARAM_TOKEN, token);
		String xml = callSC(generatePostURLRequest(params));
		
		try {
			parseApiResponse(xml, "AUTHENTICATE_TOKEN");
			return true;
		} catch (XMLException e) {
			return false;
		} catch (APIException e) {
			return false;
		}
	}
	
	/**
	 * Use XMLParser class to parse XML.
	 * @param xml
	 * @param tag
	 * @return the value of the given tag
	 * @throws XMLException
	 * @throws APIException if the tag is missing; carries the ERROR value
	 */
	private String parseApiResponse(String xml, String tag) throws XMLException, APIException {
        // The document's first child is taken as the response root, and tags are looked up beneath
        // it.
        Node rootNode = XMLParser.loadDocument(xml).getFirstChild();
        Element element = XMLParser.getElementByTagName(rootNode, tag);
        // A missing tag is treated as a server-side failure, and the text of the ERROR element
        // becomes the exception message.
        if (element == null) {
        	element = XMLParser.getElementByTagName(rootNode, "ERROR");
        	String error = XMLParser.getElementValue(element, true);
        	throw new APIException(error);
        }
        return XMLParser.getElementValue(element, true);
	}
	
	/**
	 * Parse the parameter list and append the parameters and values to the URL.
	 * Return the URL as a String.
	 * 
	 * @param params
	 * @return the encoded request data
	 */
	private String generatePostURLRequest(Hashtable params) {
		// Example: {user="a b", ACTION_FLAG="login_user"} may yield
		// user=a+b&ACTION_FLAG=login_user; only values are encoded, so keys must already be
		// URL-safe.
		StringBuffer sb = new StringBuffer();
		String str;

		// parse through the parameters and add them to the URL
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			// only add the "&" from the second parameter onward
			if (sb.length() > 0) {
				sb.append("&");
			}
			str = (String) e.nextElement();
			sb.append(str).append("=");
			sb.append(Utilities.urlEncode((String) params.get(str)));
		}
		return sb.toString();
	}
	
	/**
	 * Call the servlet with the query parameter based on specific request to servlet.
	 * 
	 * @param postData
	 * @return String XML
	 * @throws APIException
	 */
	private String callSC(String postData) throws APIException, HTTPException {
		// An empty body is rejected before any connection opens; every shown caller puts
		// ACTION_FLAG, so for them the body is never empty.
		if (postData == null || postData.length() == 0) {
			throw new APIException("Unable to communicate with " + Constants.PRODUCT_NAME + ": request data is empty.");
		}
		return isHTTPS ? makeHTTPSConnection(postData) : makeHTTPConnection(postData);
	}
	
	/**
	 * Accepts null and discards any close failure, so cleanup in a finally block cannot replace
	 * the result or the original exception.
	 */
	private static void closeQuietly(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) { }
	}

	/**
	 * Posts the form body to the servlet and returns the whole reply as a string; any failure,
	 * including an error status reported by getInputStream, becomes HTTPException.
	 */
	private String makeHTTPSConnection(String postData) throws HTTPException {
		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
		DataOutputStream wr = null;
		BufferedInputStream in1 = null;
		try {
			URL url = new URL (baseUrl + SCINTERFACE_SERVLET);
	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); 
	        connection.setUseCaches(false); 
	        // setDoOutput must be set before getOutputStream is called, since that call commits
	        // the request setup.
	        connection.setDoOutput(true); 
	        connection.setRequestMethod("POST"); 
	        connection.setRequestProperty(HeaderContentType, ContentType);
	        connection.setRequestProperty(HeaderContentLength, Integer.toString(postData.length()));
	        connection.setDoInput(true);
	        wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postData.getBytes());
            // Getting the input stream waits for the server's status and reply; the body is then
            // read in 4 KB chunks until end of stream.
            DataInputStream dis = new DataInputStream(connection.getInputStream());
	        in1 = new BufferedInputStream(dis);
	        ByteArrayOutputStream message = new ByteArrayOutputStream();
	        byte[] chunk = new byte[4096];
	        int len;
	        while ((len = in1.read(chunk)) != -1) {
	        	message.write(chunk, 0, len);
	        }
			// Bytes are decoded with the platform default charset.
			return new String(message.toByteArray());
}
		catch(Exception e) {
			throw new HTTPException(e);
		}
		finally {
			closeQuietly(wr);
			closeQuietly(in1);
			try {
				isr.close();
				bufferedReader.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Same steps as makeHTTPSConnection over a plain HttpURLConnection; callSC picks between the
	 * two by isHTTPS.
	 */
	private String makeHTTPConnection(String postData) throws HTTPException {
	
		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
		DataOutputStream wr = null;
		BufferedInputStream in1 = null;
		try {
			URL url = new URL (baseUrl + SCINTERFACE_SERVLET);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
	        connection.setUseCaches(false); 
	        connection.setDoOutput(true); 
	        connection.setRequestMethod("POST"); 
	        connection.setRequestProperty(HeaderContentType, ContentType);
	        connection.setRequestProperty(HeaderContentLength, Integer.toString(postData.length()));
	        connection.setDoInput(true);
	        wr = new DataOutputStream(connection.getOutputStream());
            wr.write(postData.getBytes());
            DataInputStream dis = new DataInputStream(connection.getInputStream());
	        in1 = new BufferedInputStream(dis);
	        ByteArrayOutputStream message = new ByteArrayOutputStream();
	        byte[] chunk = new byte[4096];
	        int len;
	        while ((len = in1.read(chunk)) != -1) {
	        	message.write(chunk, 0, len);
	        }
			return new String(message.toByteArray());
}
		catch(Exception e) {
			throw new HTTPException(e);
		}
		finally {
			closeQuietly(wr);
			closeQuietly(in1);
			try {
				isr.close();
				bufferedReader.close();
			} catch (Exception e) { }
		}
	}

    public void downloadFileFromTrapezeDirectory(String path, String copyToPath) throws Exception {
        if (isHTTPS) {
            downloadFileHTTPS(path, copyToPath);
        } else {
            downloadFileHTTP(path, copyToPath);
        }
    }
    
    /**
     * Streams the GET reply straight to the file in 4 KB blocks, so a failure partway can leave a
     * partly written file at copyToPath before HTTPException is thrown.
     */
    private void downloadFileHTTP(String path, String copyToPath) throws HTTPException {
    	DataInputStream dis = null;
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
		try {
			URL url = new URL(trapezeUrl + path);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			dis = new DataInputStream(connection.getInputStream());
			in = new BufferedInputStream(dis);
			out = new BufferedOutputStream(new FileOutputStream(copyToPath));
			byte buffer[] = new byte[1024 * 4];
			int len = 0;
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closing inside the try flushes the buffer, so a write error on the last block
			// reaches the catch as HTTPException; the close in finally repeats it and ignores any
			// IOException.
			out.close();
		} catch (Exception e) {
			throw new HTTPException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
			try {
				// dis is closed before in, which wraps it; both reach the same connection stream,
				// and an IOException from either is ignored.
				if (dis != null) {
					dis.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
		}
    }

    /**
     * HTTPS counterpart of downloadFileHTTP, picked by downloadFileFromTrapezeDirectory when
     * isHTTPS is set; it uses the same stream handling and cleanup order.
     */
    private void downloadFileHTTPS(String path, String copyToPath) throws HTTPException {
    	DataInputStream dis = null;
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
		try {
			URL url = new URL(trapezeUrl + path);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			dis = new DataInputStream(connection.getInputStream());
			in = new BufferedInputStream(dis);
			out = new BufferedOutputStream(new FileOutputStream(copyToPath));
			byte buffer[] = new byte[1024 * 4];
			int len = 0;
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
		} catch (Exception e) {
			throw new HTTPException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
			try {
				if (dis != null) {
					dis.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// ignore exception
			}
		}
    }

}
