/*
 * Receives license heartbeat callbacks and forwards them to the LicenseManager passed to its
 * constructor: every received heartbeat is passed straight on, but a lost one is passed on only
 * once the try count exceeds MAX_TRIES.
 */
package com.torlavex.cs.util;

import com.torlavex.licensing.License;
import com.torlavex.licensing.LicenseHeartbeatListener;

import org.apache.log4j.Logger;

public class LicenseHeartBeat implements LicenseHeartbeatListener
{
    private static final Logger log = Logger.getLogger(LicenseHeartBeat.class);
    /**
     * A lost callback with tries of 4 or more reaches the manager; tries of 1 to 3 are dropped
     * without logging.
     */
    private static final int MAX_TRIES = 3;

    private LicenseManager licenseManager;

    public LicenseHeartBeat (LicenseManager lm) {
            licenseManager = lm;
    }
    
    public void gotLicense(License l, int tries)
    {
        // The try count is ignored here.
        licenseManager.gotLicense(l);
    }

    public void lostLicense(License l, int tries)
    {
        // Only report the loss after more than MAX_TRIES missed heartbeats.
        if(tries > MAX_TRIES){
            log.debug("Unable to contact the license server for license: " + l.getKeyString());
            licenseManager.lostLicense(l);
        }
    }    
}
