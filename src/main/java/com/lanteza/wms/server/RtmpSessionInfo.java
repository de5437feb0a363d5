/*
 * Holds the mutable state of one connection for the handler and the decoder. The handler count and
 * the message queue are unsynchronized, so callers must lock the session around them. The HTTP
 * session list, the pending request and the RTP interleave map are guarded by this object's own
 * monitor. The header fields follow a cycle: setHeaderLength marks the header as read, getReqSize
 * gives the full request size, and resetHeader clears the sizes for the next request. The leftover
 * list has no locking of its own.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The state that ServerHandler and the request decoder keep for one connection (held as a session attribute):
 * the protocol found on it, the header being decoded, the messages queued while the handler is busy, and the
 * RTSP, RTP interleave and HTTP streamer state of the protocols multiplexed on the port.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	/**
	 * Stays 0 until setProtocol stores the protocol detected on the connection.
	 */
	private int protocol = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Counts handler calls in progress on this connection; each incInHandler must be paired with a
	 * decInHandler, or the count never returns to zero.
	 */
	private int inHandler = 0;
	/**
	 * A FIFO of messages that arrive while a handler call is running; add appends to the tail, and
	 * getFirstMessageQueue takes from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private String ipAddress = null;
	private String localIpAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;

	/**
	 * Set only by setHeaderLength and cleared only by resetHeader, so it tells the decoder whether
	 * the current request's header is already parsed.
	 */
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String method = null;
	private String protocolStr = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private List<IHTTPStreamerSession> httpSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Starts at -1, which can never be a real byte count, so the first sample can be told apart
	 * from later ones.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = 0;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * The starting value until setRTSPRequestTimeout replaces it.
	 */
	private int rtspRequestTimeout = 12000;
	/**
	 * Guarded by this object's monitor; getAndClearPendingRequest hands the request to exactly one
	 * caller.
	 */
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Each entry is a slice of bytes already read but not yet consumed; the list is not
	 * synchronized, unlike the HTTP session list and the RTP map.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Maps an interleave channel number to the handler for that channel.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	// the callers synchronize on the session around the handler count and the queue
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public Object getFirstMessageQueue()
	{
		// LinkedList.poll returns null when the queue is empty, so callers can drain the queue
		// without first calling isMessageQueueEmpty.
		return messageQueue.poll();
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	/**
	 * Clears only the size fields and the header flag; path, method, user agent and the other
	 * header strings keep the last request's values until they are overwritten.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		// Setting the length is also what marks the header as parsed; no separate flag setter
		// exists.
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getReqSize()
	{
		// The full request size: a header length of 120 and a content length of 30 give 150 bytes,
		// the amount the decoder must have before the request is complete.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		// The contains check uses equals, so adding the same session twice leaves a single entry;
		// the check is a linear scan of the list.
		if (!httpSessions.contains(httpSession))
			httpSessions.add(httpSession);
	}

	public synchronized List<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy, so callers can iterate without holding the lock while other threads add
		// sessions.
		return new ArrayList<IHTTPStreamerSession>(httpSessions);
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reading and clearing under one lock means that when two threads race, only one gets the
		// request and the other gets null.
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, not a copy, so a caller's changes go straight into this session's
		// state.
		return leftovers;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Putting a handler for a channel that already has one replaces the old handler.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null when no handler is registered for the channel.
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}
}
