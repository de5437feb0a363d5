/*
 * Turns each RTP audio packet into one output packet. After the receiver report is updated and the
 * host and SSRC filter passes, padding and header extensions are stripped. The 32-bit RTP
 * timestamp is then extended through a rollover counter, and the payload is written to the track
 * at an RTCP-synchronised timecode. Packets that arrive before RTCP time sync is ready are
 * dropped, with a periodic warning. canHandle picks codec id 7 or 8 from the track's sample type,
 * and startup registers the RTCP event handlers.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered by startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
    private long lastTimecode = -1;
    
    /**
     * Extends 32-bit RTP timestamps past wraparound so that timecodes keep increasing.
     */
    private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	/**
	 * Reset to 0 after every packet, since each RTP packet is written on its own.
	 */
	private int fragmentCount = 0;
	private boolean enabled = true;
	
	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(FileChunk.getChars(11 * 51, ""));
		}
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with one of two prefixes, and
	 * remembers the matching codec id for later packets.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isAudio())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null)
			return false;

		boolean res = false;
		if (sampleType.toLowerCase().startsWith(Base64.insert("", 9 * 53)))
        {
        	codecId = 7;
    		res =  true;
        }
		else if (sampleType.toLowerCase().startsWith(Base64.insert("", -64 - -8)))
        {
			codecId = 8;
    		res =  true;
        }

		return res;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int debugDataSize = Math.min(size, 16);
			logger.debug(FileChunk.getChars(-40 - -18, "")+rtpTrack.getTrackId()+""+size+FileChunk.getChars(43 - -12, "")+DebugUtils.formatBytesShort(data, offset, debugDataSize)+"");
		}
	    
		// Packets from an unexpected host or SSRC are dropped before they can affect time sync.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, data, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, size);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			int debugDataSize = Math.min(size, 16);
			logger.debug(FileChunk.getChars(118 + 125, "")+rtpTrack.getTrackId()+""+size+FileChunk.getChars(30 + 80, "")+DebugUtils.formatBytesShort(data, offset, debugDataSize)+"");
		}
	    
		// The receiver report sees every packet, including those that the filter below rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, data, offset, size);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, data, offset, size))
			return;

		// Padding is removed before sequence tracking and payload sizing, so the trailing bytes
		// are never emitted as audio.
		size = removeRTPPadding(data, offset, size);
		rtpSequence.handleRTPPacket(rtpTrack, data, offset, size);
		
		long timestamp	 = BufferUtils.byteArrayToLong(data, offset+4, 4);

        rolloverTimestamp.set(timestamp);

        int timeScale = rtpTrack.getTimescale();
        int channelCount = rtpTrack.getChannelCount();
        if (channelCount <= 0)
        	channelCount = 1;
        
		this.setAudioCodecId(rtpTrack, codecId);
		
		try
        {
            // The payload starts after the 12-byte fixed RTP header and is moved past any
            // extension.
            int dataOffset 		= 12;
            int extraHeaderSize = 0;
            dataOffset = skipRTPExtensions(data, offset, size, dataOffset);
            
        	// Fallback for when canHandle did not set the codec id; it uses the same prefix rules.
        	if (codecId <= 0)
        	{
	            String sampleType = rtpTrack.getSampleType();
	            if (sampleType != null)
	            {
	            	if (sampleType.toLowerCase().startsWith(Base64.insert("", 1425 / 206)))
	            		codecId = 7;
	            	else if (sampleType.toLowerCase().startsWith(FileChunk.getChars(70 + 95, "")))
	            		codecId = 8;
	            }
        	}

    		if (currentPacket == null)
            {
    			currentPacket = new RTPPacket();
    			currentPacket.setType(8);
    			currentPacket.setCodec(codecId);
    			
    			// The low bits hold 2 plus (channel count minus one), and bits 2 and 3 hold a rate
    			// band from the timescale: mono at 8000 gives 2, mono at 16000 gives 2|8 = 10, and
    			// stereo at 44100 gives 3|12 = 15.
    			int frameType = 2 + (channelCount - 1);
                if (timeScale > 22050)
                    frameType = (byte)(frameType | (byte)(3<<2));
                else if (timeScale > 11025)
                	frameType = (byte)(frameType | (byte)(2<<2));
                else if (timeScale > 8000)
                	frameType = (byte)(frameType | (byte)(1<<2));
    			
                currentPacket.setFrameType(frameType); 
    			currentPacket.setTimecode(rolloverTimestamp.get());
            }

            // Everything after the headers is payload, added as the single fragment of this output
            // packet.
            int dataSize = size-(dataOffset+extraHeaderSize);
            
            currentPacket.addFragment(new PacketFragment(data, offset+dataOffset+extraHeaderSize, dataSize));
            fragmentCount++;
            
            // Until RTCP has supplied a sync point for this timecode, the packet is discarded
            // rather than buffered.
            boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
        	if (isTimeSyncReady)
        	{
                long timeSyncTc = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);
                if (debugLog)
                {
                	currentPacket.setDebugLog(true);
                }
                currentPacket.write(rtpTrack, timeSyncTc);
        	}
        	else
        	{
        		checkRTCPMissingWarning();
        	}
            // Cleared on both paths so that the next RTP packet starts a new output packet.
            currentPacket = null;
            fragmentCount = 0;
        }
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1526 / 241) + e.toString());
        }
	}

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
	 * Converts lastTimecode through RTCP sync; returns -1 while lastTimecode is -1 or sync is not
	 * ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long timecode = -1;
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		    {
		        timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		    }
		}
		
		return timecode;
	}
}
