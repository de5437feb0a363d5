/*
 * Wraps one scalar AMF value in a single Object field whose meaning follows type. The constructors
 * set the type from the Java value, and a null string, date or byte array becomes NULL. The
 * numeric getters all go through doubleValue. serialize writes AMF0 or AMF3 markers depending on
 * the context, and deserialize reads the next value but copies it in only when it is a plain item.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/*
 * A plain AMF value: number (kept as a Double), boolean, string, XML, date, byte array, null or
 * undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public AMFDataItem(double value)
	{
		this.value = Double.valueOf(value);
		type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(Date value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public AMFDataItem(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public AMFDataItem(byte[] value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
	}

	static AMFDataItem createUndefined()
	{
		AMFDataItem item = new AMFDataItem();
		item.type = DATA_TYPE_UNDEFINED;
		return item;
	}

	static AMFDataItem createXML(String xml)
	{
		AMFDataItem item = new AMFDataItem(xml);
		// The type is overwritten after the String constructor, so the value keeps the string but
		// is written with the XML markers.
		item.type = DATA_TYPE_XML;
		return item;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// Every other numeric getter truncates this double. For example, the string " 2.9 " gives
		// 2.9 here and 2 from intValue. Unparsable strings, null, undefined, XML and byte arrays
		// all give 0.
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double)value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)value).booleanValue() ? 1 : 0;
			case DATA_TYPE_DATE:
				return ((Date)value).getTime();
			case DATA_TYPE_STRING:
				try
				{
					return Double.parseDouble(((String)value).trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			default:
				return 0;
		}
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		// Strings use Boolean.parseBoolean, so only "true" in any letter case counts and "1" is
		// false. Other types are true when their numeric value is non-zero.
		if (type == DATA_TYPE_BOOLEAN)
			return ((Boolean)value).booleanValue();
		if (type == DATA_TYPE_STRING)
			return Boolean.parseBoolean(((String)value).trim());
		return doubleValue() != 0;
	}

	@Override
	public String toString()
	{
		if (type == DATA_TYPE_NUMBER)
		{
			double d = ((Double)value).doubleValue();
			// Whole numbers below 1e15 in magnitude print without a fraction: 3.0 gives "3", while
			// 2.5 stays "2.5" and 1e16 prints as "1.0E16".
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
		}
		if (type == DATA_TYPE_BYTEARRAY)
			return "" + ((byte[])value).length;
		return value == null ? null : value.toString();
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						out.write(0);
						out.writeDouble(((Double)value).doubleValue());
						break;
					case DATA_TYPE_BOOLEAN:
						out.write(1);
						out.write(((Boolean)value).booleanValue() ? 1 : 0);
						break;
					case DATA_TYPE_STRING:
					{
						byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
						// Strings longer than 65535 UTF-8 bytes don't fit the 16-bit length, so
						// they are written with the long-string marker 12 and a 32-bit length.
						if (bytes.length > 0xffff)
						{
							out.write(12);
							out.writeInt(bytes.length);
						}
						else
						{
							out.write(2);
							out.writeShort(bytes.length);
						}
						out.write(bytes);
						break;
					}
					case DATA_TYPE_XML:
					{
						byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
						out.write(15);
						out.writeInt(bytes.length);
						out.write(bytes);
						break;
					}
					case DATA_TYPE_DATE:
						out.write(11);
						out.writeDouble(((Date)value).getTime());
						// The AMF0 date carries a 16-bit time zone after the milliseconds, and
						// zero is written here.
						out.writeShort(0);
						break;
					case DATA_TYPE_BYTEARRAY:
						// AMF0 has no byte array: switch to AMF3 for this value
						out.write(17);
						// The switch is undone after this one value, so the values that follow in
						// the same context are written as AMF0 again.
						ctx.setObjectEncoding(3);
						serialize(out, ctx);
						ctx.setObjectEncoding(0);
						break;
					default:
						// Null and undefined write their type code alone, because it equals their
						// AMF0 marker (5 or 6).
						out.write(type);
						break;
				}
				return;
			}

			switch (type)
			{
				case DATA_TYPE_UNDEFINED:
					out.write(0);
					break;
				case DATA_TYPE_NULL:
					out.write(1);
					break;
				case DATA_TYPE_BOOLEAN:
					out.write(((Boolean)value).booleanValue() ? 3 : 2);
					break;
				case DATA_TYPE_NUMBER:
					out.write(5);
					out.writeDouble(((Double)value).doubleValue());
					break;
				case DATA_TYPE_STRING:
					out.write(6);
					ctx.writeString(out, (String)value);
					break;
				default:
				{
					// Date, XML and byte array share one reference scheme: marker 8, 7 or 12, then
					// either a back-reference index<<1 or an inline header with the low bit set.
					out.write(type == DATA_TYPE_DATE ? 8 : type == DATA_TYPE_XML ? 7 : 12);
					int ref = ctx.getObjectReference(this);
					if (ref >= 0)
					{
						AMF3Utils.serializeInt(out, ref << 1);
						break;
					}
					if (type == DATA_TYPE_DATE)
					{
						AMF3Utils.serializeInt(out, 1);
						out.writeDouble(((Date)value).getTime());
						break;
					}
					byte[] bytes = type == DATA_TYPE_XML ? ((String)value).getBytes(StandardCharsets.UTF_8) : (byte[])value;
					AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
					out.write(bytes);
					break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		AMFData data = deserializeInnerObject(buffer, ctx);
		// A value that is not a plain item, such as an object or array, is read and dropped, and
		// this item is left unchanged.
		if (data instanceof AMFDataItem)
		{
			value = ((AMFDataItem)data).value;
			type = data.type;
		}
	}
}
