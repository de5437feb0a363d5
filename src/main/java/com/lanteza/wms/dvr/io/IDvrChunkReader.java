package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads one chunk artifact from a DVR file system. Loaded by configured class name (DvrChunkReaderFactory).
 */
public interface IDvrChunkReader
{
	/**
	 * Gets the file system and the name of the artifact to read.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
