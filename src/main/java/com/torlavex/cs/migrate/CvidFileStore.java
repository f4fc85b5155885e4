/*
 * Stores a list of CVIDs in one file as back-to-back 4-byte big-endian ints with no header, so
 * three CVIDs take 12 bytes. write replaces the whole file and read returns the values in the same
 * order. An empty list is stored by deleting the file, and read reports a missing file as an empty
 * list.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A file-based implementation of {@link CvidStore}.
 */
class CvidFileStore implements CvidStore
{
  public static final String SCCS_ID = "@(#) %full_filespec: CvidFileStore.java,2:java:W#2 %";

  private static final Logger log = Logger.getLogger(CvidFileStore.class);

  private final File file;

  public CvidFileStore(File file)
  {
    this.file = file;
  }

  @Override
  public void write(List<Integer> cvids) throws IOException
  {
    // With no file, read gets a FileNotFoundException and returns an empty list, so deleting here
    // round-trips the empty case.
    if (cvids.isEmpty())
    {
      file.delete();
      return;
    }

    DataOutputStream out =
        new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try
    {
      for (Integer cvid : cvids)
        out.writeInt(cvid);
      // Closing inside the try flushes the buffer, so a failed final write still throws; the quiet
      // close in finally only matters when an exception was already thrown.
      out.close();
    }
    finally
    {
      IoUtils.closeQuietly(out);
    }
  }

  @Override
  public List<Integer> read() throws IOException
  {
    List<Integer> cvids = Generic.arrayList();

    DataInputStream in;
    try
    {
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    }
    catch (FileNotFoundException e)
    {
      return Collections.emptyList();
    }

    try
    {
      // Loops until readInt hits end of file. A trailing fragment shorter than four bytes also
      // ends in EOFException and is dropped.
      while (true)
        cvids.add(in.readInt());
    }
    catch (EOFException ok)
    { /* End of file */
    }
    catch (IOException e)
    {
      // Any other read error throws away the values read so far and returns an empty list instead
      // of a partial one.
      log.error("Error reading CVID file '" + file + "'.", e);
      return Collections.emptyList();
    }
    finally
    {
      IoUtils.closeQuietly(in);
    }

    return cvids;
  }

  @Override
  public String toString()
  {
    return "CVID file " + file;
  }
}
