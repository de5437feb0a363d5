/*
 * Holds one named slot of a shared object: its AMF value plus a slot version, an object version,
 * the last operation code and the last client id. Values arrive either as raw AMF bytes through
 * setData, which deserializes them, or as ready AMFData. flush writes the slot as tagged text
 * lines with the value serialized and Base64-encoded. The static load reads a slot element back
 * and falls back to an empty AMFDataItem whenever the value cannot be recovered.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * soVersion is always reset to 0 here, and a null value becomes an empty AMFDataItem, so slots
	 * built through init never start with null data.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}
	
	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte value[])
	{
		setData(value, null);
	}
	
	/**
	 * Null or zero-length input yields an empty AMFDataItem; otherwise the bytes are deserialized
	 * with the given context, or with a fresh one when context is null.
	 */
	public void setData(byte value[], AMFDataContextDeserialize context)
	{
		if (value == null)
			data = new AMFDataItem();
		else
		{
			if (value.length == 0)
				data = new AMFDataItem();
			else
			{
				ByteBuffer bb = ByteBuffer.wrap(value);
				// data is cleared before parsing, so if deserialization throws, the error is only
				// logged and the slot is left holding null rather than its old value; flush writes
				// a separate line for that case.
				data = null;
				try
				{
					if (context == null)
						context = AMFData.createContextDeserialize();
					data = AMFData.deserializeInnerObject(bb, context);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(37 * 31, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getSlotVersion()
	{
		return slotVersion;
	}
	
	public void setSlotVersion(int ver)
	{
		this.slotVersion = ver;
	}
	
	public void incSlotVersion()
	{
		this.slotVersion++;
	} 
	
	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int ver)
	{
		this.soVersion = ver;
	}
	
	public int getLastOperation()
	{
		return lastOperation;
	}
	
	public void setLastOperation(int op)
	{
		lastOperation = op;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}
	
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}
	
	/**
	 * Each scalar field goes on its own line between fixed prefix and suffix strings, all indented
	 * by indent; the data line comes last.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + FileChunk.getChars(106 + 37, "") + name + Base64.insert("", 170 / 32));
			out.println(indent + FileChunk.getChars(1054 / 218, "") + slotVersion + FileChunk.getChars(1129 / 231, ""));
			out.println(indent + FileChunk.getChars(722 / 172, "") + soVersion + Base64.insert("", -52 - -32));
			out.println(indent + Base64.insert("", 74 - 43) + lastOperation + Base64.insert("", 969 / 242));
			out.println(indent + FileChunk.getChars(-59 - -56, "") + lastClientId + FileChunk.getChars(15 * 15, ""));

			if (data == null)
				out.println(indent + Base64.insert("", 53 - -52));
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream out2 = new DataOutputStream(bytesOut);
				// One leading byte is written ahead of the serialized value, so the Base64 text
				// covers that byte plus the AMF encoding.
				out2.write(17);
				data.serialize(out2, context);
				byte databytes[] = bytesOut.toByteArray();
				
				String datastr = Base64.insert("", -51 - 12);
				try
				{
					if (databytes != null)
						datastr = Base64.encodeBytes(databytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(42 - -50, "")+e.toString());
				}
				
				out.println(indent + FileChunk.getChars(53 * 57, "") + datastr + FileChunk.getChars(11 * 31, ""));
			}
			
			
		} catch (Exception e)
		{
			// Any I/O failure is logged and swallowed; lines already printed stay in out.
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", 77 + 79) + e.toString());
		}
	}

	/**
	 * Returns null unless all six child elements are found and the four numeric fields parse as
	 * int; a NumberFormatException from Integer.parseInt lands in the outer catch, which logs it
	 * and also returns null.
	 */
	public static SharedObjectSlot load(Element eSlot)
	{
		SharedObjectSlot slot = null;

		try
		{
			Node eSlotName = XMLUtils.getNodeByTagName(eSlot, Base64.insert("", 57 * 7));
			Node eSlotVersion = XMLUtils.getNodeByTagName(eSlot, FileChunk.getChars(32 + 48, ""));
			Node eSoVersion = XMLUtils.getNodeByTagName(eSlot, FileChunk.getChars(27 + 29, ""));
			Node eLastOperation = XMLUtils.getNodeByTagName(eSlot, FileChunk.getChars(31 * 59, ""));
			Node eLastClientId = XMLUtils.getNodeByTagName(eSlot, Base64.insert("", 45 + 124));
			Node eSlotData = XMLUtils.getNodeByTagName(eSlot, Base64.insert("", 27 * 63));
			if (eSlotName != null && eSlotVersion != null && eSoVersion != null && eLastOperation != null && eLastClientId != null && eSlotData != null)
			{
				String name = XMLUtils.getNodeValue(eSlotName);
				String slotVersion = XMLUtils.getNodeValue(eSlotVersion);
				String soVersion = XMLUtils.getNodeValue(eSoVersion);
				String lastOperation = XMLUtils.getNodeValue(eLastOperation);
				String lastClientId = XMLUtils.getNodeValue(eLastClientId);
				String slotData = XMLUtils.getNodeValue(eSlotData);

				int slotVersionInt = Integer.parseInt(slotVersion);
				int soVersionInt = Integer.parseInt(soVersion);
				int lastOperationInt = Integer.parseInt(lastOperation);
				int lastClientIdInt = Integer.parseInt(lastClientId);
				
				AMFData data = null;
				// When the stored text equals this fixed string, data stays null and the
				// constructor below substitutes an empty AMFDataItem.
				if (!slotData.equals(Base64.insert("", 41 * 47)))
				{
					byte databytes[] = null;
					try
					{
						// A Base64 decode failure leaves databytes null, which skips parsing and
						// again ends in an empty value.
						databytes = Base64.decode(slotData);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.insert("", -19 - -5)+e.toString());
					}
					if (databytes != null)
					{
						if (databytes == null)
							data = new AMFDataItem();
						else
						{
							if (databytes.length == 0)
								data = new AMFDataItem();
							else
							{
								ByteBuffer bb = ByteBuffer.wrap(databytes);
								data = null;
								try
								{
									AMFDataContextDeserialize context = AMFData.createContextDeserialize();
									// If this throws, data stays null, so the slot still loads
									// with an empty value instead of failing.
									data = AMFData.deserializeInnerObject(bb, context);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.insert("", 684 / 177)+e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}

				// The constructor resets both versions to 0, so the parsed versions and operation
				// are applied afterwards; e.g. a slotVersion text of "7" gives getSlotVersion() ==
				// 7 only because of the setter that follows.
				slot = new SharedObjectSlot(name, data);

				slot.setSlotVersion(slotVersionInt);
				slot.setSoVersion(soVersionInt);
				slot.setLastOperation(lastOperationInt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(37 * 37, "")+e.toString());
		}

		return slot;
	}

}
