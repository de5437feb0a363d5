package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

public class RTPMPEGTSFill
{
	// stuffing bytes, enough to fill a whole 188 byte transport stream packet
	public static final byte[] FILL = new byte[188];

	/**
	 * Filled once at class load. The array is public and mutable, so users must not write to it.
	 */
	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
