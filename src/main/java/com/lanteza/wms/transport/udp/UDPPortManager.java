package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// The server's UDP ports: RTP/RTCP port pairs (an even port and the odd one above it) and the socket addresses bound
public class UDPPortManager
{
	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> portsInUse = new HashSet<Integer>();
	private Set<Integer> portsAutoAssigned = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// false when the address is already held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	// the pair a port belongs to: {even, even+1}
	public int[] expandToPortPair(int udpPort)
	{
		// Example: 6970 and 6971 both give {6970, 6971}.
		int first = udpPort - (udpPort % 2);
		return new int[]{first, first + 1};
	}

	// takes the pair holding udpPort; returns udpPort, or -1 if a port of the pair is in use
	public int acquireUDPPortPair(int udpPort)
	{
		int[] pair = expandToPortPair(udpPort);
		synchronized(lock)
		{
			if (portsInUse.contains(pair[0]) || portsInUse.contains(pair[1]))
				return -1;
			portsInUse.add(pair[0]);
			portsInUse.add(pair[1]);
		}
		// Returns the port asked for, which may be the odd one, not the pair's even port.
		return udpPort;
	}

	// takes the next free pair from the datagram starting port on; returns its even port
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// An odd starting port is rounded down: 6971 starts at 6970.
			int first = datagramStartingPort - (datagramStartingPort % 2);
			// On the first call, or after the starting port is raised, the scan restarts at the
			// first pair.
			if (nextPort < first || nextPort > 65534)
				nextPort = first;

			// One try per pair, so a full set ends in -1 instead of looping. Example: first 6970
			// gives 29283 pairs.
			int count = (65536 - first) / 2;
			for (int i = 0; i < count; i++)
			{
				int port = nextPort;
				// The next call starts after the pair just tried, wrapping back to the first pair.
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = first;

				if (!portsInUse.contains(port) && !portsInUse.contains(port + 1))
				{
					portsInUse.add(port);
					portsInUse.add(port + 1);
					// Only pairs taken here count as auto-assigned; pairs taken by port number do
					// not.
					portsAutoAssigned.add(port);
					portsAutoAssigned.add(port + 1);
					return port;
				}
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int udpPort)
	{
		int[] pair = expandToPortPair(udpPort);
		synchronized(lock)
		{
			for (int port : pair)
			{
				portsInUse.remove(port);
				// Both ports of the pair are freed, whichever one is given.
				portsAutoAssigned.remove(port);
			}
		}
	}

	public boolean isPortAutoAssigned(int udpPort)
	{
		synchronized(lock)
		{
			return portsAutoAssigned.contains(udpPort);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
