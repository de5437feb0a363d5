/*
 * Codec factory for media caster sessions that registers MediaCasterDecoder for incoming bytes and
 * MediaCasterEncoder for outgoing ByteBuffers with MINA's demultiplexing codec, and logs a message
 * when built.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory() 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(21*61, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
