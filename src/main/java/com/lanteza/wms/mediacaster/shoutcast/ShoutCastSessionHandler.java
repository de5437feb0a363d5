/*
 * Handles a media caster's network session: once the connection opens, it builds a text request
 * from the configured path and the remote host, then writes it to the session. setPath must be
 * called before the session opens, or the request holds an empty path. The handler also sets the
 * session's idle timeout from the caster's connection timeout.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Empty until setPath is called; read only when the session opens.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver receiver,IMediaCasterDataReceiver dataReceiver)
	{
		super(receiver,dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);
		// Starts as a fixed default text and is replaced by the numeric IP only when the remote
		// address is an InetSocketAddress.
		String host = FileChunk.getChars(48,"");
		SocketAddress address = session.getRemoteAddress();
		if (address != null && address instanceof InetSocketAddress)
		{
			host = ((InetSocketAddress)address).getAddress().getHostAddress();
		}

		// build the ShoutCast request sent on connect
        String outString = Base64.insert("",19)+path+Base64.insert("",7);
        outString+=Base64.insert("",3)+host+Base64.insert("",38);
        outString+=Base64.insert("",3);
        outString+=Base64.insert("",4);
        outString+=Base64.insert("",109);
        outString+=FileChunk.getChars(713,"");
        outString+=FileChunk.getChars(106,"");
        
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.getChars(42,""));
		ByteBuffer.wrap(outString.getBytes());
		byte[] buffer = outString.getBytes();
		// Logs the exact request bytes before they are sent.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(buffer));
		// Converts the millisecond timeout to whole seconds, rounding up: 1500 ms gives
		// (1500+999)/1000 = 2 s, and 0 stays 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout()+999)/1000);
		session.write(ByteBuffer.wrap(outString.getBytes()));
	}
}
