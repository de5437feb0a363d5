/*
 * Turns each RTP packet of an audio track into exactly one audio packet. After the SSRC check and
 * padding removal, it reads the RTP timestamp, skips the header extensions and up to two trailing
 * pad bytes, and wraps the remaining payload as a single fragment. That packet is written with an
 * RTCP-synchronized timecode once the RTCP handler reports time sync as ready for it. Before that,
 * the packet is discarded after a missing-RTCP warning check. currentPacket and fragmentCount are
 * reset after every packet, so between packets only the sequence tracker, the timestamp and the
 * one-shot sample-rate warning flag carry state.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
    private long timecode = -1;

	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Created on demand for each RTP packet and cleared after each write attempt, so it holds at
	 * most one packet's payload.
	 */
	private RTPPacket currentPacket = null;
	
	private int fragmentCount = 0;
	/**
	 * Starts true and is cleared after the first warning, so the sample-rate warning is logged at
	 * most once per instance.
	 */
	private boolean warnSampleRate = true;
	
	public RTPDePacketizerSpeex()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 47 * 11));
    }
	
	/**
	 * Returns true only for audio tracks whose lower-cased sample type starts with the expected
	 * prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(37 - 31, "")))
				return true;
		}
		return false;
	}
	
	
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1608 / 232) + rtpTrack.getTrackId() + "" + packetSize + Base64.insert("", -25 - -8) + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		// Packets from an unexpected SSRC are dropped here, before the RTCP handler sees them.
		if(!checkRTCPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);
	}


	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{		
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(43 - 12, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(108 - 53, "") + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		
		// Placed before the SSRC check so receiver-report statistics include every packet, even
		// ones rejected next.
		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);
		if(!checkRTPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
		// Length without RTP padding; the fragment and the pad-byte scan below are measured
		// against it.
		int rLen = removeRTPPadding(buffer, offset, packetSize);
		
        sequence.handleRTPPacket(rtpTrack, buffer, offset, rLen);
        // Bytes 4 to 7 of the RTP header hold the media timestamp.
        long tc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        
        timestamp.set(tc);
		int timebase = rtpTrack.getTimescale();
		int numChannels = rtpTrack.getChannelCount();

		// Codec id 11 is the same value given to setCodec on the packet below.
		setAudioCodecId(rtpTrack, 11);
		
		try
		{
    		int voffset = 0;
    		int packetOffset = skipRTPExtensions(buffer, offset, rLen, 12) + voffset;
    		
    		if(currentPacket == null)
    		{
    			currentPacket = new RTPPacket();
    			currentPacket.setType(8);
    			currentPacket.setCodec(11);
    			// The frame type is derived from the channel count: mono gives 2 and stereo gives
    			// 3.
    			int bits = 1 + numChannels;
    			// A timescale other than 16000 only triggers a warning; the packet is still built
    			// and written.
    			if(timebase != 16000 && warnSampleRate)
    			{
    				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 607 / 110));
    				warnSampleRate = false;
    			}
    			currentPacket.setFrameType(bits);
    			currentPacket.setTimecode(timestamp.get());
    		}

    		// count trailing padding bytes (0xff, terminated by 0x7f)
    		int npad = 0;
			// Looks at most at the last two bytes, working backwards. 0xff (-1 as a signed byte)
			// counts and continues, 0x7f counts and stops, and any other byte stops. A payload
			// ending 0x7f, 0xff gives npad 2, while one ending 0xff, 0x7f gives npad 1.
			for(int i=1;i<3;i++)
			{
				if(buffer[offset+rLen-i]==-1 || buffer[offset+rLen-i]==127)
				{
					npad++;
					if(buffer[offset+rLen-i]==127)
						break;
				}
				else
					break;
			}

    		// The length excludes the header, extensions and pad bytes. For example, rLen 60,
    		// packetOffset 12 and npad 1 give a 47-byte fragment that starts at offset+12.
    		PacketFragment fragment = new PacketFragment(buffer, offset + packetOffset, rLen - (packetOffset + npad));
    		currentPacket.addFragment(fragment);
    		fragmentCount++;
    		
			// The sync test uses the timecode stored on the packet, which is the same RTP
			// timestamp converted below.
			if(rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
			{
				// Maps the RTP timestamp through the track timescale onto the RTCP-synchronized
				// clock.
				long adjust = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timebase);       	          					        
	    		if(debugLog) currentPacket.setDebugLog(true);
	    		currentPacket.write(rtpTrack,adjust);
			}
			else
			{
				checkRTCPMissingWarning();
			}
			// Cleared whether or not the packet was written, so a packet that arrives before sync
			// is discarded rather than held.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(63 * 51, "") + e.toString());
		}
		
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);

        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		
	}


	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long tc = -1;
		// Converts only when a timecode exists and time sync is ready for it; otherwise it returns
		// -1.
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			tc = rtcpHandler.convertTimeSyncTimecode(timecode,rtpTrack.getTimescale());
		return tc;
	}
	
}
