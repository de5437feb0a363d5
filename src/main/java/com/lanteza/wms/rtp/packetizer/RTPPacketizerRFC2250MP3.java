/*
 * Packs MP3 audio from FLV-style packets into RTP payloads, each with a 4-byte header, and
 * describes the track for SDP. handleAMFPacket sends RTCP first and drops packets that are not
 * MP3. It then splits the bytes after the tag byte into pending blocks that share one timestamp
 * and writes them out. getDescribeInfo reads the first MP3 frame header of a sample packet to find
 * the clock rate and channel count, and stores both in the timescale and channels fields as well
 * as in the returned info.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * The limit covers the 4-byte payload header plus audio data, and the RTP header is added on
	 * top.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// Static payload type 14 is used both in the SDP and when writing blocks.
		this.sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timestamp)
	{
		int sentBytes = 0;
		sentBytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timestamp);
		try
		{
			if(amfPacket.getSize()<2)
				return sentBytes;
				
			int firstByte = amfPacket.getFirstByte();
			
			int soundFormat = FLVUtils.getAudioCodec(firstByte);
			
			// only MP3 (sound format 2)
			if (soundFormat != 2)
				return sentBytes;

			byte[] srcBuffer = amfPacket.getData();
			// Size excludes the FLV tag byte, which is why the copy below reads from offset 1 plus
			// dataOffset.
			int srcBufferSize = amfPacket.getSize() - 1;

			// This local value shadows the field, so packets are timed by the track's timescale
			// and not by the one set in getDescribeInfo.
			int timescale = rtpTrack.getTimescale();
    		long ts = timestamp * timescale / 1000;
			
    		int dataOffset = 0;
    		// Each packet carries at most 1356 data bytes, so 3000 bytes go out as 1356, 1356 and
    		// 288 at offsets 0, 1356 and 2712.
    		do
    		{
    			int headerBytes = 4;
    			int packetSize = maxPacketSize - headerBytes;
    			if (packetSize > srcBufferSize-dataOffset)
    				packetSize = srcBufferSize-dataOffset;
    			
    			int packetBytes = RTPHEADERSIZE+headerBytes+packetSize;
    			
    			byte[] dstBuffer = new byte[packetBytes];
    			PendingBlock rtpPacket = new PendingBlock(dstBuffer, packetBytes, ts);
    			addPendingBlock(rtpPacket);
    			
    			// Header bytes 2 and 3 hold this fragment's byte offset within the frame, and
    			// bytes 0 and 1 stay zero.
    			BufferUtils.intToByteArray(dataOffset, dstBuffer, RTPHEADERSIZE+2, 2);
    			
    			System.arraycopy(srcBuffer, 1+dataOffset, dstBuffer, RTPHEADERSIZE+headerBytes, packetSize);
    			
    			dataOffset += packetSize;
    		}
    		while(dataOffset < srcBufferSize);
    		
			sentBytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(25*17,"")+e.toString());
			e.printStackTrace();
		}

		return sentBytes;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioConfig, int videoClockRate,
			int audioClockRate)
	{
		StringBuffer sb = new StringBuffer();

		// Both fields are reset on each call, so a missing sample packet or a header that fails to
		// sync reports 0 channels and the caller's rate.
		channels = 0;
		// The caller's clock rate wins, and the frame's sample rate is used only when that rate is
		// zero or negative.
		timescale = audioClockRate;
		
		try
		{
			if (audioPacket != null)
			{
				byte[] srcBuffer = audioPacket.getData();
				int srcBufferSize = audioPacket.getSize() - 1;
				
				byte[] mp3Header = new byte[4];
		
				// Takes the four bytes after the tag byte as the MP3 frame header, which requires
				// the packet to start with a frame.
				System.arraycopy(srcBuffer, 1, mp3Header, 0, mp3Header.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int nHeaderPos = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
				// A non-zero position is treated as a successful sync.
				if(nHeaderPos!=0)
				{
					MP3BufferedDecoder.decodeHeader(nHeaderPos, 0, mp3HeaderData);

					if(timescale<=0)
						timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					
					channels = 0;
					// Any h_mode outside 0 to 3 leaves channels at 0.
					switch(mp3HeaderData.h_mode)
					{
						case 0:	// stereo
							channels = 2;
							break;
						case 1:	// Joint stereo
							channels = 2;
							break;
						case 2:	// Dual channel
							channels = 2;
							break;
						case 3:	// Mono
							channels = 1;
							break;
					}
				}
			}
			
			sb.append(Base64.insert("",55*51) + sdpTypeId + Base64.insert("",15*35) + timescale + ""+channels + FileChunk.getChars(33*17,""));

		}
		catch (Exception e)
		{
			// On failure the SDP text may be partial or empty, yet the info is still returned with
			// the timescale and channel count found so far.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.insert("",-31 - -42) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
