/*
 * Holds a group's address, port and handler. Each received buffer goes through the group's own
 * UDPRunner, so that group's messages are handled one at a time, in order, on the supplied
 * executor.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// One multicast group joined on a socket shared by several groups (RTPMulticastListener2)
public class RTPMulticastGroup
{
	private String groupAddress = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * One runner per group: one group's messages stay serialized, while messages of different
	 * groups can run in parallel.
	 */
	private UDPRunner udpRunner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String groupAddress, int port, IUDPMessageHandler messageHandler)
	{
		this.groupAddress = groupAddress;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, ByteBuffer buffer)
	{
		// The executor is replaced on every call, so the latest one is used the next time the
		// runner schedules itself.
		udpRunner.setExecutor(executor);
		udpRunner.handleMessage(socketAddress, messageHandler, buffer);
	}

	/**
	 * Thread-safe; returns the new total.
	 */
	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
