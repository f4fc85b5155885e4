package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The parent container that holds all the user and group
 * browsable query assignments.
 */
public class BrowsableQueryAssignments {

	/**
	 * These element names are shared by toXml and parseXml. Renaming one stops XML already stored
	 * in LDAP from being read back.
	 */
	private static String BROWSABLE_QUERY_ASSIGNMENTS = "browsableQueryAssignments";
	private static String USERS = "users";
	private static String USER = "user";
	private static String NAME = "name";
	private static String GROUPS = "groups";
	private static String GROUP = "group";
        private static String BROWSE_QUERY = "browseQuery";
        
        
	/**
	 * user assignments.
	 */
	private List<BrowsableQueriesAssignment> userAssignments = new ArrayList<BrowsableQueriesAssignment>();
	
	/**
	 * groups assignments.
	 */
	private List<BrowsableQueriesAssignment> groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
	
	/**
	 * time stamp for when the assignments were last set.
	 */
	private long timeStamp = Long.MIN_VALUE;

	
	
	/**
	 * Default Constructor.
	 */
	public BrowsableQueryAssignments() {
		
	}

	
	
	/**
	 * Main Constructor.
	 * 
	 * @param userAssignments
	 *            - list of users.
	 * @param groupAssignments
	 *            - list of Groups.
	 * @param timeStamp
	 */
	public BrowsableQueryAssignments(List<BrowsableQueriesAssignment> userAssignments, List<BrowsableQueriesAssignment> groupAssignments,
			long timeStamp) {
		// The lists are new, but their elements are the caller's objects; the copy constructor
		// copies the elements too.
		this.userAssignments = new ArrayList<BrowsableQueriesAssignment>(userAssignments);
		this.groupAssignments = new ArrayList<BrowsableQueriesAssignment>(groupAssignments);
		this.timeStamp = timeStamp;
	}

	
	
	/**
	 * Copy Constructor.
	 * 
	 * It is important the component objects not be referenced so if one copy is
	 * changed another does not also change.
	 * 
	 * @param BrowsableQueryAssignments
	 *            - the object to make a copy.
	 */
	public BrowsableQueryAssignments(BrowsableQueryAssignments BrowsableQueryAssignments) {
		this.timeStamp = BrowsableQueryAssignments.getTimeStamp();
		List<BrowsableQueriesAssignment> tmp = BrowsableQueryAssignments.getUserAssignments();
		for (int i = 0; i < tmp.size(); i++) {
			this.userAssignments.add(new BrowsableQueriesAssignment(tmp.get(i)));
		}
		tmp = BrowsableQueryAssignments.getGroupAssignments();
		for (int i = 0; i < tmp.size(); i++) {
			this.groupAssignments.add(new BrowsableQueriesAssignment(tmp.get(i)));
		}
	}

        
        /**
         * This constructor builds a BrowsableQueryAssignments object
         * from a parsed JSON object.
         * 
         * The JSON is of the format:
         * 
         * {"groups":[
         *           {"name":"everyone",
         *            "browsableQueries":["release:1.1/1","release:2.1/1","release:3.1/1"]
         *           },
         *           {"name":"Manager",
         *            "browsableQueries":["release:7.1/1","release:8.1/1","release:9.1/1"]
         *            }
         *          ],           
         * 
         *  "users":[
         *           {"name":"Guest",
         *           "browsableQueries":["release:10.1/1","release:11.1/1"],
         *           "groups":["public"]
         *           },
         *           {"name":"Developer",
         *           "browsableQueries":["release:1.3/1"],
         *           "groups":["builders"]
         *           }
         *          ]
         * }
         * 
         * @param queryAssignments parsed JSON object
         */
	public BrowsableQueryAssignments(JSONObject queryAssignments){
            String name;
            List<String> browsableQueries;
            String browsableQuery;
            
            // Both "users" and "groups" must be present, and each entry needs a "browsableQueries"
            // array; a missing one throws NullPointerException. Non-string query values throw
            // ClassCastException. A user's "groups" array is ignored, and the timestamp stays
            // Long.MIN_VALUE.
            JSONArray users = (JSONArray) queryAssignments.get(USERS);
            JSONArray groups = (JSONArray) queryAssignments.get(GROUPS);
            
            for(Iterator it = users.iterator(); it.hasNext();){
                JSONObject user = (JSONObject) it.next();
                JSONArray userQueries = (JSONArray) user.get("browsableQueries");
                
                browsableQueries = new ArrayList();
                for(Iterator it2 = userQueries.iterator(); it2.hasNext();){
                    browsableQuery = (String) it2.next();
                    browsableQueries.add(browsableQuery);
                }
                name = (String) user.get(NAME);
                this.userAssignments.add(new BrowsableQueriesAssignment(name, browsableQueries));
            }
            
            for(Iterator it = groups.iterator(); it.hasNext();){
                JSONObject group = (JSONObject) it.next();
                JSONArray groupQueries = (JSONArray) group.get("browsableQueries");
                
                browsableQueries = new ArrayList();
                for(Iterator it2 = groupQueries.iterator(); it2.hasNext();){
                    browsableQuery = (String) it2.next();
                    browsableQueries.add(browsableQuery);
                }
                name = (String) group.get(NAME);
                this.groupAssignments.add(new BrowsableQueriesAssignment(name,browsableQueries));
            } 
       
        }
	
