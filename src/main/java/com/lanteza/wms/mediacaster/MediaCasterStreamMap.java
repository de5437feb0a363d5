/*
 * Keeps the per-application registry of MediaCasterStreamItem objects, keyed by an id string built
 * from a stream name, packetizer and repeater. It also keeps a second map from a player's source
 * key to the id that player is attached to. Both maps are guarded by the application instance's
 * client read/write lock: lookups take the read lock and changes take the write lock, while item
 * watchdogs and shutdowns run on snapshot copies after the lock is released. Callers acquire
 * items, which are created on demand by getOrCreateItem, and release them; registerPlayer and
 * unregisterPlayer move players between items, and doWatchdog, release, remove and shutdown drop
 * entries.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	// table to register both stream source numbers
	//	and mediacaster ids
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * One entry per id string from MediaCasterItem.getIdString; getOrCreateItem overwrites an
	 * entry whose item is no longer valid.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();	// key is MediaCasterId
	/**
	 * Keys come from playerSrcKey and are always positive, because the add method ignores
	 * non-positive keys; the stored ids may refer to items already gone from mediaCasterItems.
	 */
	private Map<Long,String> streamSrcToMediaCasterIds = new HashMap<Long,String>();	// value is MediaCasterId
	
	/**
	 * This is the application instance's client lock, not a private one, so holding it here also
	 * blocks every other user of that lock.
	 */
	private WMSReadWriteLock lock = null;
	
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Incremented only under the write lock in getOrCreateItem, so the first item created gets 1
	 * and no two items share a number.
	 */
	private long idCounter = 0;	// used to generate unique Ids for every MediaCasterStreamItem
		
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		lock = appInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Returns the entry count read under the read lock, or 0 if that read throws.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
	
		lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 43 * 43) + e.toString()); }
		finally { lock.readLock().unlock();	}
		
		return count;
	}

	// removes the items whose watchdog reports them as finished
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItemList = null;
		
		lock.readLock().lock();
		try
		{
			// Copies the items under the read lock so each item's watchdog can run without holding
			// the shared lock.
			mediaCasterStreamItemList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(19 * 17, "") + e.toString()); }
		finally { lock.readLock().unlock();	}
		
		List<MediaCasterStreamItem> deleteMediaCasterStreamItemList = new ArrayList<MediaCasterStreamItem>();
		
		if (mediaCasterStreamItemList != null)
		{
			// If a validator is configured, it gets one start call and one stop call around the
			// whole pass, even when the snapshot is empty.
			IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster = appInstance.getMediaCasterValidator();
			if (mediaCasterValidateMediaCaster != null)
				mediaCasterValidateMediaCaster.onValidateMediaCastersStart(appInstance);
			
			for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItemList)
			{
				// A true result from the item's watchdog marks it for removal from the map; this
				// method does not shut the item down.
				if (mediaCasterStreamItem.doWatchdog())
					deleteMediaCasterStreamItemList.add(mediaCasterStreamItem);
			}
			
			if (mediaCasterValidateMediaCaster != null)
				mediaCasterValidateMediaCaster.onValidateMediaCastersStop(appInstance);
		}
		
		if (deleteMediaCasterStreamItemList.size() > 0)
		{
			// The write lock is taken only when at least one item is to be dropped.
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : deleteMediaCasterStreamItemList)
				{
					String mediaCasterId = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem tmpMediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
					if (tmpMediaCasterStreamItem != null)
					{
						// Between the snapshot and this lock, getOrCreateItem may have replaced
						// the entry under the same id; for example, item 5 is flagged while item 6
						// now holds the id, so 6 != 5 and the newer item stays.
						if (tmpMediaCasterStreamItem.getUniqueId() == mediaCasterStreamItem.getUniqueId())
						{
							mediaCasterItems.remove(mediaCasterId);
						}
					}
				}
			}
			catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(1221 / 246, "") + e.toString()); }
			finally { lock.writeLock().unlock(); }
		}
		
	}

	/**
	 * Both maps are emptied under the write lock, then each former item is shut down outside it;
	 * an exception from one item is logged and the loop goes on to the next.
	 */
	public void shutdown(boolean enforce)
	{
		List<MediaCasterStreamItem> mediaCasterStreamItemList = null;
		
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItemList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterStreamItemList.addAll(mediaCasterItems.values());
			
			mediaCasterItems.clear();
			streamSrcToMediaCasterIds.clear();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(11 + 34, "") + e.toString()); }
		finally { lock.writeLock().unlock();	}
		
		if (mediaCasterStreamItemList != null)
		{
			for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItemList)
			{
				try
				{
					mediaCasterStreamItem.shutdown(enforce);
				}
				catch(Exception e)
				{ 
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 868 / 177) + e.toString());
				}
			}
		}
	}

	/**
	 * Get the Id String for the stream holding this player
	 */
	private final String playIdString(IMediaStreamPlay stream, MediaCasterItem def)
	{
		IMediaStream parentStream = stream.getParent();
		return MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
	}

	
	/**
	 * Get the Id String for holding this player, we include packetizer/repeater names if assigned
	 */
	private final String buildIdString(String name, String packetizer, String repeater, MediaCasterItem def)
	{
		return MediaCasterItem.getIdString(name, packetizer, repeater);
	}
	
	/**
	 * Returns a new list of the current ids, so the caller can change it without touching the map.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasterItems.keySet());
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(61 - 22, "") + e.toString()); }
		finally { lock.readLock().unlock();	}
		
		return list;
	}
	
	private final MediaCasterStreamItem getOrCreateItem(String idString, String extension, MediaCasterItem def, String packetizerName, String repeaterName)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		// The lookup, validity check, creation and put all happen under one write lock, so two
		// callers asking for the same id get the same item.
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(idString);
			if (mediaCasterStreamItem != null)
			{
				// An item marked invalid, for example by release with deleteIfNoSessions, is never
				// reused; a fresh item replaces it under the same id.
				if (!mediaCasterStreamItem.isValid())
				{
					mediaCasterStreamItem = null;
				}
			}
			
			if (mediaCasterStreamItem == null)
			{
				idCounter++;
				mediaCasterStreamItem = new MediaCasterStreamItem(idCounter);
					
				mediaCasterStreamItem.init(idString, extension, def, this, packetizerName, repeaterName);
					
				mediaCasterItems.put(idString, mediaCasterStreamItem);
			}			
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(28 + 92, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
		
		return mediaCasterStreamItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		// Null packetizer and repeater make the id depend on the stream name alone.
		return getMediaCaster(streamName, null, null);
	}

	/**
	 * Looks up only and never creates; it returns null for an unknown id and does not check
	 * isValid.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String streamPacketizerName, String streamRepeaterName)
	{
		String idString = MediaCasterItem.getIdString(streamName, streamPacketizerName, streamRepeaterName);
		MediaCasterStreamItem mediaCasterStreamItem = null;
		lock.readLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(idString);
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 114 + 84) + idString + Base64.insert("", 13 * 17) + e.toString()); }
		finally { lock.readLock().unlock();	}
		
		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String streamNameAlias, String packetizerName, String repeaterName)
	{
		// The (String) cast selects the play-type overload, so the definition is resolved from the
		// application's stream type.
		return acquire(streamNameAlias, packetizerName, repeaterName, (String)null);
	}

	public MediaCasterStreamItem acquire(String srcStreamName)
	{
		// With all three extras null as String, this also goes through the play-type overload with
		// the default stream type.
		return acquire(srcStreamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		// Here null is typed as MediaCasterItem, so this selects the overload that takes an
		// explicit definition.
		return acquire(streamName, null, null, mediaCasterDef);
	}
	
	/**
	 * Splits the name into base name and extension, gets or creates the item for that id, and
	 * counts one acquire on it; it returns null only when getOrCreateItem returns null.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizerName, String repeaterName, MediaCasterItem mediaCasterDef)
	{
		String streamAliasName = null;
		String streamExt = null;

		// Element 0 is used as the name part and element 1 as the extension handed to the new
		// item.
		String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("", 835 / 182));
		streamAliasName = streamNameArr[0];
		streamExt = streamNameArr[1];
		
		boolean enableStreamNameAlias = (streamAliasName.indexOf(Base64.insert("", 1127 / 172)) >= 0);
		int separatorIndex = streamAliasName.indexOf("");
		if (!enableStreamNameAlias && separatorIndex >= 0)
		{
			streamAliasName.substring(separatorIndex + 1);
			streamAliasName = streamAliasName.substring(0, separatorIndex);
		}

		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(buildIdString(streamAliasName, packetizerName, repeaterName, mediaCasterDef), streamExt, mediaCasterDef, packetizerName, repeaterName);		
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquire();
		}
		return mediaCasterStreamItem;
	}
	
	/**
	 * Same name parsing and lookup as acquire with a definition, but calls acquireAndRelease on
	 * the item instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizerName, String repeaterName, MediaCasterItem mediaCasterDef)
	{
		String streamAliasName = null;
		String streamExt = null;

		// parse for actual streamName and extension
		String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("", 19 * 45));
		streamAliasName = streamNameArr[0];
		streamExt = streamNameArr[1];
		
		boolean enableStreamNameAlias = (streamAliasName.indexOf(FileChunk.getChars(449 / 103, "")) >= 0);
		int separatorIndex = streamAliasName.indexOf("");
		if (!enableStreamNameAlias && separatorIndex >= 0)
		{
			streamAliasName.substring(separatorIndex + 1);
			streamAliasName = streamAliasName.substring(0, separatorIndex);
		}

		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateItem(buildIdString(streamAliasName, packetizerName, repeaterName, mediaCasterDef), streamExt, mediaCasterDef, packetizerName, repeaterName);
		if (mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquireAndRelease();
		}
		
		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String playType)
	{
		return acquire(streamName, null, null, playType);
	}
	
	/**
	 * Resolves the definition in a chain: play type (defaulting to the application's stream type),
	 * then the vhost stream-type definition, then a mediacaster name from its properties, then the
	 * vhost mediacaster definition. A missing link is logged and null is returned without creating
	 * an item.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizerName, String repeaterName, String playType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String playbackName = null;
		String streamAliasName = null;
		String streamExt = null;

		// parse for actual streamName and extension
		String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("", -66 - 19));
		streamAliasName = streamNameArr[0];
		streamExt = streamNameArr[1];
		
		boolean enableStreamNameAlias = (streamAliasName.indexOf(Base64.insert("", 94 - 73)) >= 0);
		int separatorIndex = streamAliasName.indexOf("");
		if (!enableStreamNameAlias && separatorIndex >= 0)
		{
			streamAliasName.substring(separatorIndex + 1);
			streamAliasName = streamAliasName.substring(0, separatorIndex);
		}

		IVHost vhost = appInstance.getVHost();
		if (playType == null)
			playType = appInstance.getStreamType();				

		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(playType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(49 - -32, "") + playType);
		}
		else
		{
			WMSProperties streamItemProps = streamItem.getProperties();
			if (streamItemProps != null)
				playbackName = streamItemProps.getPropertyStr(Base64.insert("", 784 / 178),playbackName);
			
			if (playbackName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(62 - 54, "") + playType);
			}
			else
			{
				MediaCasterItem playbackDef = vhost.getMediaCasterList().getMediaCasterDef(playbackName);
				if (playbackDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(9 * 31, "") + playbackName);
				}
				else
				{
					mediaCasterStreamItem = getOrCreateItem(buildIdString(streamAliasName, packetizerName, repeaterName, playbackDef), streamExt, playbackDef, packetizerName, repeaterName);
					if (mediaCasterStreamItem != null)
					{
						mediaCasterStreamItem.acquire();
					}
				}
			}
		}
	
		return mediaCasterStreamItem;
	}
	
	/**
	 * Only lowers the item's count; the entry stays in the map, even at zero, until a watchdog
	 * pass or a deleting release removes it.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}

	/**
	 * The release, the zero-count check and the removal happen under one write lock, so
	 * getOrCreateItem cannot reuse this entry in between.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem,boolean deleteIfNoSessions)
	{
		boolean doShutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem.release();

			if (deleteIfNoSessions && (mediaCasterStreamItem.getLockCount() == 0))
			{
				// Marking the item invalid means getOrCreateItem will build a new one for this id
				// even if something else still puts it back.
				mediaCasterStreamItem.setValid(false);
				mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
				doShutdown = true;
			}
		}
    		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(194 / 35, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
		
		if (doShutdown)
		{
			// Shutdown runs after the lock is released, so slow item teardown does not block other
			// users of the shared lock.
			mediaCasterStreamItem.shutdown(false);
		}
	}

	/**
	 * Removes whatever item is stored under this item's id, without invalidating or shutting it
	 * down, and without checking unique ids the way doWatchdog does.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
		}
    		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(405 / 111, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
	}

	/**
	 * Get the mediacaster id that a playback might be using.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		// Non-positive keys, including the -1 playerSrcKey returns for a missing parent, are
		// treated as unknown.
		if (streamSrc <= 0)
			return null;
		
		String liveStreamId = null;
		
		lock.readLock().lock();
		try
		{
			liveStreamId = streamSrcToMediaCasterIds.get(new Long(streamSrc));
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 662 / 122) + e.toString()); }
		finally { lock.readLock().unlock();	}

		return liveStreamId;
	}

	/**
	 * Register a mediacaster id for a playback streamSrc.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String liveStreamId)
	{
		// A later call for the same key overwrites the earlier id; non-positive keys are ignored.
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.put(new Long(streamSrc), liveStreamId);
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 24 + 3) + e.toString()); }
		finally { lock.writeLock().unlock(); }

	}

	/**
	 * Clear the record for a streamSrc.
	 */
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.remove(new Long(streamSrc));
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(-39 - -10, "") + e.toString()); }
		finally { lock.writeLock().unlock(); }
	}
	
	/**
	 * A key for book keeping on mediaCaster record(s): the stream source with the
	 * client id added in the upper 32 bits, or -1 if there is no parent stream.
	 */
	private final long playerSrcKey(IMediaStreamPlay stream)
	{
		// Example: source 7 and client id 3 give 7 + (3 << 32) = 12884901895. Keys stay distinct
		// per client only while the source fits in the low 32 bits.
		long k = -1;
		if (stream != null)
		{
			IMediaStream parentStream = stream.getParent();
			if (parentStream != null)
			{
				k = parentStream.getSrc();
				IClient client = parentStream.getClient();
				if (client != null)
				{
					k = k + ((long)client.getClientId() << 32);
				}
			}
		}
		return k;
	}
	
	/**
	 * Two nulls count as different, so a player with no recorded id always goes through
	 * registration.
	 */
	private final boolean equalsNonNull(String s1, String s2)
	{
		if (s1 == null)
			return false;
		if (s2 == null)
			return false;
		return s1.equals(s2);
	}
	
	/**
	 * A playback has started, need to register in this map.
	 */
	public void registerPlayer(IMediaStreamPlay stream, MediaCasterItem def)
	{
		long k = playerSrcKey(stream);
		String oldId = streamSrcToMediaCaster(k);
		String newId = playIdString(stream, def);
		String ext = stream.getParent().getExt();
		String packetizer = stream.getParent().getLiveStreamPacketizer();
		String repeater = stream.getParent().getLiveStreamRepeater();
		if (!equalsNonNull(oldId,newId))
		{
			// drop any old ref.
			if (oldId != null)
			{
				MediaCasterStreamItem old = getOrCreateItem(oldId, ext, def, packetizer, repeater);
				if (old != null)
				{
					old.unregisterPlayer(stream);
				}
			}
			// put new ref.
			MediaCasterStreamItem shell = getOrCreateItem(newId, ext, def, packetizer, repeater);
			if (shell != null)
			{
				shell.registerPlayer(stream);
			}
			// remember which mediacaster this player now belongs to
			addStreamSrcToMediaCaster(k, newId);
		}
	}
	
	/**
	 * A playback has stopped.
	 */
	public void unregisterPlayer(IMediaStreamPlay stream, MediaCasterItem def)
	{
		long k =  playerSrcKey(stream);
		String newId = playIdString(stream, def);
		String ext = stream.getParent().getExt();
		String packetizer = stream.getParent().getLiveStreamPacketizer();
		String repeater = stream.getParent().getLiveStreamRepeater();
		MediaCasterStreamItem shell = getOrCreateItem(newId, ext, def, packetizer, repeater);
		if (shell != null)
		{
			shell.unregisterPlayer(stream);
		}
		clearStreamSrcToMediaCaster(k);
	}

	
}
