/*
 * Adapts a MINA IoSession to IUDPTransportSession. init attaches the session and its handler.
 * write wraps the byte range and sends it, then increments the handler's sent counter. Calling
 * write before init, or with a null session, does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession {
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public RTPUDPTransportMinaSession() {
		super();
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler) {
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress) {
		try {
			if (this.session != null) {
				// An explicit destination is used only when the session supports addressed writes;
				// otherwise the datagram goes to the session's own peer.
				if (destAddress != null && this.session instanceof BroadcastIoSession) {
					((BroadcastIoSession) this.session).write(ByteBuffer.wrap(buffer, offset, length), destAddress);
				} else {
					this.session.write(ByteBuffer.wrap(buffer, offset, length));
				}
				// MINA writes are asynchronous, so this counts the writes issued, not the
				// datagrams actually delivered.
				if (udpHandler!=null) {
					udpHandler.incSentPacketCount();
				}
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, so callers cannot tell that a write failed.
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.getChars(122 + 52, "") + e.toString());
		}
	}
}
