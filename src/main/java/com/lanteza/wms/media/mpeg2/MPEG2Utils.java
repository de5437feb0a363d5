/*
 * Works on MPEG-2 video in RTP packets by scanning payload bytes for 00 00 01 start codes.
 * decodeConfigBytes parses a sequence header and its extension into an MPEG2CodecConfigInfo, and
 * extractCodecBytes gathers a packet's sequence header plus the extension after it into one array
 * of the kind that parser scans. The list form of formatPacket splits a payload into one packet
 * per picture with frame types, decode timecodes and presentation offsets; the boolean form only
 * sets the frame type, and debugPacket prints what it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Rows are read as aspect numerator and denominator, indexed by the 4-bit aspect code; every
	 * lookup checks the index against the length first.
	 */
	public static final int[][] ff_mpeg2_aspect = {};
	
	public static final double[] ff_mpeg1_aspect = {
		0.0, 1.0, 0.6735,  0.7031 , 0.7615, 0.8055, 0.8437, 0.8935, 0.9157 , 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015};
		
	public static final int[][] ff_frame_rate_tab = {};
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();
				
		// Every sequence header in the range is parsed, so the last one wins; stopping five bytes
		// short keeps the four-byte test inside the range.
		for(int i=0;i<len-5;i++)
		{
			// find sequence start code 00 00 01 B3
			if (data[i+offset+0] == 0 && data[i+offset+1] == 0 && data[i+offset+2] == 1 && data[i+offset+3] == (byte)0xB3)
			{
				// parse the sequence header
				int seqHeaderLen = len-(i+4);
				
				if (seqHeaderLen <= 0)
					break;

				byte[] seqHeaderData = new byte[seqHeaderLen];
				System.arraycopy(data, i + offset + 4, seqHeaderData, 0, seqHeaderData.length);

				BitReader br = new BitReader(seqHeaderData);

				// Sizes come first, 12 bits each: bytes 2D 01 E0 give width 0x2D0 = 720 and height
				// 0x1E0 = 480.
				configInfo.frameWidth = br.getInt(12);
				configInfo.frameHeight = br.getInt(12);
				configInfo.aspect_ratio_info = br.getInt(4);
				
				// parsed as rational value
				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
				
				// get the frame rate
				configInfo.frame_rate_index = br.getInt(4);
				if (configInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0]/(double)ff_frame_rate_tab[configInfo.frame_rate_index][1];
				
				br.skip(18+11); // bit_rate, marker, vbv_buffer_size 

				br.skip(1); // skip one bit; each set flag bit below is followed by a 512-bit quant matrix

				if (br.getInt(1) > 0)
					br.skip(512);

				if (br.getInt(1) > 0) 
					br.skip(512);
				
				// look for extension code
				if (br.remaining() <= 0)
					break;
				
				// Without quantiser matrices the header ends after 64 bits, and each matrix adds
				// 512, so the next start code is read byte-aligned; it is taken as two 16-bit
				// halves and only the low half is checked. The remaining check above breaks the
				// whole scan, not just this header.
				br.getInt(16); // first half of the start code
				
				int start_code = br.getInt(16);
				
				if (start_code == 0x01B5)
				{
					// sequence_extension()
					br.skip(4);
					
					// After the 4-bit extension identifier, the profile and level byte splits into
					// a 1-bit escape flag, a 3-bit profile and a 4-bit level.
					configInfo.escx = br.getInt(1);
					configInfo.profile = br.getInt(3);
					configInfo.level = br.getInt(4);
					
					configInfo.progressive = br.getInt(1) > 0;
					
					br.skip(2); // chroma format

					// Size extensions become bits 12 and 13: h_size_ext 1 with width 0x780 gives
					// 0x1780 = 6016.
					int h_size_ext = br.getInt(2);
					if (h_size_ext > 0)
						configInfo.frameWidth = (h_size_ext<<12)|configInfo.frameWidth;
					
					int v_size_ext = br.getInt(2);
					if (v_size_ext > 0) 
						configInfo.frameHeight = (v_size_ext<<12)|configInfo.frameHeight;
				}
			}
		}
		
		// When an aspect ratio is known, display width is recomputed from height: height 1080 at
		// 16/9 gives 1080*16/9 = 1920.
		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		
		if (configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = (configInfo.displayHeight*configInfo.aspect_num)/configInfo.aspect_den;
		
		return configInfo;
	}
	
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();
		
		if (data == null)
			return null;
		
		boolean hasSequenceHeader = false;
		
		int pstart = -1;
		int pstartkeep = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		int fragmentsLen = 0;
		
		// Every start code of a sequence-level type (fourth byte B0 to BF), picture (00), slice
		// (01) or AF ends the unit begun at pstart; codes starting in the last five bytes are not
		// seen.
		for(int i=0;i<len-5;i++)
		{
			// process all start codes that begin with 00 00 01 xx
			if ((data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && 
					((data[i+3] & 0xF0) == 0xB0 || /* interesting ext */ data[i + 3] == 0x00 || /* pict */ data[i + 3] == 0x01 || /* slice */ data[i + 3] == (byte)0xAF /* picture slice*/)))
			{
				// pstartkeep is 1 only right after a sequence header, so B3 B5 B5 keeps the header
				// and the first extension but not the second, and any other unit resets it.
				if (pstart >= 0)
				{
					// keep the data of a sequence header (00 00 01 B3) and of extensions (00 00 01 B5) that directly follow it
					if ((data[pstart + 0] == 0 && data[pstart + 1] == 0 && data[pstart + 2] == 1) && (data[pstart + 3] == (byte)0xB3 || data[pstart + 3] == (byte)0xB5))
					{
						if (data[pstart+3] == (byte)0xB3)
							hasSequenceHeader = true;
												
						if (data[pstart+3] == (byte)0xB3 || pstartkeep > 0)
						{
							fragments.add(new PacketFragment(data, pstart, i-pstart));
							fragmentsLen += i-pstart;
						}
						
						pstartkeep = data[pstart+3] == (byte)0xB3 ? 1 : 0;
					}
					else
					{
						pstartkeep = 0;
					}
				}

				// save the start of the new code we just found
				pstart = i;
			}
		}
		
		len = packet.getSize();
				
		if (pstart >= 0 && (data[pstart + 0] == 0 && data[pstart + 1] == 0 && data[pstart + 2] == 1) && (data[pstart + 3] == (byte)0xB3 || data[pstart + 3] == (byte)0xB5))
		{
			if (data[pstart+3] == (byte)0xB3)
				hasSequenceHeader = true;

			if (data[pstart + 3] == (byte)0xB3 || pstartkeep > 0)
			{
				fragments.add(new PacketFragment(data, pstart, len-pstart));
				fragmentsLen += len-pstart;
			}
		}
		
		// found config bytes if there is a sequence start code 00 00 01 B3
		byte[] configBytes = null;

		if (hasSequenceHeader && fragments.size() >= 1)
		{
			configBytes = new byte[fragmentsLen];

			int ndx = 0;
			
			for(PacketFragment frag : fragments)
			{
				System.arraycopy(frag.getBuffer(), frag.getOffset(), configBytes, ndx, frag.getLen());
				ndx += frag.getLen();
			}
		}
		
		return configBytes;
	}

	
	/**
	 * Prints the timecode and offset, each known start code with its byte position, and a frame
	 * type from the last picture whose coding type is 1, 3 or 4; other coding types leave the
	 * previous type.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();
		
		if (data == null)
			return;
		
		Map<Long, String> startCode32Map = new HashMap<Long, String>();
		startCode32Map.put(new Long(0x000001B7), FileChunk.getChars(96+(90), ""));
		startCode32Map.put(new Long(0x000001B3), FileChunk.getChars(-35+(14), ""));
		startCode32Map.put(new Long(0x000001B8), FileChunk.getChars(40+(71), ""));
		startCode32Map.put(new Long(0x00000100), Base64.insert("", 301/63));
		startCode32Map.put(new Long(0x00000101), Base64.insert("", -16-(-61)));
		startCode32Map.put(new Long(0x000001AF), FileChunk.getChars(45*31, ""));
		startCode32Map.put(new Long(0x000001B5), Base64.insert("", 58-(-44)));
		startCode32Map.put(new Long(0x000001B2), Base64.insert("", 557/178));

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 29*27)+packet.getTimecode()+FileChunk.getChars(42+(116), "")+packet.getTimeoffset()+FileChunk.getChars(-50-(-23), ""));
		int frameType = 2; // inter frame

		for(int i=0;i<len-3;i++)
		{
			long p = BufferUtils.byteArrayToLong(data, i, 4);
			
			// name any known start code at this position
			String s = startCode32Map.get(new Long(p));
			if (s != null)
				sb.append(s+FileChunk.getChars(90+(51), "")+i+"\n");
			
			// look for the picture start code to get the frame type
			if(data[i + 0] == 0 && data[i + 1] == 0 && data[i + 2] == 1 && data[i + 3] == 0x00) 
			{
				BitReader br = new BitReader(data, i + 4, data.length - (i + 4));

				br.skip(10); // skip to the picture coding type
				
				int picCodingType = br.getInt(3);
				
				if (picCodingType == 0x01)
					frameType = 1; // key frame
				else if (picCodingType == 0x03 || picCodingType == 0x04)
					frameType = 3; // disposable inter frame
			}
		}
		
		sb.append(Base64.insert("", 40+(20)));

		System.out.println(sb.toString().replace(Base64.insert("", 23*(11)), FLVUtils.frameTypeToString(frameType)));
	}
	
	static long lastTimestamp = -1;
	
	/**
	 * Returns an empty list when there is no data or no picture start code, the input packet
	 * itself for one picture, and clones of it for two or more, each clone holding one slice of
	 * the shared payload.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long timecodeStart)
	{
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		
		int len = packet.getSize();
		byte[] data = packet.toArray();
		
		if (data == null)
			return packets;
		
		int fps_num = 0;
		int fps_den = 0;
		int frameType = 2; // inter frame
		int subframeCount = 0;
		
		int lastStart = 0;
		int lastSeqStart = -1;
		
		// Stepping by three still lands on one byte of any 00 00 01, and that byte is 0 or 1; the
		// back search then moves i to where the code starts, e.g. landing on its 01 needs back =
		// 2.
		for(int i=0;i<len-3;i+=3)
		{
			if ((data[i]&0xFF) <= 1)
			{
				// a start code 00 00 01 may begin up to two bytes before this position
				boolean foundStartCode = false;
				for(int back=0;back<=2 && i>=back;back++)
				{
					if (data[i-back+0] == 0 && data[i-back+1] == 0 && data[i-back+2] == 1)
					{
						foundStartCode = true;
						i -= back;
						break;
					}
				}

				if (foundStartCode)
				{
					if (data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == (byte)0xB3)
					{
						// frame rate code is the low nibble of the fourth byte after the sequence header code
						if (len-i >= 8)
						{
							int fr_code = data[i+7] & 0x0F;
							
							if (fr_code < ff_frame_rate_tab.length)
							{
								fps_num = ff_frame_rate_tab[fr_code][0];
								fps_den = ff_frame_rate_tab[fr_code][1];
							}
						}
						
						// The next packet emitted begins at this header instead of at the previous
						// picture start code.
						lastSeqStart = i;
					}
	
					if (data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == 0x00)
					{
						int frameTypeNew = 2; // inter frame
						
						if (len-i >= 6)
						{
							// The 10-bit temporal reference fills byte i+4 and two bits of i+5,
							// leaving the coding type in bits 5 to 3: byte 0x08 gives 1, a key
							// frame, and 0x18 gives 3.
							int picCodingType = (data[i + 5] >> 3) & 7;
							if (picCodingType == 0x01)
								frameTypeNew = 1; // key frame
							else if (picCodingType == 0x03 || picCodingType == 0x04)
								frameTypeNew = 3; // disposable inter frame
						}
						
						// Each picture start code after the first closes the previous picture's
						// packet, tagged with that picture's type before frameType moves on; with
						// two or more pictures, bytes ahead of the first picture, or of a sequence
						// header before it, are in no packet.
						subframeCount++;
						if (subframeCount > 1)
						{
							RTPPacket framePacket = packet.clone();
							if (lastSeqStart >= 0)
								lastStart = lastSeqStart;
							lastSeqStart = -1;

							framePacket.setFrameType(frameType);
							framePacket.clearFragments();
							PacketFragment packetFragment = new PacketFragment(data, lastStart, i-lastStart);
							framePacket.addFragment(packetFragment);
							packets.add(framePacket);
						}

						frameType = frameTypeNew;
						lastStart = i;
					}
				}
			}
		}
		
		// With one picture the input packet is reused whole, from byte 0, and keeps its timecode.
		if (subframeCount == 1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			PacketFragment packetFragment = new PacketFragment(data, 0, len);
			packet.addFragment(packetFragment);
			packets.add(packet);
		}
		else if (subframeCount > 1)
		{
			RTPPacket framePacket = packet.clone();
			framePacket.setFrameType(frameType);
			framePacket.clearFragments();
			PacketFragment packetFragment = new PacketFragment(data, lastStart, len-lastStart);
			framePacket.addFragment(packetFragment);
			packets.add(framePacket);
			
			// adjust the offset so that B-frames display in the correct order:
			// we iterate in reverse and add the (offset+1) BFrames until we hit the next IFrame
			if (fps_num <= 0 || fps_den <= 0)
			{
				fps_num = 25;
				fps_den = 1;
			}
			
			int last_frame = 0;
			
			for(int i=packets.size()-1;i>=0;i--)
			{
				RTPPacket curPacket = packets.get(i);
				
				frameType = curPacket.getFrameType();
				// Decode times are evenly spaced, i*den*1000/num ms after timecodeStart in int
				// arithmetic; walking backwards, last_frame counts disposable frames after a
				// reference frame, whose presentation moves last_frame+1 slots later. At 25 fps, I
				// B B P gives decode 0, 40, 80, 120 and offsets 120, 0, 0, 0.
				long timecodeD = timecodeStart + (i * fps_den * 1000 / fps_num);
				long timecodeI = timecodeD;
				
				if (frameType == 3)
					last_frame++;
				else
				{
					timecodeI = timecodeStart + ( (i+(last_frame>0 ? last_frame+1 : 0))*fps_den*1000 / fps_num);
					last_frame = 0;
				}

				curPacket.setTimecodeMillis(timecodeD);
				curPacket.setTimeoffset(timecodeI-timecodeD);
			}
		}
		
		return packets;
	}

	/**
	 * Returns false only when the packet has no data; otherwise sets the frame type and resets the
	 * fragments to the whole payload.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] extraData)
	{
		// find the first picture start code to get the frame type
		
		int frameType = 2; // inter frame

		int len = packet.getSize();
		byte[] data = packet.toArray();
		
		if (data == null)
			return  false;
		
		for(int i=0;i<len-5;i++)
		{
			if ((data[i+0] == 0 && data[i+1] == 0 && data[i+2] == 1 && data[i+3] == 0x00))
			{
				if (len-i >= 6)
				{
					int picCodingType = (data[i + 5] >> 3) & 7;
					if (picCodingType == 0x01)
						frameType = 1; // key frame
					else if (picCodingType == 0x03 || picCodingType == 0x04)
						frameType = 3; // disposable inter frame
				}
				
				// Only the first picture start code counts; with none, the packet stays an inter
				// frame.
				break;
			}
		}

		packet.setFrameType(frameType);
		packet.clearFragments();
		PacketFragment packetFragment = new PacketFragment(data, 0, len);
		packet.addFragment(packetFragment);
				
		return true;
	}
}
