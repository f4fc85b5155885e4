/*
 * Renders a log as plain lines. Each header and each text line is encoded in the "CSV" mode of
 * StringUtils and ended with the PTUtility line separator. Every header after the first is
 * preceded by an extra separator, leaving a blank line between entries. beginLogText and
 * endLogText write nothing. Extended text collects in its own buffer and becomes one text line
 * when flushed. finish returns the buffer without clearing it.
 */
package com.torlavex.cs.util.logbuilder;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

public class LogBuilderCsv implements LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilderCsv.java,5.1.1:java:W#1 %";
    
    
    final StringBuilder buffer = new StringBuilder();
    final StringBuilder extendedTextBuffer = new StringBuilder(256); //add new buffer for extended text
    
    /**
     * Shared factory; each call returns a fresh builder, since every builder keeps its own
     * buffers.
     */
    public static final LogBuilder.Factory FACTORY =
        new LogBuilder.Factory()
        {
            public LogBuilder createBuilder()
            {
                return new LogBuilderCsv();
            }
        };
    
    public LogBuilderCsv()
    {}
    
    public void addNewline()
    {
        this.buffer.append(PTUtility.Line_Separator);
    }
    
    private void addAnyHeader(final String header)
    {
        if (this.buffer.length() > 0)
            this.addNewline();

        this.buffer.append(StringUtils.encodeString(header, "CSV") + PTUtility.Line_Separator);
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
        this.buffer.append(StringUtils.encodeString(text, "CSV") + PTUtility.Line_Separator);
    }
    
    public void endLogText()
    {}
    
    public void addToExtendedTextBuffer(final String txt)
    {
        //have at least one extended text code here, don't try to parse extranious line separators
        txt.toCharArray();
        // A chunk containing DB_LESS_THAN is stored without a separator, so it runs straight into
        // the next chunk; plain chunks "a" then "b" are stored as "a" sep "b" sep.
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
            // Parses the stored text with ExtendedTextMgr and writes it as one encoded line, then
            // empties the buffer so the next entry starts fresh; an empty buffer adds nothing.
            addLogText(ExtendedTextMgr.fromDatabaseString(this.extendedTextBuffer.toString()).toText());
            this.extendedTextBuffer.setLength(0);
        }
    }
    
    public String finish()
    {
        return this.buffer.toString();
    }
}
