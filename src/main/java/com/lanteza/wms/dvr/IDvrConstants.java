package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	/**
	 * The time scale a DVR time is given in: the store's own DVR time, the source's packet time, or UTC.
	 */
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeScaleUtils passes a DVR_TIME request through unchanged; the other scales are
		 * converted through the time map.
		 */
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
