/*
 * Defines the contract for one HTTP streaming session, covering its identity and virtual host,
 * idle timing, the stream and application it plays, client request details, logging values, and
 * the accept, reject and redirect outcome sent back to the client. The session also keeps
 * per-session lookups keyed by name: stream name parts, file info and allowed stream domain
 * strings. The type and protocol ids declared here are the values that getSessionType and
 * getSessionProtocol carry, and HTTPStreamerUtils maps them to names.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	/**
	 * These are the ids held by getSessionType and setSessionType.
	 * HTTPStreamerUtils.httpSessionTypeToName names 1 to 3 and gives its default name for any
	 * other value, including 0.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;
	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_LIVEDVR = 3;
	
	/**
	 * The protocol ids run from 0 to 5, and UNKNOWN at -1 lies outside that range.
	 * SESSIONPROTOCOL_COUNT (6) equals the number of defined ids, so it can size a table indexed
	 * by protocol id.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;
	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	public static final int SESSIONPROTOCOL_MPEGDASHSTREAMING = 4;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;
	public static final int SESSIONPROTOCOL_COUNT = 6;
	
	public String getSessionId();
	public void setSessionId(String sessionId);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	
	/**
	 * touch and isTimeout both take the current time from the caller rather than a clock of their
	 * own, so a sweep can pass one timestamp to every session it checks.
	 */
	public void touch(long curTime);
	public boolean isTimeout(long curTime);
	public Object getLock();
	public void shutdown();

	public boolean isActive();
	public void setActive(boolean active);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();
	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();
	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();
	/**
	 * Pairs the play-logged test and set in a single call, while isPlayLogged and setPlayLogged
	 * offer the two steps separately.
	 */
	public boolean checkAndSetPlayLogged();
	public boolean isPlayLogged();
	public void setPlayLogged(boolean isPlayLogged);

	public void addIOPerformance(IOPerformanceCounter ioDelta);
	public void addIOPerformance2(IOPerformanceCounter ioDelta);
	
	public ConnectionHolder getConnectionHolder();
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public int getSessionType();
	public void setSessionType(int sessionType);
	public String getLiveStreamingPacketizer();
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);
	public String getIpAddress();
	public void setIpAddress(String ipAddress);
	public void updateLoggingValues();
	public void clearLoggingValues();
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	public String getServerIp();
	public void setServerIp(String serverIp);
	public int getServerPort();
	public void setServerPort(int serverPort);
	public String getUserAgent();
	public void setUserAgent(String userAgent);
	public String getUri();
	public void setUri(String uri);
	public String getReferrer();
	public void setReferrer(String referrer);
	public String getQueryStr();
	public void setQueryStr(String queryStr);
	public void lockRepeaterStreams(List<String> streamList,String packetizerName,String repeaterName,String streamTypeStr);

	/**
	 * The accept state is exposed both as actions (rejectSession, acceptSession) and as a plain
	 * flag (isAcceptSession, setAcceptSession).
	 */
	public void rejectSession();
	public void acceptSession();
	public boolean isAcceptSession();
	public void setAcceptSession(boolean isAcceptSession);
	
	public String getCookieStr();
	public void setCookieStr(String cookieStr);
	public String getStreamName();
	public void setStreamName(String streamName);
	public String getStreamExt();
	public void setStreamExt(String streamExt);
	/**
	 * Stream name parts and, below, file info are per-session lookups keyed by a name string, with
	 * get, contains or is, and put operations.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);
	public boolean containsStreamNameParts(String streamName);
	public void putStreamNameParts(String streamName,HTTPStreamerStreamNameParts fragmentParts);

	public long getStreamPosition();
	public void setStreamPosition(long streamPos);

	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String fileName);
	public void putFileInfo(String fileName,HTTPStreamerFileInfo fileInfo);
	public boolean isFileInfo(String fileName);

	/**
	 * The session holds a set of stream domain strings that can be tested, listed as one string,
	 * added one at a time or from a list, and removed.
	 */
	public boolean isValidStreamDomainStr(String domainStr);
	public String validStreamDomainToString();
	public boolean containsStreamDomainStr(String domainStr);
	public void removeStreamDomainStr(String domainStr);
	public void addStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public ElapsedTimer getElapsedTime();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public WMSProperties getProperties();
	
	public String getUserQueryStr();
	public void setUserQueryStr(String userQueryStr);

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	public DvrSessionInfo getDvrSessionInfo();
	
	public void extractHTTPRequestInfo(IHTTPRequest req);
	
	/**
	 * The header accessors return headers as a map, as a single value by name, as an int by name,
	 * and as the set of names.
	 */
	public Map<String, String> getHTTPHeaderMap();
	public String getHTTPHeader(String name);
	public int getHTTPIntHeader(String name);
	public Set<String> getHTTPHeaderNames();
	
	public long getPlayStart();
	public void setPlayStart(long playStart);
	
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	
	/**
	 * User headers are collected by name and value, and addUserHTTPHeaders takes the response they
	 * are applied to.
	 */
	public void setUserHTTPHeader(String name,String value);
	public Map<String,String> getUserHTTPHeaders();
	public void addUserHTTPHeaders(IHTTPResponse httpResponse);

	/**
	 * The redirect members hold the flag, code, URL, body and content type of a redirect.
	 * redirectSession sets the URL, with or without a code, and doSessionRedirect takes the
	 * response the redirect is applied to.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse);
	public boolean isRedirectSession();
	public void setRedirectSession(boolean isRedirectSession);
	public int getRedirectSessionCode();
	public void setRedirectSessionCode(int redirectSessionCode);
	public String getRedirectSessionURL();
	public void setRedirectSessionURL(String redirectSessionURL);
	public void redirectSession(String sessionURL);
	public void redirectSession(String sessionURL,int redirectCode);
	public byte[] getRedirectSessionBody();
	public void setRedirectSessionBody(byte[] redirectSessionBody);
	public String getRedirectSessionContentType();
	public void setRedirectSessionContentType(String redirectSessionContentType);
	
	public long getLastRequest();
}
