/*
 * Tracks the network sessions of one vhost, each wrapped in a holder that records the vhost, the
 * client, the protocol and an idle checker. A session is added when it connects. When it opens
 * with a protocol code, a checker fitting that protocol is created once and registered with the
 * vhost's idle workers, and removing the session unregisters it. The statistics methods copy the
 * session keys under the map's monitor and then query each MINA session outside the lock, so slow
 * session calls do not block add or remove.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself and guarded by this instance's monitor; every access is
	 * either a synchronized method or a synchronized(this) block.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object,VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sHolder = new VHostSessionHolder();
		// The cast requires a MINA BaseIoSession; any other object throws ClassCastException
		// before the holder is stored.
		sHolder.session = (BaseIoSession)session;
		sHolder.vhost = vhost;
		sessionHolders.put(session, sHolder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sHolder = sessionHolders.remove(session);
		// Unregistering stops the idle workers from polling a closed session. Sessions removed
		// before they opened have no checker, so nothing is unregistered.
		if(sHolder!=null && sHolder.idleNotify!=null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sHolder.idleNotify);
		}
	}		
	
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sHolder = sessionHolders.get(session);
		if(sHolder!=null)
		{
			// A checker is created only on the first open call for a session; later calls with any
			// protocol are ignored. A session that was never added is ignored too.
			if(sHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;
				switch(protocol)
				{
					case 34:
					case 38: 
						
						idleNotify = new VHostSessionIdleRTSP(sHolder);
						break;
						
					case 1: 
						idleNotify = new VHostSessionIdleRTMP(sHolder);
						break;
						
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sHolder);
						break;

					case 3:
					case 32:
					case 33:
						
						idleNotify = new VHostSessionIdleHTTP(sHolder);
						break;
						
					case 37:
										
						idleNotify = new VHostSessionIdleHTTPStreamer(sHolder);
						break;
						
					case 17:
						
						idleNotify = new VHostSessionIdleNetConnection(sHolder);
						break;
						
					case 40:
						
						idleNotify = new VHostSessionIdleSIP(sHolder);
						break;
						
					// Unknown codes get no checker, but the client and protocol are still stored
					// on the holder below.
					default:
						break;
				}
				
				// Fields are set under the holder's lock so that code locking the holder sees
				// client, protocol and checker together.
				synchronized(sHolder)
				{
					sHolder.client = (Client)client;
					sHolder.protocol = protocol;
					sHolder.idleNotify = idleNotify;
				}
				
				// Registration comes after the fields are set, because checkers such as the RTMP
				// one read the holder's client on their first tick.
				if(idleNotify != null)
				{
					vhost.getIdleWorkers().registerIdleClient(sHolder.idleNotify);
				}
				
				
			}
		}
		
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	
	/**
	 * Returns the largest number of pending write bytes held by any single session, or 0 if there
	 * are no sessions.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;
				int bytes = session.getScheduledWriteBytes();
				if(bytes > maxBytes)
					maxBytes = bytes;
			}
		}		
		return maxBytes;
	}

	/**
	 * Strict > keeps the first session found when sizes tie. For example, sessions with 100, 300
	 * and 300 bytes give the client id of the first 300-byte session. The result is 0 when every
	 * session has 0 bytes, or when the largest has no session info.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int maxClientId = 0;
		long maxBytes = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				int bytes = session.getScheduledWriteBytes();
				if(bytes > maxBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-37 - -55, ""));
					if(sessionInfo != null)
						maxClientId = sessionInfo.getClientId();
					else
						maxClientId = 0;
					maxBytes = bytes;
				}
			}
		}
		return maxClientId;
	}	
	
	public long getScheduledReadMaxSessionBytes()
	{
		long maxMessageSize = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				long messageSize = session.getScheduledWriteBytes();
				if(messageSize > maxMessageSize)
					maxMessageSize = messageSize;
			}
		}		
		return maxMessageSize;
	}

	/**
	 * Counts the sessions that have at least one pending write request, not the requests
	 * themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long numberWrites = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				if(session.getScheduledWriteRequests() > 0)
					numberWrites++;
			}
		}		
		return numberWrites;
	}	
	
	public long getScheduledWriteRequests()
	{
		long numberWrites = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				numberWrites += session.getScheduledWriteRequests();
			}
		}		
		return numberWrites;
	}	
	
	/**
	 * Each session's int byte count is added into a long, so the total can exceed the int range
	 * without wrapping.
	 */
	public long getScheduledWriteBytes()
	{
		long numberBytes = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				numberBytes += session.getScheduledWriteBytes();
			}
		}		
		return numberBytes;
	}	

	public long getWaitingReadBytes()
	{
		long numberBytes = 0;

		List<Object> sessionMapCopy = null;
		synchronized(this)
		{
			sessionMapCopy = new ArrayList<Object>(sessionHolders.keySet());
		}
		if(sessionMapCopy!=null)
		{
			for(Object sessionObj : sessionMapCopy)
			{
				IoSession session = (IoSession)sessionObj;				
				numberBytes += session.getScheduledWriteBytes();
			}
		}		
		return numberBytes;
	}
	
}
