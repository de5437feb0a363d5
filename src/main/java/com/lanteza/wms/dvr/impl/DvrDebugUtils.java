package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs the durations and packet holders of one chunk period at the given level.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Holders are printed through toString; a null holder prints as "null".
		logger.log(level, prefix + " video " + videoDuration + " " + videoHolder);
		logger.log(level, prefix + " audio " + audioDuration + " " + audioHolder);
		logger.log(level, prefix + " data " + dataDuration + " " + dataHolder);
	}
}
