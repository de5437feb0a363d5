/*
 * Runs one virtual host of a streaming server. It owns the host's connected clients, its lazily
 * created applications, its network acceptors, thread pools, file I/O scheduler, counters and
 * per-host settings. The constructor builds the counters and generators, and init then loads the
 * host's config files and starts the watchdog, pools, idle workers and RTP/HTTP contexts; shutdown
 * stops them again. One read-write lock, applicationLock, guards both the clients and the
 * applications maps, and most methods copy keys or values under it and then work on the copy
 * outside the lock. doWatchdog is the periodic maintenance pass that times out clients, unloads
 * empty applications and gathers I/O figures, and the inner classes route connection and license
 * counting through the server-wide validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost{

	/**
	 * Keyed by client id. Every read and write of this map goes through applicationLock.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();			// keep a list of connected clients
	/**
	 * Raw map from application name to Application, also guarded by applicationLock.
	 * getApplication adds entries lazily and unloadApplication removes them.
	 */
	private Map applications = new HashMap();					// keep a list of applications associated with the virtual host

	/**
	 * Generators for per-host net connection and media caster ids; getNextNetConnectionId and
	 * getNextMediaCasterId synchronize on these objects. Client ids come from the server-wide
	 * clientIdGenerator instead.
	 */
	private ClientID clientIdAllocator = new ClientID(100);
	private NetConnectionID netConnectionIdGenerator = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdGenerator = new MediaCasterID(100);

	/**
	 * Milliseconds a client may go untouched before checkClientTimeout kills it, since it is
	 * compared with differences of System.currentTimeMillis.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;

	private int maximumPendingWriteBytes = 0;
	/**
	 * Default limit for pending read bytes, 512 * 1024 = 524288 bytes; the write limit starts at
	 * 0.
	 */
	private int maximumPendingReadBytes = 512*1024;

	private int maximumSetBufferTime = 0;

	/**
	 * Settings handed to idleWorkers in init; they must be set before init to take effect, because
	 * init reads them once.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;

	private int keepAliveTimeout = 2000;

	/**
	 * Sizes read by init. A size of 0 or less means no pool is created here and the getters fall
	 * back to the server's shared pool.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	
	private VHostWatchdog watchdogThread = null;

	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;

	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps each HostPort to a small map holding its acceptor and handler under two string keys;
	 * guarded by synchronizing on this map.
	 */
	private Map acceptors = new HashMap();

	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;

	/**
	 * Also holds the optional module object and its Class after initWinMediaModule succeeds.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Null until init creates them and again after shutdown terminates them; use
	 * getTransportThreadPool and getHandlerThreadPool, which supply the server's pools while these
	 * are null.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;					// the virtual host name

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

    private IOScheduler ioScheduler = new IOScheduler();
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Eight per-connection-type counters; the connection type must be 0 to 7 or the array access
     * throws.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    
    private ConnectionCounter connectionCounter = new ConnectionCounter();			// keep a count of connections on this virtual host
    /**
     * One counter per license type, indexed 0 to 19, each created in the constructor with its own
     * index and this host's licenseValidator.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];            // license counters by license type
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    /**
     * Per-connection-type counters updated by ConnectionNotifier alongside the host-wide
     * connectionCounter. Filled in the same loop as ioPerformanceCounters, so the two arrays must
     * stay the same length.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);

    private IServer server = null;

    private ElapsedTimer elapsedTimer = new ElapsedTimer();

    /**
     * Zero or less means unlimited; ConnectionValidator rejects new connections once the current
     * count reaches a positive limit.
     */
    private int connectionLimit = 0;
    
    public Map mp3TagMap = new HashMap();

    /**
     * Guards clients and applications. Code paths such as shutdown and cleanupApplications take
     * this write lock again inside a section that already holds it, so nested acquisition by the
     * same thread happens.
     */
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();		// a lock for controlling access to the application/client list

    private boolean removeApplications = true;

    private IdleWorkersUtil idleWorkers = null;
    
    private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Cached class for getOutputStream; null when the configured class name could not be loaded.
	 */
	private Class outputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);	
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);	

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig(); 	
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig(); 	

	private boolean shuttingDown = false;

	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	/**
	 * Filled while the config files load and read by startStartupStreams and stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Must be constructed after the server singleton exists, since it takes the shared client id
	 * generator from Server.getInstance(). Work that needs the home path or configuration is left
	 * to init.
	 */
	public VHost(String name)
	{
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// Setting the path also loads the class, so outputStreamClass is ready before init runs.
		setByteArrayOutputStreamBaseClassPath(Base64.insert("", -41 - -13));
		// One loop fills both eight-slot arrays, which works only while ioPerformanceCounters and
		// connectionCounters have equal lengths.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		// Done last so the module sees a fully built host when it is handed this instance.
		initWinMediaModule();
	}
	
	/**
	 * Loads a class by name, creates an instance and calls a one-argument method on it with this
	 * host; only after that call succeeds are the instance and its Class stored in properties. Any
	 * exception, for example the class not being on the classpath, is swallowed, leaving
	 * properties without those entries so later module calls do nothing.
	 */
	private final void initWinMediaModule()
	{
		// Try to load an instance of the optional WinMedia module by reflection
		try
		{
			Class cls = Class.forName(FileChunk.getChars(46 - 28, ""));
			if (cls != null)
			{
				Object module = cls.newInstance();
				if (module != null)
				{
					Method initWithVHostMethod = cls.getMethod(Base64.insert("", 10 - 8), new Class[]{IVHost.class});
					// getMethod throws rather than returning null when the method is absent, so a
					// missing method also ends in the catch block.
					if (initWithVHostMethod != null)
					{
						initWithVHostMethod.invoke(module, new Object[]{this});
						properties.put(Base64.insert("", 9 * 11), module);
						properties.put(FileChunk.getChars(35 * 15, ""), cls);
					}
				}
			}
		}
		catch (Exception e)
		{
			// WinMedia module isn't present
		}
	}
	
	/**
	 * Reads a Class and a module object from properties and invokes the named no-argument method
	 * on the module. If either entry is missing, nothing happens; if the method is missing or
	 * throws, the exception is swallowed, so callers never learn whether the call ran.
	 */
	private final void callWinMediaMethod(String methodName)
	{
		try
		{
			Class cls = (Class)properties.get(FileChunk.getChars(13 * 33, ""));
			if (cls != null)
			{
				Object module = properties.get(Base64.insert("", 36 + 68));
				if (module != null)
				{
					Method meth = cls.getMethod(methodName, new Class[0]);
					if (meth != null)
					{
						meth.invoke(module, new Object[0]);
					}
				}
			}
		}
		catch (Exception e)
		{}	
	}
	
	/**
	 * The three wrappers differ only in the method name they pass to callWinMediaMethod.
	 */
	public void initWinMedia()
	{
		callWinMediaMethod(Base64.insert("", 479 / 147));
	}
	
	public void startWinMedia()
	{
		callWinMediaMethod(Base64.insert("", 945 / 165));
	}
	
	public void stopWinMedia()
	{
		callWinMediaMethod(Base64.insert("", 1618 / 252));
	}
	
    @NoMBean
	public void setServer(IServer server)
    {
    	this.server = server;
    }
    
    @NoMBean
	public void init(String physicalDir)
    {
    	homePath = normalizeHomePath(physicalDir);

    	loadConfigFiles();

    	loadLoggingConfig();

    	// The watchdog is a daemon thread, so it does not keep the JVM alive on its own; it is
    	// given this host and the value 500.
    	watchdogThread = new VHostWatchdog(this, 500);
    	watchdogThread.setName(FileChunk.getChars(466 / 77, ""));
    	watchdogThread.setDaemon(true);
    	watchdogThread.start();

    	// Uses fileIOPoolSize as it stands after loadConfigFiles.
    	ioScheduler.init(this.fileIOPoolSize);
    	
    	// Only positive sizes create host-owned pools; otherwise the getters keep returning the
    	// server's pools.
    	if(coreTransportPoolSize>0)
    	{
    		transportThreadPool = new ThreadPool(this, Base64.insert("", 55 - -41)+name);
    		transportThreadPool.init(coreTransportPoolSize);
    	}
    	
    	if(coreHandlerPoolSize>0)
    	{
    		handlerThreadPool = new ThreadPool(this, FileChunk.getChars(49 * 23, "")+name);
    		handlerThreadPool.init(coreHandlerPoolSize);
    	}

    	idleWorkers.setWorkerCount(getIdleWorkerCount());
    	idleWorkers.setPollFreq(getIdleCheckFrequency());
    	idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
    	idleWorkers.start();

    	udpTransportManager.init(this);
    	
    	rtpContext.init();

    	httpStreamerContext.init();

    	initWinMedia();
    }

    /**
     * Returns false outright when the server is configured from a URL. Otherwise it compares the
     * home path with the server home using File.equals, which compares abstract path names, so two
     * spellings of the same directory can compare unequal.
     */
    public boolean isHomePathAppPath()
    {
    	if (Bootstrap.isServerURLConfig())
    	{
    		return false;
    	}

    	String appPath = Bootstrap.getServerHome(1);

		return new File(homePath).equals(new File(appPath));
    }
    
	/**
	 * Skipped when the host's home is the server home, so the server's own logging setup is not
	 * initialised a second time. Otherwise a local logging file under the home path wins; if it is
	 * absent and a config URL exists, the URL with this host's encoded name appended is used; with
	 * neither, logging is left as it is.
	 */
	private final void loadLoggingConfig()
	{
    	// don't re-init the embedded logging config
    	if (!isHomePathAppPath())
    	{
			// load the logging config
    		String logConfigPath = homePath+File.separatorChar+FileChunk.getChars(998 / 160, "")+File.separatorChar+Base64.insert("", 49 * 19);
    		if (new File(logConfigPath).exists())
    		{
    			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigPath), this);
    		}
    		else if (Bootstrap.getConfigURL() != null)
    		{
    			WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("", 51 * 39)+URLUtils.encodeValue(getName())+FileChunk.getChars(43 * 35, "")+URLUtils.encodeValue(Base64.insert("", 35 * 55))), this);
    		}
    	}
	}
	
	/**
	 * Stops the RTP and HTTP contexts and the idle workers before touching clients, then kills
	 * every client and unloads every application under the write lock. Client ids and application
	 * names are copied first, because killClient and unloadApplication remove entries from the
	 * maps being walked. The watchdog, pools and I/O scheduler stop last; afterwards
	 * getIOScheduler returns null.
	 */
	public void shutdown()
	{
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		    	
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();
		try
		{
			list.addAll(clients.keySet());
			
			// Each kill closes the client's sessions and removes it from clients, taking the write
			// lock again while it is already held here.
			for(Integer clientId : (List<Integer>)list)
				killClient(clientId);			

			list.clear();
			for (String key : (Set<String>)applications.keySet()) 
				list.add(new String(key));

			// Applications are unloaded with shutdown set to true, and the logging context is
			// cleared before and after each one so one application's context does not leak into
			// the next.
			for (String applicationName : (List<String>)list)
			{
				IApplication application = getApplication(applicationName);
				
				VHostUtils.clearLoggingContext();
				if (application != null)
				{
					unloadApplication(application, true);
				}
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 349 / 71)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		this.watchdogThread.halt();
		
		if (transportThreadPool != null)
		{
			// The fields are nulled so the getters fall back to the server's pools afterwards.
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}
		
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
			
	}

	/**
	 * Shuts down each instance by name and then unloads the application with shutdown false; an
	 * unknown name does nothing. All of it runs under the write lock, so no client lookup or
	 * application creation can interleave.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)applications.get(applicationName);
			if (application != null)
			{
				for (String appInstanceName : (List<String>)application.getAppInstanceNames())
				{
					application.shutdownAppInstance(appInstanceName);
				}
				unloadApplication(application, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(383 / 71, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Null names are replaced by computed defaults. Returns true only when the application exists
	 * and getAppInstance returns an instance for the name; false on a missing application or on
	 * any exception, which is logged.
	 */
	public boolean startApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.insert("", 61 * 33);
			if (appInstanceName == null)
				appInstanceName = FileChunk.getChars(37 * 19, "");
			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				if (application.getAppInstance(appInstanceName) != null)
					result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(39 - 4, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, but also calls touch on the instance it finds; true
	 * only when an instance was found and touched.
	 */
	public boolean touchApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.insert("", 13 * 13);
			if (appInstanceName == null)
				appInstanceName = FileChunk.getChars(-45 - 18, "");
			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(77 + 30, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * Lists directory names under a folder of the home path, then adds the names reported by the
	 * remote config URL when one is set. Names from both sources are added without removing
	 * duplicates.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String dir = getHomePath()+Base64.insert("", 61 + 46);
		File sdir = new File(dir);
		if(sdir.exists())
		{
			File[] files = sdir.listFiles();
			for (int i=0; i<files.length; i++) 
			{
				File file = files[i];
				String name = file.getName();
				if (!name.startsWith("") && file.exists() && file.isDirectory()) 
				{
					list.add(name);
				}
			}
		}
		if (Bootstrap.getConfigURL() != null)
		{
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.getChars(53 * 31, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(189 / 34, "")+URLUtils.encodeValue(Base64.insert("", -41 - -15)))));
		}
		return list;
	}
	
	/**
	 * Returns a snapshot copy of the loaded application names; the live map is not exposed.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-51 - 46, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Adds the application's I/O figures into the host total before the application shuts down, so
	 * its traffic still counts after it is gone. Only the map removal is under the write lock;
	 * listeners are notified after it is released, although callers such as cleanupApplications
	 * may still hold it.
	 */
	private final void unloadApplication(IApplication application, boolean shutdown)
	{
		((Application)application).addIOPerformance(ioPerformanceCounter);
		application.shutdown(shutdown);
		applicationLock.writeLock().lock();
		try
		{
			applications.remove(application.getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(4 - 17, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(application);
	}

	/**
	 * Returns the path unchanged.
	 */
	private final String normalizeHomePath(String physicalDir)
	{
		return physicalDir;
	}

	public String getProperty(String key)
    {
		return properties.getPropertyStr(key);
    }

	/**
	 * Each block tries a file under the home path first, then the remote config URL with this
	 * host's encoded name, and logs an error when neither is available. The transcoder and DVR
	 * blocks log nothing in that case. HTTP streamer adapters are initialised only at the end, so
	 * every adapter known by then gets its init call.
	 */
	private final void loadConfigFiles()
	{
    	String baseURL = Bootstrap.getConfigURL();

    	String configPath = homePath+File.separatorChar+Base64.insert("", 93 - 85)+File.separatorChar+FileChunk.getChars(115 - 102, "");
    	if (new File(configPath).exists())
    	{
    		StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(1147 / 192, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(1 + 98, "")+URLUtils.encodeValue(FileChunk.getChars(12 - 11, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(552 / 111, "")+configPath);
		}

    	// Same lookup order as above, feeding the media readers list; getMediaReaderContentType
    	// depends on what loads here.
    	configPath = homePath+File.separatorChar+Base64.insert("", 29 - 3)+File.separatorChar+FileChunk.getChars(106 - 88, "");
    	if (new File(configPath).exists())
    	{
    		MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(baseURL, Base64.insert("", 11 + 55)+URLUtils.encodeValue(getName())+Base64.insert("", 210 / 33)+URLUtils.encodeValue(FileChunk.getChars(718 / 111, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(9 * 11, "")+configPath);
		}

    	configPath = homePath+File.separatorChar+FileChunk.getChars(50 - 56, "")+File.separatorChar+Base64.insert("", 55 * 57);
    	if (new File(configPath).exists())
    	{
    		MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(baseURL, Base64.insert("", 22 - -8)+URLUtils.encodeValue(getName())+FileChunk.getChars(-28 - 56, "")+URLUtils.encodeValue(Base64.insert("", 59 + 70))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 669 / 219)+configPath);
		}

    	// Fills the public mp3TagMap field directly.
    	configPath = homePath+File.separatorChar+Base64.insert("", 352 / 70)+File.separatorChar+Base64.insert("", 55 * 51);
    	if (new File(configPath).exists())
    	{
    		VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(baseURL, Base64.insert("", 127 - 90)+URLUtils.encodeValue(getName())+Base64.insert("", 32 + 8)+URLUtils.encodeValue(FileChunk.getChars(-10 - 3, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(19 - -5, "")+configPath);
		}

    	configPath = homePath+File.separatorChar+Base64.insert("", 7 * 5)+File.separatorChar+FileChunk.getChars(-19 - -2, "");
    	if (new File(configPath).exists())
    	{
    		HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, Base64.insert("", -27 - 16)+URLUtils.encodeValue(getName())+Base64.insert("", -10 - 11)+URLUtils.encodeValue(Base64.insert("", 1238 / 197))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(63 - 7, "")+configPath);
		}

    	configPath = homePath+File.separatorChar+FileChunk.getChars(21 + 123, "")+File.separatorChar+Base64.insert("", 33 + 114);
    	if (new File(configPath).exists())
    	{
    		LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, Base64.insert("", 1431 / 217)+URLUtils.encodeValue(getName())+Base64.insert("", 29 + 68)+URLUtils.encodeValue(FileChunk.getChars(105 - 71, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(15 + 34, "")+configPath);
		}

    	configPath = homePath+File.separatorChar+FileChunk.getChars(565 / 184, "")+File.separatorChar+Base64.insert("", -8 - -34);
    	if (new File(configPath).exists())
    	{
    		LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(1582 / 246, "")+URLUtils.encodeValue(getName())+Base64.insert("", 1234 / 195)+URLUtils.encodeValue(FileChunk.getChars(161 / 43, ""))));
    	}

    	configPath = homePath+File.separatorChar+Base64.insert("", -109 + 120)+File.separatorChar+FileChunk.getChars(61 + 31, "");
    	if (new File(configPath).exists())
    	{
    		DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(49 * 13, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(-11 - 2, "")+URLUtils.encodeValue(FileChunk.getChars(26 - -32, ""))));
    	}
    	
    	// Host-level settings go through VHostUtils with this host, so setters such as the pool
    	// sizes can be applied here before init uses them.
    	configPath = homePath+File.separatorChar+FileChunk.getChars(1078 / 175, "")+File.separatorChar+Base64.insert("", 42 - 48);
    	if (new File(configPath).exists())
    	{
    		VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(-20 - 2, "")+URLUtils.encodeValue(getName())+Base64.insert("", 833 / 130)+URLUtils.encodeValue(FileChunk.getChars(89 - 73, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 27 - 37)+configPath);
		}
    	
    	configPath = homePath+File.separatorChar+FileChunk.getChars(35 - 30, "")+File.separatorChar+FileChunk.getChars(514 / 77, "");
    	if (new File(configPath).exists())
    	{
    		MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(29 * 43, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(49 - -10, "")+URLUtils.encodeValue(FileChunk.getChars(609 / 191, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 9 * 59)+configPath);
		}

    	configPath = homePath+File.separatorChar+FileChunk.getChars(861 / 135, "")+File.separatorChar+FileChunk.getChars(17 * 49, "");
    	if (new File(configPath).exists())
    	{
    		RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(39 * 5, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(24 + 81, "")+URLUtils.encodeValue(FileChunk.getChars(49 * 19, ""))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 61 * 9)+configPath);
		}

    	configPath = homePath+File.separatorChar+Base64.insert("", 61 + 51)+File.separatorChar+Base64.insert("", 634 / 134);
    	if (new File(configPath).exists())
    	{
    		AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(44 + 94, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(56 - 3, "")+URLUtils.encodeValue(Base64.insert("", 20 + 112))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-34 - -58, "")+configPath);
		}

    	// Loads the startup stream list later consumed by startStartupStreams and
    	// stopStartupStreams.
    	configPath = homePath+File.separatorChar+FileChunk.getChars(53 * 29, "")+File.separatorChar+FileChunk.getChars(61 + 95, "");
    	if (new File(configPath).exists())
    	{
    		VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(configPath));
    	}
    	else if (baseURL != null)
    	{
    		VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(baseURL, FileChunk.getChars(-60 - 59, "")+URLUtils.encodeValue(getName())+Base64.insert("", 686 / 222)+URLUtils.encodeValue(Base64.insert("", 126 + 84))));
    	}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(738 / 202, "")+configPath);
		}
    	
    	initHTTPStreamerAdapters();
	}

    @NoMBean
	public StreamList getStreamTypes()
    {
		return streamTypes;
    }

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Synchronizing on the generator keeps two callers from getting the same id.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdGenerator)
		{
			return netConnectionIdGenerator.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdGenerator)
		{
			return mediaCasterIdGenerator.incMediaCasterID();
		}
	}
	
	/**
	 * A clientId of -1 means a new client: with create true it takes the next id from the shared
	 * generator and registers a new Client under the write lock; with create false it returns
	 * null. Any other id is a plain lookup under the read lock and returns null when unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId,boolean create)
	{
		IClient client = null;

		if (clientId == -1)
		{
			if (create)
			{
				clientId = clientIdGenerator.getNextId();
				
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					clients.put(new Integer(clientId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 529 / 90)+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldParentVHost = (VHost)client.getVHost();
		oldParentVHost.applicationLock.writeLock().lock();

		int clientId = client.getClientId();
		try
		{
			oldParentVHost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(126 - 11, "")+e.toString());
		}
		finally
		{
			oldParentVHost.applicationLock.writeLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			
			clients.put(new Integer(clientId), client);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 33 - 19)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Snapshots the names under the read lock, then runs each application's watchdog without
	 * holding the lock. Only the zero-instance check and the unload run under the write lock, so
	 * an application gaining an instance meanwhile is kept.
	 */
	private final void cleanupApplications()
	{
		applicationLock.readLock().lock();
		List list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		for (String applicationName: (List<String>)list)
		{
			Application application = (Application)getApplication(applicationName);
			if (application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				WMSReadWriteLock lock = getApplicationLock();
				lock.writeLock().lock();
				try
				{
					// An application is removed as soon as it has no instances; it can come back
					// later, since getApplication recreates it while its folder exists.
					if (application != null && application.getInstanceCount() == 0)
					{
						unloadApplication(application, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 613 / 98)+e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}

		list.clear();		
	}
	
	
	@NoMBean
	public void doWatchdog()
	{
		boolean debugLog = false;

		try
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(305 / 90, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(23 - 15, "")+e.toString());
		}
			
		try
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-47 + 73, ""));
			cleanupApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(474 / 85, "")+e.toString());
		}
			
		try
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 86 + 114));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 60 - -5)+e.toString());
		}
		
		try
		{
			this.getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-42 - 31, "")+e.toString());
		}

		try
		{	
			this.getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 68 + 37)+e.toString());
		}
	}	
	
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean debugLog = false;

		applicationLock.readLock().lock();
		List list = new ArrayList(applications.values());
		applicationLock.readLock().unlock();

		if (debugLog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 19 - 3)+list.size());

		for (Application application : (List<Application>)list)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(1362 / 239, "")+application.getName());
			application.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{		
		long currTime = System.currentTimeMillis();
		List toRemoveNum=null;
		
		List clientIdList = new ArrayList();

		applicationLock.readLock().lock();
		
		clientIdList.addAll(clients.keySet());

		applicationLock.readLock().unlock();

		long lastTouch;

		for(Integer keyValue: (List<Integer>)clientIdList)
		{							
			applicationLock.readLock().lock();
			
			Client client=(Client)clients.get(keyValue);
			
			applicationLock.readLock().unlock();
			
			if(client!=null)
			{				
				lastTouch=client.getTouch();
				
				if((!client.isWaitingForIO()) && ((lastTouch>0)&&((currTime-lastTouch)>this.clientTimeout)))
				{
    				if (toRemoveNum == null)
    				{
    					toRemoveNum = new ArrayList();
    				}
				    
    				toRemoveNum.add(keyValue);
				}
				else if(lastTouch==0)
				{
					client.touch();
				}
			}
		}

		if(toRemoveNum!=null)
		{
			// Kills happen after the scan, outside the lock. The client's thread context is set
			// first so the log line is attributed to it; any failure there is ignored.
			for (int clientNum : (List<Integer>)toRemoveNum)
			{
				applicationLock.readLock().lock();
				
				Client client=(Client)clients.get(clientNum);
				
				applicationLock.readLock().unlock();
				 
				try
				{
					if(client!=null)
					{						
						client.setThreadContext();
					}
				}
				catch (Exception e) 
				{}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 558 / 81)+ clientNum+FileChunk.getChars(55 - -27, ""), FileChunk.getChars(36 + 64, ""), "", 401, (client != null ? client.getClientId() : clientNum)+"");
				killClient(clientNum);			
				
				// Clears per-thread state left by the killed client when the current thread is a
				// VHostWorkerThread, so the next client handled on this thread starts clean.
				try
				{
					if (Thread.currentThread() instanceof VHostWorkerThread)
					{
						((VHostWorkerThread)Thread.currentThread()).clear();
					}
				}
				catch (Exception e) 
				{}
			}
		}
	}
	
	/**
	 * Walks every session, reads a session info attribute, and closes the first session whose RTSP
	 * session id equals the argument. Sessions without that attribute are skipped; no match means
	 * nothing is closed. Any exception is logged, not thrown.
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{		
			IoSession ioSession = null;
			
			Iterator ii = ((List)sessionMap.getSessions()).iterator();
			  	
			while (ii.hasNext())
			{
				IoSession ioSessionT = (IoSession)ii.next();	
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSessionT.getAttribute(FileChunk.getChars(98 + 10, ""));

				if(sessionInfo == null)
					continue;

				String s = sessionInfo.getRTSPSessionId();
				
				if(s!=null && s.equals(sessionId))
				{					
					ioSession = ioSessionT;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(47 * 15, "")+sessionId);
				    
			if (ioSession != null)
			{
				ioSession.close();
			}							    
		}
		catch (Exception e)
		{		
	        WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 44 - 14)+e.toString());
		}	
    }
	
	/**
	 * Collects the matching sessions before closing any, so the session list is not changed while
	 * it is walked. Each session is closed and removed with exceptions ignored, and the client
	 * record is removed last even when no session matched.
	 */
	public void killClient(int clientNumber)
	{
		Iterator ii = ((List)sessionMap.getSessions()).iterator();
		
	    List clientSessions = new ArrayList();
		  	
		while (ii.hasNext())
		{
			IoSession ioSession = (IoSession)ii.next();	
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 58 - -64));

			if(sessionInfo == null)
				continue;
			
			if (sessionInfo.getClientId() == clientNumber)
			{					
				clientSessions.add(ioSession);
			}
		}

		for(IoSession ioSession : (List<IoSession>)clientSessions)
	    {
    		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 19 * 43)+ clientNumber+"");

	    	try 
			{						
				ioSession.close();
			} 
			catch (Exception e) 
			{}
			
			try 
			{		
				removeSession(ioSession);
			} 
			catch (Exception e) 
			{}
	    }

	    WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(-13 - 20, "")+ clientNumber+""+ clientSessions.size()+"");
	
		try 
		{		
			removeClient(clientNumber);
		} 
		catch (Exception e) 
		{}						
	}
	
	/**
	 * The id is returned to the shared generator whether or not a client was found under it. The
	 * client's internal shutdown runs after the write lock is released.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-3 - 30, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
				
		clientIdGenerator.releaseId(clientId);
		
		if(client!=null)
			((Client)client).shutdownClientInternal();
    }

	
	public int getClientCount()
	{
		int count=0;
		applicationLock.readLock().lock();
		count=clients.size();
		applicationLock.readLock().unlock();
		return count;
	}
	
	/**
	 * An empty name is never loaded; a null name throws NullPointerException at the length check.
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		if (applicationName.length() == 0)
			return false;

		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			result = applications.containsKey(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-24 - -34, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return result;
	}
	
	@NoMBean
	public IApplication getApplication(String applicationName)
    {
		IApplication application = null;
		if (applicationName.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applications.get(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 92 + 105));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				application = (IApplication)applications.get(applicationName);
				if (application == null)
				{
					if (applicationExists(applicationName))
					{
						application = new Application(applicationName, this);
						applications.put(applicationName, application);
						
						WMSLoggerFactory.initContextLogging(application);
						
						ConnectionNotifier notifier = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(notifier);

						for (int i = 0; i < this.licenseCounters.length; i++) 
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
														
						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(110 + 78, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * Checks for a local directory first and asks the remote config URL only when that is missing
	 * and a URL is configured.
	 */
	public boolean applicationExists(String applicationName)
	{
		String path = getHomePath()+FileChunk.getChars(39 * 55, "")+applicationName;
		File loadFile = new File(path);
		boolean result = loadFile.exists() && loadFile.isDirectory();
		
		if (!result && Bootstrap.getConfigURL() != null)
		{
			result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.getChars(712 / 123, "")+URLUtils.encodeValue(getName())+FileChunk.getChars(298 / 50, "")+URLUtils.encodeValue(Base64.insert("", 106 - 7))+FileChunk.getChars(19 * 21, "")+applicationName));
		}
		return result;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList() 
	{
		return hostPortsList;
	}
	
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's pool when this host made none or after shutdown.
		return (transportThreadPool==null)?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return (handlerThreadPool==null)?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() 
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort) 
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}
	
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized(acceptors)
		{
			Map acceptorMap = new HashMap();
			acceptorMap.put(Base64.insert("", 60 - 54), acceptor);
			acceptorMap.put(Base64.insert("", -51 - -40), handler);
			acceptors.put(hostPort, acceptorMap);
			notifyAcceptorCreate(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// Listeners get the removed tuple, which is null when the HostPort was unknown.
			Map acceptorMap = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public Map getAcceptors()
    {
    	synchronized(acceptors)
    	{
    		// A copy, so callers such as unbindAllHostPorts can iterate it while the real map
    		// changes.
    		return new HashMap(acceptors);
    	}
    }

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object session)
    {
		sessionMap.addSession(session);
    }

	@NoMBean
	public void notifySessionOpen(Object session, int protocol, IClient client) 
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}
	
	@NoMBean
	public void removeSession(Object session)
    {
		sessionMap.removeSession(session);
    }
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize() 
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize) 
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() 
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() 
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection) 
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount() 
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) 
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyApplicationCreate(IApplication application) 
	{
		// The listener set is copied under its lock and the callbacks run outside it, so a
		// listener may add or remove listeners without a concurrent modification error or a
		// deadlock on the set.
		ArrayList<IApplicationNotify> tmpList = null;
		synchronized(applicationListeners)
		{
	    	tmpList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		
	    for (IApplicationNotify aln: tmpList)
	    {
	    	aln.onApplicationCreate(application);
	    }
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication application) 
	{
		ArrayList<IApplicationNotify> tmpList = null;
		synchronized(applicationListeners)
		{
	    	tmpList = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		
	    for (IApplicationNotify aln: tmpList)
	    {
	    	aln.onApplicationDestroy(application);
	    }
	}
	
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map tuple) 
	{
		ArrayList<IAcceptorNotify> tmpList = null;
		synchronized(acceptorListeners)
		{
	    	tmpList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
	    for (IAcceptorNotify alistener: tmpList)
	    {
	    	alistener.onAcceptorCreate(hostPort, tuple);
	    }
	}
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map tuple) 
	{
		ArrayList<IAcceptorNotify> tmpList = null;
		synchronized(acceptorListeners)
		{
	    	tmpList = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		
	    for (IAcceptorNotify alistener: tmpList)
	    {
	    	alistener.onAcceptorDestroy(hostPort, tuple);
	    }
	}
	
    @NoMBean
    public IOScheduler getIOScheduler()
    {
    	return ioScheduler;
    }

    @NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 880 / 239)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (list != null)
		{
			for (Application application : (List<Application>)list)
			{
				application.addIOPerformance(this.ioPerformanceCounter);
			}
		}
		return ioPerformanceCounter;
	}

    @NoMBean
	public IOPerformanceCounter updateIOPerformance(int connectionType)
	{
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 121 + 23)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (list != null)
		{
			for (Application application : (List<Application>)list)
			{
				application.addIOPerformance(connectionType, ioPerformanceCounters[connectionType]);
			}
		}
		return ioPerformanceCounters[connectionType];
	}
    
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter() 
    {
    	return ioPerformanceCounter;
    }
    
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int connectionType) 
    {
    	return ioPerformanceCounters[connectionType];
    }
    
    @NoMBean
    public ConnectionCounter getConnectionCounter() 
    {
    	return connectionCounter;
    }
    
    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int connectionType) 
    {
    	return connectionCounters[connectionType];
    }
    
    @NoMBean
	public IConnectionValidator getConnectionValidator() 
    {
		return this.connectionValidator;
	}

    @NoMBean
	public ILicenseValidator getLicenseValidator() 
    {
		return this.licenseValidator;
	}

    public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public int getConnectionLimit() 
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) 
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters() 
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap() 
	{
		return mp3TagMap;
	}

	
	@NoMBean
	public void updateLoggingDuration() 
	{
		// Publishes the host's running time in seconds as a global log value, for example an
		// elapsed time of 2500 ms gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -60 - -21), new Double((double)elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout() 
	{
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) 
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() 
	{
		return this.pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) 
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() 
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) 
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() 
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) 
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() 
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) 
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock() 
	{
		return applicationLock;
	}

	public boolean isRemoveApplications() 
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) 
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() 
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) 
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency() 
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) 
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	
	public int getIdleCheckFrequency() 
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) 
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() 
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) 
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return this.keepAliveTimeout;
	}
	
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() 
	{
		return this.netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency() 
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) 
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
		

	public String getByteArrayOutputStreamBaseClassPath() 
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Resets the cached class before loading so a failed load leaves outputStreamClass null rather
	 * than the previous class; the failure is logged.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String baseClassPath) 
	{
		byteArrayOutputStreamBaseClassPath = baseClassPath;
		outputStreamClass = null;
		try 
		{
			outputStreamClass = Class.forName(baseClassPath);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 268 / 68)+baseClassPath+Base64.insert("", 822 / 212)+e.toString());
		}
	}

	/**
	 * Returns a new instance on each call, or null when no class is loaded or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream outputStream = null;
		
		try 
		{
			if (outputStreamClass != null)
				outputStream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 43 * 47)+e.toString());
		}
		
		return outputStream;		
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext() 
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext() 
	{
		return httpStreamerContext;
	}
	
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return this.authenticationList;
	}

	/**
	 * Returns null for a type of 20 or more; a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) 
	{
		if (licenseType < this.licenseCounters.length)
		{
			return this.licenseCounters[licenseType];
		}
		return null;
	}

	public int getMaximumPendingReadBytes() 
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) 
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Each loaded application marks its protocols in the caller's array, so flags only accumulate
	 * here.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(652 / 96, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (IApplication application : (List<IApplication>)list)
		{
			if (application == null)
				continue;
			application.getProtocolUsage(protocolUsage);
		}
	}

	public int getIdleMinimumWaitTime() 
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime) 
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers() 
	{
		return idleWorkers;
	}

	public boolean isShuttingDown() 
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean b) 
	{
		this.shuttingDown = b;		
	}

	public Properties getDynamicLogProperties() 
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties props) 
	{
		this.dynamicLogProperties = props;		
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Unbinds every acceptor's addresses; unbindAllHostPorts and suspendAllHostPorts differ only
	 * in the flag passed on, which changes the log wording.
	 */
	public void unbindAllHostPorts()
	{
		Set<HostPort> mapKeys = this.getAcceptors().keySet();
		
		for (HostPort hostPort : mapKeys)
			closeHostPort(hostPort, false);
	}

	public void suspendAllHostPorts()
	{
		Set<HostPort> mapKeys = this.getAcceptors().keySet();
		
		for (HostPort hostPort : mapKeys)
			closeHostPort(hostPort, true);
	}
	
	/**
	 * True when every HostPort is suspended, and also when there are no acceptors at all.
	 */
	public boolean isSuspended()
	{
		boolean allSuspended = true;
	
		Set<HostPort> mapKeys = this.getAcceptors().keySet();
		
		for (HostPort hostPort : mapKeys)
		{
			if (!hostPort.isSuspended())
				allSuspended = false;
		}
		
		return allSuspended;
	}
	
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean isSuspend)
	{
    	IoAcceptor ioAcceptor = (IoAcceptor)((Map)acceptors.get(hostPort)).get(Base64.insert("", 505 / 150));
    	Set<SocketAddress> localAddressSet = ioAcceptor.getManagedServiceAddresses();
    	for(SocketAddress localAddress: localAddressSet)
        {
	    	WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 954 / 150)+(isSuspend?Base64.insert("", 26 + 82):Base64.insert("", -9 - -30))+""+getName()+Base64.insert("", 445 / 100)+localAddress);
        	try
        	{
        		if (ioAcceptor instanceof SocketAcceptor)
                	((SocketAcceptor)ioAcceptor).unbind(localAddress);
             }
        	catch (Exception suspendEx)
        	{
    	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 35 * 21)+(isSuspend?Base64.insert("", 61 * 13):Base64.insert("", 5 * 63))+""+getName()+FileChunk.getChars(3 - 32, "")+localAddress+FileChunk.getChars(-48 - 44, "")+suspendEx.toString());
        	}
         }

    	List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
    	
    	if (httpProviders != null)
    	{
    		for(IHTTPProvider httpProvider : httpProviders)
    		{
    			if (httpProvider == null)
    				continue;
    			httpProvider.onUnbind(this, hostPort);
    		}
    	}
    	
    	hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() 
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id) 
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized(this.httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(id);
		}
		return adapter;
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter) 
	{
		synchronized(this.httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * Copies the adapters under the lock and calls init outside it, so an adapter's init may
	 * register further adapters without deadlock.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> list = new ArrayList<IHTTPStreamerAdapter>();
		synchronized(this.httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		
		for(IHTTPStreamerAdapter adapter : list)
			adapter.init();
	}

	public List<String> getHTTPStreamerAdapterIDs() 
	{
		List<String> list = new ArrayList<String>();
		synchronized(this.httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream) 
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams() 
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams) 
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each startup stream, finds the application and instance under the write lock, which may
	 * load them since getApplication creates applications on demand. The stream name goes through
	 * the play alias and extension split; content type id 2 builds a name group from rendition
	 * type 9 entries that are not audio-only, skipping duplicates, while any other id yields one
	 * name. Each name is started through the instance's media caster stream manager if the caster
	 * type is defined.
	 */
	public void startStartupStreams() 
	{
		for(StartupStream startupStream: this.startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = Base64.insert("", -23 - 44);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos + 1);
				appName = appName.substring(0, pos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;

    		WMSReadWriteLock appLock = getApplicationLock();
    		appLock.writeLock().lock();
    		try
    		{
    			application = getApplication(appName);
    			if (application != null)
    			{
    				appInstance = application.getAppInstance(appInstanceName);
    				if (appInstance == null)
    					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -52 + 56)+appName+""+appInstanceName);
    			}
    			else
    				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 1311 / 199)+appName+Base64.insert("", 20 + 26));
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(47 * 27, "")+e.toString());
    		}
    		finally
    		{
    			appLock.writeLock().unlock();
    		}
			
			// Streams whose application or instance cannot be found are skipped after the warnings
			// above.
			if (application == null || appInstance == null)
			{
				continue;
			}
			
			// false when there is no stream name to start
			boolean handled = true;	
			
			MediaStreamMap streams = appInstance.getStreams();

	    	String defaultContentType = Base64.insert("", 364 / 117);

	    	String contentType = "";
	    	if (streamName != null)
	    	{
	    		String origStreamName = streamName;
	    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
	    	}

	    	List streamNameList = new ArrayList();
    		if (streamName != null)
    		{

	        	String parts[] = ModuleUtils.decodeStreamExtension(streamName, defaultContentType);
        		streamName = parts[0];
	        	contentType = parts[1];

    			boolean streamNameURL = streamName.indexOf(FileChunk.getChars(-46 - -56, ""))>=0;
    			int pos1 = streamName.indexOf("");
    			if (!streamNameURL && pos1 >= 0)
    			{
        						streamName.substring(pos1+1);
        			streamName = streamName.substring(0, pos1);
    			}

    			int contentTypeId = appInstance.getMediaReaderContentType(contentType);

    			// Parsing errors for the media list are logged and leave streamNameList empty, so
    			// nothing is started for that entry.
    			if (contentTypeId == 2)
    			{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(34 - -40, "")+appInstance.getContextStr()+FileChunk.getChars(6 - 22, "")+contentType.toUpperCase()+FileChunk.getChars(33 * 51, ""));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, contentType, null);
						if( mediaList != null)
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment != null)
							{
		        				List renditions = mediaListSegment.getRenditions();
								if (renditions.size() > 0)
		        				{
									MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
									streamNameGroup.setName(streamName);
									streamNameGroup.setMediaList(mediaList);
									Iterator ir = renditions.iterator();
									while (ir.hasNext())
									{
										MediaListRendition rendition = (MediaListRendition)ir.next();
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String rsn = rendition.getName();
											if (!streamNameList.contains(rsn))
											{
												streamNameList.add(rsn);
												streamNameGroup.add(rsn);
											}
										}
									}
									streams.addNameGroup(streamNameGroup);
		        				}
		        				else
		            				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 32 - 21)+appInstance.getContextStr()+FileChunk.getChars(283 / 65, ""));
							}
							else
		        				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(-34 - 18, "")+appInstance.getContextStr()+Base64.insert("", 35 * 17));
	        			}
						else
	        				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 27 * 49)+appInstance.getContextStr()+FileChunk.getChars(36 - 18, ""));
					}
					catch (Exception smilException)
					{
	    				WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 1527 / 252)+appInstance.getContextStr()+FileChunk.getChars(57 * 37, "")+smilException.toString());
					}
	        		
    			}
    			else
    			{
    				streamNameList.add(contentType+""+streamName);
    			}
    		}
    		else
    		{
    			handled = false;
    		}
			
			if (!handled)
			{
				continue;			
			}
			
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
	
			// An unknown media caster type skips the whole entry, however many names were
			// collected.
			if (this.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(-15 - 1, "")+appInstance.getContextStr()+Base64.insert("", -47 - -4)+mediaCasterType);
				continue;
			}
	
			try
			{
	    		for(String streamNameItem : (List<String>)streamNameList)
	    		{
	    			if (mediaCasterStreamManager.startStream(streamNameItem, mediaCasterType))
	    				WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 37 + 23)+appInstance.getContextStr()+FileChunk.getChars(-24 - 3, "")+streamNameItem);
	    			else
	    				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(518 / 137, "")+appInstance.getContextStr()+Base64.insert("", 44 - -1)+streamNameItem);
	    		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(91 - 49, "")+appInstance.getContextStr()+""+streamName+Base64.insert("", 2 - 62)+e.toString());
			}			
		}
	}	

	/**
	 * Mirrors startStartupStreams but checks isApplicationLoaded and isAppInstanceLoaded first, so
	 * stopping never loads an application or instance that is not already running. Name groups are
	 * removed from the stream map and each collected name is stopped; a missing application or
	 * instance is logged and skipped.
	 */
	public void stopStartupStreams() 
	{
		for(StartupStream startupStream: this.startupStreams)
		{
			String appName = startupStream.getApplicationName();
			String appInstanceName = Base64.insert("", 33 + 23);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int pos = appName.indexOf("");
			if (pos >= 0)
			{
				appInstanceName = appName.substring(pos + 1);
				appName = appName.substring(0, pos);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;

    		WMSReadWriteLock appLock = getApplicationLock();
    		appLock.writeLock().lock();
    		try
    		{
    			if (isApplicationLoaded(appName))
    			{
    				application = getApplication(appName);
    				if (application != null)
    				{
    					if (application.isAppInstanceLoaded(appInstanceName))
    					{
    						appInstance = application.getAppInstance(appInstanceName);
    					}
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(VHost.class).error(Base64.insert("", 98 + 15)+e.toString());
    		}
    		finally
    		{
    			appLock.writeLock().unlock();
    		}
			
			if (application == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(108 + 110, "")+appName+""+appInstanceName+Base64.insert("", -54 - 53)+streamName);
				continue;
			}
			
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(108 + 110, "")+appName+""+appInstanceName+Base64.insert("", -54 - 53)+streamName);
				continue;
			}
			
			// false when there is no stream name to stop
			boolean handled = true;	
			
			MediaStreamMap streams = appInstance.getStreams();

	    	String defaultContentType = FileChunk.getChars(-15 - 35, "");

	    	String contentType = "";
	    	if (streamName != null)
	    	{
	    		String origStreamName = streamName;
	    		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
	    	}

	    	List streamNameList = new ArrayList();
    		if (streamName != null)
    		{

	        	String parts[] = ModuleUtils.decodeStreamExtension(streamName, defaultContentType);
        		streamName = parts[0];
	        	contentType = parts[1];

    			boolean streamNameURL = streamName.indexOf(Base64.insert("", 18 - 19))>=0;
    			int pos1 = streamName.indexOf("");
    			if (!streamNameURL && pos1 >= 0)
    			{
        						streamName.substring(pos1+1);
        			streamName = streamName.substring(0, pos1);
    			}

    			int contentTypeId = appInstance.getMediaReaderContentType(contentType);

    			if (contentTypeId == 2)
    			{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(100 + 109, "")+appInstance.getContextStr()+FileChunk.getChars(-44 - 11, "")+contentType.toUpperCase()+Base64.insert("", 27 + 16));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, contentType, null);
						if( mediaList != null)
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment != null)
							{
		        				List renditions = mediaListSegment.getRenditions();
								if (renditions.size() > 0)
		        				{
									MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
									streamNameGroup.setName(streamName);
									streamNameGroup.setMediaList(mediaList);
									Iterator ir = renditions.iterator();
									while (ir.hasNext())
									{
										MediaListRendition rendition = (MediaListRendition)ir.next();
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String rsn = rendition.getName();
											if (!streamNameList.contains(rsn))
											{
												streamNameList.add(rsn);
												streamNameGroup.add(rsn);
											}
										}
									}
									streams.removeNameGroup(streamNameGroup);
		        				}
		        				else
		            				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 7 * 43)+appInstance.getContextStr()+Base64.insert("", 154 / 40));
							}
							else
		        				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(-66 - 42, "")+appInstance.getContextStr()+Base64.insert("", 44 + 112));
	        			}
						else
	        				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(-12 - 24, "")+appInstance.getContextStr()+FileChunk.getChars(1265 / 224, ""));
					}
					catch (Exception smilException)
					{
	    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(-57 - -48, "")+appInstance.getContextStr()+Base64.insert("", 726 / 159)+smilException.toString());
					}
	        		
    			}
    			else
    			{
    				streamNameList.add(contentType+""+streamName);
    			}
    		}
    		else
    		{
    			handled = false;
    		}
			
			// When there is no stream name, nothing is stopped for this entry.
			boolean streamNameFound = handled;
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
	
			if (streamNameFound)
			{
	    		for(String streamNameItem : (List<String>)streamNameList)
	    		{
	    			if (mediaCasterStreamManager.stopStream(streamNameItem))
	    				WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 111 + 44)+appName+""+appInstanceName+FileChunk.getChars(59 * 33, "")+streamNameItem);
	    			else
	    				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(63 * 27, "")+appName+""+appInstanceName+FileChunk.getChars(455 / 126, "")+streamNameItem);
	    		}
			}
		}		
	}

	/**
	 * Unlike getApplicationFolderNames it does not check the directory: File.list returns null for
	 * a missing directory, and the loop then throws NullPointerException.
	 */
	public List getApplicationNamesStatic() {
		List list = new ArrayList();
		String dir = getHomePath()+FileChunk.getChars(30 + 114, "");
		File sdir = new File(dir);
		for (String filename : sdir.list()) 
		{
			if (!filename.startsWith(""))
				list.add(filename);
		}
		return list;
	}
	
	/**
	 * Returns false when the name is already listed, when either directory cannot be created, or
	 * when the config file already exists. Otherwise it copies a base config file into place, sets
	 * its description, and picks one of three template branches by comparing applicationTemplate
	 * with two fixed names; each branch returns true. An IOException is logged and ends in false.
	 */
	public boolean createApplication(String applicationName, String applicationDescription, String applicationTemplate){

		if (this.getApplicationFolderNames().contains(	applicationName)){
    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 1168 / 217)+ applicationName+"");
    		return false;
    	}

		String dirApp = getHomePath()+FileChunk.getChars(119 + 123, "")+applicationName+"";
		File appFile = new File(dirApp);
		if (appFile.mkdirs()){
			
			String dirAppConfig = getHomePath()+Base64.insert("", 64 - 51)+applicationName+"";
			File appConfigFile = new File(dirAppConfig);
			if (appConfigFile.mkdirs()){
				
			}else{
				return false;
			}
		}else{
			return false;
		}
		
		try
		{
			String appConfigDest = getHomePath()+FileChunk.getChars(13 * 59, "")+applicationName+Base64.insert("", 51 + 64);
			File destFile =new File(appConfigDest);
			if (destFile.createNewFile()){
				FileUtils.copyFile2(new File(getHomePath()+Base64.insert("", 11 * 3)), destFile);
				updateXMLElementValue(appConfigDest, FileChunk.getChars(27 * 17, ""), applicationDescription);
				if (FileChunk.getChars(51 * 31, "").equals(applicationTemplate)){
					updateXMLElementValue(appConfigDest, FileChunk.getChars(425 / 98, ""), "");
					return true;
				}else if (FileChunk.getChars(79 + 3, "").equals(applicationTemplate)){
					updateXMLElementValue(appConfigDest, FileChunk.getChars(95 + 25, ""), "");
					return true;
				}else{
					updateXMLElementValue(appConfigDest, FileChunk.getChars(41 + 8, ""), applicationTemplate);
					return true;
				}
				
			}
			else{return false;}

		}catch(IOException e){
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(23 + 40, ""));
		}	
		return false;

	}

	/**
	 * Parses the file with external entities and external DTD loading turned off, then requires
	 * exactly one element with the given name; zero or several return false. An element with no
	 * children gets an empty text node, and the first child's value is set to data before the file
	 * is rewritten. It returns true once the value is set, because writeXmlFile reports no write
	 * failure.
	 */
	public static boolean updateXMLElementValue(String xmlfile, String nodeName, String data){
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;

	    try {
	        // do not resolve external entities or DTDs
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        factory.setExpandEntityReferences(false);
	        builder = factory.newDocumentBuilder();
	    }
	    catch( ParserConfigurationException pce ) {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(37 + 35, ""));
	        return false;
	    }

	    Document document;
	    try {
	        document = builder.parse( xmlfile );
	    }
	    catch( IOException ioe ) {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -5 + 93));
	        return false;
	    }
	    catch( SAXException se ) {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", 949 / 242));
	        return false;
	    }
	    
    	document.getDocumentElement ().normalize ();

    	NodeList listOfElements = document.getElementsByTagName( nodeName );

    	int totalElements = listOfElements.getLength();
    	if (totalElements==1){
	    	Node firstElement = listOfElements.item(0);
	    	NodeList nodeList = firstElement.getChildNodes();
	    	Node firstNameElement = nodeList.item(0);
	    	if (firstNameElement == null)
	    		firstNameElement = firstElement.appendChild(document.createTextNode(""));
	    	String value = firstNameElement.getNodeValue();
	    	firstNameElement.setNodeValue(data);
	    	writeXmlFile(document, xmlfile);
	    }
	    else{
	    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.insert("", -3 - 57));
	    	return false;
	    }
    	return true;		
	}
	/**
	 * Writes the whole DOM back over the file with a default identity transformer; transformer
	 * errors are caught and dropped.
	 */
	public static void writeXmlFile(Document doc,String filename) {
		try {
		    // Prepare the DOM document for writing
		    Source source = new DOMSource(doc);
	
		    // Prepare the output file
		    File file = new File(filename);
		    Result result = new StreamResult(file);
	
		    // Write the DOM document to the file
		    Transformer xformer = TransformerFactory.newInstance().newTransformer();
		    xformer.transform(source, result);
	
		    } catch (TransformerConfigurationException e) {
		    } catch (TransformerException e) {
		    }
		}


	/**
	 * Returns false when the name is not listed. The application directory is deleted first; if
	 * that fails, the config directory is left alone and false is returned.
	 */
	public boolean removeApplication(String applicationName){
		if (!(this.getApplicationFolderNames().contains(applicationName)) ){
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(931 / 193, "")+applicationName+"");
    		return false;
    	}

		File applicationsDir = new File(getHomePath()+Base64.insert("", 47 * 13)+applicationName+"");
		if (!FileUtils.deleteDirectory(applicationsDir)){
			return false;
		}		

		File confDir = new File(getHomePath()+Base64.insert("", -17 - 10)+applicationName+"");
		if (FileUtils.deleteDirectory(confDir)){
			return true;
		}else{
			return false;
		}
	}

	
	public String readVHostConfig(String filename){
		return Server.readXMLConfig(getHomePath()+FileChunk.getChars(5 - -11, "")+filename);
	}
	public boolean writeVHostConfig(String filename, String xmlString){
		return Server.writeXMLConfig(getHomePath()+Base64.insert("", 7 * 59)+filename, xmlString);
	}

	public VHostWatchdog getWatchDogThread() {
    	return this.watchdogThread;
	}
	/**
	 * Lookup is case-insensitive by lowercasing the media type; an unknown type gives 1.
	 * startStartupStreams tests the instance-level result against 2.
	 */
	public int getMediaReaderContentType(String mediaType)
	{
		int mediaReaderContentType = 1;
		
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(mediaType.toLowerCase());
		if (mediaReaderItem != null)
		{
			mediaReaderContentType = mediaReaderItem.getContentType();
		}
		return mediaReaderContentType;
	}
	/**
	 * Registered by getApplication on each of an application's license counters. Each callback
	 * hands the host's counter for the same license type a copy of expectedBytes, then
	 * checkIntegrity checks what came back.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
	    private byte[] expectedBytes = null;

		/**
		 * expectedBytes is the seed XORed byte by byte with a BigInteger's bytes read from
		 * MediaStreamBase.sinfo, starting at offset 11 and wrapping with the modulus.
		 */
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
	        
			expectedBytes = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, expectedBytes, 0, ModuleConnect.xorSeed.length);
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 697 / 185))).toByteArray();
        	
        	for (int i = 0; i < expectedBytes.length; i++)
        		expectedBytes[i] ^= sinfoBI[(i+11) % sinfoBI.length];        		
	        
		}

		// compares the token handed back by the counter with the expected one and exits on mismatch
		private final void checkIntegrity(byte[] ip)
		{
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(26 + 107, ""))).toByteArray();
			for(int i=0; i<ModuleConnect.xorSeed.length; i++)
	    	{
	        	ip[i]^=sinfoBI[(i+8)%sinfoBI.length];
		    	if (ip[i] != expectedBytes[i])
		    	{
		    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 99 - 22)+ip[i]+""+expectedBytes[i]);
		    		System.exit(0);
		    	}
	    	}	    					
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date connectTime, long pingRoundTripTime)
		{        	
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, connectTime, pingRoundTripTime, ip);
			this.checkIntegrity(ip);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date connectTime, long pingRoundTripTime)
		{
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, connectTime, pingRoundTripTime, ip);
			this.checkIntegrity(ip);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean acceptLicene, Date connectTime, long pingRoundTripTime)
		{   		        	
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.getLicenseCounter(counter.getLicenseType()).decrement(holder, acceptLicene, connectTime, pingRoundTripTime, ip);
			this.checkIntegrity(ip);
		}
	}

	/**
	 * Shared by all of this host's license counters through the constructor loop.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;

		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		/**
		 * XORs ip with the BigInteger's bytes at offset 2, then applies a per-type limit. For type
		 * 1 with a positive maximum of concurrent transcodes, say 4, a current count of 4 makes
		 * the license invalid. The server's validator is always called and its answer is ANDed
		 * with that local result.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] ip)
    	{
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(107 / 35, ""))).toByteArray();
    		for (int i = 0; i < ip.length; i++)
        		ip[i] ^= sinfoBI[(i+2) % sinfoBI.length];

        	boolean allowAccept = false;
        	int licenseType = counter.getLicenseType();
        	
           	long currentLicenses = vHost.getLicenseCounter(licenseType).getCurrent();
           	boolean licenseValid = true;
           	switch (licenseType) 
           	{
	           	case 1:
	               	int maximumConcurrentTranstodings =  vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
	               	if (maximumConcurrentTranstodings > 0 && currentLicenses >= maximumConcurrentTranstodings)
	               		licenseValid = false;
	           		break;   			           		
           		default:
           			;          			
			}
           	
          	allowAccept = ((Server)vHost.server).getLicenseValidator().validateLicense(counter, holder, ip);        	

          	allowAccept = allowAccept && licenseValid;

			return allowAccept;
		}		
	}

	/**
	 * Registered by getApplication on each application's connection counter; it forwards every
	 * event to the host-wide counter with a copy of expectedBytes and to the per-type simple
	 * counter, then runs checkIntegrity on what came back.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
        private byte[] expectedBytes = null;

		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
	        
			expectedBytes = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, expectedBytes, 0, ModuleConnect.xorSeed.length);
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-55 - 59, ""))).toByteArray();
        	
        	for (int i = 0; i < expectedBytes.length; i++)
        		expectedBytes[i] ^= sinfoBI[(i+11) % sinfoBI.length];        		
	        
		}

		// compares the token handed back by the counter with the expected one and exits on mismatch
		private final void checkIntegrity(byte[] ip)
		{
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 97 - 74))).toByteArray();
			for(int i=0; i<ModuleConnect.xorSeed.length; i++)
	    	{
	        	ip[i]^=sinfoBI[(i+8)%sinfoBI.length];
		    	if (ip[i] != expectedBytes[i])
		    	{
		    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(20 + 62, "")+ip[i]+""+expectedBytes[i]);
		    		System.exit(0);
		    	}
	    	}	    					
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date connectTime, long pingRoundTripTime)
		{        	
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.connectionCounter.incrementAccept(holder, connectTime, pingRoundTripTime, ip);
			// holder.getConnectionType() indexes the eight-slot array, so it must be 0 to 7.
			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, connectTime, pingRoundTripTime);
			this.checkIntegrity(ip);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date connectTime, long pingRoundTripTime)
		{
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.connectionCounter.incrementReject(holder, reason, connectTime, pingRoundTripTime, ip);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, connectTime, pingRoundTripTime);
			this.checkIntegrity(ip);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean acceptConnection, Date connectTime, long pingRoundTripTime)
		{   		        	
        	byte[] ip = new byte[ModuleConnect.xorSeed.length];
        	System.arraycopy(this.expectedBytes, 0, ip, 0, ModuleConnect.xorSeed.length);
			vHost.connectionCounter.decrement(holder, acceptConnection, connectTime, pingRoundTripTime, ip);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, acceptConnection, connectTime, pingRoundTripTime);
			this.checkIntegrity(ip);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;

		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		/**
		 * XORs ip as the license validator does, then asks the server's connection validator. A
		 * positive connection limit overrides a pass: with a limit of 10 and 10 current
		 * connections, the admin server is notified and false is returned. A limit of 0 or less
		 * never rejects.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] ip)
    	{
        	byte[] sinfoBI = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 82 + 48))).toByteArray();
    		for (int i = 0; i < ip.length; i++)
        		ip[i] ^= sinfoBI[(i+2) % sinfoBI.length];

        	boolean validated = true;;
        	validated = ((Server)vHost.server).getConnectionValidator().validateConnection(counter, holder, ip);        	
        	
           	int limit = vHost.getConnectionLimit(); 
           	if (limit > 0 && vHost.getConnectionCounter().getCurrent() >= limit)
           	{
           		AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), FileChunk.getChars(147 / 49, ""));
           		validated = false;
           	}
           	
			return validated;
		}		
	}


}
