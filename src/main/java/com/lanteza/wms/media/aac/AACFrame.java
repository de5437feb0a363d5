/*
 * Holds one AAC frame's decoded parameters. Package code fills them through set, which also
 * derives the channel count. The size and the error flag are set separately.
 */
package com.lanteza.wms.media.aac;

/*
 * One AAC frame's parameters: from an ADTS header (size includes the header) or from an AudioSpecificConfig.
 */
public class AACFrame
{
	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	/**
	 * Defaults to 1024 samples per frame until set replaces it.
	 */
	private int sampleCount = 1024;
	private int size = 0;
	/**
	 * True when the ADTS header carries no CRC, as AACUtils.decodeFrame reads it from the
	 * protection bit.
	 */
	private boolean errorBitsAbsent = true;

	void set(int profileObjectType, int rateIndex, int sampleRate, int channelIndex, int sampleCount)
	{
		this.profileObjectType = profileObjectType;
		this.rateIndex = rateIndex;
		this.sampleRate = sampleRate;
		this.channelIndex = channelIndex;
		// Channel config 7 means 7.1 sound, so it maps to 8 channels. Any other config is used as
		// the count itself, so 2 gives 2 and 0 stays 0.
		this.channels = channelIndex == 7 ? 8 : channelIndex;
		this.sampleCount = sampleCount;
	}

	void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}
}
