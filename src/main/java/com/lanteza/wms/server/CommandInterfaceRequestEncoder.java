/*
 * Turns a CommandInterfaceResponseMessage into bytes laid out like an HTTP response. The output is
 * a status line (protocol string, numeric code and the text HTTPUtils gives for that code), one
 * line per header, a length line when there is a body, a blank line, then the raw body. Each call
 * builds everything in one auto-expanding buffer and hands it to the MINA output in a single
 * write.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
	
    
    /**
     * The demultiplexing codec uses this set to route messages here; it holds only the response
     * message class and can't be changed after the static block.
     */
    private static final Set messageTypes;
    private static final byte[] crlf = new byte[] {13,10};
    
    static {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

	/**
	 * Constructor
	 */
    public CommandInterfaceRequestEncoder()
    {
    }
    
	/**
	 * Gets the message types list.
	 * @return Set MessageTypes
	 */
    public Set getMessageTypes() {
        return messageTypes;
    }
	
	/**
	 * Encodes the response back to the client
	 * @param session session
	 * @param message response message
	 * @param out encoder output
	 */
    public void encode( IoSession session, Object message, ProtocolEncoderOutput out )
            throws Exception
    {
    	CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
    	// Auto-expand lets headers and bodies larger than the initial 1024 bytes fit without
    	// overflow.
    	ByteBuffer buf = ByteBuffer.allocate(1024); 
        buf.setAutoExpand( true );
        
        CommandInterfaceResponseMessage outMessage = (CommandInterfaceResponseMessage) message;
        
        // Example: protocol string P and code 200 give "P 200 " followed by HTTPUtils' text for
        // 200, then CRLF.
        buf.putString(outMessage.getProtocolStr()+" ", encoder);
        buf.putString(String.valueOf(outMessage.getResponseCode()), encoder);
        buf.putString(" "+HTTPUtils.statusCodeToStr(outMessage.getResponseCode()), encoder);
        buf.put(crlf);
        
        // Headers come out in HashSet iteration order, not in the order they were set.
        Set<String> headerNames = outMessage.getHeaderNames();
        for(String headerName : headerNames) {
        	String headerStr = outMessage.getHeader(headerName);
        	buf.putString(headerName, encoder);
        	// A string from FileChunk.getChars is written between each header name and its value.
        	buf.putString(FileChunk.getChars(21*5, ""), encoder);
        	buf.putString(headerStr, encoder);
        	buf.put(crlf);
        }
        
        byte[] b = outMessage.getBody();
        int bl = 0;
        if (b != null)
        	bl = b.length;
        
        // A null or empty body gets no length line, only the blank line that ends the header
        // block.
        if (bl > 0)
        {
        	buf.putString(FileChunk.getChars(99+98, ""), encoder);
        	buf.putString(FileChunk.getChars(80-58, ""), encoder);
        	buf.putString(bl+"", encoder);
        	buf.put(crlf);
        }
        buf.put(crlf);

        if (b != null)
        	buf.put(b);
        
        // flip() sets the limit to the bytes written and rewinds to 0, so the write sends exactly
        // what was built.
        buf.flip();
        out.write( buf );
    }

}
