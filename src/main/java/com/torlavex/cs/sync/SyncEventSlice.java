package com.torlavex.cs.sync;

import com.torlavex.cs.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * One slice of the sync log: the events of one ID range, kept in the file
 * sync_events.&lt;first id&gt; of the log directory as records {@code <id timestamp crid>}.
 * New events are appended to the file.
 */
class SyncEventSlice implements Closeable
{
	private final SortedMap<Long, SyncEvent> events = new TreeMap<Long, SyncEvent>();
	private final OutputStream out;

	private SyncEventSlice(OutputStream out) {
		this.out = out;
	}

	static SyncEventSlice load(IdRange range, File syncLogDir) throws IOException {
		File file = new File(syncLogDir, "sync_events." + range.firstId());
		SyncEventSlice slice = new SyncEventSlice(new FileOutputStream(file, true));
		if (file.length() > 0) {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream record = null;
				for (int b = in.read(); b != -1; b = in.read()) {
					if (b == SyncEvent.START) {
						record = new ByteArrayOutputStream();
					} else if (b == SyncEvent.END && record != null) {
						String[] parts = record.toString("UTF-8").split(" ", 3);
						SyncEvent event = new SyncEvent(Long.parseLong(parts[0]), Long.parseLong(parts[1]), parts[2]);
						slice.events.put(event.getEventId(), event);
						record = null;
					} else if (record != null) {
						record.write(b);
					}
				}
			} finally {
				IoUtils.closeQuietly(in);
			}
		}
		return slice;
	}

	void putEvent(SyncEvent event) throws IOException {
		String record = (char) SyncEvent.START + (event.getEventId() + " " + event.getTimestamp() + " " + event.getCrid())
				+ (char) SyncEvent.END + "\n";
		out.write(record.getBytes("UTF-8"));
		out.flush();
		events.put(event.getEventId(), event);
	}

	/**
	 * The events with IDs from 'from' to 'to', both included, in ID order.
	 */
	List<SyncEvent> getEvents(long from, long to) {
		return new ArrayList<SyncEvent>(events.subMap(from, to + 1).values());
	}

	public void close() {
		IoUtils.closeQuietly(out);
	}
}
