package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

/**
 * The class to manage both internal DB representations of an HTML
 * extended text value as well as the HTML validity checking, sanitization,
 * and conversion to external forms such as regular text and HTML.
 * Callers should only need to call the static <code>fromDatabaseString</code>
 * or <code>fromHtmlString</code> factory methods and then the appropriate
 * <code>toXxx()</code> methods.
 */
public class ExtendedTextMgr
{
    private static final Logger log = Logger.getLogger(ExtendedTextMgr.class);
    private static final String ANCHOR_TAG = "a";
    private static final String TARGET_ATTR = "target";
    private static final String BLANK = "_blank";
    private static final String HREF_ATTR = "href";
    private static final String SRC_ATTR = "src";
    private static final String IMAGE_TAG = "img";
    private static final String BR = "<br />";
    private static final String AND_LESS_THAN = "&lt;";
    private static final String AND_GREATER_THAN = "&gt;";
    private static final char AMPERSAND = '&';
    private static final char LESS_THAN = '<';
    private static final char GREATER_THAN = '>';
    private static final char DB_GREATER_THAN = '\u0003';
    private static final char NEW_LINE = '\n';
    private static final char CARRIAGE_RETURN = '\r';
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /*
     * The content is wrapped in a div so that the cleaner yields a single
     * root node containing all of the user's text and HTML.
     */
    private static final String HTML_DIV_WRAPPER_COMPACT = "<div id=\"internal\" />";
    private static final String HTML_DIV_WRAPPER_BEGIN = "<div id=\"internal\">";
    private static final String HTML_DIV_WRAPPER_END = "</div>";
    private static final String PRUNE_TAGS = "script, style";
    private final HtmlCleaner htmlCleaner;
    private final CleanerProperties props;
    private TagNode cleanedRootNode;

    /**
     * The DB representation of the HTML less-than character.
     */
    public static final char DB_LESS_THAN = '\2';

    /**
     * An factory method for constructing ET managers from values fetched from
     * the database and prepped for presentation. It is assumed that the text
     * is in an internal representation in which '<' and '>' have been swapped
     * with a '\2' and '\3' character respectively.
     * @param fromDatabase string from the database in which '<' and '>' characters
     * have been swapped with alternate character values.
     */
    public static ExtendedTextMgr fromDatabaseString(String fromDatabase)
    {
        return new ExtendedTextMgr(fromDatabase, true);
    }

    /**
     * A factory method for constructing ET managers from HTML values.
     * @param fromHtml the HTML string to manage.
     */
    public static ExtendedTextMgr fromHtmlString(String fromHtml)
    {
        return new ExtendedTextMgr(fromHtml, false);
    }

    private ExtendedTextMgr(String str, boolean fromDatabase)
    {
        String safeStr = str;
        if (fromDatabase) {
            safeStr = convertToHtmlFromDatabaseString(str);
        }

        props = new CleanerProperties();
        props.setOmitDoctypeDeclaration(true);
        props.setOmitHtmlEnvelope(true);
        props.setOmitXmlDeclaration(true);
        props.setIgnoreQuestAndExclam(true);
        props.setPruneTags(PRUNE_TAGS);
        htmlCleaner = new HtmlCleaner(props);

        safeStr = HTML_DIV_WRAPPER_BEGIN + safeStr + HTML_DIV_WRAPPER_END;

        try {
            cleanedRootNode = htmlCleaner.clean(new java.io.StringReader(safeStr));
        } catch (IOException ex) {
            throw new ChangeRuntimeException("Failed to load extended text from string.", ex);
        }

        // This step will throw an exception if the string contains illegal HTML.
        try {
            sanitizeAndValidate(cleanedRootNode);
        } catch (IllegalArgumentException ex) {
            log.error("Extended text contains invalid HTML.", ex);
            throw ex;
        }
    }

    private void sanitizeAndValidate(TagNode root)
    {
        String tag = root.getName().toLowerCase();
        ExtendedTextHtmlTags.valueOf(tag); // Validate the tag before going any further.

        sanitizeAndValidateHtmlAttrs(root);

        if (tag.equals(ANCHOR_TAG) && (!root.hasAttribute(TARGET_ATTR))) {
            root.addAttribute(TARGET_ATTR, BLANK);
        }

        TagNode[] children = root.getChildTags();
        for (int i = 0; i < children.length; i++) {
            sanitizeAndValidate(children[i]);
        }
    }

