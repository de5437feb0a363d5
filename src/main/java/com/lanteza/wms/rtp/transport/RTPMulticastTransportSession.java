/*
 * Routes writes to the multicast listener given to init; before init, or with a null listener,
 * writes are silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destAddress);
	}
}
