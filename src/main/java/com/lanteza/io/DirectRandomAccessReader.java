/*
 * Reads bytes from a media file whose location the stream resolves, through a RandomAccessFile
 * that open() creates and close() releases. init must run first, because open, exists, length and
 * lastModified all use the File and absolute path it stores. Every use of the open handle goes
 * through randomFileLock, so an open or close on one thread cannot swap the handle during another
 * thread's read or seek. read loops until the request is filled or the file ends, then adds the
 * byte count to any attached IO counters. Failures in read, seek and getFilePointer are logged and
 * become 0 or nothing; open and close throw IOException.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Monitor for every access to randomFile. open() calls close() while holding it, which works
	 * because Java monitors are reentrant.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so that later failures are not logged again. Nothing resets
	 * it.
	 */
	protected boolean sentSeekError = false;

	/**
	 * Optional counters that read() updates when they are non-null.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessReader()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The path is resolved once, with the stream's query string, and kept in fullPath for
		// later open() calls.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Returns 0 both when no file is open and when the call fails, so 0 alone does not show that
	 * the handle is at the start of the file.
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 409 / 92) + e.toString());
		}
		return 0L;
	}

	public void seek(long filepos)
	{
		try {
			// A negative position is clamped to the start of the file.
			if (filepos < 0)
				filepos = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(filepos);
			}
		}
		catch (Exception e)
		{
			// Only the first failure is logged. The message is built from the class, method, file
			// and line of the exception's top stack frame.
			if (!sentSeekError)
			{
				String msg = FileChunk.getChars(380 / 72, "");
				Throwable realCause = e;
		        if (realCause != null)
		        {
			        StackTraceElement[] stack = realCause.getStackTrace();
			        if (stack != null && stack.length > 0)
			        {
				        msg = stack[0].getClassName()+"";
				        msg += stack[0].getMethodName()+"";
				        msg += stack[0].getFileName()+"";
				        msg += stack[0].getLineNumber()+"";
			        }
			        msg = realCause.toString()+Base64.insert("", 770 / 139)+msg+"";
		        }
		        
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(33 + 46, "") + this.mediaName + ""+msg+Base64.insert("", 52 - 22) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Returns the number of bytes read into buffer starting at bufOffset. It returns 0 when no
	 * file is open, when the file is empty, or when the read fails.
	 */
	public int read(byte[] buffer, int bufOffset, int length)
	{
		try {
			// Position and length are captured once under the lock. The loop then takes the lock
			// again for each chunk, so another thread may seek or close between chunks.
			long startPos = 0;
			long fileLength = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					startPos = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}	
			}
			// This also covers the not-open case, because fileLength stays 0 when randomFile is
			// null.
			if (fileLength <= 0)
				return 0;
			
			int readTotal = 0;
			int readLength = length;
			int readBytes;
			// Example: length 1000, startPos 9500, fileLength 10000. If the first chunk returns
			// 500, readTotal becomes 500, and 9500+500 is not below 10000, so the loop stops and
			// the method returns 500. A chunk of 0 or -1 also ends the loop.
			do
			{
				readBytes = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						readBytes = randomFile.read(buffer, bufOffset+readTotal, readLength);
				}
				if (readBytes <= 0)
					break;
				readTotal += readBytes;
				readLength -= readBytes;
			} while(readLength > 0 && startPos+readTotal < fileLength);
			
			// Both counters get the same total, which may be 0.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(readTotal);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(readTotal);

			return readTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.getChars(19 + 26, "") + e.toString());
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Opening again closes the previous handle first, so only one handle is ever held.
			if (randomFile != null)
				close();
			
			// Opens from the stored fullPath, not from the File object.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Clearing the field makes isOpen false and turns read and seek into no-ops until the
			// next open().
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}
	}
	
	/**
	 * Only stores the value. No read or seek in this class consults it.
	 */
	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Checks the File from init, so init must have run. It does not depend on whether the file is
	 * open.
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	/**
	 * Queries the filesystem directly, not the open handle. Returns 0 if the query throws.
	 */
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 632 / 164) + e.toString());
		}
		return 0L;
	}

	public long length() 
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.insert("", 1113 / 237) + e.toString());
		}
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}

	/**
	 * The counter attached here is updated by every later read().
	 */
	@Override
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter) 
	{
		clientIOPerformanceCounter = ioPerformanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter) 
	{
		streamIOPerformanceCounter = ioPerformanceCounter;
	}

}
