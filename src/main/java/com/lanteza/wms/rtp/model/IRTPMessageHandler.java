/*
 * Callback that receives a slice of a raw datagram along with its sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress fromAddr, byte[] data, int offset, int length);
}
