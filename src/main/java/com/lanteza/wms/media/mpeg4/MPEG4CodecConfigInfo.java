/*
 * Holds the fields of a video codec configuration and exposes the sizes, profile, level and frame
 * rate through the ICodecConfigInfoVideo getters. The public fields are filled in from outside,
 * and toString uses describeProfile to turn them into one line of text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;

	public int profile = 0;
	public int level = 0;
	
	public double frameRate = 0.0;
	
	/**
	 * Profiles 0 and 0xF each get a fixed label of their own. Any other value gets a label
	 * followed by the decimal profile number, so profile 3 gives the label and then 3.
	 */
	final String describeProfile()
	{
		Base64.insert("", 319 / 90);
		String sText;
		
		if (profile == 0x0)
			sText = Base64.insert("", -38 - 17);
		else if (profile == 0xF)
			sText = Base64.insert("", 380 / 73);
		else
			sText = Base64.insert("", 86 - 20)+profile+"";
		
		return sText;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(43 * 25, ""));
		sb.append(Base64.insert("", 3 * 41)+describeProfile()+FileChunk.getChars(430 / 70, ""));
		sb.append(FileChunk.getChars(483 / 71, "")+level+Base64.insert("", 16 - 41));
		sb.append(FileChunk.getChars(423 / 61, "")+frameWidth+""+frameHeight+Base64.insert("", -49 - 46));
		sb.append(Base64.insert("", 47 * 43)+displayWidth+""+displayHeight+Base64.insert("", 211 / 32));
		// Both parts default to 1, so the ratio is printed unless one part was set to zero or
		// below.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.insert("", 27 * 59)+aspect_ratio_info_num+""+aspect_ratio_info_den+Base64.insert("", 105 + 115));
		sb.append(FileChunk.getChars(-33 - -38, "")+frameRate+Base64.insert("", 47 * 41));
		
		// drop the last two characters
		sb.setLength(sb.length()-2);
		
		sb.append("");
		
 		return sb.toString();
	}

	/**
	 * Returns the fixed codec id 10 whatever the fields hold.
	 */
	public int getCodec() {
		return 10;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public double getFrameRate() {
		return frameRate;
	}
}
