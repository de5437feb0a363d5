/*
 * Provides the shared sendPacket step for video depacketizers. A finished frame is written to the
 * track only when RTCP time sync is ready for its timecode, after converting that timecode to the
 * synchronized clock. For codec 7 frames, when the subclass reports no config, it derives codec
 * config from the frame's parameter sets and stores it on the track. The first frame written is
 * preceded by the subclass's codec config. Subclasses override isCodecConfig and getCodecConfig,
 * whose defaults report no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first frame is written, so codec config is written before the first frame
	 * at most once per instance.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket currentPacket, boolean eol)
	{
		try
		{
			int timebase = rtpTrack.getTimescale();
			boolean isCodecConfig = isCodecConfig(rtpTrack);
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()); 

			// When the subclass reports no config for a codec 7 frame, config is built from the
			// frame's SPS and PPS and stored on the track, making the frame eligible for writing.
			if(currentPacket.getCodec()==7 && isCodecConfig == false)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = currentPacket.getH264CodecConfigInfo(rtpTrack);
				if(codecConfigInfo!=null)
				{
					byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
					byte[] configBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
					rtpTrack.setCodecConfig(configBytes);
					isCodecConfig = true;
				}
			}

			if(isSyncReady == false && isSyncReady == false)
				checkRTCPMissingWarning();
			
			// Other codecs need only time sync, while codec 7 also needs config. Frames failing
			// the test are dropped, not queued.
			if(isSyncReady && (currentPacket.getCodec() != 7 || isCodecConfig))
			{
				long adjust = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timebase);  
				
	            if(isFirstPacket)
	            {
	        		// Only codec 7 writes config before its first frame, but the flag is cleared
	        		// for every codec.
	        		if(currentPacket.getCodec()==7)
	        		{
	        			byte[] configBytes = getCodecConfig(rtpTrack);
	        			if(debugLog) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(106 - 104, "")+(configBytes == null ? FileChunk.getChars(25 * 9, "") : DebugUtils.formatBytes(configBytes)));
	        			if(configBytes!=null)
	        			{
	        				RTPUtils.writeCodecConfig(rtpTrack,adjust, configBytes);
	        			}
	        		}
	                isFirstPacket = false;
	            }

	    		if(debugLog) currentPacket.setDebugLog(true);
	    		// The frame is written with the synchronized timecode and the caller's
	    		// end-of-sequence flag.
	    		currentPacket.write(rtpTrack,adjust,eol);	            
			}
		}
		catch (Exception e)
		{
			// Errors are logged with a stack trace, and that frame is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 853 / 161) + e.toString());
			e.printStackTrace();
		}

	
	}
	
}
