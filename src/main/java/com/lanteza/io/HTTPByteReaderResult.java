package com.lanteza.io;

/*
 * The answer to a ranged HTTP read: the whole response, its header length and the body length.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	/**
	 * The body starts at buffer[headerLength]; contentLength counts body bytes only.
	 */
	public long contentLength = 0;
	public long headerLength = 0;
}
