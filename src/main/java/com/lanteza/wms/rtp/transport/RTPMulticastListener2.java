/*
 * Shares one multicast socket on a fixed port among several groups, each with its own message
 * handler. The constructor opens the socket at once. bind and unbind join or leave a group and
 * update the groups map, which run reads under the same lock. run copies each received datagram
 * into a new buffer and looks up a group by the text of the sender's socket address. A matching
 * group dispatches the datagram on the executor, and datagrams with no match are dropped. quit
 * sets the stop flag, which run checks after each datagram or timeout before closing the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;


	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig datagramConfig = null;
	private Executor executor = null;

	private int port = 0;

	/**
	 * Keyed by the numeric host address text of each group, so a host name and its address resolve
	 * to one entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();

	@SuppressWarnings("unused")
	private InetAddress lastBoundAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig datagramConfig, int port, Executor executor)
	{
		this.datagramConfig = datagramConfig;
		this.executor = executor;
		this.port = port;

		openSocket();
	}

	/**
	 * A failure leaves socket null, which makes run exit at once and makes bind and unbind skip
	 * joining or leaving.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);

			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(67, "") + e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves each group in the map but does not remove the entries.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Set<String> keys = groups.keySet();

			for (String key : keys)
			{
				RTPMulticastGroup group = groups.get(key);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 1206 / 228) + key + "" + port);
					InetAddress addr = InetAddress.getByName(key);

					if (socket != null)
						socket.leaveGroup(addr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(15 * 3, "") + e.toString());
		}
	}

	/**
	 * Returns how many groups remain, or -1 if resolving or leaving fails; an unknown address
	 * changes nothing and still returns the count.
	 */
	public synchronized int unbind(String groupAddress)
	{
		int numAddr = -1;
		try
		{
			
			InetAddress inetAddress = InetAddress.getByName(groupAddress);
			String unbindAddress = InetAddress.getByName(groupAddress).getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 21 * 45) + unbindAddress + "" + port);
			
			RTPMulticastGroup group = groups.remove(unbindAddress);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(inetAddress);
			}
			numAddr = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 371 / 55) + e.toString());
		}
		return numAddr;
	}

	/**
	 * Binding the same address again replaces its handler and joins again. The entry is stored
	 * before joining, so a failed join leaves it in the map and returns -1.
	 */
	public synchronized int bind(String groupAddress, IUDPMessageHandler messageHandler)
	{
		int numAddr = -1;
		try
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			lastBoundAddress = group;
			String bindAddress = group.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-6 - 29, "") + bindAddress + "" + port);
			
			RTPMulticastGroup groupInfo = new RTPMulticastGroup(groupAddress, port, messageHandler);
			groups.put(bindAddress, groupInfo);

			if (socket != null)
				socket.joinGroup(group);
			
			numAddr = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 51 + 74) + e.toString());
		}
		return numAddr;
	}

	public void run()
	{
		// Datagrams are read into one reused array sized by the receive buffer size; longer
		// datagrams are truncated.
		int maxSize = datagramConfig.getReceiveBufferSize();
		byte packetBuffer[] = new byte[maxSize];
		DatagramPacket datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);

		System.out.println(FileChunk.getChars(109, ""));

		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(datagramPacket);
				
				System.out.println(FileChunk.getChars(41, ""));

				int bytesRead = datagramPacket.getLength();
				if (bytesRead > 0)
				{
					// Copies the bytes into a new buffer, so the reused array can take the next
					// datagram while the group handles this one.
					ByteBuffer buffer = ByteBuffer.allocate(bytesRead, false);
					buffer.put(packetBuffer, 0, bytesRead);
					buffer.flip();

					String socketAddressString = datagramPacket.getSocketAddress().toString();

					System.out.println(Base64.insert("", 81 - 1) + datagramPacket.getAddress().getCanonicalHostName());
					System.out.println(Base64.insert("", 80 - 47) + datagramPacket.getAddress().getHostAddress());
					System.out.println(FileChunk.getChars(538 / 116, "") + datagramPacket.getAddress().getHostName());
					System.out.println(Base64.insert("", 1007 / 238) + InetAddress.getLocalHost());
					System.out.println(FileChunk.getChars(13 * 25, "") + datagramPacket.getSocketAddress());
					System.out.println(FileChunk.getChars(-54 - -42, "") + buffer.limit());

					RTPMulticastGroup groupInfo = null;
					synchronized (this)
					{
						// The lookup key is the text of the sender's socket address; datagrams
						// with no matching entry are dropped.
						groupInfo = groups.get(socketAddressString);
					}

					if (groupInfo != null)
					{
						groupInfo.handleMessage(executor, datagramPacket.getSocketAddress(), buffer);
						// Logs only the first datagram each group receives.
						if (groupInfo.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(39, "") + socketAddressString + "" + port);
					}
				}

				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ex)
			{
				// The receive timeout lets the loop check stopRequested when no datagrams arrive.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors keep the loop running unless a stop was requested.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 80 + 46));

		System.out.println(FileChunk.getChars(38 - 42, ""));
	}
}
