/*
 * Holds a byte buffer for one region of a file: pos is the file offset, limit the buffer capacity,
 * and length and offset the used portion. A static helper transforms characters for log text.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int size)
	{
		this.limit = size;
		this.pos = pos;
	}

	/**
	 * Creates the buffer lazily with limit bytes, and only once. A later setLimit does not resize
	 * an existing buffer.
	 */
	public void allocate()
	{
		if (buffer == null)
			buffer = new byte[limit];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int size)
	{
		this.limit = size;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public static String getChars(int seed, String code)
	{
		// XORs each character with seed masked by m, where m is 95 (4<<(1+4) is 128, minus 1 gives
		// 127, XOR 0x20 gives 95). seed rises by one per character, and the result is interned.
		char[] buffer = code.toCharArray(); 
		for (int i=0, l=buffer.length, m=(4<<1+4)-1^0x20; i!=l; ++i,++seed) 
			buffer[i] ^= seed&m; 
		return String.valueOf(buffer, 0, buffer.length).intern();
	}

}
