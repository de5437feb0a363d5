/*
 * Rebuilds H.263 frames from RTP packets that carry an RFC 2190 payload header. Frame boundaries
 * come from timestamp changes rather than the marker bit: a packet whose timestamp differs from
 * the open RTPPacket's timecode first sends that packet, and every frame sent after the first sets
 * syncTimecode. Payload bytes are appended only once the RTCP handler reports time sync ready for
 * the open frame's timecode; until then checkRTCPMissingWarning runs. startup registers this
 * object as the timecode provider, and getAdjTimecode converts syncTimecode through the RTCP
 * handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] scratchBuffer = null;
	private BitWriter bitWriter = null;
	private long lastSequence = -1;
	private int frameStartCount = 0;
	private int frameEndCount = 0;
	private H263Frame frame = null;
	private byte[] spareBufferA = null;
	private byte[] spareBufferB = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int spareCounter = 0;
	private boolean spareFlag = false;
	private int spareIndex = 0;
	private byte[] spareBufferC = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean spareFlagB = false;
	private long spareLong = -1;
	private RTPPacket sparePacket = null;
	private boolean firstPacket = true;

	
	/**
	 * Two-byte buffer allocated in init and inserted as a fragment ahead of the payload whenever
	 * the P bit is set.
	 */
	private byte[] header = null;
	public RTPDePacketizerRFC2190H263()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",69 - 7));
		header = new byte[2];
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(14 + 96,"")))
					return true;
			}
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtcpPacket, int off, int len)
	{
		if (debugLog)
		{
			int showBuffLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",11 - 14)+track.getTrackId()+""+len+Base64.insert("",57 * 5)+DebugUtils.formatBytesShort(rtcpPacket,off,showBuffLen)+"");
		}

		// check SSRC first
		if (!this.checkRTCPSSRC(remoteAddress, track, rtcpPacket, off, len))
		{
			return;
		}

		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpPacket, off, len);
    }
	
	/**
	 * Creates a packet only when none is open; frames built here are always marked frame type 2
	 * with codec 9.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp)
	{
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(9);
				packet.setCodec(9);
				packet.setFrameType(2);
				packet.setTimecode(timestamp);
			}
		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpPacket, int off, int len)
	{
		if (debugLog)
		{
			int showBuffLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",61 * 3)+track.getTrackId()+""+len+FileChunk.getChars(848 / 152,"")+DebugUtils.formatBytesShort(rtpPacket,off,showBuffLen)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtpPacket, off, len);

		// check SSRC first
		if (!this.checkRTPSSRC(remoteAddress, track, rtpPacket, off, len))
		{
			return;
		}
		
		int realLen = removeRTPPadding(rtpPacket, off, len);
    	
    	sequence.handleRTPPacket(track, rtpPacket, off, realLen);
    	
    	
    	long rawTimestamp = BufferUtils.byteArrayToLong(rtpPacket, off+4, 4);
    	timestamp.set(rawTimestamp);

		setVideoCodecId(track, 9);

    	long orgTimestamp = timestamp.get();
    	
    	// A new timestamp closes the open frame, e.g. timestamps 1000, 1000, 4000 send the 1000
    	// frame when the 4000 packet arrives.
    	if (packet != null)
		{
			if (packet.getTimecode() != orgTimestamp)
			{

				// The first frame sent does not set syncTimecode, so getAdjTimecode stays -1 until
				// a second frame is sent.
				if (!firstPacket)
					syncTimecode = packet.getTimecode();
				firstPacket = false;
				sendPacket(track, packet, false);
				packet = null;
			}
		}

		// From here on, packet is never null.
		if (packet == null)
			packet = getOrCreatePacket(orgTimestamp);	

		try
    	{
	    	// offset relative to the packet start, past the 12-byte RTP header and any extensions
	    	int dataOffset = 12;

	    	dataOffset = skipRTPExtensions(rtpPacket,off,realLen,dataOffset);
	    	
	    	// RFC 2190 payload header
	    	int rfcBitsOffset = 0;
	    	// In the first payload-header byte, bit 1 is I, bit 2 is P, and bit 0 becomes bit 5 of
	    	// source_format.
	    	boolean I = (rtpPacket[off+dataOffset+rfcBitsOffset] >> 1 & 1) == 1;
	    	boolean P =  (rtpPacket[off+dataOffset+rfcBitsOffset] >> 2 & 1) == 1;
	    	boolean extraEBit = (rtpPacket[off+dataOffset+rfcBitsOffset] & 1) == 1;
	    	rfcBitsOffset++;
	    	
	    	// source_format joins that bit with the top 5 bits of byte 1, e.g. bit 0 set and byte
	    	// 0x18 gives 32 + 3 = 35.
	    	int source_format = ((extraEBit?1:0) << 5) + ((rtpPacket[off+dataOffset+rfcBitsOffset] >> 3) & 31);
	    	int quant = rtpPacket[off+dataOffset+rfcBitsOffset] & 7;
	    	rfcBitsOffset++;
	    	
	    	if (I)
	    		rfcBitsOffset++;
		  
	    	if (packet != null)
	    	{
	    		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	    		if (!timeSyncReady)
	    		{
	    			checkRTCPMissingWarning();
	    		}
	    		else
	    		{
					// source_format is used as a count of further bytes to skip before the video
					// data.
					if (source_format > 0)
			    		rfcBitsOffset+=source_format;
							    	
					if (P)
					{
						PacketFragment pf = new PacketFragment(header);
						packet.addFragment(pf);
					}
					
					// A negative length means the header ran past the packet, and nothing is
					// added.
					int videoFragmentLength = realLen-(dataOffset+rfcBitsOffset);		    	
					if (videoFragmentLength >= 0)
					{
				    	PacketFragment pf = new PacketFragment(rtpPacket, off+dataOffset+rfcBitsOffset, videoFragmentLength);
						packet.addFragment(pf);
					}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Errors such as reading past a short payload are only logged; the open packet stays
    		// as it was.
    		WMSLoggerFactory.getLogger(null).error(Base64.insert("",131 / 37)+e.toString());
    	}
    }

    public void startup(RTPTrack track)
    {
    	// Same wiring as the other depacketizers: initial wait state from the track, then
    	// registration as the RTCP timecode provider.
    	waitForFirstEnd = track.isWaitForFirstEnd();

    	
    	timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);
        setupAppInstanceRTCPEventHandler(this,rtcpHandler, track);
    }

    public void shutdown(RTPTrack track)
    {
    }

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a second frame has set syncTimecode and RTCP sync is ready for it.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		    return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
	    return -1;
	}
	
}
