package com.lanteza.wms.amf;

/*
 * The payload bytes of one RTMP chunk.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	/**
	 * The bytes in use run from buffer[offset] up to offset + len.
	 */
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
