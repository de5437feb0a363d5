/*
 * Works on raw MPEG audio bytes with the javazoom header decoder. decodeFirstChunkMP3 slides a
 * 4-byte window over a buffer and groups every plausible frame header by its stream-constant bits.
 * It then links each candidate to the next frame that its size predicts and returns the start of
 * the group with the most confirmed links. mp3FrameToWaveFormatEX builds an 18-byte WAVEFORMATEX
 * block from a header, while layerToObjectType and getLayer translate layer numbers and header
 * bits.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils 
{
	/**
	 * Upper bound used to reject candidate headers whose computed frame size is implausible.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1, 2 or 3 falls back to the layer 3 value 0x22.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}
	
	/**
	 * Per-group record. offsets and framesizes are parallel lists in scan order, and offsetMap
	 * gives fast lookup of an offset. offset is the first position seen, count is how many frames
	 * had a successor found, and offsetGood is the first such frame or -1.
	 */
	private static class FrameInfo
	{
		public int count = 0;
		public int offset = 0;
		public int offsetGood = -1;
		public List offsets = new ArrayList();
		public Map offsetMap = new HashMap();
		public List framesizes = new ArrayList();
		public String info;
		
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}
		
		public void addFrame(int offset, int framesize)
		{
			Integer offsetEntry = new Integer(offset);
			offsets.add(offsetEntry);
			offsetMap.put(offsetEntry, offsetEntry);
			framesizes.add(new Integer(framesize));
		}
	}

	/**
	 * Returns an offset relative to audio[offset], or -1 when no group has a single confirmed
	 * successor. The window runs while pos < size-4, so size must not exceed the bytes available
	 * after offset.
	 */
	public static int decodeFirstChunkMP3(byte[] audio, int offset, long size, int chunkid)
	{
		int seekOffset = -1;
		int pos = 0;

		byte[] headerData = new byte[4];
		MP3HeaderData mp3info = new MP3HeaderData();
		
		Map foundFrames = new HashMap();
		
		FrameInfo deFrameInfo = null;

		while(pos < size-4)
		{
			System.arraycopy(audio, offset+pos, headerData, 0, 4);
			
			int header = MP3BufferedDecoder.syncHeader((byte)0, headerData,mp3info);
			
			if (header != 0)
			{
				
				MP3BufferedDecoder.decodeHeader(header, 0, mp3info);
				
				int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3info);
				
				int samplesperframe=MP3BufferedDecoder.samples_per_frame(mp3info);
				
				int instantBitrate = mp3info.bitrate_instant();
				
				// Candidates whose frame size, bitrate or samples per frame come out zero or out
				// of range are skipped.
				if((frameSize > 0 && frameSize <= LARGEST_FRAMESIZE) && (instantBitrate > 0 && samplesperframe > 0))
				{
					// group frames by header fields that stay constant across a stream
					String key = Integer.toHexString(header&~0x7f3ff);
					FrameInfo frameInfo = null;
					
					if (foundFrames.containsKey(key))
						frameInfo = (FrameInfo)foundFrames.get(key);
					else
					{
						frameInfo = new FrameInfo(pos);
						frameInfo.info = FileChunk.getChars(17-54, "")+frameSize+FileChunk.getChars(181/39, "")+samplesperframe+Base64.insert("", 86-75)+instantBitrate;
						foundFrames.put(key, frameInfo);
					}
					
					if (frameInfo != null)
						frameInfo.addFrame(pos, frameSize);
				}
				
			}
			
			pos++;
		}

		int maxFrames = 0;
		
		for(Iterator it = foundFrames.keySet().iterator(); it.hasNext();)
		{
			FrameInfo frameInfo = (FrameInfo)foundFrames.get(it.next());
			
			// Each frame but the last is confirmed when another candidate of the same group starts
			// at offset+framesize+4; e.g. a frame at 100 of size 417 needs a candidate at 521.
			for(int i = 0; i < frameInfo.offsets.size()-1; i++)
			{
				int offsetValue = ((Integer)frameInfo.offsets.get(i)).intValue();
				int framesizeValue = ((Integer)frameInfo.framesizes.get(i)).intValue();
				
				Integer nextOffset = new Integer(offsetValue+framesizeValue+4);
				if (frameInfo.offsetMap.containsValue(nextOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offsetValue;
				}
			}
		}

		FrameInfo chosenFrameInfo = deFrameInfo;
		if (chosenFrameInfo == null)
		{
			// Because the count starts at 0, only groups with at least one confirmed link can win;
			// on ties, whichever group the HashMap iterates first is kept.
			int count = 0;
			for(Iterator it = foundFrames.keySet().iterator(); it.hasNext();)
			{
				FrameInfo frameInfo = (FrameInfo)foundFrames.get(it.next());
				if (frameInfo.count > count)
				{
					count = frameInfo.count;
					chosenFrameInfo = frameInfo;
				}
			}
		}
		
		if (chosenFrameInfo != null)
		{
			seekOffset = chosenFrameInfo.offsetGood == -1 ? chosenFrameInfo.offset : chosenFrameInfo.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(45*7, "")+chosenFrameInfo.info+FileChunk.getChars(98+7, "")+chunkid+Base64.insert("", 7*33)+seekOffset+FileChunk.getChars(199/47, "")+chosenFrameInfo.count+FileChunk.getChars(839/185, "")+deFrameInfo);
		}
		
		return seekOffset;
	}
	
	/**
	 * Returns null when syncHeader finds no header in inBuf. Otherwise the 18 bytes follow the
	 * WAVEFORMATEX field order below.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] inBuf)
	{
		byte[] wfe = null;
		
		MP3HeaderData mp3info = new MP3HeaderData();
		
		int header = MP3BufferedDecoder.syncHeader((byte)0, inBuf,mp3info);
		
		if (header != 0)
		{
			wfe = new byte[18];
		
			MP3BufferedDecoder.decodeHeader(header, 0, mp3info);
			
			int outindex = 0;
			// wFormatTag
			wfe[outindex+0] = (byte)(mp3info.h_layer<3?0x50:0x55);wfe[outindex+1] = 0;outindex += 2;
			
			
			int samplerate = MP3BufferedDecoder.frequency(mp3info);
			int samplesperframe=MP3BufferedDecoder.samples_per_frame(mp3info);
			
			int channels;
			
			// Only the mono mode yields one channel; every other mode, including unknown values,
			// counts as two.
			switch (mp3info.h_mode)
			{
			  case 0: channels=2; break; // MPG_MD_STEREO
			  case 1: channels=2; break; // MPG_MD_JOINT_STEREO
			  case 2: channels=2; break; // MPG_MD_DUAL_CHANNEL
			  case 3: channels=1; break; // MPG_MD_MONO
			  default: channels=2; break;
			}
			
			// nChannels
			BufferUtils.intToByteArray(channels,wfe,outindex,2,true);outindex+=2;
			
			// nSamplesPerSec
			BufferUtils.intToByteArray(samplerate,wfe,outindex,4,true);outindex+=4;
			
			// nAvgBytesPerSec
			int avgBitrate = 0;
			// nAvgBytesPerSec is left at zero.
			BufferUtils.intToByteArray(avgBitrate,wfe,outindex,4,true);outindex+=4;
			
			// nBlockAlign
			wfe[outindex+0] = 1;wfe[outindex+1] = 0;outindex += 2; // 1 (always 1) 
			
			// wBitsPerSample
			wfe[outindex+0] = 0;wfe[outindex+1] = 0;outindex += 2; 
			
			// cbSize
			BufferUtils.intToByteArray(0,wfe,outindex,2,true);outindex+=2;
			
				
			
		}

		return wfe;
	}

	/**
	 * Takes bits 1 and 2 of the second header byte and returns 4 minus them; e.g. 0xFB gives bits
	 * 01, so layer 3. Masking with 3 drops the sign extension of the signed byte, and len below 2
	 * returns -1.
	 */
	public static int getLayer(final byte[] header, final int pos, final int len)
	{
		int layer = -1;
		
		if (len >= 2)
		{
			int layerBits = (header[pos+1]>>1)&0x3;
			layer = 4-layerBits;
		}
		
		return layer;
	}

}
