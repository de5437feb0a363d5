/*
 * Shared base for DVR player adapters. It picks which stream store version to serve, clamps start
 * and end times to what a store holds, decides whether a playlist has entries yet, and fetches
 * live or recorded manifest entries for a request. It also estimates bitrate and maps manifest
 * entries onto playlist positions, optionally shifted by a multi-bitrate alignment. Requests are
 * converted to the store's time scale through the manifest time map before the manifest is
 * queried. Playlist requests are built by a default delegate unless the DVR properties name
 * another one. A session's alignment is looked up by the id held in its DVR session info.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = com.lanteza.wms.dvr.DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning logged when a store has no manager.
	 */
	private static final Object logPrefix = FileChunk.getChars(29 * 45, "");
	
	/**
	 * Fallback values used when the application properties do not set the matching flag; the
	 * shifted flag gates logging of aligner items and shifted entries.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext context)
	{
		return context.getProperties().getPropertyBoolean(Base64.insert("", 61 - 33), debug);
	}
	
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext context)
	{
		return context.getProperties().getPropertyBoolean(FileChunk.getChars(310 / 77, ""), debugDvrShifted);
	}

	/*
	 * Select the stream store for the requested versioned stream name, else the
	 * default streaming store, else the highest versioned store.
	 * 
	 * @return the stream name of the selected store, or null if none was found.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamVersion)
	{
		String currDvrVersion = null;
		IDvrStreamStore dvrStreamStore = null;
		
		if (dvrManager != null)
		{
			// if there is a specified version number for the streaming version
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamVersion) > -1)
			{
				// return that store
				dvrStreamStore = dvrManager.getStreamStore(streamVersion);
			}
			
			// else try and find a default (no version #)
			if (dvrStreamStore == null)
			{
				// Each fallback runs only if the previous lookup found nothing, so the order is
				// versioned, then default, then highest version.
				dvrStreamStore = dvrManager.getDefaultStreamingStore();
			}

			// or get the highest version
			if (dvrStreamStore == null)
			{
				dvrStreamStore = dvrManager.getHighestVersionedStore();
			}
			
			// set the appropriate variables
			if (dvrStreamStore != null)
			{
				currDvrVersion = dvrStreamStore.getStreamName();
			}
		}
		
		return currDvrVersion;
	}
	
	/*
	 * Determine the dvr start time closest to startTime, using video entries, or audio entries for audio-only stores
	 */
    protected long determineDvrStartTime(long startTime, IDvrStreamStore dvrStreamStore)
    {
    	if (dvrStreamStore == null)
    		return startTime;
    	
    	// Video entries are preferred; type 8 is used only when the store has audio and no video,
    	// so a store with neither still queries type 9.
    	int mediaType = 9;
    	if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
    		mediaType = 8;
    	
    	return determineDvrStartTime(mediaType, startTime, dvrStreamStore);
    }

	/*
	 * Determine the dvr end time closest to endTime, using video entries, or audio entries for audio-only stores
	 */
    protected long determineDvrEndTime(long endTime, IDvrStreamStore dvrStreamStore)
    {
    	if (dvrStreamStore == null)
    		return endTime;
    	
    	int mediaType = 9;
    	if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
    		mediaType = 8;
    	
   		// Unlike the start time, the end time is not clamped to the storage window before asking
   		// for the nearest entry start.
   		return dvrStreamStore.getClosestStartTime(mediaType, endTime);
    }

    protected long determineDvrStartTime(int mediaType, long calcTime, IDvrStreamStore dvrStreamStore)
    {
    	if (dvrStreamStore == null)
    		return calcTime;
    	
    	int configDvrStorageWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
    	// A zero or negative storage window skips clamping, so any requested time is passed
    	// straight to the store.
    	if (configDvrStorageWindowSeconds > 0)
    	{
    		long oldestDvrTime = dvrStreamStore.getPurgeController().getCurrentTime() / 1000 - configDvrStorageWindowSeconds * 1000;
    		// When the window reaches back past time zero the oldest time clamps to 0, and only
    		// times earlier than it are raised.
    		if (oldestDvrTime < 0)
    			oldestDvrTime = 0;
    		
   			if (calcTime < oldestDvrTime)
   			{
   				calcTime = oldestDvrTime;
   			}
    	}
    	
		return dvrStreamStore.getClosestStartTime(mediaType, calcTime);
    	
    }


    /**
     * True only when the store is loaded, has a manager and a manifest, and the manifest reports
     * at least one entry for the request.
     */
    public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
    	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
    		return false;
		
    	if (dvrStreamStore.getDvrManager() == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1198 / 207, ""), logPrefix, dvrStreamStore));
    		return false;
    	}
    	
    	IDvrManifest dvrStreamManifest = dvrStreamStore.getManifest();
    	if (dvrStreamManifest == null)
    		return false;
    	
    	int mediaType;
    	int recordedEntries = 0;
    	
    	// A null request becomes a default one whose end is 0, so it is treated as live.
    	if (dvrPlaylistRequest == null)
    		dvrPlaylistRequest = new DvrPlaylistRequest();
    	
    	// convert to DVR time scale
    	DvrPlaylistRequest dvrTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamManifest.getTimeMap(), dvrPlaylistRequest);
    	
    	if (dvrTimeRequest == null)
    		dvrTimeRequest = new DvrPlaylistRequest();
    	
    	long startTime = dvrTimeRequest.getPlaylistStart();
    	long endTime = dvrTimeRequest.getPlaylistEnd();
    	
		mediaType = 8;
		// Here video wins whenever present and audio is the fallback, matching the choice made for
		// start and end times.
		if (dvrStreamStore.hasVideo())
			mediaType = 9;
		
		// Liveness is read from the original request, while the start and end come from the
		// converted one; live requests count entries from the start onward, others count between
		// start and end.
		if (dvrPlaylistRequest.isLiveRequest())
	    	recordedEntries = dvrStreamManifest.getNumberLiveEntries(mediaType, startTime);
	    else
	    	recordedEntries = dvrStreamManifest.getNumberRecordedEntries(mediaType, startTime, endTime);
	
    	return recordedEntries > 0;
    }
    
	/**
	 * Every store must be ready; a null or empty list is not ready, and the first store that is
	 * not ready ends the check.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;
		
		for(IDvrStreamStore dvrStreamStore : dvrStreamStores)
		{
			if (!isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
				return false;
		}
		
		return true;
	}
	
	/*
	 * @param shiftedEntries entries to calculate duration for
	 * @return DVR duration per the passed in entries.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Span from the first entry's start to the last entry's stop, e.g. entries 1000-3000 and
		// 3000-5000 give 4000; fewer than two entries give 0.
		long duration = 0;
		
		if (shiftedEntries != null)
		{
			int size = shiftedEntries.size();
			if (size > 1)
			{
				duration = shiftedEntries.get(size-1).stop - shiftedEntries.get(0).start;
			}
		}
	
		return duration;
	}

	public int calcBitrate(IDvrStreamStore store, int mediaType, long startTime)
	{
		// Bases the estimate on at most 5 recorded entries from startTime; the store and its
		// manifest are dereferenced without null checks.
		return calcBitrate(store.getManifest().getRecordedEntriesWithLimit(mediaType, startTime, 5));
	}
	
	public int calcBitrate(List<DvrManifestEntry> recordedEntries)
	{
		int calcBitrate = 0;
		
		if (recordedEntries != null && !recordedEntries.isEmpty())
		{
			long totalSize = 0;
			long totalDuration = 0;
			// Only chunk entries count; other entry kinds add neither size nor duration.
			for(DvrManifestEntry dvrManifestEntry:recordedEntries)
			{
				if (dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrManifestEntry;
					totalSize += chunkEntry.getDvrArtifact().size;
					totalDuration += chunkEntry.getDuration();
				}
			}
			
			if (totalDuration > 0)
			{
				// Example: sizes totalling 500000 over a total duration of 10000 give
				// 500000*8*1000/10000 = 400000; a zero total duration leaves the result 0.
				calcBitrate = (int)((totalSize * 8 * 1000)/totalDuration);
			}
		}
		
		return calcBitrate;
	}
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean expandStartEnd)
	{
		if (dvrStreamStore == null)
			return null;

		// Video entries are preferred, audio is used for audio-only stores, and a store with
		// neither yields null.
		if (dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, dvrPlaylistRequest, expandStartEnd);
		else if (dvrStreamStore.hasAudio())
			return getEntries(8, dvrStreamStore, dvrPlaylistRequest, expandStartEnd);
		
		return null;
	}

	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean expandStartEnd)
	{
		if (dvrStreamStore == null)
			return null;
		
		IDvrManifest dvrStreamManifest = dvrStreamStore.getManifest();
		
		if (dvrPlaylistRequest == null)
			return dvrStreamManifest.getLiveEntries(mediaType, 0);
		
    	// A live request against a store that is no longer live falls through to the
    	// recorded-entry queries.
    	boolean liveRequest = dvrPlaylistRequest.isLiveRequest() && dvrStreamStore.isLive();
    	
		// convert the requested times to the store time scale
		dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrPlaylistRequest);
    	
    	long startTime = dvrPlaylistRequest.getPlaylistStart();
    	if (expandStartEnd)
    		startTime = dvrStreamManifest.expandStartTime(mediaType, startTime);
    	
    	if (liveRequest)
	    	return dvrStreamManifest.getLiveEntries(mediaType, startTime);
    	
    	if (dvrPlaylistRequest.hasSpecifiedEnd())
    	{
    		long endTime = dvrPlaylistRequest.getPlaylistEnd();
        	if (expandStartEnd)
        		endTime = dvrStreamManifest.expandEndTime(mediaType, endTime);

    		return dvrStreamManifest.getRecordedEntries(mediaType, startTime, endTime);
    	}
    	
    	// A recorded request without an end returns every entry from the start onward.
    	return dvrStreamManifest.getRecordedEntries(mediaType, startTime);
	}
	
	/**
	 * Always returns a non-null object: an empty one when the context, the application instance or
	 * its DVR properties are missing.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		
		if (appContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;

		dvrProperties = appInstance.getDvrProperties();
		
		if (dvrProperties == null)
			return new WMSProperties();
		
		return dvrProperties;
	}
		
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> reqParams)
	{
		DvrBasePlaylistRequestDelegate dvrPlaylistDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		String dvrRequestDelegateName = getDvrProperties(appContext).getPropertyStr(FileChunk.getChars(420 / 82, ""), "");
		// A configured delegate name replaces the default delegate with the one the factory
		// builds; if the factory yields null, an empty default request is returned.
		if (!StringUtils.isEmpty(dvrRequestDelegateName))
			dvrPlaylistDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrRequestDelegateName);
		
		if (dvrPlaylistDelegate != null)
			dvrPlaylistRequest = dvrPlaylistDelegate.getDvrPlaylistRequest(appContext, dvrStreamStore, reqParams);

		return dvrPlaylistRequest;
	}
	
	/**
	 * Same as the single-store overload, but the whole store list is handed to the delegate.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> reqParams)
	{
		DvrBasePlaylistRequestDelegate dvrPlaylistDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		String dvrRequestDelegateName = getDvrProperties(appContext).getPropertyStr(Base64.insert("", 1115 / 172), "");
		if (!StringUtils.isEmpty(dvrRequestDelegateName))
			dvrPlaylistDelegate = DvrPlaylistRequestDelegateFactory.createInstance(dvrRequestDelegateName);
		
		if (dvrPlaylistDelegate != null)
			dvrPlaylistRequest = dvrPlaylistDelegate.getDvrPlaylistRequest(appContext, dvrStreamStores, reqParams);
		
		return dvrPlaylistRequest;
	}

	/**
	 * Returns null when the store or its manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		if (store != null)
		{
			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			if (dvrStreamManager != null)
				delegate = dvrStreamManager.getEncryptionDelegate();
		}
		
		return delegate;
	}
	
	/**
	 * Turns manifest entries into shifted entries carrying a store, a playlist index and start and
	 * stop times. With an alignment, each aligner item either takes one entry from an alternate
	 * store or fills a run of base store entries laid end to end from the item's dvrStart. Without
	 * one, entries keep their own timecodes. Entries before the request start are dropped by the
	 * scale check.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore baseStreamStore, List<DvrManifestEntry> baseStoreEntries, DvrPlaylistRequest dvrPlaylistRequest, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		boolean mbrDebug = isMbrShiftDebug(appContext);
		
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		// baseStoreEntries must not be null; an empty list returns an empty result.
		int numEntries = baseStoreEntries.size();
		if (numEntries > 0)
		{
			// The first entry's media type is used for every lookup, and the last entry's index
			// bounds the walk for the final aligner item.
			int mediaType = baseStoreEntries.get(0).type;
			int lastEntryTypeId = baseStoreEntries.get(numEntries-1).getIndex();
			if (dvrPlaylistAlignmentEntry != null)
			{
				IDvrConstants.DvrTimeScale dvrTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
				// Without a request, filtering uses packet time against a start of 0.
				long dvrStartTime = 0;
				
				if (dvrPlaylistRequest != null)
				{
					dvrTimeScale = dvrPlaylistRequest.getTimeScale();
					dvrStartTime = dvrPlaylistRequest.getPlaylistStart();
				}
				
				DvrPlaylistAlignmentEntry.AlignerItem alignerItems[] = dvrPlaylistAlignmentEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
				
				/* 
				 * result: list of items needed for the session
				 */
				if (mbrDebug)
				{
					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
					for(DvrPlaylistAlignmentEntry.AlignerItem alignerItem : alignerItems)
						wmsLogger.info(FileChunk.getChars(-30 - -8, "")+alignerItem);
				}
				
				if (alignerItems.length > 0) 
				{
					for (int j = 0; j < alignerItems.length; j++)
					{
				        DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignerItems[j];
				        DvrMbrAlternateEntry altEntry = alignerItem.altEntry;
				        
				        // An item with an alternate entry takes that entry's index from the
				        // alternate store and places it at the item's dvrStart; a missing entry is
				        // only logged.
				        if (altEntry != null)
				        {
							DvrManifestEntry dvrManifestEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());
							if (dvrManifestEntry != null)
							{
								if (isEntryWithinScale(dvrTimeScale, dvrStartTime, dvrManifestEntry))
								{
									long start = alignerItem.dvrStart;
									long stop = start + dvrManifestEntry.getDuration();
									DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(altEntry.store, dvrManifestEntry, alignerItem.playlistIndex, start, stop);
									shiftedEntries.add(dvrShiftedEntry);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(12 - 31, ""), altEntry));								
							}
				        }
				        else
				        {
				            // The final item without an alternate walks base store indexes from
				            // its storeIndex up to, but not including, the last entry's index.
				            if (j == alignerItems.length-1)
				            {
				            	/*
				            	 * last item
				            	 */
								long start = alignerItem.dvrStart;
								
								long currItemIdx = alignerItem.playlistIndex;
								for(int i = (int)alignerItem.storeIndex; i < lastEntryTypeId; i++)
								{
									DvrManifestEntry dvrManifestEntry = baseStreamStore.getRecordedEntryByIndex(mediaType, i);
									if (dvrManifestEntry != null && isEntryWithinScale(dvrTimeScale, dvrStartTime, dvrManifestEntry))
									{
										long stop = start + dvrManifestEntry.getDuration();
										DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(baseStreamStore, dvrManifestEntry, currItemIdx, start, stop);
										shiftedEntries.add(dvrShiftedEntry);
										
										start = stop;
									}
									// The playlist index advances even when an entry is missing or
									// filtered out, so playlist indexes stay tied to store
									// positions.
									currItemIdx++;
								}
								currItemIdx++;
				            }
				            else
				            {
								// A middle item fills the gap up to the next item's playlist
								// index, e.g. indexes 10 then 14 read base entries storeIndex to
								// storeIndex+3.
								long itemChunkDelta = alignerItems[j+1].playlistIndex - alignerItem.playlistIndex;
								long start = alignerItem.dvrStart;
								long currItemIdx = alignerItem.playlistIndex;
								for(int i = 0; i < itemChunkDelta; i++)
								{
									try {
										DvrManifestEntry dvrManifestEntry = baseStreamStore.getRecordedEntryByIndex(mediaType, (int)(alignerItem.storeIndex+i));
										if (dvrManifestEntry != null && isEntryWithinScale(dvrTimeScale, dvrStartTime, dvrManifestEntry))
										{
											long stop = start + dvrManifestEntry.getDuration();
											DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(baseStreamStore, dvrManifestEntry, currItemIdx, start, stop);
											shiftedEntries.add(dvrShiftedEntry);
											
											// Each kept entry starts where the previous one
											// stopped, so skipped entries leave no gap in time.
											start = stop;
										}
										currItemIdx++;
				
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
				            }
				        }
				    }
				}
				
				if (mbrDebug)
				{
					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
					for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
						wmsLogger.info(FileChunk.getChars(97 + 14, "")+shiftedEntry);
				}
			}
			else
			{
				// Without an alignment, each base entry passes through with its own timecodes, and
				// its own index becomes the playlist index.
				for(int i =0; i< numEntries; i++)
				{
					DvrManifestEntry dvrManifestEntry = baseStoreEntries.get(i);
					long start = dvrManifestEntry.getStartTimecode();
					long stop = dvrManifestEntry.getStopTimecode();
					long entryId = dvrManifestEntry.getIndex();
					
					DvrMbrShiftedEntry dvrShiftedEntry = new DvrMbrShiftedEntry(baseStreamStore, dvrManifestEntry, entryId, start, stop);
					shiftedEntries.add(dvrShiftedEntry);
				}
			}
		}
		
		return shiftedEntries;
	}
	
	/**
	 * Drops entries that end too early for the request start, with a tolerance of 100 for packet
	 * time and 1000 for UTC time. Example: a start of 5000 keeps packetTime 4950 (4950+100 ≥ 5000)
	 * and drops 4800 (4900 < 5000). Any other scale keeps every non-null entry.
	 */
	private final boolean isEntryWithinScale(IDvrConstants.DvrTimeScale dvrTimeScale, long dvrStartTime, DvrManifestEntry dvrManifestEntry)
	{
		if (dvrManifestEntry == null)
			return false;
		
		if (dvrTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (dvrManifestEntry.packetTime + 100L < dvrStartTime)
				return false;
		}
		else if  (dvrTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (dvrManifestEntry.utcTime + 1000L < dvrStartTime)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when there is no session or no DVR session info; otherwise returns the
	 * alignment registered under the session's alignment id.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrSessionInfo.getPlaylistAlignmentId());
	}
	
	/**
	 * Gets the DVR header data from the bytes of the passed in chunk.
	 * Or null if unavailable.
	 * @param chunk The DVR chunk
	 * @return The DVR header data or null if not found.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
        // Parses the chunk bytes into an atom tree, finds the container atom, then the UUID atom
        // inside it that matches the DVR header GUID; any missing step yields null.
        byte atomBytes[] = chunk.getBytes();
        // An empty chunk returns null before any parsing.
        if (atomBytes.length == 0)
        	return null;
  	
        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(atomBytes);
        IAtom containerAtom = rootAtom.getAtom(Base64.insert("", -10 - 52));
        if (containerAtom == null)
        	return null;
        
        IAtom headerAtom = containerAtom.getAtom(FileChunk.getChars(25 - 28, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        if (headerAtom == null)
        	return null;
 
        return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}
}
