/*
 * Writes land at currPos and raise count when they pass it; the array grows on demand, and size,
 * toByteArray, toByteBuffer and getBuffers all cover the first count bytes. reset empties the
 * stream but keeps the array for reuse.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/*
 * A growable byte buffer (unsynchronized, handed out as mina ByteBuffers without a copy).
 * count: the number of bytes held; currPos: where the next byte goes.
 */
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	protected byte[] buf = null;
	protected int count = 0;
	protected int currPos = 0;

	public FasterByteArrayOutputStream()
	{
		this(1024);
	}

	public FasterByteArrayOutputStream(int initialSize)
	{
		buf = new byte[initialSize];
	}

	private void ensureCapacity(int size)
	{
		if (size > buf.length)
		{
			// Grows to at least double the old length so repeated small writes copy rarely; only
			// the count bytes in use are carried over.
			byte[] newBuf = new byte[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, newBuf, 0, count);
			buf = newBuf;
		}
	}

	public void write(byte[] buffer, int offset, int len)
	{
		ensureCapacity(currPos + len);
		System.arraycopy(buffer, offset, buf, currPos, len);
		currPos += len;
		if (currPos > count)
			count = currPos;
	}

	public void write(byte[] buffer)
	{
		write(buffer, 0, buffer.length);
	}

	public void write(int b)
	{
		ensureCapacity(currPos + 1);
		buf[currPos++] = (byte)b;
		if (currPos > count)
			count = currPos;
	}

	public void write(byte[] buffer, int offset, int len, boolean byRef)
	{
		write(buffer, offset, len);
	}

	public int write(byte[] data, int pos, int len, int streamPos, int padByte, int chunkSize)
	{
		return write(data, pos, len, streamPos, (byte)padByte, chunkSize);
	}

	public int write(byte[] data, int pos, int len, int streamPos, byte padByte, int chunkSize)
	{
		int written = 0;
		int dataPos = 0;
		while (dataPos < len)
		{
			// streamPos counts message bytes only, not the header bytes added here; a header goes
			// in only when more data follows a chunk boundary.
			if (streamPos > 0 && (streamPos % chunkSize) == 0)
			{
				write(padByte);
				written++;
			}
			// Fills up to the next boundary: chunkSize 128, streamPos 100, len 300 writes 28,
			// header, 128, header, 128, header, 16, returning 303.
			int bytes = Math.min(chunkSize - (streamPos % chunkSize), len - dataPos);
			write(data, pos + dataPos, bytes);
			dataPos += bytes;
			streamPos += bytes;
			written += bytes;
		}
		return written;
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		count = 0;
		currPos = 0;
	}

	public byte[] toByteArray()
	{
		byte[] result = new byte[count];
		System.arraycopy(buf, 0, result, 0, count);
		return result;
	}

	public ByteBuffer toByteBuffer()
	{
		// Later writes into existing positions show through the wrapped buffer; after growth it
		// keeps the old array.
		return ByteBuffer.wrap(buf, 0, count);
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		buffers.add(toByteBuffer());
		return buffers;
	}

	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte)
	{
		// With nothing held, no byte is skipped and the length passed is 0.
		int offset = (skipFirstByte && count > 0) ? 1 : 0;
		rtmpEncrypt.encrypt(buf, offset, count - offset);
	}
}
