/*
 * Runs the whole media server from one object: the constructor fixes MINA's buffer settings and
 * builds the fixed-size counter arrays, then startServer brings the subsystems up in a set order.
 * Each vhost gets notifiers that roll its connection and licence counts into this object's arrays,
 * and each notifier checks a token against the stored licence entry. The watchdog calls doWatchdog
 * repeatedly; each call sums the I/O and protocol figures over the live vhosts and samples the
 * usage trackers. stopServer runs at most once and takes the subsystems down, from the listeners
 * through the vhosts to the thread pools. The licence entry in MediaStreamBase.sinfo must be
 * stored before any vhost notifier or validator runs.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: a singleton that Bootstrap builds and starts. The start reads the logging config, takes the licence
 * step, reads the server config, starts the JMX admin, every vhost of the vhost list with its ports, the command
 * interface, the shutdown hook and the watchdog. It sums the vhosts' counters, is the last link of the licence and
 * connection validator chain, and keeps the usage trackers that the licence check reports.
 */
public class Server implements IServer
{
	// the names of the config folder and files, of the licence entries and of the log duration value are hidden in
	// this tree: they read empty here as they do in the callers
	private static final String CONFIG_FOLDER = "";
	private static final String SERVER_CONFIG_FILE = "";
	private static final String LOG_CONFIG_FILE = "";
	private static final String LICENSE_ENTRY = "";
	private static final String LICENSE_OPTIONS = "";
	private static final String LOG_DURATION = "";

	/**
	 * Assigned in the constructor, so getInstance returns null until a Server is built, and the
	 * most recently built one afterwards.
	 */
	private static Server instance = null;

	public static ILogNotify logNotifier = null;

	private WMSProperties properties = new WMSProperties();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by ConnectionHolder.getConnectionType(); a type outside 0..7 throws
	 * ArrayIndexOutOfBoundsException. The I/O counters below use the same indexing.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Indexed by licence type 0..19; licenseTrackers is parallel, so tracker i samples counter i
	 * in doWatchdog.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * Stays null until checkLicense runs, so doWatchdog must not be called before startServer.
	 */
	private SubCL subCL = null;

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private String[] userAgents = null;

	/**
	 * Read only when a pool is first created; changing a size after the first get has no effect on
	 * the existing pool.
	 */
	private int coreHandlerPoolSize = 16;
	private int coreTransportPoolSize = 16;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	/**
	 * Every access locks the map itself, because binding and unbinding run from different threads.
	 */
	private Map<HostPort, SocketAcceptor> acceptors = new HashMap<HostPort, SocketAcceptor>();
	private VHostList vhostList = new VHostList();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	/**
	 * Guarded by this object's monitor in stopServer.
	 */
	private boolean stopped = false;

