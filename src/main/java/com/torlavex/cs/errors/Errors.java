/*
 * Keeps one in-memory list of ServerError per ErrorComponent in a single shared instance, and
 * moves errors flagged for persistence to and from an XML file in the system directory. saveToFile
 * writes a server-errors root with one error element per flagged error, carrying component, name,
 * code and time attributes, path and server for database errors, url for remote-server errors, and
 * nested param elements. initialize reads that shape back, rebuilding each error through newError
 * and appending it to its component's list. The two file methods are synchronized; the lists
 * themselves are handed out without locking.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorComponent;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * The errors of the server's components (hosts, databases, remote servers, licence servers), one
 * list per component. Errors marked to be persisted are kept in a file in the system directory
 * and read back at start.
 */
public class Errors
{
    private static final Logger log = Logger.getLogger(Errors.class);

    private static final String ERRORS_FILE = "server_errors.xml";
    private static final String TAG_ROOT = "server-errors";
    private static final String TAG_ERROR = "error";
    private static final String TAG_PARAM = "param";

    /**
     * Eager singleton; with the constructor private, every caller shares these lists.
     */
    private static final Errors INSTANCE = new Errors();

    private final Map<ErrorComponent, List<ServerError>> errors = new EnumMap<ErrorComponent, List<ServerError>>(ErrorComponent.class);

    private Errors()
    {
        // Every component gets an empty list up front, so getErrors and the reader never see null
        // for any component.
        for (ErrorComponent component : ErrorComponent.values())
        {
            errors.put(component, new ArrayList<ServerError>());
        }
    }

    public static Errors getInstance()
    {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T extends ServerError> List<T> getErrors(ErrorComponent component)
    {
        // The cast is unchecked: the caller picks T, and an element of another subtype fails only
        // when read as T. The live list is returned, so callers add and remove errors through it.
        return (List<T>) errors.get(component);
    }

    public int getErrorCount()
    {
        // Sums all component list sizes, e.g. two host errors and one database error give 3.
        int count = 0;
        for (List<ServerError> list : errors.values())
        {
            count += list.size();
        }
        return count;
    }

    private static File getFile()
    {
        return new File(PTUtility.getSystemDir(), ERRORS_FILE);
    }

    /**
     * Reads the persisted errors back into the lists. A missing file means no errors.
     */
    public synchronized void initialize() throws XMLStreamException, IOException
    {
        File file = getFile();
        if (!file.exists())
        {
            return;
        }
        InputStream in = new FileInputStream(file);
        try
        {
            XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
            // error and params track the error element being read; params is null outside one, so
            // stray param elements there are ignored.
            ServerError error = null;
            List<String> params = null;
            while (reader.hasNext())
            {
                int event = reader.next();
                if (event == XMLStreamReader.START_ELEMENT && TAG_ERROR.equals(reader.getLocalName()))
                {
                    // A component name matching no constant, or a missing or non-numeric time,
                    // throws and stops the read; errors appended before that stay in the lists.
                    ErrorComponent component = ErrorComponent.valueOf(reader.getAttributeValue(null, "component"));
                    error = newError(component);
                    error.setName(reader.getAttributeValue(null, "name"));
                    error.setErrorCode(reader.getAttributeValue(null, "code"));
                    error.setTime(new Date(Long.parseLong(reader.getAttributeValue(null, "time"))));
                    if (error instanceof DatabaseError)
                    {
                        ((DatabaseError) error).setPath(reader.getAttributeValue(null, "path"));
                        ((DatabaseError) error).setServer(reader.getAttributeValue(null, "server"));
                    }
                    else if (error instanceof RemoteServerError)
                    {
                        ((RemoteServerError) error).setUrl(reader.getAttributeValue(null, "url"));
                    }
                    params = new ArrayList<String>();
                    // The error is listed as soon as its start tag is read; its parameters are
                    // filled in at the end tag.
                    errors.get(component).add(error);
                }
                else if (event == XMLStreamReader.START_ELEMENT && TAG_PARAM.equals(reader.getLocalName()) && params != null)
                {
                    // getElementText consumes up to the param's end tag, so the loop carries on at
                    // the next sibling.
                    params.add(reader.getElementText());
                }
                else if (event == XMLStreamReader.END_ELEMENT && TAG_ERROR.equals(reader.getLocalName()) && error != null)
                {
                    // No param elements give null parameters, matching saveToFile, which writes
                    // none for null; an empty array that was saved also reads back as null.
                    error.setErrorParameters(params.isEmpty() ? null : params.toArray(new String[params.size()]));
                    error = null;
                    params = null;
                }
            }
            reader.close();
        }
        finally
        {
            // XMLStreamReader.close does not close the underlying stream, so the file stream is
            // closed here, also when parsing throws.
            in.close();
        }
    }

    private static ServerError newError(ErrorComponent component)
    {
        // Any component other than host, database or remote server becomes a LicenseError.
        switch (component)
        {
        case HOST:
            return new HostError();
        case DATABASE:
            return new DatabaseError();
        case REMOTE_SERVER:
            return new RemoteServerError();
        default:
            return new LicenseError();
        }
    }

    /**
     * Writes the errors marked to be persisted to the errors file.
     */
    public synchronized void saveToFile() throws XMLStreamException
    {
        OutputStream out = null;
        try
        {
            // The file is truncated and rewritten from all lists on each save; unflagged errors
            // are simply absent from it.
            out = new FileOutputStream(getFile());
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(TAG_ROOT);
            for (Map.Entry<ErrorComponent, List<ServerError>> entry : errors.entrySet())
            {
                for (ServerError error : entry.getValue())
                {
                    if (!error.isToBePersisted())
                    {
                        continue;
                    }
                    writer.writeStartElement(TAG_ERROR);
                    writer.writeAttribute("component", entry.getKey().name());
                    // String.valueOf turns a null name into the text "null", which initialize
                    // reads back as that string; the same holds for a null path below.
                    writer.writeAttribute("name", String.valueOf(error.getName()));
                    writer.writeAttribute("code", error.getErrorCode());
                    // An error with no time is stamped with the current time when written, so it
                    // reads back with the save time.
                    writer.writeAttribute("time", String.valueOf(error.getTime() == null ? System.currentTimeMillis() : error.getTime().getTime()));
                    if (error instanceof DatabaseError)
                    {
                        DatabaseError dbError = (DatabaseError) error;
                        writer.writeAttribute("path", String.valueOf(dbError.getPath()));
                        // Server is optional: when absent, getAttributeValue returns null on
                        // reading and the error keeps a null server.
                        if (dbError.getServer() != null)
                        {
                            writer.writeAttribute("server", dbError.getServer());
                        }
                    }
                    else if (error instanceof RemoteServerError && ((RemoteServerError) error).getUrl() != null)
                    {
                        writer.writeAttribute("url", ((RemoteServerError) error).getUrl());
                    }
                    if (error.getErrorParameters() != null)
                    {
                        for (String param : error.getErrorParameters())
                        {
                            writer.writeStartElement(TAG_PARAM);
                            // A null parameter is written as empty text and reads back as an empty
                            // string, not null.
                            writer.writeCharacters(param == null ? "" : param);
                            writer.writeEndElement();
                        }
                    }
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        }
        catch (IOException e)
        {
            log.error("Unable to write " + getFile(), e);
            // Write failures are logged and rethrown as XMLStreamException, the only checked
            // exception this method declares.
            throw new XMLStreamException(e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // A failed close is only logged, so it cannot hide an exception already thrown
                    // from the try block.
                    log.warn("Unable to close " + getFile(), e);
                }
            }
        }
    }
}
