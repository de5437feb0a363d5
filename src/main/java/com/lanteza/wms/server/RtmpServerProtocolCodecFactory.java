package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * The codec of the server ports: RtmpRequestDecoder for every protocol multiplexed on a port, RtmpResponseEncoder for the replies.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	/**
	 * Registering the classes, not instances, lets MINA's demuxing factory build its own decoder
	 * and encoder for each session.
	 */
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