	/**
	 * A fresh random UUID for each Server instance.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	public Server()
	{
		instance = this;

		// the request adapters read the bodies of MINA's buffers as arrays: heap buffers, not pooled
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

		// Both arrays have length 8, so one loop fills them together.
		for (int i = 0; i < connectionCounters.length; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each LicenseCounter is built with its own index as its licence type, which
			// LicenseNotifier later uses to pick the server-side counter.
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}

		// Registers with VHostSingleton, which calls onNewVHost when it creates a vhost.
		VHostSingleton.setServer(this);
	}

	public static Server getInstance()
	{
		return instance;
	}

	// the start that Bootstrap runs
	public void startServer()
	{
		// Logging comes first, so every later step, including the licence step, can log.
		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(getConfigPath(LOG_CONFIG_FILE)));

		// Runs before the config is read; a key that fails twice ends the JVM here.
		checkLicense();

		ServerUtils.loadConfigFile(this, getConfigPath(SERVER_CONFIG_FILE));
		// The listener snapshot is taken after the config load, so listeners registered while
		// loading are included. Each listener gets onServerCreate and, for IServerNotify2,
		// onServerConfigLoaded before the next listener is called.
		for (IServerNotify listener : getServerListeners())
		{
			listener.onServerCreate(this);
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		adminAgent = new AdminAgent(this, vhostList);
		// The admin agent starts before any vhost, with the JMX settings from the config just
		// loaded.
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		// startVHost catches its own errors, so one failing vhost doesn't stop the others.
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		try
		{
			// A failure here is logged and startup goes on without the command interface.
			startCommandInterface();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not start the command interface: " + e.toString());
		}

		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));
		// The watchdog is created and started last among the services; it calls back into
		// doWatchdog.
		watchdog = new ServerWatchdog(this, 500);
		watchdog.start();

		// onServerInit goes out only after the ports, the command interface and the watchdog are
		// up.
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final String getConfigPath(String fileName)
	{
		// Joins the server home, the config folder and the file name with the platform separator.
		return Bootstrap.getServerHome(2) + File.separatorChar + CONFIG_FOLDER + File.separatorChar + fileName;
	}

	// the licence step: the key file, else the key prompt; the key's token then goes to the online check
	private final void checkLicense()
	{
		// Flow: read the key file; if it is missing or won't decode, pass the key (or "" when
		// missing) to ApplicationUtils.gs, then read and decode once more. A second failure
		// prints, logs and exits with status 0.
		String licenseKey = readLicenseKey();
		if (licenseKey == null || !decodeSS(licenseKey))
		{
			ApplicationUtils.gs(licenseKey == null ? "" : licenseKey);
			licenseKey = readLicenseKey();
			if (licenseKey == null || !decodeSS(licenseKey))
			{
				System.out.println("No valid license key: the server stops.");
				WMSLoggerFactory.getLogger(Server.class).error("No valid license key: the server stops.");
				System.exit(0);
			}
		}

		// Builds the token from a copy of xorSeed XORed cyclically with the licence entry bytes
		// from offset 11: with an 8-byte entry, token[0] uses entry[11 % 8] = entry[3]. Working on
		// a copy leaves the shared seed unchanged.
		byte[] token = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, token, 0, ModuleConnect.xorSeed.length);
		byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
		for (int i = 0; i < token.length; i++)
			token[i] ^= entry[(i + 11) % entry.length];

		subCL = new SubCL();
		// SubCL keeps the token; doWatchdog calls its pg method on every watchdog pass.
		subCL.cs(token);
	}

	private final String readLicenseKey()
	{
		BufferedReader reader = null;
		try
		{
			String keyPath = Bootstrap.getServerHome(2) + File.separatorChar + CONFIG_FOLDER + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			reader = new BufferedReader(new FileReader(keyPath));
			String line = reader.readLine();
			// Only the first line counts; an empty file makes readLine return null, which is
			// treated like a missing key.
			return line == null ? null : line.trim();
		}
		catch (Exception e)
		{
			// Any failure to open or read gives null, which checkLicense treats as no key.
			return null;
		}
		finally
		{
			try
			{
				// A failure to close is ignored, so it can't replace the key already returned.
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// decodes a licence key with the tree's ciphers (descrambling, RC4) and keeps its entries for the checks that
	// read them: ServerHandler's date window on each session, SubCL's online check, the counters' token checks
	public static boolean decodeSS(String licenseKey)
	{
		try
		{
			String key = licenseKey.trim();
			// Base-36 decoding after descrambling; any exception in these steps makes decodeSS
			// return false.
			BigInteger entry = ServerHandler.sDecode2(RTMPRequestAdapter.sDescramble2(RTMPRequestAdapter.sUnpretty(key), 36), 36);
			String options = RTMPRequestAdapter.sBaggage(key);
			// The text fS returns is not kept here; the call can throw, for example on options
			// that aren't valid base 36, and that also returns false.
			fS(entry.toByteArray(), options);

			// The entries are stored only after every step has succeeded, so a failed key leaves
			// any earlier entries in place.
			MediaStreamBase.sinfo.put(LICENSE_OPTIONS, options);
			MediaStreamBase.sinfo.put(LICENSE_ENTRY, entry);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// the licence option text: the options entry deciphered (RC4) with the licence entry's bytes
	public static String fS(byte[] ud, String siniPre)
	{
		// Parses the options as a base-36 number. BigInteger.toByteArray can prepend a zero sign
		// byte, and that byte is deciphered along with the rest.
		byte[] data = new BigInteger(siniPre, 36).toByteArray();
		RC4 rc4 = new RC4();
		rc4.setKey(ud, 0, ud.length);
		// RC4 is a symmetric stream cipher, so encrypt here performs the deciphering.
		rc4.encrypt(data, 0, data.length);
		// Uses the platform's default charset.
		return new String(data);
	}

	// XOR of a tracker key with the licence entry: the callers check the key comes back fully decoded
	private static void decodeTrackerKey(byte[] key)
	{
		// XORs the caller's array in place, from entry offset 6; only the first xorSeed.length
		// bytes change, and a shorter key throws.
		byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
		for (int i = 0; i < ModuleConnect.xorSeed.length; i++)
			key[i] ^= entry[(i + 6) % entry.length];
	}

	/**
	 * Usage of one licence type between two licence reports: [0] current, [1] peak, [2] connections accepted.
	 */
	public static class LicenseSessionTracker
	{
		private long[] stats = new long[3];
		private long lastTotalAccepted = 0;

