/*
 * Builds the default DVR playlist request, a time window over stream store manifests, for either
 * one store or a list of stores. Each entry point picks a time scale, then branches on whether the
 * stores are live: a live request gets only a start time taken from the first manifest entry,
 * while a recorded request also gets an end time from the last recorded entry. For a list, the
 * window runs from the earliest start to the latest end across its stores, all read in one time
 * scale and one manifest type. When a boolean flag in the application instance's DVR properties is
 * on, the built request is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;
	
	public DvrBasePlaylistRequestDelegate()
	{
	}

	/**
	 * A single store is always read in DVR_TIME. The result is null when the store or its manifest
	 * is null, because the default-request helpers pass that null through.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStore, Map<String, String> values)
	{
		// default playlist request is for entire stream
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(timeScale, dvrStore);
		
		// The DVR properties are fetched again on each call rather than kept in a field.
		if(isDebugLogEnabled(httpAppContext))
		{
			// The format takes three arguments: a label, the store's context string and the
			// request.
			String logStr = Base64.insert("", 869 / 150);
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(logStr
					, FileChunk.getChars(389 / 57, "")
					, dvrStore.getContextStr()
					, playlistRequest));
		}
		
		return playlistRequest;
	}


	private boolean isDebugLogEnabled(IHTTPStreamerApplicationContext httpAppContext)
	{
		// getDvrProperties never returns null, so the flag lookup needs no null check and defaults
		// to false.
		WMSProperties dvrProperties = getDvrProperties(httpAppContext);
		return dvrProperties.getPropertyBoolean(FileChunk.getChars(-56 - 6, ""), false);
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, List<IDvrStreamStore> dvrStoreList, Map<String, String> values)
	{
		// set timescale
		IDvrConstants.DvrTimeScale timeScale = chooseTimeScale(dvrStoreList);
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(timeScale, dvrStoreList);

		if(isDebugLogEnabled(httpAppContext))
		{
			String logStr = Base64.insert("", 33 * 35);
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(logStr
					, FileChunk.getChars(9 + 87, "")
					, describeStores(dvrStoreList)
					, playlistRequest));
		}
		
		return playlistRequest;
	}
	
	// helper to describe list of dvr stores
	private Object describeStores(List<IDvrStreamStore> dvrStoreList)
	{
		// Appends each store's context string followed by a separator, so an empty list gives an
		// empty string.
		String str = "";
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			str += dvrStore.getContextStr() + FileChunk.getChars(25 - 12, "");
		}
		
		return str + "";
	}


	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStore)
	{
		// A null store is answered with null here, before isStoreLive's rule of treating null as
		// live could apply.
		if(dvrStore == null)
		{
			return null;
		}
		else if(isStoreLive(dvrStore))
		{
			return getDefaultLivePlaylistRequest(timeScale, dvrStore);
		}
		else
		{
			return getDefaultRecordedPlaylistRequest(timeScale, dvrStore);
		}		

	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStore)
	{
		if(dvrStore == null)
		{
			return null;
		}
		
		// The manifest type selects which track's entries give the times.
		int manifestType = chooseManifestType(dvrStore);
		

		IDvrManifest dvrManifest = dvrStore.getManifest();
		
		if(dvrManifest == null)
		{
			return null;
		}
		
		// get first entry time
		long dvrPlaylistStart = getFirstEntryTime(timeScale, manifestType, dvrManifest);
				
		// The single-store builders pass the scale to the constructor, while the list builders
		// call setTimeScale instead.
		DvrPlaylistRequest plr = new DvrPlaylistRequest(timeScale);
		
		// set playlist start
		if(dvrPlaylistStart != -1)
		{
			plr.setPlaylistStart(dvrPlaylistStart);
		}
		
		// don't set playlist end, i.e. live
		return plr;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore dvrStore)
	{
		if(dvrStore == null)
		{
			return null;
		}
		
		int manifestType = chooseManifestType(dvrStore);
		
		IDvrManifest dvrManifest = dvrStore.getManifest();
		
		if(dvrManifest == null)
		{
			return null;
		}
		
		DvrPlaylistRequest plr = new DvrPlaylistRequest(timeScale);

		// initialize start and end times
		long dvrPlaylistStart = getFirstEntryTime(timeScale, manifestType, dvrManifest);
		// The end comes from the last recorded entry, not the last entry overall, so a manifest
		// with entries but nothing recorded yields a start with no end.
		long dvrPlaylistEnd = getLastEntryTime(timeScale, manifestType, dvrManifest);

		if(dvrPlaylistStart != -1)
		{
			plr.setPlaylistStart(dvrPlaylistStart);
		}
		

		if(dvrPlaylistEnd != -1)
		{
			plr.setPlaylistEnd(dvrPlaylistEnd);
		}
		
		
		return plr;
	}

	// determine the appropriate manifest type (video/audio) to use when building a playlist for the store
	protected int chooseManifestType(IDvrStreamStore dvrStore)
	{
		// assume video
		int manifestType = 9;
		
		// Stores with both tracks, or with neither, keep the video type; only audio-only stores
		// switch.
		if(dvrStore != null && !dvrStore.hasVideo() && dvrStore.hasAudio())
		{
			// override to audio
			manifestType = 8;
		}
		
		return manifestType;
	}
	
	// use live state of store to determine whether entire store is finalized
	protected boolean isStoreLive(IDvrStreamStore dvrStore)
	{
		// A missing store counts as live, so it never forces the recorded branch.
		if(dvrStore == null)
		{
			// default live
			return true;
		}
		
		return dvrStore.isLive();
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStoreList)
	{
		if(CollectionUtils.isEmpty(dvrStoreList))
		{
			return null;
		}

		// get live state for stores
		boolean isLive = areStoresLive(dvrStoreList);
		
		if(isLive)
		{
			return getDefaultLivePlaylistRequest(timeScale, dvrStoreList);
		}
		else
		{
			// recorded
			return getDefaultRecordedPlaylistRequest(timeScale, dvrStoreList);
		}		
		
	}
	
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStoreList)
	{
		if(CollectionUtils.isEmpty(dvrStoreList))
		{
			return null;
		}
		
		int manifestType = chooseManifestType(dvrStoreList);
		// The earliest start across the stores, or -1 when no store has a first entry.
		long startTime = getEarliestStartTime(timeScale, dvrStoreList, manifestType);
		
		DvrPlaylistRequest plr = new DvrPlaylistRequest();
		plr.setTimeScale(timeScale);
		
		if(startTime != -1)
		{
			plr.setPlaylistStart(startTime);
		}
		
		// leave end time unset, i.e. live
		return plr;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStoreList)
	{
		if(CollectionUtils.isEmpty(dvrStoreList))
		{
			return null;
		}
		
		// A recorded window over several stores needs every store to report live entries for its
		// own manifest type; one store without them makes the result null instead of a partial
		// window.
		if(!allStoresHaveLiveEntries(dvrStoreList))
		{
			return null;
		}
		
		// a recorded playlist takes the earliest start and latest end
		int manifestType = chooseManifestType(dvrStoreList);
		long startTime = getEarliestStartTime(timeScale, dvrStoreList, manifestType);
		// For example, stores spanning 1000 to 5000 and 3000 to 9000 give start 1000 and end 9000.
		long endTime = getLatestEndTime(timeScale, dvrStoreList, manifestType);
		
		DvrPlaylistRequest plr = new DvrPlaylistRequest();
		if(startTime != -1)
		{
			plr.setPlaylistStart(startTime);
		}
		
		if(endTime != -1)
		{
			plr.setPlaylistEnd(endTime);
		}

		plr.setTimeScale(timeScale);
		return plr;
	}
	
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> dvrStoreList)
	{
		// The loop only ever moves the scale from PACKET_TIME to UTC_TIME, so one non-increasing
		// store decides it whatever its position; null entries are skipped and an empty list keeps
		// PACKET_TIME.
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			if(dvrStore == null)
			{
				continue;
			}
			if(!DvrMbrUtils.arePacketTimesIncreasing(dvrStore))
			{
				// packet times not increasing, default to utc
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		
		return timeScale;
	}

	private boolean allStoresHaveLiveEntries(List<IDvrStreamStore> dvrStoreList)
	{
		if(CollectionUtils.isEmpty(dvrStoreList))
		{
			// An empty or null list has no stores with entries, so it is never treated as
			// recorded-ready.
			return false;
		}
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			if(!hasLiveEntries(dvrStore))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private boolean hasLiveEntries(IDvrStreamStore dvrStore)
	{
		if(dvrStore == null)
		{
			return false;
		}
		
		IDvrManifest dvrManifest = dvrStore.getManifest();
		
		if(dvrManifest == null)
		{
			return false;
		}
		
		int manifestType = chooseManifestType(dvrStore);
		
		// True when getNumberLiveEntries reports more than zero entries for this store's manifest
		// type.
		return dvrManifest.getNumberLiveEntries(manifestType, 0) > 0;
	}
	
	protected boolean areStoresLive(List<IDvrStreamStore> dvrStoreList)
	{
		// default to not live
		boolean isLive = false;
		
		if(CollectionUtils.isEmpty(dvrStoreList))
		{
			return false;
		}
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			// all dvr stores must be live to use a live playlist
			isLive = isStoreLive(dvrStore);
			
			// Stops at the first store that is not live; null elements count as live.
			if(!isLive)
			{
				break;
			}
		}
		
		return isLive;
	}
	
	protected int chooseManifestType(List<IDvrStreamStore> dvrStoreList)
	{
		// assume video
		int manifestType = 9;
		
		if(!CollectionUtils.isEmpty(dvrStoreList))
		{
			for(IDvrStreamStore dvrStore : dvrStoreList)
			{
				// the last store determines the manifest type
				manifestType = chooseManifestType(dvrStore);
				
				if(!dvrStore.hasVideo() && dvrStore.hasAudio())
				{
					// override to audio
					manifestType = 8;
				}
			}
		}
		return manifestType;
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpAppContext)
	{
		// Never returns null: a missing context, application instance or DVR property set each
		// yields a new empty WMSProperties, so property lookups fall back to their defaults.
		WMSProperties dvrProps = new WMSProperties();
		
		if(httpAppContext == null)
		{
			return dvrProps;
		}
		
		IApplicationInstance appInstance = httpAppContext.getAppInstance();
		
		if(appInstance == null)
		{
			return dvrProps;
		}
		
		dvrProps = appInstance.getDvrProperties();
		
		if(dvrProps == null)
		{
			dvrProps = new WMSProperties();
		}
		
		return dvrProps;
	}
	
	private long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest dvrManifest)
	{
		long time = -1;
		
		if(dvrManifest != null)
		{
			// Maps the first entry of the given type onto the requested scale: DVR start timecode,
			// packet start time or UTC start time. The result is -1 when there is no manifest or
			// no entry, and callers read -1 as unset.
			DvrManifestEntry firstEntry = dvrManifest.getFirstEntry(manifestType);
			
			if(firstEntry != null)
			{
				switch(timeScale)
				{
					case DVR_TIME:
						time = firstEntry.getStartTimecode();
						break;
					case PACKET_TIME:
						time = firstEntry.getPacketStartTime();
						break;
					case UTC_TIME:
						time = firstEntry.getUtcStartTime();
						break;
				}
			}
		}
		
		return time;
	}
	
	private long getLastEntryTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest dvrManifest)
	{
		long time = -1;
		
		if(dvrManifest != null)
		{
			// DVR_TIME takes the stored stop timecode, while packet and UTC scales add the
			// duration to the start; for example, a packet start of 40000 with duration 2000 gives
			// 42000.
			DvrManifestEntry lastEntry = dvrManifest.getLastRecordedEntry(manifestType);
			
			if(lastEntry != null)
			{
				switch(timeScale)
				{
					case DVR_TIME:
						time = lastEntry.getStopTimecode();
						break;
					case PACKET_TIME:
						time = lastEntry.getPacketStartTime() + lastEntry.getDuration();
						break;
					case UTC_TIME:
						time = lastEntry.getUtcStartTime() + lastEntry.getDuration();
						break;
				}
			}
		}
		
		return time;
	}

	
	private long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStores, int manifestType)
	{
		long startTime = -1;
		
		for(IDvrStreamStore dvrStore : dvrStores)
		{
			IDvrManifest dvrManifest = dvrStore.getManifest();

			if(dvrManifest == null)
			{
				continue;
			}
			
			// Stores with no manifest or no entry are skipped, and the first value found seeds the
			// minimum; for example, 7000, none, 5000 gives 5000, and if no store has a value the
			// result stays -1.
			long storeStartTime = getFirstEntryTime(timeScale,  manifestType,  dvrManifest);
			
			if(storeStartTime == -1)
			{
				continue;
			}
			
			if(startTime == -1)
			{
				// unset
				startTime = storeStartTime;
			}
			else
			{
				startTime = Math.min(startTime, storeStartTime);
			}
		}

		return startTime;
	}
	
	private long getLatestEndTime(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> dvrStoreList, int manifestType)
	{
		long endTime = -1;
		
		for(IDvrStreamStore dvrStore : dvrStoreList)
		{
			IDvrManifest dvrManifest = dvrStore.getManifest();
			if(dvrManifest == null)
			{
				continue;
			}
			
			// Same seeding as the earliest start but with max; for example, 9000, none, 12000
			// gives 12000.
			long storeEndTime = getLastEntryTime(timeScale, manifestType, dvrManifest);
			
			if(storeEndTime == -1)
			{
				continue;
			}
			
			if(endTime == -1)
			{
				// unset
				endTime = storeEndTime;
			}
			else
			{
				endTime = Math.max(endTime, storeEndTime);
			}
		}

		return endTime;
	}
	
}
