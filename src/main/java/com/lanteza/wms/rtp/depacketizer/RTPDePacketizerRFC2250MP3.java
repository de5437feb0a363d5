/*
 * Reassembles MPEG audio frames from the RTP packets of one audio track and writes each finished
 * frame to the track with an RTCP-synchronized timecode. handleRTPPacket checks the SSRC, strips
 * padding and reads the RTP timestamp and payload header. A fragment offset of zero starts a
 * frame; any other offset appends a continuation fragment to currentPacket. awaitingSync,
 * frameSize, currentPacket and lastSequence carry a frame across packets, and the frame is written
 * once its collected size reaches frameSize. startup registers the RTCP timecode handler, and
 * getAdjTimecode reports the last written frame's time.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Forwards RTCP events with this object as timecode provider once startup registers it.
	 */
	private RTCPEventHandlerGeneric	timecodeEventHandler = new RTCPEventHandlerGeneric();

    private RTPSequence			sequence = new RTPSequence();
    /**
     * Raw, unconverted timecode of the last frame written; while it is -1, getAdjTimecode returns
     * -1.
     */
    private long				adjTimecode = -1L;
	private RolloverLong 		timecodeRollover = new RolloverLong(32);
    
    /**
     * Frame being assembled, or null between frames; obtainPacket creates it with the timecode of
     * the packet that starts it.
     */
    private RTPPacket			currentPacket = null;

    /**
     * Sequence number of the previous packet, compared with the current one to detect a gap inside
     * a fragmented frame.
     */
    private long 				lastSequence = -1L;

    /**
     * True until a packet with fragment offset zero arrives, and set again on a sequence gap;
     * while true, continuation fragments are dropped.
     */
    private boolean				awaitingSync = true; 
    /**
     * Expected byte size of the current frame, or -1 when unknown; a frame is only written while
     * this is set.
     */
    private int 				frameSize = -1;
    
	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(669 / 109, ""));
	}

    public boolean canHandle(RTPTrack track)
    {
    	if (track.isAudio())
    	{
    		String sampleType = track.getSampleType();
    		// Only payload type 14 with a matching lowercased sample-type prefix is accepted.
    		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 47 * 43)) && track.getRTPMapType() == 14)
    			return true;
    	}
    	return false;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buffer, int offset, int len)
    {
    	if (debugLog)
    	{
    		int debugLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(59 * 21, "") + track.getTrackId() + "" + len + FileChunk.getChars(22 + 5, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	if (!checkRTCPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	rtcpHandler.handleRTCPPacket(remoteAddress,track, buffer, offset, len);
    }
    
    /**
     * Creates the frame only when none exists, so later fragments keep the timecode of the frame's
     * first packet.
     */
    private final RTPPacket obtainPacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();
    		currentPacket.setType(8);
    		currentPacket.setCodec(2);
    		currentPacket.setFrameType(15);
        	currentPacket.setTimecode(timecode);
    	}
    	return currentPacket;
    }
    
    public void handleRTPPacket(SocketAddress remoteAddress,RTPTrack track, byte[] buffer, int offset, int len)
    {
    	if (debugLog)
    	{
    		int debugLen = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1014 / 233) + track.getTrackId() + "" + len + FileChunk.getChars(17 * 53, "") + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
    	}

    	// Receiver-report statistics are updated before the SSRC check, so they count every
    	// arriving packet.
    	receiverReportHandler.handleRTPPacket(remoteAddress,track, buffer, offset, len);
    	
    	if (!checkRTPSSRC(remoteAddress,track, buffer, offset, len))
    		return;

    	len = removeRTPPadding(buffer, offset, len);

        sequence.handleRTPPacket(track, buffer, offset, len);

    	// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which is passed to the
    	// rollover tracker; its get() supplies every timecode below.
    	long timecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	timecodeRollover.set(timecode);
    	
    	int timescale = track.getTimescale();
    	setAudioCodecId(track, 2);
    
        int hdrOff = 0, hdrLen = 0;
        
        try 
        {
            // hdrLen is the 12-byte fixed header plus any extensions. hdrOff skips two
            // payload-header bytes and then the 16-bit fragment offset read after them. With no
            // extensions the audio data starts at offset + 16, so a 216-byte packet gives a
            // 200-byte fragment.
            hdrLen = skipRTPExtensions(buffer, offset, len, 12);
            hdrOff += 2;
            int fragOffset = BufferUtils.byteArrayToInt(buffer, offset + hdrLen + hdrOff, 2);
            hdrOff += 2;
            
            RTPPacket packet = null;

            if (fragOffset > 0)
            {
            	// A continuation is appended only if the frame's start was seen and no packet was
            	// lost since; one gap drops the rest of the frame until the next offset-zero
            	// packet.
            	if (!awaitingSync)
            	{
            		if (sequence.longValue() != (lastSequence +1))
            			awaitingSync = true;
            		else
            		{
            			packet = obtainPacket(timecodeRollover.get());
            			packet.addFragment(new PacketFragment(buffer,offset + hdrLen + hdrOff,len - (hdrLen + hdrOff)));
            		}
            	}
            }
            else
            {
            	// Offset zero begins a new frame: any unfinished frame is dropped, and the first
            	// four payload bytes are checked for an MPEG audio frame header.
            	awaitingSync = false;
            	frameSize = -1;
            	currentPacket = null; // force a new packet
            	
            	byte[] syncBuf = new byte[4];
            	System.arraycopy(buffer,offset + hdrLen + hdrOff,syncBuf,0,syncBuf.length);
				MP3HeaderData frameHeader = new MP3HeaderData();
				
				int header = MP3BufferedDecoder.syncHeader((byte)0,syncBuf,frameHeader);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header,0,frameHeader);
					// The expected size is the decoder's calculated frame size plus 4. If
					// syncHeader returns 0, no packet is started and frameSize stays -1.
					frameSize = MP3BufferedDecoder.calculateFrameSize(frameHeader) + 4;
		           	packet = obtainPacket(timecodeRollover.get());
	        		packet.addFragment(new PacketFragment(buffer,offset + hdrLen + hdrOff,len - (hdrLen + hdrOff)));
				}
            }
            
            if (packet != null && frameSize != -1)
            {
                // Until RTCP time sync is ready for this timecode, each assembled frame is thrown
                // away instead of written.
                boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
                if (!timeSyncReady)
                {
                	// throw away the packet
                	currentPacket = null;
                	frameSize = -1;
            		if (!timeSyncReady)
            			checkRTCPMissingWarning();
                }
                else if (packet.getSize() >= frameSize)
                {
                	// Reached once the collected fragments reach frameSize. The RTCP-converted
                	// timecode is used for writing, adjTimecode keeps the raw value, and the state
                	// resets for the next frame.
                	adjTimecode = timecodeRollover.get();
                	long currentTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(),timescale);
					if (debugLog)
						packet.setDebugLog(true);
                	packet.write(track, currentTimecode);
            		currentPacket = null;
            		frameSize = -1;
                }
            }
            
        	// Updated for every packet that gets this far, dropped ones included, so the next
        	// packet's gap check compares against it.
        	lastSequence = sequence.longValue();
        }
        catch (Exception e)
        {
        	// Any exception while parsing is logged and this packet is skipped; lastSequence then
        	// stays unchanged.
        	WMSLoggerFactory.getLogger(null).error(Base64.insert("", 78 - 48) + e.toString());
        }

    }

    /* IRTPTimecodeProvider */ 

    public void startup(RTPTrack track) 
    {
    	// Registers this object as timecode provider and adds the handler to the RTCP handler's
    	// listeners.
    	timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);

    	this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }
    public void shutdown(RTPTrack track) 
    {
    }
    public long getAdjTimecode(RTPTrack track)
    {
    	// Converts the last written frame's timecode through RTCP time sync; returns -1 if no
    	// frame was written or sync is not ready for it.
    	if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track,adjTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(adjTimecode,track.getTimescale());
    	return -1;
    }
}
