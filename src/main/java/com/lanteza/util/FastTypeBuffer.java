/*
 * Reads fixed-size entries of int or long fields from a byte table, either held whole in memory or
 * paged in chunks from an IRandomAccessReader. Field f of entry n starts at byte n*entrySize +
 * f*dataSize. In paged mode allocateBuffer sizes the chunk buffer, and generateIntIndex or
 * generateLongIndex maps each chunk's last value to its first entry. The binary searches use that
 * index to load one chunk and search only it, so the field must be sorted. Loading and searching
 * run under one lock, which becomes the reader itself once a reader is set.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public final static int DEFAULT_BUFFER_SIZE = 16384;

	protected byte[] data = null;
	/**
	 * entrySize is the byte length of a whole entry and dataSize the byte length of one field
	 * inside it.
	 */
	protected int entrySize = 4;
	protected int dataSize = 4;
	/**
	 * Stays -1 until setData or setTotalSize sets it.
	 */
	protected int totalSize = -1;
	/**
	 * Byte offset in the reader at which entry 0 starts.
	 */
	protected long randomAccessReaderStartPos = -1;

	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Set by allocateBuffer; the chunk arithmetic divides by it, so it must be set before any
	 * paged access.
	 */
	protected int entriesPerBuffer = 0;
	/**
	 * Number of the chunk now held in data; -1 means none, forcing the next access to read.
	 */
	protected int currChunk = -1;

	/**
	 * Keys are Integer or Long field values, depending on which generate method built the map;
	 * values are Integer first entry numbers.
	 */
	protected SortedMap searchIndex = null;
	
	/**
	 * Replaced by the reader in setRandomAccessReader, so code that locks on the reader is
	 * serialized with this buffer.
	 */
	protected Object lock = new Object();
	protected String name = Base64.insert("", -42 - 45);
	
    public byte[] getData()
    {
    	return this.data;
    }
	/**
	 * Also sets totalSize from the array length, so a null array throws here.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}
		
	public int getEntrySize()
	{
		return this.entrySize;
	}
	
	public void setEntrySize(int size)
	{
		this.entrySize = size;
	}
	
	public int getDataSize()
	{
		return this.dataSize;
	}
	
	public void setDataSize(int size)
	{
		this.dataSize = size;
	}
	
	public long getLong(int entryNum)
	{
		return getLong(entryNum,0);
	}
	
	/**
	 * In paged mode entryNum becomes its index inside the loaded chunk; with 1024 entries per
	 * chunk, entry 2050 loads chunk 2 and reads local entry 2. With no data the result is 0.
	 */
	public long getLong(int entryNum,int fieldNumber)
	{
		long result = 0;
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					entryNum = loadChunkForEntry(entryNum);
					result = BufferUtils.byteArrayToLong(data, entryNum*entrySize+fieldNumber*dataSize, dataSize);
				}
			}
			else
				result = BufferUtils.byteArrayToLong(data, entryNum*entrySize+fieldNumber*dataSize, dataSize);
		}
		
		return result;
	}	
	
	public int getInt(int entryNum)
	{
		return getInt(entryNum,0);
	}
	
	public int getInt(int entryNum,int fieldNumber)
	{
		int result = 0;
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					entryNum = loadChunkForEntry(entryNum);
					result = BufferUtils.byteArrayToInt(data, entryNum*entrySize+fieldNumber*dataSize, dataSize);
				}
			}
			else
				result =  BufferUtils.byteArrayToInt(data, entryNum*entrySize+fieldNumber*dataSize, dataSize);
		}
		
		return result;
	}	
	
	public long getRandomAccessReaderStartPos()
	{
		return this.randomAccessReaderStartPos;
	}
	
	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.randomAccessReaderStartPos = startPos;
	}
	
	/**
	 * Integer division drops a trailing partial entry.
	 */
	public int length()
	{
		return (totalSize/entrySize);
	}

	public int binarySearchInt(int value)
	{
		return binarySearchInt(value,0);
	}
	
	/**
	 * Returns the matching entry number, or -(insertion point)-1 when the value is absent.
	 */
	public int binarySearchInt(int value,int fieldNumber)
	{
		int numItems = length();
		
		
		int min = 0;
		int max = numItems - 1;
		int base = 0;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				// tailMap keeps chunks whose last value is at least value, and the first of them
				// is the only chunk that can hold it; an empty map means value exceeds every
				// entry.
				SortedMap tailMap = searchIndex.tailMap(new Integer(value));
				if (tailMap.isEmpty())
					return -(numItems+1);;
				Integer intVal = (Integer)tailMap.get((Integer)tailMap.firstKey());
				base = intVal.intValue();
				
				loadChunkForEntry(base);
				max = entriesPerBuffer-1;
				// Shortens the range for the last chunk: 2500 entries, 1024 per chunk and base
				// 2048 leave local indexes 0 to 451.
				if (base+max > numItems)
					max = numItems - base - 1;
			}
			
			while (min <= max)
			{
				int mid = (min + max) / 2;
				// mid is a local index into data: inside the loaded chunk when indexed, otherwise
				// the whole table is assumed to be in data.
				int midVal = BufferUtils.byteArrayToInt(data, mid*entrySize+fieldNumber*dataSize, dataSize);
				
				if (value < midVal)
				{
					max = mid - 1;
					
					if (max < min)
					{
						// Adding base turns the local insertion point back into a global entry
						// number.
						return -(base+mid)-1;
					}
				}
				else if (value > midVal)
				{
					min = mid + 1;
					if (min > max)
					{
						return -(base+mid+1)-1;
					}
				}
				else
				{
					return base+mid;
				}
			}
			
			// Reached when the range is empty from the start, as with zero entries, which matches
			// insertion point 0.
			return -1;
		}
		
	}	

	public int binarySearchLong(long value)
	{
		return binarySearchLong(value,0);
	}

	/**
	 * Needs the index from generateLongIndex, since the map's keys are read back as Long.
	 */
	public int binarySearchLong(long value,int fieldNumber)
	{
		int numItems = length();
		
		
		int min = 0;
		int max = numItems - 1;
		int base = 0;
		
		synchronized(lock)
		{
			if (searchIndex != null)
			{
				SortedMap tailMap = searchIndex.tailMap(new Long(value));
				if (tailMap.isEmpty())
					return -(numItems+1);
				
				Integer intVal = (Integer)tailMap.get((Long)tailMap.firstKey());
				base = intVal.intValue();
				
				loadChunkForEntry(base);
				max = entriesPerBuffer-1;
				if (base+max > numItems)
					max = numItems - base - 1;
			}
			
			while (min <= max)
			{
				int mid = (min + max) / 2;
				long midVal = BufferUtils.byteArrayToLong(data, mid*entrySize+fieldNumber*dataSize, dataSize);
				
				if (value < midVal)
				{
					max = mid - 1;
					
					if (max < min)
					{
						return -(base+mid)-1;
					}
				}
				else if (value > midVal)
				{
					min = mid + 1;
					if (min > max)
					{
						return -(base+mid+1)-1;
					}
				}
				else
				{
					return base+mid;
				}
			}
			
			return -1;
		}
		
	}	

    public IRandomAccessReader getRandomAccessReader()
    {
    	return randomAccessReader;
    }
    
    public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
    {
    	this.randomAccessReader = randomAccessReader;
    	if (this.randomAccessReader != null)
    		lock = this.randomAccessReader;
    }
    
    public int getBufferSize()
    {
    	return bufferSize;
    }
    
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void generateIntIndex()
	{
		generateIntIndex(0);
	}

	// Maps the value of the last entry of each chunk to the first entry number of that chunk
	public void generateIntIndex(int fieldNumber)
	{
		// Needs allocateBuffer and a reader first. With 2500 entries of 4 bytes and 4096-byte
		// chunks, the passes read entries 1023, 2047 and 2499 and map them to 0, 1024 and 2048.
		searchIndex = new TreeMap();
		
		int readStartPos=0;
		int entryNum = 0;
		int len = length();
		
		synchronized(lock)
		{
			while(true)
			{
				int skipLen = entriesPerBuffer-1;
				if (entryNum+skipLen >= len)
					skipLen = len - entryNum - 1;
				
				// readStartPos is the chunk's byte start, and skipLen entries past it is that
				// chunk's last entry, or the table's last entry for a short final chunk.
				randomAccessReader.seek(randomAccessReaderStartPos+readStartPos+skipLen*entrySize);
				randomAccessReader.read(data,0,entrySize); 
				int entryVal = BufferUtils.byteArrayToInt(data, fieldNumber*dataSize, dataSize);
				
				// If two chunks end on the same value, put keeps only the later chunk's entry
				// number.
				searchIndex.put(new Integer(entryVal), new Integer(entryNum));
				entryNum += entriesPerBuffer;
				
				readStartPos += data.length;
				if (readStartPos >= totalSize)
					break;
			}
			// The reads overwrote the start of data, so marking no chunk loaded forces the next
			// access to reload.
			currChunk = -1;
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}

	// Maps the value of the last entry of each chunk to the first entry number of that chunk
	public void generateLongIndex(int fieldNumber)
	{
		// Same pass as generateIntIndex but with Long keys, which binarySearchLong needs.
		searchIndex = new TreeMap();
		
		int readStartPos=0;
		int entryNum = 0;
		int len = length();
		
		synchronized(lock)
		{
			while(true)
			{
				int skipLen = entriesPerBuffer-1;
				if (entryNum+skipLen >= len)
					skipLen = len - entryNum - 1;
				
				randomAccessReader.seek(randomAccessReaderStartPos+readStartPos+skipLen*entrySize);
				randomAccessReader.read(data,0, entrySize);
				long entryVal = BufferUtils.byteArrayToLong(data, fieldNumber*dataSize, dataSize);
				
				searchIndex.put(new Long(entryVal), new Integer(entryNum));
				entryNum += entriesPerBuffer;
				
				readStartPos += data.length;
				if (readStartPos >= totalSize)
					break;
			}
			currChunk = -1;
		}
	}
	
	public int getTotalSize()
	{
		return totalSize;
	}
	
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public int itemsPerChunk()
	{
		if (data != null)
			return data.length/entrySize;
		return totalSize/entrySize;
	}
	
	public int chunkCount()
	{
		// Rounds up: 2500 entries at 1024 per chunk give 3 chunks; before allocateBuffer the
		// divisor is 0 and this throws ArithmeticException.
		int result = totalSize/entrySize/entriesPerBuffer;
		if (totalSize/entrySize % entriesPerBuffer > 0)
			result++;
		return result;
	}
	
	// Reads the chunk holding the entry into the buffer if needed and returns the entry's index within the buffer
	private final int loadChunkForEntry(int entryNum)
	{
		int result = entryNum;
		// Without a reader the table is wholly in data, so the entry number is returned unchanged.
		if (randomAccessReader != null)
		{
			int chunkNum = entryNum / entriesPerBuffer; 
			result = entryNum % entriesPerBuffer;
			
			
			if (currChunk != chunkNum)
			{
				int readLen = data.length;
				// The last chunk may be shorter: with totalSize 10000 and 4096-byte chunks, chunk
				// 2 reads 1808 bytes, and data keeps old bytes after them.
				if ((chunkNum*data.length)+readLen > totalSize)
					readLen = totalSize - (chunkNum*data.length);
				randomAccessReader.seek(randomAccessReaderStartPos+(chunkNum*data.length));
				randomAccessReader.read(data,0, readLen);
				currChunk = chunkNum;
			}
		}
		
		return result;

	}
	
	public void allocateBuffer()
	{
		// Rounds bufferSize down to whole entries, so 16384 with 12-byte entries gives 16380 bytes
		// and 1365 entries; a smaller table gets a buffer of exactly its size.
		int allocBufferSize = (bufferSize/entrySize)*entrySize;
		
		if (allocBufferSize > totalSize)
			allocBufferSize = totalSize;
		
		data = new byte[allocBufferSize];

		entriesPerBuffer = allocBufferSize/entrySize;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
