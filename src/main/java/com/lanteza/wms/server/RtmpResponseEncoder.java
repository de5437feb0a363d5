/*
 * Encodes RtmpResponseMessage objects for a MINA demuxing codec as an HTTP-style status line,
 * header lines, an optional content length line and a blank line, followed by the body.
 * outputHeader writes the header part and is shared by both paths. encode reads the session's
 * RtmpSessionInfo. For SSL sessions it copies header and body into one expanding buffer. Otherwise
 * it puts the header buffer in front of the message's body buffer list and writes them as a
 * FastMinaMessage along with their total byte count.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The demuxer uses this set, returned by getMessageTypes, to route only RtmpResponseMessage
	 * instances here.
	 */
	private static final Set messageTypes;

	static 
	{
		Set<Class<RtmpResponseMessage>> types = new HashSet<Class<RtmpResponseMessage>>();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	private static final byte[] crlfBytes = new byte[]{(byte) '\r', (byte) '\n'};
	
	/**
	 * Returns buf.position(), which equals the header size only when buf starts empty. With a null
	 * buf the header goes into a local buffer the caller never sees, and only the count is
	 * returned. When sendHeader is false, nothing is written and 0 is returned.
	 */
	public static int outputHeader(RtmpResponseMessage responseMessage, ByteBuffer buf)
	{
		if(buf == null)
		{
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}
		if(!responseMessage.isSendHeader())
			return 0;
		
		try
		{
			CharsetEncoder charsetEncoder = CharsetUtil.getDefaultCharset().newEncoder();
    		buf.putString(responseMessage.getProtocolStr()+" ",charsetEncoder);
    		buf.putString(String.valueOf(responseMessage.getResponseCode()),charsetEncoder);
    		String httpResponseStr = HTTPUtils.statusCodeToStr(responseMessage.getResponseCode());
    		buf.putString(" "+httpResponseStr,charsetEncoder);
    		buf.put(crlfBytes);		

    		Map<String, String> headers = responseMessage.getHeaders();
			// getHeaders fills default headers on first use. Lines are written in HashMap
			// iteration order, which is unspecified.
			for (Map.Entry<String, String> e : headers.entrySet())
			{
	    		buf.putString(e.getKey(),charsetEncoder);
	    		buf.putString(Base64.insert("", (-18-(-7))),charsetEncoder);
	    		buf.putString(e.getValue(),charsetEncoder);
	    		buf.put(crlfBytes);
			}
			
			boolean lengthSet = false;
			long contentLength = 0;
			if(responseMessage.isSendBody())
				contentLength = responseMessage.getBodyLength();
			// A non-negative forced length overrides the body length. For example, a 500-byte body
			// with forced -1 writes 500, forced 1000 writes 1000, and forced 0 writes no length
			// line at all.
			long forcedContentLength = responseMessage.getForcedContentLength();
			if (forcedContentLength >= 0)
			{
				contentLength = forcedContentLength;
				lengthSet=true;
			}

			// Without a forced value the line is always written, as 0 when the body is not sent. A
			// forced value is written only when positive.
			if ((!lengthSet && contentLength >= 0) || (lengthSet && contentLength > 0)) {
	    		buf.putString(FileChunk.getChars((110+29),""),charsetEncoder);
	    		buf.putString(String.valueOf(contentLength),charsetEncoder);
	    		buf.put(crlfBytes);
			}
    		// The empty line ends the header block.
    		buf.put(crlfBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return (buf.position()); 
	}

	/**
	 * Buffer capacity starts at 1024 plus the body size and grows as needed. Each put drains its
	 * body buffer, leaving its position at its limit.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
		
		ByteBuffer buf = ByteBuffer.allocate(1024+responseMessage.getContentLength());
		buf.setAutoExpand(true);
		
		try
		{
    		outputHeader(responseMessage, buf);
    		int totalSize = 0;
    		
    		if(responseMessage.isSendBody())
    		{
	    		List<ByteBuffer> bodyBufList = responseMessage.getBodyList();
	    		
	    		for(ByteBuffer bodyBuf : bodyBufList)
	    		{
	    			int remaining = (buf.limit()-buf.position());
	    			buf.put(bodyBuf);
	    			totalSize += remaining;
	    		}
    		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// flip sets the limit to the bytes written and the position to 0, so only encoded data is
		// sent.
		buf.flip();
		out.write(buf);
	}

	/**
	 * The session attribute must hold an RtmpSessionInfo; if it is missing, isSSL throws
	 * NullPointerException before anything is written.
	 */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars((286/61),""));
		if(sessionInfo.isSSL() == true)
		{
			encodeExpand(session, message, out);
			return;
		}

		try
		{
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
			
			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);

    		outputHeader(responseMessage, buf);
    		
			// Computed before flip, because flip resets position to 0. Example: a 300-byte body
			// after a 120-byte header gives 420.
			int totalSize = (responseMessage.isSendBody() ? responseMessage.getContentLength() : 0)+buf.position();
			
    		buf.flip();
    		
    		List<ByteBuffer> bodyBufList = responseMessage.getBodyList();
    		
    		// With the body turned off, clearing the list leaves at most the header buffer to
    		// send.
    		if(!responseMessage.isSendBody())
    		{
    			bodyBufList.clear();
    		}
    		
    		// Index 0 puts the header ahead of the body buffers in the written message.
    		if(responseMessage.isSendHeader())
    		{
    			// create the output buffer list
    			bodyBufList.add(0,buf);
    		}
    		
    		out.write(new FastMinaMessage(bodyBufList, totalSize));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
