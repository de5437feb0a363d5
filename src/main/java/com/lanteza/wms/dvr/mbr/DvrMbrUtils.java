package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * @return true when every time reset of the store's recording moved its packet time forward
	 * (its time map records have increasing packet times)
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		// With no manifest there is nothing to contradict, so the store counts as increasing.
		if (manifest == null)
			return true;

		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : manifest.getRecordedEntries(998))
		{
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			// Entries without a time mapping are skipped and do not end the check.
			if (record == null)
				continue;
			long packetTime = record.packetTimecode;
			// Equal times fail too, so times must strictly increase. Example: 0, 5000, 5000 gives
			// false.
			if (packetTime <= lastPacketTime)
				return false;
			lastPacketTime = packetTime;
		}
		return true;
	}

	/**
	 * @return packet time when the packet times of all the stores increase, else UTC time
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		for (IDvrStreamStore store : stores)
		{
			// Null stores are skipped. One store that fails moves every store to UTC time.
			if (store != null && !arePacketTimesIncreasing(store))
				return IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
