/*
 * Registry of RTP sessions for one virtual host, keyed by session id, with create and destroy
 * notifications. Ids come from the server-wide client id generator via getNextSessionId and are
 * handed back to it when a session is removed. The map and the listener list each have their own
 * lock. Notification copies the listener list first so that listeners run without that lock held.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	
	private IVHost vhost = null;

	private List<IRTPSessionNotify> notifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
		
	/**
	 * Returns a copy of the keys taken under the lock, so callers can iterate while sessions are
	 * added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized(sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}

	/**
	 * Only non-negative numeric ids go back to the generator: "abc" fails to parse and "-3" parses
	 * below zero, so both are ignored.
	 */
	public void releaseSessionId(String sessionId)
	{
		// release back to the server's ClientIdGenerator
		int idInt = -1;
		try
		{
			idInt = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
		}
		if (idInt >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(idInt);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return session;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession existingSession = null;
		synchronized(sessions)
		{
			existingSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return existingSession;
	}
	
	/**
	 * Stamps the session with this registry's vhost; an existing session with the same id is
	 * replaced without notice.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void addSessionListener(IRTPSessionNotify notifier)
	{
		synchronized(notifiers)
		{
			notifiers.add(notifier);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify notifier)
	{
		synchronized(notifiers)
		{
			notifiers.remove(notifier);
		}
	}

	/**
	 * Listeners are told first, then the application's modules, and each step has its own catch so
	 * a failure in one still lets the other run. An exception from one listener skips the
	 * listeners after it in the loop.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession); // for listeners using IRTPSessionNotify
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(124, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession); // for application modules
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 98) + e.toString());
		}

	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(-5, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(24, "") + e.toString());
		}
		
	}
	
	/**
	 * Copying under the lock lets a listener add or remove listeners during its callback without a
	 * concurrent modification error and without the lock held.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		// iterate through notifiers and notify all avoid locked code problems
		ArrayList<IRTPSessionNotify> tmpNotifiers = null;
		synchronized(notifiers)
		{
			tmpNotifiers = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		
		for(IRTPSessionNotify notifier : tmpNotifiers)
		{
			notifier.onRTPSessionCreate(rtpSession);
		}				
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		// iterate through notifiers and notify all avoid locked code problems
		ArrayList<IRTPSessionNotify> tmpNotifiers = null;
		synchronized(notifiers)
		{
			tmpNotifiers = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		
		for(IRTPSessionNotify notifier : tmpNotifiers)
		{
			notifier.onRTPSessionDestroy(rtpSession);
		}				
	}
}
