package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.licensing.License;
import com.torlavex.licensing.LicenseControl;
import com.torlavex.licensing.LicenseControlFactory;
import com.torlavex.licensing.LicenseException;
import com.torlavex.licensing.LicenseExpiredException;
import com.torlavex.licensing.LicenseNotAvailableException;
import com.torlavex.licensing.LicenseNotFoundException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Thread safe class to manage license checkout and checkin for concurrent
 * access. A license that has not been used in the last 30 minutes is
 * considered stale and is checked in.
 * 
 */
public class LicenseManagerImpl implements LicenseManager {

    private static final Logger log = Logger.getLogger(LicenseManagerImpl.class);

    /**
     * Runs the background loops one task at a time on a single thread. shutdown() interrupts that
     * thread through shutdownNow, and each loop treats the interrupt as its signal to exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LicenseControl licenseControl;

    private String licensePath;

    private String licenseFile;

    private static final int INITIAL_MAP_SIZE = 113;

    /**
     * Base licenses are keyed by user name alone. Named licenses are keyed by user name plus
     * feature name.
     */
    private ConcurrentHashMap<String, LicenseRecord> licenses = new ConcurrentHashMap<String, LicenseRecord>(
            INITIAL_MAP_SIZE);

    /**
     * Records whose license was reported lost. While a key is here, checks for that key fail
     * rather than check out a second license. gotLicense moves the record back to licenses.
     */
    private ConcurrentHashMap<String, LicenseRecord> lostLicenses = new ConcurrentHashMap<String, LicenseRecord>(
            INITIAL_MAP_SIZE);

    /**
     * Passed to every newLicense call made by this class.
     */
    private static final int[] expiryDays = { 1 };

    // Central server base change license.
    private License centralLicense;

    /**
     * Set only by lostLicense. While it is set, checkoutCentralLicenses throws instead of checking
     * out a new central license, until gotLicense restores it.
     */
    private License lostCentralLicense;

    // Central server remote change licenses.
    private License remoteLicense;

    /**
     * Set only by lostLicense. It blocks new remote checkouts in the same way until gotLicense
     * restores it.
     */
    private License lostRemoteLicense;

    // Number of remote licenses we expect to exist on the central server.
    private int numberOfRemoteLicenses;

    /**
     * Feature data passed as is to LicenseControlFactory.newLicense for base licenses. The
     * constructor also uses it to probe the server version.
     */
    private static final int[] tl_Change_Base_1_0 = {
        140, 117, 69, 143, 149, 214, 152, 142, 146, 140, 157, 88, 150, 262, 70, 183, 133, 141, 138, 141, 64, 215, 154,
        159, 73, 141, 149, 134, 153, 275, 152, 142, 88, 71, 96, 194, 71, 219, 73, 129, 76, 135, 74, 136, 93, 156, 106,
        148, 72, 154, 74, 145, 77, 149, 75, 67, 81, 69, 82, 155, 80, 153, 64, 90, 82, 151, 84, 153, 88, 152, 86, 146,
        78, 148, 74, 145, 83, 143, 77, 132, 164, 119, 182, 145, 190, 147, 163, 144, 144, 142, 155, 77, 270, 114, 68,
        152, 131, 143, 292, 143, 222, 163, 152, 161, 71, 130, 256, 136, 151, 137, 150, 144, 76, 73, 204, 154, 260, 148,
        149, 131, 137, 137, 135, 138, 64
    };

