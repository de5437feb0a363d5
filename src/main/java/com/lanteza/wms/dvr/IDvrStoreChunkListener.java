/*
 * Callbacks that bracket each chunk add and each purge of a store; the post-purge call also
 * receives the removed entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase dvrStore);
	public void postChunkAdded(DvrStreamStoreBase dvrStore);
	public void preChunksPurged(DvrStreamStoreBase dvrStore, DvrManifestEntryRangeGroup entryRange);
	public void postChunksPurged(DvrStreamStoreBase dvrStore, DvrManifestEntryRangeGroup entryRange, List<DvrManifestEntry> removedEntries);
}
