/*
 * The outcome of a media reader seek: the timecode reached, the video timecode reached, and the
 * stream positions for both, all read-only from outside the package.
 */
package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
	protected long resultTimecode = 0;
	protected long resultVideoTimecode = 0;
	protected IMediaReaderStreamPosition streamPos = null;
	protected IMediaReaderStreamPosition videoStreamPos = null;

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}
}
