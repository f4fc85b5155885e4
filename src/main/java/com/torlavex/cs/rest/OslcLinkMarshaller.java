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

import org.apache.log4j.Logger;

//**************************************************************
/** contains static methods for conversion to and from a list
 * of OSLC links and an XML string
 */
@Version("%full_filespec: OslcLinkMarshaller.java,13.1.2.1.2:java:W#1 %")
public class OslcLinkMarshaller {

  private static final Logger log = Logger.getLogger(OslcLinkMarshaller.class);
  /**
   * Built once when the class loads and shared; a marshaller or unmarshaller is created per call.
   */
  static final JAXBContext jaxb;
  static {
    try {
      jaxb = JAXBContext.newInstance(Links.class, Link.class);
    } catch (JAXBException e) {
      // Throwing here fails the class load, so no method of this class can run without JAXB.
      throw new RuntimeException(e); // We need JAXB to work so no point carrying on if it can't be initialized.
    }
  }

  private static final String URL = "change:url";

  private static final String EXECUTION_RECORD_ICON = "ewi-log.gif";
  /**
   * Maps attribute names to preview icons. Keys come from application settings with defaults, read
   * once at class load; keys that resolve to the same name collapse into one entry.
   */
  private static final Map<String, String> ATTR_ICON = Generic.hashMap(
      ServiceLocator.appSettings().getString("calm_affectsExecutionResult", "affectsExecutionResult"), EXECUTION_RECORD_ICON,
      ServiceLocator.appSettings().getString("calm_blocksTestExecutionRecord", "blocksTestExecutionRecord"), EXECUTION_RECORD_ICON,
      ServiceLocator.appSettings().getString("oslc_cm_blocksTestExecutionRecord","blocksTestExecutionRecord"), EXECUTION_RECORD_ICON,
      ServiceLocator.appSettings().getString("calm_blocksTestExecutionRecord","blocksTestExecutionRecord"), EXECUTION_RECORD_ICON,
      "implementsRequirements", "doc-doors.gif"
      );

  /**
   * Builds a List of Links from an XML String.
   * @param xml XML in Links form.
   * @return A list of links generated from xml.
   */
  public static List<Link> fromString(String xml) {
    // Null or empty input returns an empty list without calling JAXB.
    if ( PTUtility.isNullOrEmpty(xml)) {
      return Generic.arrayList();
    }

    try {
      Links links = (Links) jaxb.createUnmarshaller().unmarshal(new StringReader(xml));
      List<Link> linkList = links.getLinks();

      // A Links element without children can leave the list null; callers always get a non-null
      // list.
      if ( linkList == null ) {
        linkList = new ArrayList<Link>();
      }

      return  linkList;
    } catch (JAXBException je) {
      // Just log it for now. Let the other world decide if we can recover from the case when
      // we encounter malformed XML.
      log.error("Could not parse OSLC links. " + je.getMessage() + " Underlying XML was: " + xml);
    }

    // Malformed XML is logged and yields an empty list, so callers cannot tell it from no links.
    return  Generic.arrayList();
  }

  /**
   * Generate XML representing a list of links.
   * @param  links List of links to be represented as XML
   * @return XML representation of List of Links.
   */
  public static String toString(List<Link> links) {
    try {
      Marshaller marshaller = jaxb.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      StringWriter writer = new StringWriter();
      marshaller.marshal(new Links(links), writer);
      return writer.toString();
    } catch (JAXBException je) {
      // Unlike parsing, a marshalling failure is thrown unchecked.
      throw new RuntimeException(StringBundle.forName("52_patch").getResourceString("failedToSaveLinks"), je);
    }

  }

  /**
   * Converts the xml representation of all the links to an HTML table.
   * <p>
   * @link {@link #fromString(String)}
   * @param attr attribute name
   * @param xml String of XML representing links.
   * @param addIcon whether or not to add the small artifact icon next to preview
   * @return HTML table element.
   */
   public static String formatOslcLinksAsHtmlTable(String attr, String xml, boolean addIcon) {
     StringBuilder sb = new StringBuilder();
     sb.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"object-table\" width=\"100%\">");

     // xml must be non-null. Empty, unparseable or link-free XML all end in the single "no links"
     // row.
     if ( xml.length() == 0 ) {
       addNoLinksRow(sb);
     }
     else {
       boolean isLinksPopulated = formatOslcLinkAsHtmlRows(attr, xml, addIcon, sb);

       if ( isLinksPopulated  ==  false ) {
         addNoLinksRow(sb);
       }
     }
     sb.append("</table>");

