/*
 * Exposes mediacaster stream items to remote clients as callable functions: queries for lock
 * count, player count and the list of ids, reset and shutdown commands, and acquire and release
 * calls that keep a stream open for the caller. Each acquire made here is counted per stream name
 * in one map shared by all clients and guarded by synchronizing on it. releaseMediaCaster undoes
 * one acquire, and onAppStop releases whatever is still held. Arguments are read from position 3
 * of the request list, with an optional play type at position 4.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Keyed by the stream name exactly as the client sent it; counts are not per client, so any
	 * client's release lowers the shared count.
	 */
	Map<String,MediaCasterHolder> _holders = new HashMap<String,MediaCasterHolder>();
	
	/**
	 * lockCount equals the number of acquire calls this module has made on streamItem and not yet
	 * released.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String streamName = null;
		String playType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName,String playType,MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.playType = playType;
			this.streamItem = streamItem;
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(3 * 51, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	/**
	 * Releases the item once per recorded acquire before clearing, so each item's count drops by
	 * exactly what this module added.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 89 + 68)+appInstance.getApplication().getName()+""+appInstance.getName());
		
		synchronized(_holders)
		{
			Iterator<MediaCasterHolder> iter = _holders.values().iterator();
			while(iter.hasNext())
			{
				MediaCasterHolder holder = iter.next();
				
				while(holder.lockCount > 0)
				{
					getLogger().info(FileChunk.getChars(28 - -9, "")+holder.streamName);
					holder.streamItem.release();
					holder.lockCount--;
				}
			}
			
			_holders.clear();
		}
	}

	/**
	 * Looks up by name only, with no packetizer or repeater, and sends 0 when the item is not
	 * found.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String name = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (streamItem != null)
		{
			lockCount = streamItem.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.getChars(784 / 117, "")+name);
		}
		
		sendResult(client, params, lockCount);
	}
	
	/**
	 * Sends 0 for an unknown name, after logging it.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String name = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (streamItem != null)
		{
			playerCount = streamItem.getPlayerCount();
		}
		else
		{
			getLogger().info(FileChunk.getChars(8 - -45, "")+name);
		}
		
		sendResult(client, params, playerCount);
	}
	
	/**
	 * Returns the map's id strings as an AMF array, which is empty when no items exist.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray result = new AMFDataArray();
		List<String> streamNameList = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		Iterator<String> iter = streamNameList.iterator();
		while(iter.hasNext())
		{
			String streamNameStr = iter.next();
			result.add(new AMFDataItem(streamNameStr));
		}
		
		sendResult(client, params, result);
	}
	
	/**
	 * Sends no result; an unknown name is only logged.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (streamItem != null)
		{
			streamItem.reset();
		}
		else
		{
			getLogger().info(FileChunk.getChars(1238 / 236, "")+name);
		}
	}

	/**
	 * Shuts the item down directly; the map entry and any holder here still refer to it.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (streamItem != null)
		{
			streamItem.shutdown(false);
		}
		else
		{
			getLogger().info(FileChunk.getChars(-40 - 47, "")+name);
		}
	}

	/**
	 * The first call for a name acquires through the map using the play type; later calls reuse
	 * the held item and ignore the play type. For example, two calls for one name give one map
	 * acquire, one direct item acquire, and lockCount 2. No result is sent, and a failed acquire
	 * stores no holder.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaCasterHolder holder = null;
		String streamName = params.getString(3);
		String playType = null;
		// Position 4 exists only when the list has more than four entries.
		if (4 < params.size())
			playType = params.getString(4);
		
		synchronized(_holders)
		{
			holder = _holders.get(streamName);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (playType == null)
					playType = appInstance.getStreamType();

				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(streamName, playType);
				if (streamItem != null)
				{
					holder = new MediaCasterHolder(streamName, playType, streamItem);
					holder.lockCount++;
					_holders.put(streamName, holder);
				}
				else
				{
					getLogger().error(FileChunk.getChars(11 * 49, "")+streamName+Base64.insert("", 24 - 3)+playType+FileChunk.getChars(775 / 144, ""));
				}
			}
			else
			{
				holder.streamItem.acquire();
				holder.lockCount++;
			}

			if (holder != null)
				getLogger().info(FileChunk.getChars(786 / 140, "")+streamName+Base64.insert("", 47 * 55)+playType+Base64.insert("", 55 + 114));
		}
	}

	/**
	 * When the count reaches zero the holder is dropped, so the next acquire for that name goes
	 * through the map again; an unknown name is logged as an error.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaCasterHolder holder = null;
		String streamName = params.getString(3);
		synchronized(_holders)
		{
			holder = _holders.get(streamName);
			if (holder != null)
			{
				holder.streamItem.release();
				holder.lockCount--;
				if (holder.lockCount == 0)
					_holders.remove(streamName);
				
				getLogger().info(Base64.insert("", 7 * 9)+streamName+Base64.insert("", 277 / 85));
			}
			else
			{
				getLogger().error(Base64.insert("", 47 * 5)+streamName+Base64.insert("", 31 * 37));
			}
		}
	}
	
}
