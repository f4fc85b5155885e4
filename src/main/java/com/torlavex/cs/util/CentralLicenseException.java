/*
 * Declares a license exception for this package that only carries a message to LicenseException.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;
import com.torlavex.licensing.LicenseException;

@Version("%full_filespec: CentralLicenseException.java,1:java:W#1 %")
public class CentralLicenseException extends LicenseException
{
	public CentralLicenseException(String message)
	{
		super(message);
	}
}
