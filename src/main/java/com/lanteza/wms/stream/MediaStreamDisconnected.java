package com.lanteza.wms.stream;

/**
 * A stream that no client, publisher or player is joined to: it holds the name, extension and
 * properties of a stream for the readers that work out a stream's length, bitrate or files.
 * It is marked as a play stream, so naming it does not register it as the publisher of the name.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		isPlay = true;
	}

	/**
	 * Publishing and trimming are left empty: no publisher sends packets to this stream.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
