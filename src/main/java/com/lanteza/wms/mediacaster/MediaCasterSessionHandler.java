/*
 * Connects a MINA I/O session to a media caster. When a session is created, a message queue, the
 * caster and a Boolean flag are stored as session attributes. When it opens, the remote IP is
 * recorded and the session is registered with the caster's virtual host; when it closes, it is
 * unregistered. Received messages are handed one at a time to the data receiver, and an exception
 * is logged and closes the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently draining messages, guarded by this handler's monitor. A thread
	 * only increments it after seeing zero, so it stays at 0 or 1, shared by every session this
	 * handler serves.
	 */
	private int activeCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super();
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session)
	{
		// Set up at creation so that a queue and the caster are already attached before the first
		// message arrives.
		session.setAttribute(FileChunk.getChars(14 + 16, ""), new ArrayList<Object>());
		session.setAttribute(FileChunk.getChars(-30 - -46, ""), mediaCaster);
		session.setAttribute(FileChunk.getChars(37 * 59, ""), new Boolean(false));
	}

	public void sessionOpened(IoSession session)
	{

		// Fallback IP text, kept when the remote address is not an InetSocketAddress.
		String ipAddress = FileChunk.getChars(47 * 45, "");
		SocketAddress clientSocketAddress = session.getRemoteAddress();
		if (clientSocketAddress instanceof InetSocketAddress)
		{
			ipAddress = ((InetSocketAddress)clientSocketAddress).getAddress().toString().replace("", "");
		}
		session.setAttribute(FileChunk.getChars(57 - 21, ""), ipAddress);

		// The session is added to the virtual host before the caster is told, and the host's open
		// notification comes last.
		VHost vh = (VHost)mediaCaster.getVHost();
		vh.addSession(session);
		mediaCaster.sessionOpened(session);
		vh.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		// On close the caster is told first and the host removes the session after, the reverse of
		// the opening order.
		VHost vh = (VHost)mediaCaster.getVHost();		
		mediaCaster.sessionClosed(session);
		vh.removeSession(session);
	}

	private final void dispatchData(IoSession session, Object message)
	{
		deliverData(session, message);
	}
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.getChars(-46 - -28, ""));
		session.close();
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// This session's pending-message queue, filled by calls that arrive while another thread
		// is draining.
		List<Object> msgQueue = (List<Object>)session.getAttribute(FileChunk.getChars(17 - -41, ""));

		boolean write = false;
		
		// Only one thread processes messages at a time; others queue theirs
		synchronized(this)
		{
			// A second arriving thread only queues its message and returns; the thread already
			// draining delivers it later, in arrival order.
			if (activeCount > 0)
			{
				msgQueue.add(message);
				return;
			}
			
			activeCount++;
			write = true;
		}
		
		Object msg = message;
		
		while(true)
		{
			if (write)
			{
				// A null message is taken as a request to close the session rather than as data.
				if (msg == null)
				{
					closeSession(session);
				}
				else
				{
					dispatchData(session, msg);
				}
			}

			// Checking for an empty queue and decrementing happen in one monitor block, the same
			// one queuing uses. A message is therefore either taken by this loop or arrives after
			// the count is back to zero and is handled by its own thread.
			synchronized(this)
			{
				if (msgQueue.size() > 0)
				{
					write = true;
					msg = msgQueue.remove(0);
				}
				else
				{
					write = false;
					activeCount--;
					break;
				}
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Logs the cause at debug level and then closes the session.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", 41 * 15)+cause.toString());
		session.close();
	}

	/**
	 * Each message is cast to a MINA ByteBuffer before it reaches the receiver. Without a
	 * receiver, the data is dropped.
	 */
	private final void deliverData(IoSession session, Object message)
	{
    	if (dataReceiver != null)
    		dataReceiver.onData((ByteBuffer)message);
	}

}
