/*
 * Holds one bitrate stream's alignment as a map from the playlist index where each aligned run
 * starts to an AlignerItem holding the matching store index and delta or, for a gap, an alternate
 * entry. addSpan and addGaps add items, and lookups take the item at or below the requested index,
 * so each item covers indexes up to the next key. markLastAlignment records where the last
 * alignment ended, and getDeltaSinceLastAlignment measures how far the store's manifest has moved
 * since then.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;

	private IDvrStreamStore store;
	private long bitRate;

	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment playlistAlignment;

	// variables used for alignment calculation
	private long lastAlignmentTime = 0;
	/**
	 * Set by markLastAlignment from the store's last recorded entry.
	 */
	private int lastAlignmentStoreIndex = 0;

	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
    public Collection<AlignerItem> getStoreItems()
    {
    	return this.alignerItems.values();
    }

	public Long getBitRate()
	{
		return this.bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return this.store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * A span or gap starting at the same playlist index replaces the earlier item.
	 */
	public void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		this.alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		this.playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}

	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		this.alignerItems.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		this.playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}

	/**
	 * True only when the item at or below playlistIndex is a span; an index before the first item,
	 * or inside a gap, gives false.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasEntry = false;
		AlignerItem item = CollectionUtils.floorValue(this.alignerItems, playlistIndex);
		if (item != null)
		{
			hasEntry = item.altEntry == null;
		}
		return hasEntry;
	}

	/** determine if we have an alternate entry for this index */
	public boolean hasAlternative(long playlistIndex)
	{
		// Unlike hasEntry, only an item starting exactly at playlistIndex counts, so later indexes
		// inside a gap report false here.
		boolean hasAlternative = false;

		AlignerItem item = this.alignerItems.get(playlistIndex);
		if (item != null)
		{
			hasAlternative = item.altEntry != null;
		}

		return hasAlternative;
	}

	/**
	 * Shifts playlistIndex by the offset of the item at or below it: with an item at playlist 10
	 * and store 7, index 15 maps to 15 - (10 - 7) = 12. With no such item the index comes back
	 * unchanged, and gap items are treated with the same arithmetic.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long prevAlignKey = CollectionUtils.floorKey(this.alignerItems, playlistIndex);
		if (prevAlignKey == null)
		{
			return playlistIndex;
		}

		AlignerItem prevAlignItem = this.alignerItems.get(prevAlignKey);
		long prevPlaylistIndex = ((long) prevAlignKey);
		long prevStoreIndex = prevAlignItem.storeIndex;

		long storeIndex = playlistIndex - (prevPlaylistIndex - prevStoreIndex);

		return storeIndex;
	}

	/**
	 * Delta of the item at or below playlistIndex, or 0 before the first item.
	 */
	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem prevAlignItem = CollectionUtils.floorValue(this.alignerItems, playlistIndex);
		if(prevAlignItem == null)
		{
			return 0;
		}

		return prevAlignItem.delta;
	}

	/**
	 * While lastAlignmentTime is still 0, this is the manifest's full DVR time for that recording
	 * type.
	 */
	public long getDeltaSinceLastAlignment(int recordingType)
	{
		return this.store.getManifest().getDvrTime(recordingType) - this.lastAlignmentTime;
	}

	/**
	 * Records where the next playlist run begins and takes the stop timecode and index of the
	 * store's last recorded entry as the new alignment point; if the store has recorded nothing,
	 * those two stay as they were.
	 */
	public void markLastAlignment(int nextPlaylistIndex, long nextPlaylistDvrTime)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		
		DvrManifestEntry lastEntry = this.store.getManifest().getLastRecordedEntry(this.playlistAlignment.getAlignmentType());
		if(lastEntry != null)
		{
			this.lastAlignmentTime = lastEntry.getStopTimecode();		
			this.lastAlignmentStoreIndex = lastEntry.getIndex();
		}
	}

	/**
	 * Returning -1 when empty makes every non-negative index count as beyond this entry in
	 * realignIfGapFound.
	 */
	public long getLastPlaylistIndex()
	{
		if (this.alignerItems.isEmpty())
		{
			return -1;
		}
		else
		{
			return this.alignerItems.lastKey();
		}
	}

	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}
	
	public int getNextPlaylistIndex()
	{
		return this.nextPlaylistIndex;
	}
	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.playlistAlignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String text = Base64.insert("", 118 - 44) + this.bitRate + Base64.insert("", 195 / 38) + this.streamName + Base64.insert("", -11 - -38);
		for (Long key : this.alignerItems.keySet())
		{
			AlignerItem alignerItem = this.alignerItems.get(key);
			text += String.format(FileChunk.getChars(248/60, ""), key, alignerItem);
		}

		return text;
	}

	/**
	 * Mutable record of one span or gap: a null altEntry marks a span, a non-null one a gap.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if(this.altEntry == null)
			{
				return String.format(FileChunk.getChars(1277 / 238, ""), this.playlistIndex, storeIndex, dvrStart, delta);
			}
			
			return String.format(Base64.insert("", 897 / 246), playlistIndex, dvrStart, delta, altEntry);
		}
	}
}
