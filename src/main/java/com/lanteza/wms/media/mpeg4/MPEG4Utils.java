/*
 * Reads MPEG-4 part 2 video headers from raw bytes by scanning for 00 00 01 start codes.
 * decodeConfigBytes fills MPEG4CodecConfigInfo from the visual object sequence and video object
 * layer headers, then derives frame rate and display width. extractCodecBytes cuts the config
 * headers out of an RTP packet. formatPacket sets the packet's frame type from its first VOP and
 * rewraps its bytes as one fragment.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/*
 * MPEG-4 part 2 video (ISO 14496-2): config (visual object sequence, visual object, video object layer headers)
 * and frame types. MPEG2Utils does the same for MPEG-2.
 */
public class MPEG4Utils
{
	// pixel aspect ratios by aspect_ratio_info (Table 6-12)
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads data[i..i+2] unchecked; each caller's loop bound keeps those indexes inside the data.
	 */
	private static boolean isStartCode(byte[] data, int i)
	{
		return data[i] == 0 && data[i+1] == 0 && data[i+2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();

		// Visits every start code, so a later header of the same kind overwrites earlier values.
		for(int i=offset;i<offset+len-4;i++)
		{
			if (!isStartCode(data, i))
				continue;

			int startCode = data[i+3] & 0xFF;
			try
			{
				if (startCode == 0xB0)
				{
					// visual_object_sequence: profile_and_level_indication
					configInfo.profile_and_level_indication = data[i+4] & 0xFF;
					// The upper nibble is the profile and the lower the level: 0xF5 gives 15 and
					// 5.
					configInfo.profile = configInfo.profile_and_level_indication >> 4;
					configInfo.level = configInfo.profile_and_level_indication & 0x0F;
				}
				else if (startCode >= 0x20 && startCode <= 0x2F)
				{
					// video_object_layer
					BitReader br = new BitReader(data, i + 4, offset + len - (i + 4));
					br.skip(1); // random_accessible_vol
					configInfo.vo_type = br.getInt(8);
					configInfo.vo_ver_id = 1;
					if (br.getInt(1) == 1) // is_object_layer_identifier
					{
						configInfo.vo_ver_id = br.getInt(4);
						br.skip(3); // video_object_layer_priority
					}
					configInfo.aspect_ratio_info = br.getInt(4);
					// 15 means an explicit ratio follows. Codes 6 to 14 leave num and den at 0, so
					// display width later equals frame width.
					if (configInfo.aspect_ratio_info == 15)
					{
						configInfo.aspect_ratio_info_num = br.getInt(8);
						configInfo.aspect_ratio_info_den = br.getInt(8);
					}
					else if (configInfo.aspect_ratio_info < PIXEL_ASPECT.length)
					{
						configInfo.aspect_ratio_info_num = PIXEL_ASPECT[configInfo.aspect_ratio_info][0];
						configInfo.aspect_ratio_info_den = PIXEL_ASPECT[configInfo.aspect_ratio_info][1];
					}
					configInfo.vol_control_parameters = br.getInt(1);
					if (configInfo.vol_control_parameters == 1)
					{
						br.skip(3); // chroma_format, low_delay
						if (br.getInt(1) == 1) // vbv_parameters
							br.skip(79);
					}
					configInfo.shape = br.getInt(2);
					if (configInfo.shape == 3 && configInfo.vo_ver_id != 1)
						br.skip(4); // video_object_layer_shape_extension
					br.skip(1); // marker
					configInfo.time_base_den = br.getInt(16); // vop_time_increment_resolution
					br.skip(1); // marker
					configInfo.fixed_vop_rate = br.getInt(1);
					if (configInfo.fixed_vop_rate == 1)
					{
						int bits = 1;
						// Uses the fewest bits that can count up to the resolution: 30 gives 5
						// bits, since 1 << 5 = 32.
						while ((1 << bits) < configInfo.time_base_den)
							bits++;
						configInfo.time_base_num = br.getInt(bits); // fixed_vop_time_increment
					}
					// Only rectangular shape (0) carries width and height, each 13 bits set
					// between marker bits.
					if (configInfo.shape == 0)
					{
						br.skip(1);
						configInfo.frameWidth = br.getInt(13);
						br.skip(1);
						configInfo.frameHeight = br.getInt(13);
						br.skip(1);
						configInfo.progressive_frame = br.getInt(1) == 1 ? 0 : 1; // interlaced
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		if (configInfo.time_base_num > 0)
			configInfo.frameRate = (double)configInfo.time_base_den / (double)configInfo.time_base_num;

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if (configInfo.aspect_ratio_info_num > 0 && configInfo.aspect_ratio_info_den > 0)
			configInfo.displayWidth = (configInfo.frameWidth*configInfo.aspect_ratio_info_num)/configInfo.aspect_ratio_info_den;

		return configInfo;
	}

	// the config headers ahead of the first group of VOPs (00 00 01 B3) or VOP (00 00 01 B6), if they hold a video object layer
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] data = packet.toArray();

		if (data == null)
			return null;

		int configStart = -1;
		boolean hasVOL = false;
		// Stops at len - 3 so that data[i+3] stays in range.
		for(int i=0;i<len-3;i++)
		{
			if (!isStartCode(data, i))
				continue;

			int startCode = data[i+3] & 0xFF;
			// The config ends at the first group of VOPs or VOP. If no video object layer was seen
			// by then, there is nothing to return.
			if (startCode == 0xB3 || startCode == 0xB6)
			{
				if (hasVOL)
				{
					byte[] configBytes = new byte[i-configStart];
					System.arraycopy(data, configStart, configBytes, 0, configBytes.length);
					return configBytes;
				}
				break;
			}

			// Config starts at the first visual object sequence (B0), visual object (B5), video
			// object (00-1F) or video object layer (20-2F) start code. Codes between that point
			// and the end are kept with it.
			if (configStart < 0 && (startCode == 0xB0 || startCode == 0xB5 || startCode <= 0x2F))
				configStart = i;
			if (startCode >= 0x20 && startCode <= 0x2F)
				hasVOL = true;
		}

		return null;
	}

	public static boolean formatPacket(RTPPacket packet, byte[] extraData)
	{
		// the frame type from the vop_coding_type of the first VOP

		int frameType = 2; // inter frame

		int len = packet.getSize();
		byte[] data = packet.toArray();

		if (data == null)
			return false;

		// Unlike extractCodecBytes this reads data[i+4], so the bound is len - 4.
		for(int i=0;i<len-4;i++)
		{
			if (isStartCode(data, i) && data[i+3] == (byte)0xB6)
			{
				// The top two bits of the byte after B6 are vop_coding_type: 0 I, 1 P, 2 B, 3 S. P
				// and S keep the inter frame default.
				int vopCodingType = (data[i+4] >> 6) & 3;
				if (vopCodingType == 0)
					frameType = 1; // key frame
				else if (vopCodingType == 2)
					frameType = 3; // disposable inter frame (B-VOP)

				break;
			}
		}

		packet.setFrameType(frameType);
		// Whatever fragments the packet held are replaced by one fragment over its first len
		// bytes.
		packet.clearFragments();
		PacketFragment packetFragment = new PacketFragment(data, 0, len);
		packet.addFragment(packetFragment);

		return true;
	}
}
