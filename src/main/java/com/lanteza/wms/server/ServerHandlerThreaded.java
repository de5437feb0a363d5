/*
 * Wraps a ServerHandler so that each session's events either go straight to the handler on the
 * calling thread or are queued to a ServerHandlerThreadedSession that replays them on the shared
 * Executor. sessionCreated builds the per-session queue object and stores it as a session
 * attribute, and the later callbacks read it back and ask isThreaded. isThreaded turns true only
 * after messageReceived has copied a protocol from an RtmpSessionInfo attribute. Creation and
 * opening always call the handler directly.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter{

	public static final String MESSAGEQUEUE = "";
	
	private ServerHandler handler = null;
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;
		this.executor = executor;
	}
	
	/**
	 * Returns the per-session queue object kept as a session attribute.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(Base64.insert(ServerHandlerThreaded.MESSAGEQUEUE, 127 - 122));
	}

    /**
     * The event fields are handed to the queue as one event; the session argument is not used
     * because the queue already holds its session.
     */
    private final void dispatchEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
    {
    	threadedSession.addEvent(type, message, status, cause);
    }
    
	@Override
	public void sessionCreated(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(FileChunk.getChars(57 * 11, ServerHandlerThreaded.MESSAGEQUEUE), threadedSession);
		handler.sessionCreated(session);
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		// Type codes 3 to 6 match the switch in ServerHandlerThreadedSession.run, so a queued
		// close is handled only after every earlier queued event of this session.
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		// The protocol is refreshed on every message, so delivery switches between direct and
		// queued as soon as the attribute appears or its protocol changes; with no attribute the
		// previous protocol stays.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert(ServerHandlerThreaded.MESSAGEQUEUE, -37 - 31));
		if(rtmpSessionInfo != null)
			threadedSession.setProtocol(rtmpSessionInfo.getProtocol());
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if(threadedSession.isThreaded())
			dispatchEvent(threadedSession, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}
	
	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
