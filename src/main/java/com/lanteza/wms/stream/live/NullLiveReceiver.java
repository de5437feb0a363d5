/*
 * Receives audio, video and data bytes without storing them, keeping only a running byte count per
 * kind of message for the missing-byte queries.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * <p>
 * A live receiver that keeps nothing: it only counts how much of each message has arrived.
 * </p>
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Bytes counted so far of the current message, per kind; reset to 0 once a message is
	 * complete.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
	}

	public void close()
	{
	}

	public int getAudioMissing(int level)
	{
		// Bytes still to arrive: for a 100-byte message with 60 counted, 100 - 60 gives 40.
		return level - audioLevel;
	}

	public int getVideoMissing(int level)
	{
		return level - videoLevel;
	}

	public int getDataMissing(int level)
	{
		return level - dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		audioLevel += len;
		// Reaching bufferLen ends the message: 60 + 40 with bufferLen 100 gives 100, so the count
		// goes back to 0 for the next message.
		if (audioLevel >= bufferLen)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= bufferLen)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int bufferLen, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= bufferLen)
			dataLevel = 0;
	}
}
