/*
 * Keeps the names passed to init and a read position that seek only records; opening, reading and
 * the file facts are left to the subclass, which reads from pos.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/*
 * Base of readers that keep their own read position (pos) and names; the subclass reads.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	private String basePath = null;
	private String mediaName = null;
	private String mediaExtension = null;
	protected long pos = 0;

	/**
	 * Only the three names are kept; appInstance and stream are dropped.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public void seek(long filepos)
	{
		pos = filepos;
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

	public String getPath()
	{
		// Gives back the media name alone, without basePath or mediaExtension.
		return mediaName;
	}
}
