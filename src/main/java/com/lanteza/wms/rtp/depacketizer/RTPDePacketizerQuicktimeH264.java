/*
 * Rebuilds video frames from RTP packets whose payload begins with a 4-byte header of flags,
 * followed by an optional sample-description block, an optional extra block and then video bytes.
 * handleRTPPacket gathers sample-description fragments from consecutive sequence numbers into
 * pendingConfig. When the end bit arrives, it passes them to parsePayloadDescription, which walks
 * nested records and stores the codec configuration through setCodecConfig. Video bytes are
 * appended as fragments to one RTPPacket until the RTP marker bit, and the packet is then sent
 * with sendPacket. Sequence gaps flush or drop the partial frame and can return the depacketizer
 * to waitForFirstEnd. syncTimecode is updated for each accepted packet and backs getAdjTimecode,
 * which startup registers as the timecode provider for RTCP events.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	/**
	 * Sample-description bytes collected across packets until a fragment with the end bit arrives;
	 * null when no collection is in progress.
	 */
	private byte[] pendingConfig = null;
	/**
	 * Sequence number of the last config fragment stored; -1 means no run is open, so a
	 * continuation fragment is only appended when it directly follows this value.
	 */
	private long lastConfigSequence = -1;
	
	private Object lock = new Object();
	/**
	 * RTP timestamp and extended sequence number of the last accepted packet; the sequence detects
	 * gaps, and the timestamp is what getAdjTimecode converts.
	 */
	private long syncTimecode = -1;
	private long syncSequence = -1;
	/**
	 * While true, packets are discarded until one with the marker bit gives a frame boundary to
	 * sync on.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latch: once true it stays true, so later packets skip config collection.
	 */
	private boolean codecConfigReceived = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(15 * 31,""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.getChars(923 / 148,"")))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(2 - 13,"")+track.getTrackId()+""+len+Base64.insert("",21 + 102)+DebugUtils.formatBytesShort(rtcpPacket,off,showBuffLen)+"");
		}

		// check SSRC first
		if (!this.checkRTCPSSRC(remoteAddress, track, rtcpPacket, off, len))
		{
			return;
		}
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, rtcpPacket, off, len);
    }

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Queries the track only until it first reports a config, after which the cached flag
		// answers.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	public void setCodecConfig(RTPTrack track, byte[] codecConfig, int off, int len)
	{
		synchronized(lock)
		{
			// The config is copied out of the caller's buffer, so the stored value does not share
			// the array pendingConfig or the RTP packet use.
			byte[] newCodecConfig = new byte[len];
			System.arraycopy(codecConfig, off, newCodecConfig, 0, len);
			track.setCodecConfig(newCodecConfig);
			codecConfigReceived = true;
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date curDate = new Date();
		FastDateFormat df = FastDateFormat.getInstance(FileChunk.getChars(59 - 12,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		String dateStr = df.format(curDate);
		
		String streamSrc = track == null ? FileChunk.getChars(252 / 51,"") : track.getStream().getStreamName();
		return streamSrc+FileChunk.getChars(265 / 67,"")+dateStr+Base64.insert("",37 - 14);
	}
	
	/**
	 * Parses a collected description: the buffer must start with an expected 4-byte tag, then
	 * records from offset 8 each carry a 2-byte length and a 2-byte id, and one id holds nested
	 * atoms whose body becomes the codec config.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] buff)
	{
		String payloadDescription = "";
		
		if (buff.length >= 4)
			payloadDescription = BufferUtils.byteArrayToString(buff, 0, 4);
		
		if (!payloadDescription.equals(FileChunk.getChars(55 + 50,"")))
		{
			return;
		}
		
		
		// Skips the 4-byte tag and the 4 bytes after it.
		int offset = 8;
		
		while (offset < buff.length)
		{
			int payloadDescriptionLength = BufferUtils.byteArrayToInt(buff, offset, 2);
			String id = BufferUtils.byteArrayToString(buff, offset+2, 2);
			
			try
			{
				if (id.equals(FileChunk.getChars(-53 - -15,"")))
				{
					int ldtcOffset = offset+4;
					int ldtcSize =  BufferUtils.byteArrayToInt(buff, ldtcOffset, 4);
					int ldtcEnd = ldtcOffset+ldtcSize;
					ldtcOffset+=4;
					
					String type = BufferUtils.byteArrayToString(buff, ldtcOffset,4);
					ldtcOffset+=4;
					
					if (type.equals(Base64.insert("",40 + 24)))
					{
						int slDscrOffset = ldtcOffset;
						
						// skip the fixed-size description fields
						{
							// Fixed fields total 24 + 2 + 2 + 4 + 4 + 4 + 2 = 42 bytes, then a
							// 1-byte length and that many string bytes, then 30 more; with
							// tag_length 10 that is 42 + 1 + 10 + 30 = 83 bytes.
							int skipSize = 8+4+4+4+4;
							skipSize+=2;
							skipSize+=2;
							skipSize+=4;
							skipSize+=4;
							skipSize+=4;
							skipSize+=2;
							
							int tag_length = BufferUtils.byteArrayToInt(buff, slDscrOffset+skipSize, 1);
							skipSize+=1;
							String recordSize = BufferUtils.byteArrayToString(buff, slDscrOffset+skipSize, tag_length);
							skipSize+=tag_length;
							
							skipSize+=30;
							
							slDscrOffset += skipSize;
						}
						
						
						int ssdOffset = slDscrOffset;
						while(true)
						{
							int size = BufferUtils.byteArrayToInt(buff, ssdOffset, 4);
							// Stops on a size below the 8-byte atom header (which would never
							// advance) or one running past the buffer.
							if (size < 8 || size > buff.length - ssdOffset)
								break;
							
							String ssdType = BufferUtils.byteArrayToString(buff, ssdOffset+4, 4);
							if (ssdType.equals(FileChunk.getChars(37 * 13,"")))
							{
								// The config is the atom body without its 4-byte size and 4-byte
								// type.
								setCodecConfig(track,buff,ssdOffset+8, size-8);
							}
							
							ssdOffset+=size;
							// ldtcEnd bounds the scan to the enclosing record.
							if (ssdOffset >= ldtcEnd)
								break;
						}
					}
				}
			}
			catch(Exception e)
			{
				// A malformed record is only logged; offset still advances below, so later records
				// are still tried.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(1 + 33,"")+e.toString());
				e.printStackTrace();
			}

			
			// Each record occupies its length plus the 4-byte length/id header, e.g. length 60 at
			// offset 8 puts the next at 72; the loop ends when no room for another header remains.
			offset+=payloadDescriptionLength+4;
			if (offset+4 >= buff.length)
				break;
		}
		
		
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpPacket, int off, int len)
	{
		if (debugLog)
		{
			int showBuffLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(23 * 19,"")+track.getTrackId()+""+len+Base64.insert("",27 * 33)+DebugUtils.formatBytesShort(rtpPacket,off,showBuffLen)+"");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtpPacket, off, len);

		// check SSRC first
		if (!this.checkRTPSSRC(remoteAddress, track, rtpPacket, off, len))
		{
			return;
		}
		
		// realLen excludes padding, and every bound below uses it instead of len.
		int realLen = removeRTPPadding(rtpPacket, off, len);
    	
    	sequence.handleRTPPacket(track, rtpPacket, off, realLen);
    	
    	// Bytes 4–7 of the RTP header are the 32-bit timestamp; RolloverLong extends it across
    	// wraparound.
    	long rawTimecode = BufferUtils.byteArrayToLong(rtpPacket, off+4, 4);
    	timestamp.set(rawTimecode);

		setVideoCodecId(track, 7);

			try
			{
	    	// The RTP marker bit (high bit of header byte 1) flags the last packet of a frame.
	    	boolean lastFragment = (((rtpPacket[off+1] >> 7) & 1) == 1);
	    	
	    	// offset relative to the packet start, past the 12-byte RTP header and any extensions
	    	int dataOffset = 12;

	    	dataOffset = skipRTPExtensions(rtpPacket, off, realLen, dataOffset);

	    	int NALtype = (rtpPacket[off+dataOffset+0] >> 2) & 3;
	    	
	    	// Bit 1 of the first payload byte marks a key frame, bit 0 says a sample-description
	    	// block follows the 4-byte header, and the high bit of byte 1 says an extra block
	    	// follows.
	    	boolean fFbits = (rtpPacket[off+dataOffset+0] >> 1 & 1) == 1;
	    	boolean eBbits = (rtpPacket[off+dataOffset+0] & 1) == 1;
	    	
	    	boolean nRbit = (rtpPacket[off+dataOffset+1] >> 7 & 1) == 1;

	    	boolean tbit = (rtpPacket[off+dataOffset+2] >> 7 & 1) == 1;
	    	
	    	int payloadDataOffset = 0;
	    	
	    	if (eBbits)
	    	{
	    		int nuuoffset = off+dataOffset+4+0;
	    		boolean nbit = (rtpPacket[nuuoffset+0] >> 7 & 1) == 1;
	    		boolean npbit = (rtpPacket[nuuoffset+0] >> 6 & 1) == 1;
	    		boolean startbit = (rtpPacket[nuuoffset+0] >> 5 & 1) == 1;
	    		boolean endbit = (rtpPacket[nuuoffset+0] >> 4 & 1) == 1;
	    		// The block length in bytes 2–3 includes its own 4-byte header and is rounded up
	    		// to a multiple of 4: 37 becomes 37 + 3 = 40, while 40 stays 40 because a
	    		// remainder of 0 gives 4, which is reset to 0.
	    		int hostByteLengthOfCODECConfigurationData = ((rtpPacket[nuuoffset+2] << 8) + ((rtpPacket[nuuoffset+3] & 0xFF)));
	    		int numBytesToClearAtEndOfCODECDataRecord = 4-(hostByteLengthOfCODECConfigurationData % 4);
	    		if (numBytesToClearAtEndOfCODECDataRecord == 4)
	    			numBytesToClearAtEndOfCODECDataRecord = 0;
	    		
	    		hostByteLengthOfCODECConfigurationData+=numBytesToClearAtEndOfCODECDataRecord;

	    		// A block shorter than its header or running past the packet discards any partial
	    		// config and the whole packet.
	    		if (hostByteLengthOfCODECConfigurationData < 4 || hostByteLengthOfCODECConfigurationData > (off + realLen) - nuuoffset)
	    		{
	    			pendingConfig = null;
	    			lastConfigSequence = -1;
	    			return;
	    		}

	    		// Config fragments are only collected until a config is known, but the block is
	    		// still skipped below either way.
	    		if (!isCodecConfig(track))
	    		{
		    		if (startbit)
		    		{
		    			pendingConfig = new byte[hostByteLengthOfCODECConfigurationData-4];
		    			System.arraycopy(rtpPacket, nuuoffset+4, pendingConfig,0,pendingConfig.length);
		    			lastConfigSequence = sequence.longValue();
		    		}
		    		else
		    		{
		    			// A continuation fragment is appended only when it directly follows the
		    			// previous one; otherwise it is not added.
		    			if (pendingConfig != null && lastConfigSequence != -1 && sequence.longValue() == lastConfigSequence+1)
		    			{
		    				byte[] newPendingConfig = new byte[pendingConfig.length+hostByteLengthOfCODECConfigurationData-4];
		    				System.arraycopy(pendingConfig,0, newPendingConfig,0, pendingConfig.length);
		    				System.arraycopy(rtpPacket, nuuoffset+4, newPendingConfig, pendingConfig.length,hostByteLengthOfCODECConfigurationData-4);		    				
		    				pendingConfig = newPendingConfig;
			    			lastConfigSequence = sequence.longValue();
		    			}
		    		}
		    		
		    		// end
		    		if (endbit)
		    		{
		    			// The end bit triggers parsing of whatever was collected, then clears the
		    			// collection state.
		    			if (pendingConfig != null)
		    			{
		    				parsePayloadDescription(track, pendingConfig);
		    				pendingConfig = null;
		    			}
		    			lastConfigSequence = -1;
		    		}
	    		}

	    		// Moves the video start past the whole padded block.
	    		payloadDataOffset+=hostByteLengthOfCODECConfigurationData;
	    	}

	    	
	    	if (nRbit)
	    	{
	    		int nuoffset = off+dataOffset+4+payloadDataOffset;
	    		
	    		// The extra block uses the same length rounding and is skipped without being read.
	    		int ssize = ((rtpPacket[nuoffset+2] << 8) + ((rtpPacket[nuoffset+3] & 0xFF)));
	    		int numBytesToClearAtEndOfCODECDataRecord = 4-(ssize % 4);
	    		if (numBytesToClearAtEndOfCODECDataRecord == 4)
	    			numBytesToClearAtEndOfCODECDataRecord = 0;
	    		
	    		payloadDataOffset+=ssize+numBytesToClearAtEndOfCODECDataRecord;
	    	}

	    	// While waiting, each packet is dropped; the first marker packet records the sync
	    	// point so the next packet is expected at syncSequence + 1.
	    	if (waitForFirstEnd)
	    	{
	    		if (lastFragment)
	    		{
	    	    	syncTimecode = timestamp.get();
	    	    	syncSequence = sequence.longValue();
	    	    	waitForFirstEnd = false;
	    		}
	    		
	    		frameCount++;
	    		packet = null;
	    		if (debugLog)
	    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",63 * 21)+frameCount);
	    	}
	    	else
	    	{

	    		long curSeq = sequence.longValue();
	    		
	    		if (syncSequence != -1)
	    		{
	    			// Gap handling, e.g. with syncSequence 100: curSeq 102 (one lost packet)
	    			// flushes the partial frame and resyncs only when no frame is open or its
	    			// timestamp has not changed; curSeq 105 flushes and always resyncs; curSeq 100
	    			// or lower is a late or duplicate packet and is dropped.
	    			if (syncSequence+1 != curSeq)
		    		{
		    			boolean flush = false;
		    			
		    			if (curSeq > syncSequence)
		    			{
		    				if (syncSequence+2 == curSeq)
		    				{
		    			    	flush = true;
		    					if (debugLog)
		    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",47 * 21)+(curSeq)+Base64.insert("",955 / 176)+(syncSequence));
		    					if (syncTimecode == -1 || packet == null || syncTimecode == timestamp.get())
		    					{
			    	    			waitForFirstEnd = true;
			    	    			frameCount = 0;
		    					}
		    				}
		    				else
		    				{
		    					flush = true;
		    	    			waitForFirstEnd = true;
		    	    			frameCount = 0;
		    					if (debugLog)
		    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.getChars(484 / 131,"")+(curSeq)+Base64.insert("",27 * 19)+(syncSequence));
		    				}
		    			}
		    			else
		    			{
		    				if (debugLog)
		    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",572 / 88)+curSeq+Base64.insert("",28 - 45)+syncSequence);
		    				return;
		    			}

		    			if (flush)
		    			{
		    				if (packet != null)
		    				{
		    					if (debugLog)
		    						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("",75 - 9));
		    					// The second argument is true only on this gap path, marking the
		    					// frame as cut short.
		    					sendPacket(track,packet,true);
		    				}
		    				packet = null;
	    				}
		    			// After a resync this packet is dropped too, and the sync fields stay as
		    			// they were until the next marker packet sets them.
		    			if (waitForFirstEnd)
		    			{
		    	        	packet = null;
		    				return;
		    			}
		    		}
	    		}
	    		
	    		syncTimecode = timestamp.get();
	    		syncSequence = sequence.longValue();
	    		
	    		
	        	if (debugLog)
	        		WMSLoggerFactory.getLogger(null).debug(Base64.insert("",99 + 121)+(realLen-(dataOffset+4+payloadDataOffset))+FileChunk.getChars(35 - -56,"")+timestamp+FileChunk.getChars(45 + 93,"")+lastFragment+FileChunk.getChars(830 / 208,"")+sequence.longValue());
	    		
	        	// Video bytes start after the 4-byte header and any blocks; a packet holding only
	        	// blocks adds no fragment.
	        	if (dataOffset+4+payloadDataOffset < realLen)
	        	{
	        		if (packet == null)
	        		{
	        			// Frame type and timecode come from the first packet of the frame that
	        			// carries video bytes.
	        			int fType = fFbits?1:2; // 1 = key frame, 2 = inter frame
	        			packet = new RTPPacket();
	        			packet.setType(9);
	        			packet.setCodec(7);
	        			packet.setFrameType(fType);
	        			packet.setTimecode(timestamp.get());
	        		}
		        	
		        	PacketFragment pf = new PacketFragment(rtpPacket, off+dataOffset+4+payloadDataOffset, realLen-(dataOffset+4+payloadDataOffset));
		        	packet.addFragment(pf);
	        	}
	        	
	        	// The marker bit completes the frame: it is sent and the next data packet starts a
	        	// new one.
	        	if (lastFragment && packet != null)
	        	{
	        		sendPacket(track,packet, false);
	        		packet = null;
	        	}
	    	}
    	
			}
			catch(Exception e)
			{
				// A short or malformed payload lands here and is logged; fields already changed
				// for this packet keep their new values.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("",13 * 5)+e.toString());
				e.printStackTrace();
			}
    }

    public void startup(RTPTrack track)
    {
    	// The initial wait state comes from the track, and this object is registered as the
    	// timecode provider on the RTCP handler.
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
		// Returns -1 until a sync timecode exists and the RTCP handler can map it to the track's
		// timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		    return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
	    return -1;
	}
	
}
