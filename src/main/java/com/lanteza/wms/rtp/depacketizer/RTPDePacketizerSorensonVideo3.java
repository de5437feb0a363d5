/*
 * Parses incoming RTP and RTCP packets for a video track whose sample type passes the prefix test
 * in canHandle. For each RTP packet it updates receiver-report statistics, then checks the sender
 * SSRC, strips padding, advances the sequence tracker and stores the 32-bit RTP timestamp. After
 * that it reads the first flag bits of the payload. RTCP packets pass the same SSRC check and then
 * go to the shared RTCP handler, which also decides when getAdjTimecode can convert a timecode.
 * startup registers the RTCP event handler with this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence tracker, fed once for each RTP packet that passes the SSRC check, using
	 * the length without padding.
	 */
	private RTPSequence sequence = new RTPSequence();
    /**
     * -1 means no timecode is known; getAdjTimecode returns -1 while it stays at -1.
     */
    private long timecode = -1;
	
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the RTP timestamp read from bytes 4 to 7 of the header of the latest accepted packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(7 + 98, ""));
    }
	
	/**
	 * Returns true only for video tracks whose lower-cased sample type starts with the expected
	 * prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 21 * 55)))
				return true;
		}
		return false;
	}
	
	
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(9 * 49, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(987 / 192, "") + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		// Packets from an unexpected SSRC stop here and never reach the RTCP handler.
		if(!checkRTCPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);
	}


	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{		
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(318 / 98, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(67 + 33, "") + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		
		// Runs before the SSRC check, so receiver-report statistics count every packet, including
		// ones that are rejected next.
		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);

		if(!checkRTPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
		// rLen is the packet length without trailing RTP padding; all later reads stay between
		// offset and offset+rLen.
		int rLen = removeRTPPadding(buffer, offset, packetSize);
		
        sequence.handleRTPPacket(rtpTrack, buffer, offset, rLen);
        long tc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        
        timestamp.set(tc);
		int timebase = rtpTrack.getTimescale();
		
		// Codec id 2 is set on the track on every packet, not only the first.
		setVideoCodecId(rtpTrack, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(rLen,128)));
			System.out.println(Base64.insert("", 61 * 17) + timestamp.get() + FileChunk.getChars(7 + 57, "") + rLen + Base64.insert("", 124 + 45) + sequence.longValue());
			
    		int voffset = 0;
    		// The fixed RTP header is 12 bytes; the result is the payload start relative to
    		// offset. With no CSRCs and no extension it is 12.
    		int packetOffset = skipRTPExtensions(buffer, offset, rLen, 12) + voffset;
    		
        	// The reader is bounded at offset+rLen and starts at the buffer's first byte, which is
        	// why the skip below adds offset.
        	BitReader br = new BitReader(buffer, offset+rLen);

            // Shifting left by 3 turns bytes into bits: offset 0 and packetOffset 12 skip 96 bits,
            // landing on the first payload byte.
            br.skip((offset + packetOffset) << 3);
            br.skip(1); // C
            boolean i = br.getInt(1) == 1; // I
            boolean p = br.getInt(1) == 1; // P
            boolean b = br.getInt(1) == 1; // B
        }
		catch (Exception e)
		{
			// Any parse error is logged and that packet is ignored; the state already updated
			// above stays updated.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 41 * 15) + e.toString());
		}
		
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Taken from the track's configuration at startup.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        
        // Links the RTCP handler to the application instance, with this object as the timecode
        // provider.
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long tc = -1;
		// Converts only when a timecode exists and RTCP time sync is ready for it, using the
		// track's timescale; otherwise it returns -1.
		if(timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			tc = rtcpHandler.convertTimeSyncTimecode(timecode,rtpTrack.getTimescale());
		return tc;
	}
	
}
