package com.lanteza.wms.dvr;

/**
 * Plays DVR stores for an HTTP streamer.
 */
public interface IDvrPlayerAdapter
{
	/**
	 * Returns the version to play for the one requested.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamVersion);
}
