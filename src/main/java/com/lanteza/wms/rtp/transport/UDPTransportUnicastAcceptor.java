package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// One MINA datagram acceptor (with its own I/O thread) that the vhost's receiving RTP ports are spread over
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = new DatagramAcceptor();
	/**
	 * ExpiringSessionRecycler keeps a datagram session per remote address until it has been idle
	 * too long.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		// Each call makes a new acceptor and recycler; the vhost is not read.
		return new UDPTransportUnicastAcceptor();
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