    /**
     * Feature data passed as is to newLicense for the central server license.
     */
    private static final int[] tl_Change_CentralServer_1_0 = {
        140, 117, 69, 143, 149, 214, 152, 142, 146, 140, 157, 88, 150, 262, 70, 183, 133, 141, 138, 141, 64, 215, 154,
        159, 73, 141, 149, 293, 153, 135, 152, 142, 65, 71, 76, 152, 147, 159, 151, 257, 139, 234, 137, 136, 66, 156,
        78, 284, 148, 282, 152, 259, 140, 149, 138, 67, 81, 69, 152, 155, 91, 200, 100, 182, 156, 160, 211, 100, 203,
        67, 289, 69, 142, 81, 152, 77, 152, 97, 140, 85, 262, 66, 67, 68, 147, 80, 163, 76, 268, 95, 265, 84, 206, 81,
        270, 82, 131, 143, 136, 143, 223, 163, 152, 161, 71, 130, 256, 136, 151, 137, 150, 144, 76, 73, 204, 154, 260,
        148, 149, 131, 137, 137, 135, 138, 64
    };

    /**
     * Feature data passed as is to newLicense for remote server licenses, including the probe in
     * checkIfAdditionalRemoteLicenseIsAvailable.
     */
    private static final int[] tl_Change_RemoteServer_1_0 = {
        140, 117, 69, 143, 149, 214, 152, 142, 146, 140, 157, 88, 150, 262, 70, 183, 133, 141, 138, 141, 64, 215, 154,
        159, 73, 141, 149, 134, 72, 285, 81, 142, 88, 71, 96, 262, 71, 263, 73, 129, 76, 135, 74, 244, 93, 156, 106,
        148, 72, 154, 74, 145, 77, 289, 75, 215, 81, 198, 82, 155, 159, 153, 181, 90, 208, 151, 142, 153, 81, 152, 67,
        146, 142, 148, 262, 145, 284, 143, 280, 132, 138, 119, 67, 145, 236, 147, 163, 144, 144, 142, 155, 77, 269, 114,
        68, 152, 131, 143, 278, 143, 238, 163, 152, 161, 71, 130, 256, 136, 151, 137, 150, 144, 76, 73, 204, 154, 260,
        148, 149, 131, 137, 137, 135, 138, 64
    };

