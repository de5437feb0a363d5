/*
 * Stores named AMF values in a hash map plus a key list that fixes their order, so the index
 * getters and serialization follow insertion order. AMF0 objects are written as key/value pairs
 * closed by an empty key and the end marker. In AMF3 the object is written as an anonymous dynamic
 * object with reference support. Reading handles both encodings through the context's reference
 * tables and a header integer that deserializeAMF3 may already have read.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * An AMF object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buffer, ctx);
	}

	public void put(String key, AMFData value)
	{
		// Putting an existing key again replaces its value but keeps the key's first position in
		// the order.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		return order.get(index);
	}

	public List getKeys()
	{
		return order;
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public int size()
	{
		return order.size();
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		// The typed getters return null or 0 when the key is missing or holds a non-item, such as
		// a nested object.
		return data instanceof AMFDataItem ? data.toString() : null;
	}

	public int getInt(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	// AMF0: the end marker (9) after an empty key ends the object; it is read when found
	public boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		// The byte is peeked without moving the position, so a zero-length key that is not
		// followed by 9 goes on through the normal key path.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == 9)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				out.write(3);
				for (String key : order)
				{
					byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
					out.writeShort(bytes.length);
					out.write(bytes);
					members.get(key).serialize(out, ctx);
				}
				out.writeShort(0);
				out.write(9);
				return;
			}

			out.write(10);
			int ref = ctx.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
				return;
			}
			// inline traits of an anonymous dynamic object with no sealed members
			AMF3Utils.serializeInt(out, 0x0b);
			AMF3Utils.serializeZeroLengthString(out);
			for (String key : order)
			{
				ctx.writeString(out, key);
				members.get(key).serialize(out, ctx);
			}
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				ctx.addObject(this);
				// Fewer than 3 bytes can't hold a key length plus a marker, so the loop also stops
				// at the end of the buffer when no end marker comes.
				while (buffer.remaining() >= 3)
				{
					int len = buffer.getShort() & 0xffff;
					if (len == 0 && isObjEnd(buffer, ctx))
						break;
					String key = readUTF(buffer, len);
					AMFData value = deserializeInnerObject(buffer, ctx);
					// A value with an unknown marker comes back null and is skipped together with
					// its key.
					if (value != null)
						put(key, value);
				}
				return;
			}

			// The header may already have been consumed by deserializeAMF3 and passed on through
			// setIntData; otherwise it is read here.
			int val = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(buffer);
			Object[] traits;
			// A clear bit 2 means the traits were sent before, and val>>2 indexes the trait table;
			// for example, val 5 gives trait 1.
			if ((val & 2) == 0)
				traits = (Object[])ctx.getTraits(val >> 2);
			else
			{
				if ((val & 4) != 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(AMF3Utils.deserializeString(buffer, ctx));
					return;
				}
				AMF3Utils.deserializeString(buffer, ctx);
				// For inline traits the sealed-name count sits above bit 4. For example, 0x23
				// gives 2 sealed names and no dynamic members.
				String[] names = new String[val >> 4];
				for (int i = 0; i < names.length; i++)
					names[i] = AMF3Utils.deserializeString(buffer, ctx);
				traits = new Object[] {names, Boolean.valueOf((val & 8) != 0)};
				ctx.addTraits(traits);
			}
			// The object is added after its traits but before any member, so members can refer
			// back to it.
			ctx.addObject(this);

			for (String name : (String[])traits[0])
				put(name, deserializeInnerObject(buffer, ctx));
			if (((Boolean)traits[1]).booleanValue())
			{
				while (true)
				{
					String key = AMF3Utils.deserializeString(buffer, ctx);
					if (key.length() == 0)
						break;
					put(key, deserializeInnerObject(buffer, ctx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}
}
