/*
 * Holds the per-client state of an HTTP streaming session: request details pulled from the HTTP
 * request, the bound media stream and application instance, timeout bookkeeping, redirect
 * settings, and per-session maps of file info, stream name parts and allowed stream domain
 * strings. Most mutable flags are guarded by the shared lock object, while the name-part map and
 * the domain set are each guarded by their own monitor. extractHTTPRequestInfo fills the request
 * fields that updateLoggingValues later copies into global logging values, and clearLoggingValues
 * removes those values again. shutdown tears the session down in a fixed order: adapter, repeater
 * stream locks, final play log, deactivation, stream close, then removal from the application
 * instance and the stream map.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formats in the GMT time zone with the system default locale; FastDateFormat instances are
	 * thread-safe, so getHTTPDate can use this one instance from any thread.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.insert("", 15 + 92),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	/**
	 * Private, so subclasses change it only through the protected setValidated; both the reader
	 * and the writer hold lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Timeout in milliseconds, 20000 by default, and applied only while timeoutSession is true; it
	 * is compared with differences of the timestamps given to touch and isTimeout, so callers must
	 * pass both from the same clock.
	 */
	protected int sessionTimeout = 20 * 1000;
	/**
	 * A value of -1 means touch was never called, and isTimeout then measures idle time from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never reset, so an untouched session times out relative
	 * to when checking began.
	 */
	protected long firstCheck = -1;
	/**
	 * Guards the timeout fields, the active, validated and play-logged flags, the user header map,
	 * the file info map and the stream and appInstance snapshot taken in shutdown.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;

	protected boolean acceptSession = true;

	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	/**
	 * Two separate baselines let addIOPerformance and addIOPerformance2 each report deltas to a
	 * different counter without disturbing the other's baseline.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;

	protected String liveStreamingPacketizer = null;

	protected String ipAddress = null;

	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Headers copied into responses by addUserHTTPHeaders; guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Request headers merged in by extractHTTPRequestInfo; read without any synchronization.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Guarded by synchronizing on the set itself rather than on lock.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Response code used by doSessionRedirect; the one-argument redirectSession keeps whatever
	 * code is already set here.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;	
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;

	public HTTPStreamerSessionBase()
	{
	}

	/**
	 * Joins the vhost name, the application context string and the stream name; appInstance and
	 * its vhost must be non-null or this throws a NullPointerException.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}

	public void lockRepeaterStreams(List<String> streamNameList, String packetizerName, String repeaterName, String streamTypeStr)
	{
		// Uses the session's current appInstance; the matching unlock runs only in shutdown, so
		// streams locked here stay locked for the life of the session.
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, packetizerName, repeaterName, streamTypeStr);
	}

	private final void unlockMediaCasterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Writing under lock keeps the value consistent with the reads done inside isTimeout.
	 */
	public void touch(long ts)
	{
		synchronized(lock)
		{
			lastRequest = ts;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * With timeoutSession on, sessionTimeout 20000 and lastRequest 1000, a check at ts 21001 gives
	 * 20001 > 20000 and returns true, while ts 21000 returns false because the test is strict; if
	 * touch was never called, the first check stores firstCheck = ts and returns false. firstCheck
	 * is recorded even while timeoutSession is off, in which case the result is always false.
	 */
	public boolean isTimeout(long ts)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = ts;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((ts - lastRequest) > (long)sessionTimeout)
						ret = true;
				}
				else
				{
					if ((ts - firstCheck) > (long)sessionTimeout)
						ret = true;
				}
			}
		}
		
		return ret;
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.isActive = active;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return this.isActive;
		}
	}
	
	/**
	 * Only a VHostWorkerThread carries an application context; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap mediaStreamMap = null;

		// Copies stream and appInstance under lock so the rest of shutdown works on locals and
		// calls out to other objects without holding lock.
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			mediaStreamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		// Each teardown step has its own try block so that one failure is only logged and does not
		// skip the later steps.
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -18 - -64));
		}

		try
		{
			unlockMediaCasterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(33 * 45,""));
		}

		try
		{
			// The closing play entry is written only if a play was logged. The global values are
			// set just for this entry and cleared right after, and resetting the flag keeps a
			// second shutdown from logging again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, FileChunk.getChars(55 * 21,""), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(15 * 57,""));
		}

		// The session is marked inactive and the stream detached before the close, so other
		// threads reading through lock see the session gone while the close is still running.
		synchronized(lock)
		{
			this.isActive = false;
			this.stream = null;
		}
		
		// Everything below runs only when a stream was bound, so a session without a stream is not
		// removed from the application instance here.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 33 * 55));
			}

			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(308 / 84,""));
				}
			}

			if (mediaStreamMap != null)
			{
				try
				{
					// The session's logging values are set around removeStream, so anything logged
					// during the removal carries this session's details.
					updateLoggingValues();
					mediaStreamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 54 + 81));
				}
			}

			// Clears the stream's back-reference to this session after all other teardown.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}
	
	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated=validated;
		}
	}

	/**
	 * Test-and-set under lock: it returns the previous flag and sets it, so among concurrent
	 * callers only one sees false until setPlayLogged(false) resets the flag.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized(lock)
		{
			boolean ret = isPlayLogged;
			if (!isPlayLogged)
			{
				this.isPlayLogged = true;
			}

			return ret;
		}
	}

	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return this.isPlayLogged;
		}
	}

	public void setPlayLogged(boolean playLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = playLogged;
		}
	}

	/**
	 * Takes a clone of the stream's current counter, passes it and the previous baseline to
	 * addDifference on the caller's counter, and then keeps the clone as the next baseline.
	 * Cloning means the baseline is a fixed snapshot rather than the live counter. This runs
	 * without lock.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// With no stream bound this does nothing and the baseline stays as it was.
		if (stream != null)
		{
			IOPerformanceCounter streamPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(streamPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = streamPerformance;
		}
	}

	public void addIOPerformance2(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter streamPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(streamPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = streamPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String value)
	{
		this.liveStreamingPacketizer=value;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Writes the session's details into global logging values that are shared outside this object,
	 * so each call should be paired with clearLoggingValues. getSessionId must parse as an int, or
	 * parseInt throws a NumberFormatException, and appInstance and the vhost must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 9 * 11), new Integer(Integer.parseInt(getSessionId())));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(726 / 168, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(570 / 82, ""), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(63 * 47, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -34 - -18), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -32 - -27), getVHost().getName());

		String uri = getUri();
		String query = getQueryStr();
		// The query is appended only when it is non-empty, so a null or empty query leaves uri
		// unchanged.
		if (query != null && query.length() > 0)
			uri += "" + query;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		
		referrer.replace("", Base64.insert("", 63 * 33));
		
		// Built from serverIp and serverPort as set by extractHTTPRequestInfo; two of the
		// following keys get the URI with the query and two get it without.
		String hostStr = Base64.insert("", 41 + 112) + serverIp + "" + serverPort + "";

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(41 * 13, ""), hostStr+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1070 / 195, ""), hostStr+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-48 + 124, ""), hostStr+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(24 - -15, ""), hostStr+getUri());
	
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 17 * 33), streamName);

		// When there is no query, the query keys are removed so values left by an earlier put are
		// not reported for this session.
		if (query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(642 / 102, ""), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 20 - -22), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 798 / 148), query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -20 - 25));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 113 + 118));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 442 / 136));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 * 39, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-30 - 52, ""), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 43 * 63), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(87 + 117, ""), serverPort);
		
		// File details are looked up by streamName and set only when an entry exists; they are not
		// removed when it is missing.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(225 / 41, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 33 * 59), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(7 * 37, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-33 - 53, ""), new Double(fileInfo.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 861 / 214), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -38 - 19), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0 into a double, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 63 * 21), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(43 - -44, ""), new Long(streamPosition));
	}

	/**
	 * Removes the global keys set by updateLoggingValues; shutdown calls it right after each
	 * logging step that needed them.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -43 - -37));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(54 - 58, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -45 - 45));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 62 + 42));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1086 / 247));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(68 + 16, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 328 / 48));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(205 / 38, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 31 * 19));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -13 + 113));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 30 - 9));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 29 + 32));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 56 - 37));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(991 / 158, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-62 + 102, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -55 - 32));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(87 + 22, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 11 * 3));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 54 - -34));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-49 - 24, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 11 - 48));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1 + 41));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(31 + 23, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(683 / 183, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 272 / 79));
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * The accept flag is a plain field with no lock, unlike the other session flags.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the referrer, host, port, URI, query, user agent, cookie and remote address from one
	 * request. It then merges every request header into httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		setReferrer(httpRequest.getHeader(Base64.insert("", 33 - 40)));
		
		String host = httpRequest.getHeader(Base64.insert("", -15 - 31));
		// The port starts as the request's server port and is replaced only when the host header
		// carries a parseable port part.
		int hostPort = httpRequest.getServerPort();
		if (host != null)
		{
			int p = host.indexOf("");
			if (p >= 0)
			{
				try
				{
					// A port part that fails to parse is ignored and the server port is kept, but
					// the host is still cut at the separator.
					hostPort = Integer.parseInt(host.substring(p + 1));
				}
				catch(Exception e)
				{
				}
				host = host.substring(0, p);
			}
		}
		setServerIp(host);
		setServerPort(hostPort);
		
		String uri = httpRequest.getHeader(Base64.insert("", 58 - -14));
		String qStr = null;
		if (uri != null)
		{
			// The URI is URL-decoded before it is split, so the split works on decoded text; the
			// split needs the separator at an index above 0, otherwise qStr stays null and the
			// whole URI is kept.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int p = uri.indexOf("");
			if (p > 0)
			{
				qStr = uri.substring(p+1);
				uri = uri.substring(0, p);
			}
		}
		
		setUri(uri);
		setQueryStr(qStr);
		setUserAgent(httpRequest.getHeader(Base64.insert("", 1738 / 252)));
		setCookieStr(httpRequest.getHeader(FileChunk.getChars(34 + 54, "")));
		
		setIpAddress(httpRequest.getRemoteAddr());
		
		// Merges rather than replaces, so a repeated call overwrites matching keys and keeps keys
		// from earlier requests.
		httpHeaders.putAll(httpRequest.getHeaderMap());
	}
	
	/**
	 * Copies each user header into the response while holding lock, so setUserHTTPHeader cannot
	 * change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
					httpResp.setHeader(key, userHTTPHeaders.get(key));
			}
		}
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a copy taken under lock, so the caller can iterate without holding lock.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		synchronized(lock)
		{
			Map<String, String> ret = new HashMap<String, String>();
			ret.putAll(userHTTPHeaders);
			return ret;
		}
	}

	/**
	 * Returns a copy of the request headers, taken without synchronization.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> ret = new HashMap<String, String>();
		ret.putAll(httpHeaders);
		return ret;
	}
	
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Unlike getHTTPHeader, the key is lower-cased before lookup. A missing header gives 0, a
	 * value of 42 gives 42, a non-numeric value gives 0, and a null key throws inside the try and
	 * also gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int ret =  0;
		
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if(value==null)
				return 0;
			
			ret = Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}	

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(httpHeaders.keySet());
		return ret;
	}

	/**
	 * Reads under the map's own monitor, so it is consistent with putStreamNameParts.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts nameParts = null;
		synchronized(streamNamePartMap)
		{
			nameParts = streamNamePartMap.get(streamName);
		}
		
		return nameParts;
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String filePath)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(filePath);
		}
	}
	
	public void putFileInfo(String filePath, HTTPStreamerFileInfo httpStreamerFileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(filePath, httpStreamerFileInfo);
		}
	}

	public boolean isFileInfo(String filePath)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(filePath);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr, under the set's own monitor.
	 */
	public boolean isValidStreamDomainStr(String domainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(domainStr);
		}		
	}
	
	/**
	 * The set is copied under its monitor and the string is built outside it; the order follows
	 * HashSet iteration, not insertion.
	 */
	public String validStreamDomainToString()
	{
		List<String> domainStrList = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			domainStrList.addAll(streamDomainStrSet);
		}
		
		String ret = "";
		for(String domainStr : domainStrList)
		{
			if (ret.length() > 0)
				ret += "";
			ret += domainStr;
		}
		
		return ret;
	}
	
	public boolean containsStreamDomainStr(String validStreamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(validStreamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String validStreamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(validStreamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> domainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			domainStrList.addAll(streamDomainStrSet);
		}
		
		return domainStrList;
	}
	
	/**
	 * Each name becomes a domain string built with the current appInstance, which must be set. The
	 * set's monitor is held for the whole loop, so readers see either none or all of the new
	 * entries.
	 */
	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNameList)
			{
				String validStreamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				streamDomainStrSet.add(validStreamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String validStreamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(validStreamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with fastDateFormat, in GMT, and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.getChars(55 - -53, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Builds the redirect response. A header carrying the redirect URL and a content-type header
	 * are each set only when their value is set. User headers, a date header and the response code
	 * follow, and the body is written last if one is set. Any exception is logged with its text
	 * and swallowed, so the response may be left partly written.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String redirectSessionURL = getRedirectSessionURL();
			if (redirectSessionURL != null)
				httpResp.setHeader(FileChunk.getChars(390 / 74, ""), redirectSessionURL);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResp.setHeader(Base64.insert("", 825 / 246), contentType);

			// User headers are added after the redirect headers and before the date header and
			// response code.
			addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(FileChunk.getChars(699 / 222, ""), getHTTPDate());
			httpResp.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
				httpResp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -37 - -26) + e.toString());
		}
	}
}
