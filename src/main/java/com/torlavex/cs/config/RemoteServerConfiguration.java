/*
 * Holds the central server settings for this server as one shared instance, loaded from an XML
 * file in the wsconfig directory when the class initializes. The constructor first sets a fallback
 * name from the local host name and server port, then parses the file with StAX. Any failure there
 * is only logged, and the values set so far are kept. Setters change only the in-memory values;
 * saveToFile must be called to write them back, and it rewrites the whole file with the name, URL
 * and release level.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Keeps configuration information about the connection to
 * the central server, if there is a connection.
 */
public class RemoteServerConfiguration
{
    private static final Logger log = Logger.getLogger ( RemoteServerConfiguration.class );

    /** The path to the configuration file. */
    private static final String REMOTE_SERVER_CFG_PATH = PTUtility.getWsconfigDir () + "remote_server_configuration.xml";
    /**
     * Element names shared by the reader and the writer; renaming one changes the file format, and
     * the reader then ignores that value in files saved before.
     */
    private static final String URL = "central-url";
    private static final String NAME = "remote-name";
    private static final String RELEASE_LEVEL = "release-level";
    private static final String REMOTE_SERVER_CONFIG = "remote-server-configuration";

    /**
     * Created eagerly during class initialization; the logger and REMOTE_SERVER_CFG_PATH are
     * declared above, so they are already set when the constructor runs.
     */
    private static final RemoteServerConfiguration INSTANCE = new RemoteServerConfiguration ();

    public static RemoteServerConfiguration getInstance ()
    {
        return INSTANCE;
    }

    private RemoteServerConfiguration ()
    {
        try
        {
            // Initialize with an "invalid" correct configuration - the minimum information
            // is something that can uniquely identify the server (host name and port).
            remoteServerName = InetAddress.getLocalHost ().getHostName () + ":" + PTUtility.getServerPort ();
            // If the file has no remote-name element or it is empty, the fallback stays, e.g. host
            // build7 with port 8080 gives build7:8080.
            initFromFile ();
        }
        catch (Exception e)
        {
            // A missing or malformed file lands here, and so does a non-numeric release level; the
            // instance is still created, and getCentralServerUrl reports no server unless a URL
            // was read before the failure.
            log.error ("Unable to load '" + REMOTE_SERVER_CFG_PATH +
                       "'. Torlavex Change will not have a central server attached.");
        }
    }

    /**
     * Initializes member variables from the XML configuration file.
     *
     * @throws    XMLStreamException, IOException on read or parse errors
     */
    private void initFromFile () throws XMLStreamException, UnsupportedEncodingException, IOException
    {
        final String srcCfg = IoUtils.readFile ( REMOTE_SERVER_CFG_PATH, "UTF-8" );

        final ByteArrayInputStream inputStream = new ByteArrayInputStream ( srcCfg.toString ().getBytes ( "UTF-8" ) );
        final XMLInputFactory xmlInputFactory =  XMLInputFactory.newInstance ();
        // Coalescing makes getElementText and getText return one string even when the text arrives
        // as several events; external entities are not resolved.
        xmlInputFactory.setProperty ( XMLInputFactory.IS_COALESCING, true );
        xmlInputFactory.setProperty ( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );

        final XMLStreamReader xmlStreamReader;
        xmlStreamReader = xmlInputFactory.createXMLStreamReader ( inputStream );
        while ( xmlStreamReader.hasNext () )   // Stay in the loop until EOF reached.
        {
            if ( xmlStreamReader.isStartElement () )
            {
                final String localName = xmlStreamReader.getLocalName ();
                if ( localName.equals ( NAME ) )
                {
                    // getElementText leaves the reader on the matching end tag, so the next() at
                    // the bottom of the loop moves past it.
                    String text = xmlStreamReader.getElementText ();
                    if (null != text && 0 < text.length ())
                        remoteServerName = text;
                }
                else if ( localName.equals ( URL ) )
                {
                    centralServerUrl = xmlStreamReader.getElementText ();
                }
                else if ( localName.equals ( RELEASE_LEVEL ) )
                {
                    // Steps from the start tag to its text event and parses that; a non-numeric
                    // value throws NumberFormatException, which ends the load.
                    xmlStreamReader.next ();
                    centralReleaseLevel = Integer.parseInt( xmlStreamReader.getText () );
                }
            }

            xmlStreamReader.next ();
        }
        IoUtils.closeQuietly ( inputStream );
    }

