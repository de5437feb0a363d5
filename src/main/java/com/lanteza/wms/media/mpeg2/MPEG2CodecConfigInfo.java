/*
 * Holds the MPEG-2 video parameters that MPEG2Utils.decodeConfigBytes reads from a sequence header
 * and its extension, and exposes them through the ICodecConfigInfoVideo getters. Fields start at
 * zero or false, so anything the parser did not reach reads as zero. toString joins the values
 * into one line and trims its last two characters.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Stays 0.0 unless the frame rate code indexes a table row with a positive denominator.
	 */
	public double frameRate = 0.0f;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Equals frameWidth unless an aspect ratio was found, in which case it is derived from the
	 * height.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 26+(50)));
		sb.append(FileChunk.getChars(89, "")+profile+Base64.insert("", -36-(25)));
		sb.append(FileChunk.getChars(11*(15), "")+level+FileChunk.getChars(23*(55), ""));
		sb.append(Base64.insert("", 29*51)+progressive+Base64.insert("", 3*3));
		sb.append(FileChunk.getChars(63*(19), "")+frameWidth+""+frameHeight+Base64.insert("", 13+(86)));
		sb.append(FileChunk.getChars(6, "")+displayWidth+""+displayHeight+FileChunk.getChars(72+(16), ""));
		sb.append(FileChunk.getChars(-30-33, "")+aspect_num+""+aspect_den+Base64.insert("", 1083/224));
		sb.append(FileChunk.getChars(725/109, "")+frameRate+FileChunk.getChars(1295/202, ""));
		sb.setLength(sb.length()-2);
		sb.append("");

		return sb.toString();
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		// A fixed codec id, not taken from the stream.
		return 11;
	}
}
