package com.lanteza.util;

import java.nio.ByteBuffer;

/*
 * Lets FLVUtils.writePackets rewrite a data packet for its absolute timecode before it is
 * written; a null result keeps the packet as it is.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * A non-null result replaces data as the bytes written for this packet.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte type, long timecode);
}
