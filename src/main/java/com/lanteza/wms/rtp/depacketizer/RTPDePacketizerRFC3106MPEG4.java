/*
 * Groups the RTP packets of one video track into frames by RTP timestamp and writes each completed
 * frame to the track. When a packet with a new timestamp arrives, the previous frame is flushed.
 * Codec configuration is taken once, from the track's config bytes or else from the frame, and
 * written to the track once. The frame is then formatted and written with an RTCP-converted
 * timecode. The whole payload after the RTP header and its extensions is appended to the new frame
 * while RTCP time sync is ready, and startup registers the RTCP timecode handler that
 * getAdjTimecode relies on.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being grouped; all its fragments share one RTP timecode, which obtainPacket takes from
     * the first packet.
     */
    private RTPPacket currentPacket = null;

    private boolean waitForFirstEnd = false;
    private long adjTimecode = -1L;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timecodeRollover = new RolloverLong(32);
    /**
     * The first frame flushed is discarded instead of written; this flag is cleared after it.
     */
    private boolean firstFrame = true;
    /**
     * Set once, from the track's configuration bytes or failing that from the first flushed frame
     * that carries any; never replaced.
     */
    private byte[] codecConfig = null;
    /**
     * Cleared once the configuration has been written to the track, so it is sent a single time.
     */
    private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(421 / 68, ""));
	}

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		// Only video tracks whose lowercased sample type starts with a fixed prefix are
    		// accepted.
    		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(29 - 8, "")))
    			return true;
    	}
    	return false;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buffer, int offset, int len)
    {
    	if (debugLog)
    	{
    		int debugLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(45 - 21, "") + track.getTrackId() + "" + len + Base64.insert("", 38 + 51) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	if (!checkRTCPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	rtcpHandler.handleRTCPPacket(remoteAddress,track, buffer, offset, len);
    }
    
    private final RTPPacket obtainPacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();
    		currentPacket.setType(9);
    		currentPacket.setCodec(10);
    		currentPacket.setFrameType(2);
        	currentPacket.setTimecode(timecode);
    	}
    	return currentPacket;
    }

    public void handleRTPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buffer, int offset, int len)
    {
    	if (debugLog)
    	{
    		int debugLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -36 - 51) + track.getTrackId() + "" + len + FileChunk.getChars(422 / 110, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	receiverReportHandler.handleRTPPacket(remoteAddress,track, buffer, offset, len);
    	
    	if (!checkRTPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	len = removeRTPPadding(buffer, offset, len);
        
        sequence.handleRTPPacket(track, buffer, offset, len);

    	long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	// Bytes 4 to 7 hold the 32-bit RTP timestamp; the rollover tracker's get() gives the long
    	// timecode used for grouping.
    	timecodeRollover.set(timecode);
        
    	int timescale = track.getTimescale();
    	setVideoCodecId(track, 10);
       	
       	long currentTimecode = timecodeRollover.get();
       	// A timecode change ends the frame. With packets stamped 3000, 3000, 6000, the first two
       	// are grouped and the 6000 packet flushes them, so the latest frame waits for a later
       	// timestamp.
       	if (currentPacket != null && currentPacket.getTimecode() != currentTimecode)
       	{
            if (!firstFrame)
       		{
           		// The field keeps the raw timecode for getAdjTimecode; the shadowing local holds
           		// the RTCP-converted value used for writing.
           		this.adjTimecode = currentPacket.getTimecode();
           		long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(),timescale);
           		
           		if (codecConfig == null)
           		{
           			if (codecConfig == null)
           				codecConfig = track.getConfigBytes();
                	if (codecConfig == null)
                		codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
                	if (codecConfig != null )
                	{
                		MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                		if (configInfo != null)
                			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(41 * 57, "") + configInfo.toString());
                	}
            	}
           		
           		if (codecConfig != null && this.codecConfigPending)
                {
	        		track.setCodecConfig(codecConfig);
	        		track.getStream().resetSentMetadataFlag();
            		// The configuration is written with the frame's converted timecode, before the
            		// frame itself.
            		RTPUtils.writeCodecConfig(track,10,adjTimecode,codecConfig);
            		codecConfigPending = false;
                }
       			
	            // Without configuration, or without a ready result from formatPacket, the frame is
	            // dropped when currentPacket is cleared below.
	            boolean isReady = MPEG4Utils.formatPacket(currentPacket, codecConfig);
	            if (codecConfig != null && isReady)
	            	currentPacket.write(track, adjTimecode);
       		}
            firstFrame = false;
       		currentPacket = null;
       	}
        
       	if (currentPacket == null)
       		currentPacket = obtainPacket(currentTimecode);

       	try 
        {
            // No payload header is parsed, so data starts right after the 12-byte fixed RTP header
            // and any extensions. A 1012-byte packet without extensions adds a 1000-byte fragment.
            int hdrLen = skipRTPExtensions(buffer, offset, len, 12);
            int hdrOffset = 0;
                                
            if (currentPacket == null)
            	return;
            
            boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            // Until RTCP time sync is ready, payloads are not added and the missing-RTCP warning
            // check runs.
            if (!timeSyncReady)
            {
        		if (!timeSyncReady)
        			checkRTCPMissingWarning();
            }
            else
            {
            	int payloadLen = (len-(hdrLen + hdrOffset));
            	if (payloadLen > 0)
            		currentPacket.addFragment(new PacketFragment(buffer,offset + hdrLen + hdrOffset,payloadLen));
            }
        }
        catch (Exception e)
        {
        	// Exceptions are logged and only this packet's payload is lost; the frame keeps
        	// grouping.
        	WMSLoggerFactory.getLogger(null).error(Base64.insert("", 58 + 39) + e.toString());
        }
    }

    /* IRTPTimecodeProvider */
 
    public void startup(RTPTrack track) 
    {
    	waitForFirstEnd = track.isWaitForFirstEnd();
    	
    	timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);
    	
    	this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
    public void shutdown(RTPTrack track) 
    {
    }
    public long getAdjTimecode(RTPTrack track)
    {
    	// Returns the last flushed frame's RTCP-converted timecode, or -1 before any flush or
    	// while sync is not ready for it.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track,adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode,track.getTimescale());
    	return -1;
    }
}
