/*
 * Decides, per stream name and stream, whether to packetize.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream);
}
