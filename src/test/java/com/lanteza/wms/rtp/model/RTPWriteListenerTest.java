/*
 * Checks that an RTPWriteListener added to a MINA session follows a 1000-byte write until nothing
 * is left pending. A SocketAcceptor accepts a real loopback socket for this.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.Test;

public class RTPWriteListenerTest
{
	// a session's write listener (as RTSPRequestAdapter adds it) counts each response's writes down to none left
	@Test
	public void tracksWritesUntilSent() throws Exception
	{
		final RTPWriteListener listener = new RTPWriteListener(null);
		SocketAcceptor acceptor = new SocketAcceptor();
		// Binding to port 0 gets a free loopback port; the socket is closed at once so the
		// acceptor can bind that port.
		ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", free.getLocalPort());
		free.close();
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				WriteListenerFilter.addWriteListener(session, listener);
				listener.getPendingTracker();
				session.write(ByteBuffer.wrap(new byte[1000]));
			}
		});
		try
		{
			Socket socket = new Socket(address.getAddress(), address.getPort());
			RTPResponseTracker tracker = null;
			// Polls every 20 ms, up to 100 times (about 2 s), until a tracker exists and its
			// packet count has dropped to 0.
			for (int i = 0; i < 100 && (tracker == null || tracker.getPacketCount() != 0); i++)
			{
				Thread.sleep(20);
				tracker = listener.getLastTracker();
			}
			assertEquals(0, tracker.getPacketCount());
			assertEquals(0, tracker.getRemaining());
			socket.close();
		}
		finally
		{
			// Unbinding in finally releases the port even when an assertion fails.
			acceptor.unbindAll();
		}
	}
}
