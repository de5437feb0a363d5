/*
 * Writes characters to a text file at basePath/mediaName through a FileWriter created by open().
 * The append flag must be set before open(), because it is read only when the writer is created.
 * Every character write and the open and close calls synchronize on fileLock. The char and String
 * writes quietly do nothing when no file is open. When a write fails, they log the error, print
 * the stack trace and rethrow it to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	/**
	 * Monitor guarding fileWriter. open() calls close() while holding it, which works because the
	 * monitor is reentrant.
	 */
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only in open(). Changing it on an open writer takes effect only after the writer is
	 * reopened.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;

		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				close();

			// With append true, existing content is kept and writes go at the end. With append
			// false, the file is truncated.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			// Cleared so that the write methods become no-ops until the next open().
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileWriter != null;
		}
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			// Queries the filesystem directly. Returns 0 on failure.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 46 + 66) + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-64 - 56, "") + e.toString());
		}
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void write(byte[] buffer, int bufOffset, int length)
	{
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void write(char[] cbuf) throws IOException
	{
		// Writes the whole array, so cbuf must not be null.
		write(cbuf, 0, cbuf.length);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			// The lock keeps a concurrent close() from releasing the writer during this call.
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 799 / 238) + e.toString());
			e.printStackTrace();
			// The exception is rethrown after logging, so callers see the failure as well.
			throw e;
		}
	}

	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string, so str must not be null.
		write(str, 0, str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// Does nothing when not open, and a failure is rethrown as in the char[] overload.
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -1 + 21) + e.toString());
			e.printStackTrace();
			throw e;
		}
	}

}
