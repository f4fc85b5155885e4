/*
 * Simulates export and import for testing. Each call sleeps briefly or only logs a warning, then
 * returns fixed results, with no session or engine calls.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Fakes being an importer and exporter for testing.
 */
@Version("@(#) %full_filespec: FakeImporterExporter.java,7:java:W#1 %")
public class FakeImporterExporter extends Importer implements Exporter
{
  private static final Logger log = Logger.getLogger(FakeImporterExporter.class);

  @Override
  public List<Integer> getExportCandidates(UserInfo centralUser, String exportDatabase)
  {
    try
    {
      log.warn("Faking query for CRs to migrate");
      // Sleeps to imitate the query's delay. If interrupted, it restores the flag and still
      // returns the fixed list.
      TimeUnit.MILLISECONDS.sleep(1000);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }

    List<Integer> cvids = Generic.arrayList();
    // The candidates are always CVIDs 0 through 99.
    for (int i = 0; i < 100; i++)
      cvids.add(i);
    return cvids;
  }

  @Override
  public File exportCrs(UserInfo centralUser,
                        String exportDatabase,
                        List<Integer> cvids,
                        String ignoreVersionDelimiterOption,
                        String ignoreReleaseDelimiterOption)
  {
    try
    {
      Thread.sleep(250);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    // Always returns the same path, and nothing is written to it.
    return new File("/fake/path");
  }

  @Override
  public void importCrs(UserInfo centralUser, File dir)
  {
    try
    {
      log.warn("Faking CR import into central");
      // Overrides Importer.importCrs, so the role check, path check, copy and engine call there
      // never run.
      Thread.sleep(750);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void finishExport(UserInfo centralUser, String database)
  {
    log.warn("Faking CR export for " + database);
  }
}
