package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * AMF3 integers (U29: 7 bits per byte with a continuation bit, the fourth byte taking 8 bits)
 * and AMF3 strings (U29 length << 1 | 1 and UTF-8 bytes, or U29 index << 1 into the string table).
 */
public class AMF3Utils
{
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only 29 bits fit; a negative int loses its top bits, e.g. -1 becomes 0x1FFFFFFF.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			// Example: 300 is written as 0x82 0x2C.
			out.write((value >> 7) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write((value >> 14) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The fourth byte carries a full 8 bits, so 0x1FFFFFFF is the largest value.
			out.write((value >> 22) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		// After three bytes with the continuation bit, the fourth counts whole; the result is not
		// sign-extended.
		return (value << 8) | (buffer.get() & 0xff);
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// 1 is length 0 shifted left with the inline flag set.
		out.write(1);
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		int val = deserializeInt(buffer);
		if ((val & 1) == 0)
			return ctx.getString(val >> 1);
		String str = AMFData.readUTF(buffer, val >> 1);
		// Empty strings never enter the table, which keeps reference indexes in step with the
		// writer.
		if (str.length() > 0)
			ctx.addString(str);
		return str;
	}
}