    public void setCentralServerUrl ( final String centralServerUrl )
    {
        this.centralServerUrl = centralServerUrl;
    }

    public String getCentralServerUrl ()
    {
        String url = this.centralServerUrl;
        // Empty and null URLs both mean no central server is attached, so callers need only test
        // for null.
        if (null == url || 0 == url.length ())
            url = null;     // Make sure "attached" server is a "valid" one.
        return url;
    }

    public void setServerName ( final String remoteServerName )
    {
        this.remoteServerName = remoteServerName;
    }

    public String getServerName ()
    {
        return this.remoteServerName;
    }

    public int getCentralReleaseLevel ()
    {
        return this.centralReleaseLevel;
    }

    public void setCentralReleaseLevel ( int centralReleaseLevel )
    {
        this.centralReleaseLevel = centralReleaseLevel;
    }

    /**
     * Stores the current value of the currently "attached" server configuration.
     */
    public void saveToFile () throws XMLStreamException
    {
        XMLStreamWriter writer = null;
        FileOutputStream out = null;

        try
        {
            // Opening the stream truncates the existing file before any element is written.
            out = new FileOutputStream (REMOTE_SERVER_CFG_PATH);
        }
        catch (FileNotFoundException fnfe)
        {
            log.error ("Failure while opening '" + REMOTE_SERVER_CFG_PATH +
                       "'. May not be able to connect to central server the next time Change starts.", fnfe);
            // Let the caller know that it couldn't save the setting...
            throw new XMLStreamException (fnfe);
        }

        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        writer = factory.createXMLStreamWriter(out, "UTF-8");

        try
        {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters ("\n");
            writer.writeStartElement ( REMOTE_SERVER_CONFIG );
            writer.writeCharacters ("\n");

            writer.writeCharacters ("    ");
            writer.writeStartElement( NAME );
            // A null name or URL is written as an empty element; on the next load the reader keeps
            // the host:port fallback for the name and stores an empty URL, which
            // getCentralServerUrl reports as null.
            if ( remoteServerName != null)
            {
                writer.writeCharacters(remoteServerName);
            }
            writer.writeEndElement ();
            writer.writeCharacters ("\n");

            writer.writeCharacters ("    ");
            writer.writeStartElement( URL );
            if ( centralServerUrl != null )
            {
                writer.writeCharacters(centralServerUrl);
            }
            writer.writeEndElement ();
            writer.writeCharacters ("\n");

            writer.writeCharacters ("    ");
            writer.writeStartElement( RELEASE_LEVEL );
            // The -1 default, meaning no known level, is written as an empty element.
            if (centralReleaseLevel > -1 )
            {
                writer.writeCharacters( String.valueOf ( centralReleaseLevel ));
            }
            writer.writeEndElement ();
            writer.writeCharacters ("\n");

            writer.writeEndElement ();
            writer.writeEndDocument();
            writer.flush();
        }
        finally
        {
            if ( writer != null )
            {
                writer.close ();
            }

            // Closing a StAX writer does not close the stream beneath it, so the file stream is
            // closed here as well, with errors ignored.
            IOUtils.closeQuietly ( out );
        }
    }

    /**
     * Volatile makes each value written by a setter visible to other threads, but setting several
     * values, or saving them, is not atomic.
     */
    private volatile String centralServerUrl;
    private volatile String remoteServerName = "";
    private volatile int centralReleaseLevel = -1;
}
