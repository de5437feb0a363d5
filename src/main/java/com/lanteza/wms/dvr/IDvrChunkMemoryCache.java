package com.lanteza.wms.dvr;

/**
 * Keeps recent chunks of a store in memory. Loaded by configured class name (DvrMemoryCacheFactory).
 */
public interface IDvrChunkMemoryCache
{
	/**
	 * init gives the cache the store whose chunks it keeps.
	 */
	public void init(IDvrStreamStore dvrStore);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry chunkEntry);
}
