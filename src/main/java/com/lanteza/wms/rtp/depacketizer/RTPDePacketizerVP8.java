/*
 * Rebuilds video frames from RTP packets. Each packet's payload, minus its first descriptor byte,
 * is appended to currentPacket. The RTP marker bit closes the frame and passes it to sendPacket in
 * the base class, which writes it once RTCP time sync is ready. A forward sequence gap, or more
 * than 30 out-of-order packets in a row, drops the partial frame and switches to a waiting state.
 * In that state packets are discarded until a marker packet arrives, and assembly resumes with the
 * following packet. RTCP packets are SSRC-checked and handed to the shared handler, and the latest
 * accepted timestamp feeds getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	static public final int FLAGS_ISFIRST = 0x80;
	static public final int FLAGS_ISLAST = 0x40;
	static public final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket currentPacket = null;
	private byte[] firstConfigBytes = null;
	private byte[] secondConfigBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the latest packet accepted in sequence, or of the marker that ended a wait; -1
	 * until one exists.
	 */
	private long keyframeTimecode = -1;
	/**
	 * -1 until the first accepted packet, so the first packet never counts as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * Initialised from the track at startup and set again on sequence gaps; while it is true, no
	 * payload is kept.
	 */
	private boolean waitingForKeyframe = false;
	/**
	 * Counts packets discarded while waiting; it appears only in debug logs.
	 */
	private int frameCount = 0;
	
	private boolean pendingReset = false;
	
	private int sequenceOffset = 0;
    private byte[] scratchBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean keyframeSeen = false;
	private long lastTimecode = -1;	
	private long syncTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts out-of-order packets since the last in-order one; only an in-order packet resets it.
	 */
	private int gapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(31 * 57, ""));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 27 + 64)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-34 - 9, "") + rtpTrack.getTrackId() + "" + packetSize + FileChunk.getChars(-30 - -1, "") + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		if(!checkRTCPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);
	}
	
	/**
	 * Creates the frame only when none is open, so a frame's timecode comes from its first packet.
	 * The frame type starts at 2 and is changed only for key frames.
	 */
	private final void ensurePacket(long timecode)
	{
		if(currentPacket==null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, followed by
	 * the current time formatted with the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(600 / 114, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (rtpTrack == null ? FileChunk.getChars(58 + 75, "") : rtpTrack.getStream().getStreamName()) + FileChunk.getChars(49 * 43, "") + dateFormat.format(now) + Base64.insert("", 54 - 22);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int packetSize)
	{		
		if(debugLog)
		{
    		int length = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 62 + 121) + rtpTrack.getTrackId() + "" + packetSize + Base64.insert("", 8 + 11) + DebugUtils.formatBytesShort(buffer, offset, length) + "");
		}
		
		// Runs before the SSRC check so receiver-report statistics see every packet.
		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buffer, offset, packetSize);
		
		if(!checkRTPSSRC(remoteAddr, rtpTrack,buffer, offset, packetSize))
			return;
		
		int rLen = removeRTPPadding(buffer, offset, packetSize);
		
        sequence.handleRTPPacket(rtpTrack, buffer, offset, rLen);
        
        long tc = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
        timestamp.set(tc);
        setVideoCodecId(rtpTrack, 8);
        
		try
		{

    		int voffset = 0;
    		int packetOffset = skipRTPExtensions(buffer, offset, rLen, 12) + voffset;

    		// Bit 7 of the second header byte; the byte is signed, but masking with 1 after the
    		// shift still yields 0 or 1.
    		boolean isLastPacket = (buffer[offset+1]>>7&1)==1;	// marker marks end of frame
    		
    		if(waitingForKeyframe)
    		{
    			if(isLastPacket)
    			{
    				// The marker packet ends the wait and becomes the baseline for the next
    				// sequence check, but its own payload is discarded.
    				this.keyframeTimecode = timestamp.get();
    				this.lastSequence = sequence.longValue();
    				waitingForKeyframe = false;
    			}
    			frameCount++;
				currentPacket = null;
    			if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 45 - 39) + frameCount);
    		}
    		else
    		{
        		long sequenceNum = sequence.longValue();
    			// Any packet other than lastSequence+1 counts as a gap. For example, lastSequence
    			// 100 with incoming 103 is a forward jump, while incoming 99 is late.
    			if(lastSequence!=-1L && lastSequence+1!=sequenceNum)
    			{
    				gapCount++;
    				// On the 31st out-of-order packet without an in-order one between, even late
    				// packets force a wait.
    				boolean pastThreshold = (gapCount>30);
    				if(pastThreshold)
    				{
        				waitingForKeyframe = true;
        				frameCount = 0;
    					if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 60 - -33) + sequenceNum + Base64.insert("", -41 - 52) + lastSequence + FileChunk.getChars(-19 - 16, "") + gapCount);
    				}
    				else
    				{
    					if(sequenceNum<=lastSequence)	// late or repeated packet: drop it
    					{
    						if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(-44 - -25, "") + sequenceNum + FileChunk.getChars(59 * 35, "") + lastSequence + Base64.insert("", 39 * 45) + gapCount);
    						return;
    					}
        				// A forward jump means data was lost, so the current frame cannot be
        				// completed.
        				waitingForKeyframe = true;
        				frameCount = 0;
    					if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.insert("", 41 * 39) + sequenceNum + Base64.insert("", 99 + 108) + lastSequence + FileChunk.getChars(21 * 47, "") + gapCount);
    				}
    				if(waitingForKeyframe)
    				{
    					// Dropping the partial frame keeps data from before and after the gap out
    					// of one frame.
    					this.currentPacket = null;
    					lastSequence = sequence.longValue();
 	                    return;
    				}
    			}
    			
				// Every in-order packet updates this, not only key frames.
				keyframeTimecode = timestamp.get();		
    			lastSequence = sequence.longValue();
				gapCount = 0;
				
				// first payload byte carries the key flag, the rest is frame data
				int offset2 = packetOffset;
				if(offset2<rLen)
				{
					// The first payload byte is a descriptor; its lowest bit is read as the key
					// flag and the byte is not copied into the frame.
					int b1 = buffer[offset+offset2++];
					boolean isKey = (b1&1)==1;
					// A packet holding only the descriptor byte adds nothing and, even with the
					// marker set, does not close the frame.
					if(offset2<rLen)
					{
						ensurePacket(timestamp.get());
						// For example, rLen 100 and packetOffset 12 give offset2 13 and an 87-byte
						// fragment.
						PacketFragment fragment = new PacketFragment(buffer, offset+offset2, rLen-offset2);
						currentPacket.addFragment(fragment);
						if(isLastPacket)	// marker marks end of frame
	        			{
	        				if (currentPacket != null)
	        				{
	        					// Only the flag from the frame's final packet decides whether the
	        					// frame is marked as a key frame (type 1).
	        					if(isKey)
	        						currentPacket.setFrameType(1);
	        			        // eol is false, so the frame is written without the
	        			        // end-of-sequence flag.
	        			        sendPacket(rtpTrack, currentPacket, false);
	        				}
	        				currentPacket = null;
	        			}
					}
				}
    		}
		}
		catch (Exception e)
		{
			// Errors are logged with a stack trace and the packet is ignored; currentPacket is
			// left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(104 + 73, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Reads the track's setting, so a stream can start in the waiting state and skip packets
		// until the first marker.
		waitingForKeyframe = rtpTrack.isWaitForFirstEnd();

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
		// Converts the latest accepted timestamp once RTCP time sync is ready for it; otherwise it
		// returns -1.
		if(keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, keyframeTimecode))
			tc = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode,rtpTrack.getTimescale());
		return tc;
	}

}
