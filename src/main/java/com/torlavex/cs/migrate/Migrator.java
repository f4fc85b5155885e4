package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dbaccess.AccentApi;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: Migrator.java,22:java:W#1 %")
class Migrator {
  static final String TEMP_MIGRATE_PACKAGE_PREFIX = "cr_migrate_";
  private static final Logger log = Logger.getLogger(Migrator.class);
  
  private final String fromDb;
  private final Importer importer;
  private final Exporter exporter;
  private final String centralDbid;
  StaleDetector staleDetector;

  private MigrateProgress progress;
  private final Object progressChange = new Object();
  private final CvidQueue remainingCrs;
  
  Migrator(CvidQueue remainingCrs, 
        String fromDb,
        String centralDbid,
        Importer importer, Exporter exporter,
        StaleDetector staleDetector,
        String description) {
    this.remainingCrs = remainingCrs;
    this.fromDb = fromDb;
    this.centralDbid = centralDbid;
    this.importer = importer;
    this.exporter = exporter;
    this.staleDetector = staleDetector;
    this.progress = MigrateProgress.start(fromDb,
        description, remainingCrs.size());
  }

  public String getFromDatabase() {
    return fromDb;
  }

  /**
   * This must not be called more than once per instance.
   */
  public void migrate(UserInfo localUserInfo) {
    synchronized (progressChange) {
      assert !migrateStarted;
      migrateStarted = true;
    }
    
    log.info("Starting migrate of CRs from '" + fromDb + "'.");
    // The stale detector stays paused for the whole migrate. The finally block always resumes it,
    // whether the run succeeds, fails or is canceled.
    if (staleDetector != null) {
        staleDetector.pause(true);
    }
    try {
      while (remainingCrs.size() > 0) {
        // A block is marked complete only after it has been migrated. It is always checked in
        // again, even when migrateBlock throws.
        CvidQueue.Block block = remainingCrs.checkOutBlock();
        try {
          migrateBlock(localUserInfo, block.getCvids());
          block.complete();
          synchronized (progressChange) {
            this.progress = progress.update(remainingCrs.size());
            progressChange.notifyAll();
          }
          // Stale detection runs once after each finished block, while the detector is otherwise
          // paused.
          if (staleDetector != null) {
              staleDetector.detectNow();
          }
        } finally {
          block.checkIn();
        }
      }
      log.info("Finishing CR migrate. Verifying and correcting CR relationships. This may take several "
          + "minutes.");
      // Relationships are verified once, after all blocks are done. doCancel runs the same step,
      // so a stopped migrate also gets its relationships fixed.
      importer.finishMigrate(localUserInfo);
      synchronized (progressChange) {
        this.progress = progress.finish();
        progressChange.notifyAll();
      }
      log.info("Finished migrate of CRs from '" + fromDb + "'.");
    } catch (InterruptedException e) {
      doCancel(localUserInfo);
      Thread.currentThread().interrupt();
    } catch (RuntimeException e) {
      // A runtime failure on an interrupted thread counts as a cancel and is not rethrown. Any
      // other failure is stored in the progress and then rethrown.
      if (Thread.currentThread().isInterrupted()) {
        doCancel(localUserInfo);
      } else {
        synchronized (progressChange) {
          this.progress = progress.fail(e);
          progressChange.notifyAll();
        }
        throw e;
      }
    } finally {
      if (staleDetector != null) {
          staleDetector.pause(false);
      }
      // This runs on every exit path, including cancel and failure.
      exporter.finishExport(localUserInfo, fromDb);
    }
  }

  /**
   * You must own the interrupted status to call this method
   */
  private void doCancel(UserInfo localUserInfo) {
    try {
      log.info("Finishing migrate. Verifying and correcting CR relationships. This may take several"
          + " minutes.");
      importer.finishMigrate(localUserInfo);
    } catch (RuntimeException e) {
      log.warn("An error occured while stopping a CR migrate. It is possible that some CR relationships"
          + " were not created. Remigrating any database should correct this.");
      throw e;
    } finally {
      synchronized (progressChange) {
        this.progress = progress.cancel(remainingCrs.size());
        progressChange.notifyAll();
      }
      log.info("Stopped migrate of CRs from '" + fromDb + "'. This can be resumed later.");
    }
  }

