/*
 * Reads one input stream of a launched process on its own thread, line by line until end of stream
 * or an I/O error. When built with the error flag, it appends each line to a buffer that getErrors
 * returns; otherwise lines are read and dropped.
 */
package com.torlavex.cs.applet;

import com.torlavex.cs.applet.gui.MsgBox;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class that intercepts an input stream from another application and capturing all
 * error data into a string buffer.
 */
class StreamGobbler extends Thread
{
    StreamGobbler(InputStream is, Frame frame, boolean error)
    {
        stream = is;
        myFrame = frame;
        isError = error;

        errMessages = new StringBuffer();
    }

    /* 
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            // Decodes with the encoding named by the file.encoding system property.
            isr = new InputStreamReader(stream, System.getProperty("file.encoding"));
            br = new BufferedReader(isr);

            String line = null;

            while( (line = br.readLine()) != null)
            {
                if(isError)
                {
                    // Lines are joined with no separator, so the lines "a" and "b" come back as
                    // "ab".
                    errMessages.append(line);
                }
            }
        }
        catch(IOException ioe)
        {
            // A read failure ends the loop and shows a modal message from this thread.
            MsgBox.MessageBox(myFrame, ioe.getMessage());
        }
        finally
        {
            try
            {
                if(br != null)
                    br.close();
                if(isr != null)
                    isr.close();
            }
            catch(IOException e)
            {}
        }

    }
    
    /**
     * Return the output appended into a string
     */
    public String getErrors()
    {
        // Called before the thread ends, this returns only the lines read so far.
        return errMessages.toString();
    }

    private InputStream stream;
    private Frame myFrame;
    private boolean isError;
    private StringBuffer errMessages;
}
