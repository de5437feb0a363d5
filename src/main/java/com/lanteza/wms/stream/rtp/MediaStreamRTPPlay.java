package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * <p>
 * The player of a stream played over RTSP/RTP: the RTP stream's idle work asks it to write,
 * and its RTP player hands the packets to the RTP packetizers of the tracks.
 * </p>
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamRTPPlay()
	{
		player = new RTPPlayer();
	}

	public ILivePlayer getInternalPlayer()
	{
		return player;
	}

	/**
	 * Sequence from which a joining player is sent audio; -1 means none.
	 */
	public void setRTPTargetAudioPacketSeq(long audioSeq)
	{
		((RTPPlayer)player).setTargetAudioPacketSeq(audioSeq);
	}

	public void setRTPTargetVideoPacketSeq(long videoSeq)
	{
		((RTPPlayer)player).setTargetVideoPacketSeq(videoSeq);
	}

	/**
	 * Drops the publisher, the last sequence sent and the stored-stream start time, so the next
	 * write joins afresh.
	 */
	public void reset(boolean doLookup)
	{
		((RTPPlayer)player).reset();
	}
}
