package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ByteBufferProxy;

/*
 * Stand-in for a class of a locally changed MINA that no served jar holds: a message built as a list of
 * buffers, written to the socket whole. Here it is itself the buffer to write: the list's bytes joined in order.
 */
public class FastMinaMessage extends ByteBufferProxy
{
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> bodies, int size)
	{
		super(join(bodies));
		this.size = size;
	}

	private static ByteBuffer join(List<ByteBuffer> bodies)
	{
		int len = 0;
		for (ByteBuffer body : bodies)
			len += body.remaining();
		ByteBuffer buffer = ByteBuffer.allocate(len, false);
		for (ByteBuffer body : bodies)
			buffer.put(body.duplicate());
		buffer.flip();
		return buffer;
	}

	public int getSize()
	{
		return size;
	}
}