	/**
	 * Parse Constructor.
	 * 
	 * @param str
	 *            - the XML containing the {@link BrowsableQueryAssignments}.
	 * @param timeStamp
	 * @throws XMLStreamException
	 * @throws UnsupportedEncodingException
	 */
	public BrowsableQueryAssignments(String str, long timeStamp) throws XMLStreamException, UnsupportedEncodingException {
		// A null string leaves both lists empty but still records the timestamp.
		if(str != null){
			parseXml(str);
		}
		
		this.timeStamp = timeStamp;
	}

	
	
	/**
	 * Returns the user assignments.
	 * 
	 * @return the users assigned to this {@link BrowsableQueryAssignments}. A
	 *         copy is returned so the list cannot be changed by the caller.
	 */
	public List<BrowsableQueriesAssignment> getUserAssignments() {
		return new ArrayList<BrowsableQueriesAssignment>(userAssignments);
	}

	
	
	/**
	 * Returns the group assignments.
	 * 
	 * @return the groups assigned to this {@link BrowsableQueryAssignments}. A
	 *         copy is returned so the list cannot be changed by the caller.
	 */
	public List<BrowsableQueriesAssignment> getGroupAssignments() {
		return new ArrayList<BrowsableQueriesAssignment>(groupAssignments);
	}

	
	
	/**
	 * Returns the time stamp for when the assignments were set.
	 * 
	 * @return the time stamp.
	 */
	public long getTimeStamp() {
		return new Long(timeStamp);
	}

	

