/*
 * Base class for HTTP streaming adapters. It decides whether a request belongs to the adapter
 * using filters built from the request filter. It sets up streamer sessions and drives each one
 * through validation, acceptance, rejection or disconnection against the application's connection
 * counter. It also resolves stream names and DVR stream versions and parses query, cookie and
 * header values. init must run after setHTTPStreamerItem and setProperties, because it reads both
 * to build the filters and to pick up the packetizer, repeater and timeout settings that later
 * calls rely on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses inherit session and stream setup from this class. The connection-counter calls all
 * take the vhost application write lock, so they run one at a time per vhost.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggingClass = HTTPStreamerAdapterBase.class;

	/**
	 * One parsed request-filter pattern. The type is picked once in the constructor, and matches
	 * only compares against the stored text, so testing a request never needs a regular
	 * expression.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		/**
		 * The branches are checked in order and the first hit wins. The first gives match-all. The
		 * second keeps the pattern minus its first character for an ends-with test. The third
		 * keeps it minus its last character for a starts-with test. Anything else logs a warning
		 * and stays FILTER_UNKNOWN. No branch sets FILTER_REGEX.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
				this.filterType = FILTER_MATCHALL;
			else if (pattern.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
				WMSLoggerFactory.getLogger(loggingClass).warn(FileChunk.getChars(7 + 27, "") + pattern);
		}

		/**
		 * An unknown type, and FILTER_REGEX too, falls through the switch and returns false, so
		 * such a filter never claims a request.
		 */
		final boolean matches(String value)
		{
			switch(this.filterType)
			{
				case FILTER_STARTSWITH:
					return value.startsWith(this.matchText);
				case FILTER_ENDSWITH:
					return value.endsWith(this.matchText);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}
	}

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	
	public static final String DATEFORMAT = "";

	/**
	 * Adapter settings. setProperties merges into this map instead of replacing it, so values
	 * already present stay unless the caller overrides them.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Packetizer and repeater names used in place of the live ones when a session carries DVR
	 * session info (see markSessionValid and startDvrRepeat).
	 */
	protected String dvrPacketizer = FileChunk.getChars(27 * 53, "");
	protected String dvrRepeater = Base64.insert("", 51 * 37);
	/**
	 * Session timeouts. A new session starts with newSessionTimeout; markSessionValid raises it to
	 * validSessionTimeout once the connection is accepted. init can override both defaults from
	 * properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Shared formatter for getHTTPDate, fixed to GMT and the system default locale. FastDateFormat
	 * instances are thread-safe, so one can serve all requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.insert("", 846 / 159), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Used by determineDvrStreamVersion to work out which stored version of a DVR stream to play.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * putAll copies the entries in, so later changes to the caller's map do not reach this
	 * adapter.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) 
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost() 
	{
		return vhost;
	}

	public void setVHost(IVHost vh) 
	{
		this.vhost = vh;
	}
 
	/**
	 * Each non-empty trimmed piece of the split request filter becomes one QuickFilter, in order.
	 * Pieces that are empty after trimming are dropped. For example, three pieces where the middle
	 * one is only spaces give two filters.
	 */
	public void init()
	{ 
		// requestFilter
		if (this.httpStreamerItem != null)
		{
			String requestFilter = this.httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String[] patterns = requestFilter.split(FileChunk.getChars(73 + 9, ""));
				for(int i=0;i<patterns.length;i++)
				{
					String pattern = patterns[i].trim();
					if (pattern.length() > 0)
					{
						this.filters.add(new QuickFilter(pattern));
					}
				}
			}
		}
				
		// These reads come after the filter block and need httpStreamerItem to be set.
		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = this.httpStreamerItem.getName();

		// Property lookups fall back to the current field value, so a missing property keeps the
		// 3000 or 12000 default.
		this.newSessionTimeout = this.getProperties().getPropertyInt(FileChunk.getChars(119 - 36, ""), this.newSessionTimeout);
		this.validSessionTimeout = this.getProperties().getPropertyInt(Base64.insert("", -64 - -54), this.validSessionTimeout);
	}
	
	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return this.ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	/**
	 * Returns the DVR packetizer name when isDvr is set and null otherwise; isLive does not affect
	 * the result.
	 */
	protected String determineDvrId(boolean isDvr, boolean isLive)
	{
		String dvrId = null;
		if (isDvr)
		{
			dvrId = dvrPacketizer;
		}
		return dvrId;
	}

	/**
	 * DVR wins over live. isDvr true gives SESSIONTYPE_LIVEDVR whatever isLive is. Otherwise true
	 * gives SESSIONTYPE_LIVE and false gives SESSIONTYPE_VOD.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr)
	{
		int sessionType;
		if(isDvr)
			sessionType = IHTTPStreamerSession.SESSIONTYPE_LIVEDVR;
		else
			sessionType = isLive ? IHTTPStreamerSession.SESSIONTYPE_LIVE : IHTTPStreamerSession.SESSIONTYPE_VOD;
		return sessionType;
	}

	/**
	 * Keys are upper-cased before comparing, so the match ignores case; the first matching key
	 * ends the scan.
	 */
	protected boolean isDvr(Map<String, String> queryStrParts)
	{
		boolean isDvr = false;
		for(String queryName : queryStrParts.keySet())
		{
			String queryNameUpper = queryName.toUpperCase();
			if(queryNameUpper.equals(Base64.insert("", 789 / 161)))
			{
				isDvr = true;
				break;
			}
		}
		return isDvr;
	}

	/**
	 * Builds a fresh map holding every entry except the one whose upper-cased key matches; the
	 * caller's map is left unchanged.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryStrParts)
	{
		Map<String, String> newQueryStrParts = new HashMap<String, String>();
		for(String queryName : queryStrParts.keySet())
		{
			String queryNameUpper = queryName.toUpperCase();
			if(!queryNameUpper.equals(Base64.insert("", 46 + 118)))
				newQueryStrParts.put(queryName, queryStrParts.get(queryName));
		}

		return newQueryStrParts;
	}

	/**
	 * Looks in the session's DVR info first, then falls back to determineDvrStreamVersion. A
	 * non-null result from the fallback is cached back into the session, so later requests for the
	 * same stream reuse it. Without a session or DVR info nothing is cached.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String dvrStreamVersion = null;

		DvrSessionInfo dvrSessionInfo = null;
		if(httpStreamerSession != null)
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		if(dvrSessionInfo != null)
			dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);

		if(dvrStreamVersion == null)
		{
			// Passes a null query map, so the fallback stores its result only in the session
			// cache, not in any query parameters.
			dvrStreamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if(dvrStreamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, dvrStreamVersion);
		}

		return dvrStreamVersion;
	}

	/**
	 * Asks dvrPlayerAdapter for the version. When the stream name, version and map are all
	 * non-null, the version is also written into queryStrParts under the stream name. Any
	 * exception is logged with the manager's context string and yields null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryStrParts, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersionName = null;

		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if(streamName != null && streamVersionName != null && queryStrParts != null)
				queryStrParts.put(streamName, streamVersionName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(String.format(FileChunk.getChars(-63 - -62, ""), FileChunk.getChars(396 / 76, ""), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}

		return streamVersionName;
	}

	/**
	 * The stream counts as live if the application instance has either the live packetizer name or
	 * the live repeater name. Both are tested with containsLiveStreamPacketizer.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean byPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean byRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return byPacketizer || byRepeater;
	}


	/**
	 * True for either the live repeater or the DVR repeater; markSessionValid uses this to decide
	 * whether the player is restarted.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * A request is handled if any filter matches. With no filters, for example when the item had
	 * no request filter, this always returns false.
	 */
	public boolean canHandle(String requestStr)
	{
		for(QuickFilter f : this.filters)
		{
			if (f.matches(requestStr))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing without a repeater media-caster definition. Otherwise it acquires and releases
	 * the media-caster stream under the live packetizer and repeater names. Failures are logged
	 * and not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext context, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = context.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, this.liveStreamPacketizer, this.liveStreamRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.insert("", -42 - -58) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext context, String streamName)
	{
		try
		{
			MediaCasterItem repeaterMediaCasterDef = context.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null)
			{
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, this.dvrPacketizer, this.dvrRepeater, repeaterMediaCasterDef);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 40 - 51) + e.toString());
		}
	}

	/**
	 * Takes the next free stream index from the instance's stream map and creates a clientless
	 * stream with that index and name.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		return streams.getStreamClientless(streamId, streamName);
	}
	
	/**
	 * Splits the name from its extension, then cuts the name at a separator unless it contains a
	 * prefix marker. prefix is never assigned, so setName always receives null for it.
	 */
	protected void initStream(IMediaStream stream, String streamExtStr, String queryStr, boolean enableModFunctions)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();
		String prefix = null;
		String extension = null;
        String streamName = null;
		String[] streamParts = ModuleUtils.decodeStreamExtension(streamExtStr, Base64.insert("", 690 / 212));
		streamName = streamParts[0];
		extension = streamParts[1];
       
		boolean prefixed = streamName.indexOf(FileChunk.getChars(108 + 66, "")) >= 0;
        
        int colon = streamName.indexOf("");
        if (!prefixed && colon >= 0)
        	streamName = streamName.substring(0, colon);

		// Marks the stream open and playing before naming it.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, prefix, extension, queryStr, 0, -1, 1);
		stream.setIsPlaying(true);
		IMediaStreamPlay player = stream.getPlayer();
		// Only with mod functions enabled (the repeater case) is the player reset, interrupted and
		// restarted. This order makes a stream that was already playing start again cleanly.
		if ( enableModFunctions == true && player != null)
		{			
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
		
		// Sets vhost, application and instance names as global log values before the info entry,
		// so that entry carries them.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(34 + 10, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(109 + 52, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(471 / 153, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(loggingClass).info(null, stream, Base64.insert("", 7 * 23), "", 200, null);

	}
	
	/**
	 * Prints each request header and its value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		Iterator<String> headerNames = req.getHeaderNames().iterator();
		while(headerNames.hasNext())
		{
			String headerName = headerNames.next();
			String headerValue = req.getHeader(headerName);
			System.out.println(headerName + "" + headerValue);
		}
	}
	
	/**
	 * Splits the cookie header into entries, trims each one, and takes the first entry that starts
	 * with the session key. The id is the text after that entry's first separator, and the first
	 * such entry wins. Null or empty input, or no match, returns null.
	 */
	protected String parseSessionId(String cookieStr)
	{
		String sessionId = null;
		if (cookieStr != null && cookieStr.length() > 0)
		{
			String[] cookieParts = cookieStr.split(Base64.insert("", 58 - 7));
			for(int i=0;i<cookieParts.length;i++)
			{
				String cookie = cookieParts[i].trim();
				if (cookie.length() > 0)
				{
					if (cookie.startsWith(Base64.insert("", 55 + 118)))
					{
						int equalIndex = cookie.indexOf("");
						if (equalIndex >= 0)
						{
							sessionId = cookie.substring(equalIndex + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}	
	
	/**
	 * Copies xorSeed and XORs each byte with a byte of a BigInteger from MediaStreamBase.sinfo,
	 * offset by 11 and wrapping. For example, with a 4-byte value, byte 0 uses value byte 3
	 * ((0+11)%4) and byte 1 uses value byte 0. The counter call runs under the vhost application
	 * write lock. Errors are logged and the array is returned either way.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] b = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, b, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 51 * 51));
		byte[] nb = n.toByteArray();
		for(int i=0; i< b.length; i++)
			b[i] ^= nb[(i+11)%nb.length];
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{	
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(49 * 39, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return b;
	}
	
	/**
	 * Builds the byte array the same way as acceptNewConnection, then reports a rejection with the
	 * given code under the same lock.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int code)
	{
		byte[] b = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, b, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(526 / 94, ""));
		byte[] nb = n.toByteArray();
		for(int i=0; i< b.length; i++)
			b[i] ^= nb[(i+11)%nb.length];
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{		
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), code, b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 13 * 9) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return b;
	}

	/**
	 * Builds the byte array the same way as acceptNewConnection, then reports a disconnect for the
	 * session's connection holder under the same lock.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] b = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, b, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(41 * 41, ""));
		byte[] nb = n.toByteArray();
		for(int i=0; i< b.length; i++)
			b[i] ^= nb[(i+11)%nb.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{	
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 90 + 40) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
			
		return b;
	}
	
	/**
	 * Hands a plain copy of xorSeed to the counter's validation under the write lock. Returns that
	 * array only when validation returned true; false or an exception gives null, which
	 * markSessionValid treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean result = false;
		String reason = null;
		byte[] b = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, b, 0, ModuleConnect.xorSeed.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{		
			result = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(9*9,"") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return result ? b : null;
	}
	
	/**
	 * Reads the idle frequency from the streamer item each time, so it needs setHTTPStreamerItem
	 * to have been called.
	 */
	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Maps the resolved name through the media-caster name mapping, passing null for the second
	 * argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
	}
	
	/**
	 * Parses the name as a media-caster id and keeps its name part. When that name contains a
	 * marker it is decoded as a live stream URL, and a null decode keeps the original input. On
	 * any exception the original input is returned.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String resolvedStreamNameToUse = streamName;
		try
		{
			MediaCasterStreamId mediaCasterStreamId = MediaCasterItem.parseIdString(streamName);
			streamName = mediaCasterStreamId.getName();
			if (streamName.indexOf(Base64.insert("", 34 - 1)) >= 0)
			{
				String resolvedName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
				if (resolvedName != null)
					resolvedStreamNameToUse = resolvedName;
			}
			else
				resolvedStreamNameToUse = streamName;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.insert("", 10 - -6) + e.toString());
		}
		
		return resolvedStreamNameToUse;
	}
	
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName) 
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerName, false);
	}
	
	/**
	 * Without forceLoad, the lookup succeeds only if both the application and the instance are
	 * already loaded; otherwise it returns null without loading anything. The early return inside
	 * try still runs finally, so the lock is released. A context is returned only when the
	 * instance contains this adapter's streamer name. Exceptions are logged at info level and give
	 * null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName, boolean forceLoad) 
	{
		IHTTPStreamerApplicationContext httpStreamContext = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		
	   	WMSReadWriteLock lock = vhost.getApplicationLock();
        lock.writeLock().lock();
        try
        {
        	if (forceLoad || vhost.isApplicationLoaded(appName))
        	{
        		app = vhost.getApplication(appName);
        		if (app != null)
        			if (!forceLoad && ! app.isAppInstanceLoaded(appInstanceName))
        				return httpStreamContext;
        			else
        				appInstance = app.getAppInstance(appInstanceName);
        		if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
        			httpStreamContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerName, true);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(loggingClass).info(FileChunk.getChars(27 * 63, "") + e.toString());
			return httpStreamContext;
        }
        finally
        {
        	lock.writeLock().unlock();
        }
		return httpStreamContext;
	}

    /**
     * Gives the session an id from the vhost session list, seeded by the supplied id. It links the
     * session to this adapter, vhost and instance with the short new-session timeout, then
     * registers it. It returns the same object it was given.
     */
    protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionId)
    {
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		httpSession.setSessionId(httpSessions.getNextSessionId(sessionId));
		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(this.newSessionTimeout);
		httpSession.setTimeoutSession(true);
		httpSession.setHTTPStreamerAdapter(this);
		httpSession.setAppInstance(appInstance);
		httpSessions.addSession(httpSession);
		return httpSession;
    }
    
    /**
     * Each notification has its own try block, so a failing listener does not stop the others. The
     * San Jose callback is chosen by protocol constant, not by instanceof, so a session of another
     * class with that protocol fails the cast and that is logged.
     */
    protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try
		{
			httpSessions.notifySessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(623 / 125, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.insert("", 5 * 55) + e.toString());
		}
		
		if(httpSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(1302 / 202, "") + e.toString());
			}
		}

		if(httpSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggingClass).error(Base64.insert("", 19 * 13) + e.toString());
			}
		}
		
		if(httpSession.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(33 + 42, "") + e.toString());
			}
		}
	}
    
	/**
	 * A null instance skips the disconnect. Otherwise the returned bytes are checked by
	 * verifyDisconnectBytes.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[]bytes = this.disconnectConnection(appInstance, httpSession);
			if (bytes != null)
				verifyDisconnectBytes(bytes);
		}
	}

	/**
	 * Without an instance the session is just deactivated. A failed validation deactivates it,
	 * reports a rejection with code 0 and logs a 413 entry. On success the session is accepted,
	 * registered, moved to the longer timeout and given a new clientless stream.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamExtStr, String streamExt, String queryStr, String remoteIp, IHTTPStreamerSession httpSession, String headerDebug)
	{
		if (appInstance == null)
			httpSession.setActive(false);
		else
		{
			byte[] answer = validateNewConnection(appInstance, httpSession);
			if (answer == null)
			{
				httpSession.setActive(false);
				rejectNewConnection(appInstance, httpSession, 0);
				
				
				// Logging values are set only around the log call and cleared straight after, so
				// they do not carry over into unrelated entries.
				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, remoteIp, FileChunk.getChars(11 * 39, ""), 413, httpSession.getSessionId());

				httpSession.clearLoggingValues();
					
			}
			else
			{
				// Checks both byte arrays in turn. A mismatch in either check logs and ends the
				// process before the session is registered.
				verifyValidatedBytes(answer);
	
				answer = acceptNewConnection(appInstance, httpSession);
				verifyAcceptedBytes(answer);
	
				appInstance.addHTTPStreamerSession(httpSession);
					
				// Timeout and validated flag change together under the session lock, so a reader
				// holding that lock never sees one without the other.
				synchronized(httpSession.getLock())
				{
					httpSession.setSessionTimeout(this.validSessionTimeout);
					((HTTPStreamerSessionBase)httpSession).setValidated(true);
				}

				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, remoteIp, FileChunk.getChars(78 + 56, ""), 200, httpSession.getSessionId());
				httpSession.clearLoggingValues();
				
				// The stream name comes from a property. For repeaters a second property can
				// override it, falling back to the first value.
				boolean enableModFunctions = this.isRepeater(appInstance);
				String streamName = properties.getPropertyStr(FileChunk.getChars(438 / 107, ""));
				if (enableModFunctions)
					streamName = properties.getPropertyStr(FileChunk.getChars(72 - 55, ""), streamName);
				IMediaStream stream = createStream(appInstance, streamName);
	            stream.setHTTPStreamerSession(httpSession);
				
	            // A session with DVR info gets the DVR packetizer and repeater names; every other
	            // session gets the live ones.
	            if(httpSession != null && httpSession.getDvrSessionInfo() != null)
	            {
					stream.setLiveStreamPacketizer(this.dvrPacketizer);
	            	stream.setLiveStreamRepeater(this.dvrRepeater);
	            }
	            else
	            {
					stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
					stream.setLiveStreamRepeater(this.liveStreamRepeater);
	            }
				// Media-caster play is turned off when the media reader content type for the
				// extension is 2.
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
					stream.setMediaCasterPlay(false);
				this.initStream(stream, streamExtStr, queryStr, enableModFunctions);
				httpSession.setStream(stream);
			}
		}
	}

	/**
	 * Rebuilds the expected array from xorSeed with four XOR passes over two sinfo values at
	 * offsets 3, 8, 2 and 1. It compares byte by byte, and the first mismatch logs both bytes and
	 * exits with status 1.
	 */
	private static void verifyValidatedBytes(byte[]b)
	{
		byte[]vb = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, vb, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(22 + 21, ""));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 1039 / 197));
		byte[]nb1 = n1.toByteArray();
		byte[]nb2 = n2.toByteArray();
		for(int i=0; i<ModuleConnect.xorSeed.length; i++)
		{
			vb[i] ^= nb2[(i+3)%nb2.length];
			vb[i] ^= nb1[(i+8)%nb1.length];
			vb[i] ^= nb2[(i+2)%nb2.length];
			vb[i] ^= nb1[(i+1)%nb1.length];
			if (vb[i] != b[i])
			{
				WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(29 - 31, "") + b[i] + "" + vb[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected bytes use two XOR passes at offsets 11 and 8. Any mismatch logs and exits with
	 * status 1.
	 */
	private static void verifyDisconnectBytes(byte[]b)
	{
		byte[]vb = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, vb, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 733 / 208));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(667 / 167, ""));
		byte[]nb1 = n1.toByteArray();
		byte[]nb2 = n2.toByteArray();
		for(int i=0; i<ModuleConnect.xorSeed.length; i++)
		{
			vb[i] ^= nb1[(i+11)%nb1.length];
			vb[i] ^= nb2[(i+8)%nb2.length];
			if (b[i] != vb[i])
			{
				WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(22 - 32, "") + b[i] + "" + vb[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same two-pass check as verifyDisconnectBytes. On a mismatch it also logs the intermediate
	 * bytes and array lengths before exiting with status 1.
	 */
	private static void verifyAcceptedBytes(byte[]b)
	{
		byte[]vb = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, vb, 0, ModuleConnect.xorSeed.length);
		
		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(49 * 61, ""));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 2 + 58));
		byte[]nb1 = n1.toByteArray();
		byte[]nb2 = n2.toByteArray();
		for(int i=0; i<ModuleConnect.xorSeed.length; i++)
		{
			byte savedByte = vb[i];
			byte afterFirst = vb[i] ^= nb1[(i+11)%nb1.length];
			byte afterSecond = vb[i] ^= nb2[(i+8)%nb2.length];
			if (b[i] != vb[i])
			{
				WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.getChars(889 / 203, "") + b[i] + FileChunk.getChars(-10 - -5, "") + vb[i] + FileChunk.getChars(122 - 100, "") + savedByte + "" + afterFirst + "" + afterSecond + "" + Base64.insert("", 820 / 193) + nb1.length + "" + nb2.length + FileChunk.getChars(781 / 140, "") + b.length + "" + ModuleConnect.xorSeed.length + "" + vb.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Results are cached per session and keyed by the requested name, so only a first lookup
	 * resolves aliases. A fresh lookup resolves the play alias and splits off the extension. When
	 * asked, it also maps the repeater name and derives the resolved name from it. With no
	 * extension, one of two defaults is chosen from the name's suffix. Without a session nothing
	 * is cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean resolveRepeaterAlias, String streamName)
	{
		HTTPStreamerStreamNameParts nameParts = null;
		if (httpSession != null)
			nameParts = httpSession.getStreamNameParts(streamName);
		boolean bUpdateSessionCache = false;

		if (nameParts == null)
		{
			bUpdateSessionCache = true;
			
			nameParts = new HTTPStreamerStreamNameParts();
			String resolvedName = null;
			nameParts.originalName = streamName;
			String streamExt = null;
			
			// The cast means appInstance must be an ApplicationInstance; any other implementation
			// throws ClassCastException here.
			resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);
			String[] parts =  ModuleUtils.decodeStreamExtension(resolvedName, streamExt);
			resolvedName = parts[0];
			streamExt = parts[1];
			nameParts.resolvedName = resolvedName;
			nameParts.repeaterName = nameParts.resolvedName;
			if(resolveRepeaterAlias)
			{
				if (nameParts.repeaterName != null)
				{
					nameParts.repeaterName = this.getRepeaterName(appInstance, nameParts.repeaterName);
					nameParts.resolvedName = this.extractResolvedName(appInstance, nameParts.repeaterName);
				}
			}
			nameParts.streamExt = streamExt;
			resolvedName = nameParts.resolvedName;
	
			if (streamExt == null)
			{
				String resolvedNameLower = resolvedName.toLowerCase();
				if (resolvedNameLower.endsWith(Base64.insert("", 319 / 93)) || resolvedNameLower.endsWith(Base64.insert("", 11 + 73)))
					nameParts.streamExt = Base64.insert("", 59 - -17);
				else
					nameParts.streamExt = Base64.insert("", 18 + 70);
			}
		}
		
		if (bUpdateSessionCache && httpSession != null)
			httpSession.putStreamNameParts(streamName, nameParts);
		
		return nameParts;
	}

	/**
	 * Current time formatted in GMT plus a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return this.fastDateFormat.format(new Date()) + Base64.insert("", 54 - 49);
	}
	
	/**
	 * Joins vhost name, instance context string and stream name into a single string.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	/**
	 * Only VHostWorkerThread threads record the instance; on any other thread this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Returns 0 when the parameter is missing or cannot be parsed. Before parsing it removes the
	 * first match of a pattern and trims. Long.decode accepts hex and octal, so "0x10" gives 16
	 * and "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStrParts, String name)
	{
		long value = 0;
		String valueStr = queryStrParts.get(name);
		if(valueStr != null)
		{
			try
			{
				valueStr = valueStr.replaceFirst(Base64.insert("", 23 - 10), "");
				valueStr = valueStr.trim();
				value = Long.decode(valueStr);
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.insert("", -61 - -6), name, valueStr));
			}
		}

		return value;
	}
	
	/**
	 * Keeps input order and size. Each entry that does not parse becomes -1, so "500000" and "abc"
	 * give 500000 and -1.
	 */
	protected List<Long> bitratesToLongs(List<String> playBitrates)
	{
		List<Long> playBitratesLong = new ArrayList<Long>();
		for(String rate : playBitrates)
		{
			long rateLong;
			try
			{
				rateLong = Long.parseLong(rate);
			}
			catch(Exception ex)
			{
				rateLong = -1;
			}
			playBitratesLong.add(rateLong);
		}

		return playBitratesLong;
	}

	/**
	 * Follows the index's stream-name order. Names with no stream manager or no store for their
	 * version are logged and skipped, so the list may be shorter than the index or empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String dvrStreamsManager, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex playIndex)
	{
		Iterator streamNamesIter = playIndex.getStreamNames().iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

		while(streamNamesIter.hasNext())
		{
			String streamName = (String)streamNamesIter.next();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamsManager, streamName, false);
			if(dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.insert("", 39 - -8), FileChunk.getChars(-24 - 58, ""), streamName));
				continue;
			}
	
			String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
			if(dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(loggingClass).warn(String.format(Base64.insert("", 114 + 33), FileChunk.getChars(1407 / 223, ""), streamVersionName));
				continue;
			}
	
			dvrStores.add(dvrStreamStore);
		}
		
		return dvrStores;
	}

	/**
	 * No header gives false, and two exact forms give true. Otherwise each token that contains the
	 * encoding name passes when the text after two separators parses to a weight above zero. For
	 * example, 0.5 accepts and 0 does not. Any exception, such as an unparsable weight, gives
	 * false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Map<String, String> headerMap = req.getHeaderMap();
			String acceptEncodingStr = headerMap.get(Base64.insert("", 926 / 245));
			if(acceptEncodingStr == null)
				return false;
	
			if(acceptEncodingStr.equalsIgnoreCase(FileChunk.getChars(49 - -33, "")) || acceptEncodingStr.equals(""))
				return true;
	
			String[] accepts = acceptEncodingStr.split("");
			for(String accept : accepts)
			{
				if(accept.contains(Base64.insert("", 264 / 75)))
				{
					if(accept.contains(""))
					{
						String accept_ = accept.substring(accept.indexOf("") + 1);
						if(accept_.contains(""))
						{
							accept_ = accept_.substring(accept_.indexOf("") + 1);
							float fval = Float.parseFloat(accept_);
							if(fval > 0.0f)
								return true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}
		
		return false;
	}

}
