package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.licensing.License;
import com.torlavex.licensing.LicenseException;
import com.torlavex.licensing.LicenseExpiredException;
import com.torlavex.licensing.LicenseNotAvailableException;
import com.torlavex.licensing.LicenseNotFoundException;

/**
 * This class encapsulate the process of acquiring and validating licenses
 * for Change Synergy
 */
public interface LicenseManager
{
    /**
     * @param userInfo
     *            The user the license will be associated with
     * @exception LicenseNotFoundException
     *                License file not found
     * @exception LicenseNotAvailableException
     *                License number and type requested not available
     * @exception LicenseException
     *                Runtime exception on the license (implementation specific)
     */
    public void checkLicense(UserInfo userInfo)
            throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException;

    /**
     * @param userInfo
     *            The user the license will be associated with
     * @param licenseName
     *            The name of the license to check
     * @exception LicenseNotFoundException
     *                License file not found
     * @exception LicenseNotAvailableException
     *                License number and type requested not available
     * @exception LicenseException
     *                Runtime exception on the license (implementation specific)
     */        
    public void checkLicenseByName(UserInfo userInfo, String licenseName)
            throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException;

    /**
     * Validates that a valid license file exists that contains the particular feature.
     *
     * @param licenseName the feature for which a valid license is needed
     * @exception LicenseNotFoundException
     *                License file not found
     * @exception LicenseNotAvailableException
     *                Designated license number not available
     * @exception LicenseException
     *                Runtime exception on the license (implementation specific)
     * @throws LicenseExpiredException the license is expired
     */
    public void validateLicenseByName(String licenseName)
            throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException;

    /**
     * Checks out central licenses.
     * @param licenseName the name of the license
     * @param delay the delay to apply
     * @throws CentralLicenseException this exception is thrown if the
     * requested central license could not be checked out.
     * @throws RemoteLicenseException this exception is thrown if the 
     * requested remote license could not be checked out.
     */
    public void checkoutCentralLicenses(String licenseName, int delay) throws CentralLicenseException, RemoteLicenseException;


    /**
     * method to check if there are additional remote licenses available
     * @param licenseName - the name of the license
     * @return true if there are additional licenses, false otherwise
     */
    public boolean checkIfAdditionalRemoteLicenseIsAvailable(String licenseName);

    /**
     * @return true if the check central licenses did not encounter any problems.
     */
    public boolean hasCorrectCentralLicenses();

    /**
     * Called by the heartbeat callback of the license server when a heartbeat
     * from the server is lost.
     *
     * @param l -
     *            The lost license
     */
    public void lostLicense(License l);

    /**
     * Called by the heartbeat callback of the license server when a heartbeat
     * from the server is received.
     *
     * @param l -
     *            The received license
     */
    public void gotLicense(License l);

    /**
     * Tries to release the given license
     *
     * @param licenseName
     *            - the name of the license to release
     *
     * @return boolean - true if the license has been given back, or has not
     *         been checked out.
     *
     * @exception LicenseException
     *                Runtime exception on the license (implementation specific)
     */
    public boolean attemptLicenseRelease(String licenseName) throws LicenseException;

    /**
     * gets the support id associated with this installation
     *
     * @return String - the support id
     */
    public String getSupportId();

    /**
     * gets the support id password associated with this installation
     *
     * @return String - the support id password
     */
    public String getSupportPassword();


    /**
     * Starts the license manager.
     */
    public void start();

    /**
     * @return the path of the folder that contains the license file.
     */
    public String getLicensePath();

    /**
     * @return the name of the license file.
     */
    public String getLicenseFile();

}
