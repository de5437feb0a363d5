package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public String getPath(IMediaStream stream, String streamName, boolean create);
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String type, String uniqueId, String extension);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String type, String uniqueId, String extension);
}
