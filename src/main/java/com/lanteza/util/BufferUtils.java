/*
 * Converts between integers and byte runs of up to 8 bytes, between bytes and hex or UTF-8 text,
 * and keeps a lazily built table for the MPEG-2 CRC-32. Every integer reader and writer funnels
 * into byteArrayToLong or the private longToByteArray, which differ only in the order they visit
 * the bytes.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/*
 * Byte array helpers: integers packed big-endian (network order) unless the
 * little-endian flag is set, hex text, the MPEG-2 CRC-32.
 */
public class BufferUtils
{
	/**
	 * The 62 ASCII letters and digits: lower case, then upper case, then digits.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] HEXCHARS = "0123456789abcdef".toCharArray();

	private static int[] crcTable = null;

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return byteArrayToInt(buffer, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		// Reads through a long and keeps the low 32 bits: with len 4 a first byte of 0x80 or more
		// gives a negative int, with len below 4 the result is never negative, and with len above
		// 4 the leading bytes are lost.
		return (int)byteArrayToLong(buffer, offset, len, littleEndian);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		return byteArrayToLong(buffer, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Big-endian visits offset to offset+len-1 in order, little-endian back to front;
			// bytes 01 02 give 0x0102 = 258 or 0x0201 = 513.
			int b = buffer[offset + (littleEndian ? len - 1 - i : i)] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, 8, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buffer, offset, len, littleEndian);
	}

	public static byte[] intToByteArray(int value)
	{
		byte[] buffer = new byte[4];
		intToByteArray(value, buffer, 0, 4);
		return buffer;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The lowest byte goes into the last slot (big-endian) or the first slot
			// (little-endian); 258 with len 2 gives 01 02 or 02 01, and bytes of value above len
			// are dropped.
			buffer[offset + (littleEndian ? i : len - 1 - i)] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] buffer = new byte[8];
		longToByteArray(value, buffer, 0, 8);
		return buffer;
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		return new String(buffer, offset, len, StandardCharsets.UTF_8);
	}

	public static boolean startsWith(byte[] buffer, byte[] prefix)
	{
		// An empty prefix matches any non-null buffer.
		if (buffer == null || prefix == null || buffer.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xFFFF;
	}

	public static String encodeHexString(byte[] buffer)
	{
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buffer[offset + i] & 0xFF;
			chars[i * 2] = HEXCHARS[b >> 4];
			chars[i * 2 + 1] = HEXCHARS[b & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] decodeHexString(String hexStr)
	{
		// Two characters per byte, either case; an odd trailing character is ignored.
		byte[] buffer = new byte[hexStr.length() / 2];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte)((Character.digit(hexStr.charAt(i * 2), 16) << 4) | Character.digit(hexStr.charAt(i * 2 + 1), 16));
		return buffer;
	}

	/*
	 * MPEG-2 CRC-32 (polynomial 0x04C11DB7, most significant bit first, no final xor), computed
	 * byte-reflected as in the table-driven form: the low byte of the result is the first CRC byte
	 * on the wire, which is the order the callers write it in.
	 */
	public static int doCRC32(int crc, byte[] buffer, int offset, int len)
	{
		int[] table = getCRCTable();
		for (int i = 0; i < len; i++)
			crc = table[(crc ^ buffer[offset + i]) & 0xFF] ^ (crc >>> 8);
		return crc;
	}

	private static synchronized int[] getCRCTable()
	{
		if (crcTable == null)
		{
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i << 24;
				for (int j = 0; j < 8; j++)
					c = (c << 1) ^ ((c & 0x80000000) != 0 ? 0x04C11DB7 : 0);
				// Each entry is worked out most significant bit first, then byte-swapped to match
				// the low-byte-first update in doCRC32.
				table[i] = Integer.reverseBytes(c);
			}
			crcTable = table;
		}
		return crcTable;
	}
}
