/*
 * Bridges one MINA network session to an INetConnection. On creation it stores an RtmpSessionInfo
 * and the connection as session attributes and registers the session with the vhost; on close it
 * unregisters it and tells the idle handler. Incoming messages and idle events both reach
 * processRequest. That method services the request through NetConnectionAdapter, writes any
 * response, notifies the vhost once that the session opened, and closes the session when the
 * response asks. messageReceived and sessionIdle share an in-handler counter and message queue, so
 * one thread drains the work while later callers only enqueue.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * NetConnection session handler.
 */
public class NetConnectionSessionHandler extends IoHandlerAdapter 
{
    
    /** The netConnection */
    private INetConnection netConnection = null;

    /** The vhostname */
    private String vhostName = "";
    
    /**
     * Instantiates a new net connection session handler.
     *
     * @param netConnection the net connection
     */
    public NetConnectionSessionHandler(INetConnection netConnection)
    {
        super();
        this.netConnection = netConnection;

        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(-40 - 13,""));

        // Cached once here and passed to every RtmpResponseMessage this handler creates.
        vhostName = netConnection.getAppInstance().getVHost().getName();
    }

    /**
     * Gets the session info.
     *
     * @param session the session
     * @return the session info
     */
    private final RtmpSessionInfo getSessionInfo(IoSession session)
    {
    	// Callers use the result without a null check, so the attribute must be set before any
    	// message or idle event arrives.
    	return (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(77 - 13,""));
    }
        
    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#sessionCreated(org.apache.mina.common.IoSession)
     */
    public void sessionCreated(IoSession session) 
    {
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(33 + 28,""));
        // Stores a fresh session info that later events read back and mutate.
        session.setAttribute(Base64.insert("", 37 + 60), new RtmpSessionInfo(false, FileChunk.getChars(107 + 20,"")));
        // The connection is also stored on the session so code holding only the IoSession can
        // reach it.
        session.setAttribute(Base64.insert("", 82 + 24), netConnection);
        ((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
    }
  
    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#sessionClosed(org.apache.mina.common.IoSession)
     */
    public void sessionClosed(IoSession session) 
    {
        ((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);

        // The idle handler is optional; when none is set, close goes unreported.
        INetConnectionIdle callback = netConnection.getIdleHandler();
        if (callback != null)
            callback.onSessionClosed(netConnection, session);        
    }

    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#sessionOpened(org.apache.mina.common.IoSession)
     */
    public void sessionOpened(IoSession session) 
    {

        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 57*51));

        // Fallback address, kept when the remote address is not an InetSocketAddress.
        String ipAddress = Base64.insert("", 35 * 37);
        
        SocketAddress sockAddr = session.getRemoteAddress();
        if (sockAddr instanceof InetSocketAddress)
            ipAddress = ((InetSocketAddress)sockAddr).getAddress().toString().replace("", "");
         

        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-7 - -25,""));
        // Protocol 1 makes processRequest write only the response body, not the whole response
        // object.
        sessionInfo.setProtocol(1);
        sessionInfo.setIpAddress(ipAddress);

        // A null request is serviced for the opening step; any response is written, and this first
        // pass also triggers the vhost session-open notification.
        processRequest(session, sessionInfo, null, new RtmpResponseMessage(vhostName));
                
        INetConnectionIdle callback = netConnection.getIdleHandler();
        if (callback != null)
            callback.onSessionOpened(netConnection, session);        
    }
    
    /**
     * Processes the incoming RTMP message.
     *
     * @param session the session
     * @param message the message
     */
    private final void processMessage(IoSession session, Object message)
    {
    	// The message is cast to RtmpRequestMessage, so any other object type throws
    	// ClassCastException here.
    	processRequest(session, (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1116 / 206, "")), (RtmpRequestMessage)message, new RtmpResponseMessage(vhostName));
    }
    
    /**
     * Process idle message
     *
     * @param session the session
     */
    private final void processIdle(IoSession session)
    {
        INetConnectionIdle handler = netConnection.getIdleHandler();
        if (handler != null)
        	handler.onIdle(netConnection, session);       
        
        // Builds a synthetic type-3 request carrying the idle time. For example, a current time of
        // 10,000 ms and a last read at 7,500 ms give a value of 2,500. The idle handler has
        // already run by this point.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -25 - -56));
        RtmpResponseMessage response = new RtmpResponseMessage(vhostName); 
    	RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);
    	request.setType(3);
    	request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
    	processRequest(session, sessionInfo, request, response);
    }

    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#sessionIdle(org.apache.mina.common.IoSession, org.apache.mina.common.IdleStatus)
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
        RtmpSessionInfo sessionInfo = getSessionInfo(session);
        
    	Object message = null;
    	
    	synchronized(this)
    	{
	    	// Another thread is inside the loop, so a null marker is queued, and that thread later
	    	// runs processIdle for it.
	    	if(sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(null);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}
    	
    	// A null message stands for an idle event and any other value for a received message; the
    	// loop keeps draining the queue until it stops.
    	while(true)
    	{
    		if (message == null)
    			processIdle(session);
    		else
    			processMessage(session, message);

    	    synchronized(this)
    	    {
    	    	// Records whether the step just finished was an idle step, so two idle markers in
    	    	// a row end the loop instead of running processIdle twice in succession.
    	    	boolean idle = (message == null);
    	    	if(!sessionInfo.isMessageQueueEmpty())
    	    	{
	    	    	message = sessionInfo.getFirstMessageQueue();
	    	    	if (message == null && idle)
	    	    	{
	    	    		sessionInfo.decInHandler();
	    	    		break;
	    	    	}
    	    	}
    	    	else
    	    	{
	    	    	// The counter is released under the same lock that enqueuers check, so a new
	    	    	// arrival either sees zero and processes its own work or was queued before
	    	    	// this check.
	    	    	sessionInfo.decInHandler();
	    	    	break;
    	    	}
    	    }
    	}    
    }
    
    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#messageReceived(org.apache.mina.common.IoSession, java.lang.Object)
     */
    public void messageReceived(IoSession session, Object message) 
    {
    	RtmpSessionInfo sessionInfo = getSessionInfo(session);
    	
    	synchronized(this)
    	{
	    	// A message arriving while another thread drains this session is queued for that
	    	// thread and not processed here.
	    	if(sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(message);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}
    	
    	while(true)
    	{
    		if (message == null)
    			processIdle(session);
    		else
    			processMessage(session, message);

    	    synchronized(this)
    	    {
    	    	boolean idle = (message == null);
    	    	if(!sessionInfo.isMessageQueueEmpty())
    	    	{
	    	    	message = sessionInfo.getFirstMessageQueue();
	    	    	if (message == null && idle)
	    	    	{
	    	    		sessionInfo.decInHandler();
	    	    		break;
	    	    	}
    	    	}
    	    	else
    	    	{
	    	    	sessionInfo.decInHandler();
	    	    	break;
    	    	}
    	    }
    	}
    }
    
    /* (non-Javadoc)
     * @see org.apache.mina.common.IoHandlerAdapter#exceptionCaught(org.apache.mina.common.IoSession, java.lang.Throwable)
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	// Any exception marks the session info closed with client id -1 and closes the session.
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("", 771/240)+cause.toString());
    	
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 19*59));
        sessionInfo.setOpen(false); 
        sessionInfo.setClosed(true);
        sessionInfo.setClientId(-1);
        session.close();
    }    
    
    /**
     * Process request.
     *
     * @param session the session
     * @param sessionInfo the sessionInfo
     * @param request the request
     * @param response the response
     */
    private final void processRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// Re-reads the session info from the session; this copy is the one used for the one-time
    	// open notification flag.
    	RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
    	
        NetConnectionAdapter.service(netConnection, request, response);

        int protocol = sessionInfo.getProtocol();
        
        if(response.getContentLength() > 0)
        {
        	// Protocol 1 writes just the body. Other protocols write the whole response, and
        	// join() blocks until that write completes.
        	if (protocol == 1)
        	{
        		session.write(response.getBody());
        	}
        	else
        	{
	            session.write(response).join();
        	}
        }
        
        // The vhost is told of the session opening only once, after the first request this session
        // processes.
        if (!rtmpSessionInfo.isDidNotifySessionOpen())
        {
        	VHost vhost = (VHost)netConnection.getAppInstance().getVHost();
        	vhost.notifySessionOpen(session, 17, null);
        	rtmpSessionInfo.setDidNotifySessionOpen(true);
        }
        
        // When servicing marked the response as closing, the session state is updated exactly as
        // in exceptionCaught, and then the socket is closed.
        if(response.isDidClose())
        {
            sessionInfo.setOpen(false); 
            sessionInfo.setClosed(true);
            sessionInfo.setClientId(-1);
            session.close();
        }
    }
    

}
