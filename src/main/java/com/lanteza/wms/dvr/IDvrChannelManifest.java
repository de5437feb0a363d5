package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public interface IDvrChannelManifest
{
	public void addToManifest(DvrManifestEntry chunk);
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range);
	public boolean isEmpty();
	public long getDvrTime();
	public int getType();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeCurrent);
	public List<DvrManifestEntry> getRecordedEntries(long timecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int maxResults);
	public long getClosestStartTime(long timecode);
	public List<DvrManifestEntry> getLiveEntries();
	public int getNumberLiveEntries(long timecode);
	public int getNumberLiveEntries(long startTimecode, long endTimecode);
	public int getNumberRecordedEntries(long timecode);
	public int getNumberRecordedEntries(long startTimecode, long endTimecode);
	public List<DvrManifestEntry> getLiveEntries(long timecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maxResults);
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public void serialize(DataOutputStream stream, boolean metadataOnly);
	public byte[] serialize(boolean metadataOnly);
	public void deserialize(ByteBuffer data);
	public long expandStartTime(long timestamp);
	public long expandEndTime(long timestamp);
}
