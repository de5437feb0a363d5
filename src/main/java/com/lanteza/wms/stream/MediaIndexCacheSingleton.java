/*
 * Caches media index items under a key built from an index key and a reader path, in two stages.
 * addPending stamps an item with the reader's checksum and queues it, but get cannot see it until
 * doWatchdog runs. doWatchdog first removes live entries idle longer than TIMEOUT, then moves
 * queued items into the live map. get returns a live item only while its stored checksum still
 * matches the reader's current one. Each map is guarded by synchronizing on the map object itself,
 * and items are locked while their checksum or access time changes.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * 14,400,000 ms, compared by evictExpired against the current time minus an item's last access
	 * time.
	 */
	public static final long TIMEOUT = 4 * 60 * 60000; //240 min

	private static MediaIndexCacheSingleton instance = null;

	public MediaIndexCacheSingleton()
	{
		super();
		cachedItems = new HashMap();
		pendingItems = new HashMap();
	}

	/**
	 * Builds the shared cache on the first call, and again after shutdown has reset the field to
	 * null.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();

		return instance;
	}

	private Map cachedItems;
	private Map pendingItems;
	
	/**
	 * The cache id is the index key followed by the reader's path; a null reader puts a fixed
	 * string in place of the path, so every null-reader request for one key maps to a single
	 * entry.
	 */
	public static String toCacheId(String indexKey, IRandomAccessReader mediaReader)
	{
		return indexKey + "" + (mediaReader == null ? Base64.insert("", 1008 / 202) : mediaReader.getPath());
	}

	/**
	 * The checksum joins file length and last-modified time, so any change in size or timestamp
	 * makes get reject a cached item; a null reader and a missing file each yield their own fixed
	 * marker instead.
	 */
	public static String toChecksum(IRandomAccessReader mediaReader)
	{
		return (mediaReader == null ? Base64.insert("", 87 - 70) : (!mediaReader.exists() ? Base64.insert("", 19 * 17) : (mediaReader.length() + "" + mediaReader.lastModified())));
	}
	
	public void start()
	{
	}

	/**
	 * Clears both maps and drops the shared instance; this object's maps are null afterwards, so
	 * only a fresh getInstance result can be used.
	 */
	public void shutdown()
	{
		synchronized (this.cachedItems)
		{
			this.cachedItems.clear();
		}
		this.cachedItems = null;

		synchronized (this.pendingItems)
		{
			this.pendingItems.clear();
		}
		this.pendingItems = null;

		instance = null;
	}

	
	/**
	 * Eviction runs before the flush, so items promoted in this call are not scanned by the same
	 * call's eviction pass.
	 */
	public void doWatchdog()
	{
		evictExpired();
		flushPending();
	}
	
	/**
	 * The debug line carries the key, the cache id, the milliseconds since last access, the
	 * checksum, the extent and the hit-end flag.
	 */
	private final void logItem(String key, String cacheId, IMediaIndexItem item)
	{
		long timeoutTag = System.currentTimeMillis() - item.getLastAccessed();
		
		String logMsg = key + Base64.insert("", -56 - 40);
		logMsg += cacheId + "";
		logMsg += FileChunk.getChars(-64 - 52, "") + timeoutTag;
		logMsg += FileChunk.getChars(679 / 140, "") + item.getChecksum();
		logMsg += Base64.insert("", 208 / 62) + item.getExtent();
		logMsg += Base64.insert("", 43 + 87) + item.isHitEnd();
		logMsg += "";
		
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(logMsg);
	}
	
	private final void evictExpired()
	{
		// The keys are snapshotted first and each one is checked under its own short lock, so get
		// and flushPending are not blocked for the whole scan.
		List items = new ArrayList();
		synchronized(this.cachedItems)
		{
			items.addAll(this.cachedItems.keySet());
		}
		
		long now = System.currentTimeMillis();
		Iterator indexCacheIterator = items.iterator();
		while(indexCacheIterator.hasNext())
		{
			String key = (String) indexCacheIterator.next();
			synchronized(this.cachedItems)
			{
				IMediaIndexItem item = (IMediaIndexItem) this.cachedItems.get(key);
				if ((now - item.getLastAccessed()) > TIMEOUT)
				{
					this.cachedItems.remove(key);
				}
			}
		}
	}
	
	/**
	 * Swaps out the pending map under its lock, so addPending calls made during the flush wait for
	 * the next pass. A live entry is replaced only if none exists, the checksum differs, or the
	 * pending extent is larger. For example, with a live extent of 500 and the same checksum, a
	 * pending extent of 800 replaces it, while a pending extent of 300 is dropped.
	 */
	private final void flushPending()
	{
		IMediaIndexItem currentItem = null;
		IMediaIndexItem newItem = null;
		
		Map pendingItems = null;
		synchronized(this.pendingItems)
		{
			pendingItems = new HashMap(this.pendingItems); // make copy of pending items
			this.pendingItems.clear();
		}
		
		Iterator pendingItemsIterator = pendingItems.keySet().iterator();
		while(pendingItemsIterator.hasNext())
		{
			String cacheId = (String) pendingItemsIterator.next();
			IMediaIndexItem pendingItem = (IMediaIndexItem) pendingItems.get(cacheId);
			synchronized(this.cachedItems)
			{
				currentItem = (IMediaIndexItem) this.cachedItems.get(cacheId);
			}
			newItem = null;
			synchronized(pendingItem)
			{
				if (currentItem != null)
				{
					if (!pendingItem.getChecksum().equals(currentItem.getChecksum()) || 
							pendingItem.getExtent() > currentItem.getExtent())
					{
						currentItem = null;
					}
				}
				if (currentItem == null)
					newItem = pendingItem.clone();
			}
			if (newItem != null)
			{
				synchronized(newItem)
				{
					// A promoted entry starts with a full TIMEOUT window from now.
					newItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized(this.cachedItems)
				{
					this.cachedItems.put(cacheId, newItem);
				}
			}
		}
	}
	
	/**
	 * Stamps the checksum from the reader before queueing. A second call for the same cache id
	 * before the next flush replaces the earlier queued item.
	 */
	public void addPending(String indexKey, IRandomAccessReader mediaReader, IMediaIndexItem mediaIndexItem)
	{
		synchronized (mediaIndexItem)
		{
			mediaIndexItem.setChecksum(mediaReader);
		}
		
		synchronized(this.pendingItems)
		{
			this.pendingItems.put(toCacheId(indexKey, mediaReader), mediaIndexItem);
		}
	}

	public IMediaIndexItem get(String indexKey, IRandomAccessReader mediaReader)
	{
		IMediaIndexItem mediaIndexItem = null;
		
		synchronized (this.cachedItems)
		{
			mediaIndexItem = (IMediaIndexItem) this.cachedItems.get(toCacheId(indexKey, mediaReader));
			if (mediaIndexItem != null)
			{
				// check checksum to be sure source has not changed
				String checksum1 = mediaIndexItem.getChecksum();
				String checksum2 = toChecksum(mediaReader);
				// The hit is discarded if the source changed, and also whenever the current
				// checksum is one particular fixed marker value.
				if (!checksum1.equals(checksum2) || checksum2.equals(FileChunk.getChars(49 * 3, "")))
					mediaIndexItem = null;
			}
		}

		if (mediaIndexItem != null)
		{
			synchronized (mediaIndexItem)
			{
				// Refreshing the access time on each hit keeps frequently read entries from being
				// evicted.
				mediaIndexItem.setLastAccessed(System.currentTimeMillis());
			}
			logItem(FileChunk.getChars(582 / 92, "") + toCacheId(indexKey, mediaReader) + Base64.insert("", 7 - -22), toCacheId(indexKey, mediaReader), mediaIndexItem);
		}
		else
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(FileChunk.getChars(57 * 31, "") + toCacheId(indexKey, mediaReader) + Base64.insert("", -36 - -20));

		return mediaIndexItem;
	}

}
