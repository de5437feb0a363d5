/*
 * Turns a raw SHOUTcast-style byte stream into audio frames and metadata callbacks. addData first
 * gathers the text response header up to a four-byte line-break terminator, parses it into a
 * shared map, and picks MP3 or AAC plus a metadata interval (blockSize). After that, the incoming
 * bytes alternate between blockSize audio bytes and a length-prefixed metadata block. Audio bytes
 * pile up in audioBuffer, where processMp3 or processAac find frame boundaries, pass complete
 * frames to the IShoutCastFrameReceiver, and move leftover bytes to the front. All parsing state
 * is changed under one lock; reset restores the start state, and decode failures schedule a
 * ForceReset on the receiver's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder 
{
	/**
	 * Upper bound on the MP3 frame size processMp3 accepts; a larger computed size is treated as a
	 * bad header and triggers a resync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int SYNCBLOCKSIZE = 10240;		// amount of data buffered before the first sync attempt
    public static final int SOUNDFORMAT_MP3 = 1;
    public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * True while incoming bytes are audio. It is set once the header terminator is found or a
	 * metadata block is filled, and cleared when blockOffset reaches blockSize, so the next bytes
	 * are read as metadata.
	 */
	private boolean blockComplete = false;
	/**
	 * Header bytes carried between addData calls while the terminator has not yet arrived.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBytes = null;
	/**
	 * Holds bufferedBytes valid bytes, with readPos marking the next unread one; both process
	 * methods compact it at the end, so readPos is 0 between calls.
	 */
	private byte[] audioBuffer = null; 
	private long bufferedBytes = 0;
	private long readPos = 0;
	/**
	 * Scratch header object that syncHeader and decodeHeader fill in for each MP3 frame; reset
	 * replaces it.
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;

	private ShoutCastReceiver receiver = null;
	
	/**
	 * Sliding four-byte window that processMp3 tests for an MP3 frame header.
	 */
	private byte[] syncBytes = new byte[4];
    
    /**
     * Guards every field that addData and reset change, so a reset cannot land halfway through
     * parsing a chunk.
     */
    private Object lock = new Object();
    
    /**
     * Time of the last warning that was allowed through; -1 means none has been sent yet.
     */
    private long lastWarningTime = -1;
    
    /**
     * True until the stream start has been located in the first SYNCBLOCKSIZE bytes; set back to
     * true after a bad frame header, so the next call resyncs.
     */
    private boolean firstChunk = true;
    /**
     * parseHeaders clears and refills this same map and returns it, so handleHeader and processMp3
     * read the latest header's values through it.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    
    /**
     * Metadata interval from the header; 0 means there is no metadata and every byte after the
     * header is audio. blockOffset counts the audio bytes seen in the current interval.
     */
    private int blockSize = 0;
    private int blockOffset = 0;
    private boolean readingHeader = true;
    private int format = SOUNDFORMAT_MP3;
    
    /**
     * Makes onCodecConfigAAC fire only for the first AAC frame after construction or reset.
     */
    private boolean firstFrame = true;
	
    /**
     * Count of bad frame headers in a row; a good frame sets it back to 0.
     */
    private int errorCount = 0;
    
    /**
     * -1 means the metadata length byte has not been read yet.
     */
    private int metaDataLength = -1;
    private byte metaDataBuffer[] = null;
    private int metaDataFilled = 0;
    
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Rate limiter for log output. It returns true on the first call, and after that only when
	 * more than 5000 ms have passed since the last true result, e.g. last true at 10000, a call at
	 * 14000 gets false and one at 15001 gets true and stores 15001.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean sendWarningReport = false;
		if (lastWarningTime == -1)
		{
			sendWarningReport = true;
			lastWarningTime = currentTime;
		}
		else
		{
			long delay = currentTime-lastWarningTime;
			if (delay > 5000)
			{
				sendWarningReport = true;
				lastWarningTime = currentTime;
			}
		}
		return sendWarningReport;
	}
	
	
	/**
	 * Puts the decoder back in its start state, so the next bytes are read as a fresh header.
	 */
	public void reset()
	{
        synchronized(lock)
        {
        	blockComplete = false;
        	headerBytes = null;
        	pendingHeader = null;
        	audioBuffer = null;
        	bufferedBytes = 0;
        	readPos = 0;
        	format = SOUNDFORMAT_MP3;
        	readingHeader = true;
        	firstChunk = true;
        	blockSize = 0;
        	blockOffset = 0;
        	errorCount = 0;
        	resetMetaData();
        	
        	firstFrame = true;	
        	mp3Header = new MP3HeaderData();
        }
	}

	
	/**
	 * Consumes one chunk in passes. Each pass first feeds bytes to the header or metadata reader
	 * if not in the audio section, then sends the rest to the current format's processor, capped
	 * at what remains of the interval. Example: blockSize 8192, blockOffset 8000 and 500 bytes
	 * left give 192 audio bytes; the block then ends, and the next pass reads metadata from the
	 * remaining 308.
	 */
	public void addData(byte[] buf, int offset, int length)
	{
		boolean didError = false;
        synchronized(lock)
        {
        	try
        	{
    	    	int bufferOffset = 0;
    	    	while(true)
    	    	{
    	    		if (!blockComplete)
    	    		{
    	    			if (readingHeader)
    	    			{
    	    				// readHeader returns only the bytes of this chunk it consumed; when
    	    				// the header is still incomplete that is the whole remainder, which
    	    				// ends the loop.
    	    				bufferOffset += readHeader(buf,offset+bufferOffset,length-bufferOffset);
    	    		    	if (blockComplete)
    	    		    	{
    	    					// blockComplete stays true after the header, so the bytes that
    	    					// follow are treated as audio; resetHeader restarts blockOffset at
    	    					// 0.
    	    					handleHeader(headerBytes);
    	    					readingHeader = false;
    	    					resetHeader();
    	    		    	}
    	    			}
    	    			else
    	    			{
    	    				bufferOffset += readMetaData(buf, offset+bufferOffset, length-bufferOffset);
    	    				if (blockComplete)
    	    				{
    	    					// parseMetaData reads metaDataBuffer, so it must run before
    	    					// resetMetaData clears it.
    	    					parseMetaData(headerBytes);
    	    					resetMetaData();
    	    				}
    	    			}
    	    		}
    	    		
    		    	if (bufferOffset < length)
    		    	{
    		    		// With a positive interval, audio is counted against blockSize; otherwise
    		    		// all remaining bytes go to the processor in one call.
    		    		if (blockSize > 0)
    		    		{
        		    		int processSize = length-bufferOffset;
        		    		if (processSize >= blockSize-blockOffset)
        		    			processSize = blockSize-blockOffset;
        		    		
        		    		if (processSize > 0)
        		    		{
	        		    		switch(format)
	        		    		{
	        		    			case SOUNDFORMAT_MP3:
	        		    				if (!processMp3(buf, offset+bufferOffset, processSize))
	        		    					didError = true;
	        		    				break;
	        		    			case SOUNDFORMAT_AAC:
	        		    				if (!processAac(buf, offset+bufferOffset, processSize))
	        		    					didError = true;
	        		    				break;
	        		    		}		    		    			
	        		    		
	        		    		bufferOffset += processSize;
	        		    		blockOffset += processSize;
        		    		}
    		    		
        		    		// The interval is used up, so the next pass reads the metadata length
        		    		// byte.
        		    		if (blockOffset == blockSize)
		    		    	{
		    		    		blockComplete = false;
		    		    		blockOffset = 0;
		    		    	}
    		    		}
    		    		else
    		    		{
    		    			switch(format)
        		    		{
        		    			case SOUNDFORMAT_MP3:
        		    				if (!processMp3(buf, offset+bufferOffset, length-bufferOffset))
        		    					didError = true;
        		    				break;
        		    			case SOUNDFORMAT_AAC:
        		    				if (!processAac(buf, offset+bufferOffset, length-bufferOffset))
        		    					didError = true;
        		    				break;
        		    		}
        		    		bufferOffset += (length-bufferOffset);
    		    		}
    		    	}
    	    		
    	    		if (bufferOffset == length)
    	    			break;	    	    		
    	    	}
        	}
        	catch (Exception e)
        	{
        		// Exceptions here are logged and swallowed without setting didError, so they do
        		// not schedule a reset.
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(-58 - 7,"")+e.toString());
        		e.printStackTrace();
        	}
        }
        
        // Runs outside the lock; the reset is handed to the handler pool, so receiver.forceReset
        // runs on another thread rather than inside this call.
        if (didError)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(-30 - 41,"")+receiver.getStream().getName()+FileChunk.getChars(9 + 99,""));
			
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetMetaData()
	{
		metaDataLength = -1;
		metaDataBuffer = null;
		metaDataFilled = 0;
	}
	
	/**
	 * The first byte gives the length in 16-byte units, e.g. 0x03 means 48 bytes and 0xff means
	 * 4080. A block can span several calls; the result counts the bytes used from this range,
	 * including the length byte. A length of 0 completes at once and is then skipped by
	 * parseMetaData.
	 */
	private final int readMetaData(byte[] src, int offset, int length)
	{
		int usedBytes = 0;

		// read metadata length (one byte, in units of 16 bytes)
		if (metaDataLength == -1)
		{
			metaDataLength = src[offset]&0xff;
			metaDataLength=(metaDataLength<<4);
			metaDataBuffer = new byte[metaDataLength];
			metaDataFilled = 0;
			usedBytes++;
			offset++;
			length--;
		}
		
		// read metadata bytes
		int copyLength = length;
		int neededBytes = (metaDataLength-metaDataFilled);
		if (copyLength > neededBytes)
			copyLength = neededBytes;
		
		if (copyLength > 0)
		{
			System.arraycopy(src, offset, metaDataBuffer, metaDataFilled, copyLength);
			metaDataFilled += (copyLength);
			usedBytes += copyLength;
		}
		
		if (metaDataFilled == metaDataLength)
			blockComplete = true;
		
		return usedBytes;
	}
	
	
	/**
	 * Decodes the block with the receiver's character encoding and splits it into entries. Each
	 * entry is trimmed, cut into key and value at the index found, and stored. Empty entries, and
	 * those where the index is 0 or below, are skipped. The receiver is called only if at least
	 * one pair was stored.
	 */
	private final void parseMetaData(byte[] metaBytes)
	{
		if (metaDataBuffer == null || metaDataBuffer.length<=0)
			return;

		try
		{
			Map<String, String> metaData = new HashMap<String, String>();
			String metaText = new String(metaDataBuffer, receiver.getCharacterEncoding());
			String metaStrings[] = metaText.split(FileChunk.getChars(72 - 48,""));
			for(int s=0;s<metaStrings.length;s++)
			{
				String meta = metaStrings[s].trim();
				if (meta.length()<=0)
					continue;

				int eofMeta = meta.indexOf("");
				if (eofMeta<=0)
					continue;

				String key = meta.substring(0, eofMeta);
				String value = meta.substring(eofMeta+1);
				// Strips one pair of surrounding single quotes, e.g. 'Song' becomes Song; a value
				// shorter than two characters is kept as it is.
				if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
					value = value.substring(1, value.length()-1);
				
				metaData.put(key, value);
			}
			
			if (metaData.size()>0 && frameReceiver!=null)
				frameReceiver.onMetaData(metaData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(31 + 124,"")+e.toString());
		}
	}
	
	
	private final void resetHeader()
	{
		headerBytes = null;
    	blockOffset = 0;		
	}
	
	/**
	 * Joins pending bytes with this range and scans for CRLFCRLF, four LFs or four CRs. The result
	 * is the number of bytes of this range consumed through the terminator. Example: 100 pending
	 * bytes plus 50 new, with the terminator at 120, returns 124-100=24. The terminator is
	 * excluded from headerBytes. With no terminator, everything is kept pending and the whole
	 * length is reported as consumed.
	 */
	private final int readHeader(byte[] src, int offset, int length)
	{
		byte[] tmpHeader = null;
		int hdroffset = 0;
		
		// check if there is any pending header data to handle first
		if (pendingHeader != null)
		{
			hdroffset = pendingHeader.length;
			tmpHeader = new byte[pendingHeader.length+length];
			System.arraycopy(pendingHeader, 0, tmpHeader, 0, pendingHeader.length);
			System.arraycopy(src, offset, tmpHeader, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			tmpHeader = new byte[length];
			System.arraycopy(src, offset, tmpHeader, 0, length);
		}
		
		int bytesRead = 0;
		// The bound keeps p+3 inside the array; inputs shorter than four bytes are not scanned.
		for(int p=0;p<=tmpHeader.length-4;p++)
		{
			if (tmpHeader[p] == '\r' && tmpHeader[p+1] == '\n' && tmpHeader[p+2] == '\r' && tmpHeader[p+3] == '\n'
				||
				tmpHeader[p] == '\n' && tmpHeader[p+1] == '\n' && tmpHeader[p+2] == '\n' && tmpHeader[p+3] == '\n'
				||
				tmpHeader[p] == '\r' && tmpHeader[p+1] == '\r' && tmpHeader[p+2] == '\r' && tmpHeader[p+3] == '\r'
				)
			{
				blockComplete = true;
				bytesRead = p;
				break;
			}
		}
		
    	if (!blockComplete)
    	{
    		pendingHeader = tmpHeader;
    		// all of the input is consumed and kept as pending header data
    		bytesRead = tmpHeader.length-4;
    	}
    	else
    	{
        	pendingHeader = null;
        	headerBytes = new byte[bytesRead];
    		System.arraycopy(tmpHeader, 0, headerBytes, 0, bytesRead);
    	}

    	return bytesRead+4-hdroffset;
	}


	/**
	 * Format and blockSize are set before the null check, so a header without content type or
	 * status still controls how audio bytes are cut. An unparsable interval leaves blockSize at 0,
	 * meaning no metadata. The format is read through this.headers, which is the same map
	 * parseHeaders just filled.
	 */
	private final void handleHeader(byte[] headerBytes)
	{
		Map<String, String> headers = parseHeaders(headerBytes);

		
		String contentType = headers.get(Base64.insert("", 390 / 120));
		String status = headers.get(FileChunk.getChars(98 - 89,""));
		
		String contentFormat = this.headers.get(FileChunk.getChars(23 - -16,""));
		format = SOUNDFORMAT_MP3;
		if (contentFormat!=null)
		{
			contentFormat = contentFormat.toLowerCase();
			if (contentFormat.startsWith(Base64.insert("", 81 - 36)))
				format = SOUNDFORMAT_AAC;
		}
		
		blockSize = 0;
		String metainterval = headers.get(FileChunk.getChars(538 / 164,""));
		if (metainterval != null)
			try { blockSize = Integer.parseInt(metainterval); } catch (Exception e) {}

		if (contentType == null || status == null)
			return;
		
		contentType = contentType.toLowerCase();
		if (contentType.startsWith(Base64.insert("", 37 + 5)))
		{
			
			// A redirect status calls receiver.doRedirect only when a location value is present.
			if (status.equals(FileChunk.getChars(81 + 64,"")))
			{
				String location = headers.get(FileChunk.getChars(63 * 7,""));
				if (location != null)
				{
	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 31 * 55)+receiver.getStream().getName()+FileChunk.getChars(-48 - -17,"")+location);
	    			receiver.doRedirect(location);
				}
			}
			else if (status.equals(FileChunk.getChars(63 - 48,"")))
			{
        		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 42 - 12)+receiver.getStream().getName()+FileChunk.getChars(-40 - 15,""));
        		if (frameReceiver!=null)
        			frameReceiver.onHeaderData(headers);
			}
			else
			{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", -23 - -39)+receiver.getStream().getName()+FileChunk.getChars(15 * 49,"")+status);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", -36 - 59)+receiver.getStream().getName()+FileChunk.getChars(7 * 63,"")+headers.get(Base64.insert("", 437 / 75)));
			if (status.startsWith("") && frameReceiver!=null)
				frameReceiver.onHeaderData(headers);
		}
	}
	
	private final Map<String, String> parseHeaders(byte[] headerBytes)
	{
		headers.clear();
		String[] lines = null;
		
		try
		{
			lines = new String(headerBytes, receiver.getCharacterEncoding()).replace(Base64.insert("", 70 + 105),"\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(23 * 63,"")+e.toString());
		}
		
		if (lines == null)
			return headers;
	
		for(int i=0;i<lines.length;i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			if (i==0)
			{
				try
				{
					String[] labels = lines[i].split(" ");
					headers.put(Base64.insert("", 8 + 109), lines[i]);
					headers.put(Base64.insert("", 13 * 47), labels[0]);
					headers.put(Base64.insert("", 389 / 84), labels[1]);
					headers.put(Base64.insert("", -21 - 18), labels[2]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(29 - 16,"")+e.toString());
				}
			}
			else
			{
				try
				{
					String[] labels = lines[i].split(FileChunk.getChars(19 - -18,""));
					if (labels.length != 2)
						labels = lines[i].split("");
					
					if (labels.length == 2)
					{
						headers.put(labels[0].toLowerCase(), labels[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(52 - 5,"")+e.toString());
				}
			}
		}
		
		return headers;
	}

	/**
	 * Callers must keep copyLength within availableBytes; the copy advances readPos.
	 */
	private final void copyFromBuffer(byte[] dest, int startOffset, int copyLength)
	{
		System.arraycopy(audioBuffer, (int)readPos, dest, startOffset, copyLength);
		readPos += copyLength;
	}
	
	private final long getReadPos() 
	{
		return readPos;
	}

	private final void setReadPos(long pos)
	{
		readPos = pos;
	}

	private final long availableBytes() 
	{
		return bufferedBytes - readPos;
	}

	
	/**
	 * Counts channels from h_mode: mode 3 gives 1, modes 0 to 2 give 2, and anything else leaves
	 * 0. The one-byte config is 0x22 plus channels-1, ORed with a rate code, e.g. 44100 Hz stereo
	 * gives 0x23|0x0c = 0x2f and 22050 Hz mono gives 0x22|0x08 = 0x2a. The frame body is copied
	 * from readPos, which already sits past the four header bytes.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int headerInt, int frameSize)
	{
		int samplerate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

		int numChannels = 0; 
		switch(mp3Header.h_mode)
		{
			case 0:
				numChannels=2;
				break;				
			case 1:
				numChannels=2;
				break;
			case 2:
				numChannels=2;
				break;				
			case 3:
				numChannels=1;
				break;				
		}

		byte[] mp3FrameHeader = new byte[4];
		byte[] decoder_config = new byte[1]; 
		decoder_config[0] = (byte)0x22;
		decoder_config[0] = (byte)(0x22 + (numChannels-1));
		if (samplerate>22050)
			decoder_config[0] |= 0x0c;
		else if (samplerate>11025)
			decoder_config[0] |= 0x08;				
		else if (samplerate>8000)
			decoder_config[0] |= 0x04;
		
		// The header int is written big-endian, most significant byte first.
		mp3FrameHeader[3] = (byte)(0xff&headerInt);
		mp3FrameHeader[2] = (byte)(0xff&(headerInt>>8));
		mp3FrameHeader[1] = (byte)(0xff&(headerInt>>16));
		mp3FrameHeader[0] = (byte)(0xff&(headerInt>>24));

		byte[] audioFrame = new byte[frameSize];
		copyFromBuffer(audioFrame, 0, frameSize);
		
		if (frameReceiver!=null)
			frameReceiver.onFrameMP3(samplerate, samplesPerFrame, numChannels, mp3FrameHeader, decoder_config, audioFrame);		
	}
	
	/**
	 * Appends the bytes, waits until SYNCBLOCKSIZE bytes exist for the first sync, then decodes
	 * frames in place. Each frame is passed as buffer plus offset; the compaction at the end moves
	 * those bytes, so the offset holds only during the callback. The result is false only after
	 * more than five bad headers in a row.
	 */
	private final boolean processAac(byte[] buf, int offs, int len)
	{
		boolean didError = false;
		
		try
    	{
			if (audioBuffer == null)
				audioBuffer = new byte[len];
    
    		// Grows to exactly the needed size; the buffer is not shrunk afterward.
    		if (audioBuffer.length < bufferedBytes+len)
    		{
    			byte[] newBuf = new byte[(int)(bufferedBytes+len)];
    			System.arraycopy(audioBuffer, 0, newBuf, 0, (int) bufferedBytes);
    			audioBuffer = newBuf;
    		}
    		System.arraycopy(buf, offs, audioBuffer, (int)bufferedBytes, len);
    		bufferedBytes+=len;
    		if (firstChunk)
			{
				long rc = 0;
				
				// Returns before compaction, so the bytes stay buffered until enough data exists
				// to find the stream start.
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				
				
	        	rc = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes);
				
				setReadPos(rc);
				firstChunk = false;
			}
    		
    		int frameCount = 0;
    		
    		while(true)
    		{
    			long availableBytes = availableBytes();
    			
    			// At least seven bytes are needed before a frame header is decoded.
    			if (availableBytes < 7)
    				break;
    			
    			AACFrame frameInfo = AACUtils.decodeFrame(audioBuffer, getReadPos());

    			// A bad header marks the stream for resync on the next call; the sixth bad header
    			// in a row sets didError, which makes addData schedule a reset.
    			if (frameInfo == null)
    			{
    				firstChunk = true;
    				errorCount++;
    				if (errorCount>5)
    				{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(25 * 57,"")+receiver.getStream().getName()+FileChunk.getChars(976 / 180,""));
    					
	    				didError = true;
    				}
    				else
    				{
	    				if (sendWarningReport(System.currentTimeMillis()))
	    	    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(56 - 26,"")+receiver.getStream().getName()+FileChunk.getChars(54 - 2,""));    					
    				}
    				
    				break;
    			}
    			
    			// An incomplete frame stays in the buffer for the next call.
    			if (availableBytes < frameInfo.getSize())
    				break;
				
				frameCount++;
				errorCount = 0;
				
				if (firstFrame)
				{
					if (frameReceiver!=null)
						frameReceiver.onCodecConfigAAC(frameInfo, audioBuffer, getReadPos());
					firstFrame = false;
				}
				
				if (frameReceiver!=null)
					frameReceiver.onFrameAAC(frameInfo, audioBuffer, getReadPos());
				
				setReadPos(getReadPos()+frameInfo.getSize());
    		}
        
    		if (frameCount>0 && frameReceiver!=null)
    			frameReceiver.onTrim();
    		
            // Moves unread bytes to the front, e.g. bufferedBytes 5000 and readPos 4200 leave 800
            // bytes at offset 0.
            System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes-readPos));
            bufferedBytes -= readPos;
            readPos = 0;
    	}
    	catch (Exception e)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(21 - 28,"")+offs+Base64.insert("", 929 / 162)+len+FileChunk.getChars(295 / 49,"")+e.toString());
            
    		e.printStackTrace();
    	}

    	return !didError;
	}
	
	
    /**
     * Same buffering and first-chunk sync as processAac, but frames are found by sliding a
     * four-byte window across the buffer and testing it for an MP3 header. Each valid frame is
     * copied out through emitMp3Frame.
     */
    private final boolean processMp3(byte[] buf, int offs, int len)
    {
    	boolean didError = false;
    	try
    	{
            if (audioBuffer == null)
                audioBuffer = new byte[len];

            if (audioBuffer.length < bufferedBytes+len)
            {
                byte[] newBuf = new byte[(int)(bufferedBytes+len)];
                System.arraycopy(audioBuffer, 0, newBuf, 0, (int) bufferedBytes);
                audioBuffer = newBuf;
            }
            System.arraycopy(buf, offs, audioBuffer, (int)bufferedBytes, len);
            bufferedBytes+=len;
    		if (firstChunk)
			{
				long rc = 0;
				
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				

            	int frameSizeHint = -1;
            	
            	// An optional frame size hint from the parsed header; a non-numeric value falls
            	// back to -1.
            	String hint = headers.get(FileChunk.getChars(-41 - 28,""));
            	if (hint != null)
            	{
            		try
            		{
            			frameSizeHint = Integer.parseInt(hint);
            		}
            		catch (Exception e)
            		{
            			frameSizeHint = -1;
            			
                		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.insert("", 49 - -15)+hint);
            		}
            	}
		
	        	rc = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, frameSizeHint);
            	// A negative start offset is clamped to 0, so decoding starts at the buffer's
            	// beginning.
            	if (rc < 0)
                    rc = 0;
	        	
	        	setReadPos(rc);
	        	
	        	firstChunk = false;
			}
    		
    		
        	long availableBytes = availableBytes();
        	int foundFrames = 0;
        	
        	if (availableBytes>=4L)
        	{
	        	copyFromBuffer(syncBytes, 0, 4);
	        	availableBytes -= 4;
	        	
	        	while(true)
	        	{
	            	int headerInt = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, mp3Header);
	            	if (headerInt != 0)
	            	{
	            		// decode and store mp3 header details
	            	    MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3Header);
	            	    
	
	            	    // calculate length of frame
	            	    int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	            		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
	            		int bitrate = mp3Header.bitrate_instant();
	            		
	            		// Any out-of-range value rejects the header; readPos is not rewound here,
	            		// and the bytes already read are dropped by the compaction below.
	            		if (frameSize<=0||frameSize > LARGEST_FRAMESIZE||bitrate<=0||samplesPerFrame<=0)
	            		{
	            			// invalid frame header: resync on the next chunk
	            			firstChunk = true;
	        				errorCount++;
	        				
	        				if (errorCount>5)
	        				{
		        				if (sendWarningReport(System.currentTimeMillis()))
		        					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(37 * 13,"")+receiver.getStream().getName()+FileChunk.getChars(508 / 119,""));
	        					
		        				didError = true;
	        				}
	        				else
	        				{
		        				if (sendWarningReport(System.currentTimeMillis()))
		        					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(7 * 45,"")+receiver.getStream().getName()+FileChunk.getChars(-16 - 60,""));
	        				}
	        				
	            			break;
	            		}
	            		        				
	        			
	        			// The frame body and the next four header bytes must both be present;
	        			// otherwise the four sync bytes are put back so the next call reads this
	        			// header again.
	        			if ((frameSize + 4) > availableBytes)
	        			{
	        				// incomplete frame: rewind to the sync bytes and wait for more data
	        				setReadPos(getReadPos() - 4);
	        				break;
	        			}
	        			
	            		emitMp3Frame(mp3Header, headerInt, frameSize);
	            		foundFrames++;
	            		errorCount = 0;
	            		
	            		// grab next syncbyte
	            		copyFromBuffer(syncBytes, 1, 3);
	            		
	            		availableBytes -= (frameSize + 3);
	        		}
	        		else
	        		{
	        			if (sendWarningReport(System.currentTimeMillis()))
	        				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(133 / 42,"")+receiver.getStream().getName()+FileChunk.getChars(29 * 55,""));
	        		}
	            	
	        		// Stops when the window can no longer slide.
	        		if (availableBytes == 0)
	        			break;
	        		
	        		// grab next byte
	        		syncBytes[0] = syncBytes[1];
	        		syncBytes[1] = syncBytes[2];
	        		syncBytes[2] = syncBytes[3];
	        		copyFromBuffer(syncBytes, 3, 1);
	        		availableBytes-=1;
	        	}
    		}
    		
    		if (foundFrames>0 && frameReceiver!=null)
    			frameReceiver.onTrim();
    		
            System.arraycopy(audioBuffer, (int)readPos, audioBuffer, 0, (int)(bufferedBytes-readPos));
            bufferedBytes -= readPos;
            readPos = 0;
    	}
    	catch (Exception e)
    	{
    		if (sendWarningReport(System.currentTimeMillis()))
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 78 + 46)+offs+Base64.insert("", 462 / 153)+len+FileChunk.getChars(45 - -26,"")+e.toString());
            
    		e.printStackTrace();
    	}
    	
    	return !didError;
    }
    
    /**
     * Calls receiver.forceReset on a pool thread and ignores any exception it throws.
     */
    class ForceReset implements Runnable
    {
		@Override
		public void run() {
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{}
		}
    }
}
