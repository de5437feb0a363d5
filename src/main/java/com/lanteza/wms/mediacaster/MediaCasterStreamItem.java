/*
 * Tracks one stream served by a media caster. The IMediaCaster is created lazily through
 * MediaCasterFactory by registerPlayer, acquire or acquireAndRelease, and the application instance
 * is told of its creation, of player registrations and of its destruction. The player list, lock
 * count, last-activity time and valid flag are guarded by the object from getLock. doWatchdog uses
 * them to shut the caster down once it has sat idle beyond the keep-alive time. init must run
 * before anything that creates the caster or notifies the application, because those paths
 * dereference streamMap and mediaCasterItem.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.getChars(229 / 38, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
    private boolean valid = true;
	/**
	 * Players attached through this item; registerPlayer keeps out duplicates.
	 */
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Outstanding acquire calls; the watchdog will not shut down while it is above zero. Each
	 * acquire is expected to be paired with a release.
	 */
	private int lockCount = 0;
	/**
	 * Zero means no activity recorded yet, which keeps the watchdog from timing the item out.
	 * unregisterPlayer, release and acquireAndRelease set it.
	 */
	private long lastActivity = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long id)
	{
		uniqueId = id;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId() 
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}
	
	/**
	 * Only callers passing true may create the caster; the others get null when none exists and
	 * return early. Creation and its notification happen under the lock, so concurrent creators
	 * share one caster.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		synchronized(lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			return mediaCaster;
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		// If the factory yields no caster, the player is not recorded.
		IMediaCaster _mediaCaster = getOrCreateMediaCaster(true);
		if (_mediaCaster == null)
			return;
	
		synchronized(lock)
		{
			// The local list rejects a duplicate, but the caster's registerPlayer and the
			// notification still run on every call.
			if (!players.contains(player))
				players.add(player);
		}
		
		_mediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(_mediaCaster, player);
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster _mediaCaster = getOrCreateMediaCaster(false);
		if (_mediaCaster == null)
			return;
		
		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
			lastActivity = System.currentTimeMillis();
		}

		_mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(_mediaCaster, player);
	}
	
	public boolean doWatchdog()
	{
		IMediaCaster _mediaCaster = getOrCreateMediaCaster(false);
		if (_mediaCaster == null)
			return false;
	
		boolean shutdown = false;
		long timeNow = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		synchronized(lock)
		{
			// Shuts down only with no locks, no players, a positive keep-alive and recorded
			// activity. For example, keep-alive 30000, last activity 100000 and now 131000 give
			// 31000 > 30000, so it shuts down. Values are compared with millisecond clock
			// differences, and a keep-alive of zero or less disables this.
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0 && lastActivity > 0 && (timeNow-lastActivity) > keepAliveTime)
			{
				shutdown = true;
				// Cleared under the lock, so isValid reports false before shutdown runs.
				valid = false;
			}
		}
		
		if (shutdown)
			shutdown(false);
		else
			shutdown = _mediaCaster.doWatchdog();
		
		return shutdown;
	}
	
	public void reset()
	{
		IMediaCaster _mediaCaster = getOrCreateMediaCaster(false);
		if (_mediaCaster == null)
			return;
		
		_mediaCaster.forceReset();
	}
	
	public void shutdown(boolean force)
	{
		IMediaCaster _mediaCaster = getOrCreateMediaCaster(false);
		if (_mediaCaster == null)
			return;
		
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		// Exceptions from the caster's shutdown and from the destroy notification are swallowed
		// separately, so the notification still runs if shutdown fails.
		try
		{
			_mediaCaster.shutdown(force);
		}
		catch(Exception e)
		{
		}
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(_mediaCaster);
		}
		catch(Exception e)
		{
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}
	
	/**
	 * Restarts the idle timer without touching lockCount, creating the caster if needed.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivity = System.currentTimeMillis();
		}
		
		getOrCreateMediaCaster(true);
	}
	
	/**
	 * The count is raised before creation, so the watchdog sees a holder even while the caster is
	 * being built.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivity = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
