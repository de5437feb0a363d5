package com.lanteza.wms.server;

/**
 * Bytes of a request that were read but not yet consumed: buffer[offset..offset+len).
 */
public class RtmpLeftover
{
	/**
	 * Stays null until a caller fills it; a len of 0 leaves nothing to consume.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
