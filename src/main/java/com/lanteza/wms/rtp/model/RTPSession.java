/*
 * Holds the per-client state of one RTSP/RTP session: its tracks, owning application instance,
 * authentication handlers, request details, I/O counters, packetizer overrides and redirect
 * settings. Tracks are kept in a map keyed by stream id and in an insertion-ordered list, and the
 * last-added track acts as the current one for logging and I/O accounting. setAppInstance
 * registers the session with an instance and arms shutdown; shutdown then runs its teardown once
 * per arming, disconnecting from the instance, shutting down each track and unhooking the write
 * listener. RTSP request events are fanned out to registered action listeners over a snapshot of
 * the listener list, and updateLoggingValues and clearLoggingValues push and remove this session's
 * values in the logger's global value table.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; it starts at AUTHMETHOD_UNKNOWN until
	 * setLastAuthenticateMethod records which path authenticated.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * streams and streamsOrder are updated together by addRTSPStream and removeRTSPStream: the map
	 * serves lookups by track id, and the list keeps arrival order so getRTSPStream() can return
	 * the most recently added track.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.insert("", 124-117);
	protected String cookieStr = null;
	protected String ip  = FileChunk.getChars(68+123, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	/**
	 * appInstance is the instance the session works against, while appInstanceShutdown is a
	 * one-shot guard: shutdown clears it under lock and runs its teardown only if it was still
	 * set.
	 */
	protected IApplicationInstance appInstance = null;
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Created bound to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null from then on.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds, set once by the constructor.
	 */
	protected long timeCreated = -1;
	/**
	 * ioPerformanceCounter is the running total; the two Last counters are separate baselines used
	 * by addIOPerformance and addIOPerformance2 so that each can report only what was added since
	 * its own previous call.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Holder passed to the application's connection counter on disconnect; the constructor sets
	 * its connection type.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the instance's RTP idle frequency, or setIdleFrequency
	 * is called.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
    /**
     * Both play-range bounds stay at -1.0 until the setters store a range.
     */
    protected double rtspPlayRangeStart = -1.0;
    protected double rtspPlayRangeStop = -1.0;
    protected boolean shutdownClient = false;
    /**
     * Per-session packetizer overrides keyed by id; each map stays null until the matching put
     * method first creates it, and the get methods fall back to the RTPContext when a map is null
     * or has no entry.
     */
    protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Status code used for redirects; it stays 302 unless redirectSession(url, code) or
	 * setRedirectSessionCode replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.insert("", 202/54);
	protected String redirectSessionURL = null;
	/**
	 * Guards only appInstanceShutdown, so that a shutdown racing with setAppInstance sees a
	 * consistent guard value.
	 */
	protected Object lock = new Object();
	/**
	 * MINA session used by doIdle to raise an idle event; doIdle does nothing while this is null.
	 */
	protected BaseIoSession ioSession = null;
	
	//MARK: lifecycle
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		// timeCreated is stamped here, at construction, and nothing in this class changes it
		// later.
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * The stream's back-reference is set before indexing; a second stream with an id already
	 * present replaces the map entry, but both instances stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * An unknown id returns null and leaves streamsOrder untouched; a found stream is removed from
	 * both collections.
	 */
	public RTPStream removeRTSPStream(String trackId)
	{
		RTPStream stream = streams.remove(trackId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}

	public RTPStream getRTSPStream(String trackId)
	{
		return streams.get(trackId);
	}
	
	/**
	 * Returns the last track added that has not been removed, or null when the session has no
	 * tracks.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards the touch to every track currently held in the map.
	 */
	public void touch()
	{
		for (RTPStream s : streams.values())
			s.touch();
	}

	/**
	 * Runs the full teardown with a fresh status object for callers that have none.
	 */
	public void shutdown()
	{
		RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
		shutdown(rtpRequestStatus);
	}
	
	/**
	 * Teardown runs only if setAppInstance armed the guard and no earlier call has consumed it; a
	 * second call, or a call on a session never given an instance, returns at once.
	 */
	public void shutdown(RTPRequestStatus rtpRequestStatus)
	{
		boolean doShutdown = false;
		
		// The check and the clear happen in one locked block, so of two concurrent callers only
		// one gets doShutdown true.
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if (!doShutdown)
			return;
		
		// The instance disconnect and the connected flag reset run only for a session still marked
		// connected.
		if (isConnected())
		{
			if (appInstance != null)
			{
				// A non-null result from disconnectFromInstance is then checked by
				// verifyDisconnectBytes.
				byte[] disconnectBytes = disconnectFromInstance(appInstance);
				if (disconnectBytes != null)
					verifyDisconnectBytes(disconnectBytes);
			}
			setConnected(false);
		}
		
		// Unregisters from the instance, the reverse of the addRTPSession call made in
		// setAppInstance.
		appInstance.removeRTPSession(this);

		for (RTPStream s : streams.values())
		{
			// Each track is shut down independently: an exception is logged and the loop moves on
			// to the next track.
			try
			{
				s.shutdown(rtpRequestStatus);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(21-6, "")+e.toString());
			}
		}
		// Both collections are emptied together, keeping map and ordered list in step after
		// teardown.
		streams.clear();
		streamsOrder.clear();
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
		
    }
	
    /**
     * Builds a byte array by copying ModuleConnect.xorSeed and XORing byte i with byte (i+11)
     * modulo the length of a BigInteger's byte form taken from MediaStreamBase.sinfo; for a 5-byte
     * value, index 0 uses byte 11%5 = 1. It then disconnects the connection holder from the
     * instance's connection counter and returns the array whether or not that call threw.
     */
    private final byte[] disconnectFromInstance(IApplicationInstance ai)
    {
        byte disconnectKey[] = null;
        
        disconnectKey = new byte[ModuleConnect.xorSeed.length];
        System.arraycopy(ModuleConnect.xorSeed,0, disconnectKey, 0, ModuleConnect.xorSeed.length);
        BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(782/134,""));
        byte bi_ba[] = bi.toByteArray();
        for(int i=0;i<disconnectKey.length;i++)
        	disconnectKey[i] = (byte) (disconnectKey[i]^bi_ba[(i+11)%bi_ba.length]);
        // The vhost application write lock is held during the counter update; the finally block
        // releases it on both the normal and the exception path.
        WMSReadWriteLock writerLock = ai.getVHost().getApplicationLock();
        writerLock.writeLock().lock();        	
        try
        {
        	ai.getConnectionCounter().disconnect(getConnectionHolder(), disconnectKey);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.insert("", 74+5)+ e.toString());
            return disconnectKey; 
        }
        finally
        {
        	writerLock.writeLock().unlock();        	
        }
        return disconnectKey; 
    }
	
    /**
     * Rebuilds an array from the same seed, XORing byte i with byte (i+11) of one sinfo value and
     * byte (i+8) of another, and compares it with the given array byte by byte; the first mismatch
     * logs both bytes and ends the JVM with exit status 1.
     */
    private final void verifyDisconnectBytes(byte data_orig[])
    {
        byte data[] = new byte[ModuleConnect.xorSeed.length];
        System.arraycopy(ModuleConnect.xorSeed, 0, data, 0, ModuleConnect.xorSeed.length);
        BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 21*27));
        BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 79-46));
        byte bi1_ba[] = bi1.toByteArray();
	byte bi2_ba[] = bi2.toByteArray();
	for(int i=0; i<ModuleConnect.xorSeed.length; i++)
        {
        	data[i] = (byte) (data[i]^bi1_ba[(i+11)%bi1_ba.length]);
        	data[i] = (byte) (data[i]^bi2_ba[(i+8)%bi2_ba.length]);
        	if(data_orig[i]!=data[i])
        	{
        		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 154/51)+data_orig[i] + "" + data[i]);
        		System.exit(1);
            }
        }
    }
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * The new instance registers this session before the field is set; the guard is then armed so
	 * a later shutdown runs again, and passing null disarms it so shutdown becomes a no-op.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
			
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * True when either ANNOUNCE or DESCRIBE was flagged on this session.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Does nothing until there is a current track with a stream; otherwise it passes a fresh clone
	 * of the running counter and the previous baseline to addDifference, then keeps the clone as
	 * the baseline for the next call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterAdd)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() == null)
			return;
		
		IOPerformanceCounter newLastIOCounter = this.getIOPerformanceCounter().clone();
		ioPerformanceCounterAdd.addDifference(newLastIOCounter, totalIOPerformanceLast);
		totalIOPerformanceLast = newLastIOCounter;
	}
	
	/**
	 * Same steps as addIOPerformance but with its own baseline, so calls to one never shift the
	 * interval reported by the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterAdd)
	{
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() == null)
			return;
		
		IOPerformanceCounter newLastIOCounter = this.getIOPerformanceCounter().clone();
		ioPerformanceCounterAdd.addDifference(newLastIOCounter, totalIOPerformance2Last);
		totalIOPerformance2Last = newLastIOCounter;
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String ip)
	{
		this.serverIp = ip;
	}

	public int getServerPort()
	{
		return serverPort;
	}
	
	public void setServerPort(int port)
	{
		serverPort = port;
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
	 * Publishes this session's values into the logger's global table; the session id must parse as
	 * an integer, or Integer.parseInt throws NumberFormatException, and the application instance
	 * and vhost must be set, since their names are read here.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 191/60), new Integer(Integer.parseInt(getSessionId())));

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",623/91), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 747/236), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(35 - -54, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(63*33, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(76+28, ""), getVHost().getName());
		
		String s_session_uri = getUri();
		String s_session_queryStr = getQueryStr();
		// The query string is appended to the URI only when it is non-empty.
		if (s_session_queryStr != null && s_session_queryStr.length() > 0)
			s_session_uri += "" + s_session_queryStr;
		String s_session_referer = getReferrer();
		if (s_session_referer == null)
			s_session_referer = "";
		s_session_referer = s_session_referer.replace("", Base64.insert("", -19+9));
		
		String uriPrefix = "";
		// A prefix built from serverIp and serverPort is put in front of the URI only when the
		// lower-cased URI lacks a given marker substring.
		if (s_session_uri != null && s_session_uri.toLowerCase().indexOf(Base64.insert("", 36-13)) < 0)
		{
			uriPrefix = FileChunk.getChars(-48-55, "") + serverIp + "" + serverPort;
			if(!s_session_uri.startsWith(""))
				uriPrefix = "" + uriPrefix;
		}
		
		String streamName = null;
		// The stream name comes from the current (last-added) track; when there is none the key is
		// removed so that a value from an earlier session is not left behind.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 29*19), uriPrefix+s_session_uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1025/172), uriPrefix+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9*29, ""), uriPrefix+s_session_uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23*59, ""), uriPrefix+uri);
		
		if (streamName != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 16+4), streamName);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(561/127, ""));
		}
		
		// Query-string values are either put or removed as a group, so no stale query stays in the
		// table when this request has none.
		if (s_session_queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 75+102), s_session_queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57*21, ""), s_session_queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23*9, ""), s_session_queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 175+8));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(41 - -33, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 604/97));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 543/90), referrer);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25+107, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 110/32), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -23 - -51), serverPort);

		// Byte totals come from the session's running counter, but are reported as 0 when the
		// session has no track.
		long bytesOut = 0;
		long bytesIn = 0;
		if (rtspStream != null)
		{
			bytesOut =  getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn =  getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(913/197, ""), new Long(bytesOut) );
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(106+92, ""), new Long(bytesIn));
		// Elapsed time is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -65-56), new Double(elapsedTime.getTime()/1000.0));

		// Media-reader details are published only when the current track has a reader; duration is
		// scaled the same way, 90000 becoming 90.0.
		if (rtspStream != null)
		{
			IMediaReader mr = rtspStream.getMediaReader();
			if (mr != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11*21), mr.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 29-13), mr.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1449/253), new Long(mr.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 465/125), new Double(mr.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1379/226), new Long(rtspStream.getVODLastTimeTC()));
			}
        }		
	}
	
	/**
	 * Removes a fixed set of keys from the logger's global table; keys that were never put are
	 * simply absent, so calling this without a prior updateLoggingValues is harmless.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 37*29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1103/186, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(9*35, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -89+106));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25*27, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 75+35));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 15+112));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 4-42));

		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 800/226));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(441/99, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(45*23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1304/249));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(50+85, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(23-43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -49-20));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 938/208));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 26+25));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(15-40, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(51+93, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(38-23, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(605/118, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 102+3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 105-81));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 88+119));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -14 - -51));
	}

	/**
	 * Adding and removing lock on the list itself, the same monitor copyActionListeners uses for
	 * its snapshot.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns null for an empty list so dispatchers can skip the loop; otherwise it returns a
	 * copy, so listeners can add or remove listeners during dispatch without affecting the
	 * iteration in progress.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> listCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				listCopy = new ArrayList<IRTSPActionNotify>();
				listCopy.addAll(actionListeners);
			}
		}
		return listCopy;
	}
	
	/**
	 * Each on* dispatcher follows this pattern: snapshot the listeners, then call the matching
	 * method on each in registration order; an exception from one listener propagates and skips
	 * the rest.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener :actionListenersCopy)
				actionListener.onDescribe(this, req, resp);
		}		
	}
	
    public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener :actionListenersCopy)
				actionListener.onAnnounce(this, req, resp);
		}		
	}
    
    public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onGetParameter(this, req, resp);
   		}		
   	}
    
    public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onSetParameter(this, req, resp);
   		}		
   	}

    public void onOptions(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onOptions(this, req, resp);
   		}		
   	}

    public void onPause(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onPause(this, req, resp);
   		}		
   	}

    public void onPlay(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onPlay(this, req, resp);
   		}		
   	}

    public void onRecord(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onRecord(this, req, resp);
   		}		
   	}

    public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onRedirect(this, req, resp);
   		}		
   	}

    public void onSetup(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onSetup(this, req, resp);
   		}		
   	}

    public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages resp)
   	{
   		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
   		if (actionListenersCopy != null)
   		{
   			for(IRTSPActionNotify actionListener :actionListenersCopy)
   				actionListener.onTeardown(this, req, resp);
   		}		
   	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String httpSessionId)
	{
		this.rtspTunnelingSessionId = httpSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}
	
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session override registered with putAudioPacketizerItem wins; otherwise the context
	 * supplies the item. After putAudioPacketizerItem(96, name), id 96 returns the override and
	 * every other id goes to context.getAudioPacketizerItem.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			packetizerItem = audioPacketizers!=null?audioPacketizers.get(new Integer(id)):null;
		}
		
		if (packetizerItem == null)
		{
			packetizerItem = context.getAudioPacketizerItem(appInstance, id);
		}
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant: the session's video override, then the context.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			packetizerItem = videoPacketizers!=null?videoPacketizers.get(new Integer(id)):null;
		}
		
		if (packetizerItem == null)
		{
			packetizerItem = context.getVideoPacketizerItem(appInstance, id);
		}
		
		return packetizerItem;
	}
		
	/**
	 * Same lookup order for stream packetizers: session override first, context second.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int id)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			packetizerItem = streamPacketizers!=null?streamPacketizers.get(new Integer(id)):null;
		}
		
		if (packetizerItem == null)
		{
			packetizerItem = context.getStreamPacketizerItem(appInstance, id);
		}
		
		return packetizerItem;
	}

    /**
     * Creates the map on first use; putting an id again replaces its earlier item with a new
     * RTPPacketizerItem.
     */
    public void putAudioPacketizerItem(int id,String packetizerClassName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(id),new RTPPacketizerItem(packetizerClassName));
	}

	public void putVideoPacketizerItem(int id,String packetizerClassName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(id),new RTPPacketizerItem(packetizerClassName));
	}
		
	public void putStreamPacketizerItem(int id,String packetizerClassName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(id),new RTPPacketizerItem(packetizerClassName));
	}
		
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * Both accessors read the elapsed timer, which the logging code also reports in seconds.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSessionFlag)
	{
		this.redirectSession = redirectSessionFlag;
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
	 * Sets the flag and URL but leaves the status code as it was, 302 unless it was changed
	 * earlier.
	 */
	public void redirectSession(String sessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = sessionURL;
	}

	/**
	 * Sets flag, URL and status code together.
	 */
	public void redirectSession(String sessionURL,int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = sessionURL;
		this.redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Bumps the both-idle counter and fires sessionIdle through the MINA filter chain, so idle
	 * handlers run just as on a real idle timeout; does nothing without an ioSession.
	 */
	public void doIdle()
    {
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
    }
}
