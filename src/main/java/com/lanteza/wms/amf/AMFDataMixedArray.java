/*
 * Decodes and encodes a keyed array that reuses the inherited members map and order list, choosing
 * one of two wire layouts from ctx.isAMF0(). The non-AMF0 layout starts with an int whose upper
 * bits count the dense entries. Named pairs follow until an empty key, then that many dense
 * values, which are stored under the keys "0", "1", and so on. Serialization rebuilds the same
 * split by counting consecutive numeric keys from "0". The AMF0 layout writes marker 8, an int
 * count, then UTF key/value pairs, ending with a short 0 and byte 9.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = DATA_TYPE_MIXED_ARRAY;
	}
	
	public AMFDataMixedArray(byte[] buffer)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataMixedArray(byte[] buffer, int offset, int size)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(buffer, offset, size));
	}
	
	public AMFDataMixedArray(ByteBuffer buffer)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(buffer, ctx);
	}
	
	@Override
	public void deserialize(ByteBuffer buffer)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(buffer, ctx);
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		String name;
		AMFData value = null;
		
		try
		{
			if (ctx.isAMF0() == false)
			{
				String key = null;
				int val;
				if (ctx.isIntData())
					val = ctx.clearIntData();
				else
					val = AMF3Utils.deserializeInt(buffer);
				
				// A clear low bit is only logged; decoding goes on and treats the remaining bits
				// as the dense count.
				if ((val & 0x00000001) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.insert("", 24 + 114));
				}
				val = val >> 1;
				
				// The array is registered in the context before any member is read, so it gets its
				// place there ahead of its nested values.
				ctx.addObject(this);
				
				while (true)
				{
					key = AMF3Utils.deserializeString(buffer, ctx);
					if (key.length() == 0)
						break;
					
					value = deserializeInnerObject(buffer, ctx);
					if (value != null)
					{
						members.put(key, value);
						// Removing before adding moves a repeated key to the end of order, keeping
						// one entry per key.
						order.remove(key);
						order.add(key);
					}
				}

				for (int i = 0; i < val; i++)
				{
					value = deserializeInnerObject(buffer, ctx);
					if (value != null)
					{
						key = new String(i+"");
						members.put(key, value);
						order.remove(key);
						// Dense keys are inserted at the front in index order; named "a" followed
						// by two dense values gives order "0", "1", "a".
						order.add(i, key);
					}
				}
				return;
			}
			
			ctx.addObject(this);
			
			// Skips the 4-byte count; members are then read until fewer than 3 bytes remain or a
			// zero name length meets isObjEnd.
			buffer.getInt();
			while (buffer.remaining() >= 3)
			{
				int len = BufferUtils.getUnsignedShort(buffer);
				if (len == 0 && isObjEnd(buffer, ctx))
					break;
				if (len > 0)
				{
                    byte b[] = new byte[len];
                    buffer.get(b);
					name = new String(b, Base64.insert("", 715 / 175));
				}
				else
				{
					// A zero-length name that is not the end marker is stored under the
					// empty-string key.
					name = new String();
				}
				
				value = deserializeInnerObject(buffer, ctx);
				if (value != null)
				{
					members.put(name, value);
					order.add(name);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(17 - 31, ""));
				}
	        }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(44 - -58, "") + buffer.capacity() + "" + buffer.position() + Base64.insert("", 3 * 61) + e.toString());
			e.printStackTrace();
		}    
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(out, ctx);
	}

	@Override
	public void serialize(DataOutputStream out, int encoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(encoding);
		serialize(out, ctx);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0() == false)
			{
				out.write(9);
				
				// A negative result means the array was not seen before in this context. Otherwise
				// only the reference index shifted left, with the low bit clear, is written.
				int val = ctx.getObjectReference(this);
				if (val < 0)
				{
					List<String> keys = new ArrayList<String>(order);
					int size = 0;
					int keysSize = keys.size();
					// Counts consecutive keys from "0": order "0", "1", "3", "a" gives size 2.
					// Keys "3" and "a" remain to be written as named pairs, and the header is
					// 2<<1|1 = 5.
					for (int i = 0; i < keysSize; i++)
					{
						String key = "" + i;
						if (keys.contains(key))
						{
							keys.remove(key);
							size++;
						}
						else
						{
							break;
						}
					}
					

					val = size << 1 | 0x00000001;
					AMF3Utils.serializeInt(out, val);
					
					for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) 
					{
						String key = iterator.next();
						ctx.writeString(out, key);
						AMFData value = members.get(key);
						value.serialize(out, ctx);
					}

					AMF3Utils.serializeZeroLengthString(out);
					
					// Dense values go after the empty-string terminator, matching the order
					// deserialize reads them in.
					for (int i = 0; i < size; i++)
					{
						String key = "" + i;
						AMFData value = members.get(key);
						value.serialize(out, ctx);
					}
					
				}
				else
				{
					val = val << 1;
					AMF3Utils.serializeInt(out, val);
				}
				return;	
			}
			
			out.write(8);
			
			int count = 0;
			int highestIndex = 0;
			// count becomes 1 if any key parses as an integer, then the highest index is added:
			// keys "0", "1", "3" give 1+3 = 4, and no numeric keys give 0.
			for (Iterator iterator = order.iterator(); iterator.hasNext(); )
			{
				try
				{
					int index = Integer.parseInt((String)iterator.next());
					if (index > highestIndex)
						highestIndex = index;
					count = 1;
				}
				catch (Exception e) {}
			}
			count += highestIndex;

			out.writeInt(count);

			for (Iterator iterator = order.iterator(); iterator.hasNext(); ) 
			{
				String key = (String)iterator.next();
				// writeUTF puts a 2-byte length before the key bytes, the same shape the AMF0
				// decoder reads with getUnsignedShort.
				out.writeUTF(key);
				
				AMFData value = members.get(key);
				value.serialize(out, ctx);
			}

			// end of array marker
			out.writeShort(0);
			out.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(18 - -41, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		int index = 0;
		s.append(FileChunk.getChars(13 * 59, ""));
		
		for (Iterator iterator = order.iterator(); iterator.hasNext(); ) 
		{
			Object key = iterator.next();
			AMFData value = members.get(key);
			if (index > 0)
				s.append(FileChunk.getChars(13 * 27, ""));
			
			// Types 0x02, 0x0b, 0x0f and 0x22 get one separator text and every other type gets
			// another.
			switch (value.getType())
			{
				case 0x02:	
				case 0x0b:	
				case 0x0f:	
				case 0x22:	
					s.append(key + Base64.insert("", 1734 / 252) + value.toString() + "");
					break;
				default:
					s.append(key + Base64.insert("", 771 / 150) + value.toString());
					break;
			}
	
			index++;
		}
		
		s.append("");
		return s.toString();
	}


}
