/*
 * Holds the video facts that H264Utils.decodeAVCC reads from an avcC record. The getters expose
 * them through ICodecConfigInfoVideo, and toString renders the profile and level through
 * H264Utils.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/*
 * What an H.264 codec config (avcC record and its SPS) tells: see H264Utils.decodeAVCC.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	/**
	 * Bytes in each NAL unit's length prefix. decodeAVCC sets it to 1 to 4; it stays 4 if decoding
	 * never reaches it.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	/**
	 * Equals width after SPS decoding, widened by the sample aspect ratio when the SPS gives one.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		return "H.264 "+H264Utils.profileIDCToString(profileIDC)+" "+H264Utils.levelIDCToString(levelIDC)+" "+width+"x"+height+" display "+displayWidth+"x"+displayHeight+" fps "+frameRate;
	}
}
