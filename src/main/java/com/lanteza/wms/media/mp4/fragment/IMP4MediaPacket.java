package com.lanteza.wms.media.mp4.fragment;

/*
 * One sample of a fragment that MP4FragmentWriter writes.
 */
public interface IMP4MediaPacket
{
	public int getSize();
	public long getTimecode();
	/**
	 * The composition time offset that the ctts box records for this sample.
	 */
	public long getCTTS();
	public int getFrameType();
}
