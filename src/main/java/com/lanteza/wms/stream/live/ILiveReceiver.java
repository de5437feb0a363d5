/*
 * Contract for a receiver of the raw bytes published to a live stream. MediaStreamLiveAbstract
 * passes the current message size as level and bufferLen, and the message's timecode, with every
 * chunk.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void close();
	public int getAudioMissing(int level);
	public int getVideoMissing(int level);
	public int getDataMissing(int level);
	public void addAudioData(byte[] data, int offset, int len, int bufferLen, long timecode);
	public void addVideoData(byte[] data, int offset, int len, int bufferLen, long timecode);
	public void addDataData(byte[] data, int offset, int len, int bufferLen, long timecode);
}
