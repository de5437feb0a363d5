/*
 * Holds the runtime state of one named instance of an application: its clients, RTP and HTTP
 * streamer sessions, publishers, play streams grouped by alias, shared objects, listener sets and
 * the settings read when the instance is built. Clients enter through initClient and leave through
 * shutdownClient, which unwinds module, listener, shared object, list, IO and connection-counter
 * state in that order; RTP and HTTP streamer sessions follow the same pattern through their add,
 * register and remove methods. One read-write lock, clientsLock, guards the clients, every session
 * list and map, the publishers, the running total and the last touch time. Each listener set is
 * guarded by synchronizing on the set, and every notify method calls its listeners from a copy
 * taken under that lock. IO statistics go into one overall counter plus eight counters indexed by
 * connection type, and the addIOPerformance methods hand callers the change since their previous
 * snapshot.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own default stream name alias provider and its own packetizer, transcoder and DVR
 * recorder control. The matching fields start out pointing at this object, so the resolve and
 * control calls land here until a setter swaps in another implementation.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	// properties
	private String appName = "";
	/**
	 * Stays null until the constructor builds it with this instance as owner. It is then read by
	 * shutdownDvrRecorders, the stream count and publish-name getters, and the media list branches
	 * that register name groups.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Default stream type. initClient copies it into every client, and the constructor uses it to
	 * look up a stream definition when packetizers are configured.
	 */
	private String streamType = Base64.insert("", -11 - 48);
	/**
	 * General instance properties, returned as the same object on every call so callers change
	 * them in place; the other WMSProperties fields below work the same way for their own
	 * subsystem.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();

	protected WMSProperties transcoderProperties = new WMSProperties();

	protected WMSProperties httpStreamerProperties = new WMSProperties();

	private boolean acceptConnection = true;
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Counts every client, RTP session and HTTP streamer session ever added. Nothing in this class
	 * lowers it, so it grows past the current size of clients once anything leaves.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, rtpSessions, rtpSessionsByName, the three HTTP streamer
	 * session structures, publishers and lastTouchTime. The getters copy out under the read lock,
	 * so callers iterate their own list without holding the lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * The non-persistent shared objects. getSharedObjects(boolean) and the shared object listener
	 * methods choose between this store and the persistent one below by their boolean argument.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Persistent shared objects, whose storage directory is set and whose content is loaded only
	 * when init runs.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Overall IO counter. Live clients, RTP sessions and HTTP streamer sessions add into it on
	 * each updateIOPerformance call, and each one adds again as it leaves.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();

	/**
	 * One counter per connection type. updateIOPerformance(int) fills index 0 from clients, 1 from
	 * RTP sessions and 2 to 4 from the HTTP streamer protocols; removal methods add into the same
	 * slots.
	 */
	private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
	/**
	 * Last snapshot of ioCounter taken by addIOPerformance(IOPerformanceCounter). It is null
	 * before the first call.
	 */
	private IOPerformanceCounter lastIOCounter = null;

	/**
	 * Per-type snapshots for addIOPerformance(int, IOPerformanceCounter), with the same indexing
	 * as ioCounters. Each slot is null until that type is first asked for.
	 */
	private IOPerformanceCounter[] lastIOCounters = new IOPerformanceCounter[8];

	/**
	 * Accept, reject and disconnect events from this counter reach connectionCounters through the
	 * ConnectionNotifier the constructor registers. Its validator is attached only after
	 * loadConfig.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();

	/**
	 * Twenty counters indexed by license type, all sharing licenseValidator. getLicenseCounter
	 * returns null for any type of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Eight simple counters indexed by ConnectionHolder.getConnectionType(), updated only through
	 * ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Written by shutdownClient, removeRTPSession and removeHTTPStreamerSession. It stays 0 until
	 * the first removal unless setClientRemoveTime sets it.
	 */
	private long clientRemoveTime = 0; // used to track when the last client was removed

	/**
	 * Maps each alias to the play streams currently registered under it. The list is removed as
	 * soon as it empties, so every key has at least one stream.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index from stream to its single alias, kept in step with playStreamsByName. Both
	 * maps are guarded by synchronizing on playStreamsByName.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

	/**
	 * Built in the constructor with this instance as owner. It is shut down first in shutdown, and
	 * doWatchdog and the start, stop and reset mediacaster methods all go through it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;

	// mediacaster listeners
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();

	// packetizer listeners
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();

	// transcoder listeners
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();

	private ModuleList moduleList = new ModuleList();

	/**
	 * Starting value only. When the virtual host is present the constructor overwrites this
	 * timeout and the four settings after it with the host's values, then loadConfig runs and may
	 * change them again.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes. Unlike the neighbouring limits, the constructor does not copy
	 * this one from the virtual host.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	/**
	 * Null means no domain list. parseAllowDomains sets it to null for null input and also when
	 * the input yields no non-blank tokens, so an empty array is never stored by that method.
	 */
	private String[] allowDomains = null;
	/**
	 * Any value of 0 or less leaves each client's own idle frequency alone, because initClient
	 * pushes this value only when it is greater than 0.
	 */
	private int clientIdleFrequency = -1;
	/**
	 * Overwritten by the virtual host's RTP idle frequency in the constructor when a host is
	 * present.
	 */
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both RTP authentication getters whenever the publish or play method below is
	 * null.
	 */
	private String defaultRtpAuthMethod = FileChunk.getChars(53 * 51, "");

	/**
	 * A null value, the starting state, makes getRTPPublishAuthenticationMethod return
	 * defaultRtpAuthMethod; setting it back to null restores that fallback.
	 */
	private String rtpPublishAuthMethod = null;
	private String rtpPlayAuthMethod = null;

	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;

	private int rtspSessionTimeout = 90000;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Every RTP session known to the instance, whether or not it has a stream name. The name index
	 * is kept separately and filled only by registerPlayRTPSession.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();

	// RTP sessions by stream name
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * Flat list of all HTTP streamer sessions. A session whose protocol number falls outside 0 to
	 * 5 appears only here.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();

	/**
	 * Six per-protocol lists indexed by session protocol number, each created in the constructor
	 * so slots are never null afterwards.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];

	/**
	 * Six maps, one per protocol, from stream name to sessions. A name's list is dropped when its
	 * last session is removed.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[6];

	/**
	 * Publishers registered through addPublisher, guarded by clientsLock like the session lists.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * createStorageDirectories does nothing when this is 0 or less. It also gives up without
	 * creating anything once it has walked this many missing levels upward.
	 */
	private int maxStorageDirDepth = 25;

	/**
	 * Default file mapper returned by getStreamFileMapper until setStreamFileMapper replaces it.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw configuration string, kept as given. setLiveStreamPacketizerList parses it into
	 * packetizerNames, which the contains check actually uses.
	 */
	private String liveStreamPacketizerList = null;

	/**
	 * Raw transcoder configuration string. The parsed names live in transcoderNames and are
	 * checked by containsLiveStreamTranscoder.
	 */
	private String liveStreamTranscoderList = null;

	// list of packetizer names
	private List<String> packetizerNames = new ArrayList<String>();

	private List<String> transcoderNames = new ArrayList<String>();

	/**
	 * Raw HTTP streamer configuration string, parsed into httpStreamerNames by
	 * setHTTPStreamerList.
	 */
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Starts as this instance, so every internalResolve method ends in this class's
	 * resolvePlayAlias or resolveStreamAlias until a different provider is set.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	// http streamer contexts
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	/**
	 * Built in the constructor with this instance. getTranscoderApplicationContext returns the
	 * same object for the whole life of the instance.
	 */
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;

	private DvrApplicationContext dvrApplicationContext = null;

	// rtp incoming port ranges
	private List<DatagramPortRange> rtpIncomingPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;

	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

	/**
	 * -1 until touch is first called, after which it holds the wall-clock milliseconds of the
	 * latest touch.
	 */
	private long lastTouchTime = -1;

	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;

	private String rtspConnectionIpAddress = Base64.insert("", 55 * 39);
	private String rtspConnectionAddressType = Base64.insert("", 41 * 25);
	private String rtspOriginIpAddress = Base64.insert("", 325 / 56);
	private String rtspOriginAddressType = Base64.insert("", 107 - 64);

	/**
	 * Copied into every client by initClient. Changing it later affects only clients initialised
	 * afterwards.
	 */
	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;

	/**
	 * Raw DVR recorder configuration string, parsed into dvrRecorderNames by setDvrRecorderList.
	 */
	private String dvrRecorderList = null;

	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;

	private int mediacasterRtpRtspTransportMode = 2;

	/**
	 * Create an application instance and load its configuration.
	 **/
	ApplicationInstance(String appName, IApplication application)
	{
		// fixName replaces an empty name with a fixed default, so the stored name is never empty
		// after construction. A null name throws NullPointerException there, since fixName calls
		// length().
		this.appName = fixName(appName);
		this.application = application;
		// Both stream maps take this instance as owner before any configuration is read, so
		// loadConfig and the setters it may reach can already use them.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);

		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// create connection notifier
		ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
		// Registered before any connection can be counted. Every accept, reject and disconnect is
		// therefore mirrored into the per-type connectionCounters.
		connectionCounter.addConnectionListener(connectionNotify);

		// create client streamer sessions by name lists
		for (int i = 0; i < this.httpStreamerSessionsByProtocolAndName.length; i++)
			this.httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		// create client streamer sessions by protocol list
		for (int i = 0; i < this.httpStreamerSessionsByProtocol.length; i++)
			this.httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioCounters and connectionCounters both have eight slots, so one loop creates both and no
		// slot is left null.
		for (int i = 0; i < ioCounters.length; i++)
		{
			ioCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter gets its own index as license type, and all of them share
		// licenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Host values are applied before loadConfig, so settings from the configuration file win
		// over the host's defaults for these six fields.
		IVHost vhost = application.getVHost();
		// defaults from the virtual host
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// load configuration
		loadConfig();

		// The validator is attached only after loadConfig has finished. ConnectionValidator XORs
		// the key it receives and hands the check to the owning Application's validator.
		this.connectionCounter.setConnectionValidator(connectionValidator);

		// With at least one packetizer named, the stream definition for the current stream type is
		// fetched. A warning naming this context, the stream type and the packetizer list is
		// logged when a boolean property of that definition is false or absent, since the default
		// passed is false.
		if (packetizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				if (!streamDef.getProperties().getPropertyBoolean(FileChunk.getChars(-49 - 24, ""), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(45 * 61, "") + this.getContextStr() + Base64.insert("", 357 / 81) + streamType + FileChunk.getChars(35 * 27, "") + liveStreamPacketizerList + Base64.insert("", 277 / 52));
				}
			}
		}
	}

	/**
	 * Reads rsoStorageDir, which loadConfig may have set, and getRsoStoragePath creates any
	 * missing directories. Persistent shared objects therefore load from the configured place only
	 * when init runs after construction.
	 */
	public void init()
	{
		this.persistentSharedObjects.setStorageDir(this.getRsoStoragePath());
		this.persistentSharedObjects.load();
	}

	/**
	 * Pushes the instance's access and streaming settings into the client, adds it to clients
	 * under the write lock, raises the running total, and only after releasing the lock notifies
	 * client listeners. Listener callbacks therefore never run while clientsLock is held.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		// Skipped for the default of -1, so clients keep their own idle frequency unless a
		// positive one is configured.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -5 - -38) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// notify connect
		notifyClientConnect(client);
	}

	/**
	 * Rebuilds an expected key from a copy of ModuleConnect.xorSeed. Byte i is XOR-ed with byte (i
	 * + 11) mod length of the first BigInteger from MediaStreamBase.sinfo and byte (i + 8) mod
	 * length of the second. For a 4-byte first value, byte 0 uses index 11 % 4 = 3. The first
	 * mismatch with keyBytes is logged and ends the process with System.exit(1). keyBytes must be
	 * at least as long as xorSeed or the comparison throws.
	 */
	private static void verifyKeyBytes(byte[] keyBytes)
	{
		byte encryptedKey[] = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, encryptedKey, 0, ModuleConnect.xorSeed.length);

		BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(108 - 104, ""));
		BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(19 * 31, ""));
		byte m1b[] = m1.toByteArray();
		byte m2b[] = m2.toByteArray();

		for (int i = 0; i < ModuleConnect.xorSeed.length; i++)
		{
			encryptedKey[i] ^= m1b[(i + 11) % m1b.length];
			encryptedKey[i] ^= m2b[(i + 8) % m2b.length];
			if (keyBytes[i] != encryptedKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 841 / 211) + keyBytes[i] + "" + encryptedKey[i]);
				// Exits the whole JVM, not just this instance, so every application on the server
				// stops at the first differing byte.
				System.exit(1);
			}
		}
	}

	/**
	 * Each step of the teardown sits in its own try block, so an exception in one, such as a
	 * module's onDisconnect, is logged and the later steps still run. The steps go in this order:
	 * modules, client listeners, both shared object stores, the client list, IO statistics, the
	 * connection counter, and finally the removal time.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(5 * 47, "") + ex.toString());
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(54 + 70, "") + ex.toString());
		}

		// The client is detached from both the temporary and the persistent stores; a failure in
		// the first skips the second, and both are covered by one catch.
		try
		{
			// remove the connection from shared object list
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(768 / 181, "") + ex.toString());
		}

		// The write lock is held only for the list removal and released before the IO and
		// connection steps, which take their own locks.
		clientsLock.writeLock().lock();
		try
		{
			// remove from the client list
			clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 120 + 116) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's traffic goes into the overall counter and counter 0. Both calls cast to
		// Client, so any other IClient implementation throws ClassCastException here, which the
		// catch logs.
		try
		{
			// collect IO performance stats
			((Client) client).addIOPerformance(ioCounter);
			((Client) client).addIOPerformance2(ioCounters[0]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1144 / 221) + ex.toString());
		}

		// Builds a key by copying xorSeed and XOR-ing byte i with byte (i + 11) mod length of the
		// first sinfo BigInteger. The key is passed to the connection counter's disconnect, and
		// afterwards the same array is checked by verifyKeyBytes, which expects the second
		// BigInteger's bytes mixed in as well.
		try
		{
			// update connection stats
			Object connLock = null;
			byte[] encryptedKey = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, encryptedKey, 0, ModuleConnect.xorSeed.length);

			BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(270 / 88, ""));
			byte[] m1b = m1.toByteArray();

			for (int i = 0; i < encryptedKey.length; i++)
				encryptedKey[i] ^= m1b[(i + 11) % m1b.length];

			// The virtual host's application lock is taken here, after clientsLock has been
			// released, so this method never holds both locks at once.
			WMSReadWriteLock appLock = getVHost().getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				// The cast to Client is needed to reach the connection holder that was counted
				// when the client connected.
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), encryptedKey);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(307 / 85, "") + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Runs even when disconnect threw, because that exception is caught inside the nested
			// block. A mismatch ends the process.
			verifyKeyBytes(encryptedKey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1066 / 215, "") + ex.toString());
		}

		// Recorded even if some earlier step failed, since every failure was caught above.
		this.clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass and takes clientsLock
	 * only to copy the list. The lock order here is application lock first, then clientsLock.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Iterating a copy keeps the loop valid while killClient changes the real list, for
			// instance through shutdownClient.
			List<IClient> clientsCopy = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clientsCopy.addAll(clients);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 63 * 35) + ex.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : clientsCopy)
			{
				if (client == null)
					continue;
				try
				{
					// Each client is killed by id through the virtual host; a failure is logged
					// with that id and the loop moves on to the next client.
					vhost.killClient(client.getClientId());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(31 * 5, "") + client.getClientId() + FileChunk.getChars(-33 - -23, "") + ex.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(773 / 160, "") + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Stops the instance's own services in this order: mediacaster streams, DVR recorders on every
	 * stream, the modules' onAppStop, and then one unload notification per module. Clients are not
	 * disconnected here.
	 */
	public void shutdown(boolean stopEncoder, boolean force)
	{
		// shut down mediacaster streams
		this.mediaCasterStreams.shutdown(true);

		// remove the DVR recorders of all streams
		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);
		// notify module listeners of the unload of all modules
		notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder of each stream, looked up by the stream's name, from the stream
	 * map.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream mediaStream : streams.getStreams())
		{
			String streamName = mediaStream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Returns a default name in place of an empty name.
	 **/
	public static String fixName(String name)
	{
		// An empty name is replaced by a fixed default; a null name throws NullPointerException at
		// length().
		if (name.length() == 0)
			name = Base64.insert("", -25 - 32);
		return name;
	}

	/**
	 * Picks one of three sources: the local configuration file if it exists, otherwise a
	 * configuration URL from Bootstrap with query parameters added, and otherwise none at all. In
	 * the last case it only logs an error with the path, and the defaults set so far stay in
	 * force.
	 */
	private final void loadConfig()
	{
		// load application configuration
		String configFilePath = application.getConfigPath();
		if (new File(configFilePath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// The appended parameters carry the URL-encoded virtual host name, a fixed URL-encoded
			// value and the application name. The application name is appended without encoding.
			String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("", 27 + 111) + URLUtils.encodeValue(this.getVHost().getName()) + Base64.insert("", 3 * 13) + URLUtils.encodeValue(Base64.insert("", 17 * 51)) + Base64.insert("", 26 + 94) + getApplication().getName());
			ApplicationUtils.loadConfigFile(this, url);
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49 - 62, "")+configFilePath);
		}
	}

	/**
	 * Looks each module up again by name from the key set, so the listener gets the ModuleItem
	 * currently stored under that name.
	 */
	public void notifyModuleLoadAll()
	{
		for (String name : moduleList.getModuleItems().keySet())
		{
			ModuleItem module = moduleList.getModuleItem(name);
			notifyModuleLoad(module);
		}
	}

	public void notifyModuleUnloadAll()
	{
		for (String name : moduleList.getModuleItems().keySet())
		{
			ModuleItem module = moduleList.getModuleItem(name);
			notifyModuleUnload(module);
		}
	}

    @Override
	public IApplication getApplication()
    {
		return this.application;
	}

    @Override
	public String getName()
    {
		return this.appName;
	}

	public void setName(String appName)
	{
		this.appName = appName;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

    @Override
	public IVHost getVHost()
    {
    	return application.getVHost();
    }
    
    /**
     * With no configured streamStorageDir, the path is built as the application path, a fixed
     * subdirectory and then this instance's name, and both levels are created with mkdir if
     * missing. mkdir creates one level only, so the application path itself must already exist.
     * The derived path is never stored and is rebuilt on every call.
     */
    public String getStreamStoragePath()
    {
        String storageDir = streamStorageDir;
        if (storageDir.length() == 0)
        {
			String streamStoragePath = application.getApplicationPath() + File.separatorChar + FileChunk.getChars(63 - 46, "");
			File file = null;
            try
            {
            	file = new File(streamStoragePath);
				if (!file.exists())
				{
					// mkdir reports failure by returning false rather than throwing, so the catch
					// covers only exceptions such as a SecurityException and a failed create goes
					// unlogged.
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(50 - 15, "") + e.toString());
			}

            // For application path /srv/app and instance name live this yields /srv/app, then the
            // fixed subdirectory, then live, joined with File.separatorChar.
            storageDir = streamStoragePath + File.separatorChar + this.appName;
            try {
				file = new File(storageDir);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1347 / 197, "") + e.toString());
			}
        }
		return storageDir;
	}

    /**
     * Same pattern as getStreamStoragePath: with no configured streamKeyDir, the path is built and
     * created on each call under a different fixed subdirectory.
     */
    public String getStreamKeyPath()
    {
        String keyDir = streamKeyDir;
        if (keyDir.length() == 0)
        {
			String streamKeyPath = application.getApplicationPath() + File.separatorChar + Base64.insert("", -47 - -57);
			File file = null;
            try
            {
            	file = new File(streamKeyPath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(57 - -33, "") + e.toString());
			}

            keyDir = streamKeyPath + File.separatorChar + this.appName;
            try {
				file = new File(keyDir);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(90 - 48, "") + e.toString());
			}
        }
		return keyDir;
	}

    /**
     * Same pattern again for the persistent shared object store. init uses the result as that
     * store's directory.
     */
    public String getRsoStoragePath()
    {
        String storageDir = rsoStorageDir;
        if (storageDir.length() == 0)
        {
			String streamStoragePath = application.getApplicationPath() + File.separatorChar + FileChunk.getChars(1070 / 199, "");
			File file = null;
            try
            {
            	file = new File(streamStoragePath);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-40 - -15, "")+e.toString());
			}

            storageDir = streamStoragePath + File.separatorChar + this.appName;
            try {
				file = new File(storageDir);
				if (!file.exists())
				{
					file.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(11 * 49, "") + e.toString());
			}
        }
		return storageDir;
	}

    @Override
	public WMSProperties getProperties()
    {
        return properties;
    }

    @Override
	public String getStreamType()
    {
        return streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    @Override
	public boolean isAcceptConnection()
    {
        return acceptConnection;
    }

    public void setAcceptConnection(boolean acceptConnection)
    {
        this.acceptConnection = acceptConnection;
    }

	/**
	 * Exposes the lock itself so other classes can guard the same lists; whoever locks it must
	 * unlock it.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

    /**
     * Current number of clients added by initClient and not yet removed by shutdownClient; RTP and
     * HTTP sessions are not included.
     */
    @Override
	public int getClientCount()
    {
		int ret = 0;

		clientsLock.readLock().lock();
		try
		{
			ret = clients.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 872 / 135) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

    /**
     * The running total, which unlike getClientCount also counts RTP and HTTP streamer sessions
     * and never goes down.
     */
    @Override
	public int getClientCountTotal()
    {
		int ret = 0;

		clientsLock.readLock().lock();
		try
		{
			ret = clientCountTotal;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(303 / 49, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
    }

	/**
	 * Raises the total without adding anything to clients, for connections counted here but
	 * tracked elsewhere.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(792 / 114, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

    /**
     * Returns a new list on each call; it is empty rather than null when there are no clients, and
     * changes to it do not affect the instance.
     */
    @Override
	public List<IClient> getClients()
    {
    	List<IClient> ret = new ArrayList<IClient>();

		clientsLock.readLock().lock();
		try
		{
			ret.addAll(clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(15 - -15, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

    /**
     * Returns null for every index after logging a warning.
     */
    @Override
	public IClient getClient(int i)
    {
		IClient ret = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(826 / 200, ""));

		return ret;
	}

    /**
     * Delegates the lookup to the virtual host instead of searching this instance's clients list.
     */
    @Override
	public IClient getClientById(int clientId)
    {
    	return this.getVHost().getClient(clientId);
    }
    
    @Override
	public ISharedObjects getSharedObjects()
    {
    	return getSharedObjects(false);
    }

    @Override
	public ISharedObjects getSharedObjects(boolean persistent)
    {
    	return persistent ? persistentSharedObjects : sharedObjects;
    }

    /**
     * Synchronizing on the set itself matches the notify methods, which copy the set under the
     * same monitor.
     */
    @Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify iLiveStreamPacketizerNotify)
    {
		synchronized (packetizerListeners)
		{
			packetizerListeners.add(iLiveStreamPacketizerNotify);
		}
	}

    @Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify iLiveStreamPacketizerNotify)
    {
		synchronized (packetizerListeners)
		{
			packetizerListeners.remove(iLiveStreamPacketizerNotify);
		}
	}

    /**
     * Packetizers that are DVR stream managers are reported only to DVR stream manager listeners
     * and the method returns early. The others go to packetizer listeners from a copy, so a
     * listener may add or remove listeners during the callback. A listener that throws stops the
     * loop and the exception reaches the caller.
     */
    @Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamNameAlias)
    {
    	if(liveStreamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
        	return;
    	}
    	
		List<ILiveStreamPacketizerActionNotify> listenerCopy = null;
		synchronized (packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamNameAlias);
		}
	}

    /**
     * Same routing as notifyLiveStreamPacketizerCreate: DVR stream managers go to the DVR destroy
     * notification instead of the packetizer listeners.
     */
    @Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
    {
    	if(liveStreamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
        	return;
    	}
    	
		List<ILiveStreamPacketizerActionNotify> listenerCopy = null;
		synchronized (packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

    /**
     * Same routing again for init events.
     */
    @Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamNameAlias)
    {
    	if(liveStreamPacketizer instanceof IDvrStreamManager)
    	{
    		notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
        	return;
    	}
    	
		List<ILiveStreamPacketizerActionNotify> listenerCopy = null;
		synchronized (packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamNameAlias);
		}
	}
    
    /**
     * Guarded by the set's own monitor, like every other listener set in this class.
     */
    @Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
    {
		synchronized (transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

    @Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
    {
		synchronized (transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}
    
    /**
     * Calls listeners from a copy taken under the set's monitor, so callbacks run without the lock
     * held; an exception from one listener skips the rest.
     */
    @Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
    {
		List<ILiveStreamTranscoderNotify> listenerCopy = null;
		synchronized (transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerCopy)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}
	
    @Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
    {
		List<ILiveStreamTranscoderNotify> listenerCopy = null;
		synchronized (transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerCopy)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}
    
    @Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
    {
		List<ILiveStreamTranscoderNotify> listenerCopy = null;
		synchronized (transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : listenerCopy)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

    /**
     * Media reader listeners are told about create, init, open, metadata extraction and close
     * through the notify methods below.
     */
    @Override
	public void addMediaReaderListener(IMediaReaderActionNotify iMediaReaderNotify)
    {
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(iMediaReaderNotify);
		}
	}

    @Override
	public void removeMediaReaderListener(IMediaReaderActionNotify iMediaReaderNotify)
    {
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(iMediaReaderNotify);
		}
	}

    /**
     * Same copy-then-call pattern as the other notify methods; the lock is released before any
     * listener code runs.
     */
    @Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
    {
		List<IMediaReaderActionNotify> listenerCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerCopy)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

    @Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
    {
		List<IMediaReaderActionNotify> listenerCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerCopy)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

    @Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
    {
		List<IMediaReaderActionNotify> listenerCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerCopy)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

    @Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
    {
		List<IMediaReaderActionNotify> listenerCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerCopy)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

    @Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
    {
		List<IMediaReaderActionNotify> listenerCopy = null;
		synchronized (mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for (IMediaReaderActionNotify listener : listenerCopy)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

    /**
     * Both overloads add into the same set, which the language allows only because
     * IMediaCasterNotify2 is a subtype of IMediaCasterNotify.
     */
    @Override
	public void addMediaCasterListener(IMediaCasterNotify iMediaCasterNotify)
    {
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(iMediaCasterNotify);
		}
	}

    /**
     * A listener added through this overload also receives the connect and stream start and stop
     * events, which are sent only to IMediaCasterNotify2 instances.
     */
    @Override
	public void addMediaCasterListener(IMediaCasterNotify2 iMediaCasterNotify)
    {
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(iMediaCasterNotify);
		}
	}

    /**
     * Removes a listener added through either overload, since both live in one set.
     */
    @Override
	public void removeMediaCasterListener(IMediaCasterNotify iMediaCasterNotify)
    {
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(iMediaCasterNotify);
		}
	}

    /**
     * Every mediacaster listener, of either interface, receives the create, destroy, player and
     * source stream events.
     */
    @Override
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

    @Override
	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

    @Override
	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay videoIMediaStreamPlay)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			listener.onRegisterPlayer(mediaCaster, videoIMediaStreamPlay);
		}
	}

    @Override
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay videoIMediaStreamPlay)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			listener.onUnRegisterPlayer(mediaCaster, videoIMediaStreamPlay);
		}
	}

    @Override
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream videoIMediaStream)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			listener.onSetSourceStream(mediaCaster, videoIMediaStream);
		}
	}

    /**
     * Listeners that implement only the base interface are skipped for this event and for the four
     * connection and stream events after it.
     */
    @Override
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
			}
		}
	}

    @Override
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
			}
		}
	}

    @Override
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
			}
		}

	}

    @Override
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
			}
		}
	}

    @Override
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
    {
		List<IMediaCasterNotify> listenerCopy = null;
		synchronized (mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for (IMediaCasterNotify listener : listenerCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
			}
		}
	}

	/**
	 * Add a client listener.
	 **/
    @Override
	public void addClientListener(IClientNotify iClientNotify)
    {
		// Client listeners receive connect, disconnect, accept and reject events, each delivered
		// from a copy of this set.
		synchronized (clientListeners)
		{
			clientListeners.add(iClientNotify);
		}
	}

	/**
	 * Remove a client listener.
	 **/
    @Override
	public void removeClientListener(IClientNotify iClientNotify)
    {
		synchronized (clientListeners)
		{
			clientListeners.remove(iClientNotify);
		}
	}

	/**
	 * Add a IMediaWriter listener.
	 **/
    @Override
	public void addMediaWriterListener(IMediaWriterActionNotify iMediaWriterNotify)
    {
		// Writer listeners are told when a write completes and when metadata is added, through the
		// two notify methods below.
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(iMediaWriterNotify);
		}
	}

	/**
	 * Remove a IMediaWriter listener.
	 **/
    @Override
	public void removeMediaWriterListener(IMediaWriterActionNotify iMediaWriterNotify)
    {
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(iMediaWriterNotify);
		}
	}

    /**
     * Hands each listener the stream and the finished file, using the same copy-then-call pattern.
     */
    @Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream writeStream, File newFile)
    {
		List<IMediaWriterActionNotify> listenerCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenerCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenerCopy)
		{
			listener.onWriteComplete(writeStream, newFile);
		}
	}

    @Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream writeStream, Map<String, Object> metadata)
    {
		List<IMediaWriterActionNotify> listenerCopy = null;
		synchronized (mediaWriterListeners)
		{
			listenerCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : listenerCopy)
		{
			listener.onFLVAddMetadata(writeStream, metadata);
		}
	}

	/**
	 * Add a module listener.
	 **/
    @Override
	public void addModuleListener(IModuleNotify iModuleNotify)
    {
		// Module listeners are notified one module at a time, either individually or through
		// notifyModuleLoadAll and notifyModuleUnloadAll.
		synchronized (moduleListeners)
		{
			moduleListeners.add(iModuleNotify);
		}
	}

	/**
	 * Remove a module listener.
	 **/
    @Override
	public void removeModuleListener(IModuleNotify iModuleNotify)
    {
		synchronized (moduleListeners)
		{
			moduleListeners.remove(iModuleNotify);
		}
	}

    /**
     * Called once per module by notifyModuleLoadAll; listener exceptions are not caught here and
     * reach the caller.
     */
    @Override
	public void notifyModuleLoad(ModuleItem moduleItem)
    {
		List<IModuleNotify> listenerCopy = null;
		synchronized (moduleListeners)
		{
			listenerCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for (IModuleNotify listener : listenerCopy)
		{
			listener.onModuleLoad(moduleItem);
		}
	}

    @Override
	public void notifyModuleUnload(ModuleItem moduleItem)
    {
		List<IModuleNotify> listenerCopy = null;
		synchronized (moduleListeners)
		{
			listenerCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : listenerCopy)
		{
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Called by initClient after the client is in the list and clientsLock has been released.
	 */
	public void notifyClientConnect(IClient client)
	{
		List<IClientNotify> listenerCopy = null;
		synchronized (clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerCopy)
		{
			listener.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client)
	{
		List<IClientNotify> listenerCopy = null;
		synchronized (clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerCopy)
		{
			listener.onClientDisconnect(client);
		}
	}

	/**
	 * Notified when client is accepted thus allowed to connect to application.
	 **/
	public void notifyClientAccept(IClient client)
	{
		// Same copy-then-call pattern; nothing in this class calls it, so the code that accepts
		// the client decides when it fires.
		List<IClientNotify> listenerCopy = null;
		synchronized (clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerCopy)
		{
			listener.onClientAccept(client);
		}
	}

	/**
	 * Called for rejected clients, again from a copy of the listener set.
	 */
	public void notifyClientReject(IClient client)
	{
		List<IClientNotify> listenerCopy = null;
		synchronized (clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : listenerCopy)
		{
			listener.onClientReject(client);
		}
	}

	/**
	 * Add a media stream listener to the streams of this application instance
	 **/
    @Override
	public void addMediaStreamListener(IMediaStreamNotify notifyListener)
    {
		// Listeners are kept by the stream map itself, not by this instance.
		streams.addMediaStreamListener(notifyListener);
	}

    @Override
	public void removeMediaStreamListener(IMediaStreamNotify notifyListener)
    {
		streams.removeMediaStreamListener(notifyListener);
	}

	/**
	 * Add a SharedObject listener.
	 **/
    @Override
	public void addSharedObjectListener(ISharedObjectNotify iSoNotify, boolean persistent)
    {
		// The boolean picks the store: true for the persistent one loaded by init, false for the
		// temporary one.
		ISharedObjects SO = persistent ? persistentSharedObjects : sharedObjects;
		SO.addSharedObjectListener(iSoNotify);
	}

	/**
	 * Remove a SharedObject listener.
	 **/
    @Override
	public void removeSharedObjectListener(ISharedObjectNotify iSoNotify, boolean persistent)
    {
		ISharedObjects SO = persistent ? persistentSharedObjects : sharedObjects;
		SO.removeSharedObjectListener(iSoNotify);
	}

	/**
	 * Update io performance stats for all connections
	 **/
    @Override
	public IOPerformanceCounter updateIOPerformance()
    {
		// Copies clients, RTP sessions and HTTP streamer sessions under one read lock, allocating
		// a copy only for non-empty lists, then adds each one's traffic into ioCounter outside the
		// lock. It returns the same ioCounter object on every call.
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-61 - -63, "")+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			// Every element is cast to Client, so only Client instances can be in the clients list
			// when this runs.
			for (IClient client : clientsCopy)
			{
				((Client) client).addIOPerformance(ioCounter);
			}
		}

		if (httpStreamerSessionsCopy != null)
		{
			for (IHTTPStreamerSession chunkSession : httpStreamerSessionsCopy)
			{
				chunkSession.addIOPerformance(ioCounter);
			}
		}

		if (rtpSessionsCopy != null)
		{
			for (RTPSession rtpSession : rtpSessionsCopy)
			{
				rtpSession.addIOPerformance(ioCounter);
			}
		}

		return ioCounter;
	}

	/**
	 * Refreshes only the counter for one connection type: 0 gathers clients, 1 RTP sessions, and
	 * 2, 3 and 4 the sessions of one HTTP streamer protocol each. Any other type in 0 to 7 returns
	 * its counter unchanged, and a type outside 0 to 7 throws ArrayIndexOutOfBoundsException
	 * before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int connType)
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;

		IOPerformanceCounter returnCounter = ioCounters[connType];

		clientsLock.readLock().lock();
		try
		{
			if (connType == 0 && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}

			if (connType == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}

			// http streamer connection types map to session protocols
			if (connType == 2 || connType == 3 || connType == 4)
			{
				// Type 2 reads the CUPERTINOSTREAMING sessions, 3 the SMOOTHSTREAMING sessions and
				// 4 the SANJOSESTREAMING sessions; removeHTTPStreamerSession must send finished
				// sessions to the same counters.
				int sessionProtocol = IHTTPStreamerSession.SESSIONPROTOCOL_UNKNOWN;
				switch(connType)
				{
					case 2:
						sessionProtocol = IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING;
						break;
					case 3:
						sessionProtocol = IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING;
						break;
					case 4:
						sessionProtocol = IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING;
						break;
				}

				// Keeps a protocol constant outside the six per-protocol lists, including the
				// UNKNOWN starting value, from indexing past the array.
				if(sessionProtocol >= 0 && sessionProtocol < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[sessionProtocol].size() > 0)
					{
						httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[sessionProtocol]);
					}
				}

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(617 / 103, "")+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null)
		{
			for (IClient client : clientsCopy)
			{
				((Client) client).addIOPerformance2(returnCounter);
			}
		}

		if (httpStreamerSessionsCopy != null)
		{
			for (IHTTPStreamerSession chunkSession : httpStreamerSessionsCopy)
			{
				chunkSession.addIOPerformance2(returnCounter);
			}
		}

		if (rtpSessionsCopy != null)
		{
			for (RTPSession rtpSession : rtpSessionsCopy)
			{
				rtpSession.addIOPerformance2(returnCounter);
			}
		}

		return returnCounter;
	}

	/**
	 * Refreshes the counter for the type, clones it as the new snapshot and passes the new and
	 * previous snapshots to the caller's counter through addDifference. The new snapshot is then
	 * stored for the next call. On the first call for a type the previous snapshot is null.
	 */
	public IOPerformanceCounter addIOPerformance(int connType, IOPerformanceCounter ioCounter)
	{
		updateIOPerformance(connType);
		IOPerformanceCounter newLastIOCounter = ioCounters[connType].clone();
		ioCounter.addDifference(newLastIOCounter, lastIOCounters[connType]);
		lastIOCounters[connType] = newLastIOCounter;
		return ioCounters[connType];
	}

	/**
	 * Same snapshot scheme over the overall counter: refresh, clone, addDifference against the
	 * previous snapshot, then keep the clone.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter)
	{
		updateIOPerformance();
		IOPerformanceCounter newLastIOCounter = this.ioCounter.clone();
		ioCounter.addDifference(newLastIOCounter, lastIOCounter);
		this.lastIOCounter = newLastIOCounter;
		return this.ioCounter;
	}

    @Override
	public IOPerformanceCounter getIOPerformanceCounter()
    {
        return this.ioCounter;
    }

    /**
     * No bounds check: a type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    @Override
	public IOPerformanceCounter getIOPerformanceCounter(int connType)
    {
        return this.ioCounters[connType];
    }

    @Override
	public long getMessagesInCount()
    {
		// This getter and the seven after it read the overall counter as it stands; none of them
		// refreshes it, so values date from the last update or removal.
		return ioCounter.getMessagesInCount();
	}

    @Override
	public long getMessagesInCountRate()
    {
		return ioCounter.getMessagesInCountRate();
	}

    @Override
	public long getMessagesOutCount()
    {
		return ioCounter.getMessagesOutCount();
	}

    @Override
	public long getMessagesOutCountRate()
    {
		return ioCounter.getMessagesOutCountRate();
	}

    @Override
	public long getMessagesInBytes()
    {
		return ioCounter.getMessagesInBytes();
	}

    @Override
	public double getMessagesInBytesRate()
    {
		return ioCounter.getMessagesInBytesRate();
	}

    @Override
	public long getMessagesOutBytes()
    {
		return ioCounter.getMessagesOutBytes();
	}

    @Override
	public double getMessagesOutBytesRate()
    {
		return ioCounter.getMessagesOutBytesRate();
	}

    /**
     * The main counter, whose events reach connectionCounters through the ConnectionNotifier.
     */
    @Override
	public ConnectionCounter getConnectionCounter()
    {
		return connectionCounter;
	}

    /**
     * No bounds check: a type outside 0 to 7 throws.
     */
    @Override
	public ConnectionCounterSimple getConnectionCounter(int connType)
    {
		return connectionCounters[connType];
	}

    @Override
	public IConnectionValidator getConnectionValidator()
    {
		return connectionValidator;
	}

    @Override
	public ILicenseValidator getLicenseValidator()
    {
		return licenseValidator;
	}

    @Override
	public String getDateStarted()
    {
		return uptimeTimer.getDateString();
	}

    @Override
	public String getTimeRunning()
    {
		return uptimeTimer.getTimeString();
	}

    @Override
	public double getTimeRunningSeconds()
    {
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Put the running duration in seconds into the global log values
	 **/
	public void updateLoggingDuration()
	{
		// Divides the timer's value by 1000.0, so 90500 becomes 90.5 seconds.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51 * 45, ""),Double.valueOf(uptimeTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime()
	{
		return this.clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Send a broadcast message to a list of clients
	 **/
    @Override
	public void broadcastMsg(List<IClient> clients, String methodName)
    {
		// Passes null as the whole parameter array, so what gets sent depends on how
		// AMFUtils.convertParams treats a null array.
		broadcastMsg(clients, methodName, null);
	}

    @Override
	public void broadcastMsg(List<IClient> clients, String methodName, Object... params)
    {
		// Send the message to each client
		AMFData params2[] = AMFUtils.convertParams(params);

		// An unchecked cast. Every non-null element must really be a Client, or the loop below
		// throws ClassCastException.
		List<Client> clients2 = (List<Client>) (List) clients;

		for (Client client : clients2)
		{
			// Null entries are skipped here, but the all-clients overload below has no such check.
			if (client == null)
				continue;
			// The same converted parameter array is passed to every client, so parameters are
			// converted once per broadcast rather than once per client.
			client.callInternal(methodName, null, params2);
		}
	}

	/**
	 * Send a broadcast message to all clients of this application instance
	 **/
    @Override
	public void broadcastMsg(String methodName)
    {
		broadcastMsg(methodName, null);
	}

    /**
     * Converts the parameters once, copies the clients under the read lock, and calls each client
     * outside the lock, so calls that take time do not block the add and remove methods.
     */
    @Override
	public void broadcastMsg(String methodName, Object... params)
    {
		AMFData params2[] = AMFUtils.convertParams(params);

		List<Client> clients2 = null;
		clientsLock.readLock().lock();
		try
		{
			clients2 = new ArrayList<Client>((List<Client>) (List) clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(15 * 37, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : clients2)
		{
			client.callInternal(methodName, null, params2);
		}
	}

	/**
	 * First removes any earlier alias of the stream, so a stream belongs to at most one alias. For
	 * example, a stream registered as a and then as b leaves a's list, which is deleted if that
	 * empties it, and joins b's list.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamNameAlias)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(stream);

			playStreamNames.put(stream, streamNameAlias);

			List<IMediaStream> playStreams = playStreamsByName.get(streamNameAlias);
			if (playStreams != null)
			{
				playStreams.add(stream);
			}
			else
			{
				playStreams = new ArrayList<IMediaStream>();
				playStreams.add(stream);
				playStreamsByName.put(streamNameAlias, playStreams);
			}
		}
	}

	/**
	 * Does nothing for a stream that was never added. Removing the last stream of an alias drops
	 * the alias key, so getPlayStreamCountsByName reports only aliases with at least one stream.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String streamNameAlias = playStreamNames.get(stream);
			if (streamNameAlias != null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> playStreams = playStreamsByName.get(streamNameAlias);
				if (playStreams != null)
				{
					// remove the connection
					playStreams.remove(stream);

					// if last connection then remove the empty list
					if (playStreams.size() == 0)
						playStreamsByName.remove(streamNameAlias);
				}
			}
		}
	}

	/**
	 * Returns a new map of alias to list size, built under the lock; later changes do not show in
	 * it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamNameCounts = new HashMap<String, Integer>();
		synchronized (playStreamsByName)
		{
			for (String name : playStreamsByName.keySet())
			{
				Integer count = new Integer(playStreamsByName.get(name).size());
				streamNameCounts.put(name, count);
			}
		}
		return streamNameCounts;
	}

	/**
	 * Returns 0 for an alias with no streams, because empty lists are removed from the map.
	 */
	public int getPlayStreamCount(String streamNameAlias)
	{
		int retval = 0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> playStreams = playStreamsByName.get(streamNameAlias);
			if (playStreams != null)
				retval = playStreams.size();
		}
		return retval;
	}

	/**
	 * Returns null, not an empty list, when the alias has no streams; otherwise it returns a copy
	 * the caller may change freely.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamNameAlias)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamNameAlias);
			if (streamList != null)
			{
				return new ArrayList<IMediaStream>(streamList);
			}
			return null;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return this.mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

    @Override
	public int getStreamCount()
    {
		return this.streams.getCount();
	}

    @Override
	public ModuleFunctions getModFunctions()
    {
		return this.modFunctions;
	}

    @Override
	public ModuleList getModuleList()
    {
		return moduleList;
	}

    /**
     * Returns null both when no module has that name and when the module item has no instance.
     */
    @Override
	public Object getModuleInstance(String name)
    {
		Object mod = null;
		ModuleItem moduleItem = moduleList.getModuleItem(name);
		if (moduleItem != null)
			mod = moduleItem.getInstance();
		return mod;
	}

    /**
     * Returns -1 when no stream has that name; otherwise the stream's getSrc value.
     */
    @Override
	public int getPublishStreamIdByName(String streamName)
    {
		int streamid = -1;

		IMediaStream stream = streams.getStream(streamName);
		if (stream != null)
			streamid = stream.getSrc();

		return streamid;
	}

    @Override
	public int getApplicationTimeout()
    {
		return applicationTimeout;
	}

    @Override
	public void setApplicationTimeout(int applicationTimeout)
    {
		this.applicationTimeout = applicationTimeout;
	}

    @Override
	public int getPingTimeout()
    {
		return pingTimeout;
	}

    @Override
	public void setPingTimeout(int pingTimeout)
    {
		this.pingTimeout = pingTimeout;
	}

    @Override
	public int getValidationFrequency()
    {
		return validationFrequency;
	}

    @Override
	public void setValidationFrequency(int validationFrequency)
    {
		this.validationFrequency = validationFrequency;
	}

    @Override
	public int getMaximumPendingWriteBytes()
    {
		return maximumPendingWriteBytes;
	}

    @Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
    {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

    @Override
	public int getMaximumSetBufferTime()
    {
		return maximumSetBufferTime;
	}

    @Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
    {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

    @Override
	public String getRepeaterOriginUrl()
    {
		return repeaterOriginUrl;
	}

    @Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
    {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

    @Override
	public String getRepeaterQueryString()
    {
		return repeaterQueryString;
	}

    @Override
	public void setRepeaterQueryString(String repeaterQueryString)
    {
		this.repeaterQueryString = repeaterQueryString;
	}

    @Override
	public String[] getAllowDomains()
    {
		return allowDomains;
	}

    @Override
	public void setAllowDomains(String[] allowDomains)
    {
		this.allowDomains = allowDomains;
	}

    /**
     * Splits on a fixed separator, trims each token and drops blank ones; for example tokens " a
     * ", "" and "b" give ["a", "b"]. allowDomains is reset to null before parsing, so input with
     * no usable token clears any earlier list.
     */
    @Override
	public void parseAllowDomains(String allowDomains)
    {
		if (allowDomains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;

		List<String> parsedDomains = new ArrayList<String>();
		String domainToks[] = allowDomains.split(FileChunk.getChars(69 + 39, ""));
		for (int i = 0; i < domainToks.length; i++)
		{
			String domain = domainToks[i].trim();
			if (domain.length() > 0)
				parsedDomains.add(domain);
		}

		if (parsedDomains.size() > 0)
			this.allowDomains = parsedDomains.toArray(new String[0]);
	}

    @Override
	public int getClientIdleFrequency()
    {
		return clientIdleFrequency;
	}

    @Override
	public void setClientIdleFrequency(int clientIdleFrequency)
    {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a variable map of the virtual host's name and home path, when a host exists, plus the
	 * application name and the instance name. SystemUtils.expandEnvironmentVariables then expands
	 * the tagged path against that map. The decoded path is logged at debug level next to the
	 * input.
	 */
	public String decodeStorageDir(String taggedDir)
	{
		Map<String, String> varmap = new HashMap<String, String>();
		if (getVHost() != null)
		{
			varmap.put(Base64.insert("", 573 / 154), getVHost().getName());
			varmap.put(Base64.insert("", 231 / 64), getVHost().getHomePath());
		}
		varmap.put(Base64.insert("", 53 * 11), getApplication().getName());
		if (this != null)
			varmap.put(FileChunk.getChars(11 - 35, ""), getName());
		String dir = SystemUtils.expandEnvironmentVariables(taggedDir, varmap);

		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 884 / 199) + taggedDir + "" + dir);

		return dir;
	}

	/**
	 * Creates every missing directory of a decoded storage path. It walks up from the path to the
	 * first existing ancestor, collecting each missing level's suffix, then recreates them from
	 * the outermost down.
	 */
	private final void createStorageDirectories(String dirPath)
	{
		// A depth of 0 or less turns directory creation off entirely.
		if (maxStorageDirDepth <= 0)
			return;

		List<String> dirs = new ArrayList<String>();

		String originalDirPath = dirPath;
		dirPath = dirPath.replace("", "");
		File f = new File(dirPath);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-48 - -36, "") + f);

		// Paths starting with a fixed prefix are left alone, with no directory created.
		if (dirPath.startsWith(FileChunk.getChars(114 - 87, "")))
			return;

		int dircount = 0;
		while (f.exists() == false)
		{
			String dp = f.getParent();
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(47 - 32, "") + dp);
			if (dp == null)
				break;

			// Takes the child's path minus its parent's, which includes the leading separator. For
			// /data/x/y/z the parent is /data/x/y, and the substring from index 9 is /z.
			String relDirPath = f.toString().substring(dp.length(), f.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 5 - 20) + relDirPath);
			// Inserting at the front keeps outermost-first order. If /data exists, the path
			// /data/x/y/z ends with dirs = [/x, /y, /z] and f = /data.
			dirs.add(0, relDirPath);

			f = new File(dp);

			// Counts missing levels. Reaching maxStorageDirDepth, 25 by default, logs a warning
			// and makes the method return below without creating any directory.
			dircount++;

			// if we have exceeded the maximum depth then exit
			if (dircount >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 126 - 84) + maxStorageDirDepth + Base64.insert("", 11 * 59) + originalDirPath);
				break;
			}
		}

		// if we have exceeded the maximum depth then exit
		if (dircount >= maxStorageDirDepth)
			return;

		// Appending each suffix in turn rebuilds the path one level at a time: /data/x, then
		// /data/x/y, then /data/x/y/z.
		String newDirPath = f.getAbsolutePath();
		for (String dir : dirs)
		{
			newDirPath += dir;

			File newDir = new File(newDirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 43 * 9) + newDir);
				// mkdir returns false rather than throwing when it cannot create a level. The loop
				// then goes on to deeper levels, and those fail too because their parent is
				// missing.
				newDir.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(14 - -55, "")+newDirPath+FileChunk.getChars(25 * 13, "")+e.toString());
				break;
			}
		}
	}

    @Override
	public String getStreamStorageDir()
    {
		return streamStorageDir;
	}

    /**
     * Stores the decoded path, not the tagged one, so the getter returns the expanded path.
     * Directories are created at set time, and getStreamStoragePath uses the stored value as is.
     */
    @Override
	public void setStreamStorageDir(String taggedDir)
    {
		this.streamStorageDir = decodeStorageDir(taggedDir);
		createStorageDirectories(streamStorageDir);
	}

    @Override
	public String getStreamKeyDir()
    {
		return streamKeyDir;
	}

    @Override
	public void setStreamKeyDir(String taggedDir)
    {
		this.streamKeyDir = decodeStorageDir(taggedDir);
		createStorageDirectories(streamKeyDir);
	}

    @Override
	public String getRsoStorageDir()
    {
		return rsoStorageDir;
	}

    @Override
	public void setRsoStorageDir(String taggedDir)
    {
		this.rsoStorageDir = decodeStorageDir(taggedDir);
		createStorageDirectories(rsoStorageDir);
	}

    @Override
	public String getStreamVideoSampleAccess()
    {
		return streamVideoSampleAccess;
	}

    @Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

    @Override
	public String getStreamAudioSampleAccess()
    {
		return streamAudioSampleAccess;
	}

    @Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

    @Override
	public String getStreamReadAccess()
    {
		return streamReadAccess;
	}

    @Override
	public void setStreamReadAccess(String streamReadAccess)
    {
		this.streamReadAccess = streamReadAccess;
	}

    @Override
	public String getStreamWriteAccess()
    {
		return streamWriteAccess;
	}

    @Override
	public void setStreamWriteAccess(String streamWriteAccess)
    {
		this.streamWriteAccess = streamWriteAccess;
	}

    @Override
	public String getSharedObjectReadAccess()
    {
		return sharedObjectReadAccess;
	}

    @Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

    @Override
	public String getSharedObjectWriteAccess()
    {
		return sharedObjectWriteAccess;
	}

    @Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

    @Override
	public String getRTPPublishAuthenticationMethod()
    {
    	// The specific method wins whenever it is non-null; otherwise the shared default is
    	// returned.
    	return rtpPublishAuthMethod != null ? rtpPublishAuthMethod : this.defaultRtpAuthMethod;
	}

    @Override
	public void setRTPPublishAuthenticationMethod(String rtpAuthMethod)
    {
		this.rtpPublishAuthMethod = rtpAuthMethod;
	}

    @Override
	public String getRTPPlayAuthenticationMethod()
    {
    	return rtpPlayAuthMethod != null ? rtpPlayAuthMethod : this.defaultRtpAuthMethod;
	}

    @Override
	public void setRTPPlayAuthenticationMethod(String rtpAuthMethod)
    {
		this.rtpPlayAuthMethod = rtpAuthMethod;
	}

    @Override
	public int getRTPMaxRTCPWaitTime()
    {
		return rtpMaxRtcpWaitTime;
	}

    @Override
	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
    {
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}

    @Override
	public int getRTPAVSyncMethod()
    {
		return rtpAvSyncMethod;
	}

    @Override
	public void setRTPAVSyncMethod(int rtpAvSyncMethod)
    {
		this.rtpAvSyncMethod = rtpAvSyncMethod;
	}

    /**
     * Returns a copy of the sessions registered under that name through registerPlayRTPSession, or
     * an empty list. Sessions only ever passed to addRTPSession never appear here.
     */
    @Override
	public List<RTPSession> getRTPSessions(String streamName)
    {
		List<RTPSession> rtpSessionsCopy = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> list = rtpSessionsByName.get(streamName);
			if (list != null)
				rtpSessionsCopy.addAll(list);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49 * 27, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return rtpSessionsCopy;
	}

    @Override
	public List<RTPSession> getRTPSessions()
    {
		List<RTPSession> rtpSessionsCopy = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			rtpSessionsCopy.addAll(rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 40 + 47) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return rtpSessionsCopy;
	}

    /**
     * Returns a new map from stream name to session count. Names whose lists have emptied are
     * absent, because removeRTPSession drops them.
     */
    @Override
	public Map<String, Integer> getRTPSessionCountsByName()
    {
		Map<String, Integer> streamNameCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			for (String name : rtpSessionsByName.keySet())
			{
				Integer count = new Integer(rtpSessionsByName.get(name).size());
				streamNameCounts.put(name, count);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 860 / 229) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamNameCounts;
	}

    @Override
	public int getRTPSessionCount(String streamName)
    {
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> list = rtpSessionsByName.get(streamName);
			if (list != null)
				count = list.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 46 - -12) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

    @Override
	public int getRTPSessionCount()
    {
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-6 - 9, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds to the flat list only and raises the total on every call. Unlike registerPlayRTPSession
	 * it does not check for duplicates.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			rtpSessions.add(rtpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(52 - 46, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session by its stream's name and adds it to the flat list unless it is already
	 * there. The total is raised only in that case, so a session passed to addRTPSession and then
	 * here is counted once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			// Sessions without a stream or without a stream name are kept only in the flat list
			// and never appear in the per-name lookups.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = this.rtpSessionsByName.get(streamName);

					// create list if doesn't exist
					if (sessionList == null)
					{
						sessionList = new ArrayList<RTPSession>();
						this.rtpSessionsByName.put(streamName, sessionList);
					}

					// add to stream name group
					if (!sessionList.contains(rtpSession))
						sessionList.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;

				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(11 * 49, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session's traffic to the overall counter and to counter 1 before taking the lock,
	 * then removes it from the name index and the flat list. The name is read again at removal
	 * time, so a session whose stream name changed since registration stays in the old name's
	 * list.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		// collect IO performance stats
		rtpSession.addIOPerformance(ioCounter);
		rtpSession.addIOPerformance2(ioCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = this.rtpSessionsByName.get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(rtpSession);

						// remove if empty
						if (sessionList.size() <= 0)
							this.rtpSessionsByName.remove(streamName);
					}
				}
			}

			// Set under the write lock, while shutdownClient and removeHTTPStreamerSession set the
			// same field at different points.
			this.clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -50 - 52) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Protocol numbers outside 0 to 5 return an empty list rather than throwing.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> chunkSessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocol.length)
				chunkSessionsCopy.addAll(this.httpStreamerSessionsByProtocol[protocol]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(55 * 45, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return chunkSessionsCopy;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> chunkSessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			chunkSessionsCopy.addAll(httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 432 / 135) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return chunkSessionsCopy;
	}

	/**
	 * Returns sessions of one protocol playing one stream name, or an empty list for an unknown
	 * name or a protocol outside 0 to 5.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> chunkSessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (list != null)
					chunkSessionsCopy.addAll(list);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49 + 17, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return chunkSessionsCopy;
	}

	/**
	 * Gathers the named stream's sessions across all six protocols into one new list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> chunkSessionsCopy = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < this.httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (list != null)
					chunkSessionsCopy.addAll(list);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(35 + 11, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return chunkSessionsCopy;
	}

	/**
	 * Returns an empty map for a protocol outside 0 to 5; otherwise one entry per stream name that
	 * still has sessions.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> streamNameCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				for (String name : httpStreamerSessionsByProtocolAndName[protocol].keySet())
				{
					Integer count = new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(name).size());
					streamNameCounts.put(name, count);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(33 * 35, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return streamNameCounts;
	}

	/**
	 * Sums the name's sessions over all six protocols; an unknown name gives 0.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			for (int i = 0; i < this.httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (list != null)
					count += list.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 47 * 13) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> list = this.httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (list != null)
					count = list.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(881 / 177, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < this.httpStreamerSessionsByProtocolAndName.length)
				count = this.httpStreamerSessionsByProtocol[protocol].size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 862 / 226) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 449 / 103) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Every session goes into the flat list and raises the total. Protocols 0 to 5 also get the
	 * per-protocol list, and a non-null stream name adds the per-name list, where a duplicate is
	 * not added twice.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession chunkSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;

			httpStreamerSessions.add(chunkSession);

			int sessionProtocol = chunkSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[sessionProtocol].add(chunkSession);

				String streamName = chunkSession.getStreamName();
				if (streamName != null)
				{
					// The per-name list is created on first use and removed again by
					// removeHTTPStreamerSession when it empties.
					List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);

					// create list if doesn't exist
					if (sessionList == null)
					{
						sessionList = new ArrayList<IHTTPStreamerSession>();
						this.httpStreamerSessionsByProtocolAndName[sessionProtocol].put(streamName, sessionList);
					}

					// add to protocol name group
					if (!sessionList.contains(chunkSession))
						sessionList.add(chunkSession);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 45 + 5) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session's traffic to the overall counter and to one per-type counter before taking
	 * the lock, then unwinds the three structures filled by addHTTPStreamerSession. The protocol
	 * and stream name must match what they were when the session was added, or its per-name entry
	 * is left behind.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession chunkSession)
	{
		// collect IO performance stats
		chunkSession.addIOPerformance(ioCounter);

		int sessionProtocol = chunkSession.getSessionProtocol();

		// Protocol 0 goes to counter 3, 1 to counter 2 and 2 to counter 4.
		// updateIOPerformance(int) reaches the same counters through the SESSIONPROTOCOL
		// constants, so the two places must change together. Other protocols add into no per-type
		// counter.
		if(sessionProtocol == 0)
			chunkSession.addIOPerformance2(this.ioCounters[3]);
		else if(sessionProtocol == 1)
			chunkSession.addIOPerformance2(this.ioCounters[2]);
		else if(sessionProtocol == 2)
			chunkSession.addIOPerformance2(this.ioCounters[4]);

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(chunkSession);

			int sessionProtocol1 = chunkSession.getSessionProtocol();
			if (sessionProtocol1 >= 0 && sessionProtocol1 < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[sessionProtocol1].remove(chunkSession);

				String streamName = chunkSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol1].get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(chunkSession);

						// remove if empty
						if (sessionList.size() <= 0)
							this.httpStreamerSessionsByProtocolAndName[sessionProtocol1].remove(streamName);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -33 - 41) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy taken under the read lock, never null.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishersCopy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			publishersCopy.addAll(publishers);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(17 * 29, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return publishersCopy;
	}

	public int getPublisherCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -9 + 13) + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Publishers are kept under clientsLock like the sessions, and duplicates are not checked.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1223 / 188) + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(29 + 49, "") + ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

    @Override
	public WMSProperties getStreamProperties()
    {
        return streamProperties;
    }

    @Override
	public WMSProperties getMediaCasterProperties()
    {
        return mediaCasterProperties;
    }

    @Override
	public WMSProperties getMediaReaderProperties()
    {
        return mediaReaderProperties;
    }

    @Override
	public WMSProperties getMediaWriterProperties()
    {
        return mediaWriterProperties;
    }

    @Override
	public WMSProperties getRTPProperties()
    {
        return rtpProperties;
    }

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

    @Override
	public WMSProperties getHTTPStreamerProperties()
    {
    	return httpStreamerProperties;
	}
    
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	// config getters/setters
    @Override
	public int getMaxStorageDirDepth()
    {
		// Read by createStorageDirectories each time a storage directory setter runs, so changing
		// it affects only later setter calls.
		return maxStorageDirDepth;
	}

    @Override
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
    {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

    @Override
	public IMediaStreamFileMapper getStreamFileMapper()
    {
		return streamFileMapper;
	}

    @Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
    {
		this.streamFileMapper = streamFileMapper;
	}

	/**
	 * Get the configured packetizers for this application instance.
	 **/
    @Override
	public String getLiveStreamPacketizerList()
    {
		return liveStreamPacketizerList;
	}

	/**
	 * Set the configured packetizers for this application instance.
	 **/
    @Override
	public void setLiveStreamPacketizerList(String packetizerConfig)
    {
		// The raw string is stored as given, while the parsed names replace the previous list. A
		// null argument leaves the name list empty.
		this.liveStreamPacketizerList = packetizerConfig;

		String[] configNames = null;
		if (packetizerConfig != null)
		{
			packetizerConfig = packetizerConfig.replace("", "");
			packetizerConfig = packetizerConfig.replace("", "");
			// Splits on a fixed separator, and each piece is trimmed below, so spaces around names
			// do not matter and empty pieces are dropped.
			configNames = packetizerConfig.split(Base64.insert("", 80 + 53));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList applicationPacketizerList = null;
		if (vhost != null)
			applicationPacketizerList = vhost.getLiveStreamPacketizerList();
		// The name list is cleared and refilled under its own monitor, so
		// containsLiveStreamPacketizer never sees a half-built list.
		synchronized (this.packetizerNames)
		{
			this.packetizerNames.clear();
			if (configNames != null)
			{
				for (int i=0;i<configNames.length;i++)
				{
					String packetizerName = configNames[i].trim();
					if (packetizerName.length() > 0)
					{
						// check if packetizer is defined
						if (applicationPacketizerList != null)
						{
							// A name the virtual host does not define is logged as a warning but
							// still added, so a later contains check for it returns true.
							if (!applicationPacketizerList.containsLiveStreamPacketizerDef(packetizerName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 493 / 149) + getApplication().getName() + "" + getName() + FileChunk.getChars(301 / 53, "") + packetizerName);
							}
						}

						this.packetizerNames.add(packetizerName);
					}
				}
			}
		}
	}

	/**
	 * Get the configured transcoders for this application instance.
	 **/	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Set the configured transcoders for this application instance.
	 **/
	public void setLiveStreamTranscoderList(String transcoderConfig)
	{
		// Parses a transcoder list the same way packetizers are parsed: trimmed, blank names
		// dropped, undefined names warned about but kept, and duplicates kept.
		this.liveStreamTranscoderList = transcoderConfig;

		String[] configNames = null;
		if (transcoderConfig != null)
		{
			transcoderConfig = transcoderConfig.replace("", "");
			transcoderConfig = transcoderConfig.replace("", "");
			configNames = transcoderConfig.split(FileChunk.getChars(86 - 35, "HhH"));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList applicationTranscoderList = null;
		if (vhost != null)
			applicationTranscoderList = vhost.getLiveStreamTranscoderList();
		synchronized (this.transcoderNames)
		{
			this.transcoderNames.clear();
			if (configNames != null)
			{
				for (int i=0;i<configNames.length;i++)
				{
					String transcoderName = configNames[i].trim();
					if (transcoderName.length() > 0)
					{
						// check if transcoder is defined
						if (applicationTranscoderList != null)
						{
							if (!applicationTranscoderList.containsLiveStreamTranscoderDef(transcoderName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(24 - 11, "") + getApplication().getName() + "" + getName() + Base64.insert("", 211 / 41) + transcoderName);
							}
						}

						this.transcoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	/**
	 * Get the configured http streamers for this application instance.
	 **/
    @Override
	public String getHTTPStreamerList()
    {
		return this.httpStreamerList;
	}

    /**
     * Same parsing for HTTP streamer names, checked against the virtual host's HTTP streamer list.
     */
    @Override
	public void setHTTPStreamerList(String httpStreamerConfig)
    {
		this.httpStreamerList = httpStreamerConfig;

		String[] configNames = null;
		if (httpStreamerConfig != null)
		{
			httpStreamerConfig = httpStreamerConfig.replace("", "");
			httpStreamerConfig = httpStreamerConfig.replace("", "");
			configNames = httpStreamerConfig.split(FileChunk.getChars(5 - 39, ""));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList vhostHTTPStreamerList = null;
		if (vhost != null)
			vhostHTTPStreamerList = vhost.getHTTPStreamerList();
		synchronized (this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (configNames != null)
			{
				for (int i = 0; i < configNames.length; i++)
				{
					String httpStreamerName = configNames[i].trim();
					if (httpStreamerName.length() > 0)
					{
						// check if http streamer is defined
						if (vhostHTTPStreamerList != null)
						{
							if (!vhostHTTPStreamerList.containsHTTPStreamerDef(httpStreamerName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 174 / 33)
									+ getApplication().getName() + "" + getName() + Base64.insert("", 358 / 97) + httpStreamerName);
							}
						}

						this.httpStreamerNames.add(httpStreamerName);
					}
				}
			}
		}
	}

    /**
     * Exact, case-sensitive match against the parsed names, under the list's monitor.
     */
    @Override
	public boolean containsHTTPStreamer(String name)
    {
		synchronized (this.httpStreamerNames)
		{
			return httpStreamerNames.contains(name);
		}
	}

    @Override
	public boolean containsLiveStreamPacketizer(String name)
    {
		synchronized (this.packetizerNames)
		{
			return packetizerNames.contains(name);
		}
	}
    
	public boolean containsDvrRecorder(String name)
	{
		synchronized (this.dvrRecorderNames)
		{
			return dvrRecorderNames.contains(name);
		}
	}    

	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized (this.transcoderNames)
		{
			return transcoderNames.contains(name);
		}
	}

    @Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
    {
		return streamNameAliasProvider;
	}

    @Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
    {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

    // returns the http streamer application context, creating it if requested
    @Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean createIfNeeded)
    {
    	// The whole lookup and creation happens under the map's monitor, so concurrent callers for
    	// one name end up with at most one context.
    	IHTTPStreamerApplicationContext context = null;
    	synchronized (this.httpStreamerContexts)
    	{
    		// return existing context
    		context = this.httpStreamerContexts.get(name);
    		if (context == null)
    		{
    			// With createIfNeeded false, a missing context simply gives null and nothing is
    			// logged.
    			if (createIfNeeded)
    			{
		    		// A missing virtual host, streamer list, streamer definition or context class
		    		// name each logs a warning and returns null without caching anything, so a
		    		// later call tries again.
		    		IVHost vhost = this.getVHost();
	    			if (vhost == null)
	    			{
	    				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-11 - 5, ""));
	    				return context;
	    			}

	    			HTTPStreamerList vhostHTTPStreamerList = vhost.getHTTPStreamerList();
	    			if (vhostHTTPStreamerList == null)
	    			{
	    				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 29 * 27));
	    				return context;
	    			}

					HTTPStreamerItem streamerDef = vhostHTTPStreamerList.getHTTPStreamerDef(name);
					if (streamerDef == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(23 * 3, "") + name);
	    				return context;
					}

					String contextClassName = streamerDef.getApplicationContextClass();
					if (contextClassName == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 33 * 41) + name);
	    				return context;
					}

					try
					{
						@SuppressWarnings("rawtypes")
						Class contextClass = Class.forName(contextClassName);
						if (contextClass != null)
						{
							// The context class must have a public no-argument constructor. Any
							// failure in loading, creating or initialising it is caught and
							// logged, and null is returned.
							context = (IHTTPStreamerApplicationContext) contextClass.newInstance();
		    				// init runs before the context is cached, so other callers never get a
		    				// context that has not been initialised.
		    				context.init(this, streamerDef);
						}
						else
						{
	    					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -47 - 63) + name + Base64.insert("", 30 - 35));
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 79 - 17)+name+Base64.insert("", 228 / 45)+ex.toString());
					}
					
					// Only successfully built contexts are cached; failures are retried on the
					// next call.
					if(context != null)
						this.httpStreamerContexts.put(name, context);
    			}
    		}
    	}
    	return context;
	}

    @Override
	public void addRTPIncomingDatagramPortRange(int minPort, int maxPort)
    {
		// The range list is created on first use, and ranges are only added, never removed, by
		// this class.
		if (this.rtpIncomingPortRanges == null)
			this.rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingPortRanges.add(new DatagramPortRange(minPort, maxPort));
	}

    @Override
	public void addRTPIncomingDatagramPortAll()
    {
		if (this.rtpIncomingPortRanges == null)
			this.rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

    /**
     * With no range ever added, every port is rejected. With one range that range decides alone;
     * with several, any range accepting the port is enough.
     */
    @Override
	public boolean isRTPIncomingDatagramPortValid(int port)
    {
		if (this.rtpIncomingPortRanges == null)
		{
			return false;
		}
		else if (this.rtpIncomingPortRanges.size() == 1)
		{
			return this.rtpIncomingPortRanges.get(0).isValid(port);
		}
		else
		{
			boolean isValid = false;
			for (DatagramPortRange portRange : this.rtpIncomingPortRanges)
			{
				if (portRange.isValid(port))
				{
					isValid = true;
					break;
				}
			}
			return isValid;
		}
	}

	/**
	 * Reads XML application instance configuration file
	 * 
	 * Provides an XML interface to the configuration file
	 */
    @Override
	public String readAppInstConfig(String configName)
    {
		// read the file
		return Server.readXMLConfig(this.getStreamStoragePath() + "" + configName);
	}

	/**
	 * Write XML application instance configuration file
	 * 
	 * Provides an XML interface to the configuration file
	 */
    @Override
	public boolean writeAppInstConfig(String configName, String xmlVHostConfig)
    {
		// The file path is the stream storage path followed by the name, and getStreamStoragePath
		// may create the storage directories as a side effect.
		return Server.writeXMLConfig(this.getStreamStoragePath() + "" + configName, xmlVHostConfig);
	}

    @Override
	public boolean isLiveStreamPacketize(String streamNameAlias, IMediaStream stream)
    {
		return true;
	}

    /**
     * Returns false only for streams that are themselves transcoder output; every other stream is
     * accepted.
     */
    @Override
	public boolean isLiveStreamTranscode(String streamNameAlias, IMediaStream stream)
    {
		// don't transcode the result of a transcode
		return !stream.isTranscodeResult();
	}

    @Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
    {
    	return this.liveStreamPacketizerControl;
	}

    @Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
    {
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

    @Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
    {
    	return this.liveStreamTranscoderControl;
	}

    @Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
    {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

    @Override
	public boolean resetMediaCasterStream(String streamName)
    {
    	// Uses a fixed default extension for callers that give only a stream name.
    	return resetMediaCasterStream(streamName, FileChunk.getChars(19 - 22, ""));
    }

	/**
	 * Forces a reset of the mediacasters of a stream or of the renditions of a media list.
	 */
    @Override
	public boolean resetMediaCasterStream(String streamName, String streamExt)
    {
    	// With a media list extension (content type 2) the list is parsed and the names of its
    	// first segment's video renditions are collected; otherwise one name is built from the
    	// extension and stream name. The mediacaster of each collected name is then force-reset.
    	// The result is true in every case, including parse failures and names with no running
    	// mediacaster.
    	boolean retval = true;
    	ApplicationInstance appInstance = this;
    	try
    	{
    		List<String> streamNames = new ArrayList<String>();
    		
			int contentType =  appInstance.getMediaReaderContentType(streamExt);
			if(contentType == 2)
			{
				try
				{
					// Parse failures are logged and caught here, leaving streamNames empty so no
					// reset happens.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 61 * 33)+appInstance.getContextStr()+FileChunk.getChars(261 / 77, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-24 - -40, "") + appInstance.getContextStr() + FileChunk.getChars(18 + 63, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(41 * 41, "") + appInstance.getContextStr() + Base64.insert("", 66 + 40));
							}
							else
							{
								// The group ties the rendition names to this stream name and media
								// list. It is registered with the stream map even when every
								// rendition was skipped.
								MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
								streamMapGroup.setName(streamName);
								streamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// skip non-video renditions or audio-only renditions
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									// Duplicate rendition names are kept once. For renditions
									// video a, audio-only b and video a, only a is collected.
									if (!streamNames.contains(renditionName))
									{
										// add rendition name to list
										streamNames.add(renditionName);
										
										// add rendition name to stream map group
										streamMapGroup.add(renditionName);
									}									
								}
								
								// add stream map group to stream map
								streams.addNameGroup(streamMapGroup);
								
							}
						}							
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 79 + 55)+appInstance.getContextStr()+Base64.insert("", 33 * 7)+e.toString());
				}				
			}
			else
			{
				streamNames.add(streamExt+""+streamName);
			}

			// force reset for each stream name using the mediacaster
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			retval = true;
        	for(String realStreamName : streamNames)
        	{
        		// A name with no running mediacaster is only logged at info level, with no reset.
        		MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(realStreamName);
        		if (mediaCasterStreamItem != null)
        		{
        			IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster(); 
    				mediaCaster.forceReset();
    				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(1114 / 232, "")+appInstance.getContextStr()+Base64.insert("", 55 * 17)+realStreamName);
        		}
        		else
        		{
        			WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-32 - 34, "")+appInstance.getContextStr()+Base64.insert("", 598 / 179) + realStreamName);
        		}
        	}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(66 + 100, "")+appInstance.getContextStr()+FileChunk.getChars(103 - 64, "")+ex.toString());
		}
    	
    	return retval;
    }

    /**
     * Decodes the stream name and extension and starts a mediacaster stream for it.
     */
	@Override
	public boolean startMediaCasterStream(String streamName, String mediaExt)
	{
		boolean retval = false;
        // Splits the name into a base name and an extension, using a fixed default extension when
        // the name has none.
        String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(43 * 23, ""));
        String newStreamName = streamParts[0];
		String newStreamExt = streamParts[1];

		// names that contain the marker keep their suffix
		boolean hasMarker = false;
		
		String marker = Base64.insert("", 80 + 47);
		int index = newStreamName.indexOf(marker);
		if (index >= 0)
		{
			hasMarker = true;
		}
		if (!hasMarker)
		{
			index = newStreamName.indexOf("");
			if (index >= 0)
			{
				String streamSuffix = newStreamName.substring(index + 1);
				newStreamName = newStreamName.substring(0, index);
			}
		}
			
		// The caller's mediaExt becomes the mediacaster type argument of the three-argument
		// overload, and the decoded extension becomes its media extension.
		retval = startMediaCasterStream(newStreamName, newStreamExt, mediaExt);
		
		return retval;
	}
	
    /**
     * Starts the given mediacaster for a stream or for the renditions of a media list.
     */
	@Override
	public boolean startMediaCasterStream(String streamName, String mediaExt, String streamMediaCaster)
	{
    	// Collects stream names exactly as resetMediaCasterStream does, then checks that the
    	// virtual host defines the requested mediacaster. An unknown mediacaster logs a warning
    	// and returns false without starting anything.
    	boolean retval = false;
    	ApplicationInstance appInstance = this;
    	try
    	{
    		List<String> streamNames = new ArrayList<String>();
    		
			int contentType =  appInstance.getMediaReaderContentType(mediaExt);
			if(contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 597 / 139)+appInstance.getContextStr()+FileChunk.getChars(85 + 91, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(1526 / 240, "") + appInstance.getContextStr() + Base64.insert("", 1522 / 254));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 89 - 4)+appInstance.getContextStr()+FileChunk.getChars(-5 - -21, ""));
							}
							else
							{
								MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
								streamMapGroup.setName(streamName);
								streamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									// skip non-video renditions or audio-only renditions
									if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
										continue;
									
									String renditionName = rendition.getName();
									
									if (!streamNames.contains(renditionName))
									{
										// add rendition name to list
										streamNames.add(renditionName);
										
										// add rendition name to stream map group
										streamMapGroup.add(renditionName);
									}
								}
								
								// add stream map group to stream map
								streams.addNameGroup(streamMapGroup);
								
							}
						}							
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(176 / 43, "")+appInstance.getContextStr()+Base64.insert("", 938 / 167)+e.toString());
				}				
			}
			else
			{
				streamNames.add(mediaExt+""+streamName);
			}
			
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager casterStreamMgr = casterStreamMap.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(streamMediaCaster) == null)
			{
    			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 63 * 59)+appInstance.getContextStr()+FileChunk.getChars(39 * 5, "")+streamMediaCaster);
			}
			else
			{
				// Starts true and turns false when any single start fails, but every name is still
				// attempted. With three renditions where the second fails, all three are tried and
				// false is returned.
				retval = true;
				
				try
				{
		    		for(String realStreamName : streamNames)
		        	{
		        		if(casterStreamMgr.startStream(realStreamName, streamMediaCaster))
		        		{
		        			WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(1340 / 223, "")+appInstance.getContextStr()+FileChunk.getChars(-28 - 24, "")+realStreamName);
		        		}
		        		else
		        		{
		        			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-27 + 94, "")+appInstance.getContextStr()+Base64.insert("", 1373 / 205)+realStreamName);
		        			retval = false;
		        		}
		        	}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 993 / 154)+appInstance.getContextStr()+FileChunk.getChars(-41 - 27, "")+e.toString());
				}
			}
    	}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(20 + 110, "") + appInstance.getContextStr() + Base64.insert("", 3 * 13) + ex.toString());
		}
    	
    	return retval;		
	}
    
    /**
     * Shuts down a running mediacaster
     */
	@Override
	public void stopMediaCasterStream(String streamName)
	{
		// The outcome is only logged; callers cannot tell success from failure.
		try
		{
			if(getMediaCasterStreams().getStreamManager().stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("", -29 - -39)+streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 57 - -32)+streamName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 192 / 64) + ex.toString());
		}	
	}
	
	/**
	 * Get a name for this context
	 **/
	public String getContextStr()
	{
		// Joins the application name and instance name; this is the label used in this class's log
		// messages.
		return this.application.getName() + "" + this.getName();
	}

    @Override
	public List<String> getPublishStreamNames()
    {
    	return this.streams.getPublishStreamNames();
    }
	
    @Override
	public int getRTPIdleFrequency()
    {
		return rtpIdleFrequency;
	}

    @Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
    {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

    @Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
    {
    	return this.mediaCasterValidator;
    }
    
    @Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
    {
    	this.mediaCasterValidator = mediaCasterValidator;
    }

	@Override
	public void touch()
	{
		// Uses the write lock so a reader in getLastTouchTime sees either the old or the new
		// value, not a torn long.
		clientsLock.writeLock().lock();
		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(63 - -55, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public long getLastTouchTime()
	{
		long retval = 0;
		clientsLock.readLock().lock();
		try
		{
			retval = this.lastTouchTime;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(364 / 81, "") + ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return retval;
	}
	
	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	@Override
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
    @Override
	public int getRTSPSessionTimeout()
    {
		return this.rtspSessionTimeout;
	}

    @Override
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
    {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
    
    @Override
	public int getRTSPMaximumPendingWriteBytes()
    {
    	return rtspMaximumPendingWriteBytes;
    }
    
    @Override
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
    {
    	this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
    }

	@Override
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	@Override
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	@Override
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	@Override
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	@Override
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	@Override
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	@Override
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	@Override
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	@Override
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	@Override
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * The default play alias resolver, used while this instance is its own alias provider; it
	 * delegates to MediaCasterUtils's play alias handling.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	/**
	 * The default stream alias resolver, delegating to MediaCasterUtils's stream alias handling.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	@Override
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	@Override
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
	    // Providers that implement IMediaStreamNameAliasProvider2 also receive the client. Others
	    // get only the name, so the extra context is dropped. The overloads below follow the same
	    // rule for HTTP streamer sessions, RTP sessions, packetizers and mediacasters.
	    if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
	        return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	@Override
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession streamerSession)
	{
	    if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
	        return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, streamerSession);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	@Override
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
	    if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
	        return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	@Override
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
	    if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
	        return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
	    return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	@Override
	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	@Override
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
        if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
            return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
        return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEPublishingConnections)
	{
		this.validateFMLEConnections = validateFMLEPublishingConnections;
	}

	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}

	/**
	 * Returns true for every stream, so every live stream is recorded by the default control.
	 */
	@Override
	public boolean shouldDvrRecord(String streamNameAlias, IMediaStream stream)
	{
		return true;
	}
	
    @Override
	public DvrApplicationContext getDvrApplicationContext()
    {
    	return this.dvrApplicationContext;
	}

	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Parsed like the other lists: trimmed, blank names dropped, names the virtual host does not
	 * define warned about but still kept, and a null argument leaves the list empty.
	 */
	@Override
	public void setDvrRecorderList(String dvrRecorderConfig)
	{
		this.dvrRecorderList = dvrRecorderConfig;
		
		String[] configNames = null;
		if (dvrRecorderConfig != null)
		{
			dvrRecorderConfig = dvrRecorderConfig.replace("", "");
			dvrRecorderConfig = dvrRecorderConfig.replace("", "");
			configNames = dvrRecorderConfig.split(FileChunk.getChars(101 - 6, ""));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList applicationDvrRecorderList = null;
		if (vhost != null)
			applicationDvrRecorderList = vhost.getDvrRecorderList();
		synchronized (this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (configNames != null)
			{
				for (int i=0;i<configNames.length;i++)
				{
					String dvrRecorderName = configNames[i].trim();
					if (dvrRecorderName.length() > 0)
					{
						// check if dvr recorder is defined
						if (applicationDvrRecorderList != null)
						{
							if (!applicationDvrRecorderList.containsDvrRecorderDef(dvrRecorderName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 7 * 35) + getApplication().getName() + "" + getName() + FileChunk.getChars(49 * 37, "") + dvrRecorderName);
							}
						}
						
						this.dvrRecorderNames.add(dvrRecorderName);
					}
				}
			}
		}
	}
	
	/**
	 * DVR recorder listeners get create, init and destroy events through the three notify methods
	 * below.
	 */
	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify liveStreamDvrRecorderNotify)
	{
		synchronized (this.dvrRecorderListeners)
		{
			dvrRecorderListeners.add(liveStreamDvrRecorderNotify);
		}
	}

	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify liveStreamDvrRecorderNotify)
	{
		synchronized (this.dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(liveStreamDvrRecorderNotify);
		}
	}

	/**
	 * Same copy-then-call pattern as the other notify methods; an exception from a listener skips
	 * the rest.
	 */
	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamNameAlias)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamNameAlias);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamNameAlias)
	{
		List<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;
		synchronized (dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify listener : listenerCopy)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamNameAlias);
		}
	}
	
	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerActionNotify)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(dvrStreamManagerActionNotify);
		}
	}

	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerActionNotify)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(dvrStreamManagerActionNotify);
		}
	}

	/**
	 * Also reached from notifyLiveStreamPacketizerCreate when the packetizer is a DVR stream
	 * manager.
	 */
	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerCopy)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerCopy)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		List<IDvrStreamManagerActionNotify> listenerCopy = null;
		synchronized (dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify listener : listenerCopy)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
    @Override
	public int getMediaReaderContentType(String streamFileType)
    {
		// Asks the application's virtual host directly; the media list branches in this class
		// treat content type 2 as a media list.
		return application.getVHost().getMediaReaderContentType(streamFileType);
	}

    @Override
	public LicenseCounter getLicenseCounter(int licenseType)
    {
		// Types 0 to 19 return their counter and 20 or more return null. A negative type throws
		// ArrayIndexOutOfBoundsException because only the upper bound is checked.
		if (licenseType < licenseCounters.length)
		{
			return licenseCounters[licenseType];
		}
		return null;
	}

	/**
	 * Inner class that forwards the main connection counter's events into the simple counter for
	 * each connection type. A connection type outside 0 to 7 throws ArrayIndexOutOfBoundsException
	 * in all three methods.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date dateCreated, long countNum)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, dateCreated, countNum);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectType, Date dateCreated, long countNum)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectType, dateCreated, countNum);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date dateCreated, long countNum)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, dateCreated, countNum);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		/**
		 * XORs the caller's array in place, byte i with byte (i + 3) mod length of a BigInteger
		 * from MediaStreamBase.sinfo; for a 5-byte value, byte 0 uses index 3 and byte 2 uses
		 * index 0. It then delegates to the owning Application's validator. The cast requires the
		 * application to be an Application instance.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] encryptedKey)
		{
			BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 240 / 78));
			byte[] m2b = m2.toByteArray();
			// The caller's array is changed in place, so the caller sees the XOR-ed bytes after
			// this returns.
			for (int i = 0; i < encryptedKey.length; i++)
				encryptedKey[i] ^= m2b[(i + 3) % m2b.length];

			// delegate validation to application
			return ((Application) owner.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, encryptedKey);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		/**
		 * Same in-place XOR with offset 3, then delegation to the Application's license validator.
		 * It needs the same Application cast.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] encryptedKey)
		{
			BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 199 / 43));
			byte[] m2b = m2.toByteArray();
			for (int i = 0; i < encryptedKey.length; i++)
				encryptedKey[i] ^= m2b[(i + 3) % m2b.length];

			// delegate validation to application
			return ((Application) owner.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, encryptedKey);
		}
	}

	@Override
	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	@Override
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	@Override
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}

	@Override
	public void setMediacasterRTPRTSPRTPTransportMode(int transportMode)
	{
		this.mediacasterRtpRtspTransportMode = transportMode;
	}
	
    @Override
    public boolean[] getProtocolUsage()
    {
    	// Eleven flags, filled by the overload below.
    	boolean[] protocolUsage = new boolean[11];
    	getProtocolUsage(protocolUsage);
    	return protocolUsage;
    }
    
    /**
     * Only sets flags to true and never clears them, so passing one array to several instances
     * combines their usage. Clients set indexes 0 to 5, any RTP session sets 6, and HTTP streamer
     * protocols 0 to 3 set 8, 7, 9 and 10. The array must have at least 11 slots, and errors in
     * the client pass are swallowed without logging.
     */
    @Override
    public void getProtocolUsage(boolean[] protocolUsage)
    {
    	// IClient connections
    	try
    	{
    		for(IClient client : getClients())
    		{
    			if(client == null)
    				continue;
    			
    			int protocol = client.getProtocol();
    			boolean isEncrypted = client.isEncrypted();
    			boolean isSSL = client.isSSL();
    			
    			// SSL is checked before encryption, so a client that is both counts only as SSL.
    			// Protocol 1 uses indexes 2, 4 and 0, and protocol 3 uses 3, 5 and 1.
    			if(protocol == 1)
    			{
    				if(isSSL)
    					protocolUsage[2] = true;
    				else if(isEncrypted)
    					protocolUsage[4] = true;
    				else
    					protocolUsage[0] = true;
    			}
    			else if(protocol == 3)
    			{
    				if(isSSL)
    					protocolUsage[3] = true;
    				else if(isEncrypted)
    					protocolUsage[5] = true;
    				else
    					protocolUsage[1] = true;
    			}
    		}
    	}
    	catch(Exception exception)
    	{}

    	try
    	{
	        clientsLock.readLock().lock();
	        try
			{
	        	// RTP sessions
	            if(rtpSessions.size() > 0)
	            	protocolUsage[6] = true;
	
	            // HTTP streamer protocol sessions
	        	for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
	        	{
	        		// Protocols 4 and 5 have no case below and set no flag even when they have
	        		// sessions.
	        		if(httpStreamerSessionsByProtocol[i] == null || httpStreamerSessionsByProtocol[i].size() <= 0)
	        			continue;
	        		
					switch(i)
					{
						case 0:
							protocolUsage[8] = true;
							break;
						case 1:
							protocolUsage[7] = true;
							break;
						case 2:
							protocolUsage[9] = true;
							break;
						case 3:
							protocolUsage[10] = true;
							break;
					}
	        	}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(83 + 29, "")+ex.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
    	}
    	catch(Exception exception)
    	{}
    }
}
