package com.lanteza.util;

/*
 * A slice (buffer, offset, length) of a packet's payload.
 */
public interface IPacketFragment
{
	/**
	 * The slice is buffer[offset] up to buffer[offset + len - 1].
	 */
	public byte[] getBuffer();
	public void setBuffer(byte[] buffer);
	public int getOffset();
	public void setOffset(int offset);
	public int getLen();
	public void setLen(int len);
}
