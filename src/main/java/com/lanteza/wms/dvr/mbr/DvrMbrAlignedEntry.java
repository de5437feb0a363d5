/*
 * Records how a requested playlist position in one stream store maps to an index in the store
 * actually used, together with the offset between them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public long actualStoreIndex;
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the long constructor argument is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore aStore, long aIndex,
		long aDelta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = aStore;
		this.actualStoreIndex = aIndex;
		this.delta = aDelta;
	}

	@Override
	public String toString()
	{
		// A null store prints a fixed placeholder instead of a stream name, so toString works
		// before both stores are set.
		return String.format(Base64.insert("", -28 - -15),
			requestedStore == null ? Base64.insert("", -40 - 42) : requestedStore.getStreamName(),
			requestedPlaylistIndex,
			actualStore == null ? FileChunk.getChars(-97 + 100, "")
				: actualStore.getStreamName(), actualStoreIndex,
			delta);
	}
}
