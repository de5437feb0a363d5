package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.Test;

public class RTPWriteListenerTest
{
	// a session's write listener (as RTSPRequestAdapter adds it) counts each response's writes down to none left,
	// and a response built as a list of buffers reaches the socket whole
	@Test
	public void tracksWritesUntilSent() throws Exception
	{
		final RTPWriteListener listener = new RTPWriteListener(null);
		SocketAcceptor acceptor = new SocketAcceptor();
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
				List<ByteBuffer> bodies = Arrays.asList(ByteBuffer.wrap(new byte[]{1, 2}), ByteBuffer.wrap(new byte[]{3}));
				session.write(new FastMinaMessage(bodies, 3));
			}
		});
		try
		{
			Socket socket = new Socket(address.getAddress(), address.getPort());
			byte[] received = new byte[1003];
			new DataInputStream(socket.getInputStream()).readFully(received);
			assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(received, 1000, 1003));

			RTPResponseTracker tracker = null;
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
			acceptor.unbindAll();
		}
	}
}
