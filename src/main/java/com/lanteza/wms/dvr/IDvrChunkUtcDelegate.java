package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Decides the base UTC time of a chunk from the audio and video holders' UTC times and first packets.
 * Loaded by configured class name (DvrChunkUtcDelegateFactory).
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore dvrStore);
	/**
	 * Each holder gives two UTC times and its first packet to choose from.
	 */
	public long determineUtcTime(long baseUtc, long audioUtc, long audioAmfUtc, AMFPacket firstAudioPacket, long videoUtc, long videoAmfUtc, AMFPacket firstVideoPacket);
}
