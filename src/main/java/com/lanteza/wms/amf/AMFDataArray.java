/*
 * Holds an ordered list of AMF values. It writes them as an AMF0 strict array (marker 10, 32-bit
 * count, then the items) or, in AMF3, as array marker 9 followed by either a back-reference or an
 * inline dense header. When reading, each element goes through deserializeInnerObject with the
 * shared context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * A strict (dense) AMF array. It is read only from AMF0: an AMF3 array is read as an
 * AMFDataMixedArray.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buffer, ctx);
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	@Override
	public Object getValue()
	{
		return items;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				out.write(10);
				out.writeInt(items.size());
			}
			else
			{
				out.write(9);
				// In AMF3 a repeat of the same instance is written as its index shifted left with
				// a clear low bit, and its items are not written again.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// For example, three items give the header (3<<1)|1 = 7, and the empty string
				// after it ends the associative part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize ctx)
	{
		try
		{
			// The array is registered before its items are read, so an AMF0 reference marker (7)
			// inside them can point back at it.
			ctx.addObject(this);
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
				items.add(deserializeInnerObject(buffer, ctx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}
}
