/*
 * Renders a log as flat HTML with no wrapping element. Each header sits in a FONT tag carrying
 * that kind's attributes and ends with a BR, and each text line is encoded and ends with a BR.
 * Header and text go through StringUtils with the encoding given to the constructor, while the
 * font attributes go in verbatim. beginLogText and endLogText write nothing; extended text is
 * buffered and flushed as one text line.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderStaticHtml implements LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilderStaticHtml.java,5.1.1:java:W#1 %";
    
    private final String modificationFontAttributes;
    private final String noteFontAttributes;
    private final String transitionFontAttributes;
    private final String encoding;
    
    private final StringBuilder buffer = new StringBuilder(256);
    private final StringBuilder extendedTextBuffer = new StringBuilder(256); //add new buffer for extended text
    
    public LogBuilderStaticHtml(final String modificationFontAttributes, final String noteFontAttributes, final String transitionFontAttributes, final String encoding)
    {
        this.modificationFontAttributes = modificationFontAttributes;
        this.noteFontAttributes = noteFontAttributes;
        this.transitionFontAttributes = transitionFontAttributes;
        this.encoding = encoding;
    }

    public void addNewline()
    {
        this.buffer.append("<BR>");
    }
    
    /**
     * Puts a BR before every header but the first, so a blank line separates entries; an empty
     * buffer gets none.
     */
    private void addPreHeader()
    {
        if (this.buffer.length() > 0)
            this.addNewline();
    }
    
    public void addModificationHeader(final String header)
    {
        addPreHeader();
        this.buffer.append("<FONT " + this.modificationFontAttributes + ">" + StringUtils.encodeString(header, this.encoding) + "</FONT><BR>");
    }
    
    public void addNoteHeader(final String header)
    {
        addPreHeader();
        this.buffer.append("<FONT " + this.noteFontAttributes + ">" + StringUtils.encodeString(header, this.encoding) + "</FONT><BR>");
    }
    
    public void addTransitionHeader(final String header)
    {
        addPreHeader();
        this.buffer.append("<FONT " + this.transitionFontAttributes + ">" + StringUtils.encodeString(header, this.encoding) + "</FONT><BR>");
    }
    
    public void beginLogText()
    {}
    
    public void addLogText(final String text)
    {
        this.buffer.append(StringUtils.encodeString(text, this.encoding) + "<BR>");
    }

    public void endLogText()
    {}
    
    public void addToExtendedTextBuffer(final String txt)
    {
        //have at least one extended text code here, don't try to parse extranious line separators
        for (char c : txt.toCharArray()){
        	// A chunk holding DB_LESS_THAN is stored with no separator, so it joins the next
        	// chunk; any other chunk ends with the line separator.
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
            // The converted text becomes a single encoded line, and the buffer is emptied so later
            // entries do not repeat it.
            addLogText(ExtendedTextMgr.fromDatabaseString(this.extendedTextBuffer.toString()).toText());
            this.extendedTextBuffer.setLength(0);
        }
    }
    
    public String finish()
    {
        return this.buffer.toString();
    }

}
