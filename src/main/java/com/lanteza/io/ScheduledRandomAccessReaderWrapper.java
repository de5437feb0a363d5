/*
 * Double-buffers reads from a wrapped reader: buffer holds one window of bufferSize bytes starting
 * at bufferPos, while prefetchChunk is filled on an IOScheduler thread by executeIORequest. The
 * shared IORequest is both the lock and the monitor waited on; state 0 is treated as idle and any
 * other state makes callers wait. read and write serve bytes from the window, call findChunk when
 * the file pointer leaves it, and then call scheduleReadAhead to queue the next window in the
 * current direction. open must come before any read, since it starts the first load at offset 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * ScheduledRandomAccessReaderWrapper is a buffered asynchronous read of a file stream
 * 
 * @see IORequest
 * 
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
    /*
     * Static
     */
	public final static int	DEFAULT_BUFFERSIZE = 64*1024;
	/**
	 * Offset into the current window that the file pointer must pass (forward) or stay below
	 * (reverse) before the next window is queued.
	 */
	public final static int	DEFAULT_READAHEADTRIGGER = 32*1024;
	public final static int BUFFERPADDING = 0;

    /*
     * Private
     */
	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 reads forward; any other value is treated as reverse.
	 */
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	private long length = 0;
	private IORequest ioRequest = null;

	private FileChunk prefetchChunk = null;
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 means no window has been adopted yet.
	 */
	private long bufferPos = -1;
	/**
	 * Set once a read-ahead was scheduled for the current window and cleared when a new window is
	 * adopted, so each window triggers at most one read-ahead.
	 */
	private boolean readAheadPending = false;

	/**
	 * pendingChunk is what the background thread reads into; loadedChunk is set by it only when
	 * that read returned bytes.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk loadedChunk = null;
	
	private IOScheduler ioScheduler = null;
	private boolean opened = false;
	
	/*
	 * Public
	 */
    public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
    {
    	this.reader = reader;
    	this.stream = stream;
    	// The length is taken once here and used for all clipping and clamping.
    	this.length = reader.length();
    	
    	this.ioRequest = new IORequest(this);
    	if (stream != null)
    		this.ioScheduler = stream.getStreams().getVHost().getIOScheduler();
    	
    	this.bufferSize = bufferSize;
    	this.readAheadTrigger = readAheadTrigger;
    	// prefetchChunk and buffer are both bufferSize bytes, and findChunk swaps their arrays, so
    	// both keep that size.
    	this.prefetchChunk = new FileChunk(0, this.bufferSize);
    	this.prefetchChunk.allocate();
    	this.buffer = new byte[this.bufferSize];
    }
    
	public void open() throws IOException
	{
		opened = true;
		// Waits for any earlier request so the chunk is not retargeted while it is being read.
		seekPendingChunk(-1);
		this.prefetchChunk.setPos(0);
		this.pendingChunk = this.prefetchChunk;
		ioScheduler.execute(this.ioRequest);
	}
	
	public void close()
	{
		boolean closed = false;
		
		// opened is changed under the request lock, so executeIORequest, which checks opened
		// first, does nothing for any request that starts after the close.
		synchronized(this.ioRequest)
		{
			if (this.ioRequest.getState() != 2)
			{
				opened = false;
				closed = true;
			}
		}
		
		// Wait for the outstanding IO request before closing
		if (!closed)
		{
			seekPendingChunk(-1);
			
			synchronized(this.ioRequest)
			{
				opened = false;
			}
		}
	}
	
	public void executeIORequest()
	{
		// A request that runs after close returns at once and leaves loadedChunk unchanged.
		if (!opened)
			return;
		
		if (this.reader == null)
			return;
		
		FileChunk chunk = pendingChunk;
    	
		int size = 0;
		if (chunk != null)
		{
			byte [] buffer = chunk.getBuffer();
			int bufferLen = buffer.length;
			try
			{
				
				long pos = chunk.getPos();
				reader.seek(pos);
				// The read asks for the whole chunk array; near the end of the file a short read
				// leaves the chunk length smaller than bufferSize.
				size = reader.read(buffer, 0, bufferLen);
				chunk.setLength(size);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.getChars(543/109, "")+e.toString());
				e.printStackTrace();
			}
			
			// A zero-length or failed read never publishes the chunk, so findChunk's second
			// attempt finds nothing and fails.
			if  (size > 0)
			{
				loadedChunk = chunk;
			}
		}
	}
	
	private final boolean seekPendingChunk(long pos)
	{
		// Given a position, a request still queued (state 1) is just pointed at the new position
		// and true is returned, so the caller does not queue it again.
		if (pos >= 0)
		{
			synchronized(ioRequest)
			{
				if (this.ioRequest.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}
		
		try
		{
		    synchronized(ioRequest)
			{
				// Otherwise blocks on the request's monitor until its state is 0; the client is
				// touched and its waiting-for-IO count raised around the wait. The result is false
				// in every case that did not retarget.
				if (this.ioRequest.getState() != 0)
				{
					Client client = null;
					if (stream != null)
						client = (Client)stream.getClient();
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					this.ioRequest.wait();
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.insert("", 1122 / 247)+e.toString());
		}
		return false;
	}
	
	private final boolean findChunk(long seekPos, int writeLen)
	{
		boolean secondTry = false;
		FileChunk chunk = null;
    	while(true)
    	{
    		// Waits for any background read, then takes loadedChunk and clears it whether or not
    		// it covers seekPos, so a stale chunk is never reused later.
    		seekPendingChunk(-1);
    		chunk = loadedChunk;
    		if (chunk != null)
       		{
       			long chunkStart = chunk.getPos();
       			long chunkLen = chunk.getLength();
      			if (seekPos >= chunkStart && seekPos < chunkStart+chunkLen)
      			{
      				// Loaded chunk covers the requested position
      			}
      			else
      			{
      				chunk = null;
      			}
				loadedChunk = null;
       		}
   		
        	if (chunk != null)
        		break;
    		
    		if (secondTry)
    		{
    			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.insert("", -4 + 42)+reader.getMediaName()+FileChunk.getChars(26 - -50, "")+seekPos+""+writeLen);
    			return false;
    		}
    		
    		// Select next pending chunk to read in the background
    		long chunkPos;
    		// Example with bufferSize 65536 and bufferPos 131072: seekPos 200000 gives chunkPos
    		// 196608, which covers it; seekPos 300000 jumps straight to 300000; seekPos 100000
    		// gives 65536.
    		if (seekPos < bufferPos)
    		{
    			chunkPos = bufferPos - bufferSize;
    			if (seekPos < chunkPos)
    				chunkPos = seekPos;
    		}
    		else
    		{
    			chunkPos = bufferPos + bufferSize;
    			if (seekPos >= chunkPos+bufferSize)
    				chunkPos = seekPos;
    		}

    		if (chunkPos < 0)
    			chunkPos = 0;
    		// Clamps the window so it ends at the file length, e.g. length 100000 and chunkPos
    		// 65536 gives 34464.
    		if (chunkPos+bufferSize > length)
    			chunkPos = length - bufferSize;

    		prefetchChunk.setPos(chunkPos);
    		pendingChunk = prefetchChunk;
    		ioScheduler.execute(ioRequest);
    	
    		// Only one retry: the next pass waits for this read and fails with a log entry if it
    		// still does not cover seekPos.
    		secondTry = true;
    	}
    	
    	bufferLength = chunk.getLength();
    	bufferPos = chunk.getPos();
    	// The arrays are swapped rather than copied: the loaded bytes become the window and the
    	// old window array is used by prefetchChunk for the next background read.
    	byte [] tmpBuffer = buffer;
    	buffer = chunk.getBuffer();
    	chunk.setBuffer(tmpBuffer);
    	readAheadPending = false;
    	return true;
	}
	
	public long getFilePointer()
	{
		return this.filePointer;
	}
	
	/**
	 * Example going forward with bufferPos 0 and trigger 32768: filePointer 40000 queues position
	 * 65536. Going in reverse, a pointer below bufferPos plus the trigger queues bufferPos minus
	 * bufferSize.
	 */
	private final void scheduleReadAhead(long filePointer)
	{
		long pos = -1;
		if (direction == 1)
		{
			// Forward
			if (filePointer > bufferPos + readAheadTrigger)
			{
				// Read ahead
				pos = bufferPos + bufferSize + BUFFERPADDING;
			}
		}
		else
		{
			// Reverse
			if (filePointer < bufferPos + readAheadTrigger)
			{
				// Read ahead
				pos = bufferPos - bufferSize + BUFFERPADDING;
			}
		}
		
		if (pos != -1)
		{
    		if (pos < 0)
    			pos = 0;
    		if (pos+bufferSize > length)
    			pos = length - bufferSize;
    		
   			// The second clamp covers files shorter than bufferSize, where the end clamp goes
   			// negative.
   			if (pos < 0)
   				pos = 0;

    		// When clamping lands on the current window, nothing is queued, but the read-ahead is
    		// still marked pending so it is not tried again for this window.
    		if (pos != bufferPos)
    		{
    			if (seekPendingChunk(pos) == false)
    			{
    				prefetchChunk.setPos(pos);
    				pendingChunk = prefetchChunk;
    				ioScheduler.execute(ioRequest);
    			}
    		}
    		
    		readAheadPending = true;
		}
	}
	
	public int getDirecton()
	{
		return this.direction;
	}
	public void setDirecton(int direction)
	{
		boolean directionChanged = this.direction != direction;
		this.direction = direction;
		
		// A direction change allows an immediate read-ahead in the new direction even if one was
		// already scheduled.
		if (directionChanged)
			readAheadPending = false;
    	if (!readAheadPending)
    		scheduleReadAhead(filePointer);
	}
	
	public void seek(long seekPos)
	{
		// Only moves the pointer; the data is loaded on the next read or write.
		this.filePointer = seekPos;
	}

	public int write(IFasterByteArrayOutputStream outputStream, int off, int len, int maxPayloadSize, int chunkHeaderSize)
	{
		// Returns -1 at or past the end or with no data; len is then clipped to the bytes that
		// remain.
		if (reader == null || length <= 0 || filePointer >= length)
			return -1;
		
		if (len == 0)
			return 0;
		
		if (filePointer+len > length)
			len = (int)(length - filePointer);
		
        int writeOffset = off;
        int writeLen = len;        
    	// Before the first window is adopted, this waits for the load started by open, and the
    	// loop's findChunk then adopts it.
    	if (bufferPos < 0)
    		seekPendingChunk(-1);
        int processedLen = 0;
		while(true)
		{
			// First case: the whole request lies inside the window. Second: it starts inside but
			// runs past the end, so the tail is sent and the loop goes on. Otherwise a new window
			// is fetched.
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer+writeLen <= bufferPos+bufferLength)
			{
				// processedLen adds up the output stream's return values, not the byte counts
				// passed in.
				processedLen += outputStream.write(buffer, (int)(filePointer-bufferPos), writeLen, writeOffset, maxPayloadSize, chunkHeaderSize);
				filePointer += writeLen;
				writeOffset += writeLen;
				break;
			}
			else if ((filePointer >= bufferPos && filePointer+1 <= bufferPos+bufferLength))
			{
				int bufferWriteLen = bufferLength - (int)(filePointer-bufferPos);
    			processedLen += outputStream.write(buffer, (int)(filePointer-bufferPos), bufferWriteLen, writeOffset, maxPayloadSize, chunkHeaderSize);
				filePointer += bufferWriteLen;
    			writeLen -= bufferWriteLen;
    			writeOffset += bufferWriteLen;
			}
			else if (findChunk(filePointer, writeLen))
			{
				// Chunk loaded, try again
			}
			else
			{
				// A partial transfer counts as a result; -1 is returned only when nothing was
				// written.
				if (processedLen == 0)
					processedLen = -1;
				break;
			}
		}
    	
    	if (!readAheadPending)
    		scheduleReadAhead(filePointer);

	    return processedLen;
	}
	
	public int read(byte[] prefBuffer, int off, int len)
	{
		if (reader == null || length <= 0 || filePointer >= length)
			return -1;

		if (len == 0)
			return 0;
		
		if (filePointer+len > length)
			len = (int)(length - filePointer);
		
        byte[] writeBuffer = prefBuffer;
        int writeOffset = off;
        int writeLen = len;        
    	int readLen = 0;

		if (bufferPos < 0)
			seekPendingChunk(-1);
		while(true)
		{
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer+writeLen <= bufferPos+bufferLength)
			{
				// Same three cases as write, copying into the caller's array instead.
				System.arraycopy(buffer, (int)(filePointer-bufferPos), writeBuffer, writeOffset, writeLen);
				filePointer += writeLen;
				readLen += writeLen;
				break;
			}
			else if (filePointer >= bufferPos && filePointer+1 <= bufferPos+bufferLength)
			{
				int tmp = bufferLength - (int)(filePointer-bufferPos);
    			System.arraycopy(buffer, (int)(filePointer-bufferPos), writeBuffer, writeOffset, tmp);
    			filePointer += tmp;
    			writeLen -= tmp;
    			writeOffset += tmp;
    			readLen += tmp;
			}
			else if (findChunk(filePointer, writeLen))
			{
				// Chunk loaded, try again
			}
			else
			{
				// Partial data is returned as is; -1 only when no byte was copied.
				if (readLen == 0)
					readLen = -1;
				break;
			}
		}
    	
	    if (!readAheadPending)
	    	scheduleReadAhead(filePointer);
		return readLen;
	}
	
	/**
	 * Metadata calls go straight to the wrapped reader; length() asks it again instead of using
	 * the cached length.
	 */
	public boolean exists()
	{
		return reader.exists();
	}
	
	public String getBasePath()
	{
		return reader.getBasePath();
	}
	
	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}
	
	public String getMediaName()
	{
		return reader.getMediaName();
	}
	
	public String getPath()
	{
		return reader.getPath();
	}
	
	public boolean isOpen()
	{
		return reader.isOpen();
	}
	
	public long length()
	{
		return reader.length();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Empty: the constructor takes the reader and stream directly.
	 */
	public void init(IApplicationInstance appInstance,IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
	}
}
