/*
 * A chunk runs from startChunk, through addToChunk for each packet, to endChunk, with its start
 * and stop timecodes. Codec info arrives separately. The boolean queries report which tracks and
 * codec ids the writer accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks that LiveStreamPacketizerPacketHandler cuts from a live stream.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long chunkStartTimecode);
	public void endChunk(long chunkStopTimecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeVideo();
	public boolean isPacketizeAudio();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int codecId);
	public boolean isValidVideoCodec(int codecId);
}
