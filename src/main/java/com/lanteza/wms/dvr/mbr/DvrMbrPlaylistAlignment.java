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

/**
 * 
 * class which keeps track of the alignment information for DvrStreamStore streams.
 * It is used to relate and synchronize different length/duration MBR ids for
 * group playlist support.
 *
 */

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	
	private int packetTimeGapSize=100; // minimum gap size for the packet time scale
	private int utcTimeGapSize=750; // minimum gap size for the utc time scale
	
	// map of alignment entries by stream name
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName= new HashMap<String, DvrPlaylistAlignmentEntry>();
	// map of alignment entries by bit rate
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	// map of stores by bit rate
	TreeMap<Long, IDvrStreamStore> storesByBitRate= new TreeMap<Long, IDvrStreamStore>();
	// manifest channel type used for aligning
	private int alignmentType=9;
	// dvr time scale to use for alignment (Packet Time or UTC Time)
	private IDvrConstants.DvrTimeScale timeScale=IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	private String id;
	
	private boolean debugLogging=false;
	private boolean infoLogging=false;
	
	private WMSProperties properties = new WMSProperties();
	
	// constructor
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i=0;
		for(Long bitRate : bitRates)
		{
			storesByBitRate.put(bitRate, stores.get(i++));
		}
		
		this.id = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		// watch for changes
		for(IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			if(appInstance==null)
			{
				appInstance = store.getAppInstance();
			}
			if(!store.hasVideo())
			{
				alignmentType = 8;
			}
		}
		
		if(appInstance!=null)
		{
			this.properties.putAll(appInstance.getDvrProperties());
		}
		
		packetTimeGapSize = properties.getPropertyInt(Base64.insert("", 47 - 30), packetTimeGapSize);
		utcTimeGapSize = properties.getPropertyInt(FileChunk.getChars(1 - 52, ""), utcTimeGapSize);

		infoLogging = properties.getPropertyBoolean(Base64.insert("", 61 - 24), debugLogging);
		debugLogging = properties.getPropertyBoolean(FileChunk.getChars(55 * 13, ""), debugLogging);
	
		if(properties.getPropertyBoolean(Base64.insert("", 38 - 37), false))
		{
			// forces UTC time scale
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	// methods
	
	// adds a playlist alignment entry
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		entriesByStreamName.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
	}
	
	// get a playlist alignment entry by stream name
	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}
	
	// get the size of the collection
	public int size()
	{
		return entriesByStreamName.size();
	}
	
	// get all the stores before a given store by bit rate
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore dvrStreamStore)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if(entry.getStreamName().equals(dvrStreamStore.getStreamName()))
				break;
			list.add(entry);
		}
		return list;
	}

	// get all the stores after a given store by bit rate
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore dvrStreamStore)
	{
		boolean foundIt = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for(DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if(entry.getStreamName().equals(dvrStreamStore.getStreamName()))
				foundIt=true;
			else if(foundIt)
				list.add(entry);
		}
		return list;
	}

	// get the aligned entry based on the supplied store and playlist index
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStreamStore, long playlistIndex)
	{
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(110 - 100, ""),dvrStreamStore.getStreamName(),playlistIndex));
			
			for(DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(919 / 136, "")+entry);
			}
		}
		
		// realign the playlists if an entry is missing the playlist index
		realignIfMissing(playlistIndex);
		
		IDvrStreamStore alignedStore=null;
		long storeIndex=playlistIndex;
		long storeDelta=0;
		
		// get the alignment entry 
		DvrPlaylistAlignmentEntry matchingEntry = this.get(dvrStreamStore.getStreamName());
		boolean isAlternate=false;
		
		if(matchingEntry!=null)
		{
			// if an alternate has been found for the playlist index, then use it
			if(matchingEntry.hasAlternative(playlistIndex))
			{
				isAlternate=true;
			}
			else
			{
				isAlternate=false;
				storeIndex=matchingEntry.getStoreIndex(playlistIndex);
				storeDelta=matchingEntry.getStoreDelta(playlistIndex);
				alignedStore=dvrStreamStore;
				
				// double-check that the returned store index is valid, otherwise find alternative
				if(storeIndex>=0)
				{
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if(manifestEntry==null)
					{
						if(debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -35 - -64), playlistIndex, dvrStreamStore.getStreamName(), storeIndex));
						}
						
						isAlternate=true;
						
						// realign the playlists
						runAlignmentResolver();

						alignedStore=null;
						storeIndex=-1;
						storeDelta=0;
					}
				}
			}
			
			if(isAlternate)
			{
				// try an alternative for the playlist index
				DvrPlaylistAlignmentEntry alternateEntry = this.findAlignedEntry(dvrStreamStore, playlistIndex);
				if(alternateEntry!=null)
				{
					alignedStore = alternateEntry.getStore();
					storeIndex = alternateEntry.getStoreIndex(playlistIndex);
					storeDelta = alternateEntry.getStoreDelta(playlistIndex);
					
					DvrManifestEntry manifestEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					if(debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 64 + 70), playlistIndex, alignedStore, storeIndex, storeDelta, manifestEntry));
					}
					
					if(manifestEntry==null)
					{
						alignedStore=null;
						storeIndex=-1;
						storeDelta=0;
					}
				}
				else
				{
					if(debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(404 / 110, ""), dvrStreamStore, playlistIndex));
					}
				}
			}
		}
		
		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(dvrStreamStore, playlistIndex, alignedStore, storeIndex, storeDelta);
		
		if(infoLogging || debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 43 * 7),dvrStreamStore.getStreamName(), playlistIndex, alignedEntry));
		}
		
		return alignedEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if(debugLogging)
		{
			DvrChannelManifest videoManifest = store.getManifest().getManifestChannel(9);
			
			DvrManifestEntry startEntry = videoManifest.getFirstEntry();
			DvrManifestEntry stopEntry = videoManifest.getLastRecordedEntry();

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 49 * 51),store.getStreamName(),startEntry.getIndex(),stopEntry.getIndex(), startEntry, stopEntry));
		}
	}

	/*
	 * 
	 * realign the playlists if any entry whose last playlist index is below
	 * the playlist index does not contain the playlist index
	 * 
	 */
	private final void realignIfMissing(long playlistIndex)
	{
		boolean shouldRealign=false;
		DvrPlaylistAlignmentEntry[] alignmentEntries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
		if(alignmentEntries.length>1)
		{
			for(DvrPlaylistAlignmentEntry testEntry : alignmentEntries)
			{
				if(playlistIndex>testEntry.getLastPlaylistIndex())
				{
					if(testEntry.hasEntry(playlistIndex))
					{
						continue;
					}
					else
					{
						shouldRealign=true;
						break;
					}
				}
			}
		}
		
		if(shouldRealign)
		{
			runAlignmentResolver();
		}
	}
	
	// recompute the alignment if needed
	private final void realignIfNeeded()
	{
		if(needsRecalculated())
			runAlignmentResolver();
	}
	
	private final void runAlignmentResolver()
	{
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}
	
	// check to see if we need to recalculate the alignment based on new alignments
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if(entries.length<=1)
			return false;

		// see if any of the gaps between streams have changed since the last alignment
		long firstDifference = entries[0].getDeltaSinceLastAlignment(alignmentType);
		for(int i=1;i<entries.length;i++)
		{
			long currDifference = entries[i].getDeltaSinceLastAlignment(alignmentType);
			long diff = Math.abs(currDifference-firstDifference);
			// if the difference between the gaps is more than some value, then recalculate
			if(diff>100)
				return true;
		}
		
		return false;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignedEntry(IDvrStreamStore dvrStreamStore, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry matchingEntry=null;
		List<DvrPlaylistAlignmentEntry> list = getAlignmentsBefore(dvrStreamStore);
		if(!list.isEmpty())
		{
			Collections.reverse(list);
			matchingEntry = findEntryContaining(playlistIndex, list);
		}
		
		// if not found then check subsequent bitrates
		if(matchingEntry==null)
		{
			List<DvrPlaylistAlignmentEntry> list2 = getAlignmentsAfter(dvrStreamStore);
			if(!list2.isEmpty())
				matchingEntry = findEntryContaining(playlistIndex, list2);
		}
		
		return matchingEntry;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> list)
	{
		DvrPlaylistAlignmentEntry matchingEntry = null;
		for(DvrPlaylistAlignmentEntry e : list)
		{
			if(e.hasEntry(playlistIndex))
			{
				matchingEntry=e;
				break;
			}
		}
		return matchingEntry;
	}
	
	// accessors

	public String getId() 
	{
		return id;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}
	
	public Set<Long> getLowerBitRates(Long currBitRate)
	{
		Set<Long> lowerBitRates = storesByBitRate.headMap(currBitRate).keySet();
		// copy to a TreeSet
		TreeSet<Long> treeSet = new TreeSet<Long>();
		treeSet.addAll(lowerBitRates);
		return treeSet;
	}
	
	public Set<Long> getHigherBitRates(Long currBitRate)
	{
		Set<Long> higherBitRates = storesByBitRate.tailMap(currBitRate).keySet();
		// copy to a TreeSet
		TreeSet<Long> treeSet = new TreeSet<Long>();
		treeSet.addAll(higherBitRates);
		// tailMap includes the currBitRate so remove it
		treeSet.remove(currBitRate);
		return treeSet;
	}
	
	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;		
	}
	
	/*
	 * 
	 * return the appropriate gap size for the current time scale
	 *  
	 */
	public int getMinimumGapSize()
	{
		if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcTimeGapSize;
		else
			return packetTimeGapSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrRecordingListener#timeReset(com.lanteza.wms.dvr.IDvrStreamStore, long, long, com.lanteza.wms.dvr.TimeMapRecord)
	 */
	@Override
	public synchronized void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord tmr)
	{
		realignIfNeeded();
	}
	
	// Unused callbacks for IDvrRecordingListener
	
	@Override
	public void recordingStopped(IDvrStreamStore store)
	{}
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{}
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{}
	@Override
	public void recordingReset(IDvrStreamStore store)
	{}
	@Override
	public void recordingPaused(IDvrStreamStore store)
	{}

}
