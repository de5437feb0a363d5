/*
 * Lets a LicenseCounter ask whether a license slot may be accepted.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] x);
}
