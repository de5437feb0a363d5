/*
 * Manages every versioned DVR stream store that belongs to one live stream, and also serves as the
 * source of repeater messages for edge servers. init merges DVR properties from the application
 * instance, the packetizer definition and the store definition. It then resolves the storage
 * directory, window, archive strategy, implementation class names and encryption, and decides
 * whether storage is usable. Stores are kept in a TreeMap keyed by the version parsed from each
 * store's stream name. startRecording, stopRecording, pauseRecording and resumeRecording act on
 * the single recording store and notify the recording listeners afterwards. The repeater-side
 * methods append a DvrRepeaterHolder that carries a consecutive sequence number to a list guarded
 * by lock, and getRepeaterItemsDvr returns entries from that list starting at a requested
 * sequence.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract base that concrete managers extend by implementing constructStreamStore; everything
 * else here (versioning, recording state, listeners, repeater queue, encryption) is shared
 * behaviour built on the live packetizer base class.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private final static Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	
	/**
	 * Per-instance debug switches; initProperties overwrites both from properties, so their
	 * initial values only matter until init runs.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	/**
	 * Static, so these two switches are shared by every manager in the process; they gate the
	 * logging inside the notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * recordingStore is only ever assigned through setRecordingStreamStore, which ignores the call
	 * on non-recorders; streamingStore is the default store used for playback and for building the
	 * initial repeater snapshot, and it survives stopRecording.
	 */
	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version number parsed from each store's stream name; being sorted, lastKey() is
	 * always the highest version, which getHighestVersion and nextStreamName depend on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Each listener list is guarded by its own monitor, and notifications iterate over a copy so
	 * listeners can add or remove themselves while being called.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Placeholders only; init replaces both from the application context and properties.
	 */
	protected String dvrStorageDirectory = Base64.insert("", 60 + 78);
	protected String archiveStrategy = Base64.insert("", 63 + 50);
	protected int dvrWindowSeconds = 0;        // overridden by application instance or stream store configuration
	/**
	 * Lower bound of 3 is enforced again in initProperties, so a configured value below 3 never
	 * survives.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	
	// DVR implementation class names, replaced by the configured properties
	protected String chunkReaderClass = FileChunk.getChars(17 * 25, "");
	protected String chunkWriterClass = FileChunk.getChars(1020 / 171, "");
	protected String dvrFileSystemClass = Base64.insert("", -43 - 23);
	protected String manifestPersisterClass = Base64.insert("", 13 * 17);
	protected String manifestWriterClass = FileChunk.getChars(-10 - -22, "");
	protected String manifestReaderClass = FileChunk.getChars(41 * 25, "");
	protected String chunkMemoryCacheClass = FileChunk.getChars(68 + 28, "");
	protected String dvrRecordingsLoaderClass = Base64.insert("", 5 + 121);
	
	/**
	 * Decides whether an existing store is reused by startRecording and which other versions are
	 * deleted afterwards; it can be replaced or set to null through setStreamVersionHandler.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;
	
	/**
	 * Guards repeaterHolders and repeaterSequence together, and also serialises recording-store
	 * reset against repeater updates.
	 */
	protected Object lock = new Object();
	/**
	 * Next sequence number to hand out; each appended holder takes the current value and then
	 * increments it, so holders in the list carry consecutive numbers.
	 */
	private long repeaterSequence = 0;
	/**
	 * Appended in sequence order under lock, so the holder at index i has sequence firstSeq + i;
	 * getRepeaterItemsDvr indexes the list with exactly that arithmetic.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * Set in init from whether the application instance lists any DVR recorders; gates every
	 * recording operation and setRecordingStreamStore.
	 */
	protected boolean isRecorder;
	
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	/**
	 * Computed once by initStorage; loadArchivedStore refuses to load anything while this is
	 * false.
	 */
	protected boolean hasStorage;
	
	/**
	 * Guards cupertinoEncInfo, which init and key rotation replace while storeChunks reads it.
	 */
	protected Object encLock = new Object();
	
	/**
	 * Incremented before each stored chunk and passed to key rotation, so the first chunk stored
	 * uses index 1.
	 */
	protected int nextChunkId = 0;
	
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	/**
	 * cupertinoEncInfo holds the active key info; the base URL and the API-based flag come from
	 * properties and choose how initCupertinoEncryption obtains that info.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate; initProperties replaces it when a delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Both timeouts are in milliseconds and are what checkTimeout compares elapsed time against.
	 */
	public DvrStreamManagerBase()
	{
		super();
		
		streamTimeout = 1000 * 60 * 5; // default to 5 minutes
		streamStartupTimeout = 1000 * 60 * 1; // default to 1 minute
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(46 - 23, ""), FileChunk.getChars(59 * 57, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		
		// append global properties
		properties.putAll(appInstance.getDvrProperties());
		
		// The application instance's DVR properties are merged before super.init, so they are
		// already in properties while the base class initialises; initProperties merges them again
		// later so they win over packetizer and store settings.
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost vHost = appInstance.getVHost();
        DvrApplicationContext dvrCtx = appInstance.getDvrApplicationContext();
		
		// obtain storage directory
		Map<String, String> pathVariables = buildPathVariables();
		// Default comes from the DVR application context; a property can override it, and the
		// result then has the path variables expanded.
		String defaultDvrStorageDirectory = dvrCtx.getStorageDir();
        dvrStorageDirectory = properties.getPropertyStr(FileChunk.getChars(37 + 1, ""), defaultDvrStorageDirectory);
        // Placeholders in the directory string are replaced from the four vhost and application
        // variables built by buildPathVariables.
        dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(dvrStorageDirectory, pathVariables);
        
        if (debugMethods)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 35 * 59), Base64.insert("", 21 * 59), getContextStr(), dvrStorageDirectory));
		
		// obtain store item, if any, definition
		storeItemName = dvrCtx.getStoreName();
        DvrStoreList dvrStores = vHost.getDvrStoreList();
        // With no store name there is no store definition, which leaves dvrStoreItem null and
        // makes initStorage report no storage.
        if (storeItemName != null)
        {
            dvrStoreItem = dvrStores.getDvrStoreDef(storeItemName);
            if (dvrStoreItem == null)
            {
                // A missing definition is only logged; initialisation continues with dvrStoreItem
                // null.
                WMSLogger logger = WMSLoggerFactory.getLogger(null);
                logger.warn(FileChunk.getChars(23 * 41, "") + storeItemName);
            }
        }
        
        // obtain recorder item
        isRecorder = StringUtils.isEmpty(appInstance.getDvrRecorderList()) == false;
        
        // obtain archive strategy
        archiveStrategy = dvrCtx.getArchiveStrategy();
        // Context value first, then a property with the same meaning overrides it; the window
        // duration on the next lines follows the same pattern.
        archiveStrategy = properties.getPropertyStr(FileChunk.getChars(62 + 77, ""), archiveStrategy);

        // obtain dvr window duration
		dvrWindowSeconds = dvrCtx.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.insert("", 1105 / 194), dvrWindowSeconds);
		
		// obtain packetizer item
       this.packItem = vHost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// Order matters: initProperties sets the encryption flags and the file system class that
		// initEncryption and initStorage read, so running either first would use the field
		// defaults.
		initProperties();
		initEncryption();
		initStorage();
	}
	
	/**
	 * Decides hasStorage by probing the file system at the storage directory, with the application
	 * instance context string as the store path; nothing is probed when there is no store
	 * definition.
	 */
	protected void initStorage()
	{
		hasStorage = false;
        
        if (dvrStoreItem != null)
        {
            String storeName = appInstance.getContextStr();
            IDvrFileSystem checkFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, storeName);
            
            // Recorders may create missing storage; non-recorders only accept storage that already
            // exists, because they never write to it.
            if (isRecorder)
            {
                // if recorder, and storage exists, then we have storage
                if (checkFileSystem.doesFileSystemExist())
                    hasStorage = true;
                else
                {
                    // if recorder, and storage does not exist, then we attempt to create storage
                    hasStorage = checkFileSystem.createFileSystem();
                    
                    // createFileSystem returning false leaves hasStorage false, which later makes
                    // loadArchivedStore return null.
                    if (hasStorage == false)
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-92 + 96, ""), Base64.insert("", 51 * 11), getContextStr(), checkFileSystem.getBasePath()));
                }
            }
            else
            {
                // if NOT recorder, and storage exists, then we have storage
                hasStorage = checkFileSystem.doesFileSystemExist();
                
                if (hasStorage == false)
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 37 - -46), FileChunk.getChars(31 - 18, ""), getContextStr(), checkFileSystem.getBasePath(), dvrStoreItem.getName()));
            }
        }
        
        // Logged in every case, including when no store definition exists, so the final storage
        // decision is always visible.
        WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 26 - -15), Base64.insert("", 115 - 39), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Merge order is packetizer definition, then store definition, then application-instance DVR
	 * properties, so a key set in several places takes the application instance value.
	 */
	protected void initProperties()
    {
        final WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        
        if (packItem != null)
        {
            properties.putAll(packItem.getProperties());
        }
        
        if (dvrStoreItem != null)
        {
            properties.putAll(dvrStoreItem.getProperties());
        }
        
        // override packet item properties with application context properties
        properties.putAll(appInstance.getDvrProperties());
        logger.info(FileChunk.getChars(-44 - 60, "") + properties);
        
        // Example: a configured value of 2 is logged as a warning and replaced by 3; a value of 5
        // is kept unchanged.
        dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.insert("", -22 - 23), 3);
        if (dvrMinimumAvailableChunks < 3)
        {
            logger.warn(String.format(Base64.insert("", 35 - 31), Base64.insert("", 24 - 44), dvrMinimumAvailableChunks, 3));
            dvrMinimumAvailableChunks = 3;
        }
        
        // extract encryption initialization instruction
        String encryptionInfoClass = properties.getPropertyStr(Base64.insert("", 511 / 155), "");
		if (!StringUtils.isEmpty(encryptionInfoClass))
		{
			// attempt to instantiate delegate using provided class name
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionInfoClass);
		}
        
        // extract encryption repeater secret
        dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.getChars(97 + 34, ""), dvrEncryptionRepeaterSharedSecret);
        
        // extract encryption info
        cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.getChars(-50 - -64, ""), cupertinoEncryptionBaseURL);
        // Each lookup defaults to the field's current value, so an unset key keeps the default
        // assigned at declaration.
        cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(-56 - -45, ""), cupertinoEncryptionAPIBased);
        
        // extract chunk reader
        chunkReaderClass = properties.getPropertyStr(Base64.insert("", 88 + 102), chunkReaderClass);
		
        // extract chunk writer
        chunkWriterClass = properties.getPropertyStr(Base64.insert("", 47 * 5), chunkWriterClass);
		
        // extract file system
        dvrFileSystemClass = properties.getPropertyStr(Base64.insert("", 403 / 79), dvrFileSystemClass);
        
        // extract manifest persister
        manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(48 - -34, ""), manifestPersisterClass);
        
        // extract manifest writer
        manifestWriterClass = properties.getPropertyStr(Base64.insert("", 546 / 80), manifestWriterClass);
        
        // extract manifest reader
        manifestReaderClass = properties.getPropertyStr(FileChunk.getChars(87 + 75, ""), manifestReaderClass);
        
        // extract chunk memory cache
        chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.getChars(11 * 5, ""), chunkMemoryCacheClass);
        
        // extract recordings loader
        dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.insert("", 145 / 34), dvrRecordingsLoaderClass);
		
		// extract debug flag
		debugMethods = properties.getPropertyBoolean(FileChunk.getChars(998 / 252, ""), false);
		// Unlike debugMethods, which resets to false when its key is absent, debugRepeater keeps
		// its current value.
		debugRepeater = properties.getPropertyBoolean(FileChunk.getChars(116 + 16, ""), debugRepeater);
    }
	
	/**
	 * Builds the four variables (vhost name, vhost home path, application name, application
	 * instance name) that init uses to expand the storage directory.
	 */
	private final Map<String,String> buildPathVariables()
	{
		IVHost vhost = appInstance.getVHost();
		
		Map<String,String> variables = new HashMap<String,String>();
		variables.put(FileChunk.getChars(-55 - 5, ""), vhost.getName());
		variables.put(Base64.insert("", 49 * 35), vhost.getHomePath());
		variables.put(Base64.insert("", 21 - -33), appInstance.getApplication().getName());
		variables.put(Base64.insert("", 1159 / 168), appInstance.getName());
		return variables;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return this.packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * On a non-recorder every call, including one with null, is ignored with a warning, so
	 * recordingStore stays null there.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		final WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (isRecorder)
			this.recordingStore = store;
		else
			logger.warn(String.format(FileChunk.getChars(47 * 37, ""), FileChunk.getChars(15 * 39, ""), getContextStr()));
	}
	
	/**
	 * No recorder check: any manager may set or clear its default streaming store, and null is
	 * accepted.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore store)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -22 - 5), Base64.insert("", 1078 / 193), getContextStr(), store));
		
		this.streamingStore = store;
	}
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 51 * 15), FileChunk.getChars(63 * 57, ""), getContextStr(), streamingStore));
		
		return this.streamingStore;
	}
	
	/**
	 * A store whose name parses to version 2 is filed under key 2; a negative parse result or a
	 * key that is already present is logged and the store is not added, so the first store for a
	 * version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
			return;
		
		String storeStreamName = store.getStreamName();
		int storeStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		if (storeStreamVersion < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(31 - -30, ""), FileChunk.getChars(20 + 75, ""), getContextStr(), storeStreamVersion, storeStreamName));
			return;
		}
		
		if (this.streams.containsKey(storeStreamVersion))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(80 + 117, ""), Base64.insert("", 41 * 47), getContextStr(), storeStreamName));
			return;
		}
		
		// add to streams collection by version
		synchronized (this.streams)
		{
			this.streams.put(storeStreamVersion, store);
		}
	}

	/**
	 * Removes by the version parsed from the store's name, then clears the recording and default
	 * streaming references whose stream name matches, so neither keeps pointing at a removed
	 * store.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 45 * 59), FileChunk.getChars(9 * 53, ""), getContextStr(), store));
		
		if (store == null)
			return;
		
		String storeStreamName = store.getStreamName();
		
		int storeStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeStreamName);
		
		synchronized (this)
		{
			// remove from streams collection by version
			if (this.streams.containsKey(storeStreamVersion))
				this.streams.remove(storeStreamVersion);
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 15 * 33), Base64.insert("", 61 * 55), getContextStr(), storeStreamName));
			
			// clear record reference
			if ((getRecordingStreamStore() != null) && (storeStreamName.equals(getRecordingStreamStore().getStreamName())))
				setRecordingStreamStore(null);
			
			// clear streaming store reference
			if ((getDefaultStreamingStore() != null) && (storeStreamName.equals(getDefaultStreamingStore().getStreamName())))
				setDefaultStreamingStore(null);
		}
	}
	
	/**
	 * Returns a copy so callers such as shutdown and startRecording can iterate or remove without
	 * holding the monitor.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}
	
	/**
	 * Returns the store with the largest version key, or null when no store is registered.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if ((this.streams != null) && (this.streams.isEmpty() == false))
			return this.streams.get(this.streams.lastKey());
		
		return null;
	}
	
	/**
	 * Returns -1 when empty, so nextStreamName produces version 0 for the first store.
	 */
	public synchronized int getHighestVersion()
	{
		int version = -1;
		if ((this.streams != null) && (this.streams.isEmpty() == false))
			version = this.streams.lastKey();
		
		return version;
	}
	
	/**
	 * Lookup uses only the parsed version, not the whole name; it also touches the manager, which
	 * counts as activity for the timeout logic.
	 */
	public IDvrStreamStore getStreamStore(String recordingStreamName)
	{
		if (recordingStreamName == null)
		{
			return null;
		}

		synchronized (this)
		{
			touch();
			
			// if there aren't any streams return
			if (this.streams == null)
			{
				return null;
			}

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(recordingStreamName);
			return this.streams.get(version);
		}
	}
	
	/**
	 * Reuses the current recording store or one chosen by the version handler, otherwise creates
	 * the next version; after starting it, that store becomes both recording and default streaming
	 * store, and older versions are offered for deletion.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 16 + 70), Base64.insert("", 54 + 13), getContextStr(), this));
		
		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(33 - -3, ""), Base64.insert("", 47 - -61), getContextStr()));
			return null;
		}
		
		IDvrStreamStore localStore = null;

		// This check runs before the monitor is taken, so a store that is already recording is
		// reported and null returned.
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(617 / 176, ""), Base64.insert("", -35 - -39), getContextStr()));
			return null;
		}
		
		synchronized (this)
		{
			localStore = getRecordingStreamStore();
			
			// A recording store that exists but is not recording, for example after stopRecording
			// failed, is restarted rather than replaced.
			if (localStore == null)
			{
				// determine if there is an existing stream store with the base stream name we can use
				// otherwise create a new store and start recording
				// only allow having ONE record stream active
				localStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
				
			if (localStore == null)
			{
				// create the next version of record id
				String nextStreamName = nextStreamName();

				// create the versioned stream store
				localStore = createStreamStore(nextStreamName);

				if (localStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 47 * 47), FileChunk.getChars(1133 / 197, ""), getContextStr(), nextStreamName));
					return null;
				}
			}

			// On failure the references are left unchanged; a store created just above stays
			// registered in streams.
			if (localStore.startRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(3 * 21, ""), Base64.insert("", 45 - 21), getContextStr(), localStore.getStreamName()));
				return null;
			}
			
			// update references
			setRecordingStreamStore(localStore);
			setDefaultStreamingStore(localStore);
			
			// copy any already active encryption to recording stream store
			localStore.setHasEncryption(hasEncryption());
			
			// let the version handler decide which other stream versions to delete
			if (streamVersionHandler != null)
			{
				// remove other range(s)
				List<IDvrStreamStore> removeAllStores = getStreamStores();
				// The store just started is taken out of the list so the version handler is never
				// asked to delete it.
				removeAllStores.remove(localStore);

				removeStoresOnRecord(removeAllStores);
			}
		}
		
		// notify listeners that recording started
		notifyRecordingStarted(localStore);
		
		return localStore;
	}

	/**
	 * Each candidate is passed to the version handler; every store it approves is unloaded and its
	 * files deleted through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> removeAllStores)
	{
		if (streamVersionHandler == null)
			return;
		
		// remove other range(s)
		for (IDvrStreamStore removeStore : removeAllStores)
		{
			String removeName = removeStore.getStreamName();
			
			boolean shouldRemove = streamVersionHandler.shouldDeleteArchivedStream(this, removeStore);
			if (shouldRemove)
				deleteArchivedStore(removeName);
		}
	}
	
	/**
	 * Used when the stream manager starts recording to create a new versioned
	 * stream name for the live stream, one above the highest known version.
	 * 
	 * Does not call {@link IDvrStreamStore#startRecording()} on the unique stream store,
	 * but returns the new stream name for later use.
	 * 
	 * @return the new versioned stream name
	 */
	private final String nextStreamName()
	{
		// append version to current sourceName
		int lastVersion = this.getHighestVersion();
		
		// Example: with stores at versions 0 and 2 the highest is 2, so the base stream name is
		// formatted with 3; with no stores it is formatted with 0.
		String nextStreamName = String.format(Base64.insert("", 50 + 29), streamName, lastVersion+1);
		return nextStreamName;
	}
	
	/**
	 * Returns null without changes when there is no recording store, it is not recording, or the
	 * store refuses to stop; on success only the recording reference is cleared.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 696 / 113), FileChunk.getChars(91 - 40, ""), getContextStr(), this));
		
		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 6 + 18), FileChunk.getChars(11 * 35, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore localStore = null;
		
		synchronized (this)
		{
			localStore = getRecordingStreamStore();
			if (localStore == null)
				return null;
			
			if (isRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 221 / 62), Base64.insert("", -3 - -16), getContextStr()));
				return null;
			}
			
			if (localStore.stopRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(29 * 25, ""), FileChunk.getChars(-44 - -1, ""), getContextStr(), localStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
			// do not clear streaming store
		}
		
		notifyRecordingStopped(localStore);
		
		return localStore;
	}

	/**
	 * Unlike stopRecording, there is no isRecording check here; the store's own pauseRecording
	 * decides whether pausing is allowed.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 8 - 32), Base64.insert("", 63 * 47), getContextStr(), this));

		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(3 + 41, ""), FileChunk.getChars(57 - 61, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore localStore = null;

		synchronized (this)
		{
			localStore = getRecordingStreamStore();
			if (localStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(569 / 130, ""), Base64.insert("", 126 + 45), getContextStr()));
				return null;
			}
			
			if (localStore.pauseRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(38 - 6, ""), FileChunk.getChars(21 * 23, ""), getContextStr(), localStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(localStore);
		
		return localStore;
	}

	/**
	 * Mirrors pauseRecording: whether resuming is valid is left to the store, and listeners are
	 * told only when it succeeds.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 31 * 51), FileChunk.getChars(-26 - 16, ""), getContextStr(), this));

		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(35 + 111, ""), Base64.insert("", 41 * 41), getContextStr()));
			return null;
		}

		IDvrStreamStore localStore = null;

		synchronized (this)
		{
			localStore = getRecordingStreamStore();
			if (localStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 1118 / 183), Base64.insert("", 53 * 35), getContextStr()));
				return null;
			}
			
			if (localStore.resumeRecording() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 25 * 3), FileChunk.getChars(104 - 5, ""), getContextStr(), localStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(localStore);
		
		return localStore;
	}

	/**
	 * Creates a store for an archived name and, when its manifest loads from the file system,
	 * imports the manifest and applies the saved chunk duration; returns null without storage or
	 * when construction fails.
	 */
	public IDvrStreamStore loadArchivedStore(String archivedStreamName, DvrManifestHolder mainManifestInfo)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(55 * 19, ""), FileChunk.getChars(-58 - -43, ""), getContextStr()));
			return null;
		}
		
		// extract store flags
		boolean canRecord = mainManifestInfo.getPropertyBoolean(FileChunk.getChars(191 / 31, ""), false);
		boolean canPlay = mainManifestInfo.getPropertyBoolean(FileChunk.getChars(908 / 221, ""), false);
		boolean hasEncryption = mainManifestInfo.getPropertyBoolean(Base64.insert("", 173 / 38), false);
		
		IDvrStreamStore createStore = null;
		
		synchronized (this)
		{
			createStore = createStreamStore(archivedStreamName);
			
			if (createStore != null)
			{
				IDvrFileSystem fileSystem = createStore.getFileSystem();
				DvrManifestReader mainReader = new DvrManifestReader(fileSystem, appInstance);
				
				boolean loaded = mainReader.loadManifestFromFileSystem();
				if (loaded)
				{
					IDvrManifest manifest = mainReader.getManifest();
					// Replaces the caller's holder with the one read from disk; only the chunk
					// duration below is taken from it.
					mainManifestInfo = mainReader.getMainManifestInfo();
					
					// import groups, etc.
					createStore.getManifest().importManifest(manifest, false);
					
					// extract chunk duration, if set
					int chunkDurationMS = mainManifestInfo.getPropertyInt(Base64.insert("", 28 + 23), 0);
					// A missing or zero chunk duration leaves the chunker's own default in place.
					if (chunkDurationMS > 0)
					{
						createStore.getChunker().setChunkGroupDuration(chunkDurationMS);
					}
				}
				
				// The flags are applied even when the manifest failed to load, so an empty store
				// still gets its saved record, play and encryption state.
				createStore.setCanRecord(canRecord);
				createStore.setCanPlay(canPlay);
				createStore.setHasEncryption(hasEncryption);
			}
		}
		
		if (createStore != null)
			notifyDvrStreamStoreLoaded(createStore);

		return createStore;
	}
	
	/**
	 * Unloads the store if loaded, renames its folder to a delete name, then deletes the files on
	 * the vhost handler thread pool; shutdownStore may be null when the store was never loaded.
	 */
	public void deleteArchivedStore(String oldArchivedStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 49 - 47), Base64.insert("", 57 - 42), getContextStr(), oldArchivedStore));
		
		// if we have the stream store loaded, remove it from this manager
		IDvrStreamStore shutdownStore = getStreamStore(oldArchivedStore);
		if (shutdownStore != null)
			removeStreamStore(shutdownStore);
		
		// delete the persisted file(s)
		try
		{
			String basePathName = appInstance.getContextStr();
			
			// rename the store folder so it is marked for delete
			IDvrFileSystem renameFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), basePathName);
			String updatedDeleteStoreName = determineUniqueDeleteFolderName(renameFileSystem, oldArchivedStore);
			// If rename fails, deletion proceeds on the original folder name instead.
			if (renameFileSystem.rename(oldArchivedStore, updatedDeleteStoreName))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(115 + 44, ""), FileChunk.getChars(-28 + 63, ""), getContextStr(), oldArchivedStore, updatedDeleteStoreName));
			}
			else
			{
				// possibly the file system does not support rename ~ or some other problem occurred
				// we'll just purge the unique store name as is and hope for the best
				 updatedDeleteStoreName = oldArchivedStore;
			}
			
			// universal file delete... dump the stream file via the file system
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), basePathName + IDvrFileSystem.separator + updatedDeleteStoreName);
			// purge the persisted file(s) for the oldArchivedStore
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, shutdownStore, deleteFileSystem));
		}
		catch (Exception e)
		{
			// Any failure is logged and swallowed; the store has already been removed from this
			// manager by then.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -2 - -32), FileChunk.getChars(49 * 33, ""), getContextStr()));
		}
	}
	
	/**
	 * Tries the store name plus a fixed suffix first; if that exists, appends a counter from 0
	 * upward with another suffix until a name is free. Example: if the first candidate and the
	 * candidate with 0 both exist, the one with 1 is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem renameFileSystem, String oldArchivedStore)
	{
		String updatedDeleteStoreName = oldArchivedStore + Base64.insert("", 25 * 63);
		
		// check if stream store folder already marked for delete ~ if not we are done
		if (renameFileSystem.exists(updatedDeleteStoreName) == false)
			return updatedDeleteStoreName;
		
		// otherwise check stream name # (0+) until we find one that does NOT exist
		for (int i = 0; ; i++)
		{
			updatedDeleteStoreName = oldArchivedStore + "" + i + FileChunk.getChars(-54 - 47, "");
			if (renameFileSystem.exists(updatedDeleteStoreName) == false)
			{
				break;
			}
		}
		
		return updatedDeleteStoreName;
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-40 - 11, ""), FileChunk.getChars(-9 - 57, ""), getContextStr(), stream));
		
		super.resetStream(stream);
	}
	
	/**
	 * The stream argument is not used; the reset always targets the current recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(39 * 21, "") + getContextStr() + "");
		resetStream();
	}
	
	/**
	 * Resets the recording store under lock without destroying it, then notifies listeners even
	 * when there is no recording store, in which case they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(45 * 63, ""), Base64.insert("", 76 - 2), getContextStr()));
	
		// reset recording store ~ will not destroy; but notify subscribers
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			synchronized (lock)
			{
				recordingStore.reset();
			}
		}
		
		// notify listeners
		notifyRecordingReset(recordingStore);
	}
	
	/**
	 * Reflects configuration only (whether this manager is a recorder), not whether a recording is
	 * running.
	 */
	public boolean canRecord()
	{
		return this.isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording() {

		if (canRecord() == false)
		{
			return false;
		}

		IDvrStreamStore localStore = getRecordingStreamStore();
		if (localStore == null)
		{
			return false;
		}
		return localStore.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (canRecord() == false)
		{
			return false;
		}

		IDvrStreamStore localStore = getRecordingStreamStore();
		if (localStore == null)
		{
			return false;
		}
		return localStore.isRecordingPaused();
	}
	
	/**
	 * Constructs and registers a store, then sends create, calls init, and sends init, in that
	 * order, outside the monitor; construction exceptions are logged and yield null.
	 */
	protected IDvrStreamStore createStreamStore(String versionedStreamName)
	{
		IDvrStreamStore store = null;

		synchronized (this)
		{
			try
			{
				store = constructStreamStore(versionedStreamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(5 - 27, ""), FileChunk.getChars(864 / 143, ""), getContextStr(), streamName, e.toString()));
			}
			
			if (store != null)
			{
				// addStreamStore can still decline the store (negative version or version already
				// present); the store is returned and initialised regardless.
				addStreamStore(store);
			}
		}

		if (store != null)
		{
			notifyDvrStreamStoreCreate(store);
			
			store.init();

			notifyDvrStreamStoreInit(store);

			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(29 * 39, ""), Base64.insert("", 35 * 33), getContextStr(), store));
		}
		
		return store;
	}
	
	/**
	 * Subclasses build the concrete store for a versioned name; exceptions thrown here are caught
	 * by createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String versionedStreamName);
	
	/**
	 * Shuts down the base packetizer first, then the recording store, then every other registered
	 * store; each is removed from streams as it goes, which is fine because the loop iterates a
	 * copy.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -34 - -54), Base64.insert("", 16 - -52), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store != null)
		{
			shutdownStore(store);
		}
		
		List<IDvrStreamStore> streamStores = getStreamStores();
		if (streamStores.isEmpty() == false)
		{
			for (IDvrStreamStore shutdownStore : streamStores)
			{
				if (shutdownStore == store)
				{
					// skip it ~ we already shut it down
					continue;
				}
				
				shutdownStore(shutdownStore);
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. timedOut 1 means no update arrived within
	 * the startup timeout, and 2 means the last update is older than streamTimeout. Example:
	 * lastStreamUpdate 1000 and time 302001 give 301001 > 300000, so 2.
	 */
	@Override
	protected void checkTimeout(long time)
	{
		int timedOut = 0;
		
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// The first check with no updates only records the start time; the startup timeout
				// is measured from that call.
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = time;
				}
				else if (time - lastStreamStartTime > streamStartupTimeout)
				{
					timedOut = 1;
				}
			}
			else if (time - lastStreamUpdate > streamTimeout)
			{
				timedOut = 2;
			}
		}

		if (timedOut != 0)
		{
			// A manager holding a recording store also removes its DVR recorder entry before the
			// packetizer itself is removed.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(32 - 43, ""), Base64.insert("", 1026 / 175), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1343 / 213, ""), Base64.insert("", 342 / 92), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * The store is shut down before it is unregistered, and listeners hear about the destroy only
	 * after both steps.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		
		removeStreamStore(store);
		
		notifyDvrStreamStoreDestroy(store);
	}
	
	/**
	 * Writes video, audio and data/metadata packet holders through the recording
	 * stream store, starting recording if needed. The current encryption info is
	 * attached to the video and audio holders.
	 * 
	 * @return the value returned by the recording stream store, or -1 if nothing was stored
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Storing counts as activity, which keeps the manager from timing out while chunks keep
		// arriving.
		touch();
		
		// A paused recording drops the chunks without trying to start a new recording.
		if (isRecordingPaused())
		{
			return -1;
		}
		
		// if not already in recording mode, try starting recording
		boolean isRecording = isRecording();
		if (!isRecording)
		{
			// The first chunk after startup or a stop starts recording automatically on recorders.
			startRecording();
		}
		
		// Checked again because startRecording returns null on non-recorders or when no store can
		// start; the chunks are then dropped with -1.
		isRecording = isRecording();
		if (!isRecording)
		{
			// can't store if not recording
			return -1;
		}
		
		long recordId = -1;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 7 - 34), FileChunk.getChars(31 * 41, ""), Base64.insert("", 59 - -22), getContextStr()));
			return recordId;
		}
		
		// Incremented before rotation, so the rotation hook sees the index of the chunk about to
		// be stored.
		++nextChunkId;
		
		// rotate keys as needed.. 
		rotateEncryptionKeys(nextChunkId);
		
		// add current encryption keys to be stored with packet(s)
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		// The same list instance is given to both holders; the data holder gets no encryption
		// info.
		if (audioHolder != null)
			audioHolder.addEncryptions(encryptions);
		
		if (videoHolder != null)
			videoHolder.addEncryptions(encryptions);
		
		// Use the stream store to write the data
		recordId = store.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
		
		return recordId;
	}
	
	/**
	 * Same flow as storeChunks for a metadata packet: refused while paused or when the packet is
	 * null, and may start recording first.
	 */
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket metaDataPacket)
	{
		touch();
		
		if (isRecordingPaused())
		{
			return false;
		}
		
		// The null check comes before startRecording, so a null packet never starts a recording.
		if (metaDataPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 7 * 31), FileChunk.getChars(69 + 49, ""), Base64.insert("", 393 / 62), getContextStr()));
			return false;
		}
		
		// if not already in recording mode, try starting recording
		boolean isRecording = isRecording();
		if (!isRecording)
		{
			startRecording();
		}
		
		isRecording = isRecording();
		if (!isRecording)
		{
			// can't store if not recording
			return false;
		}

		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(731 / 155, ""), FileChunk.getChars(31 * 53, ""), Base64.insert("", 14 - -36), getContextStr()));
			return false;
		}

		return store.storeOnMetadata(packetTimecode, utcTimecode, metaDataPacket);
	}
	
	//
	// ======== LISTENER MANAGEMENT ====================================
	//
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(listener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}
	
	/**
	 * Copies under the list's monitor so listeners run without that lock held and can change the
	 * list without breaking the iteration.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> notifyListeners = null;
		
		synchronized (this.dvrRecordingListeners)
		{
			notifyListeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		
		return notifyListeners;
	}
	
	/**
	 * Called by startRecording after its monitor is released, so a listener may call back into the
	 * manager.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore localStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(690 / 205, "") + localStore);
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(localStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore localStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(99 - 9, "") + localStore);
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(localStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore localStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(55 * 55, "") + localStore);
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(localStore);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore localStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 20 - -6) + localStore);
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(localStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore localStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 9 * 59) + localStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(localStore);
		}
	}
	
	/**
	 * Public so stores can forward time-map resets; the arguments are passed unchanged to every
	 * recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore localStore, long lastMappedDvrTime, long lastMappedPacketTime, TimeMapRecord currMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1409 / 229, ""), localStore, lastMappedPacketTime, lastMappedDvrTime, currMapRecord));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(localStore, lastMappedDvrTime, lastMappedPacketTime, currMapRecord);
		}
	}
	
	//
	// ======== STORE MANAGEMENT ====================================
	//
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			this.dvrStoreListeners.add(listener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * Sent by createStreamStore before store.init(), so listeners see a store that is not yet
	 * initialised.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 34 + 60) + dvrStreamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}

	/**
	 * Sent right after store.init() returns.
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 341 / 84) + dvrStreamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreInit(dvrStreamStore);
		}
	}

	/**
	 * Sent by shutdownStore after the store has been shut down and removed from streams.
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(1624 / 246, "") + dvrStreamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}
	
	/**
	 * Unlike the other store events, this one also passes the manager to the listener.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(22 - -64, "") + dvrStreamStore);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
	
	/**
	 * Reports the outcome of a storage deletion; success and both objects are passed through
	 * unchanged.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore oldDeleteStore, IDvrFileSystem oldFileSystem, boolean success)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 616 / 105) + success + FileChunk.getChars(55 - -22, "") + oldDeleteStore + FileChunk.getChars(1460 / 245, "") + oldFileSystem);
		
		for (IDvrStoreListener listener : copyStoreListeners())
		{
			listener.dvrStreamStorageDeleted(oldDeleteStore, oldFileSystem, success);
		}
	}

	/**
	 * Same copy-then-iterate approach as copyRecordingListeners, for store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> notifyListeners = null;
		
		synchronized (this.dvrStoreListeners)
		{
			notifyListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}
		
		return notifyListeners;
	}
	
	//
	// ======== GET INFO ===========================================
	//
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	/**
	 * Null is accepted; removeStoresOnRecord then deletes nothing.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	//
	// ======== REPEATER DEFINING METHODS ==================================================
	//
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Incoming packets are ignored here; data reaches the stores through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// do nothing
	}
	
	/**
	 * Only logs when method debugging is on; no state changes when a stream starts.
	 */
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(27 + 16, ""), FileChunk.getChars(68 - 59, ""), getContextStr(), stream.getName()));
		
	}
	
	/**
	 * Only touches the manager, so packet arrival counts as activity for the timeout.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}
	
	/**
	 * Sequence of the newest queued holder, or -1 when the queue is empty.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long item = -1;
		
		synchronized (lock)
		{
			int len = repeaterHolders.size();
			if (len > 0)
			{
				DvrRepeaterHolder holder = repeaterHolders.get(len-1);
				item = holder.getSequence();
			}
		}
		
		return item;
	}
	
	/**
	 * Example: with repeaterSequence at 10 the heartbeat holder gets 10 and the counter moves to
	 * 11.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized (lock)
		{
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.insert("", 865 / 198));
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(24 - -9, ""), Base64.insert("", -41 - -7), getContextStr(), holder));

			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Applies a store state coming from a repeater and queues it for edges; a null state or null
	 * store name is rejected before anything is queued.
	 */
	public void stateChange(String activeStore, DvrStreamStoreState storeState)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(51 * 21, ""), Base64.insert("", -49 - -12), getContextStr(), activeStore, storeState));
		
		// ~~~ Error checking ~~~
		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 965 / 199), FileChunk.getChars(-53 - 52, ""), getContextStr()));
			return;
		}
		
		if (activeStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 569 / 83), FileChunk.getChars(718 / 106, ""), getContextStr(), activeStore));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore streamStore = getStreamStore(activeStore);
			
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 285 / 65), FileChunk.getChars(53 * 37, ""), getContextStr(), activeStore));
			}
			else if ((streamStore != null && storeState != null) && (streamStore instanceof DvrRepeaterStreamStore))
			{
				// Only repeater stores take the live flag from the state; other store types are
				// left unchanged.
				DvrRepeaterStreamStore repeaterStream = (DvrRepeaterStreamStore) streamStore;
				repeaterStream.setIsLive(storeState.isLive());
			}
				
			// add the current 'active' stream store state
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, repeaterSequence, activeStore, storeState);
			repeaterSequence++;

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 323 / 92), FileChunk.getChars(871 / 227, ""), getContextStr(), holder));

			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Creates the named store if it is missing, or resets the existing one, then queues the full
	 * manifest with type 4 for edges.
	 */
	public void initialManifest(String initStoreName, IDvrManifest dvrManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", -43 - 33), FileChunk.getChars(55 * 7, ""), getContextStr(), isRepeater));
		
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore createStreamStore = getStreamStore(initStoreName);
			
			if (createStreamStore == null)
			{
				createStreamStore = createStreamStore(initStoreName);

				// A newly created store can record only on recorders, is always playable, and
				// becomes the default streaming store only when none is set yet.
				createStreamStore.setCanRecord(this.isRecorder);
				createStreamStore.setCanPlay(true);
				
				// set as default streaming store if none is set yet
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(createStreamStore);
			}
			else
			{
				createStreamStore.reset();
			}
			
			// add the full manifest as a repeater type ~ for the edge to initialize itself
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, repeaterSequence, initStoreName, dvrManifest);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(33 * 3, ""), Base64.insert("", 19 * 27), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Marks a base store's manifest as loaded and queues the type 8 end marker that closes the
	 * manifest started by initialManifest.
	 */
	public void initialManifestEnd(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 27 * 11), Base64.insert("", -43 - 33), getContextStr(), isRepeater));
		
		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore createStreamStore = getStreamStore(storeName);
			
			// Also false when no store matches the name, so the flag is skipped but the end marker
			// is still queued.
			if (createStreamStore instanceof DvrStreamStoreBase)
			{
				DvrStreamStoreBase base = (DvrStreamStoreBase)createStreamStore;
				
				base.isManifestLoaded = true;
			}
			
			// add the manifest end marker as a repeater message
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, repeaterSequence, storeName);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 775 / 149), Base64.insert("", 20 - 10), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	// for the default streaming store
	// - add a manifest message
	// - add all current recorded manifest entries for the store
	// - add the store state and the manifest end message
	
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items)
	{
		IDvrStreamStore storeToRepeat = getDefaultStreamingStore();
		
		if (storeToRepeat == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -40 - -50), Base64.insert("", 852 / 164), getContextStr(), storeToRepeat));
			return;
		}
		
		// add the complete manifest as a repeat item
		IDvrManifest manifest = storeToRepeat.getManifest();
		
		// Every snapshot item carries the newest queued sequence (or -1), so a new edge can
		// continue from that sequence with getRepeaterItemsDvr.
		long seq = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			// log info
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-35 - -45, ""), FileChunk.getChars(674 / 123, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(FileChunk.getChars(7 * 37, ""), getContextStr()), manifest);
		}
		
		// get stream name
		String streamStoreName = storeToRepeat.getStreamName();
		
		// add the manifest message
		items.add(new DvrRepeaterHolder(4, seq, streamStoreName, manifest));
		
		// add all current recorded manifest entries for the store, by entry type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, seq, items, manifest.getRecordedEntries(18));
		
		// send the state of the stream
		DvrStreamStoreState storeState = new DvrStreamStoreState(storeToRepeat.isRecording(),
																 storeToRepeat.isRecordingPaused(),
																 storeToRepeat.isLive(),
																 storeToRepeat.canRecord(),
																 storeToRepeat.canPlay());
		
		items.add(new DvrRepeaterHolder(7, seq, streamStoreName, storeState));
		
		// mark manifest as complete
		items.add(new DvrRepeaterHolder(8, seq, streamStoreName));
	}
	
	/**
	 * Purges a range from the named store and queues it with type 6; empty ranges and null names
	 * are rejected before anything is queued.
	 */
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup purgeRange)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(53 + 17, ""), FileChunk.getChars(55 + 112, ""), getContextStr(), streamStoreName));
		
		// ~~~ Error checking ~~~
		if ((purgeRange == null) || (purgeRange.isEmpty()))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 47 * 63), Base64.insert("", 95 + 57), getContextStr()));
			return;
		}
		
		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(3 - -61, ""), FileChunk.getChars(14 - 8, ""), getContextStr(), streamStoreName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore localStore = getStreamStore(streamStoreName);
			
			if (localStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(55 * 37, ""), Base64.insert("", 56 - 39), getContextStr(), streamStoreName));
			}
			else
			{
				// purge the range
				localStore.purgeEntries(purgeRange);
			}
			
			// add the range as a repeater type ~ for the edge to update itself
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, repeaterSequence, streamStoreName, purgeRange);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(84 + 30, ""), Base64.insert("", -26 - -48), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Adds entries to the named store and queues them with type 5; empty or null lists and null
	 * names are rejected first.
	 */
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> entries)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(42 + 52, ""), Base64.insert("", 59 * 7), getContextStr(), streamStoreName, entries));
		
		// ~~~ Error checking ~~~
		if ((entries == null) || (entries.isEmpty()))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(41 * 9, ""), Base64.insert("", 57 - 4), getContextStr()));
			return;
		}
		
		if (streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(11 * 33, ""), Base64.insert("", 17 * 21), getContextStr(), streamStoreName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore localStore = getStreamStore(streamStoreName);
			
			if (localStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -54 - -8), Base64.insert("", -47 - -23), getContextStr(), streamStoreName));
			}
			else
			{
				// add the entries to the local store
				localStore.addManifestEntries(entries);
			}
			
			// add the entries as a repeater type ~ for the edge to update itself
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, repeaterSequence, streamStoreName, entries);
			repeaterSequence++;
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1033 / 156, ""), FileChunk.getChars(31 * 25, ""), getContextStr(), holder));
			
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * A negative request returns the whole queue. Otherwise the start index is the request minus
	 * the first sequence. Example: first 100 and request 103 give index 3, so holders from
	 * sequence 103 on, that one included. A request below 100 adds nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastReadyRequest)
	{
		synchronized (lock)
		{
			if (lastReadyRequest < 0)
			{
				if (debugRepeater)
				{
					for (DvrRepeaterHolder holder : repeaterHolders)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 757 / 114), getContextStr(), holder));
					}
				}
				
				items.addAll(repeaterHolders);
			}
			else
			{
				int numHolders = repeaterHolders.size();
				if (numHolders > 0)
				{
					DvrRepeaterHolder first = repeaterHolders.get(0);
					long firstSeq = first.getSequence();
					int diffFirst = (int) (lastReadyRequest - firstSeq);
					
					if (diffFirst >= 0)
					{
						// add holders from the requested sequence on
						for (int i=diffFirst; i < numHolders; i++)
						{
							DvrRepeaterHolder holder = repeaterHolders.get(i);
							
							if (debugRepeater)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(742 / 135, ""), getContextStr(), holder));
							
							items.add(holder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Delegates to the base touch(long) with the current wall-clock time in milliseconds.
	 */
	protected void touch()
	{
		long now = System.currentTimeMillis();
		
		touch(now);
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	//
	// ======= ENCRYPTION METHODS =====================================================
	//
	
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> infoItems = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
		{
			infoItems.add(cupertinoEncInfo);
		}
		
		if (playReadyKeyInfo != null)
		{
			infoItems.add(playReadyKeyInfo);
		}
		
		return infoItems;
	}

	/**
	 * Both schemes are set up independently, so a stream may end up with either, both or neither.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only the Cupertino key can rotate per chunk; PlayReady key info is fixed after init.
	 */
	protected void rotateEncryptionKeys(long chunkIndex)
	{
		rotateCupertinoKeys(chunkIndex);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() ||
				hasPlayReadyEncryption();
	}
	
	//
	// ======= CUPERTINO ENCRYPTION METHODS ==================================
	//
	
	protected boolean hasCupertinoEncryption()
	{
		// use cupertino encryption IF the configuration was set
		if ((cupertinoEncryptionAPIBased == false)
				&& (cupertinoEncryptionBaseURL == null)
				&& (cupertinoEncInfo == null))
			return false;	// if not API based AND not URL based AND no stored key info, then no encryption
		
		return true;
	}
	
	/**
	 * Precedence is API-based first, then base URL, then the packetizer utilities lookup; only one
	 * branch runs. The result is read back under encLock for logging.
	 */
	private final void initCupertinoEncryption()
	{
		// determine which encryption scheme is used and create it for the store
		// use cupertino encryption IF the configuration was set
		if (cupertinoEncryptionAPIBased == true)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			
			// The hook fills encInfo; it is kept only when the hook made it valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			
			if (encInfo.isValid())
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			// Without a key from the HTTP streamer context nothing is set, and this mode leaves
			// cupertinoEncInfo null.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String baseEncURL = cupertinoEncryptionBaseURL;
				if (baseEncURL.endsWith("") == false)
					baseEncURL += "";
				
				// The key URL is the base URL followed by application name, instance name,
				// URL-encoded stream name and a fixed suffix.
				String encUrl = baseEncURL + 
						appInstance.getApplication().getName() +
						"" + appInstance.getName() +
						"" + HTTPStreamerUtils.urlEncode(streamName) +
						Base64.insert("", 388 / 109);
				
				synchronized (encLock)
				{
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					// Marks the key info as internal when it was created from the streamer context
					// in the base-URL branch.
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

			if (encInfo != null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		
		CupertinoEncInfo encInfo = null;
		
		synchronized (encLock)
		{
			encInfo = cupertinoEncInfo;
		}

		// if encryption is active, print encryption log data
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
			{
				// Only the key string after its first 28 characters is logged.
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", -58 - -63) + getContextStr() + FileChunk.getChars(114 - 19, "") + encInfo.getEncKey().substring(28));
			}

			if (encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 3 * 21) + getContextStr() + FileChunk.getChars(95 + 29, "") + encInfo.getEncUrl());
			}
		}
	}
	
	/**
	 * Runs only in API-based mode. The hook edits a copy, so the shared key info is never changed
	 * mid-call; the copy replaces it only when valid and different.
	 */
	private final void rotateCupertinoKeys(long chunkIndex)
	{
		// use cupertino encryption IF the configuration was set
		if (cupertinoEncryptionAPIBased == false)
		{
			return;
		}
		
		CupertinoEncInfo encInfo = null;
		
		// make a copy 
		synchronized (encLock)
		{
			if (cupertinoEncInfo == null)
			{
				encInfo = new CupertinoEncInfo();
			}
			else
			{
				encInfo = cupertinoEncInfo.clone();
			}
		}
		
		// Called outside encLock so a slow hook does not block readers of the current key info.
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkIndex, 3);
		
		if (encInfo.isValid())
		{
			synchronized (encLock)
			{
				if (!encInfo.equals(cupertinoEncInfo))
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
	}

	//
	// ======== PlayReady ENCRYPTION METHODS ==================================
	//
	
	private final void initPlayReadyEncryption()
	{
		// Starts from packetizer-supplied key info or an empty one, lets the module hook fill it,
		// and keeps it only when complete; otherwise playReadyKeyInfo stays null.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		// if keyInfo is null create an empty one
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			
		}
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		if (keyInfo != null)
		{
			// set keyinfo
			this.playReadyKeyInfo = keyInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(3 + 55, "") + getContextStr() + 
					FileChunk.getChars(221 / 38, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + 
					Base64.insert("", 15 * 63) + keyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * True only when init kept complete key info.
	 */
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}

	@Override
	public String toString()
	{
		// Includes the stream name, both store references, the whole version map and nextVersion,
		// for log output.
		return String.format(FileChunk.getChars(28 + 59, ""), FileChunk.getChars(806 / 122, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}

}
