/*
 * Builds 188-byte MPEG transport stream packets in arrays the caller supplies: PAT and PMT tables,
 * a PCR-style packet and filler, plus maps from internal codec ids to stream type values. Each
 * packet builder writes from pos, packs the continuity counter into four bits, and ends by padding
 * the rest of the packet through fillBlock, which copies from RTPMPEGTSFill.FILL. The PMT builders
 * assemble the section byte by byte, patch its length once every entry is known, and then append a
 * CRC.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every packet builder writes up to pos+188, so dst needs at least that many bytes.
	 */
	public static final int TS_PACKETLEN = 188;
		
	/**
	 * Unknown video stream type
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;

	/**
	 * Unknown audio stream type
	 */
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;

	/**
	 * ISO/IEC 11172 Video
	 */
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;

	/**
	 * ISO/IEC 13818-2 Video or ISO/IEC 11172-2 Constrained Video
	 */
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;

	/**
	 * ISO/IEC 11172 Audio
	 */
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;

	/**
	 * ISO/IEC 13818-3 Audio
	 */
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;

	/**
	 * ISO/IEC 13818-1 private_sections
	 */
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;

	/**
	 * ISO/IEC 13818-1 PES packets containing private data
	 */
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;

	/**
	 * ISO/IEC 13818-7 Audio with ADTS transport syntax
	 */
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0F;

	/**
	 * ISO/IEC 14496-3 Audio with LATM transport syntax
	 */
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;

	/**
	 * ISO/IEC 14496-2 Visual
	 */
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * ISO/IEC 14496-10 Visual
	 */
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1B;

	/**
	 * ATSC A/52 Audio
	 */
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;

	/**
	 * DTS Audio
	 */
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8A;

	/**
	 * Only codec id 7 maps to a stream type. Every other id returns 0, the unknown value.
	 */
	public static int videoCodecToStreamType(int videoCodec) {
		switch (videoCodec) {
		case 7: // H.264
			return STREAM_TYPE_VIDEO_H264;
		}
		return STREAM_TYPE_VIDEO_UNKNOWN;
	}

	/**
	 * Passes -1 as extraCodec, which the two-argument form never reads.
	 */
	public static int audioCodecToStreamType(int audioCodec)
	{
		return audioCodecToStreamType(audioCodec, -1);
	}

	/**
	 * Codec 10 maps to 0x0F and codec 2 maps to 0x04. Anything else returns 0, and extraCodec has
	 * no effect on the result.
	 */
	public static int audioCodecToStreamType(int audioCodec, int extraCodec)
	{
		switch (audioCodec) {
		case 10: // AAC
			return STREAM_TYPE_AUDIO_AAC;
		case 2: // MP3
			return STREAM_TYPE_AUDIO_MPEG2;
		}
		return STREAM_TYPE_AUDIO_UNKNOWN;
	}	
	
	/**
	 * Copies count filler bytes from RTPMPEGTSFill.FILL. That array must hold at least count
	 * bytes, or arraycopy throws.
	 */
	public static void fillBlock(byte[] dst, int pos, int count)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, dst, pos, count);
	}
	
	/**
	 * ts is multiplied by 90 and shifted left by 7 before its bytes are placed at offsets 6 to 10.
	 * For example, ts 1000 becomes 90000 before the shift.
	 */
	public static void fillPCR(byte[] dst, int pos, long continuity, boolean discontinuity, long ts)
	{
		int idx = 0;
		byte b[] = {};
		System.arraycopy(b, 0, dst, pos+idx, b.length);
		// Only the low nibble of byte 3 takes the continuity counter, and its upper four bits are
		// kept. Continuity 17 writes 1.
		dst[pos+idx+3] &= 0xF0;
		dst[pos+idx+3] |= (continuity & 0x0f);
		if (discontinuity)
		{
		    // Discontinuity sets the top bit of byte 5.
		    dst[pos+idx+5] |= 0x80;
		}
		// 90 kHz clock shifted into the PCR base position
		byte[] tb = BufferUtils.longToByteArray(90*ts << 7);
		// Byte 10 gets 0x7E plus only the top bit of tb[7]. Bytes 6 to 9 take tb[3] to tb[6] in
		// order.
		dst[pos+idx+6+4] = (byte)(0x7E + (tb[7] & 0x80));
		dst[pos+idx+6+3] = (byte)(tb[6] & 0xFF);
		dst[pos+idx+6+2] = (byte)(tb[5] & 0xFF);
		dst[pos+idx+6+1] = (byte)(tb[4] & 0xFF);
		dst[pos+idx+6+0] = (byte)(tb[3] & 0xFF);
		idx += b.length;
		
		// fill the rest of the packet
		fillBlock(dst, pos+idx, TS_PACKETLEN - idx);
	}

	/**
	 * Writes sync byte 0x47, then copies one of two hex templates, chosen by whether streamType is
	 * 0. The copy starts at pos, so the template's first byte replaces the sync byte. Filler then
	 * runs from the end of the template to the end of the packet.
	 */
	public static void fillPATWrong(byte[] dst, int pos, long continuity,  int streamType, int vPID)
	{
		int idx = 0;
		byte[] pidPAT;
		dst[pos + idx] = 0x47;
		idx++;
		if (streamType == 0)
		 	pidPAT = BufferUtils.decodeHexString(FileChunk.getChars(755 / 144, "")); 
		else
			pidPAT = BufferUtils.decodeHexString(FileChunk.getChars(32 + 121, "")); 
		System.arraycopy(pidPAT, 0, dst, pos+idx-1, pidPAT.length);
		dst[pos+idx+3] &= 0xF0;
		dst[pos+idx+3] |= (continuity & 0x0f);

		idx += pidPAT.length -1;

		// fill the rest of the packet
		fillBlock(dst, pos+idx, TS_PACKETLEN - idx);
	}

	/**
	 * Copies a fixed template to pos, puts the continuity counter in the low nibble of byte 3, and
	 * pads the rest with filler. The template's length decides where the padding starts.
	 */
	public static void fillPAT(byte[] dst, int pos, long continuity)
	{
		int idx = 0;
		byte[] pidPAT = BufferUtils.decodeHexString(Base64.insert("", -5 - 23)); 
		System.arraycopy(pidPAT, 0, dst, pos+idx, pidPAT.length);
		dst[pos+idx+3] &= 0xF0;
		dst[pos+idx+3] |= (continuity & 0x0f);

		idx += pidPAT.length;

		// fill the rest of the packet
		fillBlock(dst, pos+idx, TS_PACKETLEN - idx);
	}
	
	/**
	 * Delegates with dataPID -1, so no program descriptors and no metadata stream are written.
	 */
	public static void fillPMT(byte[] dst, int pos, long continuity, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(dst, pos, continuity, videoPID, audioPID, -1, videoStreamType, audioStreamType);
	}
	
	/**
	 * Builds one PMT packet on PID 0x0FFF. It writes the section header and the PCR PID, then
	 * program descriptors and a metadata stream if dataPID is positive. Next comes one entry each
	 * for video and audio when their stream type is non-zero. It finishes with the length fix-up,
	 * a CRC and filler.
	 */
	public static void fillPMT(byte[] dst, int pos, long continuity, int videoPID, int audioPID, int dataPID, int videoStreamType, int audioStreamType)
	{
		int pmtStart;
		int pmtSize;
		int idx = 0;
		// PMT PID
		int pidPMT = 0x0FFF;

		dst[pos+idx] = 0x47;
		idx++;

		// PMT PID
		dst[pos+idx] = (byte)(0x40 + ((pidPMT>>8) & 0x1F)); idx++;
		dst[pos+idx] = (byte)(pidPMT & 0xFF); idx++;
		// 0x10 marks a payload-only packet, and the low nibble carries the continuity counter
		// modulo 16.
		dst[pos+idx] = (byte)(0x10 + (continuity & 0x0F)); idx++;
		// pointer field
		dst[pos+idx] = 0x00; idx++;
		// table ID
		dst[pos+idx] = 0x02; idx++;
		// 0xB0 sets the section syntax bit and the reserved bits, with the upper length bits zero.
		// The low length byte that follows is patched once the section is complete.
		dst[pos+idx] = (byte)0xB0; idx++;
		// sectionLength
		dst[pos+idx] = 0x00; idx++;
		// pmtStart points just past the length byte, which is where section_length starts
		// counting.
		pmtStart = idx;
		// program number
		dst[pos+idx] = (byte)0x00; idx++;
		dst[pos+idx] = (byte)0x01; idx++;
		// version / current_next
		dst[pos+idx] = (byte)0xC1; idx++;
		dst[pos+idx] = 0x00; idx++;
		dst[pos+idx] = 0x00; idx++;
		
		// PCR PID: video stream if present, else audio
		int accPID = videoPID;
		if (videoStreamType == 0)
			accPID = audioPID;
		// Adding PID>>8 to 0xE0 assumes the PID fits in 13 bits, so the high part stays inside the
		// low five bits.
		dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
		dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
		dst[pos+idx] = (byte)0xF0; idx++;

		// 0x11 is the program info length and equals the 17 descriptor bytes written next when
		// dataPID is positive. Otherwise it is 0.
		dst[pos+idx] = (byte)(dataPID > 0 ? 0x11 : 0x00); idx++;
		
		if (dataPID > 0)
		{
			dst[pos+idx] = (byte)0x25; idx++;
			dst[pos+idx] = (byte)0x0F; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0x49; idx++;
			dst[pos+idx] = (byte)0x44; idx++;
			dst[pos+idx] = (byte)0x33; idx++;
			dst[pos+idx] = (byte)0x20; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0x49; idx++;
			dst[pos+idx] = (byte)0x44; idx++;
			dst[pos+idx] = (byte)0x33; idx++;
			dst[pos+idx] = (byte)0x20; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
			dst[pos+idx] = (byte)0x1F; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
			dst[pos+idx] = (byte)0x01; idx++;
			
			// PMT stream with PTS (Metadata)
			dst[pos+idx] = 0x15; idx++;
			dst[pos+idx] = (byte)(0xE0 + (dataPID >> 8)); idx++;
			dst[pos+idx] = (byte)(dataPID & 0xFF); idx++;
			dst[pos+idx] = (byte)0xF0; idx++;
			// ES info length 0x0F matches the 15 bytes that follow: a two-byte descriptor header
			// that declares 0x0D more bytes, then those 13 bytes.
			dst[pos+idx] = 0x0F; idx++;
			dst[pos+idx] = 0x26; idx++;
			dst[pos+idx] = 0x0D; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0x49; idx++;
			dst[pos+idx] = (byte)0x44; idx++;
			dst[pos+idx] = (byte)0x33; idx++;
			dst[pos+idx] = (byte)0x20; idx++;
			dst[pos+idx] = (byte)0xFF; idx++;
			dst[pos+idx] = (byte)0x49; idx++;
			dst[pos+idx] = (byte)0x44; idx++;
			dst[pos+idx] = (byte)0x33; idx++;
			dst[pos+idx] = (byte)0x20; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
			dst[pos+idx] = (byte)0x0F; idx++;
		}
		
		if (videoStreamType != 0)
		{
		    // Each stream entry is 5 bytes: the type, two PID bytes with the reserved bits set,
		    // and two bytes giving a zero ES info length.
		    dst[pos+idx] = (byte)videoStreamType; idx++;
			
			accPID = videoPID;
			
			dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
			dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
			dst[pos+idx] = (byte)0xF0; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
		}
		
		if (audioStreamType != 0)
		{
		    dst[pos+idx] = (byte)audioStreamType; idx++;
			
			accPID = audioPID;
			
			dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
			dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
			dst[pos+idx] = (byte)0xF0; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
		}

		
		// update the sectionLength
		pmtSize = ((idx - pmtStart) + 4);
		// pmtSize counts from the program number through the CRC. With video and audio but no data
		// it is 5 + 2 + 2 + 5 + 5 + 4 = 23. Only a low byte is added, which is enough because the
		// largest layout here, with all three streams, totals 60.
		dst[pos+pmtStart-1] += (byte)(pmtSize & 0xFF);
		// CRC32
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, dst, pos+5, pmtSize - 1);
		// The CRC covers pmtSize - 1 bytes from pos+5, that is from the table ID through the last
		// stream entry. Its four bytes are stored least significant first.
		for(int i=0;i<4;i++)
		{
			dst[pos+idx] = (byte)(crc & 0xFF);
			idx++;
			crc >>= 8;
		}

		// fill the rest of the packet
		fillBlock(dst, pos+idx, TS_PACKETLEN - idx);
	}
	
	/**
	 * Writes the same bytes as fillPMT with dataPID at zero or below: no program descriptors and
	 * no metadata stream, only the optional video and audio entries.
	 */
	public static void fillPMT2(byte[] dst, int pos, long continuity, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pmtStart;
		int pmtSize;
		int idx = 0;
		// PMT PID
		int pidPMT = 0x0FFF;

		dst[pos+idx] = 0x47;
		idx++;

		// PMT PID
		dst[pos+idx] = (byte)(0x40 + ((pidPMT>>8) & 0x1F)); idx++;
		dst[pos+idx] = (byte)(pidPMT & 0xFF); idx++;
		dst[pos+idx] = (byte)(0x10 + (continuity & 0x0F)); idx++;
		// pointer field
		dst[pos+idx] = 0x00; idx++;
		// table ID
		dst[pos+idx] = 0x02; idx++;
		dst[pos+idx] = (byte)0xB0; idx++;
		// sectionLength
		dst[pos+idx] = 0x00; idx++;
		pmtStart = idx;
		// program number
		dst[pos+idx] = (byte)0x00; idx++;
		dst[pos+idx] = (byte)0x01; idx++;
		// version / current_next
		dst[pos+idx] = (byte)0xC1; idx++;
		dst[pos+idx] = 0x00; idx++;
		dst[pos+idx] = 0x00; idx++;
		
		// PCR PID: video stream if present, else audio
		int accPID = videoPID;
		if (videoStreamType == 0)
			accPID = audioPID;
		dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
		dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
		dst[pos+idx] = (byte)0xF0; idx++;
		// The program info length is always 0 here.
		dst[pos+idx] = (byte)0x00; idx++;
		
		if (videoStreamType != 0)
		{
		    dst[pos+idx] = (byte)videoStreamType; idx++;
			
			accPID = videoPID;
			
			dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
			dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
			dst[pos+idx] = (byte)0xF0; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
		}
		
		if (audioStreamType != 0)
		{
		    dst[pos+idx] = (byte)audioStreamType; idx++;
			
			accPID = audioPID;
			
			dst[pos+idx] = (byte)(0xE0 + (accPID >> 8)); idx++;
			dst[pos+idx] = (byte)(accPID & 0xFF); idx++;
			dst[pos+idx] = (byte)0xF0; idx++;
			dst[pos+idx] = (byte)0x00; idx++;
		}

		
		// update the sectionLength
		pmtSize = ((idx - pmtStart) + 4);
		// Uses the same length fix-up and CRC span as fillPMT.
		dst[pos+pmtStart-1] += (byte)(pmtSize & 0xFF);
		// CRC32
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, dst, pos+5, pmtSize - 1);
		for(int i=0;i<4;i++)
		{
			dst[pos+idx] = (byte)(crc & 0xFF);
			idx++;
			crc >>= 8;
		}

		// fill the rest of the packet
		fillBlock(dst, pos+idx, TS_PACKETLEN - idx);
	}
}
