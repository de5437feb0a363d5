/*
 * Keeps the HTTP streaming sessions of one virtual host in a map keyed by session id, guarded by
 * locking on the map itself. Ids come from the server-wide client id generator and go back to it
 * whenever a session is removed. checkTimeout sweeps a snapshot of the ids, shuts down expired
 * sessions, and notifies registered listeners and the application's module functions before
 * removing each one. Listener lists are copied under their own lock before each notification.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
  /**
   * Every access locks this map; session objects are returned and used outside that lock.
   */
  private Map<String, IHTTPStreamerSession> sessions = new HashMap();
  private IVHost vhost = null;
  
  private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList();
  
  public HTTPStreamerSessions(IVHost vhost)
  {
    this.vhost = vhost;
  }
  
  /**
   * Works on a copy of the ids so the map lock is not held while sessions shut down or callbacks
   * run; each expiry check and shutdown happens under the session's own lock.
   */
  public void checkTimeout(long curTime) {
    List<String> sessionIds = getSessionIds();
    
    for (String sessionId : sessionIds)
    {
      // Null when another thread removed the session after the id snapshot was taken; such ids are
      // skipped.
      IHTTPStreamerSession session = getSession(sessionId);
      if (session != null)
      {
        boolean isTimeout = false;
        synchronized (session.getLock())
        {
          if (session.isTimeout(curTime))
          {
            session.shutdown();
            isTimeout = true;
          }
        }
        
        if (isTimeout)
        {
          // Each callback has its own try block, so one failing callback neither stops the later
          // ones nor prevents the removal at the end.
          try {
            notifySessionDestroy(session);
          }
          catch (Exception ex) {
            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 54 - 15) + ex.toString());
          }
          
          IApplicationInstance appInstance = session.getAppInstance();
          if (appInstance != null)
          {
            try
            {
              appInstance.getModFunctions().onHTTPSessionDestroy(session);
            }
            catch (Exception ex) {
              WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 31 - 2) + ex.toString());
            }
            
            if ((session instanceof HTTPStreamerSessionCupertino))
            {
              try
              {
                appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session);
              }
              catch (Exception ex) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 126 / 36) + ex.toString());
              }
              
            }
            
            if ((session instanceof HTTPStreamerSessionSmoothStreamer))
            {
              try
              {
                appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session);
              }
              catch (Exception ex) {
                WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 63 - 39) + ex.toString());
              }
            }
            
            // protocol 2 identifies San Jose sessions
            if (session.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
            {
              // The cast here depends on the reported protocol, not on an instanceof check, and
              // any exception it throws is caught and logged by the handler below.
              try
              {
                appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
              }
              catch (Exception ex)
              {
                WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 709 / 110) + ex.toString());
              }
              
            }
          }
          
          // Runs for every expired session, including one without an application instance, and
          // also returns its id to the generator.
          removeSession(sessionId);
        }
      }
    }
  }
  
  public List<String> getSessionIds() {
    List<String> sessionIdList = new ArrayList();
    synchronized (this.sessions)
    {
      sessionIdList.addAll(this.sessions.keySet());
    }
    return sessionIdList;
  }
  
  public String getNextSessionId() {
    return getNextSessionId(null);
  }
  
  /**
   * A positive numeric tryId is requested from the generator first; a null, non-numeric or
   * non-positive tryId, or a result of zero or less, falls back to getNextId, e.g. tryId abc gives
   * -1 and then the next free id.
   */
  public String getNextSessionId(String tryId) {
    int tryIdInt = -1;
    if (tryId != null) {
      try
      {
        tryIdInt = Integer.parseInt(tryId);
      }
      catch (Exception ex) {}
    }
    RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
    int id = -1;
    if (tryIdInt > 0) {
      id = clientIdGenerator.tryToGetId(tryIdInt);
    }
    if (id <= 0) {
      id = clientIdGenerator.getNextId();
    }
    return id + "";
  }
  
  /**
   * Non-numeric ids parse to -1 and are not released.
   */
  public void releaseSessionId(String sessionId) {
    int sessionIdInt = -1;
    try {
      sessionIdInt = Integer.parseInt(sessionId);
    }
    catch (Exception ex) {}
    
    if (sessionIdInt >= 0) {
      Server.getInstance().getClientIdGenerator().releaseId(sessionIdInt);
    }
  }
  
  public IHTTPStreamerSession getSession(String sessionId) {
    IHTTPStreamerSession session = null;
    
    synchronized (this.sessions)
    {
      session = this.sessions.get(sessionId);
    }
    
    return session;
  }
  
  /**
   * The id is released whether or not a session was stored under it.
   */
  public IHTTPStreamerSession removeSession(String sessionId) {
    IHTTPStreamerSession session = null;
    
    synchronized (this.sessions)
    {
      session = this.sessions.remove(sessionId);
    }
    
    releaseSessionId(sessionId);
    
    return session;
  }
  
  public IHTTPStreamerSession removeSession(IHTTPStreamerSession session) {
    IHTTPStreamerSession removedSession = null;
    
    synchronized (this.sessions)
    {
      removedSession = this.sessions.remove(session.getSessionId());
    }
    
    releaseSessionId(session.getSessionId());
    
    return removedSession;
  }
  
  /**
   * The vhost is set under the map lock before the session becomes visible; an existing session
   * with the same id is replaced.
   */
  public IHTTPStreamerSession addSession(IHTTPStreamerSession session) {
    synchronized (this.sessions)
    {
      session.setVHost(this.vhost);
      this.sessions.put(session.getSessionId(), session);
    }
    return session;
  }
  
  public IVHost getVHost() {
    return this.vhost;
  }
  
  public void addSessionListener(IHTTPStreamerSessionNotify listener) {
    synchronized (this.sessionListeners)
    {
      this.sessionListeners.add(listener);
    }
  }
  
  public void removeSessionListener(IHTTPStreamerSessionNotify listener) {
    synchronized (this.sessionListeners)
    {
      this.sessionListeners.remove(listener);
    }
  }
  
  /**
   * Callbacks run on a copy of the list, so listeners can register or unregister during a
   * callback; an exception from one listener propagates to the caller and skips the rest.
   */
  public void notifySessionCreate(IHTTPStreamerSession httpSession) {
    ArrayList<IHTTPStreamerSessionNotify> listeners = null;
    synchronized (this.sessionListeners)
    {
      listeners = new ArrayList(this.sessionListeners);
    }
    for (IHTTPStreamerSessionNotify listener : listeners)
    {
      listener.onHTTPStreamerSessionCreate(httpSession);
    }
  }
  
  public void notifySessionDestroy(IHTTPStreamerSession httpSession) {
    ArrayList<IHTTPStreamerSessionNotify> listeners = null;
    synchronized (this.sessionListeners)
    {
      listeners = new ArrayList(this.sessionListeners);
    }
    for (IHTTPStreamerSessionNotify listener : listeners)
    {
      listener.onHTTPStreamerSessionDestroy(httpSession);
    }
  }
}
