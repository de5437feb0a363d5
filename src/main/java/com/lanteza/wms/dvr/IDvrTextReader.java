package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text artifact (a manifest) from a DVR file system. Loaded by configured class name (DvrTextReaderFactory).
 */
public interface IDvrTextReader
{
	/**
	 * init names the artifact and its file system before exists, open, read or close are used.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	/**
	 * Takes the same arguments, in the same order, as java.io.Reader.read.
	 */
	public int read(char[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
