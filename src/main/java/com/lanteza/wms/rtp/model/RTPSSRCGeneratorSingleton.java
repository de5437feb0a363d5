package com.lanteza.wms.rtp.model;

import java.util.Random;

// Hands out the random 32 bit synchronization source identifiers of the server's outgoing RTP tracks
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	private long lastSSRC = 0;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized because the Random and lastSSRC are shared by all callers.
	 */
	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// Zero and a repeat of the previous value are drawn again; only consecutive repeats are
		// avoided. The mask makes the int unsigned, so -1 becomes 4294967295.
		while (ssrc == 0 || ssrc == lastSSRC)
			ssrc = random.nextInt() & 0xffffffffL;
		lastSSRC = ssrc;
		return ssrc;
	}
}
