/*
 * Shared state and helpers for UDP transports: the TTL, the multicast interface, the logging label
 * and the RTP context. copyContext copies all four from another transport. Every protected helper
 * goes through the RTP context, so setRTPContext must come first, or these helpers throw
 * NullPointerException. bind and unbind are left to subclasses, and the packet count methods
 * return 0 here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Multicast TTL handed to listeners when they bind; 63 unless it is set.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void copyContext(UDPTransportBase transport)
	{
		// Assigns the same RTPContext reference, so both transports share one context.
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	// received datagrams are handled on the vhost's handler threads
	protected Executor getExecutor()
	{
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		// The context decides whether the address may be taken; its answer is returned unchanged.
		return rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return rtpContext.releaseSocketAddress(socketAddress);
	}

	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}
}
