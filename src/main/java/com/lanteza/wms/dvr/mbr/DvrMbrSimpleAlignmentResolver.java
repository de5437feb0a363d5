/*
 * Builds a playlist alignment for a group of bit-rate streams by turning each store's recorded
 * manifest range into chunk spans, then mapping consecutive playlist indexes onto those spans. The
 * owning alignment supplies the bit rates, stores, channel type and properties, and receives one
 * entry per bit rate through add. createAlignment runs the two steps in order: spans first, then
 * the playlist map. The span array and the bit-rate set are walked in the same ascending order, so
 * position i in the array belongs to the i-th bit rate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private boolean logEnabled=false;
	private boolean logToSystem=false;
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * Logging flags start from the alignment's properties at construction; setLogging can override
	 * both later.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties properties = playlistAlignment.getProperties();
		logEnabled = properties.getPropertyBoolean(FileChunk.getChars(184 / 56, ""), logEnabled);
		logToSystem = properties.getPropertyBoolean(Base64.insert("", 30 - 48), logToSystem);		
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean pLogToSystem, boolean pLogEnabled)
	{
		this.logToSystem = pLogToSystem;
		this.logEnabled = pLogEnabled;
	}
	
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpans();
		createPlaylistMap(storeSpans);
	}
	/**
	 * Collects spans through the per-entry path and hands them to updatePlaylistMap instead of
	 * building new entries.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		updatePlaylistMap(storeSpans);
	}
	
    public DvrChunkSpans[] getStoreSpans()
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();

    	DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
    	
    	int i=0;
    	// The index i advances only when a store is found, so spans are packed from slot 0 in
    	// ascending bit-rate order. Slots for skipped bit rates are left null at the end of the
    	// array.
    	for(Long bitRate : bitRates)
    	{
    		IDvrStreamStore store = playlistAlignment.getStore(bitRate);
    		if(store==null)
    			continue;
    			
    		storeSpans[i] = createSpans(store, playlistAlignment.getAlignmentType());
    		
    		if(logEnabled)
    			logSpans(FileChunk.getChars(17 + 119, "")+store.getContextStr(), storeSpans[i]);

    		i++;
    	}
    	
    	if(logEnabled)
    	{
    		// Walks the bit rates again with the same skip rule, so i lines up with the slots
    		// filled by the first loop.
    		i=0;
        	for(Long bitRate : bitRates)
        	{
        		IDvrStreamStore store = playlistAlignment.getStore(bitRate);
        		if(store==null)
        			continue;
        			
        		logSpans(FileChunk.getChars(35 - 41, "")+store.getContextStr(), storeSpans[i]);
        		
        		i++;
        	}
    	}
    	
    	return storeSpans;
    }
    
    public DvrChunkSpans[] getStoreSpansUpdate()
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();

    	// Uses the same packing rule as getStoreSpans: the array is sized by bit-rate count and
    	// filled in key order.
    	DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
    	
    	int i=0;
    	for(Long bitRate : bitRates)
    	{
    		DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
    		IDvrStreamStore store = playlistAlignment.getStore(bitRate);
    		if(store==null)
    			continue;
    			
    		storeSpans[i] = createSpansForEntry(entry, store, playlistAlignment.getAlignmentType());
    		
    		if(logEnabled)
    			logSpans(Base64.insert("", 456 / 107)+store.getContextStr(), storeSpans[i]);

    		i++;
    	}
    	
    	if(logEnabled)
    	{
    		i=0;
        	for(Long bitRate : bitRates)
        	{
        		IDvrStreamStore store = playlistAlignment.getStore(bitRate);
        		if(store==null)
        			continue;
        			
        		logSpans(Base64.insert("", 65 + 32)+store.getContextStr(), storeSpans[i]);
        		
        		i++;
        	}
    	}
    	
    	return storeSpans;
    }

    
    /**
     * Logs each span with its position and the spans' identifier, then logs the gaps with that
     * identifier appended to the prefix.
     */
    private final void logSpans(String prefix, DvrChunkSpans storeSpans)
    {
    	int size = storeSpans.size();
    	for(int i=0;i<size;i++)
    	{
    		DvrChunkSpan span = storeSpans.get(i);
    		log(String.format(FileChunk.getChars(19 - 21, ""), prefix, storeSpans.identifier, i, span));
    	}

    	TreeSet<DvrSpanGap> gaps = storeSpans.gaps;
    	logGaps(prefix+" "+storeSpans.identifier, gaps);
    }

    private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
    {
    	for(DvrSpanGap gap : gaps)
    	{
    		log(String.format(FileChunk.getChars(12 + 81, ""),prefix, gap));
    	}
    }

	private final DvrChunkSpans createSpans(IDvrStreamStore store, int channelType)
	{
		// Holds the store's monitor while reading the first and last entries, so both come from
		// one consistent view of the manifest.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(channelType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(channelType);
			// With no recorded entry of this channel type, the store contributes an empty span
			// list. Such a store produces no playlist indexes.
			if(firstEntry==null || lastEntry==null)
				return spans;
			
			// The duration covers the whole recorded range. For example, a first start timecode of
			// 1000 and a last stop timecode of 61000 give 60000.
			long timeDuration = lastEntry.getStopTimecode()-firstEntry.getStartTimecode();
			
			// Exactly one span is built, running from the first to the last recorded index and
			// carrying start times on all three scales.
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), timeDuration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
			spans.addSpan(span);
			return spans;
		}
	}

	private final DvrChunkSpans createSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int channelType)
	{
		return createSpans(store, channelType);
	}
	
    public void createPlaylistMap(DvrChunkSpans[] storeSpans)
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();
    	// Returns without adding any entries when there are no spans or no bit rates.
    	if(ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
    	{
    		return;
    	}
    	
    	// type of manifest entry to align by
    	int alignmentType = playlistAlignment.getAlignmentType();

    	int offset=0;
    	
    	for(Long bitRate : bitRates)
    	{
    		IDvrStreamStore store = playlistAlignment.getStore(bitRate);
    		IDvrManifest manifest = store.getManifest();
    		// offset follows the bit-rate order used when the spans were built, so each store is
    		// paired with its own spans.
    		DvrChunkSpans spans = storeSpans[offset++];
    		
    		if(logEnabled)
    			log(String.format(Base64.insert("", 25 + 16), FileChunk.getChars(-26 - -64, ""), bitRate, store.getStreamName()));
    		
    		// each bitrate alignment entry, will have an entry for each span in each store
        	DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
        	
            // Playlist indexes restart at 0 for each bit rate, and gapCounter accumulates span
            // durations from 0. This gives every stream a common zero point to align against.
            int playlistIndex=0;
        	long gapCounter=0;
        	for(DvrChunkSpan span : spans.getSpans())
        	{
        		if(logEnabled)
        			log(String.format(Base64.insert("", 57 * 21), FileChunk.getChars(14 - -48, ""), playlistIndex, gapCounter));
        		
        		// The span's bounds are inclusive, so indexes 5 through 14 give a length of 10.
        		long chunkSpanLength = (span.endIndex-span.startIndex+1);
        		
        		// find the matching manifest entry
        		DvrManifestEntry matchingManifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
        		// A span whose start index has no recorded entry is logged even when logging is
        		// off. It is skipped without advancing playlistIndex or gapCounter.
        		if(matchingManifestEntry==null)
        		{
        			log(String.format(FileChunk.getChars(107 - 15, ""), Base64.insert("", -43 - 19),span));
        			continue;
        		}
        		
        		if(logEnabled)
        		{
	        		log(String.format(Base64.insert("", 19 * 57), 
	        				Base64.insert("", 833 / 163),
	        				gapCounter,
	        				matchingManifestEntry, 
	        				playlistIndex, 
	        				span.startIndex, 
	        				gapCounter-matchingManifestEntry.getStartTimecode()));
        		}
        		
        		// map this playlist index to the matching entry and gap time
        		// the gap time is adjusted by the start timecode of the matching manifest entry
        		entry.addSpan(playlistIndex, span.startIndex, gapCounter, gapCounter-matchingManifestEntry.getStartTimecode());
        		// update gap counter by full span length (which may include other manifest entries)
        		gapCounter += span.duration;
        		// increment playlist offset
        		playlistIndex += chunkSpanLength;
        	}
        	
        	// Records the totals after the last span. For one span of indexes 5 to 14 lasting
        	// 60000, these are playlist index 10 and gap 60000.
        	entry.markLastAlignment(playlistIndex, gapCounter);
    		
        	// The alignment's add puts the entry into maps keyed by stream name and by bit rate,
        	// so it replaces any earlier entry for that stream or bit rate.
        	playlistAlignment.add(entry);
    	}
    }

    public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
    {
    }

	/**
	 * Lines go to standard output when logToSystem is set, otherwise to this class's server logger
	 * at info level.
	 */
	private final void log(String line)
    {
    	if(logToSystem)
    	{
    		System.out.println(line);
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(DvrMbrSimpleAlignmentResolver.logClass).info(line);
    	}
    }
}
