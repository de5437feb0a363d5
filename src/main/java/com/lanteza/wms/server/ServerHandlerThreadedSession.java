/*
 * Serialises one session's events onto an Executor. addEvent appends to a FIFO under a lock and
 * submits this object as a task only when no drain is pending. run then polls and dispatches
 * events one at a time to the ServerHandler until the queue is empty. The scheduled flag and the
 * queue are shared between the two under the lock, which keeps at most one drain per session, so
 * handler calls for a session never overlap and keep arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable{
	
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment a drain task is submitted until run finds the queue empty; both changes
	 * happen under lock, so an event added during a drain is either picked up by it or submits a
	 * new one.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * 0 means not yet known; only 1, 16 and 17 make isThreaded true.
	 */
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		return (protocol == 1 || protocol == 16 || protocol == 17);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}
	
	public void setProtocol(int p)
	{
		protocol = p;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
    public void addEvent(int eventType, Object message, IdleStatus status, Throwable cause)
    {
		synchronized (lock) {
			
			// consecutive idle events (type 5) are collapsed into one
			boolean skip = false;
			// Only the newest still-queued event is checked, so an idle is dropped only while an
			// idle waits at the tail; e.g. queue [4,5] plus 5 stays [4,5], but [5,4] plus 5
			// becomes [5,4,5].
			if(eventType == 5 && events.size() > 0)
			{
				ServerHandlerEvent lastEvent = events.getLast();
				if(lastEvent.getType() == 5)
					skip = true;
			}
			
			if(skip != true)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, message, status, cause);
				events.add(event);
				if(scheduled == false)
				{
					scheduled = true;
					executor.execute(this);
				}
				
			}
    	}
 
    }
    
    public void run()
    {
    	while(true)
    	{
    		ServerHandlerEvent event = null;
    		
    		synchronized (lock) 
    		{
    			event = events.poll();
    			
    			if(event == null)
    			{
            	    scheduled = false;
    				break;
    			}
    		}
    		
    		// Handler calls run outside the lock so addEvent is not blocked meanwhile; an
    		// exception from one event is logged at debug level and the loop goes on to the next,
    		// and an unknown type does nothing.
    		try
    		{
	    		switch(event.getType())
	    		{
	    		case 1: // session created
	    			handler.sessionCreated(session);
	    			break;
	    		case 2: // session opened
	    			handler.sessionOpened(session);
	    			break;
	    		case 3: // session closed
	    			handler.sessionClosed(session);
	    			break;
	    		case 4: // message received
	    			handler.messageReceived(session, event.getMessage());
	    			break;
	    		case 5: // session idle
	    			handler.sessionIdle(session, event.getStatus());
	    			break;
	    		case 6: // exception caught
	    			handler.exceptionCaught(session, event.getCause());
	    			break;
	    		}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.getChars(30 - 16, "") + e.toString());
    		}
    	}
    	
    }
    
}
