/*
 * Rebuilds MPEG-2 video frames from the RTP packets of one video track and writes them to the
 * track. Packets are grouped by RTP timestamp into currentPacket. When a packet with a different
 * timestamp arrives, the grouped frame is flushed: codec configuration bytes are taken from it
 * once and written to the track once, and the frame is formatted and written with an
 * RTCP-converted timecode. Then the new packet's MPEG video payload header is parsed to set the
 * frame type and find the payload, which is appended while RTCP time sync is ready. startup
 * registers the RTCP timecode handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being grouped; every fragment in it shares one RTP timecode.
     */
    private RTPPacket currentPacket = null;

    private boolean waitForFirstEnd = false;
    private long adjTimecode = -1L;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timecodeRollover = new RolloverLong(32);
    /**
     * True until the first grouped frame is flushed; that first frame is discarded without being
     * written.
     */
    private boolean firstFrame = true;
    /**
     * Configuration bytes taken from the first flushed frame that yields any; once set, never
     * replaced.
     */
    private byte[] codecConfig = null;
    /**
     * Cleared after the configuration is written to the track, so it is sent only once.
     */
    private boolean codecConfigPending = true;
    
    private String dumpFilePath = Base64.insert("", 23 * 33); 
    /**
     * When true, each written frame's fragments are also appended to the file at dumpFilePath,
     * which init deletes first.
     */
    private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 104 / 31));
		
		if (dumpEnabled)
		{
			try
			{
				File file = new File(dumpFilePath);
				if (file.exists())
					file.delete();
			}
			catch (Exception e){}
		}
	}

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isVideo())
    	{
    		String sampleType = track.getSampleType();
    		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 3 * 11)))
    			return true;
    	}
    	return false;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buffer, int offset, int len)
    {
    	if (debugLog)
    	{
    		int debugLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(15 - -5, "") + track.getTrackId() + "" + len + FileChunk.getChars(9 + 108, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	if (!checkRTCPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	rtcpHandler.handleRTCPPacket(remoteAddress,track, buffer, offset, len);
    }
    
    /**
     * Creates the frame holder only when none exists, stamped with the timecode of its first
     * packet.
     */
    private final RTPPacket obtainPacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();
    		currentPacket.setType(9);
    		currentPacket.setCodec(11);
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
    		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 9 + 112) + track.getTrackId() + "" + len + FileChunk.getChars(501 / 138, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	receiverReportHandler.handleRTPPacket(remoteAddress,track, buffer, offset, len);
    	
    	if (!checkRTPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	len = removeRTPPadding(buffer, offset, len);
        
        sequence.handleRTPPacket(track, buffer, offset, len);

    	// Bytes 4 to 7 hold the 32-bit RTP timestamp, which goes through the rollover tracker; its
    	// get() gives the timecode used for grouping.
    	long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	timecodeRollover.set(timecode);
        
    	int timescale = track.getTimescale();
    	setVideoCodecId(track, 11);
       	
       	long currentTimecode = timecodeRollover.get();
       	// A change of timecode ends the frame. With packets stamped 9000, 9000, 12600, the two
       	// 9000 packets are grouped, and the 12600 packet flushes them and starts a new frame. The
       	// latest frame therefore waits for the next timestamp.
       	if (currentPacket != null && currentPacket.getTimecode() != currentTimecode)
       	{
            if (!firstFrame)
       		{
           		// The field keeps the raw timecode for getAdjTimecode, while the local of the same
           		// name holds the RTCP-converted value used for writing.
           		this.adjTimecode = currentPacket.getTimecode();
           		long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(),timescale);
           		
           		if (codecConfig == null)
           		{
                	codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
                	if (codecConfig != null)
                	{
                		MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                		if (configInfo != null)
                			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 59 - 15) + configInfo.toString());
                	}
           		}
           		
           		// The configuration is attached to the track and written with the converted
           		// timecode before the frame that carried it.
           		if (codecConfig != null && this.codecConfigPending)
                {
	        		track.setCodecConfig(codecConfig);
	        		track.getStream().resetSentMetadataFlag();
            		RTPUtils.writeCodecConfig(track,11,adjTimecode,codecConfig);
            		codecConfigPending = false;
                }
       			
	            // The frame is written only when configuration exists and formatPacket reports it
	            // ready; otherwise it is dropped when currentPacket is cleared.
	            boolean isReady = MPEG2Utils.formatPacket(currentPacket, codecConfig);
	            if (codecConfig != null && isReady)
	            {
	            	currentPacket.write(track, adjTimecode);
	            	
	            	if (dumpEnabled)
					{
						// raw es stream can be dumped 
						try
						{
							File file = new File(dumpFilePath);
							RandomAccessFile raf = new RandomAccessFile(file, FileChunk.getChars(-57 - 61, ""));
							// Seeking to the current length makes each write append, so the dump
							// file grows by one frame at a time.
							raf.seek(raf.length());

							for(IPacketFragment fragment : currentPacket.getFragments())
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						
							raf.close();
						}
						catch (Exception e){}
					}
	            }
       		}
            firstFrame = false;
       		// Cleared whether or not the frame was written, so the new packet below starts a fresh
       		// frame.
       		currentPacket = null;
       	}
       	
       	if (currentPacket == null)
       		currentPacket = obtainPacket(currentTimecode);
        
        try 
        {
            int hdrLen = skipRTPExtensions(buffer, offset, len, 12);
            int hdrOffset = 0;

            // Bit 2 of the first payload-header byte flags an extra extension header after the
            // four fixed bytes.
            boolean bitT = ((buffer[offset + hdrLen + hdrOffset] >> 2) & 0x1) == 1;
            // skip the first two header bytes
            hdrOffset += 2;

            // Each check returns once the header reaches or passes the packet end, so a packet
            // with no payload adds nothing; the frame created above stays in place.
            if (hdrLen + hdrOffset >= len)
            	return;
            
            // The third byte holds single-bit flags, and its low three bits give the picture type
            // used for the frame type below.
            boolean bitN = ((buffer[offset + hdrLen + hdrOffset] >> 7) & 0x1) == 1;
            boolean bitS = ((buffer[offset + hdrLen + hdrOffset] >> 6) & 0x1) == 1;
            boolean bitB = ((buffer[offset + hdrLen + hdrOffset] >> 5) & 0x1) == 1;
            boolean bitE = ((buffer[offset + hdrLen + hdrOffset] >> 4) & 0x1) == 1;
            boolean bitP3 = ((buffer[offset + hdrLen + hdrOffset] >> 3) & 0x1) == 1;
            int frameType = buffer[offset + hdrLen + hdrOffset] & 0x7;
            hdrOffset += 1;

            if (hdrLen + hdrOffset >= len)
            	return;
            
            boolean bitI = ((buffer[offset + hdrLen + hdrOffset] >> 7) & 0x1) == 1;
            int forwardFCode = (buffer[offset + hdrLen + hdrOffset] >> 4) & 0x7;
            boolean bitP4 = ((buffer[offset + hdrLen + hdrOffset] >> 3) & 0x1) == 1;
            int backwardFCode = buffer[offset + hdrLen + hdrOffset] & 0x7;
            hdrOffset += 1;

            if (hdrLen + hdrOffset >= len)
            	return;

            // With the extension flag set, four more bytes follow. Bit 6 of the first is re-read
            // as bitT and bit 6 of the fourth as bitM. bitM adds another four bytes, and bitT then
            // advances by the next byte's value times four, counted from that byte; a value of 3
            // skips 12 bytes.
            if (bitT)
            {
                bitT = ((buffer[offset + hdrLen + hdrOffset + 0] >> 6) & 0x1) == 1;
                boolean bitM = ((buffer[offset + hdrLen + hdrOffset + 3] >> 6) & 0x1) == 1;
            	hdrOffset += 4;
            	
                if (hdrLen + hdrOffset >= len)
                	return;
                
                if (bitM)
                {
                	hdrOffset += 4;
                	
                    if (hdrLen + hdrOffset >= len)
                    	return;
                }

                if (bitT)
                {
                	hdrOffset += (buffer[offset + hdrLen + hdrOffset] & 0xff) << 2;
                	
	                if (hdrLen + hdrOffset >= len)
	                	return;
                }
            }
            
            if (currentPacket == null)
            	return;

            // Picture type 1 maps to frame type 1, types 3 and 4 map to 3, and anything else maps
            // to 2. The type is set on every packet, so the frame keeps its last packet's type.
            int frameType2 = 2;
            if (frameType == 1)
            	frameType2 = 1;
            else if (frameType == 3 || frameType == 4)
            	frameType2 = 3;
        	currentPacket.setFrameType(frameType2);
            
            // Before RTCP time sync is ready no payload is added, so frames grouped during that
            // time hold no data.
            boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
            if (!timeSyncReady)
            {
        		if (!timeSyncReady)
        			checkRTCPMissingWarning();
            }
            else
            {
            	// What remains after the RTP header, its extensions and the whole payload header.
            	int payloadLen = (len-(hdrLen + hdrOffset));
            	if (payloadLen > 0)
            		currentPacket.addFragment(new PacketFragment(buffer,offset + hdrLen + hdrOffset,payloadLen));
            }
        }
        catch (Exception e)
        {
        	// Any exception while parsing is logged and only this packet's payload is lost; the
        	// grouped frame is kept.
        	WMSLoggerFactory.getLogger(null).error(Base64.insert("", 32 - -6) + e.toString());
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
    	// Converts the last flushed frame's timecode through RTCP time sync; returns -1 if none
    	// was flushed or sync is not ready for it.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track,adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode,track.getTimescale());
    	return -1;
    }
}
