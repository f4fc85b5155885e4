package com.torlavex.cs.migrate;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the cvids of the CRs still to migrate, so a stopped migrate can be resumed.
 */
interface CvidStore
{
  void write(List<Integer> cvids) throws IOException;

  List<Integer> read() throws IOException;
}
