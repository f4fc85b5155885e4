/*
 * Holds the user and group home-page assignment lists plus a timestamp, and converts them to and
 * from JSON and XML. toXml writes a homePageAssignments root with users/user and groups/group
 * sections. Each entry carries name, default and homePage/name children. parseXml reads that same
 * shape back with a StAX pull reader. That reader is shared by parseUsers, parseGroups and
 * parseAssignment, and each of them advances it until its own end tag. Getters return new lists,
 * while the copy constructor also copies each entry.
 */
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

public class HomePageAssignments 
{
    private List<HomePageAssignment> userAssignments = new ArrayList();
    
    private List<HomePageAssignment> groupAssignments = new ArrayList();
    
    /**
     * Long.MIN_VALUE stands for "no timestamp", the same value the manager uses when the LDAP
     * timestamp is missing.
     */
    private long timeStamp = Long.MIN_VALUE;
    
    public HomePageAssignments()
    {
    }
    
    /**
     * The lists are new, but the entries in them are shared with the caller's lists.
     */
    public HomePageAssignments(List<HomePageAssignment> userAssignments, List<HomePageAssignment> groupAssignments, long timeStamp)
    {
    	this.userAssignments = new ArrayList(userAssignments);
    	this.groupAssignments = new ArrayList(groupAssignments);
    	this.timeStamp = timeStamp;
    }
    
    /**
     * Expects "users" and "groups" arrays whose elements each have name, defaultHomePage and a
     * homePages array of strings. If either array is absent, get returns null and the iteration
     * throws NullPointerException. The timestamp stays at Long.MIN_VALUE.
     */
    public HomePageAssignments(JSONObject jsonObject)
    {
       	JSONArray users = (JSONArray) jsonObject.get("users");
		JSONArray groups = (JSONArray) jsonObject.get("groups");

		for (Iterator i = users.iterator(); i.hasNext(); ) 
		{
			JSONObject user = (JSONObject) i.next();					
			
			String name = (String) user.get("name");
			String defaultHomePage = (String) user.get("defaultHomePage");
			
			JSONArray homePageNames = (JSONArray) user.get("homePages");
			List<String> homePages = new ArrayList();
			for (Iterator j = homePageNames.iterator(); j.hasNext(); )
			{
				String homePageName = (String) j.next();					
				homePages.add(homePageName);
			}

			HomePageAssignment userAssignment = new HomePageAssignment(name, defaultHomePage, homePages);
			userAssignments.add(userAssignment);
		}
		for (Iterator i = groups.iterator(); i.hasNext(); ) 
		{
			JSONObject group = (JSONObject) i.next();					
			
			String name = (String) group.get("name");
			String defaultHomePage = (String) group.get("defaultHomePage");
			
			JSONArray homePageNames = (JSONArray) group.get("homePages");
			List<String> homePages = new ArrayList();
			for (Iterator j = homePageNames.iterator(); j.hasNext(); )
			{
				String homePageName = (String) j.next();					
				homePages.add(homePageName);
			}

			HomePageAssignment groupAssignment = new HomePageAssignment(name, defaultHomePage, homePages);
			groupAssignments.add(groupAssignment);
		}
    }

    /**
     * Deep copy: each entry goes through the HomePageAssignment copy constructor, so the new
     * object shares no entry with the source.
     */
    public HomePageAssignments(HomePageAssignments homePageAssignments)
    {
    	this.timeStamp = homePageAssignments.getTimeStamp();
    
    	List assignments = homePageAssignments.getUserAssignments();
    	for (int i = 0; i < assignments.size(); ++i)
    	{
    		HomePageAssignment userAssignment = (HomePageAssignment) assignments.get(i);
    		this.userAssignments.add(new HomePageAssignment(userAssignment));
    	}

    	assignments = homePageAssignments.getGroupAssignments();
    	for (int i = 0; i < assignments.size(); ++i)
    	{
    		HomePageAssignment groupAssignment = (HomePageAssignment) assignments.get(i);
    		this.groupAssignments.add(new HomePageAssignment(groupAssignment));
    	}
    }

	
	/**
	 * A null xml leaves both lists empty, and only the timestamp is set.
	 */
	public HomePageAssignments(String xml, long timeStamp)
	   throws XMLStreamException, UnsupportedEncodingException
	{
		if (xml != null)
		{
			parseXml(xml);
		}
		
		this.timeStamp = timeStamp;
	}
	
