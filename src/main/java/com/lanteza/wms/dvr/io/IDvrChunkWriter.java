package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes one chunk artifact to a DVR file system. Loaded by configured class name (DvrChunkWriterFactory).
 */
public interface IDvrChunkWriter
{
	/**
	 * Gets the file system and the name of the artifact to write.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
