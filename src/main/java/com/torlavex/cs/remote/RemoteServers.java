/*
 * Keeps the remote servers registered with this server in memory and mirrors them to
 * remote_servers.xml in the directory given to the constructor. The constructor reads the file
 * once when it exists; after that, add and remove change only the in-memory list, and the file
 * changes only when saveToFile is called. Reads and iterations work on a copy-on-write list, so
 * lookups and saves can run while servers are added or removed. Lookups scan the list in order and
 * return the first match.
 */
package com.torlavex.cs.remote;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * The remote servers registered with this (central) server, kept in remote_servers.xml in the
 * wsconfig folder. The file holds each server's URL, name and release level; its databases and
 * configuration time stamp are not kept, so the first ping after a start fetches the databases.
 */
public class RemoteServers
{
	private static final Logger log = Logger.getLogger(RemoteServers.class);

	private static final String FILE_NAME = "remote_servers.xml";
	private static final String ROOT = "remote-servers";
	private static final String SERVER = "remote-server";
	private static final String URL = "url";
	private static final String NAME = "name";
	private static final String RELEASE_LEVEL = "release-level";

	private final File file;
	/**
	 * Copy-on-write: each loop below iterates over a snapshot, so a concurrent add or remove never
	 * disturbs it, at the cost of copying the array on every change.
	 */
	private final List<RemoteServer> servers = new CopyOnWriteArrayList<RemoteServer>();

	public RemoteServers(String wsconfigDir)
	{
		file = new File(wsconfigDir, FILE_NAME);
		if (file.exists())
		{
			try
			{
				load();
			}
			catch (Exception e)
			{
				// The error is logged, not thrown, so the object stays usable; servers read before
				// the failure stay in the list.
				log.error("Unable to load '" + file + "'. No remote servers are registered.", e);
			}
		}
	}

	private void load() throws XMLStreamException, FileNotFoundException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Turns off resolution of external entity references in the file, so only the file's
			// own content is parsed.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");
			while (reader.hasNext())
			{
				// Any remote-server start element counts, wherever it is nested; all other
				// elements are skipped.
				if (reader.next() == XMLStreamConstants.START_ELEMENT && SERVER.equals(reader.getLocalName()))
				{
					// A missing attribute gives a null URL or name; databases start empty and the
					// time stamp at 0.
					RemoteServer server = new RemoteServer(reader.getAttributeValue(null, URL),
							reader.getAttributeValue(null, NAME), new ArrayList<DatabaseEntry>(), 0);
					String level = reader.getAttributeValue(null, RELEASE_LEVEL);
					// A missing or empty release-level leaves 0; a non-numeric one throws
					// NumberFormatException, which the constructor catches and logs.
					if (level != null && level.length() > 0)
						server.setReleaseLevel(Integer.parseInt(level));
					servers.add(server);
				}
			}
			reader.close();
		}
		finally
		{
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * Synchronized so that two saves do not write the same file at once. Opening the stream
	 * truncates the file, so a failure while writing leaves it partial.
	 */
	public synchronized void saveToFile() throws XMLStreamException
	{
		OutputStream out;
		try
		{
			out = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			log.error("Failure while opening '" + file + "'.", e);
			// Wrapped so that callers handle one exception type.
			throw new XMLStreamException(e);
		}
		try
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			// The newlines and indentation only make the file readable; load ignores them.
			writer.writeCharacters("\n");
			writer.writeStartElement(ROOT);
			writer.writeCharacters("\n");
			for (RemoteServer server : servers)
			{
				writer.writeCharacters("    ");
				writer.writeEmptyElement(SERVER);
				writer.writeAttribute(URL, server.getUrl());
				writer.writeAttribute(NAME, server.getName());
				// Always written, so a level of 0 is stored as "0".
				writer.writeAttribute(RELEASE_LEVEL, String.valueOf(server.getReleaseLevel()));
				writer.writeCharacters("\n");
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
		finally
		{
			IoUtils.closeQuietly(out);
		}
	}

	public void add(RemoteServer server)
	{
		servers.add(server);
	}

	public void remove(RemoteServer server)
	{
		// RemoteServer does not override equals, so only the very instance held in the list is
		// removed, such as one returned by a lookup.
		servers.remove(server);
	}

	/**
	 * A copy, which the caller may sort.
	 */
	public List<RemoteServer> getRemoteServers()
	{
		return new ArrayList<RemoteServer>(servers);
	}

	/**
	 * The server registered under exactly this URL, or null.
	 */
	public RemoteServer getRemoteServer(String url)
	{
		for (RemoteServer server : servers)
		{
			// Exact, case-sensitive match.
			if (server.getUrl().equals(url))
				return server;
		}
		return null;
	}

	public RemoteServer getRemoteServerByName(String name)
	{
		for (RemoteServer server : servers)
		{
			// Case-sensitive, although RemoteServer sorts by name ignoring case.
			if (server.getName().equals(name))
				return server;
		}
		return null;
	}

	public boolean doesRemoteServerNameExists(String name)
	{
		return getRemoteServerByName(name) != null;
	}
}
