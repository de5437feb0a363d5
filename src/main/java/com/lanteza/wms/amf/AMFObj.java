package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * The state of one RTMP chunk stream: the header values of its last message (size, type,
 * message stream id, timecode and absolute timecode), and, when reading, the chunks of the
 * message being assembled; when writing, whether a full header is still due.
 */
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	/**
	 * A new stream has sent no header yet, so its first write needs the full header.
	 */
	private boolean isNew = true;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// a 24-bit absolute timestamp: it replaces the low 24 bits, moving on a cycle when they wrapped
	public void setAbsTimecodeShort(long timecode)
	{
		long high = absTimecode & ~0xffffffL;
		// New low bits more than half a cycle below the old ones mean a wrap. With old 0xFFFFF0
		// and new 0x10, high rises by 0x1000000, giving 0x1000010.
		if ((absTimecode & 0xffffffL) - timecode > 0x800000L)
			high += 0x1000000L;
		absTimecode = high + timecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	// keeps a copy of the chunk: the read buffer is given back before the message completes
	public void addChunk(byte[] data, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public void clearByteContainer()
	{
		// A new list replaces the old one rather than clearing it, so a list already returned by
		// getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// The container is full once the bytes added reach the message size. With a size of 0 it
		// is full at once.
		return byteContainerLevel >= size;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
