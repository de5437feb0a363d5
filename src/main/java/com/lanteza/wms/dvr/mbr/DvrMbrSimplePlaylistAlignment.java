/*
 * Aligns playlist indexes across several recordings of one stream at different bitrates, so that a
 * playlist index on one store can be mapped to a store index, a time delta and, where that store
 * has a gap, a neighbouring bitrate's store. The constructor pairs bitrates with stores, registers
 * itself as a recording listener on each store, and reads gap thresholds and the time scale from
 * the application's DVR properties. Per-stream DvrPlaylistAlignmentEntry objects are registered
 * through add. Whenever a lookup or a time reset finds the entries out of step, this object is
 * handed to a new DvrMbrSimpleAlignmentResolver. getAlignedEntryByIndex and timeReset are
 * synchronized, so lookups do not interleave with realignment started by time resets.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrSimplePlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrSimplePlaylistAlignment> loggerClass = DvrMbrSimplePlaylistAlignment.class;
	
	/**
	 * Defaults used by getMinimumGapSize: 100 for packet time and 750 for UTC time; the
	 * constructor may replace both from properties.
	 */
	private int packetTimeGapSize = 100;
	private int utcTimeGapSize = 750;

	// alignments by stream name, and ordered by bitrate
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Ascending bitrate order is what getAlignmentsBefore, getAlignmentsAfter and
	 * needsRecalculated rely on, so element 0 is always the lowest bitrate.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Filled only by the constructor; the bitrate queries read this map rather than
	 * entriesByBitRate, so they answer even before any entry is added.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Recording type passed to every manifest lookup; the constructor lowers it from 9 to 8 if any
	 * store has no video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	private String id;

	private boolean debugLogging = false;
	private boolean logAlignments = false;

	private WMSProperties properties = new WMSProperties();

	/**
	 * The two lists are paired by position, so storeList needs at least as many items as
	 * bitRateList or get throws IndexOutOfBoundsException; a repeated bitrate keeps only its last
	 * store.
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRateList, List<IDvrStreamStore> storeList)
	{
		int idx=0;
		for (Long bitRate : bitRateList)
		{
			this.storesByBitRate.put(bitRate, storeList.get(idx++));
		}
		
		this.id = DvrMbrAlignmentManager.determineId(storesByBitRate.values());
		
		for(IDvrStreamStore dvrStore : storeList)
		{
			dvrStore.getDvrManager().addDvrRecordingListener(this);
		}
		
		// load properties from the first store ; then add to the local properties
		IApplicationInstance appInstance = null;
		
		// The application instance comes from the first store, but the loop still visits every
		// store for the video check.
		for(IDvrStreamStore dvrStore : storeList)
		{
			if (appInstance == null)
			{
				appInstance = dvrStore.getAppInstance();
			}			
			if(!dvrStore.hasVideo())
			{
				this.alignmentType = 8;
			}
		}
		
		if(appInstance != null)
		{
			this.properties.putAll(appInstance.getDvrProperties());
		}
    	
		packetTimeGapSize = this.properties.getPropertyInt(Base64.insert("", 994 / 151), this.packetTimeGapSize);
		utcTimeGapSize = this.properties.getPropertyInt(Base64.insert("", 38 + 75), this.utcTimeGapSize);
		
		// The fallback is debugLogging, which is still false at this point because it is only read
		// on the next line.
		logAlignments	= this.properties.getPropertyBoolean(Base64.insert("", 596 / 143), debugLogging);
		debugLogging	= this.properties.getPropertyBoolean(FileChunk.getChars(93 + 117, ""), debugLogging);
	
		// A true value forces UTC time; otherwise DvrMbrUtils picks the scale from the stores.
		if(this.properties.getPropertyBoolean(Base64.insert("", 318 / 98), false))
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
		}
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	@Override
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		this.entriesByName.put(entry.getStreamName(), entry);
		this.entriesByBitRate.put(entry.getBitRate(), entry);
	}
	
	@Override
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return this.entriesByName.get(streamName);
	}

	@Override
	public int size()
	{
		return entriesByName.size();
	}

	/**
	 * Walks entries in ascending bitrate until the store's own stream name, returning the lower
	 * bitrates in ascending order; if no entry has that name, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore dvrStore)
	{
		List<DvrPlaylistAlignmentEntry> entryList = new ArrayList<DvrPlaylistAlignmentEntry>();

		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(dvrStore.getStreamName()))
			{
				break;
			}
			entryList.add(entry);
		}

		return entryList;
	}

	/**
	 * Returns the entries above the store's own entry in ascending order; if no entry has that
	 * name, the list is empty.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore dvrStore)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> entryList = new ArrayList<DvrPlaylistAlignmentEntry>();

		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(dvrStore.getStreamName()))
			{
				found = true;
				continue;
			}
			if (found)
			{
				entryList.add(entry);
			}
		}
		return entryList;
	}

	/**
	 * Resolves in three steps: realign if some entry is stale, use the store's own mapping unless
	 * that index starts a gap or the mapped store index has no recorded entry, and otherwise
	 * borrow a neighbouring bitrate's mapping. With no entry for the stream, the result keeps
	 * storeIndex equal to playlistIndex, delta 0 and a null aligned store. A null store with index
	 * -1 means no store holds the index.
	 */
	@Override
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long playlistIndex)
	{
		long storeIndex = playlistIndex;
		long storeDelta = 0;
		IDvrStreamStore alignedStore = null;
		
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 34 - -36), dvrStore.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{			
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 37 - 33) + entry);
			}
		}
		
		// Runs first so the entries read below already reflect any realignment.
		realignIfGapFound(playlistIndex);
		
		DvrPlaylistAlignmentEntry stream = get(dvrStore.getStreamName());
		
		if(stream != null)
		{
			boolean useAlternateEntry = stream.hasAlternative(playlistIndex);		
			if (!useAlternateEntry)
			{
				// A negative store index skips the recorded-entry check below and keeps dvrStore
				// as the aligned store.
				storeIndex = stream.getStoreIndex(playlistIndex);
				storeDelta = stream.getStoreDelta(playlistIndex);
				alignedStore = dvrStore;

				// find gap in dvrStore
				if(storeIndex >= 0) // we have a regular index
				{
					DvrManifestEntry entry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if(entry == null)
					{
						if(debugLogging)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-8 + 61, ""), playlistIndex, dvrStore.getStreamName(), storeIndex));
						}
						
						// No recorded entry means this store has a gap here: alignment is rerun
						// and the lookup falls through to the alternate search with the values
						// cleared.
						useAlternateEntry = true;
						
						runAlignmentResolver();
						
						storeDelta = 0;
						storeIndex = -1;
						alignedStore = null;
					}	
				}
			}

			if (useAlternateEntry)
			{
				// find alternates if the store has a gap
				DvrPlaylistAlignmentEntry entryAlternate = findAlignmentEntry(dvrStore, playlistIndex);
				if(entryAlternate != null)
				{
					alignedStore = entryAlternate.getStore();
					storeIndex = entryAlternate.getStoreIndex(playlistIndex);
					storeDelta = entryAlternate.getStoreDelta(playlistIndex);

					// The alternate's mapping is checked against the alternate's own store, not
					// dvrStore.
					DvrManifestEntry storeEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if(debugLogging)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -9 - -28), playlistIndex, alignedStore, storeIndex, storeDelta, storeEntry));
					}
					
					// if there isn't a packet at this point on the alternate, we still have a gap...
					if(storeEntry == null)
					{
						alignedStore = null;
						storeIndex = -1;
						storeDelta = 0;
					}
				}
				else
				{
					if(debugLogging)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(18 - 61, ""), dvrStore, playlistIndex));
					}
				}
			}
		}
		
		// Built in every case, including when no store holds the index.
		DvrMbrAlignedEntry entry = new DvrMbrAlignedEntry(dvrStore, playlistIndex, alignedStore, storeIndex, storeDelta);

		if(logAlignments || debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-47 - 52, ""), dvrStore.getStreamName(), playlistIndex, entry));
		}
		
		return entry;
	}
	
    /**
     * Logs the stream name with the first and last entry of the store's manifest channel 9; does
     * nothing unless debugLogging is set.
     */
    private final void logStoreManifest(IDvrStreamStore dvrStore)
    {
		if(debugLogging)
		{
			DvrChannelManifest manifestChannel = dvrStore.getManifest().getManifestChannel(9);
			DvrManifestEntry first = manifestChannel.getFirstEntry();
			DvrManifestEntry last = manifestChannel.getLastRecordedEntry();

			String message = String.format(Base64.insert("", 680/100), dvrStore.getStreamName(), first.getIndex(), last.getIndex(), first, last);

			WMSLoggerFactory.getLogger(loggerClass).info(message);
		}
    }
	
	/**
	 * Reruns alignment when there are two or more entries and some entry ends below playlistIndex
	 * while the item at or before playlistIndex is a gap or absent. For example, an entry whose
	 * last item is a gap at 40 triggers a rerun for index 45, but one ending in a span at 40 does
	 * not, because hasEntry reads the floor item.
	 */
	private final void realignIfGapFound(long playlistIndex)
	{
		// if we have at least two playlist items ; and they don't match,
		// we have a gap in a store...this is ugly...

		boolean recalculate = false;

		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if(entries.length > 1)
		{
			// check if any playlists have gones stale
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if(playlistIndex > entry.getLastPlaylistIndex())
				{
					// missing the index?
					if(!entry.hasEntry(playlistIndex))
					{
						recalculate = true;
						break;
					}
				}
			}
		}

		if (recalculate)
		{
			runAlignmentResolver();
		}		
	}
	
	private final void recalculateIfNeeded()
	{
		if(needsRecalculated())
		{
			runAlignmentResolver();
		}
	}
	
	/**
	 * Each run builds a fresh resolver on this object, so the resolver keeps no state between
	 * runs.
	 */
	private final void runAlignmentResolver()
	{
		DvrMbrSimpleAlignmentResolver alignmentResolver = new DvrMbrSimpleAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}
	
	/**
	 * Compares each entry's DVR time since its last alignment with that of the lowest-bitrate
	 * entry. A difference over the fixed 100, not the configured gap size, means realignment is
	 * needed: deltas 2000 and 2150 differ by 150 and return true. With fewer than two entries it
	 * returns false.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if(entries.length <= 1)
			return false;

		// if there are any gaps > 100 ms between the stores, we need to realign
		long firstStoreDelta = entries[0].getDeltaSinceLastAlignment(alignmentType);
		for (int n=1; n < entries.length; n++)
		{
			long storeDelta = entries[n].getDeltaSinceLastAlignment(alignmentType);
			long deltaDiff = Math.abs(storeDelta - firstStoreDelta);
			if(deltaDiff > 100)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries lower bitrates first, from nearest downward, then higher bitrates from nearest upward;
	 * the first entry whose item at or below playlistIndex is a span wins, otherwise null.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore dvrStore, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry alternateEntry = null;

		List<DvrPlaylistAlignmentEntry> alignmentsBefore = getAlignmentsBefore(dvrStore);
		if(!alignmentsBefore.isEmpty())
		{
			// search backwards to find the first that has a valid packet
			Collections.reverse(alignmentsBefore);
			alternateEntry = findEntryContaining(playlistIndex, alignmentsBefore);
		}
		
		if(alternateEntry == null)
		{
			// search forward to find the first that has a valid packet
			List<DvrPlaylistAlignmentEntry> alignmentsAfter = getAlignmentsAfter(dvrStore);
			if(!alignmentsAfter.isEmpty())
			{
				alternateEntry = findEntryContaining(playlistIndex, alignmentsAfter);
			}
		}

		return alternateEntry;
	}

	/**
	 * Returns the first entry in list order for which hasEntry is true, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> entryList)
	{
		DvrPlaylistAlignmentEntry alternateEntry = null;
		
		for(DvrPlaylistAlignmentEntry altEntry : entryList)
		{
			if(altEntry.hasEntry(playlistIndex))
			{
				alternateEntry = altEntry;
				break;
			}
		}
		
		return(alternateEntry);
	}

    @Override
    public String getId()
    {
        return id;
    }
	
	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the live ascending key view of storesByBitRate, not a copy.
	 */
	@Override
	public Set<Long> getBitRates()
	{
		return this.storesByBitRate.keySet();
	}

	/**
	 * headMap excludes bitRate itself and the keys are copied into a new set. A bitrate not in the
	 * map also works: with stores at 500 and 1000, asking for 800 yields {500}.
	 */
	@Override
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> keySet = this.storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> lowerBitRates = new TreeSet<Long>();
		lowerBitRates.addAll(keySet);
		return lowerBitRates;
	}

	/**
	 * tailMap includes bitRate, so it is removed after copying: with stores at 500 and 1000,
	 * asking for 500 yields {1000}.
	 */
	@Override
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> keySet = this.storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> higherBitRates = new TreeSet<Long>();
		higherBitRates.addAll(keySet);
		higherBitRates.remove(bitRate);
		return higherBitRates;
	}
	
	@Override
	public IDvrStreamStore getStore(Long bitRate)
	{
		return this.storesByBitRate.get(bitRate);
	}

	@Override
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return this.entriesByBitRate.get(bitRate);
	}
	
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * Reads the current time scale, so setTimeScale also changes the gap size returned here.
	 */
	@Override
	public int getMinimumGapSize()
	{
		return this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? utcTimeGapSize : packetTimeGapSize;
	}

	/**
	 * Time resets are the only callback that acts, and they realign only when needsRecalculated
	 * reports drift; the other recording callbacks do nothing.
	 */
	@Override
	public synchronized void timeReset(IDvrStreamStore dvrStore, long oldTime, long newTime, TimeMapRecord timeMapRecord)
	{
		recalculateIfNeeded();
	}
	
	@Override
	public void recordingReset(IDvrStreamStore currentDvrStreamStore)
	{
	}

	@Override
	public void recordingStarted(IDvrStreamStore currentDvrStreamStore)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore currentDvrStreamStore)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore currentDvrStreamStore)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore currentDvrStreamStore)
	{
	}
}
