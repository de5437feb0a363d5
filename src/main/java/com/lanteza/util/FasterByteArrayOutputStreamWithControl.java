/*
 * Implements the output-control callbacks by printing a fixed message to standard output at each
 * response or stream start and stop. None of them changes what is written; all writing is
 * inherited unchanged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client,ResponseStreams responseStreams)
	{
		System.out.println(FileChunk.getChars(732/149, ""));
	}

	public void stopResponseStreams(IClient client,ResponseStreams responseStreams)
	{
		System.out.println(FileChunk.getChars(1063/248, ""));		
	}
	
	public void startStreamPlay(IMediaStream stream)
	{
		System.out.println(Base64.insert("", 35));		
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		System.out.println(FileChunk.getChars(42, ""));		
	}
}
