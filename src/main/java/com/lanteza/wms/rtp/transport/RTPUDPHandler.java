/*
 * Adapts MINA I/O events for one bound address to an IUDPMessageHandler. Each opened IoSession
 * gets an RTPUDPTransportMinaSession, which is kept in a map until the session closes. Each
 * received datagram is copied and passed on, unless unbind has been called. Counters track the
 * datagrams received here and the sends reported through incSentPacketCount.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// MINA handler of one bound datagram address: wraps each session for the RTP port and hands it the datagrams
public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler messageHandler = null;
	private InetSocketAddress bindAddress = null;
	private RTPContext rtpContext = null;
	/**
	 * Guarded by its own monitor, which is separate from the instance lock used for the unbound
	 * flag.
	 */
	private Map<IoSession, RTPUDPTransportMinaSession> sessions = new HashMap<IoSession, RTPUDPTransportMinaSession>();
	/**
	 * Set by unbind and read under the instance lock. Once it is true, datagrams are dropped, but
	 * opening and closing sessions are still reported.
	 */
	private boolean unbound = false;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext rtpContext)
	{
		this.messageHandler = messageHandler;
		this.bindAddress = bindAddress;
		this.rtpContext = rtpContext;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
		// The wrapper is stored before the handler is told, so from then on it can be looked up by
		// its IoSession.
		transportSession.init(session, this);
		synchronized(sessions)
		{
			sessions.put(session, transportSession);
		}
		messageHandler.sessionOpened(transportSession);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = null;
		synchronized(sessions)
		{
			transportSession = sessions.remove(session);
		}
		// Only registered sessions are reported closed, so a second close of the same IoSession is
		// ignored.
		if (transportSession != null)
			messageHandler.sessionClosed(transportSession);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		synchronized(this)
		{
			if (unbound)
				return;
		}
		// Counted only after the unbound check, so dropped datagrams are not included.
		receivedPacketCount.incrementAndGet();

		// the datagram is handed on in a heap buffer of its own: depacketizers keep parts of it across datagrams
		ByteBuffer in = (ByteBuffer)message;
		// Copies exactly the remaining bytes; an empty datagram yields a zero-length buffer, which
		// is still passed on.
		byte[] data = new byte[in.remaining()];
		in.get(data);
		messageHandler.handleMessage(session.getRemoteAddress(), ByteBuffer.wrap(data));
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).error("RTPUDPHandler.exceptionCaught[" + bindAddress + "]: " + cause.toString());
	}

	public synchronized void unbind()
	{
		unbound = true;
	}

	public List<IoSession> getActiveSessions()
	{
		synchronized(sessions)
		{
			// Returns a snapshot; opens and closes after this call do not change it.
			return new ArrayList<IoSession>(sessions.keySet());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void incSentPacketCount()
	{
		sentPacketCount.incrementAndGet();
	}
}
