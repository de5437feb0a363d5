package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/*
 * A text file written through the server (DVR manifests and the like).
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public String getBasePath();
	public String getMediaName();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void write(byte[] buffer, int bufOffset, int length);
	public boolean isAppend();
	public void setAppend(boolean append);
	public void write(char[] cbuf) throws IOException;
	public void write(char[] cbuf, int off, int len) throws IOException;
	public void write(String str) throws IOException;
	public void write(String str, int off, int len) throws IOException;
}
