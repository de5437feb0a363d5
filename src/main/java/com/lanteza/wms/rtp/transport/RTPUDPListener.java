/*
 * Binds a plain DatagramSocket to one address with the config's options. Its run loop announces
 * itself as a session, receives datagrams into fresh buffers and queues them on the UDPRunner. On
 * stop or error it closes the socket and reports the session closed. unbind only sets a flag, so a
 * thread blocked in receive keeps waiting for the next datagram. quit also closes the socket,
 * which makes receive throw and ends the loop without logging.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

// One thread receiving on one java.net datagram socket; it is also the session that the handler writes through
public class RTPUDPListener extends Thread implements IUDPTransportSession
{
	private RTPUDPDatagramConfig datagramConfig = null;
	private InetSocketAddress socketAddress = null;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner udpRunner = null;
	private DatagramSocket socket = null;
	private boolean stopRequested = false;

	public RTPUDPListener(RTPUDPDatagramConfig datagramConfig, InetSocketAddress socketAddress, IUDPMessageHandler messageHandler, UDPRunner udpRunner) throws Exception
	{
		this.datagramConfig = datagramConfig;
		this.socketAddress = socketAddress;
		this.messageHandler = messageHandler;
		this.udpRunner = udpRunner;

		// The socket is created unbound so that reuse-address and the buffer options are set
		// before bind, which reuse-address needs in order to take effect.
		socket = new DatagramSocket(null);
		// With no config the socket keeps the system defaults and run uses 8192-byte buffers.
		if (datagramConfig != null)
		{
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setSendBufferSize(datagramConfig.getSendBufferSize());
			socket.setTrafficClass(datagramConfig.getTrafficClass());
		}
		socket.bind(socketAddress);
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress)
	{
		// A null destination is ignored and never reaches DatagramPacket.
		if (destAddress == null)
			return;
		try
		{
			socket.send(new DatagramPacket(buffer, offset, length, destAddress));
		}
		catch (Exception e)
		{
			// Send errors are logged and swallowed; callers get no signal.
			WMSLoggerFactory.getLogger(RTPUDPListener.class).error("RTPUDPListener.write[" + socketAddress + "]: " + e.toString());
		}
	}

	public synchronized void unbind()
	{
		stopRequested = true;
	}

	public void quit()
	{
		unbind();
		socket.close();
	}

	private synchronized boolean isStopRequested()
	{
		return stopRequested;
	}

	public void run()
	{
		// Called on this thread before any datagram is handled.
		messageHandler.sessionOpened(this);

		int maxSize = datagramConfig == null ? 8192 : datagramConfig.getDatagramMaximumPacketSize();
		while (!isStopRequested())
		{
			try
			{
				// A new array for each datagram, because the wrapped buffer goes to another thread
				// through UDPRunner and must not be overwritten by the next receive.
				byte[] packetBuffer = new byte[maxSize];
				DatagramPacket datagramPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
				socket.receive(datagramPacket);
				// Zero-length datagrams are dropped.
				if (datagramPacket.getLength() > 0)
					udpRunner.handleMessage(datagramPacket.getSocketAddress(), messageHandler, ByteBuffer.wrap(packetBuffer, 0, datagramPacket.getLength()));
			}
			catch (Exception e)
			{
				// After quit, the exception caused by the close is expected and is not logged; any
				// other exception is logged, and both end the loop.
				if (!isStopRequested())
					WMSLoggerFactory.getLogger(RTPUDPListener.class).error("RTPUDPListener.run[" + socketAddress + "]: " + e.toString());
				break;
			}
		}

		// After quit this is a second close, which DatagramSocket.close allows.
		socket.close();
		messageHandler.sessionClosed(this);
	}
}
