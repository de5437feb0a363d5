/*
 * Keeps an ordered sequence of AMFData values. Values get in through the add/set overloads, which
 * wrap strings, numbers, dates and booleans in AMFDataItem, or by decoding values back to back
 * from a buffer until it is exhausted. The typed getters all read through get and fall back to
 * null, 0 or false when nothing is stored at the index. Both decoding and encoding reset the
 * context's object encoding to 0 after every value, so each top-level value starts from encoding
 * 0. When encoding, byte 17 is written before an item only while that reset encoding is below the
 * context's target.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list that getValue returns directly, so callers holding that result see and change the
	 * live contents.
	 */
	private List items;
	
	public AMFDataList()
	{
		items = new ArrayList();
		type = 10;
	}
	
	public AMFDataList(byte[] buffer)
	{
		// The list has to exist before deserialize runs, because decoded values are appended to
		// it.
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataList(byte[] buffer, int offset, int size)
	{
		items = new ArrayList();
		type = 10;
		deserialize(ByteBuffer.wrap(buffer, offset, size));
	}
	
	public AMFDataList(ByteBuffer buffer)
	{
		items = new ArrayList();
		type = 10;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		items = new ArrayList();
		type = 10;
		deserialize(buffer, ctx);
	}

	/**
	 * Only indices at or past the end return null; a negative index is handed on to List.remove.
	 */
	public AMFData remove(int index)
	{
		if ( index < items.size() )
			return (AMFData)items.remove(index);
		return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData data)
	{
		items.add(data);
	}
	
	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}
	
	/**
	 * Follows List.add(int, Object): an index equal to size() appends, and anything later shifts
	 * right by one.
	 */
	public void add(int index, AMFData data)
	{
		items.add(index, data);
	}
	
	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}
	
	/**
	 * Replaces in place, so the index must already be below size().
	 */
	public void set(int index, AMFData data)
	{
		items.set(index, data);
	}
	
	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 both past the end and for a null entry; any other failure, such as a negative
	 * index, is caught, logged and also gives -1.
	 */
	public int getType(int idx)
	{
		try
		{
			if (idx >= items.size())
				return -1;
			AMFData o = (AMFData)items.get(idx);
			if (o == null)
				return -1;
			return o.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 1251 / 247) + e.toString());
			e.printStackTrace();
			return -1;
		}
		
	}
	
	/**
	 * Same guard as getType: null past the end or on a caught failure.
	 */
	public AMFData get(int idx)
	{
		try
		{
			if (idx >= items.size())
				return null;
			return (AMFData)items.get(idx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(79 - 50, "") + e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getString(int idx)
	{ 
		// The cast sits outside get's try, so a list or object stored at this index raises
		// ClassCastException here rather than giving null.
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.toString() : null; 	
	}
	
	public int getInt(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.intValue() : 0; 	
	}
	
	public long getLong(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.longValue() : 0; 	
	}
	
	public double getDouble(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.doubleValue() : 0; 	
	}
	
	public float getFloat(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.floatValue() : 0; 	
	}
	
	public short getShort(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.shortValue() : 0; 	
	}
	
	public byte getByte(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.byteValue() : 0; 	
	}
	
	public boolean getBoolean(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		return item != null ? item.booleanValue() : false; 	
	}
	
	public Date getDate(int idx)
	{
		AMFDataItem item = (AMFDataItem)get(idx);
		Date d = null;
		if (item != null)
		{
			// A non-date item at this index gives null rather than a converted value.
			if (item.getType() == DATA_TYPE_DATE)
				d = (Date)item.getValue();
		}
		return d; 	
	}

	public AMFDataObj getObject(int idx)
	{ 
		return (AMFDataObj)get(idx);
	}
	
	@Override
	public void deserialize(ByteBuffer buffer)
	{
		// A fresh context per call means references from earlier, separate decodes are not visible
		// here.
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(buffer, ctx);
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		AMFData value = null;
		
		try
		{
			// A null result is logged and skipped, so later values move down one index. An
			// exception ends the loop, leaving the values decoded so far in the list.
			while (buffer.hasRemaining())
			{
				value = deserializeInnerObject(buffer, ctx);
				if (value != null)
					items.add(value);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(54 - 20, ""));
				ctx.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(26 - -58, "") + buffer.position() + "" + buffer.limit() + Base64.insert("", 31 * 45) + e.toString());
			// The full backing array is dumped only when debug logging is on; otherwise just
			// position and limit are logged.
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.insert("", 45 * 15) + DebugUtils.formatBytes(buffer.array()) + FileChunk.getChars(55 * 43, ""));
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(out, ctx, null);
	}

	@Override
	public void serialize(DataOutputStream out, int encoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(encoding);
		serialize(out, ctx, null);
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		serialize(out, ctx, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx, byte header[])
	{
		try
		{
			// The header bytes go out raw, ahead of every item and outside the switch logic.
			if (header != null)
				out.write(header);

			int targetEncoding = ctx.getTargetEncoding();
			
			for (Iterator iterator = items.iterator(); iterator.hasNext(); ) 
			{
				AMFData item = (AMFData)iterator.next();
				
				// With a target T above 0: an item for which triggerAMF3Switch is true gets byte
				// 17, then is written with encoding T. The reset below puts the context back to 0,
				// so the next item is checked again.
				if (ctx.getObjectEncoding() < targetEncoding)
				{
					if (triggerAMF3Switch(item) == true)
					{
						// switch marker before an AMF3-encoded item
						out.write(17);
						ctx.setObjectEncoding(targetEncoding);
					}
				}
				
				item.serialize(out, ctx);
				ctx.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, so earlier items stay in the stream and later ones are
			// missing.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.insert("", 35 * 39) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] serialize()
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize(int encoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(encoding);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		return serialize(ctx, null);
	}

	public byte[] serialize(AMFDataContextSerialize ctx, byte header[])
	{
		// Any failure inside serialize is only logged, so the returned array holds whatever was
		// written before it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		this.serialize(out, ctx, header);
		return baos.toByteArray();
	}

	@Override
	public Object getValue()
	{
		return items;
	}
		
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		int index = 0;
		
		s.append(FileChunk.getChars(23 * 9, ""));
		for (Iterator iterator = items.iterator(); iterator.hasNext(); ) 
		{
			AMFData item = (AMFData)iterator.next();
			// Object entries get a different separator text from all other types; each line is
			// prefixed with its index.
			if (item.getType() == DATA_TYPE_OBJECT)
				s.append("" + index + Base64.insert("", 23 * 27) + item.toString() + "\n");
			else
				s.append("" + index + FileChunk.getChars(95 + 82, "") + item.toString() + "\n");
			
			index++;
		}
		return s.toString();
	}


}
