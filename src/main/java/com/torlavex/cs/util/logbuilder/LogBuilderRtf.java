/*
 * Renders a log as an RTF body fragment with no enclosing document group. Each header is a bold
 * group ending in \par, and each text line is a plain group ending in \par; both are encoded in
 * the "RTF" mode of StringUtils. A header after the first is preceded by a bare \par. beginLogText
 * and endLogText write nothing, and extended text is buffered and flushed as one text line.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderRtf implements LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilderRtf.java,5.1.1:java:W#1 %";
    
    
    public static final LogBuilder.Factory FACTORY =
        new LogBuilder.Factory()
        {
            public LogBuilder createBuilder()
            {
                return new LogBuilderRtf();
            }
        };
    
    final StringBuilder buffer = new StringBuilder(256);
    final StringBuilder extendedTextBuffer = new StringBuilder(256); //add new buffer for extended text
    
    public LogBuilderRtf()
    {}
    
    public void addNewline()
    {
        this.buffer.append("\\par");
    }
    
    private void addHeader(final String header)
    {
        // Trace: header "A", text "x", header "B" give {\b A \par }{x \par }\par{\b B \par }, with
        // the extra \par only before "B".
        if (this.buffer.length() > 0)
            addNewline();
        
        this.buffer.append("{\\b " + StringUtils.encodeString(header, "RTF") + " \\par }");
    }
    
    public void addModificationHeader(final String header)
    {
        this.addHeader(header);
    }
    
    public void addNoteHeader(final String header)
    {
        this.addHeader(header);
    }
    
    public void addTransitionHeader(final String header)
    {
        this.addHeader(header);
    }
    
    public void beginLogText()
    {}
    
    public void addLogText(final String text)
    {
        this.buffer.append("{" + StringUtils.encodeString(text, "RTF") + " \\par }");
    }

    public void endLogText()
    {}
    
    public void addToExtendedTextBuffer(final String txt)
    {
        //have at least one extended text code here, don't try to parse extranious line separators
        for (char c : txt.toCharArray()){
        	// A chunk holding DB_LESS_THAN is kept without a separator and joins the next chunk;
        	// other chunks end with the line separator.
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
            // Flushing an empty buffer adds nothing; otherwise the converted text becomes one
            // group and the buffer is reset.
            addLogText(ExtendedTextMgr.fromDatabaseString(this.extendedTextBuffer.toString()).toText());
            this.extendedTextBuffer.setLength(0);
        }
    }
    
    public String finish()
    {
        return this.buffer.toString();
    }
    
}
