/*
 * Implements ILivePlayer with no effect: init and close do nothing, play() reports nothing to
 * send, and play(out, ...) writes nothing and returns 0 bytes.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * <p>
 * A live player that has nothing to send.
 * </p>
 */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public void close()
	{
	}

	public boolean play()
	{
		return false;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		return 0;
	}
}