    /**
     * Every failure below logs and returns early. licenseControl then stays null, and no shutdown
     * hook is registered. When the file cannot be read, licensePath also stays null.
     */
    public LicenseManagerImpl(String licenseFile) {
        this.licenseFile = licenseFile;
        try {
            licensePath = IoUtils.readFile(this.licenseFile);
        } catch (FileNotFoundException fnfe) {
            log.error("Unable to find license file '" + this.licenseFile + "'. A license server must be "
                      + "configured in order for Change to work properly.");
            return;
        } catch (IOException ioe) {
            log.error("An error occurred file reading the license file '" + this.licenseFile + "'. "
                      + "A license server must be configured in order for Change to work properly.", ioe);
            return;
        }

        // An empty file gives a licensePath of "" and no licenseControl.
        if (licensePath.length() == 0) {
            log.error("The license file '" + licenseFile + "' is empty and contains no data."
                      + "A license server must be configured in order for Change to work properly.");
            return;
        }

        try {
            int[] version = { 2008, 11, 1 };
            licenseControl = LicenseControlFactory.getLicenseControl(licensePath, version);
            // This probe license is only handed to checkServerVersion and is never checked out.
            License license = LicenseControlFactory.newLicense(tl_Change_Base_1_0, "testServerVersion", 2, 1, 0,
                    expiryDays);
            try {
                licenseControl.checkServerVersion(license);
            } catch (LicenseException le) {
                log.error("License server check has failed, Change must be configured "
                          + "against an appropriate Torlavex license server.");
                log.error(le.getLicenseError());
                return;
            }
            // decalre that we're going to do manual heartbeats for this
            // platform:
            if (System.getProperty("os.name").indexOf("AIX") != -1) {
                // Manual mode must be declared before doManualHeartBeat starts calling
                // doHeartbeat.
                licenseControl.useManualHeartbeats();
                doManualHeartBeat();
            }
            licenseControl.setHeartbeatListener(new LicenseHeartBeat(this));
        } catch (LicenseException licenseex) {
            log.error("Failed to establish successful connection to license server.", licenseex);
            log.error(licenseex.getLicenseError());
            return;
        }

        // Registered only after the server connection has succeeded.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                shutdown();
            }
        });
    }

    /**
     * Periodically calls doHeartbeat() on the licenseControl for platforms that
     * require manual heartbeats.
     */
    public void doManualHeartBeat() {
        // The loop sleeps first, so the first heartbeat comes 2 minutes after this call. Any error
        // other than an interrupt is logged and the loop keeps going, so one failed heartbeat does
        // not stop later ones.
        this.executor.execute(new Runnable() {
            public void run() {
                long interval = DateUtils.minToMs(2);
                while (true) {
                    try {
                        Thread.sleep(interval);
                        licenseControl.doHeartbeat();
                    } catch (InterruptedException ie) {
                        // Restore the interrupt status before leaving the loop.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        log.error("Unexpected error while managing licenses: " + t.getMessage(), t);
                    }
                }
            }
        });
    }

    public void start() {
        // Checks for stale licenses once a minute. Errors are handled as in doManualHeartBeat.
        this.executor.execute(new Runnable() {
            public void run() {
                long interval = DateUtils.minToMs(1);
                while (true) {
                    try {
                        Thread.sleep(interval);
                        removeStaleLicenses();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        log.error("Unexpected error while managing licenses: " + t.getMessage(), t);
                    }
                }
            }
        });
    }

    /**
     * Called upon VM shutdown to perform graceful shutdown of license
     * management.
     */
    private void shutdown() {
        log.debug("Shutting down LicenseManager.");
        this.executor.shutdownNow();
    }

    /**
     * Check each license record to see if the license has gone stale and should
     * be checked in.
     */
    private void removeStaleLicenses() {
        // The keySet view is weakly consistent, so concurrent puts and removes do not break the
        // iteration. get can return null for a key removed in the meantime, and releaseLicense
        // returns false for a null record.
        Set<String> keys = licenses.keySet();
        for (String key : keys) {
            // Only staleness is checked here. The minimum linger time is not.
            if (releaseLicense(licenses.get(key), false, true)) {
                licenses.remove(key);
            }
        }
    }

    /**
     * @param uinfo
     *            The user to check out a license for.
     */
    public void checkLicense(UserInfo uinfo) throws LicenseNotFoundException, LicenseNotAvailableException,
            LicenseExpiredException, LicenseException {

        // We should not have to do anything if we are a remote server.
        if (ServiceLocator.getServerTypeService().isRemoteServer()) {
            // Remote servers skip per-user licensing entirely.
            return;
        }

        String user = uinfo.getUser();
        String role = uinfo.getRole();
        
        // The database admin acting under the "_InternalUser" role needs no license. user must not
        // be null.
        if (user.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()) &&
                "_InternalUser".equals(role)) {
            return;
        }
        
        LicenseRecord record = licenses.get(user);
        if (record != null) {
            if (log.isDebugEnabled()) {
                log.debug("License already checked out for: " + user);
            }
            // Update the last accessed time.
            record.updateLastAccessTime();
        } else if ((record = lostLicenses.get(user)) != null) {
            // Throw a new exception stating we have
            // no license currently available.
            throw new LicenseNotAvailableException("License server appears to be " + "unreachable at this time.");
        } else {
            log.debug("Checking out a license for: " + user);
            // Attempt to lock the license for this user.
            License license = LicenseControlFactory.newLicense(tl_Change_Base_1_0, user, 2, 1, 0, expiryDays);
            try {
                license.Out();
            } catch (LicenseException le) {
                try {
                    // Rethrows the cause when it is one of the three specific types, and otherwise
                    // rethrows le. A null cause makes "throw null" raise a NullPointerException,
                    // which the Throwable branch turns back into le.
                    throw le.getCause();
                } catch (LicenseNotFoundException lnfe) {
                    throw lnfe;
                } catch (LicenseNotAvailableException lnae) {
                    throw lnae;
                } catch (LicenseExpiredException lee) {
                    throw lee;
                } catch (Throwable t) {
                    throw le;
                }
            }
            // Add the license to the cache.
            LicenseRecord newRecord = new LicenseRecord(license, null);
            // The record is cached only after Out succeeded.
            licenses.put(user, newRecord);
        }
    }

    /**
     * Checks out a license for the given feature name on behalf of the user.
     */
    public void checkLicenseByName(UserInfo uinfo, String featureName) throws LicenseNotFoundException,
            LicenseNotAvailableException, LicenseExpiredException, LicenseException {
        // The two parts are joined with no separator, so user "bob" and feature "X" give key
        // "bobX". lostLicense and gotLicense first try getKeyString() plus the feature name, then
        // getKeyString() alone.
        String key = uinfo.getUser() + featureName;

        LicenseRecord record = licenses.get(key);
        if (record != null) {
            log.debug("License already checked out for: " + uinfo.getUser());
            // Update the last accessed time.
            record.updateLastAccessTime();
        } else if ((record = lostLicenses.get(key)) != null) {
            // Throw a new exception stating we have
            // no license currently available.
            throw new LicensingException("License server appears to be " + "unreachable at this time.");
        } else {
            log.debug("Checking out a license for: " + uinfo.getUser());
            // Attempt to lock the license for this user.
            License license = LicenseControlFactory.newLicense(featureName, uinfo.getUser(), 2, 1, 0, expiryDays);
            try {
                // A record created with a non-empty featureName is later checked in with In_Name.
                // An empty featureName makes releaseLicense use In instead.
                license.Out_Name();
            } catch (LicenseException le) {
                try {
                    throw le.getCause();
                } catch (LicenseNotFoundException lnfe) {
                    throw lnfe;
                } catch (LicenseNotAvailableException lnae) {
                    throw lnae;
                } catch (LicenseExpiredException lee) {
                    throw lee;
                } catch (Throwable t) {
                    throw le;
                }
            }
            // Add the license to the cache.
            LicenseRecord newRecord = new LicenseRecord(license, featureName);
            licenses.put(key, newRecord);
        }
    }

    /**
     * Attempt to check out a base and remote change license from the license
     * server for this database. The method will attempt to retrieve new
     * licenses if either is or both are currently missing, and will keep
     * existing licenses if they are already checked out.
     * 
     * @param user
     *            the license account name.
     * @param numberOfRemoteLicenses
     *            the number of remote licenses expected.
     */
    public void checkoutCentralLicenses(String user, int numberOfRemoteLicenses) throws CentralLicenseException,
            RemoteLicenseException {
        // The expected count is stored before any checkout, so hasCorrectCentralLicenses compares
        // against it even when a checkout below throws.
        this.numberOfRemoteLicenses = numberOfRemoteLicenses;
        if (centralLicense == null) {
            if (lostCentralLicense != null) {
                throw new CentralLicenseException(PTUtility.getSystemData().getResourceString("centralLicenseError"));
            }
            centralLicense = LicenseControlFactory.newLicense(tl_Change_CentralServer_1_0, user, 2, 1, 0, expiryDays);
            try {
                centralLicense.Out();
            } catch (LicenseException le) {
                // Reset to null so that the next call tries a fresh checkout.
                centralLicense = null;
                log.error("Failed to check out central server license: " + le.getLicenseError());
                throw new CentralLicenseException(le.getLicenseError());
            }
        }
        if (remoteLicense == null) {
            // First time checking out a remote change license.
            if (lostRemoteLicense != null) {
                throw new RemoteLicenseException(PTUtility.getSystemData().getResourceString("centralLicenseError"));
            }
            // A count of 0 leaves remoteLicense null, which hasCorrectCentralLicenses accepts as
            // correct.
            if (numberOfRemoteLicenses != 0) {
                remoteLicense = LicenseControlFactory.newLicense(tl_Change_RemoteServer_1_0, user, 2,
                        numberOfRemoteLicenses, 0, expiryDays);
                try {
                    remoteLicense.Out();
                } catch (LicenseException le) {
                    remoteLicense = null;
                    log.error("Failed to check out remote server license: " + le.getLicenseError());
                    throw new RemoteLicenseException(le.getLicenseError());
                }
            }
        } else {
            /*
             * Check number of remote licenses, check them back in and check them
             * back out if the number has changed.
             */
            if (remoteLicense.getNumberOfLicenses() != numberOfRemoteLicenses) {
                try {
                    // The old license is checked in before one with the new count is checked out.
                    // A new count of 0 leaves none held.
                    remoteLicense.In();
                    if (numberOfRemoteLicenses == 0) {
                        remoteLicense = null;
                    } else {
                        remoteLicense = LicenseControlFactory.newLicense(tl_Change_RemoteServer_1_0, user, 2,
                                numberOfRemoteLicenses, 0, expiryDays);
                        remoteLicense.Out();
                    }
                } catch (LicenseException le) {
                    // Any failure in In or Out leaves remoteLicense null, so the next call starts
                    // from the first-checkout branch.
                    remoteLicense = null;
                    log.error("Failed to check out remote server license: " + le.getLicenseError());
                    throw new RemoteLicenseException(le.getLicenseError());
                }
            }
        }
    }

    /**
     * @return true if we are not the central server, or if we are the central
     *         server and have the correct central licenses
     */
    public boolean hasCorrectCentralLicenses() {
        if (!ServiceLocator.getServerTypeService().isCentralServer()) {
            // We are not the central server.
            return true;
        }
        if (centralLicense == null) {
            return false;
        }
        // A missing remote license is correct only when none are expected.
        if (remoteLicense == null) {
            if (numberOfRemoteLicenses != 0) {
                return false;
            }
        } else {
            if (remoteLicense.getNumberOfLicenses() != numberOfRemoteLicenses) {
                return false;
            }
        }
        // If we get here, then we are the central server and have the correct
        // central licenses.
        return true;
    }

    @Override
    public boolean checkIfAdditionalRemoteLicenseIsAvailable(String user) {
        // The distinct name keeps this probe apart from the remote license held under user. It
        // returns true only if both Out and In succeed.
        License license = LicenseControlFactory.newLicense(tl_Change_RemoteServer_1_0, user + "checkForAdditional", 2,
                1, 0, expiryDays);
        try {
            license.Out();
            license.In();
            return true;
        } catch (LicenseException le) {
            return false;
        }

    }

    @Override
    public void validateLicenseByName(String featureName) throws LicenseNotFoundException,
            LicenseNotAvailableException, LicenseExpiredException, LicenseException {
        // This only validates against licensePath and does not check out a license.
        License license = LicenseControlFactory.newLicense(featureName, "validatation", 1, 1, 0, expiryDays);
        license.setLicensePath(licensePath);
        license.Validate_License();
    }

    public void lostLicense(License l) {
        // The central and remote licenses are matched first. Any other license is looked up in
        // licenses by key string plus feature name, then by key string alone.
        if (l.equals(centralLicense)) {
            lostCentralLicense = centralLicense;
            centralLicense = null;
        } else if (l.equals(remoteLicense)) {
            lostRemoteLicense = remoteLicense;
            remoteLicense = null;
        } else {
            String keyString = l.getKeyString();
            String licenseFeatureName = getLicenseFeatureName(l);
            String key = keyString + licenseFeatureName;
            LicenseRecord record = licenses.get(key);
            if (record != null) {
                licenses.remove(key);
                lostLicenses.put(key, record);
            } else {
                // Try using key string only
                record = licenses.get(keyString);
                if (record != null) {
                    licenses.remove(keyString);
                    lostLicenses.put(keyString, record);
                }
            }
        }
    }

    public void gotLicense(License l) {
        // Mirror of lostLicense, moving records back out of the lost state.
        if (l.equals(lostCentralLicense)) {
            centralLicense = lostCentralLicense;
            lostCentralLicense = null;
        } else if (l.equals(lostRemoteLicense)) {
            remoteLicense = lostRemoteLicense;
            lostRemoteLicense = null;
        } else {
            // Try using key string and license feature name
            String keyString = l.getKeyString();
            String licenseFeatureName = getLicenseFeatureName(l);
            String key = keyString + licenseFeatureName;
            LicenseRecord record = lostLicenses.get(key);
            if (record != null) {
                lostLicenses.remove(key);
                licenses.put(key, record);
            } else {
                // Try using key string only
                record = lostLicenses.get(keyString);
                if (record != null) {
                    lostLicenses.remove(keyString);
                    licenses.put(keyString, record);
                }
            }
        }
    }

    @Override
    public boolean attemptLicenseRelease(String key) throws LicenseException {
        // Only the minimum linger time is checked here, not staleness. A missing key gives false
        // and leaves the map unchanged.
        if (releaseLicense(licenses.get(key), true, false)) {
            licenses.remove(key);
            return true;
        }
        return false;
    }

    @Override
    public String getSupportId() {
        // "" when the constructor did not reach the license server.
        if (licenseControl == null) {
            return "";
        } else {
            return licenseControl.getSupportId();
        }
    }

    @Override
    public String getSupportPassword() {
        if (licenseControl == null) {
            return "";
        } else {
            return licenseControl.getSupportPassword();
        }
    }

    @Override
    public String getLicensePath() {
        return licensePath;
    }

    @Override
    public String getLicenseFile() {
        return this.licenseFile;
    }

    /**
     * Actually does the work of releasing the license held by the license
     * record. Optionally it checks whether the licenses linger time has expired
     * and whether the license is considered 'stale'.
     * 
     * @param record
     *            the license record to release.
     * @param checkLingerTime
     *            flag signaling to check if linger time has expired.
     * @param checkStale
     *            flag signaling whether to check if the record is stale.
     * @return whether the license was released.
     */
    private boolean releaseLicense(LicenseRecord record, boolean checkLingerTime, boolean checkStale) {
        if (record == null) {
            return false;
        }
        if (checkLingerTime) {
            if (!record.hasMinimumLingerTimeBeenMet()) {
                return false;
            }
        }
        if (checkStale) {
            if (!record.isLicenseStale()) {
                return false;
            }
        }
        String licenseFeatureName = getLicenseFeatureName(record.getLicense());
        // Base licenses have no feature name, so they are validated against "Change-Base".
        if (licenseFeatureName.isEmpty()) {
            licenseFeatureName = "Change-Base";
        }
        try {
            validateLicenseByName(licenseFeatureName);
        } catch (LicenseException e) {
            log.debug("Failed to validated license before check in, license will not be checked in at this time: "
                      + record.getLicense().getKeyString());
            // The record stays in the map, so a later pass retries the check-in.
            return false;
        }
        // Release the license
        try {
            log.debug("Checking in license: " + record.getLicense().getKeyString());
            // Must match how the license was checked out: Out_Name pairs with In_Name, and Out
            // pairs with In.
            if (record.isCheckedOutByName()) {
                record.getLicense().In_Name();
            } else {
                record.getLicense().In();
            }
            return true;
        } catch (LicenseException le) {
            log.debug("Failed to check in license, license will be retained until " + "successful checkin.");
            return false;
        }
    }

    /**
     * Returns the feature name of the given license, an empty string is
     * returned if the feature name is null.
     * 
     * @param license
     *            the license to get the name for.
     * @return the feature name, or an empty string if the feature name is
     *         <code>null</code>.
     */
    private String getLicenseFeatureName(License license) {
        String licenseFeatureName = license.getFeatureName();
        if (licenseFeatureName == null) {
            licenseFeatureName = "";
        }
        return licenseFeatureName;
    }

}
