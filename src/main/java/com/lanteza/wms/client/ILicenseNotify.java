/*
 * License-slot counterpart of the connection callbacks: accept, reject against a limit, and clean
 * or unclean disconnect, each stamped with a date and ticks.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long ticks);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int limit, Date date, long ticks);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean clean, Date date, long ticks);
}
