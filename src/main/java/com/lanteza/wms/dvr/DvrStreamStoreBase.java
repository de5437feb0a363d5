/*
 * Keeps the DVR recording of one stream. It turns each group of audio, video and data packets into
 * stored chunk files plus manifest entries, and serves those chunks back for playback. init builds
 * the parts in a fixed order: properties, storage, memory cache, packet converter, purge control,
 * chunker, manifest and time mapper. Subclasses supply storage setup, purge control, manifest
 * creation, loading chunks from storage and removing artifacts. storeChunks checks a group, maps
 * its packet timecodes to DVR time through the shared DvrTimeMapper, writes each chunk with
 * createChunkArtifact and passes the entries to the stream manager. Reads go through
 * retrieveChunk, which tries the memory cache, storage, the media cache and then repeater origins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{	
	/**
	 * Logger category used by every log call in this class.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	/**
	 * All three flags default to off and can only be switched on by properties read in
	 * initProperties. logStateChanges gates logStateChange. logRetrievedChunks gates the lookup
	 * and per-source retrieval logs. logFailedRetrievals gates the report written when every
	 * source misses.
	 */
	private boolean logStateChanges=false;
	private boolean logRetrievedChunks=false;
	private boolean logFailedRetrievals=false;
	
	protected IDvrPacketConverter packetConverter;
	
	private DvrTimeMapper timeMapper;
	
	/**
	 * Largest tolerated gap, in milliseconds, between the opening audio and video timecodes of one
	 * group, and between audio and video durations; going past it rejects the group. For data it
	 * only produces a warning.
	 */
	protected int allowableAVPacketDelta = 2000; // Milliseconds
	/**
	 * Upper bound in milliseconds for one audio or video chunk. The test is strictly greater than,
	 * so with the default a 120000 ms chunk passes and a 120001 ms chunk is rejected.
	 */
	protected int allowableMaximumChunkDuration = 120000; // Milliseconds
	
	protected boolean logInvalidChunkDetails=false;
	/**
	 * Cap on how many rejected groups are dumped in detail; 0 removes the cap.
	 * numInvalidChunksLogged counts dumps so far and nothing here resets it, so with the default
	 * only the first ten rejections are detailed.
	 */
	protected int maxInvalidChunksLogged=10;
	protected int numInvalidChunksLogged=0;
	
	protected boolean logValidChunkDetails=false;
	/**
	 * Same cap and counter pair as for rejected groups, applied to accepted groups and logged at
	 * INFO.
	 */
	protected int maxValidChunksLogged=10;
	protected int numValidChunksLogged=0;
	
	/**
	 * Milliseconds a group's opening timecode may drift from the expected continuation before the
	 * time map is rebased. packetDeltaToNotify is only checked once this trigger threshold is
	 * exceeded, so a notify value below the trigger value acts like the trigger value.
	 */
	protected int packetDeltaToTriggerTimeReset=200; // milliseconds
	protected int packetDeltaToNotify=200;
	
	/**
	 * Thirty hours in seconds: 60*60*30 = 108000.
	 */
	protected long maxRecordingLengthSeconds=60*60*30; // 30 hours

	/**
	 * Created only when a delegate class name property is set. When present it gets the last word
	 * on the base UTC time in determineUtcTimes.
	 */
	protected IDvrChunkUtcDelegate utcDelegate=null;
		
	// Properties
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Name given at construction. It keys state notices and manifest entries sent to the manager
	 * and is part of the repeater and media cache request paths.
	 */
	protected String streamName;
	/**
	 * Created by the subclass in createManifest during init. Many readers check it for null, but
	 * setCanRecord, setCanPlay, setHasEncryption, storeOnMetadata, addManifestEntries and
	 * getClosestStartTime use it directly, so they need init to have run.
	 */
	protected IDvrManifest manifest;
	/**
	 * Length of a storage group in seconds. It is handed to the chunker, which derives the
	 * container identifier for each chunk from its DVR time.
	 */
	protected int chunkGroupingSeconds = 600;
	
	// Memory Caching
	protected String chunkMemoryCacheClass = FileChunk.getChars(-40 - 44, "");
	
	// Storage configuration
	protected String purgeControlClass = FileChunk.getChars(-18 - -13, "");
	/**
	 * Set by the subclass in initPurgeController. When present it receives the latest stored start
	 * time after each accepted group, and changeCurrentTime only lets that time move forward.
	 */
	protected IDvrPurgeController purgeController;
	/**
	 * Built in init after the properties are read, so it uses the configured chunkGroupingSeconds.
	 */
	protected DvrArtifactChunker chunker;
	/**
	 * Storage backend that createChunkArtifact uses to check and create group containers, delete
	 * an old chunk file and read the written size; this class only reads the field.
	 */
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	/**
	 * Class name read from properties with an empty default.
	 */
	protected String manifestPersisterClass;
	
	// State Information
	protected boolean	canRecord 					= true;
	protected boolean 	canPlay 					= true;
	protected boolean	hasEncryption 				= false;
	protected boolean 	isRecordingPaused 			= false;
	protected boolean 	isRecording 				= false;
	protected boolean 	isLive		 				= false;
	protected boolean 	isManifestLoaded 			= false;
	protected String	contextString 				= "";
	
	// Chunk listeners
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	
	/**
	 * Packet timecode at which the next video chunk is expected to start: the last mapped video
	 * start plus its duration. -1 means no video group has been mapped yet, which forces a time
	 * reset on the first one. aNextExpectedPacketTime does the same for audio.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * Memory cache built by DvrMemoryCacheFactory from chunkMemoryCacheClass. It may be null, and
	 * every use here checks for that.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	
	/**
	 * Owner of this store. It supplies properties, the application instance, the context string
	 * and the storage window, and receives state changes, manifest entries and time reset notices.
	 */
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Origin URL setting used to find repeater origins. It comes from the DVR application context,
	 * or from the application instance when that value is null or empty.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Each flag keeps its warning to one occurrence for the store's life, whether the cause was an
	 * empty origin list or every origin failing; nothing here clears them.
	 */
	private boolean repeaterWarningLogged=false;
	private boolean mediaCacheWarningLogged=false;
	
	/**
	 * With preferFirstHolderUtc true and audio present, audio supplies the base UTC time and video
	 * and data are offset from it; otherwise video is the base. useAmfUtcTime replaces the
	 * holder's UTC value with the first packet's own UTC time.
	 */
	private boolean preferFirstHolderUtc=true;
	private boolean useAmfUtcTime=false;
	
	/**
	 * Turns on the media cache step in retrieveChunk. randomAccessReaderClass names the reader
	 * that step builds.
	 */
	private boolean mediaCacheEnabled=false;
	private String randomAccessReaderClass=FileChunk.getChars(45 * 61, "");

	/**
	 * These three names keep their initial values unless the matching boolean property is true. In
	 * that case initProperties replaces each with a fixed prefix followed by eight random
	 * characters from HTTPStreamerUtils.
	 */
	String cupertinoMediaName = Base64.insert("", 33 * 17);
	String smoothRandomString = "";
	String sanJoseRandomString = "";

	/**
	 * Starts from the manager's storage window and may be overridden by a property in
	 * initProperties.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Only stores the two references; the store is not usable until init has run.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager=dvrManager;
		this.streamName=streamName;
	}
	
	/**
	 * The whole build runs under the store lock, so storeChunks, reads, reset and purge cannot see
	 * a half-built store.
	 */
	public void init()
	{
		synchronized(this)
		{
			// The context string is built first because every later log message includes it. The
			// state log right after it only appears if logStateChanges was already true, since the
			// property that sets it is read later, in initProperties.
			this.contextString=dvrManager.getContextStr() + ""+streamName;
			
			logStateChange(FileChunk.getChars(1317 / 211, ""));
			
			// Initialize the properties
			initProperties();
			
			// Subclass storage hook. It runs after properties are read and before the memory
			// cache, purge controller and manifest are created.
			initializeStorageSystem();
			
			// Init Media Caching
			initChunkCaching();
			
			// Init packet converter
			initPacketConverter();
			
			// Init Purge Control
			initPurgeController();
			
			// Get the stream chunker setup
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			// Create the manifest
			createManifest();
			
			// The mapper starts at the later of the manifest's audio and video end times, so new
			// DVR times continue from the end of what the manifest already holds.
			long nextDvrTime = getNextDvrTimeFromManifest();
			
			// Setup the time mapper
			timeMapper = new DvrTimeMapper(nextDvrTime);		

		}
	}	
	
	protected abstract void initializeStorageSystem();

	protected abstract void initPurgeController();
	
	/**
	 * Default converter; a subclass can override this hook to install another one.
	 */
	protected void initPacketConverter(){
		packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Must run after initProperties, which may replace chunkMemoryCacheClass with a configured
	 * class name.
	 */
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	/**
	 * Reads every tunable of the store from one merged property set and sets up the optional UTC
	 * delegate, the repeater origin and the random stream names. Integer settings fall back to
	 * fixed literal defaults. Boolean and class-name settings fall back to the field's current
	 * value, so a second call keeps earlier values for keys that are absent.
	 */
	protected void initProperties()
	{
		DvrApplicationContext appContext = getApplicationContext();

		// Properties set on this store override those of the stream manager
		WMSProperties allProps = new WMSProperties();
		// The manager's properties go in first and this store's second, so a key present in both
		// takes the store's value.
		allProps.putAll(dvrManager.getProperties());
		allProps.putAll(properties);
		
		// Read in the duration for the chunks we are saving to the disk
		chunkGroupingSeconds = allProps.getPropertyInt(FileChunk.getChars(854 / 161, ""), 600); 

		// Read in the delta at which point we consider two packets to have sufficiently different times that they are not relatable
		allowableAVPacketDelta = allProps.getPropertyInt(FileChunk.getChars(473 / 142, ""), 2000);
		
		// Read in the maximum chunk length which is considered reasonable before we reject the chunk
		allowableMaximumChunkDuration = allProps.getPropertyInt(FileChunk.getChars(12 - -64, ""), 120000);

		packetDeltaToTriggerTimeReset = allProps.getPropertyInt(Base64.insert("", 9 * 23), 200);		
		packetDeltaToNotify = allProps.getPropertyInt(FileChunk.getChars(64 - 46, ""), 200);
		
		maxInvalidChunksLogged = allProps.getPropertyInt(FileChunk.getChars(355 / 55, ""), 10);
		logInvalidChunkDetails=allProps.getPropertyBoolean(Base64.insert("", 892 / 223), logInvalidChunkDetails);
		String logInvalidChunkDetailsPattern = allProps.getPropertyStr(Base64.insert("", 929 / 195), null);
		// Detail logging needs the flag and, when a pattern is set, a match against the manager's
		// stream base name. A malformed pattern makes matchesStreamPattern return false, which
		// turns logging off.
		if(logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidChunkDetailsPattern)){
			logInvalidChunkDetails=matchesStreamPattern(dvrManager.getStreamBaseName(), logInvalidChunkDetailsPattern);
		}
		
		maxValidChunksLogged = allProps.getPropertyInt(FileChunk.getChars(1634 / 249, ""), 10);
		logValidChunkDetails=allProps.getPropertyBoolean(Base64.insert("", 6 - -14), logValidChunkDetails);
		String logValidChunkDetailsPattern = allProps.getPropertyStr(Base64.insert("", 965 / 147), null);
		if(logValidChunkDetails && !StringUtils.isEmpty(logValidChunkDetailsPattern)){
			logValidChunkDetails=matchesStreamPattern(dvrManager.getStreamBaseName(), logValidChunkDetailsPattern);
		}
		
		// Used later by retrieveChunkFromRepeater and retrieveChunkFromMediaCache to look up
		// origin URLs.
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if(repeaterChunkOriginUrl==null || repeaterChunkOriginUrl.equals("")){
			IApplicationInstance appInst = dvrManager.getApplicationInstance();
			repeaterChunkOriginUrl = appInst.getRepeaterOriginUrl();
		}
		
		// Read here so that initChunkCaching, which runs next in init, builds the configured cache
		// class.
		chunkMemoryCacheClass=allProps.getPropertyStr(FileChunk.getChars(45 * 45, ""), chunkMemoryCacheClass);
		
		manifestPersisterClass=allProps.getPropertyStr(Base64.insert("", 48 - 23), "");
		
		preferFirstHolderUtc = allProps.getPropertyBoolean(FileChunk.getChars(112 - 49, ""), preferFirstHolderUtc);
		useAmfUtcTime = allProps.getPropertyBoolean(Base64.insert("", 424 / 141), useAmfUtcTime);
		
		// A delegate is created only for a non-empty class name; otherwise utcDelegate keeps its
		// earlier value.
		String utcDelegateClass = allProps.getPropertyStr(Base64.insert("", 1560 / 241), "");
		if(!StringUtils.isEmpty(utcDelegateClass)){
			utcDelegate=DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}

		mediaCacheEnabled=allProps.getPropertyBoolean(Base64.insert("", 55 * 41), mediaCacheEnabled);
		
		randomAccessReaderClass=allProps.getPropertyStr(Base64.insert("", 531 / 148), randomAccessReaderClass);

		logStateChanges = allProps.getPropertyBoolean(FileChunk.getChars(13 + 54, ""), logStateChanges);
		logRetrievedChunks = allProps.getPropertyBoolean(FileChunk.getChars(4 - -44, ""), logRetrievedChunks);
		logFailedRetrievals = allProps.getPropertyBoolean(FileChunk.getChars(9 + 48, ""), logFailedRetrievals);

		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The property overrides the manager's window, which serves only as the default.
		dvrWindowSeconds = allProps.getPropertyInt(FileChunk.getChars(-46 - -1, ""), dvrWindowSeconds);

		// Each random name is generated once per init call, so a second init gives the stream new
		// names.
		boolean useCupertinoName = allProps.getPropertyBoolean(Base64.insert("", -11 - 18), false);
		if(useCupertinoName) cupertinoMediaName = FileChunk.getChars(1171 / 225, "")+HTTPStreamerUtils.getRandomString(8);
		
		boolean useSmoothName = allProps.getPropertyBoolean(FileChunk.getChars(413 / 61, ""), false);
		if(useSmoothName) smoothRandomString = FileChunk.getChars(-11 - -8, "")+HTTPStreamerUtils.getRandomString(8)+"";
		
		boolean useSanJoseName = allProps.getPropertyBoolean(FileChunk.getChars(-12 - -38, ""), false);
		if(useSanJoseName) sanJoseRandomString = Base64.insert("", 486 / 132)+HTTPStreamerUtils.getRandomString(8);
		
		// The context and repeater origin are always logged at info; the property list is built
		// only when info logging is on.
		WMSLogger logger=WMSLoggerFactory.getLogger(logClass);
		logger.info(String.format(Base64.insert("", 127 + 61), Base64.insert("", 32 + 63), getContextStr(), repeaterChunkOriginUrl));
		if(logger.isInfoEnabled()){
			List<String> propertyList = new ArrayList<String>();
			propertyList.add(String.format(Base64.insert("", 17 - -4), FileChunk.getChars(45 + 85, ""), chunkGroupingSeconds));
			propertyList.add(String.format(FileChunk.getChars(39 * 23, ""), Base64.insert("", 55 - -41), allowableAVPacketDelta));
			propertyList.add(String.format(Base64.insert("", -23 - -33), Base64.insert("", 81 + 43), packetDeltaToTriggerTimeReset));
			propertyList.add(String.format(Base64.insert("", 956 / 252), Base64.insert("", -31 - 1), packetDeltaToNotify));
			if(useCupertinoName) propertyList.add(String.format(FileChunk.getChars(6 + 34, ""), cupertinoMediaName));
			if(useSmoothName) propertyList.add(String.format(FileChunk.getChars(48 - 28, ""), smoothRandomString));
			if(useSanJoseName) propertyList.add(String.format(Base64.insert("", 37 * 51), sanJoseRandomString));
			logger.info(String.format(Base64.insert("", -23 - -54), FileChunk.getChars(63 * 61, ""), getContextStr(), propertyList));
		}
	
	}
	
	/**
	 * An empty pattern matches everything. Exact equality is tested before the regex, so a name
	 * that contains regex metacharacters still matches itself. String.matches needs the whole name
	 * to match; a malformed pattern throws, and that is caught and counted as no match.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern){
		if(StringUtils.isEmpty(pattern)) return true;
		if(pattern.equals(streamName)) return true;
		try{
			boolean matchResult = streamName.matches(pattern);
			if(matchResult) return true;
		}catch(Exception regexException){
			return false;
		}
		return false;
	}
	
	/**
	 * When there is no application instance, a context built with null is returned, so
	 * initProperties can still ask it for a repeater origin.
	 */
	private final DvrApplicationContext getApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance == null)
		{
			return new DvrApplicationContext(null);
		}
		
		return appInstance.getDvrApplicationContext();
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * Reads the DVR times of manifest channels 8 and 9, the audio and video channels, and returns
	 * the larger. With no manifest or neither channel present it returns 0. Example: audio ends at
	 * 60000 and video at 60040, giving 60040.
	 */
	protected long getNextDvrTimeFromManifest(){
		
		long videoEndTime = 0;
		long audioEndTime = 0;
		long nextDvrTime = 0;
		
		// Determine the next recording spot in time from the manifest
		if(manifest!=null)
		{
			DvrChannelManifest audioChannel = manifest.getManifestChannel(8);
			if(audioChannel!=null)audioEndTime = audioChannel.getDvrTime();
			DvrChannelManifest videoChannel = manifest.getManifestChannel(9);
			if(videoChannel!=null)videoEndTime = videoChannel.getDvrTime();
		}
		
		// Use whichever end time is further into the future.
		audioEndTime = audioEndTime > videoEndTime ? audioEndTime : videoEndTime;
		nextDvrTime = audioEndTime;
		
		return nextDvrTime;
	}
	
	public abstract void createManifest();

	/**
	 * Deletes every match of a fixed regular expression from the name and returns the rest.
	 */
	protected String normalizeStreamName(String streamName) 
	{
		return streamName.replaceAll(Base64.insert("", 36 + 15), "");
	}
	
	/**
	 * This and the next three capability queries report false until a manifest exists.
	 */
	public boolean hasVideo()
	{
		if(manifest!=null)
		{
			return manifest.hasVideo();
		}
		return false;
	}
	
	public boolean hasAudio()
	{
		if(manifest!=null)
		{
			return manifest.hasAudio();
		}
		return false;
	}

	public boolean hasData()
	{
		if(manifest!=null)
		{
			return manifest.hasData();
		}
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if(manifest!=null)
		{
			return manifest.hasOnMetadata();
		}
		return false;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * The flag can change only while not recording; a refused change is logged as a warning. Both
	 * paths still log the state, and the accepted path needs a manifest for the refresh.
	 */
	public void setCanRecord(boolean canRecord)
	{
		// The flag can only be changed while not recording.
		if(!isRecording())
		{
			this.canRecord=canRecord;
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 25 * 45), Base64.insert("", 110 + 40), getContextStr()));
		}
		
		logStateChange(FileChunk.getChars(63 * 39, ""));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even while recording, then refreshes the manifest.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay=canPlay;
		manifest.refreshManifest();
		
		logStateChange(Base64.insert("", 55 * 9));
	}

	public boolean hasEncryption() 
	{
		return hasEncryption;
	}

	/**
	 * Applies at any time and refreshes the manifest, which must already exist.
	 */
	public void setHasEncryption(boolean hasEncryption) 
	{
		this.hasEncryption=hasEncryption;
		manifest.refreshManifest();
		logStateChange(Base64.insert("", 57 * 55));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}
	
	public boolean isLive(){
		return isLive;
	}
	
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Refuses when recording is disallowed or already running, with a different warning for each
	 * case. On success it sets both the recording and live flags and sends the new state to the
	 * manager. The state is logged either way, and the return value says whether recording
	 * started.
	 */
	public boolean startRecording()
	{	
		boolean startedRecording=false;
		
		if(!canRecord() || isRecording())
		{
			if(!canRecord()) WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-63 - 30, ""), FileChunk.getChars(-58 - -6, ""), getContextStr()));
			else WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(61 * 39, ""), Base64.insert("", 1121 / 251), getContextStr()));
		}
		else
		{
			isRecording = true;
			isLive=true;
			
			notifyStateChange();
			
			startedRecording=true;
		}
		logStateChange(Base64.insert("", 1089 / 160));
		return startedRecording;
	}

	/**
	 * Sends a snapshot of the five state flags to the manager under this stream's name.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay); 
		dvrManager.stateChange(streamName, state);
	}
	
	/**
	 * Only the paused flag is checked, so this also sets it when not recording. storeChunks
	 * refuses all input while paused. Resetting the time map makes the mapper re-read its next DVR
	 * time from the end of the manifest.
	 */
	public boolean pauseRecording()
	{
		boolean pausedRecording=false;
		
		if(!isRecordingPaused())
		{
			isRecordingPaused = true;
			
			notifyStateChange();
			
			// Reset our time map
			resetTimeMap();

			pausedRecording=true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1379 / 219), Base64.insert("", 50 - -20), getContextStr()));
		}
		logStateChange(Base64.insert("", 17 + 114));
		return pausedRecording;
	}

	/**
	 * Clears the paused flag and notifies the manager without touching the time map. The next
	 * group is rebased in storeChunks only if its timecode is further than
	 * packetDeltaToTriggerTimeReset from the expected one.
	 */
	public boolean resumeRecording()
	{
		boolean resumedRecording=false;
		
		if(isRecordingPaused())
		{
			isRecordingPaused = false;
			
			notifyStateChange();
			
			resumedRecording=true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(17 - 21, ""), Base64.insert("", 59 * 21), getContextStr()));
		}
		logStateChange(FileChunk.getChars(-16 - 25, ""));
		return resumedRecording;
	}

	/**
	 * Clears the paused, recording and live flags together, so a later startRecording starts from
	 * a clean state.
	 */
	public boolean stopRecording()
	{
		boolean stoppedRecording=false;

		if(isRecording())
		{		
			isRecordingPaused = false;
			isRecording = false;
			isLive=false;
			
			notifyStateChange();
			
			stoppedRecording=true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 15 * 49), FileChunk.getChars(3 - 5, ""), getContextStr()));
		}
		logStateChange(FileChunk.getChars(41 * 37, ""));
		return stoppedRecording;
	}
	
	public void start() 
	{
	}

	/**
	 * Takes the store lock so the reset cannot interleave with storeChunks mapping timecodes.
	 */
	public void reset()
	{
		synchronized(this)
		{
			// Reset our time map
			resetTimeMap();
		}
	}
	
	/**
	 * Stores one group of chunks; any of the video, audio or data holders may be null. It returns
	 * the manifest chunk index used, or -1 when not recording or when the group is rejected. In
	 * order it checks durations and audio-video alignment, aligns data, decides whether to rebase
	 * time, maps to DVR time, writes chunks and codec entries, and moves the purge time forward.
	 * Manifest entries and the reset notice go to the manager after the lock is released.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder) 
	{
		int manifestChunkIndex=-1;
		boolean triggerTimeReset=false;
		boolean notifyTimeReset=false;
		long lastTimeResetMappedPacketTime=0;
		long lastTimeResetMappedDvrTime=0;
		List<DvrManifestEntry> manifestEntriesForChunk=new ArrayList<DvrManifestEntry>();
		TimeMapRecord mapRecord=null;
		
		// Refuses when recording is disallowed, not started or paused. It returns -1 without
		// touching the expected timecodes or the mapper.
		if(!canRecord() || !isRecording() || isRecordingPaused()){
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.getChars(51 - -55, ""),
							Base64.insert("", 306 / 89),
							getContextStr(),
							videoHolder != null ? videoHolder.getPacketTimecode() : -1L,
							videoDuration));
			logStateChange(Base64.insert("", 57 * 37));
			return manifestChunkIndex;
		}
		
		long maxStartTimecode = -1;
		
		// Everything that reads or changes the expected timecodes, the time mapper and the
		// manifest indices runs under the store lock, the same lock taken by chunk reads, reset
		// and purge.
		synchronized(this)
		{
			long assumedDVRTime=-1;
			
			boolean hasVideo=false;
			long bestVideoTimeBase=0;
			long nextVideoDvrTime=-1;
			
			boolean hasAudio=false;
			long bestAudioTimeBase=0;
			long nextAudioDvrTime=-1;
			
			boolean hasData=false;
			long bestDataTimeBase=0;
			long nextDataDvrTime=-1;
			
			if(audioHolder!=null)
			{
				hasAudio=true;
				bestAudioTimeBase=audioHolder.getPacketTimecode();
			}
			
			if(videoHolder!=null)
			{
				hasVideo=true;
				bestVideoTimeBase=videoHolder.getPacketTimecode();
			}
			
			if(dataHolder!=null)
			{
				hasData=true;
				bestDataTimeBase=dataHolder.getPacketTimecode();
			}
			
			// Uses the raw holder timecodes, before data is aligned to the video or audio base
			// further down.
			DvrRelatedTimecodes calculatedUtcTimes = determineUtcTimes(audioHolder, videoHolder, dataHolder);
			
			// Check our chunks sanity...
			boolean validChunkBounds=true;

			// Zero or negative durations reject the group. Data duration is not checked here
			// because it is replaced below whenever audio or video is present.
			if(hasVideo && videoDuration <=0){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(3 + 67, ""), 
						FileChunk.getChars(-6 - 49, ""), 
						getContextStr(), 
						videoDuration));
				validChunkBounds=false;
			}
			
			if(hasAudio && audioDuration <=0){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(49 * 27, ""),
						FileChunk.getChars(875 / 153, ""), 
						getContextStr(), 
						audioDuration));
				validChunkBounds=false;
			}
			
			// Every failed check is logged, and all checks run even after the first failure, so
			// one rejected group can log several warnings.
			if(hasVideo && videoDuration > allowableMaximumChunkDuration){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1556 / 244), 
						FileChunk.getChars(47 * 13, ""), 
						getContextStr(), 
						videoDuration,
						allowableMaximumChunkDuration));
				validChunkBounds=false;
			}
				
			if(hasAudio && audioDuration > allowableMaximumChunkDuration){
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(25 - 33, ""), 
						FileChunk.getChars(-45 - -44, ""), 
						getContextStr(), 
						audioDuration,
						allowableMaximumChunkDuration));
				validChunkBounds=false;
			}
			
			// Example with the 2000 ms default: audio starting at 10000 and video at 12500 differ
			// by 2500 and are rejected. When the starts agree, the duration test is signed: audio
			// 6100 against video 4000 gives 2100 and is rejected, while video 6100 against audio
			// 4000 gives -2100 and passes.
			if(hasAudio && hasVideo){
				long openingKeyPacketsDelta = Math.abs(bestAudioTimeBase - bestVideoTimeBase);
				if(openingKeyPacketsDelta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 15 - -56), 
							Base64.insert("", 1092 / 192), 
							getContextStr(), 
							openingKeyPacketsDelta, 
							allowableAVPacketDelta, 
							bestAudioTimeBase, 
							bestVideoTimeBase));
					validChunkBounds=false;
				}else{
					long streamDurationDelta = audioDuration - videoDuration;
					if(streamDurationDelta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(43 + 122, ""), 
								FileChunk.getChars(49 + 109, ""), 
								getContextStr(), 
								streamDurationDelta,
								allowableAVPacketDelta, 
								audioDuration,
								videoDuration));
						validChunkBounds=false;
					}
				}
			}
			
			// A rejected group returns -1 before any time reset or write, so the expected
			// timecodes keep their previous values.
			if(!validChunkBounds){
				
				// Each detailed dump raises the counter; a cap of 0 means every rejection is
				// dumped.
				if(logInvalidChunkDetails && (numInvalidChunksLogged<maxInvalidChunksLogged || maxInvalidChunksLogged==0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.insert("", 7 - 25), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
				}
				
				return -1;
			}
			
			if(logValidChunkDetails && (numValidChunksLogged<maxValidChunksLogged || maxValidChunksLogged==0)){
				numValidChunksLogged++;
				logChunk(Level.INFO, FileChunk.getChars(61 * 63, ""), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
			}
			
			// Align the data time base with the video time base, or with the audio time base when there is no video.
			if(hasVideo && hasData){
				
				// Data takes the video base when video is present, else the audio base. Example:
				// video at 50000 and data at 50300 gives a data base of 50000, with no warning
				// because the 300 gap is within the limit.
				long packetTimeDelta = Math.abs(bestVideoTimeBase - bestDataTimeBase);
				if(packetTimeDelta > allowableAVPacketDelta)
				{
					// Only logged, the data is still stored.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(342 / 94, ""), 
							Base64.insert("", 1239 / 234), 
							getContextStr(), 
							allowableAVPacketDelta, 
							bestVideoTimeBase, 
							bestDataTimeBase));
				}
				bestDataTimeBase=bestVideoTimeBase;
				
			}else if(hasAudio && hasData){
				
				long packetTimeDelta = Math.abs(bestAudioTimeBase - bestDataTimeBase);
				if(packetTimeDelta > allowableAVPacketDelta)
				{
					// Only logged, the data is still stored.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(43 + 110, ""), 
							Base64.insert("", 265 / 57), 
							getContextStr(), 
							allowableAVPacketDelta, 
							bestAudioTimeBase, 
							bestDataTimeBase));
				}
				bestDataTimeBase=bestAudioTimeBase;
			}
			
			// Decides whether to rebase. Example: the last video group started at 10000 and lasted
			// 4000, so 14000 is expected. A group at 14150 drifts 150, within the 200 default, so
			// there is no reset. A group at 20000 drifts 6000, which triggers a reset and, being
			// over packetDeltaToNotify, a notice.
			if(hasVideo){
				if(vNextExpectedPacketTime==-1)
				{
					// First time through
					triggerTimeReset=true;
					notifyTimeReset=true;
				}else
				{
					long timeBaseDelta=Math.abs(vNextExpectedPacketTime - bestVideoTimeBase);
					if(timeBaseDelta>packetDeltaToTriggerTimeReset)
					{
						triggerTimeReset=true;
						
						if(timeBaseDelta>packetDeltaToNotify)
						{
							notifyTimeReset=true;
						}
					}
				}
			}
			
			// Audio applies the same rule with its own expectation, so either stream alone can
			// trigger a reset or a notice.
			if(hasAudio)
			{
				if(aNextExpectedPacketTime==-1)
				{
					// First time through
					triggerTimeReset=true;
					notifyTimeReset=true;
				}
				else
				{
					long timeBaseDelta=Math.abs(aNextExpectedPacketTime - bestAudioTimeBase);
					if(timeBaseDelta>packetDeltaToTriggerTimeReset)
					{
						triggerTimeReset=true;
						
						if(timeBaseDelta>packetDeltaToNotify)
							notifyTimeReset=true;
					}
				}
			}
			
			// The index is taken before any reset, so the time map entry and every chunk entry of
			// this group share it.
			manifestChunkIndex=manifest.getNextChunkIndex();
			
			// The new DVR anchor is always the current end of the manifest, so after a gap or
			// restart recording continues at the manifest end.
			if(triggerTimeReset)
			{
				// Retrieve the current dvr time from the manifest
				assumedDVRTime=getNextDvrTimeFromManifest();
				
				boolean useAudioForTimeReset=false;
				
				// With both streams present, the one that starts earlier becomes the packet base:
				// audio at 9980 and video at 10000 picks audio. Video alone picks video, and audio
				// alone picks audio.
				if(hasAudio && hasVideo)
				{
					if(bestAudioTimeBase < bestVideoTimeBase)
					{
						useAudioForTimeReset=true;
					}
				}
				else if (hasVideo)
				{
					useAudioForTimeReset=false;
				}
				else if(hasAudio)
				{
					useAudioForTimeReset=true;
				}

				// The mapping in force before the reset is kept for the manager notice sent after
				// the lock is released.
				lastTimeResetMappedPacketTime = timeMapper.getPacketTime(); // Grab our time map details before update for notification
				lastTimeResetMappedDvrTime = timeMapper.getDvrTime();
				
				long timeResetPacketTimeBase;
				long timeResetPacketUTCStartTime;
				
				if(useAudioForTimeReset){
					timeResetPacketTimeBase=bestAudioTimeBase;
					timeResetPacketUTCStartTime=calculatedUtcTimes.a;
				}else{
					timeResetPacketTimeBase=bestVideoTimeBase;
					timeResetPacketUTCStartTime=calculatedUtcTimes.v;
				}				
				
				// Log our time reset
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(406 / 74, ""),
						Base64.insert("", 635 / 127),
						getContextStr(),
						lastTimeResetMappedDvrTime,
						lastTimeResetMappedPacketTime,
						assumedDVRTime,
						timeResetPacketTimeBase,
						timeResetPacketUTCStartTime));

				// Pairs the manifest end with the chosen packet base. Every later timecode of this
				// group and of following groups is translated through this pairing until the next
				// reset.
				timeMapper.setMapping(assumedDVRTime, timeResetPacketTimeBase);
				
				TimeMapRecord timeMapRecord = new TimeMapRecord(assumedDVRTime, timeResetPacketTimeBase, timeResetPacketUTCStartTime);
				mapRecord = timeMapRecord;
				
				// The time map entry is added to the list first, ahead of this group's chunk
				// entries.
				manifestEntriesForChunk.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(),
						manifestChunkIndex,
						assumedDVRTime,
						timeResetPacketTimeBase,
						timeResetPacketUTCStartTime, 
						timeMapRecord));
			}
			
			// Translate the packet times to the DVR time
			if(hasVideo)
			{
				// The expected next timecode is updated before the negative check, so it still
				// moves on if the group is then rejected. Example: base 20000 plus duration 4000
				// expects 24000.
				nextVideoDvrTime=timeMapper.getDvrTime(bestVideoTimeBase);
				vNextExpectedPacketTime = bestVideoTimeBase + videoDuration;
				
				// A negative DVR time returns -1. The collected entries, including any time map
				// entry, never reach the manager, but the mapper keeps any new mapping set above.
				if(nextVideoDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 57 * 27),
							Base64.insert("", 93 + 25),
							getContextStr(), 
							nextVideoDvrTime));
					return -1;
				}
			}
			
			if(hasAudio)
			{
				aNextExpectedPacketTime = bestAudioTimeBase + audioDuration;	
				nextAudioDvrTime=timeMapper.getDvrTime(bestAudioTimeBase);
				
				if(nextAudioDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(67 - 9, ""),
							Base64.insert("", 645 / 93),
							getContextStr(), 
							nextAudioDvrTime));
					return -1;
				}
			}
			
			if(hasData)
			{
				nextDataDvrTime=timeMapper.getDvrTime(bestDataTimeBase);
				
				if(nextDataDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 37 * 63),
							Base64.insert("", 27 * 51),
							getContextStr(), 
							nextDataDvrTime));
					return -1;
				}
			}
			
			boolean containsNewAudioCodecInfo=false;
			boolean containsNewVideoCodecInfo=false;
			boolean containsNewCodecInfo=false;
			MediaCodecInfoVideo videoCodecInfo=null;
			MediaCodecInfoAudio audioCodecInfo=null;
			
			// Video counts as new codec information when the manifest has no codec entry at this
			// DVR time, or when that entry's video codec is not equal to the holder's. The chunk
			// is stored either way.
			if(hasVideo && videoHolder != null )
			{
				// Check to see if the video contains new codec information
				IMediaCodecInfo calculatedVideoCodecInfo=videoHolder.getCodecInfo();
				if(calculatedVideoCodecInfo!=null && calculatedVideoCodecInfo instanceof MediaCodecInfoVideo){
					videoCodecInfo=(MediaCodecInfoVideo)calculatedVideoCodecInfo;
					DvrManifestCodecEntry lastEntry=manifest.getCodecEntryForTime(nextVideoDvrTime);
					if(lastEntry==null){
						containsNewVideoCodecInfo=true;
					}else if(lastEntry instanceof DvrManifestCodecEntry){
						if(!videoCodecInfo.equals(lastEntry.getVideoCodec())){
							containsNewVideoCodecInfo=true;
						}
					}
				}
				
				// Store the video chunk
				DvrManifestEntry manifestEntry=storeVideoChunk(
						manifestChunkIndex,
						nextVideoDvrTime,
						bestVideoTimeBase,
						calculatedUtcTimes.v,
						videoDuration, 
						videoHolder);
				// The store helpers return null for chunks they could not build; those are left
				// out. maxStartTimecode tracks the latest start among stored entries.
				if(manifestEntry!=null)
				{
					manifestEntriesForChunk.add(manifestEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, manifestEntry);
				}
			}
			
			if(hasAudio && audioHolder!=null)
			{
				// Checking for audio changes...
				IMediaCodecInfo calculatedAudioCodecInfo=audioHolder.getCodecInfo();
				// Audio codec changes are detected the same way, against the audio codec of the
				// entry at the audio DVR time.
				if(calculatedAudioCodecInfo!=null && calculatedAudioCodecInfo instanceof MediaCodecInfoAudio){
					audioCodecInfo = (MediaCodecInfoAudio)calculatedAudioCodecInfo;
					DvrManifestCodecEntry lastEntry=manifest.getCodecEntryForTime(nextAudioDvrTime);
					if(lastEntry==null){
						containsNewAudioCodecInfo=true;
					}else if(lastEntry instanceof DvrManifestCodecEntry){
						if(!audioCodecInfo.equals(lastEntry.getAudioCodec())){
							containsNewAudioCodecInfo=true;
						}
					}
				}
				
				// Store the audio chunk
				DvrManifestEntry manifestEntry=storeAudioChunk(
						manifestChunkIndex,
						nextAudioDvrTime,
						bestAudioTimeBase,
						calculatedUtcTimes.a,
						audioDuration, 
						audioHolder);
				if(manifestEntry!=null)
				{
					manifestEntriesForChunk.add(manifestEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, manifestEntry);
				}
			}
			
			// Calculate if we have changed codec data
			containsNewCodecInfo=containsNewAudioCodecInfo||containsNewVideoCodecInfo;
			
			// Record codec changes in the manifest.
			if(containsNewCodecInfo){
				// The timecodes default to video. With both streams, each field takes the smaller
				// of the audio and video values; with audio only, the audio values are used. Both
				// codec infos are recorded, and either may be null.
				long dvrStartTimecode=nextVideoDvrTime;
				long packetStartTimecode=bestVideoTimeBase;
				long utcTimecode  =calculatedUtcTimes.v;
				if(hasAudio && hasVideo){
					dvrStartTimecode=Math.min(nextAudioDvrTime, nextVideoDvrTime);
					packetStartTimecode=Math.min(bestAudioTimeBase, bestVideoTimeBase);
					utcTimecode = Math.min(calculatedUtcTimes.a, calculatedUtcTimes.v);
				}else if(hasAudio){
					// Audio only case
					dvrStartTimecode=nextAudioDvrTime;
					packetStartTimecode=bestAudioTimeBase;
					utcTimecode = calculatedUtcTimes.a;
				}
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), 
						dvrStartTimecode, 
						packetStartTimecode, 
						utcTimecode,
						audioCodecInfo, 
						videoCodecInfo);
				if(codecEntry!=null){
					manifestEntriesForChunk.add(codecEntry);
				}
			}

			if(hasData)
			{
				// The data duration is overwritten with the video duration when positive, else the
				// audio duration. The caller's value survives only when neither stream is present.
				// Example: video 4000 and caller data 0 stores a 4000 ms data chunk.
				if(hasVideo && videoDuration > 0){
					dataDuration=videoDuration;
				}else if (hasAudio && audioDuration > 0){
					dataDuration=audioDuration;
				}
				
				// Store the data chunk
				DvrManifestEntry manifestEntry=storeDataChunk(
						manifestChunkIndex,
						nextDataDvrTime,
						bestDataTimeBase,
						calculatedUtcTimes.d,
						dataDuration, 
						dataHolder);
				if(manifestEntry!=null)
				{
					manifestEntriesForChunk.add(manifestEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, manifestEntry);
				}
			}
			// Moves the purge time to the latest stored start; if nothing was stored the value
			// passed is still -1.
			changeCurrentTime(maxStartTimecode);
		}
		
		// The manager updates the manifest.
		dvrManager.addManifestEntries(this.streamName, manifestEntriesForChunk);
		
		// The notice carries the DVR and packet times of the mapping before the reset, plus the
		// new record.
		if(notifyTimeReset==true)
			dvrManager.notifyTimeReset(this, lastTimeResetMappedDvrTime, lastTimeResetMappedPacketTime, mapRecord);
		
		// Runs after every group that gets this far, whether or not its chunks were written.
		stopIfMaximumRecordingReached();
		
		return manifestChunkIndex;
		
	} 
	
	/**
	 * Empty hook that storeChunks calls; a subclass can override it to stop recording.
	 */
	protected void stopIfMaximumRecordingReached(){
		return;
	}
	
	/**
	 * Gives each present stream a UTC start time. One stream's UTC value is the base, and the
	 * others are offset by their packet timecode difference. Example with audio as base: audio UTC
	 * 1000000 at timecode 5000 and video at timecode 5040 gives video 1000040; data at 4990 gives
	 * 999990. Streams with no holder keep -1 for their UTC value.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder a, DvrPacketHolder v, DvrPacketHolder d){
	
		long autc = -1;
		long vutc = -1;
		
		long aAmfUtc = -1;
		long vAmfUtc = -1;
		
		long atimecode = 0;
		long vtimecode = 0;
		long dtimecode = 0;
		
		boolean hasAudio=false;
		boolean hasVideo=false;
		boolean hasData=false;
		
		if(a!=null){
			hasAudio=true;
			atimecode=a.getPacketTimecode();
			autc = a.getUtcTimecode();
			aAmfUtc=getFirstPacketUtcTime(a);
		}
		
		if(v!=null){
			hasVideo=true;
			vtimecode=v.getPacketTimecode();
			vutc = v.getUtcTimecode();
			vAmfUtc=getFirstPacketUtcTime(v);
		}
		
		if(d!=null){
			hasData=true;
			dtimecode = d.getPacketTimecode();
		}
		
		
		DvrRelatedTimecodes utctimecodes  =new DvrRelatedTimecodes(autc, vutc, -1);
		long baseUtc =autc;
		
		// Determine the base utc from those available.
		if(hasAudio && preferFirstHolderUtc){
			baseUtc = autc;
			if(useAmfUtcTime){
				baseUtc = aAmfUtc;
			}
		}else{
			baseUtc = vutc;
			if(useAmfUtcTime){
				baseUtc = vAmfUtc;
			}
		}
		
		// Let the delegate decide on the base utc time if there is one.
		if(utcDelegate!=null)
		{
			// The delegate receives the chosen base, every raw UTC value and both first packets,
			// and its answer replaces the base.
			baseUtc = utcDelegate.determineUtcTime(baseUtc, autc, aAmfUtc, DvrPacketHolder.getFirstPacket(a), vutc, vAmfUtc, DvrPacketHolder.getFirstPacket(v));
		}
		
		// Add the UTC time differences to the base utc time based on the offset from audio or video
		if(hasAudio && preferFirstHolderUtc){
			
			utctimecodes.a=baseUtc;
			
			if(hasVideo)
			{
				long deltaTimecode = vtimecode - atimecode; 
				utctimecodes.v=baseUtc + deltaTimecode;
			}
			if(hasData)
			{
				long deltaTimecode = dtimecode-atimecode;
				utctimecodes.d=baseUtc + deltaTimecode;
			}
			
		}else{
			
			utctimecodes.v=baseUtc;
			
			if(hasAudio)
			{
				long deltaTimecode = atimecode - vtimecode;
				utctimecodes.a=baseUtc + deltaTimecode;
			}
			
			if(hasData)
			{
				long deltaTimecode = dtimecode - vtimecode;
				utctimecodes.d=baseUtc + deltaTimecode;
			}
		}
		
		return utctimecodes;
	}
	
	/**
	 * Returns the first packet's own UTC time when it is a DvrAMFPacket; otherwise returns -1.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder d){
		
		long timecode=-1;
		
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(d);
		
		if(firstPacket != null && firstPacket instanceof DvrAMFPacket)
		{
			timecode = ((DvrAMFPacket)firstPacket).getUtcTime();
		}
		
		return timecode;
	}
	
	/**
	 * Puts the context string in front of the caller's prefix and leaves the formatting of the
	 * group to DvrDebugUtils.
	 */
	protected void logChunk(Level level, String prefix, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder){
		WMSLogger log = WMSLoggerFactory.getLogger(logClass);
		prefix = String.format(Base64.insert("", 44 - 36), getContextStr(), prefix);
		DvrDebugUtils.logChunk(log, level, prefix, videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
	}
	
	/**
	 * A null packet is refused before the recording state is checked. The DVR time is the
	 * manifest's current time for channel 9, the video channel, not a value from the time mapper.
	 * It returns true only when a chunk was built and its entry handed to the manager.
	 */
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket packet) 
	{		
		if(packet==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(60 + 50, ""), FileChunk.getChars(96 - 12, ""), getContextStr(), packetTimecode));
			return false;
		}
		
		if(!canRecord() || !isRecording() || isRecordingPaused()){
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 61 * 7), FileChunk.getChars(-49 - -10, ""), getContextStr(), packet.getAbsTimecode()));
			logStateChange(FileChunk.getChars(31 + 76, ""));
			return false;
		}
		
		// Translate the packet times to the DVR time
		long dvrTimecode=manifest.getDvrTime(9);
		
		if(dvrTimecode<0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 39 * 53), FileChunk.getChars(39 - -45, ""), getContextStr(), dvrTimecode));
			return false;
		}
		
		// Create the on metadata chunk
		DvrChunk onMetadataChunk = null;
		
		if(packetConverter != null){
			onMetadataChunk = packetConverter.createDvrOnMetadataChunk(dvrTimecode, packetTimecode, packet);
		}
		
		if(onMetadataChunk==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(12 + 3, ""), Base64.insert("", 6 - -32), getContextStr(), packetTimecode));
			return false;
		}
		
		addOnMetadataChunk(dvrTimecode, packetTimecode, utcTimecode, onMetadataChunk, packet);
		return true;
	}
	
	/**
	 * Refuses a null or empty holder. The converter builds the chunk and addChunk writes it and
	 * builds the entry, which then takes the holder's encryption details. Any failure returns
	 * null, and storeChunks leaves it out.
	 */
	protected DvrManifestEntry storeAudioChunk(
			int manifestChunkIndex,
			long manifestChunkDVRTimecode, 
			long packetTimecode, 
			long utcTimecode, 
			int audioDuration, 
			DvrPacketHolder audioHolder) {
		
		String fileName = FileChunk.getChars(39 - 18, "");
		DvrChunk audioChunk = null;
		
		if(audioHolder == null || audioHolder.getPacketCount() <=0){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(578 / 102, ""), Base64.insert("", 86 + 33), Base64.insert("", 13 + 65), getContextStr(), audioDuration));
			return null;
		}
		
		if(packetConverter != null){
			audioChunk = packetConverter.createDvrAudioChunk(manifestChunkDVRTimecode, manifestChunkIndex, audioDuration, audioHolder);
		}
		
		if(audioChunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 45 + 99), FileChunk.getChars(53 * 25, ""), FileChunk.getChars(109 - 9, ""), getContextStr(), manifestChunkDVRTimecode, audioDuration));
			return null;
		}
		
		DvrManifestChunkEntry manifestDataEntity=addChunk(
				audioHolder.getType(),
				manifestChunkDVRTimecode,
				packetTimecode,
				utcTimecode,
				audioDuration,
				manifestChunkIndex, 
				audioChunk);
		
		manifestDataEntity.setEncryptions(audioHolder.getEncryptions());
		
		return manifestDataEntity;
		
	}

	/**
	 * Same steps as storeAudioChunk for the video holder, including copying its encryption details
	 * onto the entry.
	 */
	protected DvrManifestEntry storeVideoChunk(
			int manifestChunkIndex,
			long manifestChunkDVRTimecode, 
			long packetTimecode, 
			long utcTimecode, 
			int videoDuration, 
			DvrPacketHolder videoHolder) 
	{
		String fileName = Base64.insert("", 9 - 23);
		DvrChunk videoChunk = null;
		
		if(videoHolder == null || videoHolder.getPacketCount() <=0){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(188 / 39, ""), Base64.insert("", 6 + 68), Base64.insert("", 110 + 88), getContextStr(), videoDuration));
			return null;
		}
		
		if(packetConverter != null){
			videoChunk = packetConverter.createDvrVideoChunk(manifestChunkDVRTimecode, manifestChunkIndex, videoDuration, videoHolder);
		}
		
		if(videoChunk==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(45 * 21, ""), Base64.insert("", 21 * 51), FileChunk.getChars(781 / 116, ""), getContextStr(), manifestChunkDVRTimecode, videoDuration));
			return null;
		}
		
		DvrManifestChunkEntry manifestDataEntity = addChunk(
				videoHolder.getType(),
				manifestChunkDVRTimecode,
				packetTimecode,
				utcTimecode,
				videoDuration,
				manifestChunkIndex, 
				videoChunk);
		
		manifestDataEntity.setEncryptions(videoHolder.getEncryptions());
		
		return manifestDataEntity;
	}
	
	/**
	 * Same steps as the audio and video helpers, but it also refuses a negative duration (zero is
	 * allowed) and copies no encryption details.
	 */
	protected DvrManifestEntry storeDataChunk(
			int manifestChunkIndex, 
			long manifestChunkDVRTimecode, 
			long packetTimecode,
			long utcTimecode, 
			int dataDuration, 
			DvrPacketHolder dataHolder) {
		
		String fileName = FileChunk.getChars(5 - 60, "");
		DvrChunk dataChunk = null;
		
		if(dataHolder == null || dataHolder.getPacketCount() <=0){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -51 - 12), Base64.insert("", 863 / 206), Base64.insert("", -14 - -21), getContextStr(), dataDuration));
			return null;
		}
		
		if(dataDuration < 0)
		{
			// A negative duration cannot be stored.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(47 * 53, ""), FileChunk.getChars(35 + 70, ""), Base64.insert("", 89 + 95), getContextStr(), dataDuration));				
			return null;
		}
		
		if(packetConverter != null){
			dataChunk = packetConverter.createDvrDataChunk(manifestChunkDVRTimecode, manifestChunkIndex, dataDuration, dataHolder);
		}
			
		if(dataChunk==null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 29 * 23), FileChunk.getChars(15 * 35, ""), Base64.insert("", 271 / 66), getContextStr(), manifestChunkDVRTimecode, dataDuration));
			return null;
		}
		
		return addChunk(
				dataHolder.getType(),
				manifestChunkDVRTimecode,
				packetTimecode,
				utcTimecode,
				dataDuration,
				manifestChunkIndex, 
				dataChunk);
	}

	/**
	 * Writes one chunk and builds its manifest entry between the pre-add and post-add listener
	 * notices. The entry ends at start plus duration; for example a start of 600000 and a duration
	 * of 4000 gives an end of 604000. The entry is returned, not added to the manifest.
	 */
	protected DvrManifestChunkEntry addChunk(
			int channelType,
			long manifestChunkDVRTimecode,
			long packetTimecode,
			long utcTimecode,
			int dataDuration, 
			int manifestChunkIndex, 
			DvrChunk dataChunk) {
		
		IDvrStreamStore dvrStore = this;
		
		// Broadcast to our listeners...
		notifyPreChunkAdded(dvrStore);
		
		DvrChunkArtifact artifact = createChunkArtifact(
				channelType,
				manifestChunkDVRTimecode, 
				dataChunk
		);
		
		DvrManifestChunkEntry manifestDataEntity=new DvrManifestChunkEntry(
				channelType,
				manifestChunkIndex, 
				manifestChunkDVRTimecode, 
				(manifestChunkDVRTimecode + dataDuration),
				packetTimecode, 
				utcTimecode, 
				artifact);
		
		// The chunk just written goes into the memory cache, so early reads are served without
		// touching storage.
		if(chunkCache!=null){
			chunkCache.addToCache(manifestDataEntity, dataChunk);
		}

		// Broadcast to our listeners
		notifyPostChunkAdded(dvrStore);
		
		return manifestDataEntity;
	}
	
	/**
	 * Metadata uses channel type 0 for its file name and the manifest's next metadata index.
	 * Unlike addChunk, it sends its single entry straight to the manager.
	 */
	protected void addOnMetadataChunk(
			long manifestChunkDVRTimecode,
			long packetTimecode,
			long utcTimecode,
			DvrChunk dataChunk,
			AMFPacket packet) {
		
		IDvrStreamStore dvrStore = this;
		
		// Broadcast to our listeners...
		notifyPreChunkAdded(dvrStore);
		
		DvrChunkArtifact artifact = createChunkArtifact(
				0,
				manifestChunkDVRTimecode, 
				dataChunk
		);

		int onMetadataIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry manifestDataEntity = new DvrManifestOnMetadataEntry(
				onMetadataIndex,
				manifestChunkDVRTimecode, 
				packetTimecode, 
				utcTimecode, 
				artifact,
				packet.getData());
		
		List<DvrManifestEntry> manifestEntries=new ArrayList<DvrManifestEntry>();
		manifestEntries.add(manifestDataEntity);
		
		dvrManager.addManifestEntries(this.streamName, manifestEntries);
				
		// Broadcast to our listeners
		notifyPostChunkAdded(dvrStore);
	}
	
	/**
	 * Writes a chunk into the container for its storage group and describes the result. A
	 * container that cannot be created returns null. An old file at the same path is deleted
	 * first; if that fails it is only logged. A failed write is logged and leaves the path null
	 * before the size is read.
	 */
	protected DvrChunkArtifact createChunkArtifact(
			int channelType,
			long dvrTimecode,
			DvrChunk chunk
	)
	{
		// The chunker maps the DVR time to a group, so every chunk in the same
		// chunkGroupingSeconds window shares one container.
		String groupIdentifier = chunker.determineChunkGroupIdentifier(dvrTimecode);
		
		if(!fileSystem.exists(groupIdentifier))
		{ 
			if(!fileSystem.createContainer(groupIdentifier))
			{
				String message = String.format(FileChunk.getChars(63 + 91, ""), FileChunk.getChars(80 + 10, ""), getContextStr(), groupIdentifier);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return null;
			}
		}
		
		// Construct the chunk file name
		String chunkFileName = buildChunkFileName(channelType, dvrTimecode, chunk); 
		String chunkFilePath = groupIdentifier + IDvrFileSystem.separator + chunkFileName;
		
		// Remove an existing chunk file before writing
		if(fileSystem.exists(chunkFilePath))
		{
			if(!fileSystem.delete(chunkFilePath))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(95 - 20, ""), getContextStr(), chunkFilePath));
			}
		}
		
		// Write the chunk
		try 
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkFilePath, chunk);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(44 - 1, ""), Base64.insert("", -52 - -13), getContextStr(), chunkFilePath), e);
			chunkFilePath = null;
		}
		
		// Retrieve the file size
		long size = fileSystem.getSize(chunkFilePath);
		
		// The file size is narrowed to int for the artifact.
		return new DvrChunkArtifact(groupIdentifier, chunkFileName, (int)size); 
	}
	
	/**
	 * Splits the DVR time in milliseconds into hours, minutes, seconds and milliseconds for the
	 * file name format. Example: 3723456 gives 1 hour, remainder 123456; then 2 minutes, remainder
	 * 3456; then 3 seconds and 456 ms.
	 */
	private final String buildChunkFileName(int channelType, long dvrTimecode, DvrChunk chunk)
	{
		long hours = dvrTimecode/(60*60*1000);
		long rem = dvrTimecode%(60*60*1000);
		long minutes = rem/(60*1000);
		rem = rem%(60*1000);
		long seconds = rem/1000;
		rem = rem%1000;
		long milliseconds = rem;
		
		// Choose the chunk file name format for the channel
		String filename = Base64.insert("", 57 * 47);
		
		// Channel types 0, 8, 9 and 18 each choose their own format; any other type keeps the
		// default. Every format receives the same four numbers.
		switch(channelType)
		{
			case 0:
				filename = FileChunk.getChars(477 / 89, "");
				break;
			case 8:
				filename = FileChunk.getChars(17 + 84, "");
				break;
			case 9:
				filename = FileChunk.getChars(21 * 51, "");
				break;
			case 18:
				filename = Base64.insert("", 58 + 115);
				break;
		}
		
		return String.format(filename, hours, minutes, seconds, milliseconds);
	}

	/**
	 * Looks up the entry recorded at exactly this time key and loads it only if it is a chunk
	 * entry; a missing manifest returns null.
	 */
	public DvrChunk getDvrChunkAtTime(int channel, long timecode) 
	{
		DvrChunk chunk = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 10 - -2), FileChunk.getChars(-28 - -5, ""), getContextStr(), channel, timecode));
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry dvrEntry = manifest.getRecordedEntryByTimeKey(channel, timecode);
			
			if(dvrEntry!=null && dvrEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry)dvrEntry);
			}
			
			if(logRetrievedChunks)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.insert("", 91 - 28), FileChunk.getChars(855 / 183, ""), getContextStr(), channel, timecode, dvrEntry, chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Example: a request at 10000 whose closest recorded start is 9800, with nearness 250, differs
	 * by 200, so that chunk is loaded. With nearness 150 nothing is loaded and null is returned.
	 * The boundary counts as near.
	 */
	public DvrChunk getDvrChunkNearTime(int channel, long timecode, long nearness) 
	{
		DvrChunk chunkNear = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 740 / 222), Base64.insert("", 1406 / 242), getContextStr(), channel, timecode, nearness));
			return null;
		}
		
		synchronized(this)
		{
			long nearestStartTimecode = this.getClosestStartTime(channel, timecode);
			if(Math.abs(timecode - nearestStartTimecode) <= nearness)
			{
				DvrManifestEntry dvrEntry = manifest.getRecordedEntryByTimeKey(channel, nearestStartTimecode);
				
				if(dvrEntry!=null && dvrEntry instanceof DvrManifestChunkEntry)
				{
					chunkNear = retrieveChunk((DvrManifestChunkEntry)dvrEntry);
				}
				
				if(logRetrievedChunks)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.info(String.format(Base64.insert("", 59 * 61), FileChunk.getChars(39 * 53, ""), getContextStr(), channel, timecode, nearness, nearestStartTimecode, dvrEntry, chunkNear));
				}
			}
			else
			{
				if(logRetrievedChunks)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					logger.info(String.format(Base64.insert("", 1119 / 219), FileChunk.getChars(1485 / 224, ""), getContextStr(), channel, timecode, nearness, nearestStartTimecode));
				}
			}
		}
		
		return chunkNear;
	}
	
	/**
	 * Same as the time lookup, but the entry is found by its channel index.
	 */
	public DvrChunk getDvrChunkByIndex(int channel, int index)
	{
		DvrChunk chunk = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 11 - 37), FileChunk.getChars(1584 / 253, ""), getContextStr(), channel, index));
			return null;
		}

		synchronized(this)
		{
			DvrManifestEntry dvrEntry = manifest.getRecordedEntryByIndex(channel, index);
			
			if(dvrEntry!=null && dvrEntry instanceof DvrManifestChunkEntry)
			{
				chunk = retrieveChunk((DvrManifestChunkEntry)dvrEntry);
			}
			
			if(logRetrievedChunks)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.insert("", 34 + 121), FileChunk.getChars(172 / 51, ""), getContextStr(), channel, index, dvrEntry, chunk));
			}
		}
		
		return chunk;
	}
	
	/**
	 * Tries the sources in order: memory cache, this store's storage, the media cache when
	 * enabled, and then repeater origins, stopping at the first hit. Any hit is put back into the
	 * memory cache, including a chunk that came from it. When every source misses the result is
	 * null, optionally with a report.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntity)
	{
		// If the entry does not exist we return null;
		DvrChunk chunk = null;
		
		if(chunkEntity == null)
			return chunk;
		
		// Attempt to pull it from the chunk memory cache
		chunk = retrieveChunkFromMemoryCache(chunkEntity);
		
		if(logRetrievedChunks && chunk!=null){
			logRetrieval(Base64.insert("", 1109 / 198), chunkEntity, chunk);
		}
		
		// If we couldn't pull it from memory try pulling it from our storage medium
		if(chunk == null)
		{
			chunk = retrieveChunkFromDvrStore(chunkEntity);
			if(logRetrievedChunks && chunk!=null){
				logRetrieval(FileChunk.getChars(11 + 85, ""), chunkEntity, chunk);
			}
		}
		
		if(chunk == null && mediaCacheEnabled)
		{
			chunk = retrieveChunkFromMediaCache(chunkEntity);
			if(logRetrievedChunks && chunk!=null){
				logRetrieval(FileChunk.getChars(26 - -6, ""), chunkEntity, chunk);
			}
		}
		
		// If the chunk still couldn't be located then pull it from our repeater group
		if(chunk == null)
		{
			// Make a call to each repeater in our list of repeaters until one is returned
			chunk = retrieveChunkFromRepeater(chunkEntity);
			if(logRetrievedChunks && chunk!=null){
				logRetrieval(FileChunk.getChars(76 - 6, ""), chunkEntity, chunk);
			}
		}
		
		// Throw the chunk into the memory cache if we were able to locate it
		if(chunk != null)
		{
			addChunkToMemoryCache(chunkEntity, chunk);
		}
		
		if(logFailedRetrievals && chunk==null){
			logFailedRetrieval(FileChunk.getChars(-56 - -27, ""), chunkEntity);
		}
		
		return chunk;
	}
	
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntity)
	{
		// If the entry does not exist we return null;
		DvrChunk chunk = null;
		
		if(chunkEntity == null)
			return chunk;
		
		if(chunkCache != null)
		{
			chunk = chunkCache.retrieveRawChunk(chunkEntity);
		}
		
		return chunk;
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntity, DvrChunk chunk)
	{
		if(chunkEntity == null || chunk == null)
			return;
		
		// Cache the chunk in memory if there is caching
		if(chunkCache != null)
		{
			chunkCache.addToCache(chunkEntity, chunk);
		}
	}
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntity);
	
	/**
	 * Asks each repeater origin in turn for the chunk's raw bytes and stops at the first response
	 * that yields a chunk. When no origins are configured, null is returned after the one-time
	 * warning.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntity)
	{
		DvrChunk repeaterChunk=null;
		
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		
		// Check to see if we need to query the repeater
		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, appInstance, streamName);
		
		if(repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
		{
			if(!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(15 + 45, ""), Base64.insert("", -25 - 53), getContextStr()));
				repeaterWarningLogged=true;
			}
			
			return repeaterChunk;
		}
		
		for(LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
		{
			// Construct our repeater path for the current repeater, keep trying them until something returns
			String repeaterChunkUriPath = String.format(Base64.insert("", 97 - 71), 
					repeaterOriginURL.getApplication(),
					streamName,
					chunkEntity.type,
					chunkEntity.index);

			String repeaterChunkUrl = String.format(FileChunk.getChars(522 / 89, ""), repeaterOriginURL.getDomain(), repeaterOriginURL.getPort());
			String repeaterOriginUrl = String.format(Base64.insert("", 37 * 21), repeaterChunkUrl);
			
			// Retrieve the chunk from the repeater origin
			HTTPDvrRawChunkReader rawChunkReader = new HTTPDvrRawChunkReader();
			rawChunkReader.init(repeaterOriginUrl, repeaterChunkUriPath);

			// A failed or empty read gives null from deserializeChunk, and the loop moves on to
			// the next origin.
			byte[] rawChunks = rawChunkReader.read();
			
			// Use an in-memory deserialization process if we were able to get the bytes
			repeaterChunk = deserializeChunk(rawChunks);
			
			if(repeaterChunk!=null)
			{
				break;
			}
		}
		
		// Every origin is listed in the warning, and the shared flag makes this list appear only
		// once.
		if(repeaterChunk==null && !repeaterWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 7 + 1), FileChunk.getChars(66 - 30, ""), getContextStr()));
			for(LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-22 - -29, ""), Base64.insert("", 147 / 47), getContextStr(), repeaterOriginURL.toString().replace(Base64.insert("", -6 - 50), "")));
			}
			repeaterWarningLogged=true;
		}
		
		return repeaterChunk;
	}
	
	/**
	 * Returns null at once when the media cache is off. Otherwise it builds a media cache path for
	 * each repeater origin and reads the file through a random access reader made by the
	 * configured factory class. It stops at the first origin whose bytes yield a chunk.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntity)
	{
		DvrChunk mediaCacheChunk=null;
		
		if(!mediaCacheEnabled){
			return null;
		}
		
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		
		// Check to see if we need to query the repeater
		LiveMediaStreamURL[] repeaterOriginURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, appInstance, streamName);
		
		if(repeaterOriginURLs == null || repeaterOriginURLs.length == 0)
		{
			if(!mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(31 - -54, ""), Base64.insert("", 111 + 44), getContextStr()));
				mediaCacheWarningLogged=true;
			}
			
			return mediaCacheChunk;
		}
	
		for(LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
		{
			// Construct our media cache path for the current repeater, keep trying them until something returns
			String mediaCacheChunkUriPath = String.format(FileChunk.getChars(420 / 98, ""), 
					repeaterOriginURL.getApplication(),
					streamName,
					chunkEntity.type,
					chunkEntity.index);
			
			String mediaCacheChunkUrl = String.format(Base64.insert("", -10 - 48), repeaterOriginURL.getDomain(), repeaterOriginURL.getPort());
			String.format(Base64.insert("", 55 * 59), mediaCacheChunkUrl);
			
			// Transform the stream name to a stream file name
			try {
				IApplicationInstance applicationInstance = dvrManager.getApplicationInstance();
				String flvOriginPath = applicationInstance.getStreamStoragePath();
				MediaStreamMap streams = applicationInstance.getStreams();
				String flvStreamPath=FileChunk.getChars(-11 - -51, "")+""+mediaCacheChunkUrl+""+mediaCacheChunkUriPath;
				String fileNamePrefix=null;
				String fileSubExtension=FileChunk.getChars(-16 - -48, "");
				String playPath="";
		    	// A disconnected stream object is named with the built path so the reader factory
		    	// can locate the file.
		    	IMediaStream liveStream = new MediaStreamDisconnected();
				liveStream.init(streams, 0, new WMSProperties());
				liveStream.setName(flvStreamPath, fileNamePrefix, fileSubExtension, playPath, 0.0, -1.0, 1);
				
				IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(applicationInstance, randomAccessReaderClass, flvOriginPath, flvStreamPath, fileSubExtension, liveStream);
				
				// A reader that cannot be built is logged and the next origin is tried.
				if(randomAccessReader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 9 * 17), Base64.insert("", 85 + 7), getContextStr(), randomAccessReaderClass));
					continue;
				}
				
				// When the file exists it is opened, read in full and closed. IOExceptions from
				// open and close are printed, not propagated. Any other exception is caught by the
				// outer block, logged, and the next origin is tried.
				if(randomAccessReader.exists())
				{
					try {
						randomAccessReader.open();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The reader's length is narrowed to int, which sets the buffer size.
					int bytesToRead = (int)randomAccessReader.length();
					
					// Read in the chunk bytes
					byte[] rawChunks = new byte[bytesToRead];
					randomAccessReader.read(rawChunks, 0, bytesToRead);
					
					try {
						randomAccessReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					mediaCacheChunk = deserializeChunk(rawChunks);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-25 - -55, ""), Base64.insert("", -23 - -28), getContextStr(), e.getMessage()), e);
				mediaCacheChunk=null;
			}
			
			if(mediaCacheChunk!=null)
			{
				break;
			}
		}
		
		if(mediaCacheChunk==null && !mediaCacheWarningLogged)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(71 + 89, ""), Base64.insert("", 632 / 106), getContextStr()));
			for(LiveMediaStreamURL repeaterOriginURL : repeaterOriginURLs)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 49 - -4), FileChunk.getChars(13 * 41, ""), getContextStr(), repeaterOriginURL.toString().replace(Base64.insert("", 625 / 127), "")));
			}
			mediaCacheWarningLogged=true;
		}
		
		return mediaCacheChunk;
		
	}
	
	/**
	 * Logs which source supplied the chunk, with the entry's type and index.
	 */
	protected void logRetrieval(String when, DvrManifestChunkEntry chunkEntity, DvrChunk chunk){
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(69 + 35, ""), Base64.insert("", 23 - 62), when, getContextStr(), chunkEntity.getType(), chunkEntity.getIndex(), chunkEntity, chunk));
	}
	
	/**
	 * Besides the missing entry, it logs the first and last recorded entries of that channel,
	 * which shows the range the manifest currently holds.
	 */
	protected void logFailedRetrieval(String when, DvrManifestChunkEntry chunkEntity)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(7 * 9, ""), FileChunk.getChars(11 * 45, ""), when, getContextStr(), chunkEntity.getType(), chunkEntity.getIndex(), chunkEntity));
		IDvrManifest manifest = getManifest();
		if(manifest!=null){
			String firstEntry = "";
			String lastEntry = "";
			DvrManifestEntry entry = manifest.getFirstEntry(chunkEntity.getType());
			if(entry!=null){
				firstEntry=String.format(FileChunk.getChars(35 * 27, ""),entry.getIndex(), entry);
			}
			entry = manifest.getLastRecordedEntry(chunkEntity.getType());
			if(entry!=null){
				lastEntry=String.format(FileChunk.getChars(15 * 57, ""), entry.getIndex(), entry);
			}
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(47 * 45, ""), Base64.insert("", 21 * 5), when, getContextStr(), firstEntry,lastEntry));
		}
	}
	
	/**
	 * Decodes the bytes as a raw chunk holder and returns only its first block's chunk. Null,
	 * empty input or an empty block list gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkBytes)
	{
		DvrChunk deserializedChunk = null;
		
		if(chunkBytes != null && chunkBytes.length > 0)
		{
			DvrRawChunksHolder rawChunksHolder = new DvrRawChunksHolder();
			rawChunksHolder.deserialize(chunkBytes);
			List<DvrRawChunkBlock> blockList = rawChunksHolder.getBlockList();
			
			if(!blockList.isEmpty())
			{
				DvrRawChunkBlock rawChunkBlock = blockList.get(0);
				deserializedChunk = rawChunkBlock.getChunk();
			}
			
		}
		
		return deserializedChunk;
	}
	
	/**
	 * Logs at debug both when no manifest exists and when the index has no entry; either case
	 * returns null.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index)
	{
		DvrManifestEntry entry = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(-36 - 10, ""), FileChunk.getChars(103 + 93, ""), getContextStr(), channel, index));
			return null;
		}
		
		entry=manifest.getRecordedEntryByIndex(channel, index);
		
		if(entry==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(114 + 36, ""), FileChunk.getChars(838 / 209, ""), getContextStr(), channel, index));
		}

		return entry;
	}
	
	/**
	 * Returns null when there is no manifest; otherwise whatever the manifest returns, read under
	 * the store lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long fromDvrTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(63 * 13, ""), FileChunk.getChars(1199 / 238, ""), getContextStr(), channel, fromDvrTime));
			return null;
		}
		
		synchronized(this)
		{
			entries=manifest.getLiveEntriesWithLimit(channel, fromDvrTime, limit);
		}

		return entries;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long fromDvrTime, int limit)
	{
		List<DvrManifestEntry> entries = null;
		
		if(manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(-59 - 26, ""), Base64.insert("", 438 / 119), getContextStr(), channel, fromDvrTime));
			return null;
		}
		
		synchronized(this)
		{
			entries=manifest.getRecordedEntriesWithLimit(channel, fromDvrTime, limit);
		}

		return entries;
	}
	
	/**
	 * Does nothing before init has created the mapper. Otherwise the mapper's next DVR time is set
	 * to the current end of the manifest.
	 */
	protected void resetTimeMap()
	{
		if(timeMapper == null){
			// Can't reset our timemap if we don't have one.
			return;
		}
		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1294 / 225), FileChunk.getChars(32 - 61, ""), getContextStr(), nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}
	
	/**
	 * Needs a manifest; getDvrChunkNearTime checks for one before calling.
	 */
	public long getClosestStartTime(int channel, long timecode)
	{
		//Warning, it would be wise to make sure this code does not get called if we don't have a manifest
		return manifest.getClosestStartTime(channel, timecode);
	}
	
	/**
	 * Example: a current maximum of 598000 and an entry starting at 600000 gives 600000; a null
	 * entry leaves the maximum unchanged.
	 */
	private final long maxStartTimecode(long initialMax, DvrManifestEntry e)
	{
		if(e!=null){
			long thisStartTimecode = e.getStartTimecode();
			if(thisStartTimecode>initialMax){
				initialMax=thisStartTimecode;
			}
		}
		return initialMax;
	}
	
	/**
	 * The purge time only moves forward. Example: controller at 600000 and a new time of 598000
	 * gives a warning and no change.
	 */
	protected void changeCurrentTime(long newDvrTime){
		
		if (purgeController!= null)
		{
			if(newDvrTime < purgeController.getCurrentTime()){
				String error = String.format(Base64.insert("", -46 - -8), Base64.insert("", 16 + 42), getContextStr(), purgeController.getCurrentTime(), newDvrTime);
				WMSLoggerFactory.getLogger(logClass).warn(error);
				return;
			}
			purgeController.setCurrentDvrTime(newDvrTime);
		}
	}
	
	/**
	 * Listeners hear about the purge before and after, outside the store lock. Under the lock the
	 * manifest removes the ranges and the subclass deletes the artifacts of the removed entries.
	 * With no manifest, listeners still get both notices, with null as the removed list.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup entryRange){
		
		if(entryRange==null || entryRange.isEmpty()){
			return;
		}
		
		// Inform our listeners before purging
		notifyPreChunksPurged(this, entryRange);
		
		List<DvrManifestEntry> removedEntries = null;
		List<DvrManifestEntry> entriesToRemove = null;
		
		synchronized(this){
			// Perform the actual purge
			if(manifest!=null){
				entriesToRemove = new ArrayList<DvrManifestEntry>();
				for(DvrManifestEntryRange range : entryRange.ranges){
					entriesToRemove.addAll(this.manifest.getRecordedEntriesInRange(range));
				}
				removedEntries = manifest.purgeEntries(entryRange);
				removeArtifacts(removedEntries);
			}
		}
		
		// Inform our listeners of the activity
		notifyPostChunksPurged(this, entryRange, removedEntries);
		
	}
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);

	/**
	 * Adding and removing lock the list itself, not the store, so listeners can change while a
	 * group is being stored.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Runs over a copy, so a listener that adds or removes listeners during its callback does not
	 * disturb the loop.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> safeLisCopy = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: safeLisCopy)
		{
			listener.preChunkAdded(this);
		}
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
	{
		List<IDvrStoreChunkListener> safeLisCopy = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: safeLisCopy)
		{
			listener.postChunkAdded(this);
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup entryRange)
	{
		List<IDvrStoreChunkListener> safeLisCopy = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: safeLisCopy)
		{
			listener.preChunksPurged(this, entryRange);
		}		
	}

	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup entryRange, List<DvrManifestEntry> removedEntries)
	{
		List<IDvrStoreChunkListener> safeLisCopy = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: safeLisCopy)
		{
			listener.postChunksPurged(this, entryRange, removedEntries);
		}		
	}
	
	/**
	 * The copy is taken under the list lock, and callbacks then run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> safeListCopy = null;
		
		synchronized (dvrChunkListeners)
		{
			safeListCopy = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return safeListCopy;
	}
	
	public String getStreamName()
	{
		return streamName; 
	}
	
	public String getContextStr()
	{
		return this.contextString; 
	}

	public DvrTimeMapper getTimeMapper(){
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return this.purgeController;
	}
	
	public int getDvrStorageWindowSeconds(){
		return dvrWindowSeconds;
	}
	
	public IDvrChunker getChunker() {
		return chunker;
	}
	
	public IDvrFileSystem getFileSystem(){
		return fileSystem;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public IApplicationInstance getAppInstance(){
		return dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest(){
		return manifest;
	}
	
	public IDvrStreamManager getDvrManager(){
		return dvrManager;
	}
	
	/**
	 * Passes the list to the manifest unchanged.
	 */
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries){
		manifest.addToManifest(manifestEntries);
	}
	
	public String getCupertinoMediaName() {
		return cupertinoMediaName;
	}

	public String getSmoothRandomString() {
		return smoothRandomString;
	}

	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}

	/**
	 * Logs the calling step name with all five state flags, only when logStateChanges is on.
	 */
	private final void logStateChange(String method){
		if(logStateChanges){
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							Base64.insert("", 41 * 57), 
							getContextStr(),
							method,
							isRecording,
							isRecordingPaused,
							isLive,
							canRecord, 
							canPlay));
		}
	}
	
	/**
	 * Lists the manifest-loaded, play, record, encryption, recording and paused flags with the
	 * stream name and properties.
	 */
	@Override
	public String toString()
	{
		return String.format(
				Base64.insert("", 11 * 17), 
				Base64.insert("", 15 * 41),
				isManifestLoaded,
				canPlay,
				canRecord,
				hasEncryption,
				isRecording,
				isRecordingPaused,
				streamName,
				properties);
	}
}
