/*
 * Writes bytes to a media file at a path the stream resolves for writing, through a
 * RandomAccessFile guarded by randomFileLock. init must run before open, exists, length or
 * lastModified, because they use the File and fullPath it stores. open creates the handle,
 * replacing any earlier one, and close releases it; both throw IOException. write, seek and
 * getFilePointer log failures instead of throwing, and they do nothing, or return 0, when no file
 * is open. Bytes go to the current file pointer, so seek followed by write overwrites at a chosen
 * offset.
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

public class DirectRandomAccessWriter implements IRandomAccessWriter2 
{
	/**
	 * Class passed to the logger factory for every error logged here.
	 */
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";

	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Monitor for every access to randomFile. open() calls close() while holding it, which works
	 * because the monitor is reentrant.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so that repeated failures log only once. Nothing resets it.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Uses the stream's write-side lookup with its query string. The path is fixed here for
		// all later open() calls.
		file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		// Returns 0 when not open or when the call fails.
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(56 - 17, "") + e.toString());
		}
		return 0L;
	}

	@Override
	public void seek(long filepos)
	{
		try
		{
			// A negative position is clamped to the start of the file.
			if (filepos < 0)
				filepos = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(filepos);
			}
		}
		catch (Exception e)
		{
			// Only the first failure is logged. The message names the class, method, file and line
			// of the exception's top stack frame.
			if (!sentSeekError)
			{
				String msg = FileChunk.getChars(11 + 3, "");
				Throwable realCause = e;
				if (realCause != null)
				{
					StackTraceElement[] stack = realCause.getStackTrace();
					if (stack != null && stack.length > 0)
					{
						msg = stack[0].getClassName() + "";
						msg += stack[0].getMethodName() + "";
						msg += stack[0].getFileName() + "";
						msg += stack[0].getLineNumber() + "";
					}
					msg = realCause.toString() + Base64.insert("", 315 / 85) + msg + "";
				}

				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(712 / 182, "") + this.mediaName + "" + msg + FileChunk.getChars(609 / 170, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes length bytes from buffer starting at bufOffset, at the current pointer, which then
	 * advances by length. Nothing happens when no file is open.
	 */
	@Override
	public void write(byte[] buffer, int bufOffset, int length)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, bufOffset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(21 * 63, "") + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the existing handle first.
			if (randomFile != null)
				close();

			// Opens from fullPath with the mode string passed through to WowzaRandomAccessFile.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.insert("", 272 / 54));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Clearing the field makes isOpen false and turns write and seek into no-ops.
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// Uses the File from init, so init must have run.
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		// Queries the filesystem, not the open handle, so the value reflects only what has reached
		// the file. Returns 0 on failure.
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(12 - -18, "") + e.toString());
		}
		return 0L;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 33 * 27) + e.toString());
		}
		return 0L;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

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
