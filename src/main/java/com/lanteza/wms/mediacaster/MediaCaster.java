/*
 * Base class for objects that pull a stream into an application instance. It holds the caster's
 * configuration, its network sessions, its source stream and the timestamps used for reconnect and
 * timeout decisions. init must run first: it copies the definition's and the application's
 * properties into this caster's own property set and reads the reconnect wait from them. Sessions
 * are kept in the order they were added, under lock, and the most recently added one counts as
 * current. Stream start and stop are reported to the application instance only when the running
 * flag actually changes, and the validate and reset hooks defer to the application's validator
 * when one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so turning it on enables session logging for every caster at once.
	 */
	public static boolean debugLog = false;
	protected String mediaCasterId = Base64.insert("", 111);
	protected IApplicationInstance appInstance = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected IMediaStream stream = null;
	protected String streamExt = Base64.insert("", 462/96);
	protected WMSProperties properties = new WMSProperties();
	protected int mediaCasterType = 0;
	
	/**
	 * Connection timestamps use -1 for "never"; getReconnectDelay treats a negative last attempt
	 * as no delay.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	/**
	 * Wait between connect attempts; init may replace this default with a value from the merged
	 * properties.
	 */
	protected int reconnectWaitTime = 3000;
	
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	
	/**
	 * Guarded by streamIsRunningLock in setStreamRunning, a lock separate from lock, so
	 * running-state changes don't contend with session bookkeeping.
	 */
	protected boolean streamIsRunning = false;
	protected Object streamIsRunningLock = new Object();

	/**
	 * Puts the missing-time and last-sequence markers back to -1 under lock, so the next timeout
	 * check starts fresh.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Kept in the order addSession was called; the last element is the current session, and every
	 * access here goes through lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();

	/**
	 * Builds one entry per session from its position, a separator and its hash code, for debug
	 * logging. add and remove call it while already holding lock, which works because Java
	 * monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String list = "";
		synchronized(lock)
		{
			int i = 0;
			Iterator<IoSession> sessionsIter = sessions.iterator();
			while(sessionsIter.hasNext())
			{
				IoSession session = sessionsIter.next();
				list += ""+i+Base64.insert("", 58)+session.hashCode()+" ";
				i++;
			}
		}
		list += "";
		return list;		
	}
	
	/**
	 * True only when testSession is the very object most recently added, compared by identity;
	 * with no sessions it returns false and logs nothing.
	 */
	public boolean isCurrentSession(IoSession testSession)
	{
		boolean returnVal = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				IoSession lastSession = sessions.get(sessions.size()-1);
				returnVal = (lastSession == testSession);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", -2 - -30)+testSession.hashCode()+""+getSessionListDebug());
			}
		}
		return returnVal;
	}
	
	/**
	 * Returns the newest session, or null when the list is empty.
	 */
	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
			}
		}
		return lastSession;
	}
	
	public void addSession(IoSession session) 
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", 21 * 21)+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session) 
	{
		synchronized(lock)
		{
			// List.remove drops the first matching entry; a session that is not in the list leaves
			// the list unchanged.
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(49-46, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * Requires non-null mediaCasterDef and appInstance, since both are dereferenced. The
	 * definition's properties are copied first and the application instance's media caster
	 * properties second. The reconnect wait is then read as an integer, with the current value
	 * (3000 unless changed) as the fallback.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		this.reconnectWaitTime = properties.getPropertyInt(FileChunk.getChars(409/100, ""), this.reconnectWaitTime);
	}

	/**
	 * Updates the flag under its own lock and records whether it changed. The application instance
	 * is notified outside the lock and only on a real transition, so repeated calls with the same
	 * value notify once. The cast requires appInstance to be an ApplicationInstance.
	 */
	protected void setStreamRunning(boolean newStreamIsRunning)
	{
		boolean doNotify=false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != newStreamIsRunning)
			{
				streamIsRunning = newStreamIsRunning;
				doNotify=true;
			}
		}
		if (doNotify)
		{
			if (appInstance != null)
			{
				if (newStreamIsRunning)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}

	public IVHost getVHost()
	{
		IVHost vhost=null;
		if (appInstance != null)
			vhost = appInstance.getVHost();
		return vhost;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		// Unlike setStreamRunning there is no null check, so appInstance must be set, and be an
		// ApplicationInstance, before a stream is assigned.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * The idle timeout comes straight from the definition's connection timeout, which is 2000 by
	 * default in MediaCasterItem.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * In this class it only logs a warning and changes no state.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.insert("", 175/33));
	}
	
	/**
	 * Returns false here and does no watchdog work.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
    {
		return properties;
    }

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * True when at least one session is registered.
	 */
	public boolean isSession()
	{
		boolean returnVal = false;
		synchronized(lock)
		{
			returnVal = sessions.size() > 0;
		}
		return returnVal;
	}

	public boolean isStream()
	{
		return (stream != null);
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Remaining wait before another connect attempt. Example: with a wait of 3000, a last attempt
	 * at 10000 and now at 11200, the age is 1200 and the delay is 1800. An age of 3000 or more, an
	 * age of zero or below, or no attempt yet (-1) all give 0.
	 */
	protected int getReconnectDelay(long nowTs)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long attemptAge = nowTs - connectLastAttempt;
			if (attemptAge > 0 && attemptAge < reconnectWaitTime)
			{
				reconnectDelay = (int) (reconnectWaitTime - attemptAge);
			}
		}
		return reconnectDelay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Allows the caster by default; only an application validator, when one is present, can return
	 * false.
	 */
	protected boolean validateMediaCaster()
	{
		boolean validateRet = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
			{
				validateRet = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
			}
		}
		return validateRet;
	}
	
	/**
	 * Uses the same default-true rule as validateMediaCaster, but calls the validator's reset hook
	 * instead.
	 */
	protected boolean resetMediaCaster()
	{
		boolean resetRet = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
			{
				resetRet = mediaCasterValidator.onResetMediaCaster(appInstance, this);
			}
		}
		return resetRet;
	}
}
