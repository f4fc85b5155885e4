/*
 * Rebuilds a HomePages object from XML of the shape HomePages.toXml writes, using a StAX cursor
 * reader. Parsing goes downward through parseXml, parseHomePage, parseReports and parseReport, and
 * all four share one reader position. Each nested method consumes events until it reaches its own
 * closing tag and returns with the reader left on that end tag, so the caller's trailing
 * reader.next() moves past it. The timestamp is applied only after parsing succeeds.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class HomePagesFactory {
	
	/**
	 * Stays null when the constructor receives null XML, so getHomePages then returns null.
	 */
	private HomePages homePages;

	/**
	 * Creates a HomePages object from a provided xml String
	 * representing the homepages data.
	 * 
	 * @param xml
	 * @param timeStamp
	 * @throws XMLStreamException 
	 * @throws UnsupportedEncodingException 
	 */
	public HomePagesFactory(String xml, long timeStamp) throws XMLStreamException, UnsupportedEncodingException {
		
		if ( xml != null) {
			this.homePages = new HomePages();
			parseXml(xml);
			this.homePages.setTimeStamp(timeStamp);
		}
	
	}
	
	public HomePages getHomePages() {
		return this.homePages;
	}
	
	private void parseXml(String xml) throws XMLStreamException, UnsupportedEncodingException {
		
		XMLInputFactory input = XMLInputFactory.newInstance();
		// Coalescing joins adjacent text and entity pieces into a single CHARACTERS event, so each
		// getText call below gets an element's whole value, for example a long configFile string.
		input.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// home page data never needs a DTD or external entities
		input.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		input.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		
		String strXml = xml;
		StringBuilder sb = new StringBuilder(strXml);	
		// Encodes with the same charset that toXml declares in its XML header, so the bytes match
		// the encoding the reader finds there.
		ByteArrayInputStream byteStream = new ByteArrayInputStream(
				sb.toString().getBytes(PTUtility.getSystemData().GetJavaStringCharSet()));
		
		XMLStreamReader reader = input.createXMLStreamReader(byteStream);
		
		while ( reader.hasNext() ) {
			
			if ( reader.isStartElement() ) {
				
				String tagName = reader.getLocalName();				
				
				if ( tagName.equals("default")) {
					// parse the tag value for a default
					reader.next();
					// An empty <default/> gives END_ELEMENT instead of text; the default is then
					// set to "", which still marks it as user-set.
					if (reader.isCharacters()) {
						this.homePages.setDefaultHomePage(reader.getText());
					}
					else {
						this.homePages.setDefaultHomePage("");
					}
				} 
				else if ( tagName.equals("homePage")) {					
					// parse the next xml homePage element
					reader.next();
					List<HomePage> homePageList = homePages.getHomePages();
					HomePage elem = parseHomePage(reader); 
					homePageList.add(elem);
					// The page is already in the live list; calling setHomePages re-sorts the
					// whole list after every page is added.
					homePages.setHomePages(homePageList);					
				}
			
			}
			
			// Moves past the current event, which may be the closing tag that a nested parse left
			// the reader on.
			reader.next();
									
		}
		
		try { byteStream.close(); } catch (Exception ignore) { }
		
		reader.close();
		 
	}
	
	/**
	 * Returns when </homePage> is reached; tags it does not recognise are skipped.
	 */
	private HomePage parseHomePage(XMLStreamReader reader) throws XMLStreamException {
		// reader has already been advanced to this point
		HomePage homePage = new HomePage();
		
		while ( reader.hasNext() ) {
			
			if ( reader.isStartElement() ) {
				
				String tagName = reader.getLocalName();
				
				if ( tagName.equals("name")) {
					// get the tag value
					reader.next();
					homePage.setName(reader.getText());
				}
				else if ( tagName.equals("pageLayout")) {
					// get the tag value
					reader.next();
					homePage.setPageLayout(reader.getText());
				}
				else if ( tagName.equals("specifiedColumnWidths")) {
					reader.next();
					// Boolean.valueOf gives true only for "true" in any case; any other text gives
					// false.
					homePage.setSpecifiedColumnWidths(Boolean.valueOf(reader.getText()));
				}
				else if ( tagName.equals("adminDefined")) {
					reader.next();
					homePage.setAdminDefined(Boolean.valueOf(reader.getText()));
				}
				else if ( tagName.equals("firstColumnWidth")) {
					reader.next();
					// A missing value leaves the HomePage's own default width, while non-numeric
					// text throws NumberFormatException.
					if ( reader.isCharacters() ) {
						homePage.setFirstColumnWidth(Integer.parseInt(reader.getText()));
					}					
				}
				else if ( tagName.equals("secondColumnWidth")) {
					reader.next();
					if ( reader.isCharacters() ) {
						homePage.setSecondColumnWidth(Integer.parseInt(reader.getText()));
					}					
				}
				else if ( tagName.equals("reports") ) {
					// tag is reports, list is nested inside
					reader.next();
					// Reports are handed to their own parser so that the name tags inside each
					// report are not taken as the page's name.
					homePage.setHomePageReports(parseReports(reader));
				}
				else if ( tagName.equals("configFile")) {
					//  get the tag value								
					reader.next();
					homePage.setConfigFile(new ConfigFile(1, reader.getText()));
				}
				
			}
			else if ( reader.isEndElement() ) {
				if ( reader.getLocalName().equals("homePage") ) {
					break;
				}
			}
			
			reader.next();
										
		}
		
		return homePage;
		
	}
	
	private List<HomePageReport> parseReports(XMLStreamReader reader) throws XMLStreamException {
		
		List<HomePageReport> reportsList = new ArrayList<HomePageReport>();
		
		// Stops at </reports>, so an empty reports element gives an empty list.
		while ( reader.hasNext() ) {
			
			if ( reader.isStartElement() ) {
				String tagName = reader.getLocalName();
				
				if( tagName.equals("report")) {
					reader.next(); //advance to the start of the Report
					reportsList.add(parseReport(reader));
				}
			}
			else if ( reader.isEndElement() ) {
				
				if ( reader.getLocalName().equals("reports") ) {
					break;
				}				
			}
			
			reader.next();										
		}
		
		return reportsList;		
		
	}
	
	private HomePageReport parseReport(XMLStreamReader reader) throws XMLStreamException {
		
		// report tag has already been processed, parse the tags inside
		String name = "";
		String dropArea = "";
		int sortPosition = 0;
		// Applies when configType is absent or empty; name and dropArea fall back to "" and
		// sortPosition to 0 in the same way.
		int configType = SystemData.ID_USER_HOME_PAGE;
		
		while ( reader.hasNext() ) {
			if ( reader.isStartElement() ) {
				String tagName = reader.getLocalName();
				if ( tagName.equals("name")) {
					reader.next();
					name = reader.isCharacters() ? reader.getText() : "";
				}
				else if ( tagName.equals("dropArea")) {
					reader.next();
					dropArea = reader.isCharacters() ? reader.getText() : "";
				}
				else if ( tagName.equals("configType")) {
					reader.next();
					if ( reader.isCharacters()) {					
						configType = Integer.parseInt(reader.getText());
					}
				}			
				else if ( tagName.equals("sortPosition")) {
					reader.next();
					// Unlike configType, there is no text check here, so the sortPosition value is
					// expected to be present and numeric.
					sortPosition = Integer.parseInt(reader.getText());
				}
								
			}
			else if ( reader.isEndElement() ) {				
				if ( reader.getLocalName().equals("report") ) {
					break;
				}								
			}		
			
			reader.next();
		}
		
		return new HomePageReport(name, dropArea, configType, sortPosition);
		
	}

}
