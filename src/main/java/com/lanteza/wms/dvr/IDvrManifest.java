/*
 * Contract for a DVR store's manifest: entries go in by batch, import or refresh, are looked up
 * per channel type by index, time key or time range, are purged, and are turned to and from bytes.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR store: its entries per channel type (8 audio, 9 video, 18 data, 0 onMetadata,
 * 998 time map, 999 codec), the next entry indexes and the time map.
 */
public interface IDvrManifest
{
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean metadataOnly);
	public void refreshManifest();

	public DvrChannelManifest getManifestChannel(int type);
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public long getDvrTime(int type);
	public IDvrTimeMap getTimeMap();
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);
	/**
	 * Recorded lookups come as a full list, from a timecode, between two timecodes, capped by
	 * maxResults, or by a range object; the live lookups mirror the timecode forms, and the
	 * getNumber variants count instead of listing.
	 */
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxResults);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getLiveEntries(int type, long timecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxResults);
	public int getNumberLiveEntries(int type, long timecode);
	public long getClosestStartTime(int type, long timecode);
	public long expandStartTime(int type, long timecode);
	public long expandEndTime(int type, long timecode);

	/**
	 * Purging takes two calls: getEntriesToPurge picks a range group for a DVR time, then
	 * purgeEntries takes that group and returns the removed entries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeGroup);

	/**
	 * The metadataOnly flag matches the one importManifest takes.
	 */
	public byte[] serialize(boolean metadataOnly);
	public void deserialize(byte[] data);
}
