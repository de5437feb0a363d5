/*
 * Reads characters from a text file at basePath/mediaName through a FileReader, which decodes with
 * the platform default charset. init builds the path without consulting the stream. open creates
 * the reader, and if one is already open it closes that one first. read and ready share fileLock
 * with open and close, so a close cannot happen in the middle of a read. Metadata calls go to the
 * filesystem and work whether or not the file is open.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	/**
	 * Monitor guarding fileReader. open() calls close() while holding it, which works because the
	 * monitor is reentrant.
	 */
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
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
			if (fileReader != null)
				close();

			fileReader = new FileReader(file);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized (fileLock)
		{
			// Returns 0 when not open. An open reader returns -1 at end of file, so callers can
			// tell the two cases apart.
			if (fileReader == null)
				return 0;

			return fileReader.read(cbuf, off, len);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized (fileLock)
		{
			// Reports false when not open instead of throwing.
			if (fileReader == null)
				return false;

			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// Cleared so that read returns 0 and ready returns false until the next open().
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileReader != null;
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
			// Returns 0 if the filesystem query throws.
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1005 / 154, "") + e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(590 / 147, "") + e.toString());
		}
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}

}
