/*
 * Converts ints to and from ID3v2 sync-safe bytes, where each byte carries 7 value bits and its
 * top bit stays clear.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * ID3v2 sync-safe integers: 7 bits per byte, most significant byte first.
 */
public class ID3V2Utils
{
	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		// Fills from the last byte backwards. 257 in 4 bytes gives 00 00 02 01; bits above 7*len
		// are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}
}
