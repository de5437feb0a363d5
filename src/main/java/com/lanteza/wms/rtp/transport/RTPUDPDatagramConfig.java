/*
 * Mutable holder of datagram socket options, with defaults of a 1048576 byte receive buffer, a
 * 65536 byte send buffer and an 8192 byte maximum datagram. configureSessionConfig copies only the
 * reuse, buffer size and traffic class settings onto a MINA session config. The multicast fields
 * and the maximum packet size are left to callers of the getters; for example, RTPUDPListener
 * sizes its receive buffers from getDatagramMaximumPacketSize.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Socket settings of the RTP datagram sockets (one for incoming, one for outgoing, per vhost)
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private int receiveBufferSize = 1048576;
	private int sendBufferSize = 65536;
	/**
	 * Value for the IP traffic class (type-of-service) byte; 0 is the default class.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * RTPUDPListener allocates a receive buffer of this size; DatagramSocket.receive drops any
	 * bytes of a longer datagram beyond it.
	 */
	private int datagramMaximumPacketSize = 8192;

	/**
	 * Applies four of the fields; the other settings on sessionConfig are left as they were.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	/**
	 * Not checked here. RTPUDPListener allocates this many bytes for every receive, so the value
	 * sets both the memory used per datagram and the largest datagram kept whole.
	 */
	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
