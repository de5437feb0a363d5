/*
 * Contract for binding RTP datagram endpoints. bind returns the address that is later passed to
 * unbind. The setters and copyContext set the TTL, multicast interface, logging label and RTP
 * context, which later binds use.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	// direction: 1 = receive, 2 = send
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String destAddr, int destPort, int direction);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
	public void copyContext(UDPTransportBase transport);
}
