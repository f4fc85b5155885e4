/*
 * Runs at most one CR migration at a time, from a named source database into the central CR
 * database, on a background thread. migrateFrom checks that the caller is an Admin of the central
 * database, builds or resumes a queue of CR ids from the source's exporter, and submits a
 * RunMigrate task. When that task ends, it moves the final progress into doneMigrates, clears
 * currentMigrator and may email the result. Request threads and the worker share currentMigrator
 * and doneMigrates, and change them only while holding lock; waiting on a migrator happens outside
 * it.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.audit.AuditConstants;
import com.torlavex.cs.audit.AuditLogger;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.sync.consume.StaleDetector;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: MigrateService.java,32:java:W#1 %")
public class MigrateService {
    private static final Logger log = Logger.getLogger(MigrateService.class);

    /**
     * Runs both the migrate tasks and the one-minute cleanup tasks.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(new NamedThreadFactory("Central CR Migrator"));
    private final Importer importer;
    /**
     * Passed to CvidQueue when the queue is created or resumed.
     */
    private int blockSize;
    private final Emailer emailer = new Emailer();
    private final StaleDetector staleDetector;

    // everything below here must be synchronized
    private Object lock = new Object();
    /**
     * Null when no migrate runs; set in migrateFrom and cleared by RunMigrate when its migrate
     * ends.
     */
    private Migrator currentMigrator;
    /**
     * Keyed by source database; holds the final progress of ended migrates until the one-minute
     * cleanup or a new migrateFrom for that database removes it.
     */
    private final Map<String, MigrateProgress> doneMigrates = Generic.hashMap();

    MigrateService(Importer importer, int blockSize, StaleDetector staleDetector) {
        this.importer = importer;
        this.blockSize = blockSize;
        this.staleDetector = staleDetector;
    }

    public static MigrateService forCentralServer(Importer importer, int batchSize, StaleDetector staleDetector) {
        return new MigrateService(importer, batchSize, staleDetector);
    }

    public static MigrateService forTesting() {
        final FakeImporterExporter fakeIe = new FakeImporterExporter();
        // The test variant overrides newMigrator and getExporter so that one fake serves as
        // importer and exporter. It passes no stale detector and uses "FAKE" as the target id,
        // which skips the system-data and service lookups.
        return new MigrateService(fakeIe, 10, null) {
            @Override
            Migrator newMigrator(CvidQueue cvidsToMigrate, String fromDatabase, Exporter exporter, String email) {
                return new Migrator(cvidsToMigrate, fromDatabase, "FAKE", fakeIe, exporter, null, null);
            }

            @Override
            Exporter getExporter(String fromDatabase) {
                return fakeIe;
            }
        };
    }

    /**
     * Cancel progress
     * 
     * @param centralUser
     *            the user to perform this action
     * @param database
     *            the database to stop migrating from
     */
    public void cancel(UserInfo centralUser, String database) {
        ensureAdmin(centralUser);
        final Migrator migrator;
        // The migrator is taken under the lock but canceled outside it. If nothing runs, or the
        // running migrate is from another database, the call returns quietly and nothing is
        // audited.
        synchronized (lock) {
            if (currentMigrator == null) {
                return;
            }
            if (!currentMigrator.getFromDatabase().equals(database)) {
                return;
            }
            migrator = currentMigrator;
        }

        migrator.cancel();
        audit(centralUser, "stopped migrate of database " + database);
    }

    public MigrateProgress migrateFrom(UserInfo centralUser, String fromDatabase, String email) {
        ensureAdmin(centralUser);
        ensureNotCentral(fromDatabase);
        // Cleanup and the email check come before any locking, so a missing mail setup fails
        // before any work starts.
        deleteStaleMigratePackages();
        ensureEmailSupported(email);
        
        synchronized (lock) {
            // this also will throw if a migrate is in progress from another database
            if (alreadyMigrating(fromDatabase)) {
                return currentMigrator.checkProgressAndException();
            }
            doneMigrates.remove(fromDatabase);
        }

        // Exporter lookup and CR listing run outside the lock because they may be slow or remote;
        // another request may start a migrate meanwhile, which is why the check repeats below.
        Exporter exporter = getExporter(fromDatabase);
        CvidQueue crs = getCrs(centralUser, fromDatabase, exporter);

        audit(centralUser, "started migrate of database " + fromDatabase);
        
        synchronized (lock) {
            // this also will throw if a migrate is in progress from another database
            if (alreadyMigrating(fromDatabase)) {
                return currentMigrator.checkProgressAndException();
            }
            doneMigrates.remove(fromDatabase);
            // The migrator is stored before the task is submitted because RunMigrate reads
            // currentMigrator when it starts.
            this.currentMigrator = newMigrator(crs, fromDatabase, exporter, email);
            threads.submit(new RunMigrate(centralUser, email));
            return currentMigrator.checkProgressAndException();
        }
    }

    private void ensureEmailSupported(String email) {
        if (email == null) {
            return;
        }
        // Email needs both an SMTP server and a from address in system data.
        if (PTUtility.isNullOrEmpty(PTUtility.getSystemData().getSMTPServer()) ||
                PTUtility.isNullOrEmpty(PTUtility.getSystemData().getFromEmailAddr())) {
            throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString("centralEmailNotConfigured"));
        }
    }

    private void ensureNotCentral(String fromDatabase) {
        if (fromDatabase.equals(PTUtility.getSystemData().getCentralCrDatabase())) {
            throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString("centralDatabaseXCannotBeMigrated", fromDatabase));
        }
    }

    private static void deleteStaleMigratePackages() {
        try {
            String tempDir = PTUtility.getTempDir();
            if (tempDir == null) {
                return;
            }
            File tempDirf = new File(tempDir);
            String[] staleMigrates = tempDirf.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("cr_migrate_");
                }
            });
            // File.list returns null when the temp path is not a readable directory.
            if (staleMigrates == null) {
                return;
            }
            for (String stale : staleMigrates) {
                File staleFile = new File(tempDirf, stale);
                log.debug("Found stale migrate package " + staleFile.getPath());
                FileUtils.deleteQuietly(staleFile);
            }
        } catch (IllegalStateException e) {
            // no temp directory available, nothing to clean up
        }
    }

    CvidQueue getCrs(UserInfo centralUser, String fromDatabase, Exporter exporter) {
        // The queue file lives in the system directory and is named from the URL-encoded database,
        // so "my db" uses my+db.migrate_cvids. A queue left by an earlier, unfinished migrate is
        // resumed rather than rebuilt.
        CvidFileStore cvidFile = new CvidFileStore(new File(PTUtility.getSystemDir(), urlEncode(fromDatabase + ".migrate_cvids")));
        CvidQueue cvidsToMigrate = CvidQueue.resume(cvidFile, blockSize);
        if (cvidsToMigrate != null) {
            log.info("Resuming migrate of CRs from '"+fromDatabase + "'.");
            return cvidsToMigrate;
        }
        List cvids = exporter.getExportCandidates(centralUser, fromDatabase);
        // The list is sorted highest first by natural order; ids 3, 10 and 7 are queued as 10, 7,
        // 3.
        Collections.sort(cvids, Collections.reverseOrder());
        return CvidQueue.create(cvids, cvidFile, blockSize);
    }

    private static String urlEncode(String fromDatabase) {
        try {
            return URLEncoder.encode(fromDatabase, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // US-ASCII is always supported
            throw new RuntimeException(e);
        }
    }

    Exporter getExporter(String fromDatabase) {
        DatabaseInfoProvider databaseInfoProvider = ServiceLocator.databaseInfoProvider();
        if (databaseInfoProvider.isDatabaseLocal(fromDatabase)) {
            return ServiceLocator.localExporter();
        } else {
            URI remoteBaseUrl = URI.create(databaseInfoProvider.getRemoteServerUrlFromDatabaseName(fromDatabase));
            return new RemoteExporter(remoteBaseUrl);
        }
    }

    /** @throws ChangeRuntimeException when there's a different database being migrated from */
    private boolean alreadyMigrating(String fromDatabase) {
        // Callers must hold lock, since currentMigrator is read here.
        assert Thread.holdsLock(lock);
        if (currentMigrator == null) {
            return false;
        }
        String currentFromDatabase = currentMigrator.getFromDatabase();
        if (fromDatabase.equals(currentFromDatabase)) {
            return true;
        }
        throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString("alreadyMigratingDatabaseX", currentFromDatabase));
    }

    private void ensureAdmin(UserInfo centralUser) {
        SystemData systemData = PTUtility.getSystemData();
        // The database check is skipped when system data or the central database name is unset.
        // The role check always applies and needs an exact, case-sensitive "Admin".
        if (systemData != null) {
            String centralCrDatabase = systemData.getCentralCrDatabase();
            if (centralCrDatabase != null) {
                if (!centralUser.getDatabase().equals(centralCrDatabase)) {
                    throw new IllegalArgumentException("CRs can only be migrated in the central CR database.");
                }
            }
        }
        if (!"Admin".equals(centralUser.getRole())) {
            throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString("onlyAdminsCanMigrate"));
        }
    }

    /** package-private for testing */
    Migrator newMigrator(CvidQueue cvidsToMigrate, String fromDatabase, Exporter exporter, String email) {
        String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        // The target dbid is found through the central CR database name in system data.
        String dbid = ServiceLocator.databaseInfoProvider().getDatabase(centralDatabase).getDbid();
        return new Migrator(cvidsToMigrate, fromDatabase, dbid, importer, exporter, staleDetector, email);
    }

    /**
     * Await progress for the given database.
     * 
     * @throws InterruptedException if the calling thread is interrupted
     * @throws ChangeRuntimeException when no migrate is in progress or done for the database
     */
    public MigrateProgress awaitProgress(String database, long timeout) throws InterruptedException {
        // get what there is here, and release the lock as fast as we can
        final MigrateProgress progress;
        final Migrator migrator;
        synchronized (lock) {
            // A done result is returned, or its stored error rethrown, without waiting.
            progress = doneMigrates.get(database);
            if (progress != null) {
                progress.checkException();
                return progress;
            }
            // Nothing running or done for this database, including after the one-minute cleanup,
            // is reported as an error.
            if (currentMigrator == null || !currentMigrator.getFromDatabase().equals(database)) {
                log.debug("Awaiting progress for '" + database + "' when there is no migrate in progress.");
                throw new ChangeRuntimeException(StringBundle.forName("51_patch").getResourceString("migrateAlreadyCompletedForX", database));
            }
            migrator = currentMigrator;
        }
        // The wait happens outside the lock so other requests and the worker's final update are
        // not blocked.
        MigrateProgress progress2 = migrator.awaitProgress(timeout);
        progress2.checkException();
        return progress2;
    }

    private void clearDoneMigrateLater(final MigrateProgress doneMigrate) {
        threads.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // keep the finished result around for a minute
                    TimeUnit.MINUTES.sleep(1);
                } catch (InterruptedException e) {
                    // This restores the interrupt flag; the entry is then cleared early.
                    Thread.currentThread().interrupt();
                }

                synchronized (lock) {
                    // The identity check leaves alone any newer result that a later migrate of the
                    // same database stored.
                    if (doneMigrates.get(doneMigrate.getDatabase()) == doneMigrate) {
                        doneMigrates.remove(doneMigrate.getDatabase());
                        log.debug("Cleared a done migrate.");
                    }
                }
            }
        });
    }

    /**
     * @return null if there's no migrate in progress
     */
    public MigrateProgress checkProgress() {
        Migrator migrator;
        synchronized (lock) {
            // Only a running migrate is reported; done results in doneMigrates are not.
            if (currentMigrator == null) {
                return null;
            }
            migrator = currentMigrator;
        }
        return migrator.checkProgressAndException();
    }

    private void emailWhenDone(MigrateProgress progress, String emailAddress) {
        if (emailAddress == null) {
            return;
        }
        StringProvider ids = StringBundle.forName("51_patch");
        try {
            // A stored failure is rethrown here and sends the failure email with its message
            // instead.
            progress.checkException();
            if (progress.isCanceled()) {
                // A canceled migrate gets the stopped subject but the same counts body as a
                // success.
                emailer.sendEmail(emailAddress, ids.getResourceString("migrateStoppedEmailSubject"),
                        ids.getResourceString("migrateSuccessEmailXofXFromX",
                                progress.getCompletedCrs(), progress.getTotalCrs(), progress.getDatabase()));
            } else {
                emailer.sendEmail(emailAddress, ids.getResourceString("migrateSuccessEmailSubject"),
                        ids.getResourceString("migrateSuccessEmailXofXFromX",
                                progress.getCompletedCrs(), progress.getTotalCrs(), progress.getDatabase()));
            }
        } catch (RuntimeException e) {
            emailer.sendEmail(emailAddress, ids.getResourceString("migrateFailedEmailSubject"),
                    ids.getResourceString("migrateFailedEmailFromDatabaseXDueToX", progress.getDatabase(), e.getMessage()));
        }
    }

    private class RunMigrate implements Runnable {
        final UserInfo centralUser;
        final String emailAddress;

        public RunMigrate(UserInfo centralUser, String emailAddress) {
            this.centralUser = centralUser;
            this.emailAddress = emailAddress;
        }

        @Override
        public void run() {
            // This reads the migrator stored by migrateFrom before this task was submitted.
            Migrator migrator = currentMigrator;
            assert migrator != null;
            try {
                migrator.migrate(centralUser);
            } catch (RuntimeException e) {
                log.error("Could not migrate all CRs from  '" + migrator.getFromDatabase() + "'. "+e.getMessage());
                if(log.isDebugEnabled()) {
                    log.debug("Exception during migrate.", e);
                }
            } finally {
                MigrateProgress progress;
                synchronized (lock) {
                    assert migrator == currentMigrator;
                    // Storing the final snapshot, scheduling its cleanup and clearing
                    // currentMigrator happen in one locked step, so a reader holding the lock sees
                    // the database as either running or done.
                    progress = migrator.checkProgress();
                    doneMigrates.put(migrator.getFromDatabase(), progress);
                    clearDoneMigrateLater(progress);
                    currentMigrator = null;
                }
                // The email goes out after the lock is released.
                emailWhenDone(progress, emailAddress);
            }
        }
    }

    void audit(UserInfo user, String description) {
        // This does nothing unless admin auditing is enabled; the description goes under
        // migrate_details before the trail is printed.
        if (!PTUtility.getSystemData().adminAuditEnabled()) {
            return;
        }
        Map auditInfo = Generic.hashMap();
        AuditLogger auditTrail = new AuditLogger(user.getUser(), AuditConstants.OperationType.MIGRATE, auditInfo);
        auditInfo.put("migrate_details", description);
        auditTrail.printAuditTrail();
    }
    
}
