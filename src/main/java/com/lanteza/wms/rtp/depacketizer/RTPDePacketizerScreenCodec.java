/*
 * Rebuilds screen-video frames from RTP packets. Each payload starts with a two-byte header whose
 * first byte carries start and end flags, a frame type and a codec id. Fragments build up in a
 * single pending packet from the start packet to the end packet. The whole frame is then written
 * to the track with a timecode converted through the RTCP handler. A sequence gap discards the
 * partial frame and drops packets until the next start packet. The handler calls back into
 * getAdjTimecode through rtcpListener to get the last written frame's adjusted time.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Turns RTP sequence numbers into a value whose longValue() is used for the gap check.
	 */
	private RTPSequence sequence = new RTPSequence();
	private long frameTimestamp = -1;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitingForEnd = false;
	private RTPPacket currentPacket = null;
    private long lastSequence = -1;
    /**
     * Starts true, and the first packet also sets it because lastSequence is -1, so output always
     * begins at a start packet.
     */
    private boolean resyncPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(rtpContext, depacketizerItem);
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(118 - 77, ""));

    }

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		if (sampleType != null)
    		{
    			if (sampleType.toLowerCase().startsWith(FileChunk.getChars(-8 - -53, "")))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }
	
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetData, int offset, int packetSize)
    {
    	if (debugLog)
    	{
    		int logLen = Math.min(packetSize, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(588 / 116, "") + track.getTrackId() + "" + packetSize + FileChunk.getChars(45 * 33, "") + DebugUtils.formatBytesShort(packetData, offset, logLen) + "");
    	}

    	if (!checkRTCPSSRC(socketAddress, track, packetData, offset, packetSize))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(socketAddress, track, packetData, offset, packetSize);
    }
	
    private final void clearPacket()
    {
    	currentPacket = null;
    }
    
	/**
	 * Only the first fragment of a frame sets the timecode, codec and frame type; later fragments
	 * reuse the same packet until clearPacket() is called.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecIndex, int frameType)
    {
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
	        currentPacket.setType(9);
	        // Codec id 0 maps to codec 3 and any other id maps to codec 6, the same mapping passed
	        // to setVideoCodecId.
	        currentPacket.setCodec(codecIndex == 0 ? 3 : 6);
	        currentPacket.setFrameType(frameType);
	        currentPacket.setTimecode(timecode);
		}
		return currentPacket;
    }

    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetData, int offset, int packetSize)
    {
    	if (debugLog)
    	{
    		int logLen = Math.min(packetSize, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(230 / 37, "") + track.getTrackId() + "" + packetSize + FileChunk.getChars(3 + 124, "") + DebugUtils.formatBytesShort(packetData, offset, logLen) + "");
    	}

    	receiverReportHandler.handleRTPPacket(socketAddress, track, packetData, offset, packetSize);

    	if (!checkRTPSSRC(socketAddress, track, packetData, offset, packetSize))
    		return;

    	// Padding is removed first, so the payload length below excludes it.
    	packetSize = removeRTPPadding(packetData, offset, packetSize);

    	sequence.handleRTPPacket(track, packetData, offset, packetSize);

    	long ts = BufferUtils.byteArrayToLong(packetData, offset + 4, 4);
    	timestamp.set(ts);

    	// handle the clock rate for this track
    	int specificClockRate = track.getTimescale();
    	
        try
    	{
        	int payloadOffset = skipRTPExtensions(packetData, offset, packetSize, 12);

        	// For a first byte of 0x6A: start and end are both set, frameType is (0x6A>>3)&3 = 1
        	// and codecId is (0x6A>>1)&3 = 1, giving codec 6.
        	boolean isStartPacket 	= ((packetData[offset + payloadOffset] & 0x40) == 0x40);
        	boolean isEndPacket 	= ((packetData[offset + payloadOffset] & 0x20) == 0x20);

        	int frameType = (packetData[offset+payloadOffset] >> 3) & 0x03;
        	int codecId = (packetData[offset+payloadOffset] >> 1) & 0x03; // 0 = screen video (3), otherwise screen video v2 (6)
        	// Skips the two-byte header, so the fragment holds only the screen data.
        	payloadOffset += 2;
        	
        	setVideoCodecId(track, codecId==0?3:6);

        	RTPPacket outputPacket = null;
        	
    		// if this is to resync the client, and this is the start of a complete frame, then continue
    		// otherwise just drop it

    		if (lastSequence == -1 || lastSequence + 1 != sequence.longValue())
    		{
    			// Any non-consecutive number, such as 102 after 100 or a repeat of 100, means the
    			// pending frame may be incomplete.
    			resyncPending = true;
    		}

    		if (resyncPending)
    		{
    			// A start packet ends the resync, and the partial frame is cleared so the new
    			// frame does not get stale fragments.
    			if (isStartPacket)
    			{
    				// if this is the start packet then we are resync'd; a partial frame left by the loss is dropped
    				resyncPending = false;
    				clearPacket();
    			}
    		}

    		if (resyncPending)
    		{
				// While waiting for a start packet, both this packet and any partial frame are
				// discarded.
				clearPacket();
    		}
    		else
    		{
    			// if a resync is not pending then accumulate this packet and set it for sending down stream
				RTPPacket videoPacket = getOrCreatePacket(timestamp.get(), codecId, frameType);
	        	videoPacket.addFragment(new PacketFragment(packetData, offset + payloadOffset, packetSize - payloadOffset));
				outputPacket = videoPacket;
    		}
    		
			// If the end packet was received then send the video packet on to the stream for decoding
    		if (outputPacket != null && isEndPacket)
    		{
    			// If time sync is not ready for the frame's timestamp, the whole frame is dropped
    			// instead of being written with an unusable time.
    			boolean isReady = rtcpHandler.isTimeSyncReady(track, outputPacket.getTimecode());
    			if (!isReady)
    			{
    				clearPacket();   				
    				// drop this data and signal that time sync is not ready
    	            if (!isReady)
    	                checkRTCPMissingWarning();
    			}
    			else
    			{
    				// adjust the time
                    frameTimestamp = timestamp.get();
                    // The 32-bit RTP timestamp is mapped to the output timecode using the track's
                    // timescale as the clock rate.
                    long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), specificClockRate);
                    if (debugLog)
                    	outputPacket.setDebugLog(true);
    				outputPacket.write(track, timecode);
					// done with this packet
   					clearPacket();
    	        }
			}
    		
    		// Also updated for dropped packets, so the next consecutive packet is not seen as a
    		// gap.
    		lastSequence = sequence.longValue();
		}
    	catch(Exception e)
    	{
    		// Any exception stops processing of this packet only, and lastSequence is then left
    		// unchanged.
    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", -51 - -17) + e.toString());
    	}
    }

    /**
     * Registers the listener with this object as its timecode provider, so RTCP events can query
     * getAdjTimecode.
     */
    public void startup(RTPTrack track)
	{
    	waitingForEnd = track.isWaitForFirstEnd();
       	rtcpListener.setTimecodeProvider(this);
       	rtcpHandler.addEventListener(rtcpListener);
       	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
	
	public void shutdown(RTPTrack track)
    {
    	
    }

	/**
	 * Returns -1 until a frame has been written and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
		
		return -1;
	}
}
