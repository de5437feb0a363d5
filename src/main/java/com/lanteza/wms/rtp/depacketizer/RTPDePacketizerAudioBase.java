/*
 * Base for audio depacketizers that adds sendPacket, which turns a packet's RTP timecode into
 * milliseconds through the inherited RTCP handler and writes it to the track. It does not check
 * sync readiness itself. Any failure is logged and that packet is dropped.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext,	RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean divideMedia)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

			if(debugLog)
				packet.setDebugLog(true);
			
			packet.write(rtpTrack, timecode, divideMedia);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(118 - 114, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
