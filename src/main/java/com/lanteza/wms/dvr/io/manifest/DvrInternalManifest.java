/*
 * Keeps a DVR store's manifest in memory as one DvrChannelManifest per entry type, held in a
 * TreeMap, and forwards most queries to the channel of the requested type. A channel is created
 * empty when a type is first requested. addToManifest and importManifest keep four next-index
 * counters in step with the entries seen and never lower them. serialize and deserialize carry the
 * counters and the channels as bytes. The inner TimeMap reads channel 998 to convert packet or UTC
 * times to DVR time.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The in-memory manifest of a DVR store: one DvrChannelManifest per entry type, and the next index of
 * each kind of entry (audio, video and data chunks of one period share a chunk index).
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> logClass = DvrInternalManifest.class;

	/**
	 * The types match the code below: 0 onMetadata, 8 audio, 9 video, 18 data, 998 time map, 999
	 * codec.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * Only the media chunk types; getEntriesToPurge and containsTime use them for purging and for
	 * the recording's end.
	 */
	public static final int[] CHUNK_TYPES = {8, 9, 18};

	/**
	 * A TreeMap, so serialize writes the channels in ascending type order.
	 */
	private TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * The next free index of each kind. Adding entries and importing can only raise these
	 * counters; deserialize overwrites them outright.
	 */
	private int nextChunkIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;
	private int nextTimeMapIndex = 0;
	private IDvrTimeMap timeMap = new TimeMap();

	public DvrInternalManifest()
	{
		// Pre-creating every channel means a new manifest serializes all six channels even before
		// it has any entries.
		for (int type : CHANNEL_TYPES)
			channels.put(type, new DvrChannelManifest(type, false, 0, 0));
	}

	/**
	 * Creates and keeps an empty channel for an unknown type, so lookups never get null. That
	 * channel is serialized from then on.
	 */
	private synchronized DvrChannelManifest channel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			channel = new DvrChannelManifest(type, false, 0, 0);
			channels.put(type, channel);
		}
		return channel;
	}

	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		for (DvrManifestEntry entry : entries)
		{
			channel(entry.getType()).addToManifest(entry);
			// Each counter becomes one past the highest index seen, so entries that arrive out of
			// order or twice never lower it. Example: adding chunk indexes 4 and then 2 leaves
			// nextChunkIndex at 5.
			int next = entry.getIndex() + 1;
			switch (entry.getType())
			{
				case 0:
					nextMetadataIndex = Math.max(nextMetadataIndex, next);
					break;
				case 998:
					nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
					break;
				case 999:
					nextCodecIndex = Math.max(nextCodecIndex, next);
					break;
				// Any type other than 0, 998 and 999 advances the shared chunk counter.
				default:
					nextChunkIndex = Math.max(nextChunkIndex, next);
					break;
			}
		}
	}

	/**
	 * Takes over the next indexes of the given manifest and, unless metadataOnly, all its entries.
	 */
	public synchronized void importManifest(IDvrManifest manifest, boolean metadataOnly)
	{
		// Taking the max instead of copying means an import never rewinds indexes this manifest
		// has already handed out.
		nextChunkIndex = Math.max(nextChunkIndex, manifest.getNextChunkIndex());
		nextCodecIndex = Math.max(nextCodecIndex, manifest.getNextCodecIndex());
		nextMetadataIndex = Math.max(nextMetadataIndex, manifest.getNextMetadataIndex());
		nextTimeMapIndex = Math.max(nextTimeMapIndex, manifest.getNextTimeMapIndex());
		if (!metadataOnly)
		{
			// Entries go through addToManifest, so the counters are raised again from the imported
			// entries themselves.
			for (int type : CHANNEL_TYPES)
				addToManifest(manifest.getRecordedEntries(type));
		}
	}

	/**
	 * Nothing to refresh: this manifest is held in memory only.
	 */
	public void refreshManifest()
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channel(type);
	}

	public boolean hasAudio()
	{
		return !channel(8).isEmpty();
	}

	public boolean hasVideo()
	{
		return !channel(9).isEmpty();
	}

	public boolean hasData()
	{
		return !channel(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channel(0).isEmpty();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	/**
	 * @return the DVR time the channel's last entry ends at
	 */
	public long getDvrTime(int type)
	{
		return channel(type).getDvrTime();
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	/**
	 * @return the codec entry in force at the DVR time (the last one starting at or before it)
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// With includeCurrent true, a codec entry starting exactly at dvrTime counts. No entry, or
		// an entry that is not a codec entry, gives null.
		DvrManifestEntry entry = channel(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		return channel(type).getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return channel(type).getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return channel(type).getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		return channel(type).getRecordedEntryByTimeKey(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return channel(type).getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode)
	{
		return channel(type).getRecordedEntries(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		return channel(type).getRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxResults)
	{
		return channel(type).getRecordedEntriesWithLimit(timecode, maxResults);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		return channel(range.getType()).getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public int getNumberRecordedEntries(int type, long startTimecode, long endTimecode)
	{
		return channel(type).getNumberRecordedEntries(startTimecode, endTimecode);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode)
	{
		return channel(type).getLiveEntries(timecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxResults)
	{
		return channel(type).getLiveEntriesWithLimit(timecode, maxResults);
	}

	public int getNumberLiveEntries(int type, long timecode)
	{
		return channel(type).getNumberLiveEntries(timecode);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		return channel(type).getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long timecode)
	{
		return channel(type).expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		return channel(type).expandEndTime(timecode);
	}

	/**
	 * @return the ranges of audio, video and data chunk entries that end before the DVR time
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		// Only audio, video and data chunks are collected for purging; metadata, time map and
		// codec entries stay. Empty ranges are skipped, so the group holds only ranges with
		// entries to remove.
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHUNK_TYPES)
		{
			DvrManifestEntryRange range = channel(type).getLiveRangeEndingBeforeTime(dvrTime);
			if (!range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	/**
	 * @return the entries removed
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntryRange range : purgeGroup.ranges)
			removed.addAll(channel(range.getType()).remove(range));
		return removed;
	}

	/**
	 * Writes version, the four next indexes and each channel (its settings, and its entries unless metadataOnly)
	 * after its length; deserialize reads it back.
	 */
	public synchronized byte[] serialize(boolean metadataOnly)
	{
		// DataOutputStream writes big-endian, which matches the default order of the ByteBuffer
		// that deserialize reads with. Each channel goes after its int length so the reader can
		// cut out exactly its bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(1);
			dos.writeInt(nextChunkIndex);
			dos.writeInt(nextCodecIndex);
			dos.writeInt(nextMetadataIndex);
			dos.writeInt(nextTimeMapIndex);
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] channelBytes = channel.serialize(metadataOnly);
				dos.writeInt(channelBytes.length);
				dos.write(channelBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
		return baos.toByteArray();
	}

	public synchronized void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// The version byte is skipped without being checked.
			buffer.get(); // version
			nextChunkIndex = buffer.getInt();
			nextCodecIndex = buffer.getInt();
			nextMetadataIndex = buffer.getInt();
			nextTimeMapIndex = buffer.getInt();
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] channelBytes = new byte[buffer.getInt()];
				buffer.get(channelBytes);
				// The type 0 here is replaced by whatever the channel's own bytes hold, and the
				// map is keyed by getType() after deserializing. Channels absent from the data
				// keep their current contents, because the map is not cleared.
				DvrChannelManifest channel = new DvrChannelManifest(0, false, 0, 0);
				channel.deserialize(channelBytes);
				channels.put(channel.getType(), channel);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString());
		}
	}

	/**
	 * Returns the record's time in the requested scale; any other scale, DVR_TIME included, gives
	 * dvrTime.
	 */
	private static long scaleTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return record.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return record.utcTimecode;
		return record.dvrTime;
	}

	/**
	 * The time map entries of this manifest (channel 998).
	 */
	class TimeMap implements IDvrTimeMap
	{
		public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean includeCurrent)
		{
			return channel(998).getRecordedEntryStartingBeforeTime(dvrTime, includeCurrent);
		}

		public DvrManifestEntry getLastRecordedEntry()
		{
			return channel(998).getLastRecordedEntry();
		}

		/**
		 * The cast requires channel 998 to hold only DvrManifestTimeMapEntry objects.
		 */
		public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
		{
			List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
			for (DvrManifestEntry entry : channel(998).getRecordedEntriesInRange(startIndex, endIndex))
				entries.add((DvrManifestTimeMapEntry)entry);
			return entries;
		}

		private List<TimeMapRecord> records()
		{
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			// The list is rebuilt from the channel on every call, and entries without a mapping
			// are skipped.
			for (DvrManifestEntry entry : channel(998).getRecordedEntries())
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (record != null)
					records.add(record);
			}
			return records;
		}

		/**
		 * @return the record in force at the time: the last (by index) that starts at or before it
		 */
		private TimeMapRecord recordFor(List<TimeMapRecord> records, long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// Scans every record and keeps the last match in list order, not the one with the
			// greatest time. Gives null when every record starts after the time.
			TimeMapRecord found = null;
			for (TimeMapRecord record : records)
			{
				if (scaleTime(record, timeScale) <= time)
					found = record;
			}
			return found;
		}

		/**
		 * @return true when the time lies between the first time map record and the end of the recording
		 */
		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			List<TimeMapRecord> records = records();
			TimeMapRecord record = recordFor(records, time, timeScale);
			if (record == null)
				return false;
			// The recording ends at the latest end among the audio, video and data channels.
			// Starting at 0 means an empty recording ends at 0.
			long endDvrTime = 0;
			for (int type : CHUNK_TYPES)
				endDvrTime = Math.max(endDvrTime, getDvrTime(type));
			// Example: a record at dvr 10000 and packet 50000 maps packet time 53000 to dvr 13000.
			// That time is contained only if some chunk channel reaches 13000.
			return record.dvrTime + (time - scaleTime(record, timeScale)) <= endDvrTime;
		}

		/**
		 * @return the DVR time of a time in the given scale, counted from the record in force at it; -1 without time map
		 */
		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// DVR times need no conversion and are returned even when there is no time map.
			if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;
			List<TimeMapRecord> records = records();
			if (records.isEmpty())
				return -1;
			TimeMapRecord record = recordFor(records, time, timeScale);
			// A time before the first record is counted back from the first record. Example: with
			// the first record at dvr 5000 and utc 1000000, utc 999000 gives dvr 4000.
			if (record == null)
				record = records.get(0);
			return record.dvrTime + (time - scaleTime(record, timeScale));
		}
	}
}
