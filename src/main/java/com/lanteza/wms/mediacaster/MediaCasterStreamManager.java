/*
 * Keeps a name-to-item map of MediaCasterStreamItem objects acquired from a MediaCasterStreamMap,
 * letting callers start, stop, list and test streams by name. startStream looks up the caster
 * definition on the application's virtual host, acquires an item and keeps it only if the name is
 * not already held. stopStream removes the entry and force-releases its item to the map. Names
 * pass through ModuleUtils.decodeStreamExtension before any map lookup; the map is guarded by
 * lock, while acquire and release run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by the decoded stream name, without its extension.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	/**
	 * Copies the keys under the lock, so callers iterate a snapshot without holding it.
	 */
	public List<String> getStreamList()
	{
		List<String> list = new ArrayList<String>();
		
		synchronized(lock)
		{
			list.addAll(holders.keySet());	
		}
		
		return list;
	}
	
	public boolean streamExists(String _streamName)
	{
		boolean isExists = false;
		
		String streamExt = FileChunk.getChars(700 / 150, "");
		String streamQuery = "";
		String streamName = _streamName;
		
		// Element 0 is used as the name and element 1 as the extension, starting from the default
		// extension passed in.
		String decodeData[] = ModuleUtils.decodeStreamExtension(_streamName, streamExt);
		
		streamName = decodeData[0];
		streamExt = decodeData[1];
		
		boolean wildcard = streamName.indexOf(Base64.insert("", -4 - -49)) >= 0;
		
		// Unless the wildcard marker is present, text after the separator is split off and only
		// the part before it is used as the key.
		int position = streamName.indexOf("");
		if (!wildcard && position >= 0)
		{
			streamQuery = streamName.substring(position + 1);
			streamName = streamName.substring(0, position);
		}
		
		synchronized(lock)
		{
			if (holders.containsKey(streamName))
			{
				isExists = true;
			}
		}
		
		return isExists;
	}
	
	public boolean stopStream(String _streamName)
	{
		boolean ret = false;
		
		String streamExt = FileChunk.getChars(56 + 20, "");
		String streamQuery = "";
		String streamName = _streamName;
		
		String decodeData[] = ModuleUtils.decodeStreamExtension(_streamName, streamExt);
		
		streamName = decodeData[0];
		streamExt = decodeData[1];
		
		boolean wildcard = streamName.indexOf(FileChunk.getChars(39 * 21, "")) >= 0;
		
		int position = streamName.indexOf("");
		if (!wildcard && position >= 0)
		{
			streamQuery = streamName.substring(position + 1);
			streamName = streamName.substring(0, position);
		}
		
		MediaCasterHolder casterHolder = null;
		
		synchronized(lock)
		{
			// Removal happens under the lock, so among concurrent stop calls only one obtains the
			// holder and releases it.
			casterHolder = holders.remove(streamName);
		}
		
		if (casterHolder != null)
		{
			try
			{
				// Released with force. A failure is only logged, and the call still returns true
				// because the entry is already gone.
				streamMap.release(casterHolder.item, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.insert("", 581 / 92)+streamName+FileChunk.getChars(-15 - 42, "")+e.toString());
			}
			
			ret = true;
		}
				
		return ret;
	}

	/**
	 * Returns true only when a new entry is stored. It returns false when there is no caster list,
	 * the id is unknown, acquire yields null, an exception occurs, or the name is already held.
	 */
	public boolean startStream(String _streamName, String mediaCasterId)
	{
		boolean ret = false;
		
		MediaCasterStreamItem streamItem = null;
		
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterId);
				
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.insert("", 49 * 27)+mediaCasterId);
				}
				else
				{
					// Acquires with the raw name, extension included, while the map key uses the
					// decoded name.
					streamItem = streamMap.acquire(_streamName, mediaCasterItem);
					
					if (streamItem == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.insert("", 23 * 29)+_streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(99 - 10, "")+_streamName+FileChunk.getChars(13 * 43, "")+e.toString());
		}

		if (streamItem != null)
		{
			boolean releaseItem = false;
			
			String streamExt = Base64.insert("", 9 + 36);
			String streamQuery = "";
			String streamName = _streamName;
			
			String decodeData[] = ModuleUtils.decodeStreamExtension(_streamName, streamExt);
			
			streamName = decodeData[0];
			streamExt = decodeData[1];
			
			boolean wildcard = streamName.indexOf(Base64.insert("", -23 - -9)) >= 0;
			
			int position = streamName.indexOf("");
			if (!wildcard && position >= 0)
			{
				streamQuery = streamName.substring(position + 1);
				streamName = streamName.substring(0, position);
			}
			
			synchronized(lock)
			{
				// The check and the put share one lock, so two concurrent starts cannot both store
				// an entry for a name.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(streamItem));
					ret = true;
				}
				else
				{
					releaseItem = true;
				}
			}
			
			if (releaseItem)
			{
				try
				{
					// The earlier entry stays in place, and this extra acquisition is released
					// without force.
					streamMap.release(streamItem, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.insert("", 63 + 51)+streamName+Base64.insert("", 103 + 110)+e.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * Wraps the acquired item as the map's value type.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
}
