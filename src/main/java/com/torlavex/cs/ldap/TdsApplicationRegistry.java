/*
 * Keeps an in-memory list of database entries (name, alias, id and registration flags) that is
 * backed by an XML file in the wsconfig directory and shared through one lazily created instance.
 * The constructor fills the list from the file through initialize and parseRegistryEntry. Callers
 * change entries with add, remove, modify and setDeleted, write the whole list back with
 * saveToFile, and tell observers through notifyRegistrar. Lookups and the writer loop iterate over
 * a snapshot copy of the synchronized list, so an add or remove from another thread cannot throw
 * ConcurrentModificationException mid-loop.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Observers registered on this instance are told of changes only when notifyRegistrar is called,
 * not on each add, modify or delete.
 */
public class TdsApplicationRegistry extends Observable
{

    static final Logger log = Logger.getLogger(TdsApplicationRegistry.class);

    /**
     * Element names used by the XML file: the root, one entry element per registry entry, and the
     * child elements inside it. saveToFile writes these names and parseRegistryEntry reads them,
     * so a rename must change both sides at once.
     */
    private static final String TDS_APPLICATION_REGISTRY = "tds-application-registry";
    private static final String ENTRY = "entry";

    private static final String DATABASE_NAME = "database-name";
    private static final String DATABASE_ALIAS = "database-alias";
    private static final String REGISTERED = "registered";
    private static final String REGISTERED_BY_ANOTHER = "registered-by-another";
    private static final String DATABASE_ID = "database-id";
    private static final String MODIFIED = "modified";

    /**
     * Created on the first getInstance call and reused afterwards; the synchronized getter keeps
     * two threads from building and loading two registries.
     */
    private static TdsApplicationRegistry INSTANCE = null;

    /**
     * The directory and file name are joined with no separator, so the wsconfig directory string
     * must end with one; for example "/opt/ws/" gives "/opt/ws/tds_application_registry.xml".
     */
    private final String tdsApplicationRegistryFile;
    private final String TDS_APP_REGISTRY_FILE_NAME = "tds_application_registry.xml";

    /**
     * Each single add, remove or toArray call on this list is locked. The getter below hands out
     * this same live list.
     */
    private List<TdsApplicationRegistryEntry> tdsApplicationRegistryEntries = Collections.synchronizedList(new ArrayList<TdsApplicationRegistryEntry>());

    private TdsApplicationRegistry(String wsconfigDir)
    {
        tdsApplicationRegistryFile = wsconfigDir + TDS_APP_REGISTRY_FILE_NAME;
        try
        {
            // Any load failure is logged only at debug level, so a missing or unreadable file
            // silently leaves an empty registry; the next saveToFile then creates the file.
            initialize();
        }
        catch (Exception e)
        {
            log.debug("Unable to load " + tdsApplicationRegistryFile, e);
        }
    }

