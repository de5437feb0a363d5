/*
 * Encoder for outgoing ByteBuffer messages that passes each one to the output unchanged, logging
 * on construction and on each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Holds only ByteBuffer. The demultiplexing codec uses this set to route messages of that type
	 * here, and the set is unmodifiable so callers can't change the routing.
	 */
	private static final Set messageTypes;
    static
    {
        Set types = new HashSet();
        types.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(types);
    }
    
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 71-67));
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(43*11, ""));
	    // The cast fails for anything that is not a ByteBuffer; the registered type set keeps
	    // other message types from arriving here.
	    out.write((ByteBuffer)message);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 96+24));
	    return messageTypes;
	}
}
