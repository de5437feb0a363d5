/*
 * Parses H.264 codec config. breakApartAVCC walks an avcC record's length-prefixed SPS and PPS
 * lists into H264CodecConfigParts. decodeAVCC reads the NAL length size and the first SPS into
 * H264CodecConfigInfo. decodeSPS strips emulation prevention bytes, then reads SPS fields in
 * bitstream order with readUE and readSE, so every field ahead of a wanted one must be consumed
 * exactly for later values to line up. Both public parsers turn any exception from a short or
 * malformed record into a null return.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;

/*
 * H.264 codec config (avcC record, ISO 14496-15) and SPS (ITU-T H.264 7.3.2.1, E.1.1) parsing.
 * The reverse, building an avcC record, is RTPUtils.formatH264CodecConfig.
 */
public class H264Utils
{
	// Table E-1 sample aspect ratios, by aspect_ratio_idc
	private static final int[][] SAR = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	/**
	 * Named profiles for the listed ids; any other id comes back as its number in text.
	 */
	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
		}
		return profileIDC+"";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// The level id is ten times the level, so 31 gives "3.1" and 40 gives "4.0".
		return (levelIDC / 10)+"."+(levelIDC % 10);
	}

	// the SPS and PPSs of an avcC record, or null if it is cut short
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			// Skips the five fixed header bytes; the low 5 bits of byte 5 hold the SPS count.
			int pos = offset + 5;
			int numSPS = data[pos++] & 0x1f;
			for (int i = 0; i < numSPS; i++)
			{
				byte[] sps = readParameterSet(data, pos);
				pos += 2 + sps.length;
				// Only the first SPS is kept, but every SPS is stepped over so that pos reaches
				// the PPS count.
				if (parts.sps == null)
					parts.sps = sps;
			}
			int numPPS = data[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				byte[] pps = readParameterSet(data, pos);
				pos += 2 + pps.length;
				parts.ppss.add(pps);
			}
			// Lengths are only checked against len once all sets are read; running off the array
			// itself throws and also yields null.
			if (pos > offset + len || parts.sps == null)
				return null;
		}
		catch (Exception e)
		{
			return null;
		}
		return parts;
	}

	private static byte[] readParameterSet(byte[] data, int pos)
	{
		// Two-byte big-endian length, then that many bytes, e.g. 00 19 gives a 25-byte set.
		int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
		byte[] ps = new byte[len];
		System.arraycopy(data, pos + 2, ps, 0, len);
		return ps;
	}

	// an avcC record: NAL unit length size, and from its first SPS the profile, level, size, cropping, aspect and frame rate
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			// The low two bits of byte 4 hold the length size minus one, so 0xFF gives 4.
			info.nalUnitLen = (data[offset+4] & 0x03) + 1;
			// Offset 6 is past the SPS count byte, so only the first SPS is decoded.
			byte[] sps = readParameterSet(data, offset + 6);
			decodeSPS(sps, info);
		}
		catch (Exception e)
		{
			return null;
		}
		return info;
	}

	private static void decodeSPS(byte[] nal, H264CodecConfigInfo info)
	{
		// drop the emulation prevention bytes (00 00 03)
		byte[] rbsp = new byte[nal.length];
		int len = 0;
		int zeros = 0;
		// Starts at 1 to drop the one-byte NAL header. For 00 00 03 01 the 03 follows two zeros
		// and is dropped, giving 00 00 01.
		for (int i = 1; i < nal.length; i++)
		{
			if (zeros >= 2 && nal[i] == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = nal[i] == 0 ? zeros + 1 : 0;
			rbsp[len++] = nal[i];
		}

		BitReader br = new BitReader(rbsp, 0, len);
		info.profileIDC = br.getInt(8);
		br.skip(8); // constraint flags
		info.levelIDC = br.getInt(8);
		readUE(br); // seq_parameter_set_id

		int chromaFormat = 1;
		int p = info.profileIDC;
		// Only these high profiles carry chroma format, bit depth and scaling matrices; others
		// assume 4:2:0 (chroma format 1).
		if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
		{
			chromaFormat = readUE(br);
			if (chromaFormat == 3)
				br.skip(1); // separate_colour_plane_flag
			readUE(br); // bit_depth_luma_minus8
			readUE(br); // bit_depth_chroma_minus8
			br.skip(1); // qpprime_y_zero_transform_bypass_flag
			if (br.getBit() == 1) // seq_scaling_matrix_present_flag
			{
				for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
				{
					if (br.getBit() == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}

		readUE(br); // log2_max_frame_num_minus4
		int picOrderCntType = readUE(br);
		// Type 2 has no extra fields, so only types 0 and 1 need skipping.
		if (picOrderCntType == 0)
			readUE(br); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			br.skip(1); // delta_pic_order_always_zero_flag
			readSE(br); // offset_for_non_ref_pic
			readSE(br); // offset_for_top_to_bottom_field
			int cycle = readUE(br);
			for (int i = 0; i < cycle; i++)
				readSE(br); // offset_for_ref_frame
		}
		readUE(br); // max_num_ref_frames
		br.skip(1); // gaps_in_frame_num_value_allowed_flag

		int widthInMbs = readUE(br) + 1;
		int heightInMapUnits = readUE(br) + 1;
		int frameMbsOnly = br.getBit();
		if (frameMbsOnly == 0)
			br.skip(1); // mb_adaptive_frame_field_flag
		br.skip(1); // direct_8x8_inference_flag

		info.width = widthInMbs * 16;
		// Sizes count 16-pixel macroblocks, and field coding (frameMbsOnly 0) doubles height. For
		// 1080p: 120 MBs give 1920 wide, and 68 map units give 1088 high. A bottom crop of 4 with
		// 4:2:0 (cropUnitY 2) then gives 1080.
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16;
		if (br.getBit() == 1) // frame_cropping_flag
		{
			int cropUnitX = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
			int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
			// Java evaluates the operands left to right, so these read the left then right
			// offsets, and below the top then bottom.
			info.width -= cropUnitX * (readUE(br) + readUE(br));
			info.height -= cropUnitY * (readUE(br) + readUE(br));
		}
		info.displayWidth = info.width;
		info.displayHeight = info.height;

		if (br.getBit() == 1) // vui_parameters_present_flag
		{
			if (br.getBit() == 1) // aspect_ratio_info_present_flag
			{
				int aspectRatioIdc = br.getInt(8);
				int sarNum = 0;
				int sarDen = 1;
				if (aspectRatioIdc == 255)
				{
					sarNum = br.getInt(16);
					sarDen = br.getInt(16);
				}
				else if (aspectRatioIdc < SAR.length)
				{
					sarNum = SAR[aspectRatioIdc][0];
					sarDen = SAR[aspectRatioIdc][1];
				}
				if (sarNum > 0 && sarDen > 0)
					info.displayWidth = (info.width * sarNum) / sarDen;
			}
			if (br.getBit() == 1) // overscan_info_present_flag
				br.skip(1);
			if (br.getBit() == 1) // video_signal_type_present_flag
			{
				br.skip(4); // video_format, video_full_range_flag
				if (br.getBit() == 1) // colour_description_present_flag
					br.skip(24);
			}
			if (br.getBit() == 1) // chroma_loc_info_present_flag
			{
				readUE(br);
				readUE(br);
			}
			if (br.getBit() == 1) // timing_info_present_flag
			{
				// Masked to keep the 32-bit fields unsigned.
				long numUnitsInTick = br.getInt(32) & 0xffffffffL;
				long timeScale = br.getInt(32) & 0xffffffffL;
				if (numUnitsInTick > 0)
					info.frameRate = (double)timeScale / (double)(2 * numUnitsInTick);
			}
		}
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size && nextScale != 0; j++)
		{
			// Deltas wrap modulo 256; a nextScale of 0 ends the list early and keeps lastScale.
			nextScale = (lastScale + readSE(br) + 256) % 256;
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	// exp-Golomb ue(v)
	private static int readUE(BitReader br)
	{
		int leadingZeros = 0;
		while (br.getBit() == 0)
			leadingZeros++;
		// Bits 00101: two zeros, then 01 read as 1, give (4 - 1) + 1 = 4.
		return (1 << leadingZeros) - 1 + br.getInt(leadingZeros);
	}

	// exp-Golomb se(v)
	private static int readSE(BitReader br)
	{
		int k = readUE(br);
		// Odd codes map to positive values and even to negative: 1 gives 1, 2 gives -1, 3 gives 2.
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}
}
