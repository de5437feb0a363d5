package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/*
 * Copies bytes of a file straight into an RTMP body stream (see IFasterByteArrayOutputStream's
 * chunked write); returns the bytes written, -1 at the end of the file.
 */
public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream outputStream, int off, int len, int maxPayloadSize, int chunkHeaderSize);
}
