/*
 * Holds the RTP state for one vhost: a session registry, the UDP port manager taken from the
 * server, de-packetizer choices, cached streams and RTSP tunneling sessions. Packetizer items have
 * per-codec defaults registered in the constructor, and each get method lets an application's RTP
 * properties override them. Port and socket-address calls are passed straight to the port manager.
 * Cached streams and tunneling sessions are kept in maps that each serve as their own lock, and
 * doWatchdog periodically shuts down and removes tunneling sessions that have stayed closed too
 * long.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Master that keeps all the state for a vhost 
 */
public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by stream id and guarded by synchronizing on the map itself.
	 */
	private Map<String,RTPStream> streams = new HashMap<String,RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	private Map<Integer,RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer,RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	private Map<Integer,RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer,RTPPacketizerItem>();
	/**
	 * Keyed by tunneling session id; this map is also the lock for every access here and is
	 * returned by getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	/**
	 * Constructor
	 * @param vhost vhost
	 */
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		// All port and socket-address methods below delegate to this manager.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Default items keyed by codec id: audio ids 10, 2 and 11, video ids 7 and 2, stream id 0.
		// The get methods use them when no property overrides the id.
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.insert("",11*55)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.insert("",291/77)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(Base64.insert("",14+92)));

		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.getChars(299/95,"")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(Base64.insert("",651/107)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(FileChunk.getChars(21-15,"")));
	}

	/**
	 * Watchdog processing
	 */
	public void doWatchdog()
	{
		// Copies the sessions out under the lock so shutdown runs without holding it, then locks
		// again only for each removal.
		List<RTSPTunnelingSession> rtspTunnelingSessionList = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionList.addAll(rtspTunnelingSessions.values());
			}
		}

		if (rtspTunnelingSessionList != null)
		{
			String id;
			long timeNow = System.currentTimeMillis();
			for(RTSPTunnelingSession rtspTunnelingSession : rtspTunnelingSessionList)
			{
				long lastClose = rtspTunnelingSession.getCloseTime();
				// A negative close time means the session is still open. A session closed at time
				// t survives a pass at t+9000 but is shut down and dropped at t+12000, since the
				// limit is 10,000 ms.
				if (lastClose >= 0)
				{
					if ((timeNow - lastClose) > 10 * 1000)
					{
						id = rtspTunnelingSession.getRTSPTunnelingSessionId();
						rtspTunnelingSession.shutdown();
						synchronized(rtspTunnelingSessions)
						{
							rtspTunnelingSessions.remove(id);
						}
					}
				}
			}
		}
	}

	/**
	 * Initialize the context
	 */
	public void init()
	{
	}

	/**
	 * Shuts down the context
	 */
	public void shutdown()
	{
	}
	
	/**
	 * @param appInstance application instance whose RTP properties may override the default item
	 * @param codecId audio codec id
	 * @return the audio packetizer item
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// The property name is a fixed prefix plus the codec's string name. When it is set, a new
		// item is built from its value on every call; otherwise the default map is used, which
		// gives null for an unregistered id.
		String itemStr = appInstance.getRTPProperties().getPropertyStr(Base64.insert("",650/128)+FLVUtils.audioCodecToString(codecId), null);
		if (itemStr != null)
			return new RTPPacketizerItem(itemStr);
		return audioPacketizerItems.get(new Integer(codecId));
	}

	/**
	 * 
	 * @param audioCodecId
	 * @param rtpPacketizerItem
	 */
	public void putAudioPacketizerItem(int audioCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		// Replaces any item already registered for the id; it affects only lookups that have no
		// property override.
		audioPacketizerItems.put(new Integer(audioCodecId), rtpPacketizerItem);
	}

	/**
	 * 
	 * @param appInstance
	 * @param videoCodecId
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodecId)
	{
		// Same lookup as for audio, with a video prefix and the video codec's name.
		String itemStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(58+86,"")+FLVUtils.videoCodecToString(videoCodecId), null);
		if (itemStr != null)
			return new RTPPacketizerItem(itemStr);
		return videoPacketizerItems.get(new Integer(videoCodecId));
	}

	/**
	 * 
	 * @param videoCodecId
	 * @param rtpPacketizerItem
	 */
	public void putVideoPacketizerItem(int videoCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(videoCodecId), rtpPacketizerItem);
	}

	/**
	 * 
	 * @param appInstance
	 * @param streamCodecId
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodecId)
	{
		// Same lookup as for audio, with a stream prefix and the stream codec's name.
		String itemStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(20 - -46,"")+FLVUtils.streamCodecToString(streamCodecId), null);
		if (itemStr != null)
			return new RTPPacketizerItem(itemStr);
		return streamPacketizerItems.get(new Integer(streamCodecId));
	}

	/**
	 * 
	 * @param streamCodecId
	 * @param rtpPacketizerItem
	 */
	public void putStreamPacketizerItem(int streamCodecId, RTPPacketizerItem rtpPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(streamCodecId), rtpPacketizerItem);
	}

	/**
	 * @return the sessions
	 */
	public RTPSessions getSessions()
	{
		return sessions;
	}

	/**
	 * @return the vhost
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * @return the vhost's UDP transport manager
	 */
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * @return lock
	 */
	public Object getLock()
	{
		// The lock belongs to the port manager obtained in the constructor, not to this context.
		return udpPortManager.getLock();
	}
	
	/**
	 * Acquires a SocketAddress
	 * @param socketAddress Socket Address
	 * @return true if the SocketAddress was acquired.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	/**
	 * Releases a SocketAddress
	 * @param socketAddress Socket Address
	 * @return true if the SocketAddress was released 
	 */
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	/**
	 * 
	 * @param udpPortStart
	 * @return port
	 */
	public int acquireUDPPortPair(int udpPortStart)
	{
		return udpPortManager.acquireUDPPortPair(udpPortStart);
	}
	
	/**
	 * 
	 * @param udpPort
	 */
	public int[] expandToPortPair(int udpPort)
	{
		return udpPortManager.expandToPortPair(udpPort);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	/**
	 * 
	 * @param udpPort
	 */
	public void releaseUDPPortPair(int udpPort)
	{
		udpPortManager.releaseUDPPortPair(udpPort);
	}

	/**
	 * 
	 * @param rtpStream
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			// A stream whose id is already cached replaces the earlier one.
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * 
	 * @param streamId
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streams)
		{
			// Gives null when no stream is cached under the id.
			rtpStream = streams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * 
	 * @param track
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;
		
		// Returns the first name, in the list's own iteration order, whose instance exists and
		// accepts the track, or null if none does.
		for(String key : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(key).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				name = key;
				break;
			}
		}
		
		return name;
	}
	
	///// RTSP Tunneling 
	public Object getRTSPTunnelingLock()
	{
		// Returns the map that every tunneling method here synchronizes on, so a caller holding it
		// blocks those methods while it works.
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession;
	}

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean result = false;
		synchronized(rtspTunnelingSessions)
		{
			result = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return result;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	public void shutdownRTPSession(RTPSession rtpSession)
	{
		// Listeners are notified before the session shuts down, and the session is removed from
		// the registry afterwards. The connect entry is logged only while the flag is set, and the
		// flag is cleared afterwards. Any exception is logged with the session id and not
		// rethrown.
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);			
			
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				// Logs with status 200 and the session id, after the logging values are refreshed.
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.getChars(-65- -35,""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			} 
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(445/96,"")+sessionId+FileChunk.getChars(59*21,"")+e.toString());
		}
	}

}