    /**
     * A shallow copy: adding to or removing from it leaves this object alone, but its entries are
     * the same objects.
     */
    public List<HomePageAssignment> getUserAssignments()
	{
		return new ArrayList(userAssignments);
	}

    public List<HomePageAssignment> getGroupAssignments()
	{
		return new ArrayList(groupAssignments);
	}

	public long getTimeStamp()
	{
		return new Long(timeStamp);
	}


    /**
     * The declared encoding is the system charset. parseXml turns the string into bytes with that
     * same charset, so the text written here reads back unchanged. The default page goes into an
     * element named "default", while the JSON form uses "defaultHomePage".
     */
    public String toXml()
        throws XMLStreamException
    {
        final XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
        final StringWriter writer = new StringWriter();
        final XMLStreamWriter streamWriter = xmlof.createXMLStreamWriter(writer);
        try
        {
            streamWriter.writeStartDocument(PTUtility.getSystemData().GetJavaStringCharSet(), "1.0");

            streamWriter.writeStartElement("homePageAssignments");
        

            streamWriter.writeStartElement("users");
            for (HomePageAssignment assignment : userAssignments)
			{
                streamWriter.writeStartElement("user");
            
				streamWriter.writeStartElement("name");
				streamWriter.writeCharacters(assignment.getName());
				streamWriter.writeEndElement();
            
				streamWriter.writeStartElement("default");
				streamWriter.writeCharacters(assignment.getDefaultHomePage());
				streamWriter.writeEndElement();

				// Each page is nested as homePage/name, with no whitespace between the tags, which
				// is the layout parseAssignment expects.
				for (String homePage : assignment.getHomePages())
				{
                        streamWriter.writeStartElement("homePage");
                        streamWriter.writeStartElement("name");
                        streamWriter.writeCharacters(homePage);
                        streamWriter.writeEndElement();
                        streamWriter.writeEndElement();
                }

                streamWriter.writeEndElement();
            }
            streamWriter.writeEndElement();
        
            streamWriter.writeStartElement("groups");
            for (HomePageAssignment assignment : groupAssignments)
            {
            	streamWriter.writeStartElement("group");
            	
 				streamWriter.writeStartElement("name");
				streamWriter.writeCharacters(assignment.getName());
				streamWriter.writeEndElement();
            
				streamWriter.writeStartElement("default");
				streamWriter.writeCharacters(assignment.getDefaultHomePage());
				streamWriter.writeEndElement();
 
				for (String homePage : assignment.getHomePages())
				{
                        streamWriter.writeStartElement("homePage");
                        streamWriter.writeStartElement("name");
                        streamWriter.writeCharacters(homePage);
                        streamWriter.writeEndElement();
                        streamWriter.writeEndElement();
                }
 
                streamWriter.writeEndElement();
            }
            streamWriter.writeEndElement();
            // Closes the homePageAssignments root opened above.
            streamWriter.writeEndElement();
            streamWriter.writeEndDocument();

            streamWriter.flush();
            return writer.toString();
        }
        finally
        {
            // Runs even when a write throws. XMLStreamWriter.close does not close the underlying
            // StringWriter, so writer.toString stays valid.
            if (streamWriter != null) streamWriter.close();
        }
    }

    private void parseXml(String xml)
        throws XMLStreamException, UnsupportedEncodingException
    {
        final XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
        // Coalescing turns adjacent text and entity parts into one CHARACTERS event, so
        // parseAssignment's single getText call returns a whole value such as "R&amp;D" rather
        // than just its first part.
        xmlFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // The stored xml never carries a DTD; refuse DTDs and external entities.
        xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
 
        StringBuilder contentUnescaped = new StringBuilder(xml);
        
        // The bytes use the charset that toXml declares, so the parser decodes them correctly when
        // it reads the declaration.
        ByteArrayInputStream bais = new ByteArrayInputStream(contentUnescaped.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));

        XMLStreamReader reader = xmlFactory.createXMLStreamReader(bais);

