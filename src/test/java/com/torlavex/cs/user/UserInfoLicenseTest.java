/*
 * Checks that a change user's licence check is refused. The test loads the shipped configuration
 * and registers the local admin service and a LicenseManagerImpl that reads license_data.txt from
 * the wsconfig directory. It then expects performLicenseCheck to throw a LicensingException
 * carrying the configured licenseNotAvailable text.
 */
package com.torlavex.cs.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torlavex.cs.config.SystemDataTest;
import com.torlavex.cs.util.LicenseManagerImpl;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.junit.Test;

/** The licence gate every login and request passes: without a licence server it refuses. */
public class UserInfoLicenseTest
{
    @Test
    public void licenseCheckRefusesUser() throws Exception
    {
        // The configuration is loaded first, because the licence file path and the expected
        // message below are both read through PTUtility.
        SystemDataTest.loadShippedConfiguration();
        ServiceLocator.setLocalAdminService(LocalAdminService.getInstance());
        ServiceLocator.setLicenseManager(new LicenseManagerImpl(PTUtility.getWsconfigDir() + "license_data.txt"));
        // Both database arguments are the same engine path.
        UserInfo user = UserInfo.forChangeUser("User", "alice", "runtime/engine/changedb", "runtime/engine/changedb");
        try
        {
            user.performLicenseCheck();
            fail("a licence was granted");
        }
        catch (LicensingException e)
        {
            // The expected message is looked up from the resource strings, so the test follows
            // whatever wording the configuration holds.
            assertEquals(PTUtility.getSystemData().getResourceString("licenseNotAvailable"), e.getMessage());
        }
    }
}
