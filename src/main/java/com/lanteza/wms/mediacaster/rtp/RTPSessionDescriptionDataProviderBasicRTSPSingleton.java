/*
 * Keeps one registry of MINA sessions for the whole process, grouped by media stream name. It is
 * held by a single instance created at class load and used through static methods. Both methods
 * lock the map, so concurrent calls see consistent lists, and each one logs the stream's session
 * count after the change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * This public static field can be reassigned by other code. The static methods always use
	 * whatever instance the field holds at the time of the call.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();	
	
	private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();
	
	public static void addSession(String mediaStreamName, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> ss = instance.sessions.get(mediaStreamName);
			if (ss == null)
			{
				ss = new ArrayList<IoSession>();
				instance.sessions.put(mediaStreamName, ss);
			}
			
			// Duplicates are allowed, so adding the same session twice stores it twice.
			ss.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(32 - 21, "")+mediaStreamName+FileChunk.getChars(59 * 17, "")+ss.size());
		}		
	}

	public static void removeSession(String mediaStreamName, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> ss = instance.sessions.get(mediaStreamName);
			// Removing from an unknown stream still creates an empty list in the map. Lists are
			// never taken out of the map, even when they become empty.
			if (ss == null)
			{
				ss = new ArrayList<IoSession>();
				instance.sessions.put(mediaStreamName, ss);
			}
			
			// Removes one occurrence only; b is false if the session was not in the list.
			boolean b = ss.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.getChars(863 / 187, "")+mediaStreamName+FileChunk.getChars(-39 - -28, "")+ss.size()+""+ b);
		}		
	}	
	
}