	/**
	 * Get the xml for this {@link BrowsableQueryAssignments}.
	 * 
	 * @return xml for this {@link BrowsableQueryAssignments}.
	 * @throws XMLStreamException
	 *             - Thrown if a marshaling issue.
	 */
	public String toXml() throws XMLStreamException {
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xmlStreamWriter = outputFactory.createXMLStreamWriter(stringWriter);
		try {
			// The declared encoding is the charset parseXml uses to turn the string into bytes, so
			// the declaration and the bytes agree when read back. The layout is
			// browsableQueryAssignments > users > user > name, then browseQuery > name for each
			// query; groups > group follows the same pattern.
			xmlStreamWriter.writeStartDocument(PTUtility.getSystemData().GetJavaStringCharSet(), "1.0");
			xmlStreamWriter.writeStartElement(BROWSABLE_QUERY_ASSIGNMENTS);
			xmlStreamWriter.writeStartElement(USERS);
			for (BrowsableQueriesAssignment uA : this.userAssignments) {
                            xmlStreamWriter.writeStartElement(USER);
                            xmlStreamWriter.writeStartElement(NAME);
                            xmlStreamWriter.writeCharacters(uA.getName());
                            xmlStreamWriter.writeEndElement();
                            for (String bQ : uA.getBrowsableQueries()) {
                                xmlStreamWriter.writeStartElement(BROWSE_QUERY);
                                xmlStreamWriter.writeStartElement(NAME);
                                xmlStreamWriter.writeCharacters(bQ);
                                xmlStreamWriter.writeEndElement();	
                                xmlStreamWriter.writeEndElement();
                            }
                            xmlStreamWriter.writeEndElement();
			}
			xmlStreamWriter.writeEndElement();
			xmlStreamWriter.writeStartElement(GROUPS);
			for (BrowsableQueriesAssignment gA : this.groupAssignments) {
                            xmlStreamWriter.writeStartElement(GROUP);
                            xmlStreamWriter.writeStartElement(NAME);
                            xmlStreamWriter.writeCharacters(gA.getName());
                            xmlStreamWriter.writeEndElement();
                            for (String bQ : gA.getBrowsableQueries()) {
                                xmlStreamWriter.writeStartElement(BROWSE_QUERY);
                                xmlStreamWriter.writeStartElement(NAME);
                                xmlStreamWriter.writeCharacters(bQ);
                                xmlStreamWriter.writeEndElement();
                                xmlStreamWriter.writeEndElement();
                            }		
                            xmlStreamWriter.writeEndElement();
			}
			xmlStreamWriter.writeEndElement();
			xmlStreamWriter.writeEndElement();
			xmlStreamWriter.writeEndDocument();
			// The buffered output is flushed before the string is taken; the writer is closed only
			// after that.
			xmlStreamWriter.flush();

			return stringWriter.toString();
		} finally {
			if (xmlStreamWriter != null) {
				xmlStreamWriter.close();
			}
		}
	}

	
        
