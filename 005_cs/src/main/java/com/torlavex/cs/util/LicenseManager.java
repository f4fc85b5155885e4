/*
 * Declares the licensing operations that a server-side implementation provides: checking a user's
 * license in general or by name, validating a named license, checking out and verifying central
 * licenses, releasing a license, reporting support credentials and license location, and starting
 * and stopping the licensing process.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.licensing.License;
import com.torlavex.licensing.LicenseException;
import com.torlavex.licensing.LicenseExpiredException;
import com.torlavex.licensing.LicenseNotAvailableException;
import com.torlavex.licensing.LicenseNotFoundException;

public interface LicenseManager
{

	public void checkLicense(UserInfo userInfo) throws LicenseNotFoundException, LicenseNotAvailableException,
			LicenseExpiredException, LicenseException, Exception;

	public void checkLicenseByName(UserInfo userInfo, String licName) throws LicenseNotFoundException,
			LicenseNotAvailableException, LicenseExpiredException, LicenseException, Exception;

	public void validateLicenseByName(String licName) throws LicenseNotFoundException,
			LicenseNotAvailableException, LicenseExpiredException, LicenseException, Exception;

	/**
	 * Asks for num licenses of the named kind and reports failure only through the checked
	 * CentralLicenseException.
	 */
	public void checkoutCentralLicenses(String licName, int num) throws CentralLicenseException;

	public boolean checkIfAdditionalServerLicensesAreAvailable(String licName);

	public boolean hasCorrectCentralLicenses();

	/**
	 * Takes the License object that was lost; gotLicense below receives the one that was obtained.
	 */
	public void lostLicense(License lic);

	public void gotLicense(License lic);

	public boolean attemptLicenseRelease(String licName) throws LicenseException;

	public String getSupportId();

	public String getSupportPassword();

	public void start();

	public String getLicensePath();

	public String getLicenseFile();

	public void shutdown();

	public void destroyLicProcess();

}