  private boolean canceled = false;
  private boolean migrateStarted = false;
  private MigrateProgress lastProgress;
  /**
   * This only sets a flag and does not interrupt anything. The running migrate notices it at its
   * next isCanceled check, before the next export or import.
   */
  void cancel() {
    synchronized (progressChange) {
      this.canceled = true;
    }
  }
  
  /**
   * @return true if migrate cancelation was requested. This is also equivalent
   * to the calling thread's interrupted status. You must own the interrupted
   * status if this returns true.
   */
  public boolean isCanceled() {
    if (Thread.currentThread().isInterrupted()) {
      return true;
    }
    synchronized (progressChange) {
      return canceled;
    }
  }

  private void migrateBlock(UserInfo info, List<Integer> cvids)
      throws InterruptedException {
    if (isCanceled()) {
      throw new InterruptedException();
    }
    String tempName = DbUtils.GetRandomFileName(TEMP_MIGRATE_PACKAGE_PREFIX);
    File exportedPackage;
    try {
      exportedPackage = exporter.exportCrs(info, fromDb, cvids, tempName, centralDbid);
    } catch (EmptyPackageException e) {
      // Nothing to import for this block.
      return;
    }
    try {
      // This second check lets a cancel that arrives during a long export skip the import. The
      // package is still deleted by the finally block.
      if (isCanceled()) {
        throw new InterruptedException();
      }
      importer.importCrs(info, exportedPackage);
    } finally {
      if (exportedPackage.exists()) {
        deletePackage(info, exportedPackage);
      }
    }
  }

  private void deletePackage(UserInfo info, File exportedPackage) throws InterruptedException {
    // Retry the delete a few times before falling back to accent.
    boolean interrupted = false;
    try {
      // The loop makes at most 10 attempts, sleeping 500 ms after each failure, which adds up to
      // about 5 seconds before the fallback. An interrupt during a sleep is only recorded, so the
      // retries continue.
      for (int i = 0; i < 10; i++) {
        if (FileUtils.deleteQuietly(exportedPackage)) {
          return;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      AccentApi accent = ServiceLocator.accentApi();
      // When there is no accent API, an undeletable package is left in place.
      if (accent != null) {
        // We get here if the file could not be deleted in a timely manner.
        accent.deleteUiTempFile(info, exportedPackage.getName());
      }
    } finally {
      // This throws even after a successful delete at an early return. The interrupt that was
      // swallowed during a sleep is reported once the cleanup is finished.
      if (interrupted) {
        // we own the interrupted status, so throw here
        throw new InterruptedException();
      }
    }
  }

  /**
   * This method will wait until progress changes, and/or
   * it will wait the specified amount of time before returning 
   * the current progress state.
   * 
   * If progress has already changed since the last call to awaitProgress,
   * that new progress is returned.
   * 
   * @param timeout
   *          the time to wait for progress to change
   * @throws InterruptedException
   */
  public MigrateProgress awaitProgress(long timeout) throws InterruptedException {
    synchronized (progressChange) {
      if (progress == null) {
        throw new IllegalStateException("Migrate hasn't started. Try waiting first with 'awaitStart'.");
      }
      // Progress objects are compared by identity, so a change counts only when a different object
      // has been stored. The method waits only if the caller has already seen the current
      // unfinished progress. It returns the current progress whether the wait ends by notify, by
      // timeout or by a spurious wakeup.
      if (lastProgress == progress && !progress.isFinished()) { 
        progressChange.wait(timeout);
      }
      lastProgress = progress;
      return progress;
    }
  }
  
  public MigrateProgress checkProgress() {
    synchronized (progressChange) {
      return progress;
    }
  }
  
  public MigrateProgress checkProgressAndException() {
    synchronized (progressChange) {
      if (progress != null)
        progress.checkException();
      return progress;
    }
  }
}
