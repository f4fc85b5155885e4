/*
 * Renders a log as plain lines; no elements are written. Header and text pass through the "XML"
 * mode of StringUtils and end with the PTUtility line separator, with an extra separator before
 * each header after the first. beginLogText and endLogText write nothing, and finish returns the
 * buffer without clearing it.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderXml implements LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilderXml.java,5.1.1:java:W#1 %";
    
    
    /**
     * Hands out a new builder per call, as each one keeps its own buffers.
     */
    public static final LogBuilder.Factory FACTORY =
        new LogBuilder.Factory()
        {
            public LogBuilder createBuilder()
            {
                return new LogBuilderXml();
            }
        };
    
    private final StringBuilder buffer = new StringBuilder(256);
    private final StringBuilder extendedTextBuffer = new StringBuilder(256); //add new buffer for extended text
    
    public LogBuilderXml()
    {}
    
    public void addNewline()
    {
        this.buffer.append(PTUtility.Line_Separator);
    }
    
    /**
     * Public here, unlike in the CSV builder, so it can also be called without choosing a header
     * kind; the first header gets no leading separator.
     */
    public void addAnyHeader(final String header)
    {
        if (this.buffer.length() > 0)
            this.addNewline();

        this.buffer.append(StringUtils.encodeString(header, "XML") + PTUtility.Line_Separator);
    }
    
    public void addModificationHeader(final String header)
    {
        this.addAnyHeader(header);
    }
    
    public void addNoteHeader(final String header)
    {
        this.addAnyHeader(header);
    }
    
    public void addTransitionHeader(final String header)
    {
        this.addAnyHeader(header);
    }
    
    public void beginLogText()
    {}
    
    public void addLogText(final String text)
    {
        this.buffer.append(StringUtils.encodeString(text, "XML") + PTUtility.Line_Separator);
    }

    
    public void endLogText()
    {}
    
    public void addToExtendedTextBuffer(final String txt)
    {
        //have at least one extended text code here, don't try to parse extranious line separators
        for (char c : txt.toCharArray()){
        	// A chunk containing DB_LESS_THAN is kept without a separator, so it runs into the
        	// next chunk.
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
            // An empty buffer means nothing is pending; otherwise the text is converted, written
            // as one line and cleared.
            addLogText(ExtendedTextMgr.fromDatabaseString(this.extendedTextBuffer.toString()).toText());
            this.extendedTextBuffer.setLength(0);
        }
    }
    
    public String finish()
    {
        return this.buffer.toString();
    }
}
