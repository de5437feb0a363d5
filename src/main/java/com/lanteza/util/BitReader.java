package com.lanteza.util;

/*
 * Reads a byte array as a stream of bits, most significant bit first.
 */
public class BitReader
{
	private byte[] data = null;
	private int start = 0;
	private int bitPos = 0;
	private int bitLen = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.start = offset;
		// The limit counts bits: len 3 gives 24 readable bits starting at offset.
		this.bitLen = len * 8;
	}

	public int getBit()
	{
		// Reading past the end throws; skip() does no check, so past the end remaining() turns
		// negative.
		if (bitPos >= bitLen)
			throw new ArrayIndexOutOfBoundsException(bitPos);
		int b = (data[start + (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	/*
	 * The next numBits bits (at most 32) as an unsigned value.
	 */
	public int getInt(int numBits)
	{
		int value = 0;
		for (int i = 0; i < numBits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/*
	 * The next numBits bits as a two's complement value.
	 */
	public int getIntSigned(int numBits)
	{
		int value = getInt(numBits);
		// Example: 4 bits 1110 read as 14; the sign bit (8) is set, so 14 - 16 = -2. 32 bits need
		// no change.
		if (numBits > 0 && numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value -= (1 << numBits);
		return value;
	}

	public void skip(int numBits)
	{
		bitPos += numBits;
	}

	public int remaining()
	{
		return bitLen - bitPos;
	}

	public int count()
	{
		return bitPos;
	}
}
