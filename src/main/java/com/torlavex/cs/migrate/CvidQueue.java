package com.torlavex.cs.migrate;

import com.torlavex.cs.ChangeRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The cvids of the CRs still to migrate, handed out in blocks of at most blockSize. A block's cvids leave the queue
 * (and its store) only when the block is completed; a block checked in without completing stays
 * at the head of the queue.
 */
class CvidQueue
{
  private final List<Integer> remaining;
  private final CvidStore store;
  private final int blockSize;
  private boolean checkedOut = false;

  private CvidQueue(List<Integer> cvids, CvidStore store, int blockSize)
  {
    this.remaining = new ArrayList<Integer>(cvids);
    this.store = store;
    this.blockSize = blockSize;
  }

  /**
   * The queue saved by an earlier migrate, or null when nothing is left to resume.
   */
  static CvidQueue resume(CvidStore store, int blockSize)
  {
    List<Integer> cvids;
    try
    {
      cvids = store.read();
    }
    catch (IOException e)
    {
      throw new ChangeRuntimeException(e);
    }
    return cvids.isEmpty() ? null : new CvidQueue(cvids, store, blockSize);
  }

  static CvidQueue create(List<Integer> cvids, CvidStore store, int blockSize)
  {
    CvidQueue queue = new CvidQueue(cvids, store, blockSize);
    queue.save();
    return queue;
  }

  synchronized int size()
  {
    return remaining.size();
  }

  /**
   * One block is out at a time: it is checked in before the next is checked out.
   */
  synchronized Block checkOutBlock()
  {
    if (checkedOut)
      throw new IllegalStateException("A block of CRs is already being migrated.");
    checkedOut = true;
    return new Block(new ArrayList<Integer>(remaining.subList(0, Math.min(blockSize, remaining.size()))));
  }

  private void save()
  {
    try
    {
      store.write(remaining);
    }
    catch (IOException e)
    {
      throw new ChangeRuntimeException(e);
    }
  }

  class Block
  {
    private final List<Integer> cvids;

    private Block(List<Integer> cvids)
    {
      this.cvids = cvids;
    }

    List<Integer> getCvids()
    {
      return cvids;
    }

    void complete()
    {
      synchronized (CvidQueue.this)
      {
        remaining.removeAll(cvids);
        save();
      }
    }

    void checkIn()
    {
      synchronized (CvidQueue.this)
      {
        checkedOut = false;
      }
    }
  }
}
