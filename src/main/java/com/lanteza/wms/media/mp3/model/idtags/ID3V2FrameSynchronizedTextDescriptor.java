package com.lanteza.wms.media.mp3.model.idtags;

/*
 * One entry of a synchronised text (SYLT) frame: a text and the time stamp it is shown at.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	/**
	 * Both values are fixed here; the class has no setters.
	 */
	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
