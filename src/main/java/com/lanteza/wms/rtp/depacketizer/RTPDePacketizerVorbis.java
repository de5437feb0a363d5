/*
 * Reassembles RTP audio payloads into whole packets: after the header, extensions and padding are
 * stripped and one leading payload byte is skipped, each RTP packet's payload becomes a fragment
 * of a pending RTPPacket, which is sent once a packet with the marker bit arrives. Sequence
 * numbers are checked on every packet; late packets are dropped, and a forward gap discards the
 * partial packet and waits for the next marker before assembling again. Callers are expected to
 * run init and startup before feeding packets, because startup sets the initial wait state and
 * registers the RTCP timecode handler that getAdjTimecode depends on.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Updated with every accepted-SSRC packet; its longValue is what gap detection compares
	 * against lastSequenceNumber.
	 */
	private RTPSequence sequence = new RTPSequence();
 	private RTPPacket pendingPacket = null;
 	
 	private byte[] identHeader = null;
 	private byte[] setupHeader = null;

	private Object lock = new Object();

	/**
	 * Only set from the rollover tracker when a packet is accepted, so getAdjTimecode reports -1
	 * until the first accepted packet.
	 */
	private long lastTimestamp = -1;

	private long lastSequenceNumber = -1;

	private boolean waitingForStart = false;

	/**
	 * Counts packets discarded while waiting for a marker, reset to 0 whenever a gap starts a new
	 * wait.
	 */
	private int frameCount = 0;

	private boolean configured = false;
	
	private int lastFlags = 0x00;


	private byte[] codecConfig = null;
	
   	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);
	
	private boolean discardFlag = false;

	private long firstTimestamp = -1;
    private long lastAdjTimecode = -1;
	
	private RTPPacket outputPacket = null;
	
	/**
	 * Counts consecutive out-of-order packets; any in-sequence packet resets it, and more than 30
	 * forces a resync wait even for late packets.
	 */
	private int outOfOrderCount = 0;
	
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
 		super.init(rtpContext, dePacketizerItem);
        if (debugLog)
        		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -52 - 3));
    }

    public boolean canHandle(RTPTrack track)
    {
	    if (!track.isAudio())
	    	return false;
	    
        String sampleType = track.getSampleType();
        // Only audio tracks whose lowercased sample type starts with a fixed prefix are accepted;
        // a null sample type is rejected.
        if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(17 * 63, "")))
          return true;
        return false;
    }
    
	@Override
	public void handleRTCPPacket(SocketAddress srcAddr, final RTPTrack track, final byte[] buf, final int uiOffset, final int uiLength) 
	{
        if (debugLog)
        {
        	int uiLen = Math.min(uiLength, 16);
        		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(9 - -57, "") + track.getTrackId() + "" + uiLength + FileChunk.getChars(56 + 69, "") + DebugUtils.formatBytesShort(buf, uiOffset, uiLen) + "");
        }

         // Check the SSRC
        if (!checkRTCPSSRC(srcAddr, track, buf, uiOffset, uiLength))
        	return;

		rtcpHandler.handleRTCPPacket(srcAddr, track, buf, uiOffset, uiLength);
	}

	/**
	 * Later fragments never change the timecode, so an assembled packet carries the timestamp of
	 * its first fragment.
	 */
	private final void ensureCurrentPacket(long timecode)
	{
		if (this.pendingPacket == null)
		{
			this.pendingPacket = new RTPPacket();
			this.pendingPacket.setType(8);
			this.pendingPacket.setCodec(9);
			this.pendingPacket.setTimecode(timecode);
		}
	}    
	   /**
	    * Builds a log prefix from the stream name (or fixed text when track is null) plus the
	    * current time in the default time zone and locale.
	    */
	   public static String logTimeContext(RTPTrack track)
	    {	    	
	    	String out = "";
	    	
	    	Date now = new Date();
            FastDateFormat dateFormat= FastDateFormat.getInstance(
            FileChunk.getChars(881 / 170, ""),
            SystemUtils.defaultTimeZone,
            SystemUtils.defaultLocale);

	    	out += track == null ? FileChunk.getChars(-2 - 43, "") : track.getStream().getStreamName();
	    	out += FileChunk.getChars(19 - 17, "") + dateFormat.format(now) + FileChunk.getChars(630 / 171, "");
	    	
	    	return out;
	    }
	   
	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buf, int uiOffset, int uiLength) 
	{
         if (debugLog)
         {
        	 	int uiLen = Math.min(uiLength, 16);
         		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 567 / 84) + track.getTrackId() + "" + uiLength + FileChunk.getChars(2 - 54, "") + DebugUtils.formatBytesShort(buf, uiOffset, uiLen) + "");
         }
         
         
        // The receiver report handler sees every packet, before the SSRC check and padding
        // removal.
        receiverReportHandler.handleRTPPacket(srcAddr, track, buf, uiOffset, uiLength);
         
         // Check the SSRC
         if (!checkRTPSSRC(srcAddr, track, buf, uiOffset, uiLength))
         	return;
         
     	// The returned length excludes trailing RTP padding, so all later bounds checks use the
     	// unpadded payload length.
     	uiLength = this.removeRTPPadding(buf, uiOffset, uiLength);
     	
		sequence.handleRTPPacket(track, buf, uiOffset, uiLength);
		
    	// The RTP timestamp occupies header bytes 4 to 7.
    	long rtpTimestamp = BufferUtils.byteArrayToLong(buf, uiOffset+4, 4);
     	timestampRollover.set(rtpTimestamp);
		
		this.setVideoCodecId(track, 8);
		
		try
		{
			int pos = 0;
			
	    	// pos starts past the 12-byte fixed RTP header and any extensions, relative to
	    	// uiOffset.
	    	pos = skipRTPExtensions(buf, uiOffset, uiLength, 12);
	    	// The marker bit is the top bit of header byte 1 and closes the current packet.
	    	boolean isMarker1 = ((buf[uiOffset+1] >> 7) & 0x1) == 1;
			
			// While waiting, payload is never assembled; even the marker packet that ends the wait
			// is dropped, so assembly restarts with the packet after it.
			if (waitingForStart)
			{
				if (isMarker1)
				{
					this.lastTimestamp = this.timestampRollover.get();
					this.lastSequenceNumber = this.sequence.longValue();
					waitingForStart = false;
				}		
				
				this.frameCount++;
				this.pendingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 42 + 41) + this.frameCount);
			}
			else
			{
				// On a sequence gap, wait for the next packet with the marker bit set
				long currentSequenceNumber = this.sequence.longValue();				
	            // Example: last 100 and current 99 counts one and drops the packet without
	            // updating lastSequenceNumber; last 100 and current 103 discards the partial
	            // packet, records 103 and waits for a marker.
	            if (lastSequenceNumber != -1 && (lastSequenceNumber + 1) != currentSequenceNumber)
	            {	
	    			this.outOfOrderCount++;
	    			if (this.outOfOrderCount > 30)
	    			{
	    				waitingForStart = true;
		    			this.frameCount = 0;              
		                if (debugLog)
		                	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 25 * 57) + currentSequenceNumber + FileChunk.getChars(3 * 21, "") + lastSequenceNumber + Base64.insert("", 326 / 102) + outOfOrderCount);
	    			}            		
	            	else if (currentSequenceNumber <= lastSequenceNumber)
	            	{
	            		// Late packet that arrived out of order: drop it
		                if (debugLog)
		                	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(11 + 111, "") + currentSequenceNumber + Base64.insert("", 19 * 61) + lastSequenceNumber + FileChunk.getChars(19 - 20, "") + outOfOrderCount);
		                return;
	            	}
	            	else
	            	{    		
	    				waitingForStart = true;
		    			this.frameCount = 0;
		                if (debugLog)
		                	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(13 * 53, "") + currentSequenceNumber + Base64.insert("", 25 * 15) + lastSequenceNumber + FileChunk.getChars(17 + 80, "") + outOfOrderCount);
	            	}
            		
	    			if (waitingForStart)
	    			{
	                    this.pendingPacket = null;
						this.lastSequenceNumber = this.sequence.longValue();
	    				return;
	    			}
	            }
	            
				// We got it now
				this.lastTimestamp = this.timestampRollover.get();
	            this.lastSequenceNumber = this.sequence.longValue();
	            outOfOrderCount = 0;

		    	// The first payload byte is consumed without being copied into the fragment; a
		    	// payload of only that byte adds nothing.
		    	if(pos < uiLength)
		    	{	
		    		byte b = buf[uiOffset + pos];
		    		pos++;
		    		
		    		if (pos < uiLength)
		    			{
			    		this.ensureCurrentPacket(this.timestampRollover.get());
						this.pendingPacket.addFragment(new PacketFragment(buf, uiOffset+pos, uiLength - pos));
						// Sending on the marker and then clearing pendingPacket makes the next
						// fragment start a fresh packet with its own timecode.
						if (isMarker1)
						{
							if (this.pendingPacket != null)
								this.sendPacket(track, this.pendingPacket, false);
							this.pendingPacket = null;
						}				
		    			}
		    		
		    	}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and the packet dropped; sequence state already updated above
			// stays updated.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(31 + 37, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Whether the depacketizer starts out waiting for a marker comes from the track setting.
		this.waitingForStart = track.isWaitForFirstEnd();
		this.timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(this.timecodeEventHandler);		
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	 /**
	  * Returns -1 until a timestamp has been accepted and the RTCP handler reports time sync ready
	  * for it; otherwise converts that timestamp at the track's timescale.
	  */
	 public long getAdjTimecode(final RTPTrack track)
	    {
	    	if (this.lastTimestamp != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimestamp))
	    	{
				 return this.rtcpHandler.convertTimeSyncTimecode(this.lastTimestamp, track.getTimescale());
	    	}
	    	
	    	return -1;
	    }

}
