/*
 * Keeps the DVR manifest entries for one channel in two maps, one keyed by index and one by start
 * timecode, and splits them into a recorded set and a live window. addToManifest fills both maps
 * and advances dvrTime. purge moves the live window forward and drops older entries through
 * remove. Query methods copy slices of the maps while holding this object's lock, so callers get
 * lists they can read without locking. When playlist shortening is on, the newest shortenCount
 * entries are left out of every live view. serialize and deserialize write and read the settings,
 * the live position and each entry's bytes in one fixed order.
 */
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

/**
 * All changes to the two maps happen while holding this object's monitor. Many getters call other
 * synchronized helpers on the same monitor, which works because Java monitors are reentrant.
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	private final static Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;
	
	/**
	 * Number of entries kept before the live start when purge removes older ones.
	 */
	private int retainCount = 10;
	/**
	 * Number of newest entries left out of live views, but only while supportsPlaylistShorter is
	 * true.
	 */
	private int shortenCount = 2;

	/**
	 * Stop timecode of the entry added most recently, which is not necessarily the latest stop
	 * time in the map.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start time of the first live entry. Only purge and deserialize set it, so until then it is 0
	 * and live time views begin at the earliest entry.
	 */
	private long liveStartTime = 0;
	/**
	 * Index of the first live entry, set by purge to one past the last recorded index.
	 */
	private int liveStartIndex = 0;
	protected String contextStr = "";

	/**
	 * Holds the same entries as indexMap, keyed by start timecode. If two entries share a start
	 * timecode, only the later one stays here, although both remain in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Main index-ordered store. getFirstIndex, getLastLiveEntry and the live index views all walk
	 * its keys.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenCount)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenCount = shortenCount;
		if(supportsPlaylistShorter == false)
			retainCount = 0;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
    }
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry chunk)
	{
		long startTime = chunk.getStartTimecode();
		putEntry(chunk.getIndex(), startTime, chunk);
	}

	/**
	 * Updates both maps and dvrTime under one lock, so readers never see an entry in only one map.
	 * An entry with an index or timecode that is already present replaces the old one in that map.
	 */
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry chunk)
	{
		synchronized(this)
		{
			indexMap.put(index, chunk);
			entriesByTime.put(timecode, chunk);
			dvrTime = chunk.getStopTimecode();
		}
	}
	
	/**
	 * Example: with first key 0, nextRecordedIndex 20 and retainCount 10, liveStartIndex becomes
	 * 21 and indices 0..10 are removed. Indices 11..20 stay as retained history. If entry 21 is
	 * absent, only liveStartIndex changes: liveStartTime keeps its value and nothing is removed.
	 * An empty map makes firstKey throw, which is logged, and an empty list is returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int nextRecordedIndex)
	{
		List<DvrManifestEntry> recordedEntries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange rangeToRemove = new DvrManifestEntryRange(type);
		try
		{
			int startIndex = indexMap.firstKey();
			liveStartIndex = nextRecordedIndex + 1;
			DvrManifestEntry startEntry = indexMap.get(liveStartIndex);
			if (startEntry != null)
			{
				liveStartTime = startEntry.dvrStart;
				int lastRecordedIndex = liveStartIndex - retainCount - 1;
				// A live start too close to index 0 leaves nothing old enough to remove, for
				// example liveStartIndex 5 with retainCount 10.
				if (lastRecordedIndex < 0)
					return recordedEntries;
				int endIndex = Math.max(lastRecordedIndex, startIndex);
				rangeToRemove = new DvrManifestEntryRange(type, startIndex, endIndex);
				recordedEntries = remove(rangeToRemove);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(29 * 61, ""), Base64.insert("", 55 - -36), contextStr, type, nextRecordedIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return recordedEntries;
	}
	
	/**
	 * Visits every index from start to end, both ends included. Entries that are present are
	 * returned and removed from both maps. Indices with no entry are skipped, and only the first
	 * such index is reported in a single warning after the loop. A null or empty range returns an
	 * empty list.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{		
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		
		try
		{
			if(range == null || range.isEmpty())
				return removedEntries;
					
			boolean missingEntry = false;
			int missingIndex = -1;
			synchronized(this)
			{
				int start = range.getStartIndex();
				int end = range.getEndIndex();
				for(int i=start; i<=end; i++)
				{
					DvrManifestEntry entry = indexMap.get(i);
					if (entry != null)
					{
						removedEntries.add(entry);
						removeEntry(entry);
					}
					else
					{
						if(missingEntry == false)
						{
							missingEntry = true;
							missingIndex = i;
						}
					}
				}
				if(missingEntry)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(344 / 51, ""), FileChunk.getChars(31 * 51, ""), contextStr, missingIndex, start, end));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 9 * 33), Base64.insert("", 7 * 57), contextStr, e.getMessage()), e);
		}
		return removedEntries;
	}

	/**
	 * Removes the entry by its own index and its own start timecode, so both maps stay aligned. A
	 * null entry does nothing.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if(entry == null)
				return;
		
			synchronized(this)
			{
				int index = entry.getIndex();
				long timecode = entry.getStartTimecode();
				indexMap.remove(index);
				entriesByTime.remove(timecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1101 / 253, ""), FileChunk.getChars(389 / 124, ""), contextStr, entry, e.getMessage()), e);
		}
	}
	
	/**
	 * Checks the time map, which is empty exactly when no entry has been added or all have been
	 * removed.
	 */
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Returns 0 when the map is empty, which callers cannot tell apart from a real entry at index
	 * 0.
	 */
	public int getLastRecordedIndex()
	{
		if(indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}
	
	/**
	 * Returns every entry with a non-negative index, in index order, as a new list.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
		
		synchronized(this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> entryMap = getRecordedIndexMap();
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 102 - 23), Base64.insert("", 225 / 51), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return entries;		
	}

	/**
	 * Both bounds are inclusive. A start above the end gives an empty list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
		
		synchronized(this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> entryMap = getIndexSubMap(startIndex, endIndex);
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(41 * 31, ""), Base64.insert("", 94 + 77), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return entries;		
	}
	
	/**
	 * This is a read-only view backed by the live map, not a copy. It reflects later changes, and
	 * iterating it while entries are added or removed is not guarded by this method.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Matches the exact start timecode only. Any other value returns null.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			entry = entriesByTime.get(timecode);
		}

		return entry;		
	}
		
	/**
	 * Returns the entry starting exactly at timecode, otherwise the nearest entry that starts
	 * earlier. Example: with starts 0, 6000 and 12000, 7000 yields the entry at 6000. When nothing
	 * starts earlier, lastKey throws, the error is swallowed and null is returned.
	 */
	private final DvrManifestEntry findEntryByTime(long timecode)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try
			{
				entry = entriesByTime.get(timecode);
				if (entry == null)
				{
					long neighbor = entriesByTime.headMap(timecode).lastKey();
					entry = entriesByTime.get(neighbor);
				}
			}
			catch(Exception e)
			{
			}
		}
		return entry;
	}
	
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(94 + 12, ""), Base64.insert("", 31 - 1), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entry;		
	}
	
	/**
	 * Returns the latest entry starting before timecode. The entry starting exactly at timecode is
	 * also a candidate when includeCurrent is true.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeCurrent)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entries = getTimeHeadMap(timecode, includeCurrent);
				if (!entries.isEmpty())
					entry = entries.get(entries.lastKey());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 137 / 40), Base64.insert("", 47 * 23), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entry;
	}
	
	/**
	 * Returns all recorded entries starting at or after timecode, in time order.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
	
		synchronized(this)
		{
			try
			{
				Map<Long, DvrManifestEntry> entryMap = getRecordedTimeMapTail(timecode, true);
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -6 - -10), FileChunk.getChars(-53 - -19, ""), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}
	
	/**
	 * The start bound is inclusive and the end bound is exclusive.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
	
		synchronized(this)
		{
			try
			{
				Map<Long,DvrManifestEntry> entryMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
				entries.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1223 / 232, ""), FileChunk.getChars(18 + 80, ""), contextStr, type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}
	
	/**
	 * TreeMap.subMap throws when the start is greater than the end. The guard returns an empty map
	 * in that case instead.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean includeStart, long endTimecode, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();

		synchronized(this)
		{
			try
			{
				if(startTimecode <= endTimecode)
				{
					// params are start (inclusive) and end (exclusive)
					entries.putAll(entriesByTime.subMap(startTimecode, endTimecode));

					if(includeStart == false && entries.containsKey(startTimecode))
						entries.remove(startTimecode);
					
					if(includeEnd)
					{
						DvrManifestEntry entry =  entriesByTime.get(endTimecode);
						if(entry != null)
							entries.put(endTimecode, entry);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(737 / 214, ""), Base64.insert("", 8 - -37), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}

	/**
	 * The result is a subList view over a list built only for this call. A negative maxResults
	 * makes subList throw; the error is logged and an empty list is returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int maxResults)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> rawList = getRecordedEntries(timecode);
				entries = rawList.subList(0, Math.min(rawList.size(), maxResults));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-15 - -62, ""), FileChunk.getChars(29 * 17, ""), contextStr, type, timecode, maxResults, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}
	
	/**
	 * Measures from the start of getFirstEntry, which is the live start once purge has run, to the
	 * stop of the highest-index entry. Example: first start 126000 and last stop 200000 give
	 * 74000. The result is -1 when either entry is missing.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;
		
		synchronized(this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if(firstEntry != null && lastEntry != null)
				{
					long startTimecode = firstEntry.getStartTimecode();
					long endTimecode = lastEntry.getStopTimecode();
					duration = endTimecode - startTimecode;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 61 * 17), FileChunk.getChars(80 + 36, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return duration;
	}

	/**
	 * Same as getRecordedDuration, but it ends at the last live entry, which lies shortenCount
	 * indices below the top when shortening is on.
	 */
	public long getLiveDuration()
	{
		long duration = -1;

		synchronized(this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if(firstEntry != null && lastEntry != null)
				{
					long startTimecode = firstEntry.getStartTimecode();
					long endTimecode = lastEntry.getStopTimecode();
					duration = endTimecode - startTimecode;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 735 / 109), FileChunk.getChars(63 - 36, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return duration;
	}

	/**
	 * Picks the start timecode nearest to timecode, and ties go to the later start. Example: with
	 * starts 0, 6000 and 12000, 8000 gives deltas 4000 (next) and 2000 (previous), so 6000 is
	 * returned. Past the last start, tailMap is empty and nextTimecode stays at lastKey. Before
	 * the first start, prevTimecode stays at firstKey. An empty manifest returns the input
	 * unchanged.
	 */
	public long getClosestStartTime(long timecode)
	{
		long neighborTimecode = timecode;

		synchronized(this)
		{
			try
			{
				if(entriesByTime.isEmpty())
					return timecode;

				long nextTimecode = entriesByTime.lastKey();  
				try { nextTimecode = entriesByTime.tailMap(timecode).firstKey(); } catch(Exception e) {}
				long prevTimecode = entriesByTime.firstKey();
				try { prevTimecode = entriesByTime.headMap(timecode).lastKey(); } catch(Exception e) {}
				long nextNeighborDelta = Math.abs(timecode - nextTimecode);
				long prevNeighborDelta = Math.abs(timecode - prevTimecode);
				if(nextNeighborDelta == 0 || nextNeighborDelta <= prevNeighborDelta)
					neighborTimecode = nextTimecode;
				else
					neighborTimecode = prevTimecode;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 588 / 164), Base64.insert("", 12 + 6), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return neighborTimecode;
	}

	/**
	 * Live entries run from liveStartIndex upward, in index order, without the newest shortenCount
	 * entries when shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
	
		synchronized(this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> entryMap = getLiveIndexMap();
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 55 * 61), Base64.insert("", -48 - 19), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
	}

	/**
	 * Same as getLiveEntries, but it starts at the given index instead of liveStartIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
	
		synchronized(this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> entryMap = getLiveIndexMapFrom(index);
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 252 / 84), FileChunk.getChars(46 + 118, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}

	/**
	 * Counts live entries starting at or after timecode. The count never starts earlier than
	 * liveStartTime.
	 */
	public int getNumberLiveEntries(long timecode)
	{
		int itemCount = 0;
		
		synchronized(this)
		{
			Map<Long, DvrManifestEntry> entryMap = getLiveTimeTail(timecode, true);
			itemCount = entryMap.size();
		}
		
		return itemCount;
	}

	/**
	 * Counts live entries in the window from the start (inclusive) to the end (exclusive), with
	 * the newest entries excluded when shortening is on.
	 */
	public int getNumberLiveEntries(long startTimecode, long endTimecode)
	{
		int itemCount = 0;
		
		synchronized(this)
		{
			Map<Long, DvrManifestEntry> entryMap = getLiveTimeSubMap(startTimecode, true, endTimecode, false);
			itemCount = entryMap.size();
		}
		
		return itemCount;
	}
	
	/**
	 * Counts all stored entries starting at or after timecode, with no live-window limit.
	 */
	public int getNumberRecordedEntries(long timecode)
	{
		int items = 0;
		
		synchronized(this)
		{
			Map<Long, DvrManifestEntry> entryMap = getRecordedTimeMapTail(timecode, true);
			items = entryMap.size();
		}
		
		return items;
	}
	
	public int getNumberRecordedEntries(long startTimecode, long endTimecode)
	{
		int items = 0;
		
		synchronized(this)
		{
			Map<Long, DvrManifestEntry> entryMap = getRecordedTimeSubMap(startTimecode, true, endTimecode, false);
			items = entryMap.size();
		}
		
		return items;
	}

	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>(); 
	
		synchronized(this)
		{
			try
			{
				Map<Long, DvrManifestEntry> entryMap = getLiveTimeTail(timecode, true);
				entries.addAll(entryMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(11 * 11, ""), Base64.insert("", 39 * 15), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;
	}

	/**
	 * Works like getRecordedEntriesWithLimit, but over live entries.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int maxResults)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> rawList = getLiveEntries(timecode);
				entries = rawList.subList(0, Math.min(rawList.size(), maxResults));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(27 - 5, ""), Base64.insert("", -52 - 38), contextStr, type, timecode, maxResults, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * firstKey throws on an empty map, so getFirstEntry checks for emptiness before calling this.
	 */
	public int getFirstIndex()
	{
		return Math.max(liveStartIndex, indexMap.firstKey());
	}
	
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
	
			int startIndex = getFirstIndex();
			
			return indexMap.get(startIndex);
		}
	}

	/**
	 * Example: top index 40 with shortenCount 2 looks up index 38. A gap at that index returns
	 * null, and getLiveDuration then returns -1.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
	
			int lastIndex = indexMap.lastKey();
			if(supportsPlaylistShorter)
				lastIndex -= shortenCount;
				
			return indexMap.get(lastIndex);
		}
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if(indexMap.isEmpty())
				return null;
	
			int lastIndex = indexMap.lastKey();
			return indexMap.get(lastIndex);
		}
	}
	
	/**
	 * Builds an index range spanning the earliest and latest live entries that finish before
	 * timecode. The range covers every index between those two. An empty range is returned when no
	 * such entry exists.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
	{
		DvrManifestEntryRange range = null;
		
		SortedMap<Long, DvrManifestEntry> entries = getEndingBeforeMap(timecode);
		if(!entries.isEmpty())
		{
			int startIndex = entries.get(entries.firstKey()).index;
			int endIndex = entries.get(entries.lastKey()).index;
			range = new DvrManifestEntryRange(type, startIndex, endIndex);
		}
		else
			range = new DvrManifestEntryRange(type);
		
		return range;		
	}
	
	/**
	 * When removeFirst is true, the earliest qualifying entry is dropped before the range is
	 * built. At least two entries are then required, otherwise an empty range is returned.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean removeFirst)
	{
		DvrManifestEntryRange range = null;
		
		SortedMap<Long, DvrManifestEntry> entries = getEndingBeforeMap(timecode);
		if(!entries.isEmpty() && (removeFirst == false || entries.size() >= 2))
		{
			if(removeFirst)
				entries.remove(entries.firstKey());
			
			int startIndex = entries.get(entries.firstKey()).index;
			int endIndex = entries.get(entries.lastKey()).index;
			
			range = new DvrManifestEntryRange(type, startIndex, endIndex);
		}
		else
			range = new DvrManifestEntryRange(type);
		
		return range;		
	}
	
	/**
	 * Copies the entries starting strictly before timecode. The entry starting exactly at timecode
	 * is added only when addTimecode is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long timecode, boolean addTimecode)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
	
		synchronized(this)
		{
			try
			{
				entries.putAll(entriesByTime.headMap(timecode));
				
				if(addTimecode)
				{
					DvrManifestEntry entry = entriesByTime.get(timecode);
					if(entry != null)
						entries.put(timecode, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 326 / 55), FileChunk.getChars(1245 / 183, ""), contextStr, type, timecode, addTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return entries;		
	}
	
	/**
	 * tailMap includes timecode itself, so the copy drops that key when includeTimecode is false.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean includeTimecode)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
	
		synchronized(this)
		{
			try
			{
				entries.putAll(entriesByTime.tailMap(timecode));

				if(includeTimecode == false && entries.containsKey(timecode))
					entries.remove(timecode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 46 - 45), Base64.insert("", 3 * 47), contextStr, type, timecode, includeTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return entries;		
	}

	/**
	 * Copies the indices from startIndex to endIndex with both ends included. The inclusive end is
	 * added by a separate lookup because subMap excludes it.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
	
		synchronized(this)
		{
			try
			{
				if(startIndex <= endIndex)
				{
					// params are start (inclusive) and end (exclusive)
					entries.putAll(indexMap.subMap(startIndex, endIndex));
	
					DvrManifestEntry entry = indexMap.get(endIndex);
					if(entry != null)
						entries.put(endIndex, entry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 63 * 19), FileChunk.getChars(7 * 29, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
	
		return entries;		
	}
	
	/**
	 * tailMap(0) leaves out any entry with a negative index.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				entries.putAll(indexMap.tailMap(0));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(26 + 95, ""), Base64.insert("", 11 * 63), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}
	
	/**
	 * Entries before the last one start earlier and are only assumed to end before timecode, so
	 * only the last one is checked. Example: with 6000-long entries starting at 0 and 6000 and
	 * timecode 12000, the entry at 6000 stops at 12000, which is not before 12000. It is removed,
	 * leaving only the entry at 0.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEndingBeforeMap(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> entries;
		
		synchronized(this)
		{
			entries = getLiveTimeMapBefore(timecode, false);
			try
			{
				// remove last live entry
				if(!entries.isEmpty())
				{
					long lastTimecode = entries.lastKey();
					
					DvrManifestEntry entry = entries.get(lastTimecode);
					if(entry.getStopTimecode() >= timecode) // last entry ends after timecode
						entries.remove(lastTimecode);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 14 + 80), Base64.insert("", 1381 / 203), contextStr, type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}	
	
	/**
	 * The start is raised to liveStartTime, so nothing before the live window is returned whatever
	 * startTimecode the caller passes.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTimecode, boolean includeStart)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();
	
		synchronized(this)
		{
			try
			{
				long fromTimecode = Math.max(liveStartTime, startTimecode);
				entries.putAll(entriesByTime.tailMap(fromTimecode));

				if(includeStart == false && entries.containsKey(fromTimecode))
					entries.remove(fromTimecode);
				
				if(supportsPlaylistShorter)
					excludeLatestEntries(entries);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(722 / 160, ""), FileChunk.getChars(631 / 96, ""), contextStr, type, startTimecode, includeStart, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}

	/**
	 * When liveStartTime is later than timecode, no entries are copied and the result is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long timecode, boolean addTimecode)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();

		synchronized(this)
		{
			try
			{
				if(liveStartTime <= timecode)
				{
					// params are start (inclusive) and end (exclusive)
					entries.putAll(entriesByTime.subMap(liveStartTime, timecode));
	
					if(addTimecode)
					{
						DvrManifestEntry entry = entriesByTime.get(timecode);
						if(entry != null)
							entries.put(timecode, entry);
					}
				}

				if(supportsPlaylistShorter)
					excludeLatestEntries(entries);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 877 / 245), FileChunk.getChars(36 - 26, ""), contextStr, type, timecode, addTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}
	
	/**
	 * The lower bound is raised to liveStartTime. The includeStart check looks for the caller's
	 * startTimecode, which is present only when it was not raised.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean includeStart, long endTimecode, boolean includeEnd)
	{
		SortedMap<Long, DvrManifestEntry> entries = new TreeMap<Long, DvrManifestEntry>();

		synchronized(this)
		{
			try
			{
				long fromTimecode = Math.max(liveStartTime, startTimecode);
				if(fromTimecode <= endTimecode)
				{
					// params are start (inclusive) and end (exclusive)
					entries.putAll(entriesByTime.subMap(fromTimecode, endTimecode));
	
					if(includeStart == false && entries.containsKey(startTimecode))
						entries.remove(startTimecode);

					if(includeEnd)
					{
						DvrManifestEntry entry = entriesByTime.get(endTimecode);
						if(entry != null)
							entries.put(endTimecode, entry);
					}
				}

				if(supportsPlaylistShorter)
					excludeLatestEntries(entries);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 117 + 107), Base64.insert("", 7 * 17), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;		
	}
	
	/**
	 * Works down from the highest index for shortenCount steps and removes each entry's start
	 * timecode from the given map. An index with no entry still uses up a step. Example: top index
	 * 40 with shortenCount 2 removes the entries at 40 and 39, if they are present. The loop stops
	 * early once the map is empty.
	 */
	private final void excludeLatestEntries(SortedMap<Long, DvrManifestEntry> entries)
	{
		if(CollectionUtils.isEmpty(indexMap))
			return;

		int lastIndex = indexMap.lastKey();
		for(int i = 0; i < shortenCount; i++)
		{
			if(entries.isEmpty())
				break;

			DvrManifestEntry entry = indexMap.get(lastIndex);
			if(entry != null)
			{
				long startTimecode = entry.dvrStart;
				if(entries.containsKey(startTimecode))
					entries.remove(startTimecode);
			}

			lastIndex--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexMapFrom(liveStartIndex);
	}

	/**
	 * Unlike excludeLatestEntries, this drops the highest shortenCount keys of the copy itself, so
	 * gaps in the indices do not reduce how many entries are removed.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMapFrom(int lastRecordedIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entries = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.putAll(indexMap.tailMap(lastRecordedIndex));
				if(supportsPlaylistShorter)
				{
					for(int i = 0; i < shortenCount; i++)
					{
						if(entries.isEmpty())
							break;
						entries.remove(entries.lastKey());
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 26 - -27), Base64.insert("", -16 - -10), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entries;		
	}

	/**
	 * Write order: version byte 1, type, shortenCount, retainCount, flag byte, liveStartIndex,
	 * liveStartTime, entry count, then each entry as a length-prefixed byte block. deserialize
	 * reads these fields in the same order, so the two must change together. metadataOnly writes a
	 * count of 0. A failure partway through is logged and leaves a partial stream.
	 */
	public void serialize(DataOutputStream stream, boolean metadataOnly)
	{
		try
		{
			stream.writeByte(1);
			stream.writeInt(this.type);
			stream.writeInt(shortenCount);
			stream.writeInt(retainCount);
			stream.writeByte(supportsPlaylistShorter == true ? 1 : 0);
			stream.writeInt(liveStartIndex);
			stream.writeLong(liveStartTime);
			if(metadataOnly)
			{
				stream.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if(entries != null && !entries.isEmpty())
				{
					stream.writeInt(entries.size());
					Iterator<DvrManifestEntry> entIter = entries.iterator();
					while(entIter.hasNext())
					{
						DvrManifestEntry entry = entIter.next();
						byte[] entData = entry.serialize();
						stream.writeInt(entData.length);
						stream.write(entData);
					}
				}
				else
				{
					stream.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(118 + 17, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same layout in memory and returns whatever bytes were written, even if writing
	 * stopped on an error.
	 */
	public byte[] serialize(boolean metadataOnly)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos, metadataOnly);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] bdata)
	{
		ByteBuffer data = ByteBuffer.wrap(bdata);
		deserialize(data);
	}
	
	/**
	 * The version byte is read and ignored. Entries are added through addToManifest into the
	 * existing maps, which are not cleared first, and each one moves dvrTime forward. The settings
	 * are applied only after all entries have been read, so a failure partway leaves some entries
	 * added while the old settings remain. A length of 0 skips that entry.
	 */
	public void deserialize(ByteBuffer data)
	{
		try
		{
			data.get(); // version
			
			int streamType = data.getInt();
			int shortenCount = data.getInt();
			int retainCount = data.getInt();
			byte b = data.get();
			int liveStartIndex = data.getInt();
			long liveStartTime = data.getLong();
			
			int size = data.getInt();
			for(int i = 0; i < size; i++)
			{
				int entSize = data.getInt();
				byte[] entData = null;
				if(entSize > 0)
				{
					entData = new byte[entSize];
					data.get(entData, 0, entSize);
					
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entData);
					addToManifest(entry);
				}
			}
			this.type = streamType;
			this.liveStartIndex = liveStartIndex;
			this.liveStartTime  = liveStartTime;
			this.supportsPlaylistShorter = b != 0;
			this.shortenCount = shortenCount;
			this.retainCount = retainCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61 * 21, "") + data.capacity() + "" + data.position() + Base64.insert("", -56 - 8) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the timestamp back to the start of the entry at or before it. Example: with 6000-long
	 * entries starting at 0, 6000 and 12000, 7000 becomes 6000. A timestamp earlier than every
	 * entry is returned unchanged.
	 */
	public long expandStartTime(long timestamp)
	{
		long expandedTimecode = timestamp;
		synchronized(this)
		{
			DvrManifestEntry match = findEntryByTime(timestamp);
			if (match != null)
			{
				expandedTimecode = match.getStartTimecode();
			}
		}
		return expandedTimecode;
	}
	
	/**
	 * Uses the same lookup as expandStartTime but returns that entry's stop time. In the
	 * expandStartTime example, 7000 becomes 12000.
	 */
	public long expandEndTime(long timestamp)
	{
		long expandedTimecode = timestamp;
		synchronized(this)
		{
			DvrManifestEntry match = findEntryByTime(timestamp);
			if (match != null)
			{
				expandedTimecode = match.getStopTimecode();
			}
		}
		return expandedTimecode;
	}
}
