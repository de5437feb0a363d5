package com.lanteza.wms.dvr;

/**
 * Purges a store's chunks that fall out of its DVR window; told the store's current DVR time as chunks are stored.
 */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	/**
	 * The DVR time set here is the time the window is measured against.
	 */
	public void setCurrentDvrTime(long dvrTime);
}
