/*
 * One method that takes a byte range of a message to send over UDP.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] message, int offset, int length);
}
