/*
 * Holds a list of BrowsableQuery entries, the ConfigFile that stores their definitions, and a
 * timestamp, and converts them to and from a small XML document. toXml writes browsableQueries >
 * queries > query (name, configType, adminDefined), followed by a configFile element holding the
 * ConfigFile's delimited text. The XML constructor reads the same shape back through parseXml,
 * parseQueries and parseQuery, which share one stream reader and each stop at their own end
 * element. Getters hand out new lists and ConfigFile objects rather than the held ones, so callers
 * can edit the results without changing this object.
 */
package com.torlavex.cs.homepage;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class BrowsableQueries {

    private static final String BROWSABLE_QUERIES = "browsableQueries";
    private static final String QUERIES = "queries";
    private static final String QUERY = "query";
    private static final String NAME = "name";
    private static final String CONFIG_TYPE = "configType";
    private static final String CONFIG_FILE = "configFile";
    private static final String ADMIN_DEFINED = "adminDefined";
    
    /**
     * Starts empty so the XML and JSON constructors can append to it.
     */
    private List<BrowsableQuery> browsableQueries = new ArrayList<BrowsableQuery>();
    private ConfigFile configFile;
    /**
     * Long.MIN_VALUE marks no timestamp; the JSON constructor leaves it at that value.
     */
    private long timeStamp = Long.MIN_VALUE;
    
    public BrowsableQueries(List<BrowsableQuery> browsableQueries, ConfigFile configFile, long timeStamp) {
        this.timeStamp = timeStamp;
        
        // The ConfigFile is rebuilt from its delimited text, the same form toXml writes, so this
        // object holds its own instance rather than the caller's.
        this.configFile = new ConfigFile(configFile.getConfigFileType(), configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
        this.browsableQueries = new ArrayList<BrowsableQuery>();
        for (BrowsableQuery browsableQuery : browsableQueries) {
            this.browsableQueries.add(new BrowsableQuery(browsableQuery));
        }
        // Sorted by BrowsableQuery's natural ordering. The XML and JSON constructors do not sort,
        // so their lists keep document order.
        Collections.sort(this.browsableQueries);
    }
    
    /**
     * Copies through the getters, each of which builds new objects, so the copy shares neither the
     * list nor the ConfigFile with the source. Reading the source's ConfigFile sets it to an empty
     * one if it was null.
     */
    public BrowsableQueries (BrowsableQueries browsableQueries) {
        this.timeStamp = browsableQueries.getTimeStamp();
        this.configFile = browsableQueries.getConfigFile();
        this.browsableQueries = browsableQueries.getBrowsableQueries();
    }
    
    /**
     * A null xml leaves an empty list and a null ConfigFile. Parse errors propagate as
     * XMLStreamException, and a non-numeric configType as NumberFormatException.
     */
    public BrowsableQueries(String xml, long timeStamp) throws XMLStreamException, UnsupportedEncodingException {
        if (xml != null) {
            parseXml(xml);
        }
        this.timeStamp = timeStamp;
    }
    
    public BrowsableQueries(JSONArray jsonArray, boolean prefDefinedFlag) {
        for (@SuppressWarnings("unchecked")
        Iterator<JSONObject> it = jsonArray.iterator(); it.hasNext();) {
            JSONObject jsonObject = it.next();
            String name = (String) jsonObject.get(NAME);
            // configType arrives as a string in the JSON; a missing value makes parseInt throw
            // NumberFormatException.
            int configType = Integer.parseInt((String) jsonObject.get(CONFIG_TYPE));
            // Every entry gets prefDefinedFlag as its admin-defined flag, and no ConfigFile is
            // set.
            this.browsableQueries.add(new BrowsableQuery(name, configType, prefDefinedFlag));
        }
    }
    
    public List<BrowsableQuery> getBrowsableQueries() {
        List<BrowsableQuery> clones = new ArrayList<BrowsableQuery>();
        for (BrowsableQuery browsableQuery : browsableQueries) {
            clones.add(new BrowsableQuery(browsableQuery));
        }
        
        Collections.sort(clones);
        return clones;
    }
    
    /**
     * Gets the browsable query corresponding to the name, ignoring case.
     * 
     * @param name The name to search by.
     * @return The single browsable query with this name.
     * @throws UnknownBrowsableQueryException if no browsable query by this name exists.
     */
    public BrowsableQuery getBrowsableQuery(String name) throws UnknownBrowsableQueryException {
        // Returns the held instance, not a copy, for the first name that matches in list order.
        for (BrowsableQuery browsableQuery : browsableQueries) {
            if (browsableQuery.getName().equalsIgnoreCase(name)) {
                return browsableQuery;
            }
        }
        String message = PTUtility.getSystemData().getResourceString("unknownBrowsableQueryX", name);
        throw new UnknownBrowsableQueryException(message);
    }
    
    public ConfigFile getConfigFile() {
        // Lazily replaces a null ConfigFile with an empty one, so callers never get null.
        if (this.configFile == null) {
            this.configFile = new ConfigFile();
        }
        return new ConfigFile(this.configFile.getConfigFileType(), this.configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
    }
    
    public long getTimeStamp() {
        return this.timeStamp;
    }
    
    private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        xmlif.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // no DTDs or external entities are resolved
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        StringBuilder builder = new StringBuilder(xml);
        // Encodes with the charset that toXml declares in its XML header, so XML produced by toXml
        // gives bytes that match the declaration the reader sees.
        ByteArrayInputStream bais =  new ByteArrayInputStream(builder.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
        // the IS_COALESCING property gives a single event for characters 
        XMLStreamReader xmlr = xmlif.createXMLStreamReader(bais);
        while (xmlr.hasNext()) {
            if (xmlr.isStartElement()) {
                String localElementName = xmlr.getLocalName();
                if (localElementName.equals(QUERIES)) {
                    // Steps past the queries start tag. parseQueries returns positioned on the
                    // matching end tag, which the next() below skips.
                    xmlr.next();
                    parseQueries(xmlr);
                } else if (localElementName.equals(CONFIG_FILE)) {
                    xmlr.next();
                    // An empty configFile element yields no characters event, which leaves
                    // configFile null.
                    if (xmlr.isCharacters()) {
                        configFile = new ConfigFile(SystemData.ID_BROWSABLE_QUERIES, xmlr.getText());
                    }
                }
            }
            xmlr.next();
        }
        try {
            bais.close();
        } catch (Exception e) {
            // close failures are ignored
        }
        xmlr.close();
    }
    
    /**
     * Parses all the queries and adds them to this object's list.
     * 
     * @param xmlr The XMLStreamReader  
     * @throws XMLStreamException
     */
    private void parseQueries(XMLStreamReader xmlr) throws XMLStreamException  {
        while (xmlr.hasNext()) {
            if (xmlr.isStartElement()) {
                String localElementName = xmlr.getLocalName();
                // After next(), parseQuery starts inside the query element and returns on its end
                // tag.
                if (localElementName.equals(QUERY)) {
                    xmlr.next();
                    browsableQueries.add(parseQuery(xmlr));
                }  
            } else if (xmlr.isEndElement()) {
                String localElementName = xmlr.getLocalName();
                if (localElementName.equals(QUERIES)) {
                    break;
                }
            }
            xmlr.next();
        }
    }
    
    private BrowsableQuery parseQuery(XMLStreamReader xmlr) throws XMLStreamException {
       
        // Defaults for any child element missing from the query: an empty name, the
        // browsable-queries config type, and not admin-defined.
        String name = "";
        int configType = SystemData.ID_BROWSABLE_QUERIES;
        boolean adminDefined = false;
        
        while (xmlr.hasNext()) {
            if (xmlr.isStartElement()) {
                String localElementName = xmlr.getLocalName();
                if (localElementName.equals(NAME)) {
                    xmlr.next();
                    if (xmlr.isCharacters()) {
                        name = xmlr.getText();
                    }
                } else if (localElementName.equals(CONFIG_TYPE)) {
                    xmlr.next();
                    if (xmlr.isCharacters()) {
                        // Non-numeric text throws NumberFormatException, which is not caught here.
                        configType = Integer.valueOf(xmlr.getText());
                    }
                } else if (localElementName.equals(ADMIN_DEFINED)) {
                    xmlr.next();
                    if (xmlr.isCharacters()) {
                        // Boolean.valueOf treats anything but "true" (in any case) as false.
                        adminDefined = Boolean.valueOf(xmlr.getText());
                    }
                }
            } else if (xmlr.isEndElement()) {
                String localElementname = xmlr.getLocalName();
                if (localElementname.equals(QUERY)) {
                    break;
                }
            }
            xmlr.next();
        }
        return new BrowsableQuery(name, configType, adminDefined);
    }
    
    public String toXml() throws XMLStreamException {
        XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
        StringWriter sw = new StringWriter();
        XMLStreamWriter xmlw = xmlof.createXMLStreamWriter(sw);
        try {
            xmlw.writeStartDocument(PTUtility.getSystemData().GetJavaStringCharSet(), "1.0");
            xmlw.writeStartElement(BROWSABLE_QUERIES);
            xmlw.writeStartElement(QUERIES);
            // Queries are written in list order, with no sorting.
            for (BrowsableQuery browsableQuery : browsableQueries) {
                xmlw.writeStartElement(QUERY);
                    xmlw.writeStartElement(NAME);
                        xmlw.writeCharacters(browsableQuery.getName());
                    xmlw.writeEndElement();
                    xmlw.writeStartElement(CONFIG_TYPE);
                        xmlw.writeCharacters(String.valueOf(browsableQuery.getConfigType()));
                    xmlw.writeEndElement();
                    xmlw.writeStartElement(ADMIN_DEFINED);
                        xmlw.writeCharacters(String.valueOf(browsableQuery.getAdminDefined()));
                    xmlw.writeEndElement();
                xmlw.writeEndElement();
            }
            xmlw.writeEndElement();
            xmlw.writeStartElement(CONFIG_FILE);
            // A null ConfigFile is written as an empty element, which parseXml reads back as a
            // null ConfigFile.
            if (this.configFile == null) {
                xmlw.writeCharacters("");
            } else {
                xmlw.writeCharacters(this.configFile.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
            }
            xmlw.writeEndElement();
            xmlw.writeEndElement();
            xmlw.flush();
            return sw.toString();
        } finally {
            if (xmlw != null) {
                xmlw.close();
            }
        }
    } 
}
