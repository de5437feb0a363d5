package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// One MINA datagram connector (with its own I/O thread) that the vhost's sending RTP ports are spread over
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = new DatagramConnector();
	/**
	 * ExpiringSessionRecycler keeps a datagram session per remote address until it has been idle
	 * too long.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		// Each call makes a new connector and recycler; the vhost is not read.
		return new UDPTransportUnicastConnector();
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
