/*
 * Turns Sorenson Spark video frames carried in FLV-style packets into H.263 RTP payloads.
 * handleAMFPacket first lets the RTCP sender emit its reports. It then rewrites the Spark picture
 * header as an H.263 header, copies the remaining bits after it, and splits the result into
 * pending blocks that writePendingBlocks sends within the same call. getDescribeInfo builds the
 * SDP text and clock rate for the track, and flushPackets has nothing to return because no frame
 * is held between calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		// Dynamic payload type 96 goes into the SDP line and is also passed to writePendingBlocks
		// as the payload type.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timestamp)
	{
		int sentBytes = 0;
		sentBytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timestamp);

		try
		{

			if (amfPacket.getSize() < 2)
				return sentBytes;

			int firstByte = amfPacket.getFirstByte();
			amfPacket.getSecondByte();

			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			int frameType = FLVUtils.getFrameType(firstByte);
			
			// only Sorenson H.263 (codec 2), skipping frame type 3
			if (videoCodecId != 2 || frameType == 3)
				return sentBytes;

			byte[] srcBuffer = amfPacket.getData();

			// The payload size leaves out the FLV tag byte, but the reader gets size plus one
			// because it starts at that tag byte.
			int srcBufferSize = amfPacket.getSize() - 1;
			
			// The output buffer leaves 20 bytes of headroom over the payload for the rewritten
			// header.
			byte[] outBuffer = new byte[srcBufferSize + 20];
			
	
			BitReader bitReader = new BitReader(srcBuffer, srcBufferSize + 1);
			BitWriter bitWriter = new BitWriter(outBuffer);
				
	       	// Skip the FLV tag byte so that decoding starts at the Spark picture header.
	       	bitReader.skip(8);
            H263Utils.encodeH263Header(bitWriter, H263Utils.decodeSorensonSparkHeader(bitReader));
            
        	// Bits are copied in chunks of at most 32, so any bit misalignment left by the header
        	// rewrite carries through; the last chunk takes whatever fewer bits remain.
        	while(true)
        	{
        		int writeBits = 32;
        		
        		if(writeBits > bitReader.remaining())
        			writeBits = bitReader.remaining();
        		
        		if(writeBits <= 0)
        			break;
        		
        		bitWriter.putInt(writeBits, bitReader.getInt(writeBits));
        	}

    		int timescale = rtpTrack.getTimescale();
    		// Converts milliseconds to track clock units; for example, 1000 ms at 90000 Hz gives
    		// 90000.
    		long ts = timestamp * timescale / 1000;
    			
			// Rounds the written bit count up to whole bytes, so 8193 bits gives 1025 bytes.
			int dataSize = (bitWriter.count()/8)+(((bitWriter.count()%8)>0)?1:0);
    		int dataOffset = 0;
    		// With maxPacketSize 1438 and a 2-byte header, each packet carries up to 1436 bytes,
    		// so 3000 bytes split into 1436, 1436 and 128.
    		do
    		{
    			int headerBytes = 2;
    			int packetSize = maxPacketSize - headerBytes;
    			if (packetSize > dataSize-dataOffset)
    				packetSize = dataSize-dataOffset;
    			
    			int packetBytes = RTPHEADERSIZE+headerBytes+packetSize;
    			
    			byte[] dstBuffer = new byte[packetBytes];
    			PendingBlock rtpPacket = new PendingBlock(dstBuffer, packetBytes, ts);
    			addPendingBlock(rtpPacket);

    			// Only the first fragment of a frame gets 4 in the first payload header byte, and
    			// the second header byte stays zero.
    			dstBuffer[RTPHEADERSIZE+0] = (byte)((dataOffset==0)?4:0);

    			System.out.println(FileChunk.getChars(57*49,"")+dataOffset+""+packetSize+""+dataSize+""+outBuffer.length);
    			System.arraycopy(outBuffer, dataOffset, dstBuffer, RTPHEADERSIZE+headerBytes, packetSize);
    			
    			dataOffset += packetSize;
    		}
    		while(dataOffset < dataSize);
    		
    		// Every block queued for this frame shares the timestamp ts.
    		sentBytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			// The error is logged and swallowed, and the RTCP byte count is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(63*45,"")+e.toString());
			e.printStackTrace();
		}

		return sentBytes;
	}
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoConfigPacket, int videoClockRate,
			int clockRate)
	{
		StringBuffer sb = new StringBuffer();

		// A non-positive rate falls back to 90000.
		if (clockRate <= 0)
			clockRate = 90000;

		try
		{
			sb.append(FileChunk.getChars(13*29,"") + sdpTypeId + Base64.insert("",(-125+626)/124) + clockRate + FileChunk.getChars(123-74,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.insert("",57*29) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(clockRate);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
