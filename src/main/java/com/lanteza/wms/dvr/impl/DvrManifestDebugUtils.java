/*
 * Logs a manifest's recorded entries at info level for inspection, walking the channel types in
 * CHANNEL_TYPES order (0, 8, 9, 18, 998, 999), one line per entry with the prefix and type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestDebugUtils
{
	/**
	 * Logs every entry of the manifest, channel by channel.
	 */
	public static void dumpManifest(String prefix, IDvrManifest manifest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrManifestDebugUtils.class);
		for (int type : DvrInternalManifest.CHANNEL_TYPES)
		{
			for (DvrManifestEntry entry : manifest.getRecordedEntries(type))
				logger.info(prefix + " " + type + " " + entry);
		}
	}
}
