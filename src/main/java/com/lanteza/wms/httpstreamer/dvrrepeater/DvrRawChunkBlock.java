/*
 * Holds one DVR chunk with its index and type and converts it to or from a compact binary record.
 * The record is a version byte, the index, the type, a length, and then the chunk's own serialized
 * bytes. DataOutputStream and ByteBuffer both use big-endian order by default, so records written
 * here read back with the same field values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	/**
	 * Index and type stay at -1 until set by the constructor or by deserialize.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		super();
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	/**
	 * Writes 13 header bytes and then the chunk bytes; a 20-byte chunk gives 33 bytes in all. A
	 * chunk that serializes to nothing gets length 0.
	 */
	public void serialize(DataOutputStream os)
	{
		try
		{
			if(index >= 0 && type >= 0 && chunk != null)
			{
				os.writeByte(1); // version
				
				os.writeInt(index);
				os.writeInt(type);
	
		    	byte[] bytes = chunk.serialize(false);
				if(bytes!=null && bytes.length>0)
				{
					os.writeInt(bytes.length);
					os.write(bytes);
				}
				else
					os.writeInt(0);
			}
			else
			{
				// A negative index or type, or a null chunk, writes nothing and logs a warning, so
				// serialize() then returns an empty array.
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(81 + 98, "")+index+Base64.insert("", 2 - 18)+type+FileChunk.getChars(41 * 11, "")+chunk);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-9 - 33, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
    }
	
	public void deserialize(byte[] b)
	{
		deserialize(ByteBuffer.wrap(b));
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read only to move past it.
			bb.get(); // version

			index = bb.getInt();
			type = bb.getInt();

	    	int chunkLen = bb.getInt();
	    	// A length of 0 leaves chunk as it was, which is null for a new block. A length beyond
	    	// the remaining bytes throws, and the catch below logs the buffer capacity and
	    	// position; index and type keep the values already read.
	    	if(chunkLen > 0)
			{
				if(chunkLen > bb.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBytes = new byte[chunkLen];
	    		bb.get(chunkBytes,0,chunkLen);
				chunk = new DvrChunk();
				chunk.deserialize(chunkBytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(-34 - 20, "") + bb.capacity()+""+bb.position()+Base64.insert("", -61 - -55)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 21 + 25), index,type,chunk);
	}
}
