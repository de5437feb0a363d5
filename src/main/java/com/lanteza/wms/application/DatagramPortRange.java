package com.lanteza.wms.application;

// A range of UDP ports (both ends included) from which incoming RTP is accepted.
public class DatagramPortRange
{
	private int minPort = 0;
	private int maxPort = 0;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		// The range 0 to 65535 covers every UDP port number.
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both ends are included. A range with min above max accepts no port.
		return port >= minPort && port <= maxPort;
	}
}