    private void sanitizeAndValidateHtmlAttrs(TagNode root)
    {
        if (root.hasAttribute("class")) {
            root.removeAttribute("class");
        }

        for (Iterator<Map.Entry<String, String>> it = root.getAttributes().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> attr = it.next();
            String attrName = attr.getKey();
            attrName = attrName.toLowerCase();
            // No event handlers and no script URLs.
            if (attrName.startsWith("on") || isScriptUrl(attr.getValue())) {
                it.remove();
            }
        }
    }

    private static boolean isScriptUrl(String value)
    {
        if (value == null) {
            return false;
        }
        StringBuilder normalized = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c > ' ') {
                normalized.append(Character.toLowerCase(c));
            }
        }
        String url = normalized.toString();
        return url.startsWith("javascript:") || url.startsWith("vbscript:");
    }

    /**
     * Returns the plaintext representation of the extended text value.
     * If there are links, their URLs are spelled out.
     */
    public String toText()
    {
        return convertToText(cleanedRootNode);
    }

    private String convertToText(TagNode root)
    {
        StringBuilder text = new StringBuilder();
        List children = root.getChildren();
        for (int i = 0; i < children.size(); i++) {
            text.append(parseNode(children.get(i)));
        }

        return unescapeHtmlEntities(text.toString());
    }

    private StringBuilder parseNode(Object parent)
    {
        StringBuilder text = new StringBuilder();

        if ( parent instanceof ContentNode) {
              text.append(parent);
        } else if (parent instanceof TagNode) {
            TagNode parentNode = (TagNode) parent;
            if (parentNode.getChildren().size() == 0) {
                // Emptied nodes have no content but may have URLs and images.
                if (parentNode.getName().toString().equalsIgnoreCase("br")) {
                    text.append(LINE_SEPARATOR);
                } else {
                    text.append(extractAnchorTag(parentNode, true));
                    text.append(extractImageTag(parentNode));
                }
            } else {
                List children = parentNode.getChildren();
                if (parentNode.getName().toString().equalsIgnoreCase("li") ) {
                	text.append(LINE_SEPARATOR);
                } else if (parentNode.getName().toString().equalsIgnoreCase("p") ) {
                	text.append(LINE_SEPARATOR);
                }
                
                for (int i = 0; i < children.size(); i++) {
                    text.append(parseNode(children.get(i)));
                }
                text.append(extractAnchorTag(parentNode, false));
                
                if (parentNode.getName().toString().equalsIgnoreCase("p") ) {
                	text.append(LINE_SEPARATOR);
                } else if (parentNode.getName().toString().equalsIgnoreCase("ul") ) {
                	text.append(LINE_SEPARATOR);
                } else if (parentNode.getName().toString().equalsIgnoreCase("ol") ) {
                	text.append(LINE_SEPARATOR);
                }
            }
        }

        return text;
    }

    private String extractAnchorTag(TagNode parentNode, boolean backwardsCompat)
    {
        StringBuilder text = new StringBuilder();
        if ( parentNode.getName().equals(ANCHOR_TAG)  && parentNode.hasAttribute(HREF_ATTR)) {
            String url = parentNode.getAttributeByName(HREF_ATTR);
            // Optionally prefix the link text before the spelled-out URL.
            if (backwardsCompat) {
                text.append(parentNode.getText());
            }
            text.append(" [").append(url).append("] ");
        }
        return text.toString();
    }

    private String extractImageTag(TagNode parentNode)
    {
        StringBuilder text = new StringBuilder();
        if (parentNode.getName().equals(IMAGE_TAG) && parentNode.hasAttribute(SRC_ATTR)) {
            String url = parentNode.getAttributeByName(SRC_ATTR);
            text.append("[").append(url).append("] ");
        }
        return text.toString();
    }

    private String unescapeHtmlEntities(String before)
    {
        String after = before;
        after = after.replaceAll("&amp;", "&");
        after = after.replaceAll(AND_LESS_THAN, "<");
        after = after.replaceAll(AND_GREATER_THAN, ">");
        after = after.replaceAll("&quot;", "\"");
        after = after.replaceAll("&apos;", "'");
        after = after.replaceAll("&#039;", "'");
        after = after.replaceAll("&nbsp;", " ");

        return after;
    }

    /**
     * Returns the HTML representation of the extended text value.
     */
    public String toHtml()
    {
        SimpleXmlSerializer ser = new SimpleXmlSerializer(props);
        String html = "";
        try {
            html = ser.getXmlAsString(cleanedRootNode);
            html = html.replaceAll("&apos;", "'");
            if (html.startsWith(HTML_DIV_WRAPPER_BEGIN) && html.endsWith(HTML_DIV_WRAPPER_END)) {
                html = html.substring(HTML_DIV_WRAPPER_BEGIN.length());
                html = html.substring(0, html.length() - HTML_DIV_WRAPPER_END.length());
            } else if (html.equals(HTML_DIV_WRAPPER_COMPACT)) {
                html = "";
            } else {
                html = "";
            }
        } catch (IOException ex) {
            log.error("Failed to serialize extended text HTML.", ex);
            html = "";
        }
        return html;
    }

    public String toRtf()
    {
        // RTF output falls back to plain text.
        return toText();
    }

    /**
     * Returns the DB string representation of the extended text value. The DB
     * cannot have raw '<' and '>' characters.
     */
    public String toDatabaseString()
    {
        return convertToDatabaseString();
    }

    public String toString(String exportFormat)
    {
        String asString = "";
        if ((exportFormat == null) ||
            exportFormat.equals("NONE") ||
            exportFormat.equals("HTML") ||
            exportFormat.equals("XML")) {
            asString = toHtml();
        } else if (exportFormat == "RTF") {
            asString = toRtf();
        } else {
            asString = toText();
        }
        return asString;
    }

    private String convertToDatabaseString()
    {
        String html = toHtml();
        StringBuilder encoded = new StringBuilder(html.length() * 2);

        /*
         * Raw left and right angled brackets are not stored in the DB; they
         * are replaced with control characters, while the &gt; and &lt;
         * entities are turned back into raw brackets to avoid double encoding.
         */
        char[] characters = html.toCharArray();
        final String BREAK_TAG = BR;
        final int BREAK_TAG_LEN = BREAK_TAG.length();
        final int AND_GREATER_THAN_LEN = AND_GREATER_THAN.length();
        final int AND_LESS_THAN_LEN = AND_LESS_THAN.length();

        for (int i = 0; i < characters.length; i++) {
            char character = characters[i];

            if (character == '<') {
                encoded.append(DB_LESS_THAN);
            } else if (character == '>') {
                encoded.append(DB_GREATER_THAN);
            } else if (character == AMPERSAND) {
                // Allow basic html entity escaping.
                StringBuilder entityEscapeBuffer = new StringBuilder(BREAK_TAG_LEN);
                for (int j = 0; j < AND_GREATER_THAN_LEN; j++) {
                    if ((i + j) < characters.length) {
                       entityEscapeBuffer.append(characters[i + j]);
                    }
                }
                if (entityEscapeBuffer.toString().equals(AND_GREATER_THAN)) {
                    encoded.append(GREATER_THAN);
                    i += (AND_GREATER_THAN_LEN - 1);  // Consume the rest of the &gt; sequence.
                } else if (entityEscapeBuffer.toString().equals(AND_LESS_THAN)) {
                     encoded.append(LESS_THAN);
                     i += (AND_LESS_THAN_LEN - 1); // Consume the rest of the &lt; sequence.
                } else {
                     encoded.append(character);
                }
            } else {
                encoded.append("" + character);
            }
        }

        // Always end with a native newline.
        encoded.append(NEW_LINE);

        return encoded.toString();
    }

    private String convertToHtmlFromDatabaseString(String fromDatabase)
    {
        StringBuilder decoded = new StringBuilder(fromDatabase.length() * 2);

        if (fromDatabase.endsWith("" + NEW_LINE)) {
            fromDatabase = fromDatabase.substring(0, fromDatabase.length() - 1);
        }
        char[] characters = fromDatabase.toCharArray();
        for (int i = 0; i < characters.length; i++) {
            char character = characters[i];
            if (character == CARRIAGE_RETURN) {
                continue; // Ignore CRs and just rely on LFs.
            } else if (character == '<') {        // In case raw HTML was entered.
                decoded.append(AND_LESS_THAN);
            } else if (character == '>') {        // In case raw HTML was entered.
                decoded.append(AND_GREATER_THAN);
            } else if (character == DB_LESS_THAN) {
                decoded.append('<');
            } else if (character == DB_GREATER_THAN) {
                decoded.append('>');
            } else if (character == NEW_LINE) {
                decoded.append(BR);
            } else {
            	decoded.append(character);
            }
        }

        return decoded.toString();
    }
}
