/*
 * Tracks the repeater media caster streams one holder has acquired, so they are acquired once and
 * released once. lockRepeaterStreams resolves a media caster definition for the stream type. It
 * then acquires one item per source name under the application's media caster stream write lock
 * and records each item. unlockRepeaterStreams releases every recorded item under the same lock
 * and resets the state. Both methods synchronize on the repeaterStreams list.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * In this class it serves only as the monitor for the lock and unlock methods; nothing is
	 * added to it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
	{
	}
	
	public void lockRepeaterStreams(String sourceName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamTypeStr)
	{
		List<String> streams = new ArrayList<String>();
		// Wraps the single name in a list and delegates to the list version.
		streams.add(sourceName);
		
		lockRepeaterStreams(streams, appInstance, packetizerName, repeaterName, streamTypeStr);
	}

	public void lockRepeaterStreams(List<String> sourceNames, IApplicationInstance appInstance, String packetizerName, String repeaterName, String streamTypeStr)
	{
		synchronized(repeaterStreams)
		{
			// Once the flag is set, further calls do nothing until unlockRepeaterStreams clears
			// it.
			if(repeaterStreamsLocked)
				return;

			repeaterStreamsLocked = true;

			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			
			String defaultName = FileChunk.getChars(63 - 19, "");
			// Uses the same two-step pattern as
			// HTTPStreamerApplicationContextBase.getMediaCasterDef: the stream definition supplies
			// a default name, and the application stream properties may override it.
			defaultName = streamDef.getProperties().getPropertyStr(FileChunk.getChars(1071 / 194, ""), defaultName);
			String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(21 * 53, ""), defaultName);
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
			// Without a definition nothing is acquired, and a warning naming the media caster is
			// logged.
			if(mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.insert("", -32 - 7)+mediaCasterName);
				return;
			}

			WMSReadWriteLock rwl = mediaCasterStreams.getLock();

			// The write lock is held across all acquires and released in finally, even when an
			// acquire throws.
			rwl.writeLock().lock();
			try
			{
				Iterator<String> streamInfoIter = sourceNames.iterator();
				while(streamInfoIter.hasNext())
				{
					String sourceName = streamInfoIter.next();
					String mediaCasterInstanceName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sourceName);
					
					// Null results are skipped, so repeaterStreamItems can hold fewer items than
					// sourceNames. An exception ends the loop, but items acquired before it stay
					// recorded for unlock to release.
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(mediaCasterInstanceName, packetizerName, repeaterName, mediaCasterDef);
	
					if(mediaCasterStreamItem != null)
						repeaterStreamItems.add(mediaCasterStreamItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 49 * 45)+e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}

			// Logs after the write lock is released, once per requested source name, whether or
			// not that name was acquired.
			Iterator<String> streamInfoIter = sourceNames.iterator();
			while(streamInfoIter.hasNext())
			{
				String sourceName = streamInfoIter.next();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(2 - 45, "")+packetizerName+""+repeaterName+""+mediaCasterName+Base64.insert("", 114 - 66)+sourceName);
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			if(repeaterStreamsLocked)
			{
				// With no recorded items or a null appInstance, nothing is released, but the list
				// is still cleared and the flag reset below.
				if(repeaterStreamItems.size() > 0 && appInstance != null)
				{
					List<String> streams = new ArrayList<String>();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					WMSReadWriteLock rwl = mediaCasterStreams.getLock();

					rwl.writeLock().lock();
					try
					{
						Iterator<MediaCasterStreamItem> mediaCasterStreamItemIter = repeaterStreamItems.iterator();
						while(mediaCasterStreamItemIter.hasNext())
						{
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamItemIter.next();
							if(mediaCasterStreamItem == null)
								continue;
							// Each item is released before its id is collected for the log lines
							// written after the lock is dropped.
							mediaCasterStreamItem.release();
							streams.add(mediaCasterStreamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(1221 / 181, "")+e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}

					Iterator<String> streamInfoIter = streams.iterator();
					while(streamInfoIter.hasNext())
					{
						String mediaCasterId = streamInfoIter.next();
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 29 * 45)+mediaCasterId);
					}

				}
				// Clearing the list and the flag lets a later lockRepeaterStreams call acquire
				// streams again.
				repeaterStreamItems.clear();
				repeaterStreamsLocked = false;
			}

		}
	}

}
