/*
 * Loads and stores a user's list of recently viewed databases, kept as XML in the scLastViewed
 * attribute of that user's preferences entry. getLdapLastViewed reads the attribute and parses it
 * with a StAX reader into LastViewed objects, each a path plus crs and tasks CV lists. toXml
 * writes the same layout the parser reads, and setLdapLastViewed stores a given XML string, first
 * creating the user's entry when the search finds none. Entries are found by a cn filter built
 * from the escaped user name with Ext appended.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapLastViewedMgr.java,2:java:W#1 %")
public class LdapLastViewedMgr {

	private static final Logger LOG = Logger.getLogger(LdapLastViewedMgr.class);
	
	private static final String PREFERENCES_BASE_DN = "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	
	
	/**
	 * Returns null when the attribute is missing or parsing fails, and an empty list when the XML
	 * holds no database elements. The directory lookup sits outside the try, so its exceptions
	 * reach the caller.
	 */
	public static List<LastViewed> getLdapLastViewed(String synUsername) throws DuplicateUserException, NamingException, TdsChangeException {
		
		List<LastViewed> result = null;
		
		String preferencesBaseDn = PREFERENCES_BASE_DN;
		String userFilter = getSynergyPersonExtFilter(synUsername);
		String[] attributesToReturn = new String[] {"scLastViewed"};
		Map<String, Object> values = TDSService.getObjectAttribtes(userFilter, preferencesBaseDn, attributesToReturn);

		try {
			
			String xml = null;
			if (values.containsKey("scLastViewed")) {
				Object obj = values.get("scLastViewed");
				// A value that is not a String throws ClassCastException here, which the catch
				// below logs, giving null.
				xml = (String)obj;
			}
			
			if (xml != null) {
				
				result = parseLastViewedXml(xml);
			}
		}
		catch (Exception ex) {
			LOG.error("Failed to parse users last viewed xml.", ex);
		}
		
		return result;
	}
	
	
	/**
	 * Returns true only when the attribute write reports success; any exception is logged and
	 * yields false.
	 */
	public static boolean setLdapLastViewed(String synUsername, String xml) {
	
        String userFilter = getSynergyPersonExtFilter(synUsername);
        
        boolean result = false;
        
        try {
            
            boolean exists = TDSService.doesObjectExist(userFilter, PREFERENCES_BASE_DN);
            if (!exists) {
                
                // The per-user entry is created first, so the attribute write that follows has an
                // object to update.
                TDSService.createSynergyPersonExtEntry(synUsername);
            }
            
    		Hashtable<String, String> h = new Hashtable<String, String>();
    		h.put("scLastViewed", xml);
        	
        	result = TDSService.setObjectAttribtes(userFilter, PREFERENCES_BASE_DN, h);
        	if (!result) {
        		LOG.info("Failed to update LDAP with users last viewed for user: "+synUsername);
        	}
        }
        catch (Exception ex) {
        	LOG.error("Failed to save last viewed in LDAP.", ex);
        }

		return result;
	}
	
	
	/**
	 * Writes a lastViewed root holding one database element per entry, each with path, crs and
	 * tasks children; the last two hold cvid elements, and an empty list yields only the root. The
	 * declared encoding is the system charset, the same one parseLastViewedXml encodes with.
	 */
	public static String toXml(List<LastViewed> result) throws XMLStreamException {

		String encoding = PTUtility.getSystemData().GetJavaStringCharSet();
		final String version = "1.0";
		
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter w = factory.createXMLStreamWriter(stringWriter);
		
		try {
			w.writeStartDocument(encoding, version);
			
			w.writeStartElement("lastViewed");
			
			for (int i = 0; i < result.size(); i++) {
				
				w.writeStartElement("database");
				
				LastViewed lv = result.get(i);
								
				w.writeStartElement("path");
				w.writeCharacters(lv.getDatabasePath());
				w.writeEndElement();
				
				w.writeStartElement("crs");
				
				CV [] cvids = lv.getCrCvids();
				for (int j = 0; j < cvids.length; j++) {
					w.writeStartElement("cvid");
					// Each CV is written as its decimal id, which parseList reads back with
					// Integer.parseInt.
					w.writeCharacters(String.valueOf(cvids[j].getCvid()));
					w.writeEndElement();
				}
				
				w.writeEndElement();
				
				w.writeStartElement("tasks");
				
				cvids = lv.getTaskCvids();
				for (int j = 0; j < cvids.length; j++) {
					w.writeStartElement("cvid");
					w.writeCharacters(String.valueOf(cvids[j].getCvid()));
					w.writeEndElement();
				}
				
				w.writeEndElement();

				w.writeEndElement();
			}
			
			w.writeEndElement();
			
			w.writeEndDocument();
			w.flush();
			
			return stringWriter.toString();
		}
		finally {
			if (w != null) {
				w.close();
			}
		}
	}
	
	
	private static List<LastViewed> parseLastViewedXml(String xml) throws XMLStreamException, UnsupportedEncodingException {

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Coalescing makes each element's text arrive as one characters event; parseDatabase and
		// parseList read a single event per element, so split text would be cut short.
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		// The stored XML never uses a DTD; refuse DTDs and external entities.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		StringBuilder x = new StringBuilder(xml);
		ByteArrayInputStream in = new ByteArrayInputStream(x.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
		
		XMLStreamReader r = factory.createXMLStreamReader(in);
		List<LastViewed> result = new ArrayList<LastViewed>();
		// On a database start tag the reader steps inside, and parseDatabase consumes events up to
		// that database end tag; the next call below then moves past it.
		while (r.hasNext()) {
			
			if (r.isStartElement() && r.getLocalName().equals("database")) {
				r.next();
				parseDatabase(r, result);
			}
			
			r.next();
		}
	
		try {
			in.close();
		}
		catch (Exception ex) {
		}
		
		r.close();
		
		return result;
	}
	
	
	private static void parseDatabase(XMLStreamReader r, List<LastViewed> result) throws XMLStreamException {

		// Defaults apply when a child is missing: path stays empty and either list stays empty.
		// One LastViewed is added per call, even if the stream ends before the database end tag.
		String path = "";
		List<CV> crCvids = new ArrayList<CV>();
		List<CV> taskCvids = new ArrayList<CV>();
		
		while (r.hasNext()) {
			
			if (r.isStartElement()) {
				String name = r.getLocalName();

				if (name.equals("path")) {
					r.next();
					// For an empty path element the next event is its end tag, not characters, so
					// path keeps its default.
					if (r.isCharacters()) {
						path = r.getText();
					}
				}
				else if (name.equals("crs")) {
					r.next();
					crCvids = parseList(r);					
				}
				else if (name.equals("tasks")) {
					r.next();
					taskCvids = parseList(r);	
				}
			}
			else if (r.isEndElement()) {
				if (r.getLocalName().equals("database")) {
					break;
				}
			}
			
			r.next();
		}
		
		LastViewed lv = new LastViewed(path, crCvids, taskCvids);
		result.add(lv);
	}
	
	
	/**
	 * Called with the reader just inside crs or tasks; stops at the first crs or tasks end tag. A
	 * non-numeric cvid throws NumberFormatException, which reaches the catch in getLdapLastViewed
	 * and makes the whole result null.
	 */
	private static List<CV> parseList(XMLStreamReader r) throws XMLStreamException {
		List<CV> result = new ArrayList<CV>();

		while (r.hasNext()) {
			
			if (r.isStartElement()) {

				if (r.getLocalName().equals("cvid")) {
						
					r.next();
					if (r.isCharacters()) {
						String v = r.getText();
						CV cv = new CV(Integer.parseInt(v));
						result.add(cv);
					}	
				}
			}
			else if (r.isEndElement()) {
				String end = r.getLocalName();
				if (end.equals("crs") || end.equals("tasks")) {
					break;
				}
			}
			
			r.next();
		}
		
		return result;
	}
	
	
	private static String getSynergyPersonExtFilter(String synuser) {
		// Example: user a(b gives the filter (cn=a\28bExt).
		return "(cn=" + escapeFilterValue(synuser) + "Ext)";
	}
	
	
	// Escapes characters that have a special meaning in LDAP search filters.
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each filter metacharacter becomes a backslash and two hex digits of its code, so *
			// becomes \2a; other characters are copied.
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
