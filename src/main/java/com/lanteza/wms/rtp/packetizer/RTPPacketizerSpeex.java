/*
 * Turns FLV audio packets carrying Speex into RTP payload blocks and describes the track for SDP.
 * handleAMFPacket first lets the shared RTCP sender emit reports. It then skips the one-byte FLV
 * audio header, cuts the rest into blocks of at most maxPacketSize payload bytes, pads each to a
 * 4-byte multiple and queues them through the base class for writing. getDescribeInfo works out
 * the timescale and channel count, keeps them in fields and returns them with the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on Speex payload bytes per RTP block, not counting padding or the RTP header.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		super();
		// Dynamic RTP payload type, used both when writing blocks and in the SDP text.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long firstPacketTimecode)
	{
		int count = 0;
		
		// RTCP output is counted even when the packet is not Speex or processing fails.
		count += rtcpSender.sendRTCP(out, this, stream, track, amfPacket, firstPacketTimecode);
				
		try
		{
			// A packet needs the header byte plus at least one payload byte; smaller ones produce
			// only RTCP output.
			if (amfPacket.getSize() >= 2)
			{
				int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				// 11: Speex
				if (audioCodecId == 11)
				{
					byte amfData[] = amfPacket.getData();

					// Byte 0 is the FLV audio tag header, so the payload is amfSize bytes starting
					// at index 1.
					int amfSize = amfPacket.getSize() - 1;
					int amfPtr = 1;
					long timecode = firstPacketTimecode;
					int timecodeScale = track.getTimescale();
					int fragOffset = 0;

					do
					{
						int fragSize = maxPacketSize;
						if (amfSize - fragOffset < fragSize)
							fragSize = amfSize - fragOffset;
						int rtpSize = fragSize;
						int fillBytes = 0;
						// Pads to a 4-byte multiple: a 3000-byte payload splits into 1438, 1438
						// and 124 bytes, padded with 2, 2 and 0 bytes.
						if (rtpSize % 4 > 0)
						{
							fillBytes = 4 - (rtpSize % 4);
						}
						int blockSize = fragSize + fillBytes + RTPHEADERSIZE;
						byte[] blockData = new byte[blockSize];

						// Every fragment of one packet gets the same RTP timestamp, converted from
						// milliseconds to the track clock: 2000 ms at a 16000 timescale gives
						// 32000.
						PendingBlock block = new PendingBlock(blockData, blockSize, (timecode * timecodeScale) / 1000);
						addPendingBlock(block);

						System.arraycopy(amfData, amfPtr + fragOffset, blockData, RTPHEADERSIZE, fragSize);
						for (int fillPtr = 0; fillPtr < fillBytes; fillPtr++)
						{
							// Padding is one 0x7F byte followed by 0xFF bytes.
							if (fillPtr == 0)
								blockData[RTPHEADERSIZE + fragSize + fillPtr] = 0x7F;
							else
								blockData[RTPHEADERSIZE + fragSize + fillPtr] = (byte)0xFF;
						}

						fragOffset += (fragSize);
					}
					while (fragOffset < amfSize);

					count += writePendingBlocks(out, track, sdpTypeId);
				}
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.insert("", 35 * 49) + e.toString());
			e.printStackTrace();
		}	
		
		return count;
	}

	/**
	 * Nothing is written here, since handleAMFPacket already calls writePendingBlocks for each
	 * packet.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioConfigPacket, int audioSendTID, int timecodeScale)
	{
		StringBuffer sb = new StringBuffer();
		// Defaults to mono; only a set low bit in the first audio byte switches to stereo.
		channels = 1;
		timescale = timecodeScale;
		try
		{
			if (audioPacket != null)
			{
				byte amfData[] = audioPacket.getData();

				int amfSize = audioPacket.getSize() - 1;

				// The 16000 fallback applies only when an audio packet is given; with no packet, a
				// non-positive timecodeScale is kept as is.
				if (timescale <= 0)
				{
					timescale = 16000;
				}

				if ((amfData[0] & 1) == 1)
				{
					channels = 2;
				}
			}
			sb.append(FileChunk.getChars(70 + 48, "") + sdpTypeId + Base64.insert("", 533 / 110) + timescale + "" + channels
					+ Base64.insert("", 19 * 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.getChars(-51 - 30, "") + e.toString());
		}
		// Built even after a failure, in which case the SDP text is empty.
		RTPDescribeInfo describe = new RTPDescribeInfo();
		describe.setSDPStr(sb.toString());
		describe.setTimescale(timescale);
		describe.setChannels(channels);
		describe.setSDPTypeId(sdpTypeId);
		return describe;
	}
}
