package com.torlavex.cs.util;

import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.licensing.License;

/**
 * Holds one checked-out license with its creation and last-access times, in milliseconds. Both
 * staleness and linger use the same 30-minute span.
 */
class LicenseRecord {

    // After 30 minutes with no activity the license is considered stale and
    // should be checked in.
    private static final long MAX_IDLE_TIME = DateUtils.minToMs(30);

    private License license;

    private long lastAccessTime;

    private long createTime;

    private String licenseName;

    public LicenseRecord(License license, String licenseName) {
        this.license = license;
        this.lastAccessTime = System.currentTimeMillis();
        this.createTime = System.currentTimeMillis();
        // A null name becomes "", so isCheckedOutByName reports false.
        if (licenseName == null) {
            this.licenseName = "";
        } else {
            this.licenseName = licenseName;
        }
    }

    /**
     * @return whether or not this license is considered stale. A stale license
     *         is one which hasn't been used in the last 30 minutes, so the
     *         license can be returned to the pool.
     */
    boolean isLicenseStale() {
        // Strictly after the deadline: with lastAccessTime 0, the record is stale only once the
        // clock passes 1,800,000.
        final long staleAt = lastAccessTime + MAX_IDLE_TIME;
        if (System.currentTimeMillis() > staleAt) {
            return true;
        }
        return false;
    }

    /**
     * @return whether or not this license has met it minimum linger time. A
     *         license's linger time is simply the period after which we may
     *         actually check in the license. If the minimum linger time has
     *         not been met, the creation time is stored as last access time.
     */
    boolean hasMinimumLingerTimeBeenMet() {
        final long lingerEndTime = createTime + MAX_IDLE_TIME;
        if (System.currentTimeMillis() > lingerEndTime) {
            return true;
        }
        // This moves lastAccessTime back to createTime, so any access since creation no longer
        // counts toward staleness.
        lastAccessTime = createTime;
        return false;
    }

    public void updateLastAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    public License getLicense() {
        return license;
    }

    public boolean isCheckedOutByName() {
        return licenseName.length() > 0;
    }

    public String getLicenseName() {
        return licenseName;
    }

}
