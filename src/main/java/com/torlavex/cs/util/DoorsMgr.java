/*
 * Loads a DOORS attribute attachment as XML and answers lookups on it. LoadDoorsAttribute asks the
 * attachment service to cache the attachment as a temporary file. loadTempFile then reads that
 * file, inflates it when its object type is BINARY, re-encodes the text, deletes the file and
 * hands the string to LoadXMLDocument from the base class. The getData overloads search the loaded
 * document for an object node by type name, or for the OBJ_RC whose rcID matches, and inside it
 * for the DOORS_ATTR whose NAME matches, returning that attribute's child named by returnType.
 * Load failures are gathered in a PTError, while lookup failures become CsApiException with code
 * 4.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.user.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DoorsMgr extends XmlMgrBase {
    private static final Logger LOG = Logger.getLogger(DoorsMgr.class);
	// Tags 
	public static final String TAG_OBJ_RC = "OBJ_RC";
	public static final String TAG_RC_ID = "rcID";
	public static final String TAG_DYNAMIC_ATTRS_ORIG = "DYNAMIC_ATTRS_ORIG";
	public static final String TAG_DYNAMIC_ATTRS_NEW = "DYNAMIC_ATTRS_NEW";
	public static final String TAG_DOORS_ATTR = "DOORS_ATTR";
	public static final String TAG_NAME = "NAME";
	public static final String TAG_TYPE = "TYPE";
	public static final String TAG_RANGE = "RANGE";
	public static final String TAG_MIN = "MIN";
	public static final String TAG_MAX = "MAX";
	public static final String TAG_ITEM = "ITEM";
	public static final String TAG_VALUE = "VALUE";
	public static final String TAG_DEFAULT_AR = "DEFAULT_AR";
	public static final String TAG_USER = "USER";
	public static final String TAG_GROUP = "GROUP";

	public static final String ATTR_VERSION = "VERSION";
	public static final String ATTR_READ = "Read";

	/**
	 * The attachment id must parse as an integer, because a NumberFormatException from
	 * Integer.parseInt is not caught here and reaches the caller. Service failures arrive as
	 * ChangeRuntimeException and are rethrown as CsApiException with code 1000.
	 */
	public void LoadDoorsAttribute(UserInfo ui,String attachmentId,String strCharset) throws CsApiException {
		CachedDownload cd = null;
	    try {
	        cd = ServiceLocator.attachmentService().cacheAttachment(ui, Integer.parseInt(attachmentId), "attachment");
	    } catch (ChangeRuntimeException e) {
	        throw new CsApiException(e.getMessage(), 1000);
	    }
		PTError err = new PTError();
		// Only the file name is passed on and loadTempFile rebuilds the path from
		// PTUtility.getTempDir(), so the read succeeds only if the cached file sits in that
		// directory.
		String temporaryXml = cd.getTempFile().getName();
		String strObjectType = cd.getObjectType();
		loadTempFile(temporaryXml, strObjectType, strCharset, err);
		// loadTempFile reports its problems through err instead of throwing, so this check is
		// where a load failure turns into a CsApiException with code 1000.
		if(err.isFatalError())
			throw new CsApiException(err.getMessage(), 1000);
	}

	// return String to be used to create "value" node in client result
	public String GetNodeData(Node node) {
		return GetAttributeNodeValue(node);
	}

	// returns Node containing the requested type by name
	public Node getData(String attributeName, String returnType, String typeName) throws CsApiException
	{
		// Every Exception in this try is caught by the handler below and rethrown with code 4.
		// That includes the code 1000 exception for an unknown type name, so callers see code 4
		// for both.
		try {
			Node node = GetFirstObjectNodeByName(getDocument().getFirstChild(), typeName, "");
			if (node == null) {
			    LOG.error(typeName + " is invalid.");
				throw new CsApiException (typeName + " is invalid.", 1000);
			}
			return getNodeWithinDoorsAttribute(attributeName, returnType, node);
		} catch (Exception e) {
			LOG.error("Failed to access DOORS data.", e);
			throw new CsApiException ("DoorsMgr: getData: Failed to access DOORS data.",
								4);
		}
	}
	
	// returns Node containing the requested type by name for the specified R_ID
	public Node getData(String attributeName, String returnType, String typeName, String r_id) throws CsApiException
	{
		try {
			Node node = GetFirstObjectNodeByName(getDocument().getFirstChild(), TAG_OBJ_RC, "");
			if (node == null) {
			    LOG.error ("DOORS XML is invalid: missing " + TAG_OBJ_RC + ".");
				throw new CsApiException ("DOORS XML is invalid: missing " + TAG_OBJ_RC + ".",
								1000);
			}
			// OBJ_RC nodes are walked as siblings through GetNextObjectNodeByName, and nodes
			// without children are skipped because they cannot hold an rcID.
			while( node != null ) {
				if( !node.hasChildNodes() ) {
					node = GetNextObjectNodeByName(node, TAG_OBJ_RC);
					continue;
				}
				// Find the rcID sub-node (r_id) to see if we have match
				Node subNode = GetFirstAttributeNodeByName(node.getFirstChild(), TAG_RC_ID, "");
				// The first OBJ_RC whose rcID equals r_id wins, and later ones with the same rcID
				// are never examined. If none matches, the loop ends and null is returned.
				if( r_id.equals(GetAttributeNodeValue(subNode)) ) {
					return getNodeWithinDoorsAttribute(attributeName, returnType, GetFirstObjectNodeByName(node.getFirstChild(), typeName, ""));
				}
				// Look for next OBJ_RC for r_id
				node = GetNextObjectNodeByName(node, TAG_OBJ_RC);
			}
			return null;
		} catch (Exception e) {
			LOG.error("Failed to access DOORS data.", e);
			throw new CsApiException ("DoorsMgr: getData: Failed to access DOORS data",
			                    	4);
		}
	}

	/**
	 * Returns the returnType child of the first DOORS_ATTR whose NAME equals attributeName, or
	 * null when none match. An empty DOORS_ATTR aborts the whole search instead of being skipped,
	 * and every exception is rethrown with code 4.
	 */
	private Node getNodeWithinDoorsAttribute(String attributeName, String returnType, Node doorsNode) throws CsApiException {
		try {
			Node doorsAttrNode = GetFirstObjectNodeByName(doorsNode.getFirstChild(), TAG_DOORS_ATTR, "");
			// Look through the DOORS_ATTRs for attribute requested
			while (doorsAttrNode != null) {
				if (!doorsAttrNode.hasChildNodes()) {
				    LOG.error (TAG_DOORS_ATTR + " is invalid");
					throw new CsApiException (TAG_DOORS_ATTR + " is invalid",
									1000);
				}
				// Check to see if the NAME attribute matches the one passed in
				if (GetAttributeNodeValue(GetFirstAttributeNodeByName(doorsAttrNode.getFirstChild(), TAG_NAME, "")).equals(attributeName)) {
					// Found the correct node - return value of requested NODE
					return GetFirstAttributeNodeByName(doorsAttrNode.getFirstChild(), returnType, "");
				}
				doorsAttrNode = GetNextObjectNodeByName(doorsAttrNode, TAG_DOORS_ATTR);
			}
			return null;
		} catch (Exception e) {
			LOG.error("Failed to access DOORS data.", e);
			throw new CsApiException ("DoorsMgr: getData: Failed to access DOORS data",
			                    	4);
		}
	}
	
	/**
	 * Produces zlib-format data at Deflater's default level, turning the string into bytes with
	 * the platform default charset. The loop drains output in 1024-byte chunks until finished() is
	 * true, and end() frees the native memory. Exceptions are logged and rethrown unchanged.
	 */
	public byte[] compress(String in) throws IOException, Exception {
		try {
			byte[] input = in.getBytes();
			Deflater deflater = new Deflater();
			deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
			deflater.setInput(input);
			deflater.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Compress bytes into OutputStream
			// deflate(byte[] buffer) just uses deflate(byte[] buffer, 0,
			// buffer.length)
			byte[] buffer = new byte[1024];
			while (!deflater.finished()) {
				int byteCount = deflater.deflate(buffer);
				baos.write(buffer, 0, byteCount);
			}
			baos.close();
			deflater.end();
			return baos.toByteArray();
		} catch (IOException e) {
		    LOG.error ("IO Exception.", e);
			throw(e);
		} 
		catch (Exception e) {
		    LOG.error ("Fatal Exception.", e);
			throw(e);
		}
	}
	

	/**
	 * Reverses compress: it inflates the data, decodes the bytes with encoding and then passes the
	 * text through the system string charset.
	 */
	public String decompress(byte[] input, String encoding)
	throws DataFormatException, IOException, Exception 
	{
		try {
			Inflater inflater = new Inflater();
			try {
			inflater.setInput(input);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (!inflater.finished()) {
				int byteCount = inflater.inflate(buffer);
				// Without this check a truncated stream, or one that needs a preset dictionary,
				// makes inflate return 0 on every pass and the loop would never end. With it, such
				// input fails with a DataFormatException.
				if (byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("Incomplete compressed data");
				baos.write(buffer, 0, byteCount);
			}
			baos.close();
			inflater.end();
			String result = new String(baos.toByteArray(),encoding);
			// The text is encoded with the charset from getSystemData and decoded with the
			// platform default charset. Characters the first charset cannot represent are replaced
			// during getBytes.
			return new String(result.getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
			} finally {
				inflater.end();
			}
		} catch (DataFormatException e) {
		    LOG.error ("Data format exception.", e);
			throw (e);
		} catch (IOException e) {
		    LOG.error ("IO exception.", e);
			throw(e);
		}
		catch (Exception e) {
		    LOG.error ("Fatal exception.", e);
			throw(e);
		}
	}
	
	/**
	 * Ordinary failures do not throw; they set a general error on err for the caller to check. The
	 * file is deleted after a successful read and decode but before the XML is loaded, so a failed
	 * load cannot be retried from the same file.
	 */
	private void loadTempFile(String tempXml, String strType, String encoding, PTError err){
		
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		String finalResult = null;
		File f = null;
		
		String dirPath = PTUtility.getTempDir();
		try{
			// dirPath and tempXml are joined without a separator, so the value from getTempDir
			// must already end with one for the path to point into that directory.
			f = new File(dirPath + tempXml);
			if(!f.exists() || !f.canRead()) {
				err.setGeneralError("Failed to read DOORS attribute data");
				LOG.error ("Failed to read DOORS attribute data");
			} else {
				try {
					bis = new BufferedInputStream(new FileInputStream (dirPath + tempXml), 1024);
					baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int i;
					// Reads until read returns 0 or -1, so the whole file is held in memory before
					// it is decoded.
					while ( (i = bis.read(buf) ) > 0 )
						baos.write(buf, 0, i);
					baos.close();
					// Only the exact type string "BINARY" is treated as deflated data. Any other
					// type is read as plain text in the given encoding.
					if(strType.equals("BINARY"))
						finalResult = this.decompress(baos.toByteArray(), encoding);
					else{
						String result = new String(baos.toByteArray(),encoding);
						finalResult = new String(result.getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
					}
					bis.close();
					bis = null;
					baos = null;
					// A failed delete is only logged, and loading goes on.
					if (!f.delete())
					    LOG.error ("Failed to delete file: " + tempXml);
	
					// The decoded XML is written at info level, but only when debug logging is
					// enabled.
					if (LOG.isDebugEnabled())
					    LOG.info ("Uncompressed data: " + finalResult);
					// Load into xmlMgr
					LoadXMLDocument(finalResult, err);
				} catch (Exception e) {
					// Failures while reading, inflating, decoding or loading all end here. The
					// stream is closed quietly and err gets a generic message, so only the log
					// entry keeps the real cause.
					IoUtils.closeQuietly(bis);
					err.setGeneralError("DOORS attribute file not accessible");
					LOG.error ("File Exception.", e);
				}
			}
		} catch (NullPointerException e) {
			LOG.error ("DOORS attribute file not found Exception: " + e.getMessage());
			err.setGeneralError("DOORS attribute file not Found");
		} catch (SecurityException e) {
			LOG.error ("DOORS attribute file access exception: " + e.getMessage());
			err.setGeneralError("DOORS attribute file not accessible");
		}
	}
};
