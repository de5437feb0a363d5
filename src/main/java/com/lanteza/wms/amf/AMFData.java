package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/*
 * An AMF value. The type codes are the AMF0 markers of the values; the AMF3 byte array, which
 * AMF0 lacks, has its own code. Values are read and written in AMF0 or, after the AMF0 switch
 * marker (17), in AMF3; the contexts carry the encoding in effect and the AMF3 reference tables.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 28;

	/**
	 * A subclass sets its own type code in its constructor. Until then a value reads as undefined.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize ctx);

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx);

	public void serialize(DataOutputStream out)
	{
		// Encoding 0 writes AMF0 and aims at AMF0, so objects and arrays are not switched to AMF3.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, createContextSerialize(encoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int encoding)
	{
		return serialize(createContextSerialize(encoding));
	}

	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), ctx);
		return baos.toByteArray();
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	// a context that writes in the given encoding (0 AMF0, 3 AMF3) and aims at it
	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		AMFDataContextSerialize ctx = new AMFDataContextSerialize();
		ctx.setObjectEncoding(encoding);
		ctx.setTargetEncoding(encoding);
		return ctx;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// whether a value is written in AMF3 (after the switch marker) when AMF3 is aimed at
	public static boolean triggerAMF3Switch(AMFData data)
	{
		int type = data.getType();
		return type == DATA_TYPE_OBJECT || type == DATA_TYPE_MIXED_ARRAY || type == DATA_TYPE_ARRAY || type == DATA_TYPE_BYTEARRAY;
	}

	// reads the next value, in the encoding of the context
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// The marker is read unsigned, so it runs from 0 to 255.
		int marker = buffer.get() & 0xff;
		if (!ctx.isAMF0())
			return deserializeAMF3(marker, buffer, ctx);

		switch (marker)
		{
			case 0:
				return new AMFDataItem(buffer.getDouble());
			case 1:
				return new AMFDataItem(buffer.get() != 0);
			case 2:
				// A short string has a 16-bit unsigned length, so it holds at most 65535 UTF-8
				// bytes.
				return new AMFDataItem(readUTF(buffer, buffer.getShort() & 0xffff));
			case 3:
			case 16:
				// A typed object (16) carries a class name first. The name is read past and
				// dropped, and the members are read as a plain object.
				if (marker == 16)
					readUTF(buffer, buffer.getShort() & 0xffff);
				return new AMFDataObj(buffer, ctx);
			case 5:
				return new AMFDataItem();
			case 6:
				return AMFDataItem.createUndefined();
			case 7:
				// An AMF0 reference is a 16-bit index into the values this context has already
				// entered.
				return (AMFData)ctx.getObject(buffer.getShort() & 0xffff);
			case 8:
				return new AMFDataMixedArray(buffer, ctx);
			case 10:
				return new AMFDataArray(buffer, ctx);
			case 11:
			{
				// A date is milliseconds held as a double. The 16-bit time zone after it is
				// skipped.
				AMFDataItem item = new AMFDataItem(new Date((long)buffer.getDouble()));
				buffer.getShort();
				return item;
			}
			case 12:
				return new AMFDataItem(readUTF(buffer, buffer.getInt()));
			case 15:
				return AMFDataItem.createXML(readUTF(buffer, buffer.getInt()));
			case 17:
			{
				// Only the one value after the switch marker is read as AMF3. The context then
				// goes back to AMF0, so the next value is read as AMF0 again.
				ctx.setObjectEncoding(3);
				AMFData data = deserializeInnerObject(buffer, ctx);
				ctx.setObjectEncoding(0);
				return data;
			}
			default:
				// An unknown marker gives null, so callers must allow for it.
				return null;
		}
	}

	private static AMFData deserializeAMF3(int marker, ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		switch (marker)
		{
			case 0:
				return AMFDataItem.createUndefined();
			case 1:
				return new AMFDataItem();
			case 2:
			case 3:
				return new AMFDataItem(marker == 3);
			case 4:
				// 29-bit signed integer
				return new AMFDataItem((double)((AMF3Utils.deserializeInt(buffer) << 3) >> 3));
			case 5:
				return new AMFDataItem(buffer.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, ctx));
			default:
				break;
		}

		// the remaining values are kept in the object reference table
		int val = AMF3Utils.deserializeInt(buffer);
		// A clear low bit marks a reference, and the bits above it give the table index: 6 gives
		// index 3.
		if ((val & 1) == 0)
			return (AMFData)ctx.getObject(val >> 1);

		AMFData data = null;
		switch (marker)
		{
			case 7:
			case 11:
				// The header holds the byte length above the low bit: 21 gives 10 bytes.
				data = AMFDataItem.createXML(readUTF(buffer, val >> 1));
				break;
			case 8:
				data = new AMFDataItem(new Date((long)buffer.getDouble()));
				break;
			case 12:
			{
				byte[] bytes = new byte[val >> 1];
				buffer.get(bytes);
				data = new AMFDataByteArray(bytes);
				break;
			}
			case 9:
				// The header has already been read here, so it is handed to the constructor
				// through the context. AMFDataObj enters itself into the object table.
				ctx.setIntData(val);
				return new AMFDataMixedArray(buffer, ctx);
			case 10:
				ctx.setIntData(val);
				return new AMFDataObj(buffer, ctx);
			default:
				return null;
		}
		// Values enter the table in the order they are read, and later references index it in that
		// order.
		ctx.addObject(data);
		return data;
	}

	/**
	 * Reads exactly len bytes as UTF-8. A buffer with fewer than len bytes left throws
	 * BufferUnderflowException.
	 */
	static String readUTF(ByteBuffer buffer, int len)
	{
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
