package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/*
 * Bytes read from a client, queued for its worker.
 */
public class RequestData
{
	public ByteBuffer buffer = null;
	public int len = 0;
	public int chunkSize = 0;
	public List requestedChunks = null;

	public RequestData(ByteBuffer buffer, int len, int chunkSize, List requestedChunks)
	{
		this.buffer = buffer;
		this.len = len;
		this.chunkSize = chunkSize;
		this.requestedChunks = requestedChunks;
	}
}