     return sb.toString();
   }

   private static void addNoLinksRow(StringBuilder sb) {
     String noLinks = StringBundle.forName("52_patch").getResourceString("noOSLCLinksFound");
     sb.append("<tr><td style=\"border-bottom: none; text-align: center;\">").append(noLinks).append("</td></tr>");
   }

   private static boolean formatOslcLinkAsHtmlRows(String attr, String xml, boolean addIcon, StringBuilder sb) {
     List<Link> links = OslcLinkMarshaller.fromString(xml);

     if ( links.isEmpty() )  {
       return false;
     }

     // Only the last row drops its bottom border.
     int lastRow = links.size() - 1;

     for (int index = 0; index < links.size(); index++) {
       Link link = links.get(index);

       String s = "";

       if ( index ==  lastRow ) {
         s = "style=\"border-bottom: none;\"";
       }

       sb.append("<tr><td ").append(s.trim()).append(" align=\"left\">");

       if ( addIcon == true ) {
         // Attributes without a mapped icon get the generic resource icon at 12x13 instead of
         // 16x16.
         String icon = ATTR_ICON.get(attr);

         if ( icon != null ) {
           sb.append("<img class=\"ui_preview_icon\" style=\"vertical-align: middle;\" src=\"").append(PTUtility.getPTImages()).append(icon).append("\" width=\"16\" height=\"16\"> ");
         }
         else {
           sb.append("<img class=\"ui_preview_icon\" style=\"vertical-align: middle;\" src=\"").append(PTUtility.getPTImages()).append("resource.gif\" width=\"12\" height=\"13\"> ");
         }
       }

       String url = link.getUrl().toString();
       String label = link.getLabel();
       // Recorded before the label falls back to the URL, so the anchor still tells a real label
       // from the URL.
       boolean hasLabel = ( label != null );

       if ( label == null ) {
         label = url;
       }

       // Only http, https or scheme-less URLs become anchors opening a new window; other schemes
       // show as plain text. Label and URL are both HTML-encoded.
       if ( isWebLink(link) ) {
         sb.append("<a class=\"ui_preview\" target=\"_blank\" href=\"").append(StringUtils.encodeString(url, "HTML")).append("\"");

         if ( hasLabel ) {
           sb.append("hasLabel=\"true\"");
         }

         sb.append(">");
         sb.append(StringUtils.encodeString(label, "HTML") );
         sb.append("</a>");
       }
       else {
         sb.append(StringUtils.encodeString(label, "HTML") );
       }

       sb.append("</td></tr>\r\n");
     }

     return true;
   }

  private static boolean isWebLink(Link link) {
    String scheme = link.getUrl().getScheme();
    return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /**
   * Each link becomes an RTF link showing its label, or its URL when unlabeled, followed by a
   * paragraph break.
   */
  public static String convertToRTF(String attrValue) {
    StringBuilder buffer = new StringBuilder();
    for (Link link : fromString(attrValue)) {
      String linkText = link.getUrl().toString();
      buffer.append(ReportMgrRtf.convertToRTF(linkText, link.getLabel()!=null? link.getLabel() : linkText));
      buffer.append("{\\par}");    
    }
    return buffer.toString();
  }
  
  /**
   * One URL per line with labels dropped; malformed XML gives an empty string.
   */
  public static String convertToCSV(String attrValue) {
    StringBuilder buffer = new StringBuilder();
    for (Link link : fromString(attrValue)) {
      buffer.append(link.getUrl().toString());
      buffer.append("\n");
    }
    return buffer.toString();
  }
  
  /**
   * Each link becomes <link>change:url:'URL',oslc_cm:label:'LABEL'</link>, the label falling back
   * to the URL.
   */
  public static String convertToXML(String attrValue) {
    StringBuilder buffer = new StringBuilder();
    for (Link link : fromString(attrValue)) {
      String l = link.getUrl().toString();
      String label = link.getLabel() != null? link.getLabel() : l;
      buffer.append("<link>");
      buffer.append(URL + ":'" + StringUtils.encodeString(l, "XML") + "',");
      buffer.append("oslc_cm:label:'" + StringUtils.encodeString(label, "XML") + "'");
      buffer.append("</link>");    
    }
    return buffer.toString();
  }
}
