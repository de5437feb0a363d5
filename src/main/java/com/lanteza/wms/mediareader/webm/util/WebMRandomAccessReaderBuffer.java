/*
 * Keeps a read position relative to start. Reads advance it and throw once they would pass end,
 * while seek sets it without checks.
 */
package com.lanteza.wms.mediareader.webm.util;

/*
 * Reads WebM bytes held in memory: data[start..end), positions counted from start.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int pos = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		this.end = end;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// The position is not checked here; a position past end only fails at the next read.
		this.pos = (int)pos;
	}

	// the next byte, unsigned
	public int read()
	{
		// The exception carries the offending position counted from start.
		if (start + pos >= end)
			throw new ArrayIndexOutOfBoundsException(pos);
		return data[start + pos++] & 0xff;
	}

	public void read(byte[] buffer, int offset, int len)
	{
		if (start + pos + len > end)
			throw new ArrayIndexOutOfBoundsException(pos + len);
		System.arraycopy(data, start + pos, buffer, offset, len);
		pos += len;
	}
}
