package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Groups DvrRawChunkBlock records into one list and converts that list to or from bytes. The
 * format is a version byte and a block count, followed by each block's record preceded by its
 * length. Reading appends to the current list instead of replacing it.
 */
public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	/**
	 * Starts empty. setBlockList may replace it, even with null, which getNumberChunks reports as
	 * 0.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public DvrRawChunksHolder()
	{}
	
	public void addChunk(DvrRawChunkBlock blockItem)
	{
		blockList.add(blockItem);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}
	
	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		if(blockList == null)
			return 0;
		return blockList.size();
	}
	
	/**
	 * Two 33-byte blocks give 1 + 4 + 2 × (4 + 33) = 79 bytes. A block whose own serialize returns
	 * nothing is written as length 0.
	 */
	public void serialize(DataOutputStream os)
	{
		try
		{
			if(blockList!=null && !blockList.isEmpty())
			{
				os.writeByte(1); // version

				os.writeInt(blockList.size());
				for(Iterator<DvrRawChunkBlock> i = blockList.iterator(); i.hasNext();)
				{
					DvrRawChunkBlock item = i.next();
			    	byte[] bytes = item.serialize();
					if(bytes!=null && bytes.length>0)
					{
						os.writeInt(bytes.length);
						os.write(bytes);
					}
					else
						os.writeInt(0);
				}				
			}
			else
			{
				// An empty or null list still writes the version and a zero count, 5 bytes, so the
				// reader sees a valid empty holder.
				os.writeByte(1); // version
				os.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -25 - 30)+blockList);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(96 + 19, "")+e.toString());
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
			bb.get(); // version

			int size = bb.getInt();
			if(size > 0)
			{
				for(int i=0;i<size;i++)
				{
			    	int chunkLen = bb.getInt();
			    	// Zero-length entries are skipped, so the list can end up shorter than the
			    	// stored count. Each stored block is read from its own slice, which keeps one
			    	// short block from shifting the blocks after it.
			    	if(chunkLen > 0)
					{
						if(chunkLen > bb.remaining())
							throw new BufferUnderflowException();
						byte[] chunkBytes = new byte[chunkLen];
			    		bb.get(chunkBytes,0,chunkLen);
						
						DvrRawChunkBlock item = new DvrRawChunkBlock();
						item.deserialize(chunkBytes);
						addChunk(item);
			    	}
				}
			}
		}
		catch (Exception e)
		{
			// On failure, reading stops and the blocks already appended stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 712 / 103) + bb.capacity()+""+bb.position()+Base64.insert("", 202 / 60)+e.toString());
			e.printStackTrace();
		}
	}
}
