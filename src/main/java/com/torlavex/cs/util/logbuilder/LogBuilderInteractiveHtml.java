/*
 * Builds an HTML fragment wrapped in a DIV with id transition-log, opened in the constructor and
 * closed by finish. Every append goes through LineFeedStringBuilder, so each tag or text lands on
 * its own source line. A header opens an entry DIV with a per-kind class and a clickable link that
 * calls toggleLogText, shown with a chevron image. beginLogText opens a padded DIV, and endLogText
 * closes it and the entry DIV, so each header needs a matching begin and end or the tags stay
 * unbalanced. Extended text is buffered and flushed as one text line.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderInteractiveHtml implements LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilderInteractiveHtml.java,7.1.1:java:W#1 %";
    
    
    /**
     * Appends the line separator after every string, so callers never add it themselves; the
     * leading tabs in the strings only indent the generated source.
     */
    private static class LineFeedStringBuilder
    {
        private final StringBuilder buffer;
        
        public LineFeedStringBuilder(final int capacity)
        {
            this.buffer = new StringBuilder(capacity);
        }
        
        public void append(final String str)
        {
            this.buffer.append(str);
            this.buffer.append(PTUtility.Line_Separator);
        }
        
        public String toString()
        {
            return this.buffer.toString();
        }
    }
    
    
    /**
     * These three are inserted verbatim inside a FONT tag, unlike header and text, which pass
     * through StringUtils with the given encoding.
     */
    private final String modificationFontAttributes;
    private final String noteFontAttributes;
    private final String transitionFontAttributes;
    private final String encoding;
    
    private final LineFeedStringBuilder buffer = new LineFeedStringBuilder(256);
    /**
     * A StringBuffer here, where the other builders use StringBuilder; it is filled and emptied
     * the same way.
     */
    private final StringBuffer extendedTextBuffer = new StringBuffer(256);
    
    /**
     * Create an LogBuilderInterface to format up a log.
     * @param modificationFontAttributes contains a string "face=..." to set the font to use for Modification headers
     * @param noteFontAttributes contains a string "face=..." to set the font to use for Note headers
     * @param transitionFontAttributes contains a string "face=..." to set the font to use for Transition headers
     * @param encoding encoding applied to the log text
     */
    public LogBuilderInteractiveHtml(final String modificationFontAttributes, final String noteFontAttributes, final String transitionFontAttributes, final String encoding)
    {
        this.modificationFontAttributes = modificationFontAttributes;
        this.noteFontAttributes = noteFontAttributes;
        this.transitionFontAttributes = transitionFontAttributes;
        this.encoding = encoding;
        
        this.buffer.append("<DIV ID=\"transition-log\">");
    }
    
    /**
     * Writes a BR tag on its own line. Entries need no separator here, since each header starts
     * its own DIV.
     */
    public void addNewline()
    {
        this.buffer.append("<BR>");
    }
    
    private void addAnyHeader(final String header, final String className, final String fontAttributes)
    {
        // The chevron path is the PTUtility image prefix joined directly to the file name, with no
        // separator added here.
        final String toggleUrl = PTUtility.getPTImages() + "up_chevron.gif";
        
        // This DIV stays open until endLogText closes it, so header, text and end must come in
        // that order.
        buffer.append("\t<DIV CLASS=\"" + className + "\">");
        buffer.append("\t\t<A HREF=\"#\" CLASS=\"log-header\" STYLE=\"text-decoration: none;\" ONCLICK=\"toggleLogText(this); return false;\">");
        buffer.append("\t\t\t<FONT " + fontAttributes + ">");
        buffer.append("\t\t\t\t" + StringUtils.encodeString(header, this.encoding));
        buffer.append("\t\t\t</FONT>");
        buffer.append("\t\t\t<IMG SRC=\"" + toggleUrl + "\">");
        buffer.append("\t\t</A>");
    }
    
    public void addModificationHeader(final String header)
    {
        this.addAnyHeader(header, "log-modification", this.modificationFontAttributes);
    }
    
    public void addNoteHeader(final String header)
    {
        this.addAnyHeader(header, "log-note", this.noteFontAttributes);
    }
    
    public void addTransitionHeader(final String header)
    {
        this.addAnyHeader(header, "log-transition", this.transitionFontAttributes);
    }
    
    public void beginLogText()
    {
        this.buffer.append("\t\t<DIV STYLE=\"padding-bottom: 1em;\">");
    }
    
    public void addLogText(final String text)
    {
        this.buffer.append(StringUtils.encodeString(text, this.encoding) + "<BR>");
    }
    
    public void endLogText()
    {
        this.buffer.append("\t\t</DIV>");
        // Closes the padded DIV from beginLogText and then the entry DIV opened by addAnyHeader.
        this.buffer.append("\t</DIV>");
    }
    
    public void addToExtendedTextBuffer(final String txt)
    {
        //have at least one extended text code here, don't try to parse extranious line separators
        for (char c : txt.toCharArray()){
        	if (c == ExtendedTextMgr.DB_LESS_THAN){
        		extendedTextBuffer.append(txt);
        		return;
        	}
        }
        extendedTextBuffer.append(txt + PTUtility.Line_Separator);
    }
    
    public void flushExtendedTextBuffer()
    {
        if (this.extendedTextBuffer.length() > 0)
        {
            addLogText(ExtendedTextMgr.fromDatabaseString(this.extendedTextBuffer.toString()).toText());
            this.extendedTextBuffer.setLength(0);
        }
    }
    
    public String finish()
    {
        // Each call appends another closing tag, so calling finish twice yields an extra one.
        this.buffer.append("</DIV>");
        return this.buffer.toString();
    }

}
