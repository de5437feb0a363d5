/*
 * Takes what a ShoutCast stream yields: header and metadata maps, the AAC codec config and AAC
 * frames with their bytes, MP3 frames with rate, channel and header data, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> map);
	public void onHeaderData(Map<String, String> map);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameBytes, long timecode);
	public void onFrameAAC(AACFrame aacFrame, byte[] frameBytes, long dataOffset);
	public void onFrameMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels, byte[] mp3FrameHeader, byte[] frameInfo, byte[] frameData);
	public void onTrim();
}
