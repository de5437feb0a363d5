/*
 * Pairs one long-lived response connection with any number of request connections that together
 * carry a tunnelled RTSP conversation. Request bodies arrive as base64 text. handleMessage strips
 * any outer header, prepends leftovers kept per request connection and decodes whole
 * four-character groups. Once a full RTSP frame is present, it wraps the frame in a new request
 * bound to the response session's info and hands it to RTSPRequestAdapter.decodeMessage. The
 * static helpers find a tunnel's response connection and build a tunnel key from the remote
 * address plus a header value. One lock object guards all mutable state, and the close methods do
 * their slow work outside it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every field below; getLock hands it out, and the static getResponseSession
	 * synchronizes on it directly.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Taken from the first decoded frame whose session info carries an id; closeSessionGET uses it
	 * to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;

	private IoSession responseSession = null;
	/**
	 * Keyed by request connection; each entry holds the base64 text left undecoded by earlier
	 * messages.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds that time in
	 * milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Follows request connection, then its session info attribute, then the tunnel id, then the
	 * tunnel registered in the vhost's RTP context; returns null as soon as any link is missing.
	 */
	static public IoSession getResponseSession(IVHost vhost, IoSession rtspRequestSession)
	{
		IoSession rtspResponseSession = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtspRequestSession.getAttribute(Base64.insert("",  7 * 31));
		if(rtmpSessionInfo == null)
			return null;
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
			return null;
		
		RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession != null)
		{
			synchronized (rtspTunnelingSession.lock)
			{
				rtspResponseSession = rtspTunnelingSession.getResponseSession();
			}
		}
		
		return rtspResponseSession;
	}	
	
	/**
	 * Builds a key from the remote IP text followed by one parsed header value of the request
	 * body. Returns null when the body has no parsable header or lacks that header; a non-IP
	 * address falls back to a fixed prefix.
	 */
	static public String requestToSessionId(RTPContext rtpContext, IoSession requestSession, RtmpRequestMessage requestMessage)
	{
		String remoteAddress = Base64.insert("",  33 * 37);
		SocketAddress remoteSocketAddress = requestSession.getRemoteAddress();
		if (remoteSocketAddress instanceof InetSocketAddress)	
			remoteAddress = ((InetSocketAddress) remoteSocketAddress).getAddress().toString().replace("", "");

		String sessionId = null;
		
		byte netChunk[] = requestMessage.getBody().array();
		if (netChunk!=null)
		{
			// parse mime header
			int headerSize[] = RTSPRequestMessage.quickParseHeader(netChunk, 0, netChunk.length);
			// headerSize[0] is the header length; zero means no complete header, so the full parse
			// is skipped.
			if (headerSize != null && headerSize[0]>0)
			{
				Map<String, String> rtspHeader = RTSPRequestMessage.fullParseHeader(netChunk, 0, headerSize[0]);
				if (rtspHeader!=null)
				{
					String sessionHeader = rtspHeader.get(Base64.insert("",  124 - 32));
					if (sessionHeader!=null)
					{
						sessionId = sessionHeader;
					}
				}
			}
		}
		
		if(sessionId != null)
			return remoteAddress+"" + sessionId;
		
		return null;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(493 / 73,  "")+ rtspTunnelingSessionId+"");
		synchronized (lock)
		{
			this.responseSession = session;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	/**
	 * Every connection that sends a message is registered, even before a response connection
	 * exists; data arriving while responseSession is null is dropped, not buffered.
	 */
	public void handleMessage(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response, boolean ok)
	{
		synchronized (lock)
		{
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(49 * 7,  "")+ rtspTunnelingSessionId+"");
			}

			if (responseSession != null)
			{
				// process all data for multi-packet data
				byte netChunk[] = msg.getBody().array();
				
				int headerSize = 0;
				int sizeToUse = msg.getContentLength();
		
				// When ok, the outer header is skipped: decoding starts at headerSize and
				// sizeToUse counts only body bytes. For example, a content length of 300 with a
				// 100-byte header leaves 200 base64 characters.
				if (ok)
				{
					// parse mime header
					int newheaderSize[] = RTSPRequestMessage.quickParseHeader(netChunk, 0, netChunk.length);
					if (newheaderSize!=null)
					{
						headerSize = newheaderSize[0];
						sizeToUse -= headerSize;
					}
				}
				if (sizeToUse >= 0)
				{
					// Earlier leftovers go first; the joined buffer has no outer header, so
					// headerSize resets to 0 and sizeToUse becomes the combined length.
					if (requestSession.pendingData != null)
					{
						byte newNetChunk[] = new byte[requestSession.pendingData.length + sizeToUse];
						int offset = 0;
						System.arraycopy(requestSession.pendingData, 0, newNetChunk, offset, requestSession.pendingData.length);
						offset += requestSession.pendingData.length;
						System.arraycopy(netChunk, headerSize, newNetChunk, offset, sizeToUse);
						offset += sizeToUse;
						headerSize = 0;
						sizeToUse = offset;
						netChunk = newNetChunk;
						requestSession.pendingData = null;
					}
	
					if (sizeToUse > 0)
					{
						int newSize = sizeToUse;
						// Only whole four-character groups are decoded: with 10 characters, 8 are
						// decoded, and sizeToUse still counts all 10 for the leftover calculation
						// below.
						newSize -= (newSize % 4);
						if (newSize > 0)
						{
							byte[] binReq = null;
							try
							{
								binReq = Base64.decode(new String(netChunk, headerSize, newSize));
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("",  997 / 224)+ rtspTunnelingSessionId+FileChunk.getChars(82 - 8,  "")+e.toString());
							}
		
							if (binReq != null)
							{
								int binLength = binReq.length;

								int newheaderSize[] = null;
								
								boolean completeFrame = false;
								
								newheaderSize = RTSPRequestMessage.quickParseHeader(binReq, 0, binLength);
								
								// a frame is complete only when its header was parsed and the whole payload is present
								if(newheaderSize != null && binLength >= newheaderSize[0]+newheaderSize[1])
								{
									// Trims to exactly one frame; any decoded bytes after it are
									// not dispatched now, but their base64 text stays in the
									// leftover below.
									binLength = newheaderSize[0]+newheaderSize[1];
									completeFrame = true;
								}
								
								// The number of base64 characters that encode binLength bytes,
								// rounded up to a whole group. For 100 bytes that is 33*4 = 132,
								// plus 4 for the one remaining byte, giving 136; with sizeToUse
								// 140, 4 characters are left over.
								int usedSize = ((binLength / 3) << 2);
								if ((binLength % 3) > 0)
									usedSize += 4;
								
								int leftoverSize = 0;
								if (usedSize < sizeToUse)
									leftoverSize = sizeToUse - usedSize;
		
								// Without a full frame, all sizeToUse characters from headerSize
								// on are kept, including any partial group trimmed above, and
								// decoding restarts from them when the next message adds more.
								if(!completeFrame)
								{
									System.out.println(Base64.insert("",  85 - 22)+sizeToUse);
									requestSession.pendingData = new byte[sizeToUse];
									System.arraycopy(netChunk, headerSize, requestSession.pendingData, 0, requestSession.pendingData.length);
								}
								else
								{
									// The leftover starts right after the characters that encoded
									// this frame and is prepended on the next call.
									if (leftoverSize > 0)
									{
										requestSession.pendingData = new byte[leftoverSize];
										System.arraycopy(netChunk, headerSize + usedSize, requestSession.pendingData, 0, requestSession.pendingData.length);
									}
									
									try
									{
										// get back our vhost
										IVHost vhost = rtpContext.getVHost();

										// Get session info from the original response
										RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.insert("",  29 * 51));

										// create a new message with the existing
										// response session info and add req
										// data
										RtmpRequestMessage req2 = new RtmpRequestMessage(rtspSessionInfo, vhost.getName(), 34, false);
										req2.setVHost(vhost);
										req2.setBody(ByteBuffer.wrap(binReq, 0, binLength));
										
										// The decoded frame is dispatched against the response
										// connection, not the request connection it arrived on.
										RTSPRequestAdapter.decodeMessage(responseSession, req2, response);
										String sessionId = rtspSessionInfo.getRTSPSessionId();
										// Only the first session id seen is kept; later ones never
										// overwrite it.
										if(rtspSessionId == null && sessionId != null)
											rtspSessionId = sessionId;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.insert("",  15 * 21)+ rtspTunnelingSessionId+FileChunk.getChars(53 * 39,  "")+e.toString());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Idle events are forwarded only while a response connection is attached.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage rtmpresponse)
	{
		synchronized (lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, msg, rtmpresponse);
			}
		}
	}
	
	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only if session is the current response connection; any other connection just logs with
	 * closing false. Lookups run under the lock, but the RTP shutdown runs after the lock is
	 * released, and its failures are logged rather than thrown.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean closing = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
		synchronized (lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}

				responseSession = null;
				closeTime = System.currentTimeMillis();
				closing = true;
			}
		}

		try
		{
			if(rtpSessions != null)
			{
				if(rtpSession != null && rtpSession.isConnected())
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(551 / 174,  "")+ rtspTunnelingSessionId+FileChunk.getChars(438 / 78,  "")+e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",  -12 - 42)+ rtspTunnelingSessionId+FileChunk.getChars(92 + 22,  "")+closing);
	}
	
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession requestSession = null;
		synchronized (lock)
		{
			// A connection that was never registered yields null, which is logged as false.
			requestSession = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",  1219 / 198)+ rtspTunnelingSessionId+Base64.insert("",  1169 / 181)+(requestSession != null));
	}

	public void closeAllPOSTSessions()
	{
		// Connections are copied under the lock and closed after releasing it; entries stay in the
		// map until closeSessionPOST or shutdown removes them.
		List<RequestSession> closingList = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			closingList.addAll(requestSessions.values());
		}
		
		for(RequestSession reqSession:closingList)
		{
			try
			{
				// A failure on one connection is logged and the loop goes on with the rest.
				reqSession.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("",  -6 - 27)+ rtspTunnelingSessionId+Base64.insert("",  568 / 123)+e.toString());
			}
		}
	}

	/**
	 * Drops all references without closing any connection and leaves closeTime unchanged.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",  25 * 13)+ rtspTunnelingSessionId+"");
	}
	
	/**
	 * Per-connection state: the connection plus its undecoded base64 tail; pendingData is read and
	 * written only in handleMessage under the outer lock.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte pendingData[] = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}

}
