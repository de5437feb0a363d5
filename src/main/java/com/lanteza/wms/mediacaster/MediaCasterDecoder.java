/*
 * Decoder that accepts every incoming buffer and turns it into a MediaCasterMessage holding a copy
 * of the buffer's bytes. It logs at construction and on each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(892/216, ""));
	}
	
	/**
	 * Always returns OK, so the demultiplexer picks this decoder for any data without waiting for
	 * more bytes.
	 */
	public MessageDecoderResult decodable(IoSession session,ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(16-54, ""));
		return MessageDecoderResult.OK;
	}
	
    /**
     * Reads limit() bytes from the buffer into a new array, so the message owns its own copy;
     * returning OK reports a decoded message.
     */
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(162/54, ""));
    	MediaCasterMessage message = new MediaCasterMessage();
	    byte[] b = new byte[in.limit()];
	    in.get(b);
	    message.setMessage(b);
    	out.write(message);
    	return MessageDecoderResult.OK;
    }
}