        // Looks for users and groups start tags anywhere, in either order. After each sub-parser
        // stops on its end tag, the next() at the bottom moves past it. A repeated section
        // replaces the earlier one, because the sub-parsers start a fresh list.
        while (reader.hasNext())
        {
            if (reader.isStartElement())
            {
				String elementName = reader.getLocalName();                    
                if (elementName.equals("users"))
                {
                	reader.next();
					parseUsers(reader);
                }
                else if (elementName.equals("groups"))
                {
                	reader.next();
					parseGroups(reader);
                }
            }
            reader.next();
        }
        // ByteArrayInputStream.close has no effect; any exception from it is ignored before the
        // reader is closed.
        try
        {
			bais.close();        	
        }
        catch (Exception ex)
        {
        	;
        }
        reader.close();
    }
    
    /**
     * Hands each <user> to parseAssignment, which returns on the matching </user>. The loop ends
     * at </users> or at the end of input.
     */
    private void parseUsers(XMLStreamReader reader)
		throws XMLStreamException
	{
		userAssignments = new ArrayList();
		while (reader.hasNext())
		{
			if (reader.isStartElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("user"))
				{
					reader.next();
					HomePageAssignment assignment = parseAssignment(reader); 
					userAssignments.add(assignment);
				}
			}
			else if (reader.isEndElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("users"))
				{
					break;
				}
			}
			reader.next();
		}
	}
	
    /**
     * Mirrors parseUsers for <group> entries and stops at </groups>.
     */
    private void parseGroups(XMLStreamReader reader)
		throws XMLStreamException
	{
		groupAssignments = new ArrayList();
		while (reader.hasNext())
		{
			if (reader.isStartElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("group"))
				{
					reader.next();
					HomePageAssignment assignment = parseAssignment(reader); 
					groupAssignments.add(assignment);
				}
			}
			else if (reader.isEndElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("groups"))
				{
					break;
				}
			}
			reader.next();
		}
	}
	
	/**
	 * Collects name, default and homePage/name text until </user> or </group>, so the same code
	 * serves both lists. Text is taken only when the event right after a start tag is characters.
	 * An empty element such as <name/> leaves "", and absent elements leave "" or an empty page
	 * list. The inner name must follow <homePage> directly: <homePage><name>Ops</name></homePage>
	 * adds "Ops".
	 */
	private HomePageAssignment parseAssignment(XMLStreamReader reader)
		throws XMLStreamException
	{
		String name = "";
		String defaultHomePage = "";
		List<String> homePages = new ArrayList();
		while (reader.hasNext())
		{
			if (reader.isStartElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("name"))
				{
					reader.next();
					if (reader.isCharacters()) 
					{	
						name = reader.getText();
					}
				}
				else if (elementName.equals("default"))
				{
					reader.next();
					if (reader.isCharacters()) 
					{	
							defaultHomePage = reader.getText();
					}
				}
				else if (elementName.equals("homePage"))
				{
					reader.next();
					if (reader.isStartElement()) 
					{	
						elementName = reader.getLocalName(); 
						if (elementName.equals("name"))
						{
							reader.next();
							if (reader.isCharacters()) 
							{	
								homePages.add(reader.getText());
							}
						}
					}
				}
			}
			else if (reader.isEndElement())
			{
				String elementName = reader.getLocalName();                    
				if (elementName.equals("user"))
				{
					break;
				}
				else if (elementName.equals("group"))
				{
					break;
				}
			}
			reader.next();
		}
		return new HomePageAssignment(name, defaultHomePage, homePages);
	}
    
    /**
     * Plain-text dump: for each entry it gives the name, the default, a "Home Pages" line, then
     * each page indented by two spaces. Users come first, then groups, with no label between them.
     */
    public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("Home Page Assignments" + PTUtility.Line_Separator);
		for (int i = 0; i < userAssignments.size(); ++i)
		{
			HomePageAssignment assignment = userAssignments.get(i);
			ret.append(assignment.getName() + PTUtility.Line_Separator);
			ret.append(assignment.getDefaultHomePage() + PTUtility.Line_Separator);
			List homePages = assignment.getHomePages();
			ret.append("Home Pages" + PTUtility.Line_Separator);
			for (int j = 0; j < homePages.size(); ++j)
			{
				String homePage = (String) homePages.get(j);
				ret.append("  " + homePage + PTUtility.Line_Separator);
			}
		}
		for (int i = 0; i < groupAssignments.size(); ++i)
		{
			HomePageAssignment assignment = groupAssignments.get(i);
			ret.append(assignment.getName() + PTUtility.Line_Separator);
			ret.append(assignment.getDefaultHomePage() + PTUtility.Line_Separator);
			List homePages = assignment.getHomePages();
			ret.append("Home Pages" + PTUtility.Line_Separator);
			for (int j = 0; j < homePages.size(); ++j)
			{
				String homePage = (String) homePages.get(j);
				ret.append("  " + homePage + PTUtility.Line_Separator);
			}
		}
		
		return ret.toString();
	}
}
