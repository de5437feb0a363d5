/*
 * Serves one multicast group on its own thread, either sending only or receiving and sending. bind
 * stores the config, handler, group, port and mode, and must come before start, since run opens
 * the socket and calls the handler. run reports sessionOpened, then loops. In send mode 2 it waits
 * on the send queue and flushes it; otherwise it receives datagrams, passes each to the handler
 * through udpRunner and flushes queued sends between receives. unbind leaves the group and sets
 * stopRequested; the loop sees this after its next wait, datagram or timeout, then calls
 * sessionClosed and closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One queued outgoing datagram; the array is kept by reference, so callers must not change it
	 * until it has been sent.
	 */
	class SendMessage
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * running and stopRequested are read and written under this object's lock, which run and the
	 * public methods share.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;

	private String groupAddress = null;
	private int port = 0;

	/**
	 * Atomic so other threads can read the counts while run updates them.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();

	private int timeToLive = 63;

	/**
	 * Guarded by its own monitor; write notifies it to wake a send-only loop waiting in run.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();

	private UDPRunner udpRunner = new UDPRunner();

	// 2: send only (unbound socket, no receiving)
	private int sendMode = 1;

	private InetAddress groupInetAddress = null;
	
	private InetAddress interfaceAddress = null;
	
	private String loggingContextStr = "";
	

	public RTPMulticastListener()
	{

	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}

	public synchronized void unbind()
	{
		try
		{

			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(groupAddress));

			long receivedPackets = receivedPacketCounter.get();
			long sentPackets = sentPacketCounter.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -13 - -30) + loggingContextStr + FileChunk.getChars(35 * 21, "") + groupAddress + "" + port + Base64.insert("", 653 / 134) + sentPackets + Base64.insert("", 202 / 60) + receivedPackets);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 27 * 3) + e.toString());
		}
		finally
		{
			// Set in finally so the loop stops even if leaving the group or logging throws.
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int value)
	{
		timeToLive = value;
	}

	/**
	 * Only stores settings; the socket is opened later by run, so this must be called before
	 * start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig, Executor executor, IUDPMessageHandler messageHandler, String groupAddress, int port, int sendMode)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;
			this.groupAddress = groupAddress;
			this.port = port;
			this.sendMode = sendMode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", -37 - 28) + e.toString());
		}
	}

	private final void openSocket()
	{

		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -37 - -6) + loggingContextStr + FileChunk.getChars(49 * 45, "") + groupAddress + "" + port);
			
			groupInetAddress = InetAddress.getByName(groupAddress);

			socket = null;

			// Send-only mode uses a socket bound to an ephemeral port.
			if (sendMode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// When configured, first tries binding to the group address itself, then falls
				// back to binding only the port if that fails.
				if (datagramConfig.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
						}
						catch (Exception e)
						{
						}
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}

			// Socket creation errors are swallowed, so a null socket fails here; the outer catch
			// logs it, and run then finds socket null and stops.
			socket.setTrafficClass(datagramConfig.getTrafficClass());

			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());

			socket.setTimeToLive(timeToLive);

			// interfaceAddress picks the outgoing interface, separately from the interface used to
			// join below.
			if(interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-32 - -47, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			String multicastInterfaceAddress = datagramConfig.getMulticastInterfaceAddress();
			// A configured interface address chooses which network interface joins the group;
			// otherwise the system default is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress multicastInetAddress = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(63 * 41, "") + multicastInetAddress.toString() + "" + networkInterface.toString());
				socket.joinGroup(multicastInetAddress, networkInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(71 + 53, "") + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(639 / 189, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only queues the datagram; it is sent from the run thread by flushSendQueue.
	 */
	public void write(byte buffer[], int offset, int len, SocketAddress destination)
	{
		SendMessage sendMsg = new SendMessage();
		sendMsg.buffer = buffer;
		sendMsg.offset = offset;
		sendMsg.len = len;
		sendMsg.destination = destination;
		synchronized (sendQueue)
		{
			sendQueue.add(sendMsg);
			sendQueue.notify();
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> tempSendQueue = null;
		// Swaps the queue out under the lock and sends outside it, so write never waits on network
		// I/O.
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				tempSendQueue = new ArrayList<SendMessage>();
				tempSendQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (tempSendQueue == null)
			return;
		for (SendMessage sendMsg : tempSendQueue)
		{
			try
			{
				// Counted before sending, so a datagram whose send throws is still counted and
				// then dropped.
				sentPacketCounter.incrementAndGet();

				// Each datagram is sent to the group address and port.
				DatagramPacket datagramPacket = new DatagramPacket(sendMsg.buffer, sendMsg.offset, sendMsg.len, groupInetAddress, port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void run()
	{
		openSocket();

		// The handler sees sessionOpened even when the socket could not be opened; in that case
		// sessionClosed follows right after.
		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);

		if (socket != null)
		{
			if (sendMode == 2)
			{
				while (true)
				{
					try
					{
						synchronized (sendQueue)
						{
							if (sendQueue.size() <= 0)
							{
								// Waits at most a second, so stopRequested is checked even when
								// nothing is written.
								sendQueue.wait(1000);
							}
						}
					}
					catch (Exception e)
					{
					}
					flushSendQueue();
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
			else
			{
				int maxSize = datagramConfig.getDatagramMaximumPacketSize();

				while (true)
				{
					try
					{
						// A fresh array per datagram, because ByteBuffer.wrap shares the array
						// with the message that is handed on.
						byte packetBuffer[] = new byte[maxSize];
						DatagramPacket datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
						
						socket.receive(datagramPacket);

						int bytesRead = datagramPacket.getLength();

						if (bytesRead > 0)
						{
							ByteBuffer buffer = ByteBuffer.wrap(packetBuffer, 0, bytesRead);

							SocketAddress socketAddress = datagramPacket.getSocketAddress();

							udpRunner.handleMessage(socketAddress, messageHandler, buffer);

							long packetCount = receivedPacketCounter.incrementAndGet();

							// Logs only the first received datagram.
							if (packetCount == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(992 / 192, "") + groupAddress + "" + port);
						}

						flushSendQueue();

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
						// The configured multicast timeout ends a blocked receive, so queued sends
						// and stop requests are handled when no traffic arrives.
						flushSendQueue();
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
						// Other receive errors are ignored, and the loop keeps going unless a stop
						// was requested.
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
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
			transportSession = null;
			
			// Call after sessionClosed()
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 394 / 92));

	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

}
