/*
 * Builds DVR chunks for one chunk period. The video, audio and data builders each take a DVR
 * timecode, chunk index, duration and packet holder, while the onMetadata builder takes a single
 * packet with both its DVR and packet timecodes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of a store's chunk period into DVR chunks.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder videoHolder);
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder audioHolder);
	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder dataHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket packet);
}
