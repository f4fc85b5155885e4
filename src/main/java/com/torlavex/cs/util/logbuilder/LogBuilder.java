/*
 * Declares the calls a log renderer takes: one header per entry by kind, its text between
 * beginLogText and endLogText, extended text buffered then flushed, and finish for the rendered
 * string. Factory supplies new builders.
 */
package com.torlavex.cs.util.logbuilder;

/**
 * This builds Transition/Notes/Modification logs.
 *
 */
public interface LogBuilder
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: LogBuilder.java,3.1.1:java:W#1 %";
    
    public void addNoteHeader(String header);
    public void addModificationHeader(String header);
    public void addTransitionHeader(String header);
    
    public void beginLogText();
    public void addLogText(String text);
    public void endLogText();
    
    public void addToExtendedTextBuffer(String txt);
    public void flushExtendedTextBuffer();
    
    public String finish();
    
    public static interface Factory
    {
        public LogBuilder createBuilder();
    }
}
