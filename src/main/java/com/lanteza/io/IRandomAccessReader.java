package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/*
 * A media file read at random positions (a local file, an HTTP resource, ...); made by
 * RandomAccessReaderFactory from the class name in the configuration.
 */
public interface IRandomAccessReader
{
	/**
	 * appInstance and stream are passed for readers that need them; RandomAccessReaderBase keeps
	 * only the three names.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void seek(long filepos);
	public int read(byte[] buffer, int bufOffset, int length);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public boolean exists();
	public long lastModified();
	public long length();
	/**
	 * In RandomAccessReaderBase this is the media name alone, not joined with the base path.
	 */
	public String getPath();
}
