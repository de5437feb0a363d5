package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/*
 * Writes EBML elements: an id (kept with its length marker), a size (variable length integer) and the value.
 */
public class WebMWriterUtils
{
	private static final int GROUP_SIZE_LENGTH = 8;
	private static Random random = new Random();

	// opens a group whose size is filled in by popGroupStart
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, long id)
	{
		writeId(os, id);
		WebMWriterGroupItem item = new WebMWriterGroupItem(os.getPosition());
		// An 8 byte placeholder lets popGroupStart rewrite the size in place, without moving the
		// content that follows.
		writeSize(os, 0, GROUP_SIZE_LENGTH);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem item)
	{
		int end = os.getPosition();
		os.setPosition(item.getSizePosition());
		// The content starts 8 bytes after the size field, so the size excludes the field itself.
		// For example, sizePosition 10 and end 50 give a size of 32.
		writeSize(os, end - (item.getSizePosition() + GROUP_SIZE_LENGTH), GROUP_SIZE_LENGTH);
		os.setPosition(end);
	}

	// a group of a given size (all ones, 0xffffffffffffff, is unknown size)
	public static void writeGroupStart(WebMWriterOutputStream os, long id, long size)
	{
		writeId(os, id);
		writeSize(os, size, sizeLength(size));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, long id, int value)
	{
		// The mask writes a negative int as its unsigned 32 bit value, so -1 becomes 4294967295 in
		// 4 bytes.
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, long value)
	{
		int len = 1;
		// This takes the fewest bytes that hold the value, at most 8. Zero still takes one byte.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeElement(os, id, toBytes(value, len));
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, double value)
	{
		writeElement(os, id, toBytes(Double.doubleToLongBits(value), 8));
	}

	public static void writeString(WebMWriterOutputStream os, long id, String value)
	{
		writeElement(os, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, long id, byte[] value)
	{
		writeElement(os, id, value);
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	// len random bytes
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		return uuid;
	}

	private static void writeElement(WebMWriterOutputStream os, long id, byte[] value)
	{
		writeId(os, id);
		writeSize(os, value.length, sizeLength(value.length));
		os.write(value, 0, value.length);
	}

	private static void writeId(WebMWriterOutputStream os, long id)
	{
		int len = 1;
		// Ids keep their own length marker bits, so only the fewest bytes of the value are
		// written, at most 4.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		os.write(toBytes(id, len), 0, len);
	}

	// the fewest bytes that hold the size (a value of all ones in 8 bytes means unknown size)
	private static int sizeLength(long size)
	{
		int len = 1;
		// A value of all ones in len bytes is reserved, hence the test against 2^(7 len) - 1. So
		// 126 fits in 1 byte and 127 takes 2.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		return len;
	}

	private static void writeSize(WebMWriterOutputStream os, long size, int len)
	{
		byte[] bytes = toBytes(size, len);
		// The length marker is a 1 bit placed len positions from the top: 0x80 for 1 byte, 0x01
		// for 8. toBytes keeps only the low len bytes of size.
		bytes[0] |= (byte)(0x80 >> (len - 1));
		os.write(bytes, 0, len);
	}

	private static byte[] toBytes(long value, int len)
	{
		byte[] bytes = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[i] = (byte)value;
			value >>>= 8;
		}
		return bytes;
	}
}
