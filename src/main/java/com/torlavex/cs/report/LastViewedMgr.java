/*
 * Keeps a user's recently viewed CR and task ids per database. They are loaded from an XML
 * attribute on the user's preferences entry in the directory and written back there as XML. The
 * constructor resolves the user from a session token and loads the stored lists at once; callers
 * then read or add ids and call save to persist them. CR ids are keyed by the user's database,
 * tasks are read by the context database and added under a database the caller passes in. Each
 * LastViewed in lastViewedList pairs one database path with its two lists.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public class LastViewedMgr {

	/* XML Structure
	 * 
	 * <lastViewed>
	 * 		<database>
	 * 			<path>/<file_path></path>
	 * 			<crs>
	 * 				<cvid>123</cvid>
	 * 				<cvid>124</cvid>
	 * 				...
	 * 			</crs>
	 * 			<tasks>
	 * 				<cvid>123</cvid>
	 * 				<cvid>124</cvid>
	 * 				...
	 * 			</tasks>
	 * 		</database>
	 * 		<database>
	 * 			...
	 * 		</database>
	 * 		...
	 * </lastViewed>
	 * 
	 */
	
	private static final Logger	LOG	= Logger.getLogger(LastViewedMgr.class);

	/**
	 * Stays null when the token cannot be resolved. Loading then fails inside getLdapLastViewed's
	 * catch and leaves the list empty.
	 */
	private UserInfo userInfo;
	/**
	 * The add methods reuse the first entry whose path matches and append only when none matches.
	 * Parsing appends one entry per database element without checking for duplicates.
	 */
	private List<LastViewed> lastViewedList;
	
	public LastViewedMgr(String token) {
		lastViewedList = new ArrayList<LastViewed>();
		try {
			CcmApi api = new CcmApi();
			this.userInfo = api.GetActiveUserInfo(token);
	    }
	    catch ( CcmApiException e ) {
	    	LOG.info("Created LastViewedMgr with an invalid token.");
	    }
		getLdapLastViewed();
	}
	
	/**
	 * Returns the stored CR ids for the user's current database, newest first as kept by
	 * LastViewed, or null when nothing is stored for that database.
	 */
	public CV[] getCrCvidList() {
		for (int i=0; i < lastViewedList.size(); i++) {
			LastViewed lastViewed = lastViewedList.get(i);
			if (lastViewed.getDatabasePath().equals(userInfo.getDatabase())) {
				return lastViewed.getCrCvids();
			}
		}
		return null;
	}
	
	/**
	 * Matched against the context database, not the user's database, mirroring
	 * addLastViewedTaskCvid.
	 */
	public CV[] getTaskCvidList() {
		for (int i=0; i < lastViewedList.size(); i++) {
			LastViewed lastViewed = lastViewedList.get(i);
			if (lastViewed.getDatabasePath().equals(userInfo.getContextDatabase())) {
				return lastViewed.getTaskCvids();
			}
		}
		return null;
	}
	
	/**
	 * Example: viewing CR 5 when the list is [7, 5, 3] gives [5, 7, 3]. When the database has no
	 * entry yet, a new one holding just 5 is appended. Changes stay in memory until save.
	 */
	public void addLastViewedCRCvid(int cvid) {
		LastViewed lastViewed = null;
		for (int i=0; i < lastViewedList.size(); i++) {
			LastViewed temp = lastViewedList.get(i);
			if (temp.getDatabasePath().equals(userInfo.getDatabase())) {
				lastViewed = temp;
				break;
			}
		}
		if (lastViewed == null) {
			lastViewed = new LastViewed(userInfo.getDatabase(), cvid, LastViewed.CR);
			lastViewedList.add(lastViewed);
		} else {
			lastViewed.addCrCvid(cvid);
		}
	}
	
	/**
	 * Tasks are filed under the path passed here, so getTaskCvidList only sees them if it equals
	 * getContextDatabase. A newly created entry has an empty CR list.
	 */
	public void addLastViewedTaskCvid(int cvid, String contextDatabase) {
		LastViewed lastViewed = null;
		for (int i=0; i < lastViewedList.size(); i++) {
			LastViewed temp = lastViewedList.get(i);
			if (temp.getDatabasePath().equals(contextDatabase)) {
				lastViewed = temp;
				break;
			}
		}
		if (lastViewed == null) {
			lastViewed = new LastViewed(contextDatabase, cvid, LastViewed.TASK);
			lastViewedList.add(lastViewed);
		} else {
			lastViewed.addTaskCvid(cvid);
		}
	}
	
	/**
	 * Returns false when serialising fails or the directory update fails; in both cases the
	 * in-memory lists are kept.
	 */
	public boolean save() {
		try {
			String xml = toXml();
			return setLdapLastViewed(xml);
		} catch (XMLStreamException ex) {
			LOG.error("Unable to save last viewed XML to LDAP.",ex);
		}
		return false;
	}
	
	private String toXml() throws XMLStreamException {
		XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
		StringWriter strWriter = new StringWriter();
		XMLStreamWriter writer = outFactory.createXMLStreamWriter(strWriter);
		try {
			// The declared encoding is the system charset. parseLastViewedXml turns the string
			// back into bytes with that same charset, so the two must stay matched.
			writer.writeStartDocument(PTUtility.getSystemData().GetJavaStringCharSet(), "1.0");
		
			//root node
			writer.writeStartElement("lastViewed");
			
			//database
			for (int i=0; i < this.lastViewedList.size(); i++) {
				writer.writeStartElement("database");
				LastViewed lastViewed = lastViewedList.get(i);
				
				//path
				writer.writeStartElement("path");
				writer.writeCharacters(lastViewed.getDatabasePath());
				writer.writeEndElement();
				
				//crs
				writer.writeStartElement("crs");
				CV[] cvids = lastViewed.getCrCvids();
				for (int j=0; j < cvids.length; j++) {
					writer.writeStartElement("cvid");
					writer.writeCharacters(String.valueOf(cvids[j].getCvid()));
					writer.writeEndElement();
				}
				writer.writeEndElement();
				
				//tasks
				writer.writeStartElement("tasks");
				cvids = lastViewed.getTaskCvids();
				for (int j=0; j < cvids.length; j++) {
					writer.writeStartElement("cvid");
					writer.writeCharacters(String.valueOf(cvids[j].getCvid()));
					writer.writeEndElement();
				}
				writer.writeEndElement();
				
				writer.writeEndElement();
			}
			
			writer.writeEndElement();
			
			writer.writeEndDocument();
			writer.flush();
			
			return strWriter.toString();
		
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * Reads scLastViewed from the user's Ext entry under the preferences branch. A missing
	 * attribute leaves the list empty, and any failure is logged rather than thrown, so
	 * construction still completes.
	 */
	private void getLdapLastViewed() {
		try {
			String[] attributes = new String[1];
			attributes[0] = "scLastViewed";
			
			Map map = TDSService.getObjectAttribtes(getSynergyPersonExtFilter(),
					"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", attributes);
			
			String prefXml = null;
			if (map.containsKey(attributes[0])) {
				prefXml = (String)map.get(attributes[0]);
			}

			if (prefXml != null) {
				parseLastViewedXml(prefXml);
			}
			
		} catch (Exception ex) {
			LOG.error("Failed to parse users last viewed xml.",ex);
		}
	}
	
	/**
	 * For a user named x the filter is (cn=xExt); save and load use the same filter.
	 */
	private String getSynergyPersonExtFilter() {
		return "(cn=" + userInfo.getUser() + "Ext)";
	}
	
	private boolean setLdapLastViewed(String xmlStr) {
		
		boolean successful = true;
		String filter = getSynergyPersonExtFilter();
		try {
			// Creates the entry on first save, so that setObjectAttribtes has an entry to update.
			if (!TDSService.doesObjectExist(filter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com")) {
				TDSService.createSynergyPersonExtEntry(userInfo.getUser());
			}
	
			Hashtable atts = new Hashtable();
			atts.put("scLastViewed", xmlStr);
			
			successful = TDSService.setObjectAttribtes(filter, 
					"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", atts);
			
			if (!successful) {
				LOG.info("Failed to update LDAP with users last viewed for user: " + userInfo.getUser());
			}
			
		} catch (Exception ex) {
			successful = false;
			LOG.error("Failed to save last viewed in LDAP.",ex);
		} 
		
		return successful;
	}
	
	/**
	 * Coalescing makes each text node arrive as a single characters event, so a path or cvid is
	 * read whole. DTD and external entity support are turned off. At each database start tag the
	 * reader is advanced and parseDatabase consumes input up to the matching end tag.
	 */
	private void parseLastViewedXml(String xmlStr) throws XMLStreamException, UnsupportedEncodingException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		
		StringBuilder buf = new StringBuilder(xmlStr);
		ByteArrayInputStream in = new ByteArrayInputStream(
				buf.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		while(reader.hasNext()) {
			if (reader.isStartElement()) {
				if (reader.getLocalName().equals("database")) {
					reader.next();
					parseDatabase(reader);
				}
			}
			reader.next();
		}
		
		try {
			in.close();
		} catch(Exception ex) {}
		reader.close();
	}
	
	/**
	 * Reads path, crs and tasks in any order until the closing database tag. A missing part
	 * defaults to an empty path or an empty list. The LastViewed constructor keeps only the first
	 * 10 ids of each list.
	 */
	private void parseDatabase(XMLStreamReader reader) throws XMLStreamException {
		String path = "";
		List<CV> crs = new ArrayList<CV>();
		List<CV> tasks = new ArrayList<CV>();
		while (reader.hasNext()) {
			if (reader.isStartElement()) {
				String tagName = reader.getLocalName();
				if (tagName.equals("path")) {
					reader.next();
					if (reader.isCharacters()) {
						path = reader.getText();
					}
				} else if (tagName.equals("crs")) {
					reader.next();
					crs = parseList(reader);
				} else if (tagName.equals("tasks")) {
					reader.next();
					tasks = parseList(reader);
				}
			} else if (reader.isEndElement()) {
				String elName = reader.getLocalName();
				if (elName.equals("database")) {
					break;
				}
			}
			reader.next();
		}
		LastViewed last = new LastViewed(path, crs, tasks);
		lastViewedList.add(last);
	}
	
	/**
	 * Collects cvid text as integers until a closing crs or tasks tag. A non-numeric cvid throws
	 * NumberFormatException, which getLdapLastViewed catches; databases parsed before it stay in
	 * the list.
	 */
	private List<CV> parseList(XMLStreamReader reader) throws XMLStreamException {
		List<CV> cvids = new ArrayList<CV>();
		while (reader.hasNext()) {
			if (reader.isStartElement()) {
				String localName = reader.getLocalName();
				if (localName.equals("cvid")) {
					reader.next();
					if (reader.isCharacters()) {
						String cvid = reader.getText();
						cvids.add(new CV(Integer.parseInt(cvid)));
					}
				}
			} else if (reader.isEndElement()) {
				String elementName = reader.getLocalName();
				if (elementName.equals("crs") || elementName.equals("tasks")) {
					break;
				}
			}
			reader.next();
		}
		
		return cvids;
	}
	
}
