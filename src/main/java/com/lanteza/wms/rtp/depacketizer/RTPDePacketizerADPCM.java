/*
 * Depacketizes audio tracks whose sample type matches a prefix, turning each RTP packet into one
 * output packet. handleRTPPacket feeds the receiver-report handler, checks the SSRC, strips
 * padding and header extensions, and builds an RTPPacket with a frame type derived from channel
 * count and rate. The packet is written only once the shared RTCP handler reports sync ready, with
 * its RTP timestamp converted to milliseconds; otherwise it is dropped. handleRTCPPacket checks
 * the SSRC and forwards to that handler, and startup registers the SDES event handler.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no pending timecode, in which case getAdjTimecode returns -1.
	 */
	private long pendingTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean started = true;
	
	public RTPDePacketizerADPCM()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(15 * 43, ""));

	}
	
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// The match ignores case; a null sample type or a non-audio track is rejected.
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(57 - 49, "")))
				return true;
		}

		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 27 * 7) + rtpTrack.getTrackId() + "" + length + Base64.insert("", 1152 / 185) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}

		// RTCP from an unexpected SSRC is dropped before parsing.
		if(!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if(debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 13 * 31) + rtpTrack.getTrackId() + "" + length + Base64.insert("", 43 + 112) + DebugUtils.formatBytesShort(data, offset, dumpLen) + "");
		}

		// Runs before the SSRC check, so the report statistics see every arriving packet, even
		// ones dropped below.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
		
		if(!checkRTPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;
		
		length = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, data, offset, length);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(rtpTimestamp);
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 1);

		try
		{
			int minHeaderSize = 12;
			// The payload starts after the 12-byte fixed header plus any extension words.
			int headerSize = skipRTPExtensions(data, offset, length, minHeaderSize);
			
			// Always null here, because the packet is cleared after each call, so every RTP packet
			// gets a fresh output packet.
			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);
					
				// sample size, channel and sample rate bits of the audio frame type
				int frameType = 2;
				// Starts at 2 and adds channels minus one, then ORs in rate bits: 44100 Hz stereo
				// gives 3 | 0xc = 0xf, 16000 Hz mono gives 0xa and 8000 Hz adds nothing.
				frameType += (channelCount-1);
				
				if (timescale > 22050)
					frameType = (byte) (frameType | 0xc);
				else if (timescale > 11025)
					frameType = (byte) (frameType | 8);
				else if (timescale > 8000)
					frameType = (byte) (frameType | 4);
				
				System.out.println(Base64.insert("", 320 / 54) + timescale + "" + channelCount + "" + Integer.toHexString(frameType & 0xff));
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestamp.get());
			}
			
			PacketFragment packetFragment = new PacketFragment(data, offset + headerSize, length - headerSize);
			currentPacket.addFragment(packetFragment);
			fragmentCount++;

			// Until sync is ready the packet is not written; it is still discarded below.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if(!timeSyncReady)
			{
				if(!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

				if(debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, timecode);
			}
			// Cleared whether the packet was written or dropped; an exception before this line
			// leaves it set.
			currentPacket = null;
			fragmentCount = 0;

		}
		catch (Exception e)
		{
			// Failures are logged only at debug level, and that packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -9 - 8) + e.toString());
		}
	}

	/**
	 * Makes this object the timecode provider and subscribes the SDES handler before the
	 * app-instance handler is set up.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}


	/**
	 * Returns the pending timecode in milliseconds once sync is ready, else -1.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if(pendingTimecode != -1)
		{
			if(rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
			}
		}
		return -1;
	}


	
	
}
