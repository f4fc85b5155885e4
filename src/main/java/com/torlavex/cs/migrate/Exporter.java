package com.torlavex.cs.migrate;

import com.torlavex.cs.user.UserInfo;

import java.io.File;
import java.util.List;

/**
 * Exports CRs of a database (local or on a remote server) as migrate packages for the central
 * CR database.
 */
interface Exporter
{
  /** The cvids of the CRs of the database that can be migrated. */
  List<Integer> getExportCandidates(UserInfo centralUser, String exportDatabase);

  /** A package holding the given CRs; EmptyPackageException when none needs migrating. */
  File exportCrs(UserInfo centralUser, String exportDatabase, List<Integer> cvids,
                 String ignoreVersionDelimiterOption, String ignoreReleaseDelimiterOption);

  void finishExport(UserInfo centralUser, String database);
}
