/*
 * Holds one set of home page definitions, with a user-chosen default page name and an admin
 * fallback default, and writes them out as an XML string. getDefaultHomePage resolves between the
 * two defaults using the flag that only setDefaultHomePage turns on. The page list is shared by
 * reference: getHomePages hands out the live list, and setHomePages sorts the given list in place
 * and keeps it. toXml walks that list in its current order and emits one element per page and per
 * report, which HomePagesFactory reads back.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class HomePages {
	
	/**
	 * The user's chosen default; it is reported and serialized only while
	 * hasDefaultHomePageBeenSet is true.
	 */
	private String defaultHomePage 		   = "";
	/**
	 * Fallback returned by getDefaultHomePage when no user default was set; toXml never writes it.
	 */
	private String adminDefaultHomePage	   = "";
	/**
	 * Turned on by setDefaultHomePage (or copied in the copy constructor); no shown method turns
	 * it back off.
	 */
	private boolean hasDefaultHomePageBeenSet = false;
	private List<HomePage> homePages 	   = new ArrayList<HomePage>();	
	private long timeStamp;
	
	public HomePages() {}
	
	/**
	 * Copy constructor, entire object.
	 */
	public HomePages(HomePages homePages) {
		this.defaultHomePage = homePages.getDefaultHomePage();
		this.adminDefaultHomePage = homePages.adminDefaultHomePage; // don't call setter
		// Because the flag is copied along with the value, the copy's getDefaultHomePage resolves
		// to the same name as the source's.
		this.hasDefaultHomePageBeenSet = homePages.hasDefaultHomePageBeenSet();
		this.timeStamp = homePages.timeStamp;
		List<HomePage> homePagesList = homePages.getHomePages();
		for (int i = 0; i < homePagesList.size(); i++) {
			// Each entry is rebuilt through HomePage's own constructor, so adding to or removing
			// from either list does not affect the other.
			this.homePages.add(new HomePage(homePagesList.get(i)));
		}
	}

	/**
	 * Example: with no setDefaultHomePage call and an admin default of "Main", this returns
	 * "Main"; after setDefaultHomePage("Mine") it returns "Mine".
	 */
	public String getDefaultHomePage() {
		if (hasDefaultHomePageBeenSet) {
			return defaultHomePage;
		}
		else return adminDefaultHomePage;
	}
	
	public void setDefaultHomePage(String defaultHomePage) {
		this.defaultHomePage = defaultHomePage;
		hasDefaultHomePageBeenSet = true;
	}
	
	public boolean hasDefaultHomePageBeenSet() {
		return hasDefaultHomePageBeenSet;
	}
	
	public void setAdminDefaultHomePage(String adminDefaultHomePage) {
		this.adminDefaultHomePage = adminDefaultHomePage;
	}
	
	/**
	 * Returns the live list, so callers that add to it change this object directly.
	 */
	public List<HomePage> getHomePages() {
		return homePages;
	}

	/**
	 * Collections.sort reorders the caller's list itself and needs HomePage to be Comparable; the
	 * same list object is then stored, not a copy.
	 */
	public void setHomePages(List<HomePage> homePages) {
		Collections.sort(homePages);
		this.homePages = homePages;
	}
	
	/**
	 * Names are matched without regard to case, and the first match in list order wins.
	 */
	public HomePage getHomePage(String homePageName) throws UnknownHomePageException {
		for (HomePage elem : homePages) {
			if ( elem.getName().equalsIgnoreCase(homePageName)) {
				return elem;
			}
		}
		throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("unknownHomePageX", homePageName));
	}
	
	public boolean removeHomePage(String homePageName) throws UnknownHomePageException {
		for (HomePage elem : homePages) {
			if ( elem.getName().equalsIgnoreCase(homePageName)) {
				// The flag stays true here, so after removing the default page getDefaultHomePage
				// returns "" rather than the admin default.
				if ( homePageName.equalsIgnoreCase(defaultHomePage)) {
					this.defaultHomePage = "";
				}
				// Returning right after the removal means the for-each loop never advances over
				// the modified list, which would otherwise throw ConcurrentModificationException.
				return homePages.remove(elem);
			}
		}
		throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("unknownHomePageX", homePageName));
	}
	
	public String toXml(boolean includeAdminDefined) throws XMLStreamException {		
		XMLOutputFactory output = XMLOutputFactory.newInstance();
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter writer = output.createXMLStreamWriter(stringWriter);

		try {
			// The declared encoding is only header text here, because the StringWriter holds
			// characters; HomePagesFactory encodes with the same charset when it parses.
			writer.writeStartDocument(PTUtility.getSystemData().GetJavaStringCharSet(), "1.0");
			writer.writeStartElement("homePages");

			// No default element is written unless a user default was set.
			if (defaultHomePage != null  && hasDefaultHomePageBeenSet == true) {
				writer.writeStartElement("default");
				writer.writeCharacters(defaultHomePage);
				writer.writeEndElement();
			}

			for (int i = 0; i < homePages.size(); i++) {
				HomePage homePage = homePages.get(i);
				// With includeAdminDefined false, only pages whose adminDefined is false are
				// written.
				if (includeAdminDefined || !homePage.getAdminDefined()) {
					writer.writeStartElement("homePage");

					writer.writeStartElement("name");
					writer.writeCharacters(homePage.getName());
					writer.writeEndElement();

					writer.writeStartElement("pageLayout");
					writer.writeCharacters(homePage.getPageLayout());
					writer.writeEndElement();

					writer.writeStartElement("specifiedColumnWidths");
					writer.writeCharacters(String.valueOf(homePage
							.getSpecifiedColumnWidths()));
					writer.writeEndElement();

					writer.writeStartElement("adminDefined");
					writer.writeCharacters(String.valueOf(homePage
							.getAdminDefined()));
					writer.writeEndElement();

					writer.writeStartElement("firstColumnWidth");
					writer.writeCharacters(String.valueOf(homePage
							.getFirstColumnWidth()));
					writer.writeEndElement();

					writer.writeStartElement("secondColumnWidth");
					writer.writeCharacters(String.valueOf(homePage
							.getSecondColumnWidth()));
					writer.writeEndElement();

					writer.writeStartElement("reports");
					List<HomePageReport> reports = homePage
							.getHomePageReports();
					for (int j = 0; j < reports.size(); j++) {
						HomePageReport elem = reports.get(j);

						writer.writeStartElement("report");
						
						writer.writeStartElement("name");
						writer.writeCharacters(elem.getName());
						writer.writeEndElement();

						writer.writeStartElement("dropArea");
						writer.writeCharacters(elem.getDropArea());
						writer.writeEndElement();

						writer.writeStartElement("sortPosition");
						writer.writeCharacters(String.valueOf(elem.getSortPosition()));
						writer.writeEndElement();

						writer.writeStartElement("configType");
						// Each report's configType is taken from its page's adminDefined flag, not
						// from the report, so every report under one page gets the same value.
						if (homePage.getAdminDefined() == true) {
							// This is a default 'admin-defined' home page.  Set the config type to be 5
							writer.writeCharacters(String.valueOf(SystemData.ID_ADMIN_HOME_PAGE));
						}
						else {
							// This is a 'user-defined' home page. Set the config type to be 4
							writer.writeCharacters(String.valueOf(SystemData.ID_USER_HOME_PAGE));
						}
						writer.writeEndElement();

						writer.writeEndElement();
					}
					writer.writeEndElement();

					writer.writeStartElement("configFile");
					ConfigFile configFile = homePage.getConfigFile();
					// The whole config file is flattened into one text node, with this marker
					// between entries.
					String configData = configFile
							.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]");
					writer.writeCharacters(configData);
					writer.writeEndElement();

					writer.writeEndElement();
				}
			}

			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			
		} finally {
			// Closing the XMLStreamWriter leaves the StringWriter open, so its contents are still
			// readable below.
			if ( writer != null) {
				writer.close();
			}
		}


		return stringWriter.toString();
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