    public static synchronized TdsApplicationRegistry getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new TdsApplicationRegistry(PTUtility.getWsconfigDir());
        }
        return INSTANCE;
    }

    /**
     * Returns the name of the first entry whose id equals databaseId, or null when none matches.
     * Entries with a null id are skipped, so a null databaseId never matches.
     */
    public String getDatabaseName(final String databaseId)
    {
        String databaseName = null;
        for (TdsApplicationRegistryEntry entry : new ArrayList<TdsApplicationRegistryEntry>(tdsApplicationRegistryEntries))
        {
            if (entry.getDatabaseId() != null && entry.getDatabaseId().equals(databaseId))
            {
                databaseName = entry.getDatabaseName();
                break;
            }
        }
        return databaseName;
    }

    public void add(TdsApplicationRegistryEntry entry)
    {
        tdsApplicationRegistryEntries.add(entry);
    }

    /**
     * List.remove drops only the first element that is equal to entry by its equals method; it
     * does nothing if there is none.
     */
    public void remove(TdsApplicationRegistryEntry entry)
    {
        tdsApplicationRegistryEntries.remove(entry);
    }

    /**
     * The match on name is exact and case-sensitive; the first match wins and null means no entry
     * has that name.
     */
    public TdsApplicationRegistryEntry getTdsApplicationRegistryEntry(String databaseName)
    {
        TdsApplicationRegistryEntry entry = null;
        for (TdsApplicationRegistryEntry existingEntry : new ArrayList<TdsApplicationRegistryEntry>(tdsApplicationRegistryEntries))
        {
            if (existingEntry.getDatabaseName().equals(databaseName))
            {
                entry = existingEntry;
                break;
            }
        }
        return entry;
    }

    /**
     * Only the first entry with that name is changed. It is flagged modified only when the alias
     * really differs, so resubmitting the same alias does not make isAllRegistered report false.
     * An unknown name is a no-op.
     */
    public void modify(String databaseName, String newDatabaseAlias)
    {
        for (TdsApplicationRegistryEntry entry : new ArrayList<TdsApplicationRegistryEntry>(tdsApplicationRegistryEntries))
        {
            if (entry.getDatabaseName().equals(databaseName))
            {
                if (!entry.getDatabaseAlias().equals(newDatabaseAlias))
                {
                    entry.setDatabaseAlias(newDatabaseAlias);
                    entry.setModified(true);
                }
                break;
            }
        }
    }

    /**
     * Flags the entry without removing it from the list. The deleted flag lives only in memory,
     * because saveToFile writes no element for it.
     */
    public void setDeleted(String databaseName)
    {
        TdsApplicationRegistryEntry entry = getTdsApplicationRegistryEntry(databaseName);
        if (entry != null)
        {
            entry.setDeleted(true);
        }
    }

    /**
     * Rewrites the whole file from a snapshot of the list. A file that cannot be opened is wrapped
     * in XMLStreamException, so callers handle a single exception type.
     */
    public void saveToFile() throws XMLStreamException
    {
        FileOutputStream outputStream;
        try
        {
            outputStream = new FileOutputStream(tdsApplicationRegistryFile);
        }
        catch (FileNotFoundException e)
        {
            log.error("Failure while writing '" + tdsApplicationRegistryFile + "'.", e);
            throw new XMLStreamException(e);
        }

        XMLOutputFactory outputFactory = javax.xml.stream.XMLOutputFactory.newInstance();
        XMLStreamWriter writer = outputFactory.createXMLStreamWriter(outputStream, "UTF-8");
        try
        {
            writer.writeStartDocument("UTF-8", "1.0");
            // The newline and four-space writes only indent the output, four spaces per level; the
            // parser acts on start and end elements and ignores this text.
            writer.writeCharacters("\n");
            writer.writeStartElement(TDS_APPLICATION_REGISTRY);
            for (TdsApplicationRegistryEntry entry : new ArrayList<TdsApplicationRegistryEntry>(tdsApplicationRegistryEntries))
            {
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeStartElement(ENTRY);
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(DATABASE_NAME);
                writer.writeCharacters(entry.getDatabaseName());
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(DATABASE_ALIAS);
                writer.writeCharacters(entry.getDatabaseAlias());
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(DATABASE_ID);
                // A null id is written as an empty element; parseRegistryEntry turns the empty
                // text back into null, so null survives a save and reload.
                if (entry.getDatabaseId() != null)
                {
                    writer.writeCharacters(entry.getDatabaseId());
                }
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(REGISTERED);
                // Flags are written as "true" or "false", which Boolean.valueOf reads back on
                // load.
                writer.writeCharacters(String.valueOf(entry.isRegistered()));
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(REGISTERED_BY_ANOTHER);
                writer.writeCharacters(String.valueOf(entry.isRegisteredByAnother()));
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeCharacters("    ");
                writer.writeStartElement(MODIFIED);
                writer.writeCharacters(String.valueOf(entry.isModified()));
                writer.writeEndElement();
                writer.writeCharacters("\n");
                writer.writeCharacters("    ");
                writer.writeEndElement();
            }

            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        }
        finally
        {
            // XMLStreamWriter.close does not close the underlying stream, so the file stream is
            // closed separately afterwards.
            if (writer != null)
            {
                writer.close();
            }
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * setChanged is needed first because Observable.notifyObservers does nothing unless the
     * changed flag is set; the flag is cleared again once observers are notified.
     */
    public void notifyRegistrar()
    {
        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Returns the live synchronized list, not a copy: changes through it act on the registry
     * directly, and a caller iterating it must synchronize on the list itself.
     */
    public List<TdsApplicationRegistryEntry> getTdsApplicationRegistryEntries()
    {
        return tdsApplicationRegistryEntries;
    }

    /**
     * True only when every entry is registered, unmodified and not deleted; the first failing
     * entry ends the loop. An empty registry yields true.
     */
    public boolean isAllRegistered()
    {
        boolean allRegistered = true;
        for (TdsApplicationRegistryEntry entry : new ArrayList<TdsApplicationRegistryEntry>(tdsApplicationRegistryEntries))
        {
            if (!entry.isRegistered()
                || entry.isModified()
                || entry.isDeleted())
            {
                allRegistered = false;
                break;
            }
        }
        return allRegistered;
    }
    
    /**
     * The whole file is read as a UTF-8 string and re-encoded to bytes for the reader. Coalescing
     * makes getElementText return each value as one string, and external entities are turned off.
     */
    private void initialize() throws XMLStreamException, UnsupportedEncodingException, IOException 
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        ByteArrayInputStream registryIn = null;
        registryIn = new ByteArrayInputStream(IoUtils.readFile(tdsApplicationRegistryFile, "UTF-8").getBytes("UTF-8"));
        XMLStreamReader reader = inputFactory.createXMLStreamReader(registryIn);

        while (reader.hasNext())
        {
            if (reader.isStartElement() && (reader.getLocalName().equals(ENTRY)))
            {
                // Moves past the entry start tag so parseRegistryEntry begins inside the entry.
                reader.next();
                try
                {
                    TdsApplicationRegistryEntry entry = parseRegistryEntry(reader);
                    add(entry);
                }
                catch (Exception e)
                {
                    //problem parsing one of the attributes.
                    log.warn(e.getMessage());
                    // A failed entry is logged and skipped; scanning resumes from wherever the
                    // failed parse left the reader, without the extra next call below.
                    continue;
                }
            }
            reader.next();
        }
        IoUtils.closeQuietly(registryIn);
    }
    
    /**
     * Reads child elements until the closing entry tag. getElementText leaves the reader on each
     * child's end tag, which the end-element branch ignores because its name is not the entry
     * name. Unknown children are ignored and missing flags stay false. For example, an entry
     * holding only database-name "A" and database-alias "B" yields an unregistered, unmodified
     * entry with a null id; without a name or an alias the result is null.
     */
    private TdsApplicationRegistryEntry parseRegistryEntry(XMLStreamReader reader) throws XMLStreamException
    {
        String databaseName = null;
        String databaseAlias = null;
        String databaseId = null;
        boolean registered = false;
        boolean registeredByAnother = false;
        boolean modified = false;

        while (reader.hasNext())
        {
            if (reader.isStartElement())
            {
                String localName = reader.getLocalName();
                if (localName.equals(DATABASE_NAME))
                {
                    databaseName = reader.getElementText();
                }
                else if (localName.equals(DATABASE_ALIAS))
                {
                    databaseAlias = reader.getElementText();
                }
                else if (localName.equals(DATABASE_ID))
                {
                    databaseId = reader.getElementText();
                }
                else if (localName.equals(REGISTERED))
                {
                    registered = Boolean.valueOf(reader.getElementText());
                }
                else if (localName.equals(REGISTERED_BY_ANOTHER))
                {
                    registeredByAnother = Boolean.valueOf(reader.getElementText());
                }
                else if (localName.equals(MODIFIED))
                {
                    modified = Boolean.valueOf(reader.getElementText());
                }
            }
            else if (reader.isEndElement())
            {
                if (reader.getLocalName().equals(ENTRY))
                {
                    break;
                }
            }
            reader.next();
        }

        TdsApplicationRegistryEntry entry = null;
        if ((databaseName != null) && (databaseAlias != null))
        {
            entry = 
        		new TdsApplicationRegistryEntry
        		(
        		 	databaseName, 
        		 	databaseAlias, 
        		 	("".equals(databaseId) ? null : databaseId)
        		);
            entry.setRegistered(registered);
            entry.setRegisteredByAnother(registeredByAnother);
            entry.setModified(modified);
        }
        return entry;
    }

}
