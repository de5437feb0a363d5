/*
 * Holds one message body in a byte array that may be longer than size, with dataLen counting the
 * bytes received. addData grows the array to size and appends until getMissing reaches 0. getData
 * and getDataBuffer expose exactly size bytes, and clone copies the body array so the copy can
 * change on its own.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/*
 * One media message (audio 8, video 9, data 18/15): its header values and its body, which is
 * filled by addData up to the size given.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long seq = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private byte[] data = null;
	private int dataLen = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.seq = seq;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.data = data == null ? null : data.clone();
		packet.dataLen = dataLen;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	// the body ends here
	public void truncatePacket(int toHere)
	{
		size = toHere;
		// Shrinking size also caps dataLen, so getMissing stays non-negative.
		if (dataLen > toHere)
			dataLen = toHere;
	}

	// the body bytes not received yet
	public int getMissing()
	{
		return size - dataLen;
	}

	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		byte[] bytes = new byte[dataBuffer.remaining()];
		// duplicate() reads the remaining bytes without moving the caller's buffer position.
		dataBuffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data.length;
		this.dataLen = data.length;
	}

	// adds body bytes, at most the missing ones; returns the number taken
	public int addData(byte[] data, int startIndex, int recvBytes)
	{
		// The array is replaced when it is absent or shorter than size, and the bytes received so
		// far are kept; a longer array is kept as it is.
		if (this.data == null || this.data.length < size)
		{
			byte[] grown = new byte[size];
			if (this.data != null)
				System.arraycopy(this.data, 0, grown, 0, dataLen);
			this.data = grown;
		}
		// For example, with size 100 and 60 bytes received, at most 40 of recvBytes are taken.
		int len = Math.min(recvBytes, getMissing());
		System.arraycopy(data, startIndex, this.data, dataLen, len);
		dataLen += len;
		return len;
	}

	// a plain packet keeps no track id
	public int addDataEx(byte[] data, int startIndex, int recvBytes, int trackId)
	{
		return addData(data, startIndex, recvBytes);
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		// When the array is longer than size, a trimmed copy is returned; otherwise the array
		// itself is returned.
		if (data == null || data.length == size)
			return data;
		byte[] bytes = new byte[size];
		System.arraycopy(data, 0, bytes, 0, Math.min(size, data.length));
		return bytes;
	}

	public int getFirstByte()
	{
		// -1 signals that the body is too short to hold that byte.
		return size > 0 ? data[0] & 0xff : -1;
	}

	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xff : -1;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
}
