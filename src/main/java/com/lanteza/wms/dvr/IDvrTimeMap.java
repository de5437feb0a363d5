package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time map entries (type 998) of a manifest, and the conversion of packet or UTC times to DVR time through them.
 */
public interface IDvrTimeMap
{
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean includeCurrent);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	/**
	 * Returns the time in DVR time; timeScale says which clock the given time is measured in.
	 */
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
