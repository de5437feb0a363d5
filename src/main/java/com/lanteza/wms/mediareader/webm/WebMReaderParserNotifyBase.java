package com.lanteza.wms.mediareader.webm;

/*
 * Told by WebMReaderParser of each track it reads; does nothing unless overridden.
 */
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackType, byte[] codecPrivate, long defaultDuration, String codecName, String codecId, byte[] codecData)
	{
	}

	/**
	 * width and height are the pixel size; trackSize holds display width and height.
	 */
	public void onTrackVideo(long trackNumber, long trackUid, long width, long height, long[] trackSize, double frameRate, boolean adaptive)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long audioChannelCount, long audioBitDepth)
	{
	}
}
