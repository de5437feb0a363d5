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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    // H.264
	
	// Indicates the type of packet payload.
	//   0x00 - Undefined Unspecified.
	//   0x01 – 0x17 Single NAL Unit packets (NALUnit). Range 1 - 23 (0x1 – 0x17) Payload consists of NALU payload with NALU header.
	//   0x18 – STAP-A (Single-Time Aggregation Packet type A)
	//   0x19 – STAP-B (Single-Time Aggregation Packet type B)
	//   0x1a – MTAP-16 (Multi-Time Aggregation Packet, 16 bit)
	//   0x1b – MTAP-24 (Multi-Time Aggregation Packet, 24 bit)
	//   0x1c – FU-A   (Fragmentation unit type A)
	//   0x1d – FU-B   (Fragmentation unit type B)
    private RTPSequence sequence = new RTPSequence();
    private RTPPacket currentPacket = null;
    private byte scratchBytes[] = null;
    private byte auxBytes[] = null;
    private Object lock = new Object();
    private long frameTimestamp = -1;
    private long lastSequence = -1;
	private boolean resyncPending = false;
	private int droppedCount = 0;
	private boolean pendingFlag = false;
	private int pendingLength = 0;
    private byte[] fragmentHeader = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false; 
	private long prevTimecode = -1;
	private long startTimecode = -1;
    private RTPPacket heldPacket = null;
    private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	private boolean h264StartCodePrefix = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
   		super.init(rtpContext, depacketizerItem);
   		h264StartCodePrefix = properties.getPropertyBoolean(Base64.insert("", 11 + 9), h264StartCodePrefix);
        if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(31 * 37, ""));
    }
 
    public boolean canHandle(RTPTrack track)
    {
    	return track.isVideo();
    }
    
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetData, int offset, int packetSize)
    {
    	if (debugLog)
    	{
    		int logLen = Math.min(packetSize, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -4 - 45) + track.getTrackId() + "" + packetSize + Base64.insert("", 133 / 44) + DebugUtils.formatBytesShort(packetData, offset, logLen) + "");
     	}

    	if (!checkRTCPSSRC(socketAddress, track, packetData, offset, packetSize))
    		return;

    	rtcpHandler.handleRTCPPacket(socketAddress, track, packetData, offset, packetSize);
    }
 
    @Override
    protected boolean isCodecConfig(RTPTrack track)
    {
    	// remember once the track reports codec config
    	if (!codecConfigSeen)
    	{
    		codecConfigSeen = track.isCodecConfig();
    	}
    	return codecConfigSeen;
    }
    
    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }
 
	private final void flushFragmentHeader()
    {
    	if (fragmentHeader != null)
	    {
    		// update the length
	    	fragmentHeader[0] = (byte)((pendingLength >> 24) & 0xff);
		    fragmentHeader[1] = (byte)((pendingLength >> 16) & 0xff);
	    	fragmentHeader[2] = (byte)((pendingLength >> 8) & 0xff);
		    fragmentHeader[3] = (byte)((pendingLength >> 0) & 0xff);
	    }
    	
		fragmentHeader = null;
		pendingLength = 0;
    }
    
	private final void startPacket(long timecode)
    {
		if (currentPacket == null)
		{
	        int frameType = 1;

			currentPacket = new RTPPacket();
	        currentPacket.setType(9);
	        currentPacket.setCodec(7);
	        currentPacket.setFrameType(frameType);
	        // always keep the initial packet's timecode
	        currentPacket.setTimecode(timecode);
		}
    }
    
    public static String logTimeContext(RTPTrack track)
    {
        String message = "";
        Date theDate = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.insert("", 23 + 37), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		message += ((track==null)?FileChunk.getChars(891 / 242, ""):track.getStream().getStreamName())+FileChunk.getChars(88 - 59, "")+formatter.format(theDate) + FileChunk.getChars(-29 - -42, "");
        return message;
    }
    
    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetData, int offset, int packetSize)
    {
    	if (debugLog)
    	{
    		int logLen = Math.min(packetSize, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 15 * 23) + track.getTrackId() + "" + packetSize + Base64.insert("", 59 + 37) + DebugUtils.formatBytesShort(packetData, offset, logLen) + "");
    	}

    	receiverReportHandler.handleRTPPacket(socketAddress, track, packetData, offset, packetSize);

    	if (!checkRTPSSRC(socketAddress, track, packetData, offset, packetSize))
    		return;

    	packetSize = removeRTPPadding(packetData, offset, packetSize);

    	sequence.handleRTPPacket(track, packetData, offset, packetSize);
    	long packetTimestamp = BufferUtils.byteArrayToLong(packetData, offset + 4, 4);
    	timestamp.set(packetTimestamp);

    	setVideoCodecId(track, 7);
    	
		try
		{
			boolean isMarker = (packetData[offset + 1] >> 7 & 0x01) == 1;
			boolean isNewFrame = false;
			
			// a late packet of an earlier frame doesn't end the frame being assembled
			boolean isLate = lastSequence != -1 && sequence.longValue() <= lastSequence;
			if (timestamp.get() != startTimecode && !isLate)
			{
				if (currentPacket != null)
				{
					flushFragmentHeader();
					// we have a new timestamp which means we are on a new frame.
					// send the last packet
					sendPacket(track, currentPacket, false);
				}
	       		currentPacket = null;
				if (startTimecode >= 0)
					isNewFrame = true;
				startTimecode = timestamp.get();
        	}
        	
    		int payloadOffset = skipRTPExtensions(packetData, offset, packetSize, 12);
    		
    		// if this is to resync the client, and this is the start of a complete frame, then continue
    		// otherwise just drop it
    		if (resyncPending)
    		{
    			if (!isNewFrame)
    			{
    				// we have not started a new frame so skip this packet
    				droppedCount++;

    				// drop the current packet on the floor
    				currentPacket = null;
    				
    				if (debugLog)
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 12 + 112) + droppedCount);
    				
    				return;
    			}
    			else
    			{
    				// we have just gotten the first packet of a frame
    				// so start the new sequence from this packet
    				frameTimestamp = timestamp.get();
					lastSequence = sequence.longValue()-1;

					// now we are ready to go - stop skipping packets
    				resyncPending = false;
    			}
    		}

        	// check for missed or out of order packets
    		long currSequence = sequence.longValue();
    		if (lastSequence != -1 && lastSequence + 1 != currSequence)
    		{
    			boolean forceResync = false;
    			
    			outOfOrderCount++;
    			
    			if (outOfOrderCount > 30)
    			{
    				// lots of dropped packets so resynch now
	    			forceResync = true;
	    			resyncPending = true;
					droppedCount = 0;

	    			if (debugLog) 
		    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(63 * 27, "") + currSequence + FileChunk.getChars(57 * 21, "") + lastSequence + Base64.insert("", 37 * 41) + outOfOrderCount);
    			}
    			else
    			{
    				if (currSequence <= lastSequence)
    				{
	        			if (debugLog) 
		    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(-3 + 83, "") + currSequence + Base64.insert("", 81 + 2) + lastSequence + FileChunk.getChars(94 + 69, "") + outOfOrderCount);
	        			// this is ok, we can just skip this <= than last packet
	        			return;
    				}

	    			forceResync = true;
	    			resyncPending = true;
					droppedCount = 0;

	    			if (debugLog) 
		    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(82 - 72, "") + currSequence + FileChunk.getChars(1331 / 222, "") + lastSequence + Base64.insert("", 446 / 110) + outOfOrderCount);
    			}
    			
    			if (resyncPending)
    			{
        			currentPacket = null;
        			// set the lastSequence to the last received packet so we don't keep resyncing back-to-back
        			lastSequence = sequence.longValue();
        			return;
    			}
    		}
    		
    		// ok we are now in sync
    		frameTimestamp = timestamp.get();
    		lastSequence = sequence.longValue();
    		outOfOrderCount = 0;
    		
    		if (payloadOffset < packetSize)
    		{
            	if (h264StartCodePrefix)
            	{
            		startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(packetData, offset + payloadOffset, packetSize - payloadOffset);
					currentPacket.addFragment(fragment);
            	}
            	else
            	{
            		int nalu = (packetData[offset + payloadOffset + 0] & 0x1F);
            		
            		// skip over pseudo-header of Interleaved Packing (nalType == 30)
            		if (nalu == 30)
            		{
            			payloadOffset += 12;
                		nalu = (packetData[offset + payloadOffset + 0] & 0x1F);
            		}
            		
                	if (nalu >= 0 && nalu <= 23)
                	{
    			        int fragmentLen = packetSize - payloadOffset;

    			        if (debugLog)
                    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(625 / 205, "")+timestamp.get()+FileChunk.getChars(271 / 42, "")+fragmentLen);

    			        if (fragmentLen > 0)
                    	{
    						// create a new packet for H264
    						startPacket(timestamp.get());

    						// since this current nalu is not a fragmentation unit type flush any pending fragmentation header
    						flushFragmentHeader();
    						
    						byte[] fragmentLenArray = new byte[4];
    						
    						fragmentLenArray[0] = (byte)((fragmentLen >> 24) & 0xff);
    						fragmentLenArray[1] = (byte)((fragmentLen >> 16) & 0xff);
    						fragmentLenArray[2] = (byte)((fragmentLen >> 8) & 0xff);
    						fragmentLenArray[3] = (byte)((fragmentLen >> 0) & 0xff);

    						PacketFragment fragment = new PacketFragment(fragmentLenArray, 0, fragmentLenArray.length);
    						currentPacket.addFragment(fragment);
    						fragment = new PacketFragment(packetData, offset + payloadOffset, packetSize - payloadOffset);
    						currentPacket.addFragment(fragment);
                    	}
                	}
                	// STAP-A
                	else if (nalu == 24)
                	{
                		if (debugLog)
                    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(17 * 11, "")+timestamp.get());
                		
                		int stapaLen = packetSize - payloadOffset - 1;
                    	int stapaOffset = offset + payloadOffset + 1;
                    	int loc = 0;
                    	while(true) 
                    	{
                    		if (stapaLen - loc < 2)
                        		break;

                    		int fragmentLen = BufferUtils.byteArrayToInt(packetData, stapaOffset + loc, 2);

                    		if (fragmentLen == 0)
                    			break;

                    		loc += 2;
                        	
                        	if (fragmentLen > 0 && fragmentLen <= (stapaLen - loc))
                        	{
            					// get the next NALU type; types outside 1-23 and type 14 are skipped
            					int finalNALUType = packetData[stapaOffset + loc] & 0x1F;

            					if (debugLog)
                               		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(861 / 189, "")+timestamp.get()+Base64.insert("", 41 - 9)+fragmentLen);

            					if (finalNALUType < 1 || finalNALUType > 23 || finalNALUType == 14)
                				{
                					// skipping NALU type:finalNALUType
                				}
                				else
                				{
            						// create a new packet for H264
            						startPacket(timestamp.get());
            						// since this current nalu is not a fragmentation unit type flush any pending fragmentation header
            						flushFragmentHeader();
            						
            						byte[] fragmentLenArray = new byte[4];
            						
            						fragmentLenArray[0] = (byte)((fragmentLen >> 24) & 0xff);
            						fragmentLenArray[1] = (byte)((fragmentLen >> 16) & 0xff);
            						fragmentLenArray[2] = (byte)((fragmentLen >> 8) & 0xff);
            						fragmentLenArray[3] = (byte)((fragmentLen >> 0) & 0xff);

            						PacketFragment fragment = new PacketFragment(fragmentLenArray, 0, fragmentLenArray.length);
            						currentPacket.addFragment(fragment);
            						fragment = new PacketFragment(packetData, stapaOffset + loc, fragmentLen);
            						currentPacket.addFragment(fragment);
                				}
                        	}
                    		
                        	loc += fragmentLen;
                    		
                    		if (loc >= stapaLen)
                    			break;
                    	}
            			
                	}
                	// FU-A
                	else if (nalu == 28)
                	{
        	    		if (payloadOffset+1 < packetSize)
                    	{
        	    			
                        	// start bit
        	    			boolean isBitStart = (packetData[offset + payloadOffset + 1] >> 7 & 0x01) == 1;
        	    			
        	    			if (debugLog)
        	    				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 49 - 31)+timestamp.get()+FileChunk.getChars(12 + 74, "")+isBitStart);

        	    			// create a new packet for H264
        					startPacket(timestamp.get());

        			    	if (isBitStart)
        					{
        						// flush any pending fragmentation headers
        						flushFragmentHeader();
        					
        			    		int tempNalu = (packetData[offset + payloadOffset + 0] & 0xff);
        			    		tempNalu = tempNalu & 0xE0;
        			    		int reconstructedNalType = tempNalu | (packetData[offset + payloadOffset + 1] & 0xff & 0x1F);

        						fragmentHeader = new byte[5];
        	
        						// we start with a fragment header and then append the new payload onto it
        						// one NAL unit may be fragmented into multiple RTP packets but payload of a single RTP packet must not contain multiple NAL units
        						
        						// start the next packet with a fragment header and then append to it with subsequent packets in the stream
        						// we do this because we don't know the total size of the payload until we receive the last packet in the fragment stream
        						pendingLength = packetSize - payloadOffset -2 + 1; // we add one for the reconstructed NAL header byte
                    	
        						fragmentHeader[4] = (byte)(reconstructedNalType & 0xff);
        						PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
            					currentPacket.addFragment(fragment);
        					}
        			    	else
        			    	{
    	                    	pendingLength += packetSize - payloadOffset -2;
        			    	}
        			    	
        			    	PacketFragment fragment = new PacketFragment(packetData, offset + payloadOffset + 2, packetSize - payloadOffset -2);
        			    	currentPacket.addFragment(fragment);
                    	}
                	}
                	
                	// STAP-B NAL_STAPB
                	else if (nalu == 25)
                	{
                		if (logThrottle.doLog())
                			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(-66 - 42, ""));
                	}
                	// MTAP-16 NAL_MTAP16
                	else if (nalu == 26)
                	{
                		if (logThrottle.doLog())
                			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 108 - 62));
                	}
                	// MTAP-24 NAL_MTAP24
                	else if (nalu == 27)
                	{
                		if (logThrottle.doLog())
                			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(-22 - 25, ""));
                	}
                	// FU-B  NAL_FUB
                	else if (nalu == 29)
                	{
                		if (logThrottle.doLog())
                			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(807 / 131, ""));
                	}
            	}
    		}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 746 / 193) + e.toString());
			e.printStackTrace();
		}

    }
    
	public void startup(RTPTrack track)
    {
       	resyncPending = track.isWaitForFirstEnd();
       	rtcpListener.setTimecodeProvider(this);
       	rtcpHandler.addEventListener(rtcpListener);
       	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
	
	public void shutdown(RTPTrack track)
    {
    	
    }

	public long getAdjTimecode(RTPTrack track)
	{
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
		return -1;
	}
	
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isMarker)
	{
		if (h264StartCodePrefix)
			packet.h264StartCodesToLengths();

		RTPPacket prevPacket = null;

		if (heldPacket != null)
		{
			// compare the new packet with the held packet for re-ordering
			prevPacket = heldPacket;
			long timecodePrevPacket = prevPacket.getTimecode();
			long timecodeNewPacket = packet.getTimecode();
			
			if (timecodeNewPacket < timecodePrevPacket)
			{
				//
				// need to estimate the held packet's time and its time offset
				//
				long newTCTimecode = timecodeNewPacket;
				long newOffsetTimecode = timecodePrevPacket;
		
				if (prevTimecode != -1)
				{
					// the last packet sent to the stream has this timecode
					newTCTimecode = (prevTimecode + timecodeNewPacket) / 2;
				}
					
		        int rtpClockRate = track.getTimescale();
		
		        // we need to get this ready to be able to adjust the timestamp
		        long newTCWC = rtcpHandler.convertTimeSyncTimecode(newTCTimecode, rtpClockRate);
				long newOffsetWC = rtcpHandler.convertTimeSyncTimecode(newOffsetTimecode, rtpClockRate);
				long newOffset = newOffsetWC - newTCWC;
																
				prevPacket.setTimecode(newTCTimecode);
				prevPacket.setTimeoffset(newOffset);
			}
		}

		heldPacket = packet;
		
		if (prevPacket != null)
		{
			prevTimecode = prevPacket.getTimecode();
			super.sendPacket(track, prevPacket, isMarker);
		}
	}
	

}
