/*
 * Keeps an ordered list of encryption descriptions for a DVR chunk and moves it to and from bytes.
 * The binary form is a version byte, a 4-byte count and, per entry, a 4-byte length followed by
 * that entry's own serialization. getSerializeSize computes this size ahead of writing, and
 * deserialize reads the form back, decoding each entry through DvrEncryptionInfoFactory.
 * DvrChunkCreator uses these methods to size and write the chunk header.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;	
	
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public DvrEncryptionInfoHolder()
	{
	}
	
	public int size()
	{
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when none does.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		if (encryptions!=null && size()>0)
		{
			for(IDvrEncryptionInfo enc: encryptions)
			{
				if (enc.getEncryptionType()==type)
					return enc;
			}
		}
		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		// Copies the argument into a fresh list, so later changes to the argument do not show
		// here; getEncrypts, by contrast, hands out the live list.
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptions);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		this.encryptions.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		this.encryptions.addAll(encryptions);
	}
	
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptions;
	}
	
	public int getSerializeSize()
	{
		int size = 0;
		int currentSize = CollectionUtils.size(encryptions);
		// An empty holder counts as 0 bytes. Otherwise entries of 20 and 30 bytes give 1 + 4 +
		// (4+20) + (4+30) = 63.
		if (currentSize > 0)
		{
			size+=1; // version
			size+=4; // encryptions count
			for(IDvrEncryptionInfo enc: encryptions)
			{
				size+=4; // enc size
				size+=enc.getSerializeSize();
			}
		}
		return size;
	}	
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// version
			dos.writeByte(1);
			
			// count
			int count = CollectionUtils.size(encryptions);
			// With no entries this still writes the version byte and a zero count, 5 bytes in all.
			dos.writeInt(count);
			if (count>0)
			{
				for(IDvrEncryptionInfo enc: encryptions)
				{
					byte[] buff = enc.serialize();
					// An entry that serializes to null is written with length 0, which deserialize
					// skips.
					if (buff!=null)
					{
						dos.writeInt(buff.length);
						dos.write(buff);
					}
					else
						dos.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(5, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream overload logs its own exceptions, so a failed write returns whatever bytes
		// were written before the failure.
		serialize(new DataOutputStream(out));
		return out.toByteArray();
	}
	
	public void deserializeBase64(String encData)
	{
		try
		{
			// An empty string or an empty decode leaves the list unchanged.
			if (StringUtils.isEmpty(encData))
				return;
			
			byte[] buff = Base64.decode(encData);
			if (ArrayUtils.isEmpty(buff))
				return;

			deserialize(buff);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 4)+e.toString());
			e.printStackTrace();
		}		
	}
	

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer buff)
	{
		try
		{
			buff.get(); // version

			// Decoded entries are appended to the current list, so deserializing into a non-empty
			// holder adds to it. An entry of length 0 is skipped, and one the factory cannot
			// decode is added as null.
			int count = buff.getInt();
			if (count>0)
			{
				for(int i=0;i<count;i++)
				{
					int dataLen = buff.getInt();
					if (dataLen>0)
					{
						byte[] data = new byte[dataLen];
						buff.get(data, 0, dataLen);
				
						this.addEncryption(DvrEncryptionInfoFactory.deserialize(data));
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure the buffer's capacity and read position are logged, and entries decoded
			// before the failure remain in the list.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(52, "")+buff.capacity()+""+buff.position()+FileChunk.getChars(4, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(68, ""), Base64.insert("", 3363), CollectionUtils.size(encryptions), encryptions);
	}
}
