/*
 * One JAXB context, built once for the Links wrapper and Link, parses stored link XML into Link
 * objects and writes lists back as XML. Every formatter (HTML cells, RTF, CSV and XML text) reads
 * its links through fromString. Parse failures are logged there and yield no links. The static
 * block also reads the configured name of the affects-execution-result attribute and gives that
 * attribute its own icon in vertical HTML output.
 */
package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.report.builder.ReportMgrRtf;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Converts a list of OSLC link objects (<code>Link</code> instances) to and from an XML
 * representation of that list.
 *
 */
@Version("%full_filespec: OslcLinkMarshaller.java,13.1.2:java:W#1 %")
public class OslcLinkMarshaller {

    private static final Logger log = Logger.getLogger(OslcLinkMarshaller.class);
    /**
     * A JAXBException while building the context is rethrown as a RuntimeException, so the class
     * fails to initialize.
     */
    static final JAXBContext jaxb;

    private static final String URL = "change:url";
    private static final String CALM_AFFECT_EXECUTION_RESULT;
    private static final Map<String, String> ATTR_ICON;

	static {
		try {
			jaxb = JAXBContext.newInstance(Links.class, Link.class);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
		// Reads setting "calm_affectsExecutionResult", defaulting to "affectsExecutionResult";
		// ATTR_ICON maps that one name to "ewi-log.gif".
		CALM_AFFECT_EXECUTION_RESULT = ServiceLocator.appSettings().getString("calm_affectsExecutionResult", "affectsExecutionResult");
		ATTR_ICON = Generic.hashMap(CALM_AFFECT_EXECUTION_RESULT, "ewi-log.gif");
	}

    /**
     * Converts an XML representation of a list of links to a list of objects.
     * @param xml XML representation of the links.
     * @return List of OSLC link objects.
     */
    public static List<Link> fromString(String xml) {
    	// Null or empty input returns a new empty list without parsing.
    	if (PTUtility.isNullOrEmpty(xml)) {
    		return Generic.arrayList();
    	}
        try {
            Unmarshaller um = jaxb.createUnmarshaller();
            Links val = (Links) um.unmarshal(new StringReader(xml));
            List<Link> links = val.getLinks();
            // A document with no link elements gives an empty list instead of null.
            return links == null ? new ArrayList<Link>() : links;
        } catch (JAXBException e) {
            log.error("Could not parse OSLC links. " + e.getMessage() + " Underlying XML was: " + xml);
            return Generic.arrayList();
        }
    }

    /**
     * Converts a list of link objects to an XML representation.
     * @param os A list of OSLC link objects.
     * @return An XML representation of the list of links.
     */
    public static String toString(List<Link> os) {
        try {
            Marshaller m = jaxb.createMarshaller();
            // Sets the encoding name to windows-1252 and requests indented output.
            m.setProperty(Marshaller.JAXB_ENCODING, "windows-1252");
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter fw = new StringWriter();
            m.marshal(new Links(os), fw);
            return fw.toString();
        } catch (JAXBException e) {
			// The JAXB failure is wrapped in an unchecked exception with a localized message.
			throw new RuntimeException(StringBundle.forName("52_patch").getResourceString("failedToSaveLinks"), e);
		}
    }

    /**
     * Builds HTML cells for the links, or "&nbsp;" when there are none. The result is passed
     * through valueToJSString for use inside JavaScript.
     */
    public static String formatOSLCResource(String attrName, String xml, boolean vertical) {
        StringBuilder sb = new StringBuilder();
        if (xml.length() != 0) {
            List<Link> links = OslcLinkMarshaller.fromString(xml);
            int index = 1;
            Link lastLink = null;
            for (Link link : links) {
            	// Only the last link gets the no-bottom-border style. With three links, indexes 1
            	// and 2 are below the size and get "", and index 3 keeps the style.
            	String style = "STYLE=\"border-bottom: none\"";
            	if (index < links.size()) {
            		style = "";
            	}

            	if (vertical) {
            	    String iconName = "resource.gif";
                    // Uses the attribute's icon from ATTR_ICON when one is mapped, otherwise
                    // "resource.gif".
                    if (ATTR_ICON.get(attrName) != null) {
                        iconName = ATTR_ICON.get(attrName);
                    }
                	sb.append("<TR><TD " + style.trim() + " WIDTH=\"1%\"><IMG SRC='" + PTUtility.getPTImages() + iconName
                    		+ "'></TD>");
            	}

            	String url = link.getUrl().toString();
                // The label falls back to the URL text.
                String label = link.getLabel() != null ? link.getLabel() : url;
                // Only http or https URLs become anchors that open in a new window; others show
                // the label as plain text. Both href and label are HTML-encoded.
                if (isWebUrl(url)) {
                    String href = StringUtils.encodeString(url, "HTML");
                    sb.append("<TD " + style.trim() + " ALIGN=\"left\"><a href=\"" + href + "\" onclick=\"window.open(this.href); return false;\">");
                    sb.append(StringUtils.encodeString(label, "HTML"));
                    sb.append("</A>");
                } else {
                    sb.append("<TD " + style.trim() + " ALIGN=\"left\">");
                    sb.append(StringUtils.encodeString(label, "HTML"));
                }
                if (vertical)
                	sb.append("</TD></TR>");
                index += 1;
            }
        }
        // Empty input, or XML that yields no links, produces "&nbsp;".
        if (sb.length() == 0) {
            sb.append("&nbsp;");
        }
        return StringUtils.valueToJSString(sb.toString());
    }

    private static boolean isWebUrl(String url) {
        String u = url.trim();
        return u.regionMatches(true, 0, "http://", 0, 7) || u.regionMatches(true, 0, "https://", 0, 8);
    }

    public static String replaceHrefURL(String data) {
        return data.replaceAll("HREF='[\\w\\\\\\.\\/\\:]*'", "HREF='#'");
    }

    public static String convertToRTF(String xml) {
        StringBuilder sb = new StringBuilder();
        for (Link link : OslcLinkMarshaller.fromString(xml)) {
            String url = link.getUrl().toString();
            String label = link.getLabel() != null ? link.getLabel() : url;
            // Each link becomes RTF from its URL and its label (or the URL when there is no
            // label), followed by a paragraph break.
            sb.append(ReportMgrRtf.convertToRTF(url, label));
            sb.append("{\\par}");
        }

        return sb.toString();
    }

    public static String convertToCSV(String xml) {
        StringBuilder sb = new StringBuilder();
        for (Link link : OslcLinkMarshaller.fromString(xml)) {
            // Writes one URL per line with a trailing newline; labels are dropped.
            sb.append(link.getUrl().toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Each link becomes <link>change:url:'u',oslc_cm:label:'l'</link>, with values escaped for
     * XML.
     */
    public static String convertToXML(String xml) {
        StringBuilder sb = new StringBuilder();
        for (Link link : OslcLinkMarshaller.fromString(xml)) {
            String url = link.getUrl().toString();
            String label = link.getLabel() != null ? link.getLabel() : url;
            sb.append("<link>");
            sb.append(URL + ":'" + StringUtils.encodeString(url, "XML") + "',");
            sb.append("oslc_cm:label:'" + StringUtils.encodeString(label, "XML") + "'");
            sb.append("</link>");
        }

        return sb.toString();
    }

}
