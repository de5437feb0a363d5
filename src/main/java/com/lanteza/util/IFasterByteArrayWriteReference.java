package com.lanteza.util;

/*
 * A stream that may keep a reference to the written bytes instead of copying them (byRef: the
 * caller will not change them).
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * With byRef false the bytes are copied; FasterByteArrayOutputStream always copies.
	 */
	public void write(byte[] buffer, int offset, int len, boolean byRef);
}