	/**
	 * Load the {@link BrowsableQueryAssignments} from XML.
	 * 
	 * @param xml
	 *            -the XML containing the {@link BrowsableQueryAssignments}.
	 * @throws XMLStreamException
	 *             - Thrown if a marshaling issue.
	 * @throws UnsupportedEncodingException
	 */
	private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// to handle multiple characters data events
		xmlif.setProperty("javax.xml.stream.isCoalescing", java.lang.Boolean.TRUE);
		// no DTDs or external entities are needed for this XML
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, java.lang.Boolean.FALSE);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE);

		StringBuilder sb = new StringBuilder(xml);
		// The bytes use the same charset that toXml declares, so the parser reads them as they
		// were written.
		ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
		XMLStreamReader xmlReader = xmlif.createXMLStreamReader(bais);

		// read through the root element tags

		while (xmlReader.hasNext()) {
			if (xmlReader.isStartElement()) {
				String eleName = xmlReader.getLocalName();

				if (eleName.equals(USERS)) {
					xmlReader.next();
					parseUsers(xmlReader);
				} else if (eleName.equals(GROUPS)) {
					xmlReader.next();
					parseGroups(xmlReader);
				}
			}
			xmlReader.next();
		}

		try {
			bais.close();
		} catch (Exception e) {

		}
		xmlReader.close();
	}

	
        
	/**
	 * Parses the user assignments.
	 * 
	 * @param xmlReader
	 *            - the current stream reader.
	 * @throws XMLStreamException
	 *             - Thrown if a marshaling issue.
	 */
	private void parseUsers(XMLStreamReader xmlReader) throws XMLStreamException {
		// A second users section replaces the earlier one rather than adding to it.
		userAssignments = new ArrayList<BrowsableQueriesAssignment>();
		while (xmlReader.hasNext()) {
			// get next start element
			if (xmlReader.isStartElement()) {
				String curElement = xmlReader.getLocalName();
				if (curElement.equals(USER)) {
					xmlReader.next();
					// parseAssignment stops on the user end tag, and the next() below then moves
					// past it.
					userAssignments.add(parseAssignment(xmlReader));
				}
			} else if (xmlReader.isEndElement()) {
				String curElement = xmlReader.getLocalName();
				if (curElement.equals(USERS)) {
					return;
				}
			}
			xmlReader.next();
		}
	}

	
        
	/**
	 * Parses the group assignments.
	 * 
	 * @param xmlReader
	 *            - the current stream reader.
	 * @throws XMLStreamException
	 *             - Thrown if a marshaling issue.
	 */
	private void parseGroups(XMLStreamReader xmlReader) throws XMLStreamException {
		// A second groups section replaces the earlier one rather than adding to it.
		groupAssignments = new ArrayList<BrowsableQueriesAssignment>();
		while (xmlReader.hasNext()) {
			// get next start element
			if (xmlReader.isStartElement()) {
				String curElement = xmlReader.getLocalName();
				if (curElement.equals(GROUP)) {
					xmlReader.next();
					groupAssignments.add(parseAssignment(xmlReader));
				}
			} else if (xmlReader.isEndElement()) {
				String curElement = xmlReader.getLocalName();
				if (curElement.equals(GROUPS)) {
					return;
				}
			}
			xmlReader.next();
		}
	}

	
        
	/**
	 * Parses a users, or group {@link BrowsableQueriesAssignment}.
	 * 
	 * @return the parsed {@link BrowsableQueriesAssignment}.
	 * @throws XMLStreamException
	 *             - Thrown if a marshaling issue.
	 */
	private BrowsableQueriesAssignment parseAssignment(XMLStreamReader xmlReader) throws XMLStreamException {
		// An assignment without name text keeps the empty name. An empty name element inside
		// browseQuery gives no text event, so that query is skipped.
		String name = "";
		List<String> queries = new ArrayList<String>();

		while (xmlReader.hasNext()) {
			if (xmlReader.isStartElement()) {
				String curElement = xmlReader.getLocalName();
				if (curElement.equals(NAME)) {
					xmlReader.next();
					if (xmlReader.isCharacters()) {
						name = xmlReader.getText();
					}
				} else if (curElement.equals(BROWSE_QUERY)) {
					// This branch reads the inner name tag itself. Otherwise the loop would see
					// that start tag and overwrite the assignment's name with the query. It needs
					// the name tag to follow browseQuery directly with no whitespace, as toXml
					// writes it.
					xmlReader.next();
					if (xmlReader.isStartElement()) {
						if (xmlReader.getLocalName().equals(NAME)) {
							xmlReader.next();
							if (xmlReader.isCharacters()) {
								queries.add(xmlReader.getText());
							}
						}
					}
				}
			} else if (xmlReader.isEndElement()) {
				String curElement = xmlReader.getLocalName();
				// Accepting either end tag lets one method parse both user and group entries.
				if (curElement.equals(USER) || curElement.equals(GROUP)) {
					break;
				}
			}
			xmlReader.next();
		}

		return new BrowsableQueriesAssignment(name, queries);
	}

	/**
	 * overrides the toString() method.
	 * 
	 * @return the string representation.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("Browsable Query Assignments" + PTUtility.Line_Separator);
		for (int i = 0; i < userAssignments.size(); i++) {
			BrowsableQueriesAssignment uA = userAssignments.get(i);
			sb.append(uA.getName() + PTUtility.Line_Separator);
			List<String> queriesAssignments = uA.getBrowsableQueries();
			sb.append("Browsable Queries" + PTUtility.Line_Separator);
			for (int i1 = 0; i1 < queriesAssignments.size(); i1++) {
				sb.append("  " + queriesAssignments.get(i1) + PTUtility.Line_Separator);
			}
		}
		for (int i = 0; i < groupAssignments.size(); i++) {
			BrowsableQueriesAssignment gA = groupAssignments.get(i);
			sb.append(gA.getName() + PTUtility.Line_Separator);
			List<String> queriesAssignments = gA.getBrowsableQueries();
			sb.append("Browsable Queries" + PTUtility.Line_Separator);
			for (int i1 = 0; i1 < queriesAssignments.size(); i1++) {
				sb.append("  " + queriesAssignments.get(i1) + PTUtility.Line_Separator);
			}
		}

		return sb.toString();
	}
        
    
}