		public synchronized void track(LicenseCounter counter)
		{
			// Example: lastTotalAccepted is 100, the counter's total is 130, current is 5 and the
			// peak is 3. After this call stats holds [5, 5, 30] and lastTotalAccepted holds 130.
			long current = counter.getCurrent();
			long totalAccepted = counter.getTotalAccepted();
			stats[0] = current;
			if (current > stats[1])
				stats[1] = current;
			stats[2] += totalAccepted - lastTotalAccepted;
			lastTotalAccepted = totalAccepted;
		}

		public synchronized long[] getAndClear(byte[] key)
		{
			// Decodes the caller's key array in place before copying the figures.
			decodeTrackerKey(key);
			long[] ret = stats.clone();
			// Returns the figures for the period, then starts the next one: the peak restarts from
			// the current count and the accepted count from 0.
			stats[1] = stats[0];
			stats[2] = 0;
			return ret;
		}
	}

	/**
	 * The protocols in use ([0] at the last sample, [1] at any sample since the last licence report).
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Row 0 holds the latest sample and row 1 the OR of every sample in the period;
		 * protocolUsage must have at least 11 entries.
		 */
		private boolean[][] usage = new boolean[2][11];

		public synchronized void track(boolean[] protocolUsage)
		{
			for (int i = 0; i < usage[0].length; i++)
			{
				usage[0][i] = protocolUsage[i];
				usage[1][i] |= protocolUsage[i];
			}
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			decodeTrackerKey(key);
			boolean[][] ret = new boolean[][]{usage[0].clone(), usage[1].clone()};
			// Starts the next period from the latest sample, so a protocol still in use stays
			// marked.
			usage[1] = usage[0].clone();
			return ret;
		}
	}

	// the last links of the validator chains (ApplicationInstance, Application, VHost, Server)
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] x)
		{
			// XORs the caller's bytes in place from entry offset 1 and returns true.
			byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
			for (int i = 0; i < x.length; i++)
				x[i] ^= entry[(i + 1) % entry.length];
			return true;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] x)
		{
			// Same in-place XOR from entry offset 1 as the licence validator, and it also returns
			// true.
			byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
			for (int i = 0; i < x.length; i++)
				x[i] ^= entry[(i + 1) % entry.length];
			return true;
		}
	}

	// the token check of VHost's notifiers: the counter hands the token back, which must match once decoded
	abstract class TokenNotifier
	{
		private byte[] expectedBytes = null;

		/**
		 * Computes the expected bytes once, in the constructor, so the licence entry must already
		 * be in sinfo when a vhost gets its notifiers.
		 */
		TokenNotifier()
		{
			expectedBytes = new byte[ModuleConnect.xorSeed.length];
			System.arraycopy(ModuleConnect.xorSeed, 0, expectedBytes, 0, ModuleConnect.xorSeed.length);
			byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= entry[(i + 11) % entry.length];
		}

		final byte[] token()
		{
			// Hands out a fresh copy, so the counter can change it without touching expectedBytes.
			byte[] ip = new byte[expectedBytes.length];
			System.arraycopy(expectedBytes, 0, ip, 0, expectedBytes.length);
			return ip;
		}

		final void checkIntegrity(byte[] ip)
		{
			// Decodes each returned byte from entry offset 8 and compares it with the expected
			// byte; the first mismatch logs and ends the JVM.
			byte[] entry = ((BigInteger)MediaStreamBase.sinfo.get(LICENSE_ENTRY)).toByteArray();
			for (int i = 0; i < ModuleConnect.xorSeed.length; i++)
			{
				ip[i] ^= entry[(i + 8) % entry.length];
				if (ip[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error("License token mismatch: " + ip[i] + " " + expectedBytes[i]);
					System.exit(0);
				}
			}
		}
	}

	// rolls a vhost's connection counts up into the server's
	class ConnectionNotifier extends TokenNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long ticks)
		{
			// Each event follows one pattern: take a token, let the server-wide counter transform
			// it, update the counter for the connection type, then check the token.
			byte[] ip = token();
			connectionCounter.incrementAccept(holder, date, ticks, ip);
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, ticks);
			checkIntegrity(ip);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long ticks)
		{
			byte[] ip = token();
			connectionCounter.incrementReject(holder, reason, date, ticks, ip);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, ticks);
			checkIntegrity(ip);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date date, long ticks)
		{
			byte[] ip = token();
			connectionCounter.decrement(holder, accepted, date, ticks, ip);
			connectionCounters[holder.getConnectionType()].decrement(holder, accepted, date, ticks);
			checkIntegrity(ip);
		}
	}

	// rolls a vhost's licence counts up into the server's
	class LicenseNotifier extends TokenNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long ticks)
		{
			byte[] ip = token();
			// The server-side counter is chosen by the vhost counter's licence type, so vhost type
			// i rolls up into server counter i.
			licenseCounters[counter.getLicenseType()].incrementAccept(holder, date, ticks, ip);
			checkIntegrity(ip);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long ticks)
		{
			byte[] ip = token();
			licenseCounters[counter.getLicenseType()].incrementReject(holder, reason, date, ticks, ip);
			checkIntegrity(ip);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date date, long ticks)
		{
			byte[] ip = token();
			licenseCounters[counter.getLicenseType()].decrement(holder, accepted, date, ticks, ip);
			checkIntegrity(ip);
		}
	}

	// called by VHostSingleton when it creates a vhost
	public void onNewVHost(VHost vhost)
	{
		// Each vhost gets one ConnectionNotifier and one LicenseNotifier for each of the 20
		// licence types; each notifier computes its expected bytes when built.
		vhost.setServer(this);

		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < licenseCounters.length; i++)
			vhost.getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
	}

	public void startVHost(String vhostName)
	{
		try
		{
			VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
			// Returns silently for an unknown name or a vhost that is already running.
			if (vhostItem == null || isVHostRunning(vhostName))
				return;

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
			// The connection limit is set before init, and getInstance with true creates the vhost
			// if needed.
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
			VHostSingleton.init(vhostName, vhostItem.getConfigDir());

			// Iterates over a copy of the port list; a port that fails to bind is logged and the
			// other ports are still bound.
			for (HostPort hostPort : new ArrayList<HostPort>(vhost.getHostPortsList()))
			{
				try
				{
					bindHostPort(vhost, hostPort);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Could not bind " + vhostName + " " + hostPort + ": " + e.toString());
				}
			}

			if (vhost.isStartStarupStreams())
				vhost.startStartupStreams();
			vhost.startWinMedia();
		}
		catch (Exception e)
		{
			// Errors are logged here and not thrown, so startServer moves on to the next vhost.
			WMSLoggerFactory.getLogger(Server.class).error("Could not start vhost " + vhostName + ": " + e.toString());
		}
	}

	// listens on a vhost HostPort: the RTMP codec (every protocol of the port) and ServerHandler, on the vhost's
	// transport pool (ServerHandlerThreaded keeps its queue under the same hidden session attribute name as
	// ServerHandler's session info in this tree, so the handler is not wrapped)
	public void bindHostPort(VHost vhost, HostPort hostPort) throws IOException, GeneralSecurityException
	{
		SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// MANUAL means MINA adds no executor filter; the acceptor runs on the vhost's transport
		// pool passed above.
		config.setThreadModel(ThreadModel.MANUAL);
		hostPort.configureSocketAcceptor(config);
		HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
		// The SSL filter goes before the codec in the chain, so the codec sees decrypted bytes.
		if (sslConfig != null)
		{
			SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm()));
			if (sslConfig.getCipherSuites() != null)
				sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
			if (sslConfig.getProtocols() != null)
				sslFilter.setEnabledProtocols(sslConfig.getProtocols());
			config.getFilterChain().addLast(SSLFilter.class.getName(), sslFilter);
		}
		config.getFilterChain().addLast(RtmpServerProtocolCodecFactory.class.getName(), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

		ServerHandler handler = new ServerHandler(vhost.getName(), sslConfig != null, hostPort, this);

		// A bind failure throws before the acceptor is recorded, so unbindHostPort never sees an
		// acceptor that never bound.
		acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
		synchronized(acceptors)
		{
			acceptors.put(hostPort, acceptor);
		}
		vhost.addAcceptor(hostPort, acceptor, handler);

		for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
		{
			// Null entries in the provider list are skipped.
			if (httpProvider != null)
				httpProvider.onBind(vhost, hostPort);
		}
	}

	// the reverse of bindHostPort (the vhost's acceptor entry keeps the acceptor and the handler under one hidden
	// name in this tree, so the server closes the acceptors that it bound)
	private final void unbindHostPort(VHost vhost, HostPort hostPort)
	{
		SocketAcceptor acceptor = null;
		synchronized(acceptors)
		{
			// Removes the acceptor under the lock but unbinds it outside, so other acceptor-map
			// users aren't blocked while sockets close.
			acceptor = acceptors.remove(hostPort);
		}
		if (acceptor != null)
			acceptor.unbindAll();

		for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
		{
			if (httpProvider != null)
				httpProvider.onUnbind(vhost, hostPort);
		}
		// The port is marked suspended and dropped from the vhost only after the HTTP providers
		// have been told.
		hostPort.setSuspended(true);
		vhost.removeAcceptor(hostPort);
	}

	public void stopVHost(String vhostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		// The vhost is flagged as shutting down before its ports are unbound.
		vhost.setShuttingDown(true);
		for (Object hostPort : vhost.getAcceptors().keySet())
			unbindHostPort(vhost, (HostPort)hostPort);
		vhost.stopStartupStreams();
		vhost.stopWinMedia();
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running when VHostSingleton holds an instance for its name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	// the command interface: its commands, and its port when the server config names one
	public void startCommandInterface() throws IOException
	{
		// The commands are loaded in every case; the socket opens only when a command interface
		// HostPort is set.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);

		if (commandInterfaceHostPort == null)
			return;

		commandInterfaceAcceptor = new SocketAcceptor(commandInterfaceHostPort.getProcessorCount(), getTransportThreadPool().getExecutor());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		commandInterfaceHostPort.configureSocketAcceptor(config);
		// A separate codec, so command interface traffic never goes through the RTMP decoder.
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		config.getFilterChain().addLast(CommandInterface.class.getName(), new ProtocolCodecFilter(codecFactory));
		commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
	}

	public void stopServer()
	{
		synchronized(this)
		{
			// Checked and set under the lock, so a second call, from the shutdown hook or
			// elsewhere, returns at once.
			if (stopped)
				return;
			stopped = true;
		}

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		// Order: listeners told of the start, vhosts stopped, command interface, admin agent,
		// watchdog, then both pools, and finally the completion callbacks.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (watchdog != null)
			watchdog.halt();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	// called by ServerWatchdog: the licence re-check, the counters summed over the vhosts, the usage trackers
	public void doWatchdog()
	{
		// The licence re-check runs before the figures are gathered.
		subCL.pg();

		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		// 11 entries, matching the width of the protocol usage tracker.
		boolean[] protocolUsage = new boolean[11];

		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost)VHostSingleton.getInstance((String)vhostName);
			// A vhost that stopped after the name list was read is skipped.
			if (vhost == null)
				continue;
			total.add(vhost.updateIOPerformance());
			for (int i = 0; i < totals.length; i++)
				totals[i].add(vhost.updateIOPerformance(i));
			// Every vhost is handed the same array.
			vhost.getProtocolUsage(protocolUsage);
		}

		// The new totals replace the server counters in one step, after all vhosts are summed.
		ioPerformanceCounter.doSet(total);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].doSet(totals[i]);

		protocolUsageTracker.track(protocolUsage);
		// Tracker i samples licence counter i once per watchdog pass.
		for (int i = 0; i < licenseTrackers.length; i++)
			licenseTrackers[i].track(licenseCounters[i]);
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			// Reads the whole file as UTF-8; any failure is logged and gives null.
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not read " + path + ": " + e.toString());
			return null;
		}
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			// Overwrites the file as UTF-8; any failure is logged and gives false.
			Files.write(new File(path).toPath(), xml.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not write " + path + ": " + e.toString());
			return false;
		}
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			// Returns a copy, so a listener can register another listener during a notification
			// without breaking the loop.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void updateLoggingDuration()
	{
		// Stores the timer's value divided by 1000.0 as a Double global log value.
		WMSLoggerFactory.putGlobalLogValue(LOG_DURATION, new Double((double)elapsedTimer.getTime() / 1000.0));
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true when the context was loaded before; marks it loaded
	public boolean isDynamicLogContextLoaded(String logContext)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false when the context is already present, so the first call for a
			// context returns false and every later call returns true.
			return !dynamicLogContexts.add(logContext);
		}
	}

	public synchronized ThreadPool getHandlerThreadPool()
	{
		// Created on first use with the size set at that moment; later calls return the same pool.
		if (handlerThreadPool == null)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler-");
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		return handlerThreadPool;
	}

	public synchronized ThreadPool getTransportThreadPool()
	{
		if (transportThreadPool == null)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport-");
			transportThreadPool.init(coreTransportPoolSize);
		}
		return transportThreadPool;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	// the sharing manager exists only when the server config turns port sharing on
	public synchronized UDPPortSharingManager getUDPPortSharingManager()
	{
		// Returns null while datagram port sharing is off; once it is on, the manager is created
		// once and reused.
		if (udpPortSharingManager == null && udpPortManager.isDatagramPortSharing())
			udpPortSharingManager = new UDPPortSharingManager(udpPortManager);
		return udpPortSharingManager;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// The licence type must be 0..19.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}
}
