/*
 * Checks that a UDP transport bound through the RTP context passes incoming datagrams to its
 * handler, and that the context treats the bound address as held until unbind. The first test
 * sends one datagram from a plain socket on loopback, then checks the payload and the received
 * count. The second test binds while another socket holds the port and expects no binding. Each
 * test takes a port pair from the context and gives it back at the end, together with any address
 * it took itself.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// RTP ports: a receiving port bound by the MINA datagram transport
public class RTPUDPTransportTest
{
	@Test
	public void datagramsReachTheBoundPortAndItsAddressIsHeldUntilUnbind() throws Exception
	{
		RTPContext context = TestAppInstance.get().getVHost().getRTPContext();
		// The handler runs on the transport's thread, so the payload reaches the test through this
		// queue, where poll waits up to 5 seconds.
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress fromAddr, Object message)
			{
				ByteBuffer buffer = (ByteBuffer)message;
				// Reads the bytes from index 0 up to limit, so the string is exactly the
				// datagram's payload.
				received.add(new String(buffer.array(), 0, buffer.limit()));
			}
		};

		int port = context.acquireUDPPortPair();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1);
		// False means the bind already holds this address in the context.
		assertFalse(context.acquireSocketAddress(bound));

		DatagramSocket sender = new DatagramSocket();
		byte[] data = "rtp-packet".getBytes();
		sender.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", port)));
		sender.close();
		assertEquals("rtp-packet", received.poll(5, TimeUnit.SECONDS));
		assertEquals(1, transport.getReceivedPacketCount(bound));

		transport.unbind(bound);
		// True shows that unbind gave the address back; the test now holds it, so it releases it.
		assertTrue(context.acquireSocketAddress(bound));
		context.releaseSocketAddress(bound);
		context.releaseUDPPortPair(port);
	}

	// a port that another socket holds is not bound, and its address is given back
	@Test
	public void portInUseIsNotBound() throws Exception
	{
		RTPContext context = TestAppInstance.get().getVHost().getRTPContext();
		int port = context.acquireUDPPortPair();
		DatagramSocket holder = new DatagramSocket(port);
		try
		{
			RTPUDPTransportMina transport = new RTPUDPTransportMina();
			transport.setRTPContext(context);
			assertNull(transport.bind(new RTPUDPDatagramConfig(), null, "127.0.0.1", port, null, 0, 1));
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
			// The failed bind left the address free in the context.
			assertTrue(context.acquireSocketAddress(address));
			context.releaseSocketAddress(address);
		}
		finally
		{
			// Runs even when an assertion fails, so the port and the pair are always freed.
			holder.close();
			context.releaseUDPPortPair(port);
		}
	}
}
