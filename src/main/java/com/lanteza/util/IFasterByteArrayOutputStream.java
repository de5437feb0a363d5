package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/*
 * The body stream of a response: a growable byte buffer that RTMP chunks are written into.
 */
public interface IFasterByteArrayOutputStream
{
	public void write(byte[] buffer, int offset, int len);
	public void write(byte[] buffer);

	/*
	 * Writes len bytes of data from pos as the body of an RTMP message that is already streamPos
	 * bytes in, putting the one-byte chunk header padByte before each further chunk of chunkSize
	 * bytes; returns the number of bytes written.
	 */
	public int write(byte[] data, int pos, int len, int streamPos, int padByte, int chunkSize);

	/**
	 * size() counts the bytes held, including any chunk header bytes written.
	 */
	public int size();
	public void reset();
	public byte[] toByteArray();
	/**
	 * In FasterByteArrayOutputStream these wrap the live array without a copy, so a later reset
	 * and write changes their contents.
	 */
	public ByteBuffer toByteBuffer();
	public List<ByteBuffer> getBuffers();

	/*
	 * Encrypts the bytes held; skipFirstByte leaves the first (RTMPT tunnel) byte in clear.
	 */
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean skipFirstByte);
}
