package com.lanteza.util;

/*
 * Writes bits into a byte array, most significant bit first.
 */
public class BitWriter
{
	private byte[] data = null;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	/*
	 * Writes the low numBits bits of value (at most 32).
	 */
	public void putInt(int numBits, int value)
	{
		// Bits above numBits are ignored: putInt(3, 13) writes 101. Clear bits are written too, so
		// the array need not start zeroed.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int mask = 0x80 >> (bitPos & 7);
			if (((value >> i) & 1) != 0)
				data[bitPos >> 3] |= mask;
			else
				data[bitPos >> 3] &= ~mask;
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}
}
