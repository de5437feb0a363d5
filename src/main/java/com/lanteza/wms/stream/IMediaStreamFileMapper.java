/*
 * Maps a stream, or a stream name and extension, to the file it is read from or written to.
 * getPath takes a flag that says whether to create the path.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public String getPath(IMediaStream stream, String streamName, boolean create);
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String extension);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String extension);
}
