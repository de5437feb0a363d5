/*
 * Base for live-stream DVR recorders; it queues stream callbacks and replays them on a pool thread
 * into the subclass's handlers. The constructor throws LicensingException unless its checks pass.
 * init merges properties, reads tuning values, may start recording and registers for idle
 * callbacks. handlePacket, startStream and resetStream only enqueue events, and addRecorderEvent
 * schedules run so that at most one run drains the queue at a time. Idle callbacks drive
 * checkTimeout, which removes the recorder once the stream stops being touched. Recording control
 * goes to a DVR manager picked from the application's packetizers.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	static public final int EVENT_PACKET = 0;
	static public final int EVENT_STARTSTREAM = 1;
	static public final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap per run; because run checks the count before taking the next event, a cap of 20
	 * lets one run handle 21 events before it yields.
	 */
	static public final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;

	protected IApplicationInstance appInstance = null;

	/**
	 * Both timeouts are in milliseconds: 300000 after the last touch and 60000 before the first.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	protected int streamStartupTimeout = 1 * 60 * 1000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 marks "not yet set"; checkTimeout treats a never-touched stream differently from one that
	 * has gone quiet.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250; //ms
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO queue of pending events; it and isRunning are only read or changed under runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
		
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = false;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	
	/**
	 * One queued callback; type is one of the EVENT_ constants, and packet is set only for
	 * EVENT_PACKET.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}

	protected IDvrStreamManager dvrManager;
	/**
	 * Serialises createDvrManager so concurrent calls do not interleave while picking a manager.
	 */
	protected Object lock = new Object();
	
	/**
	 * Called only from run on a pool thread, one event at a time and in arrival order, so
	 * implementations see callbacks sequentially.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Reads entries from MediaStreamBase.sinfo and requires two derived strings to occur in a
	 * decoded value; any failure, including a missing entry or bad cast, ends as
	 * LicensingException, so construction fails.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try{
			String key = (String)MediaStreamBase.sinfo.get("");
			
			String ver = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			
			if (ver.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(129 - 82, "")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (ver.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 45 * 27)) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// Validation only logs problems; init continues even when the store or storage directory
		// is not configured.
		validateDvrConfig();
		
		// Order matters: the application instance's DVR properties are added second, so they
		// override the recorder item's values for the same key.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.getChars(-47 - -64, ""), FileChunk.getChars(924 / 202, ""),getContextStr(),properties));

		// Each value is read from the merged properties and falls back to the field's current
		// default when absent.
		streamTimeout = properties.getPropertyInt(FileChunk.getChars(19 * 31, ""),streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.insert("", 13 * 27),streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(53 * 57,""),checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.getChars(93 - 10, ""),maxEventsPerRun);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.getChars(-114 + 120,""),shouldStartRecordingOnStartup);
		
		// Recording may start here, before idle registration, so timeout checks begin only after
		// the manager lookup.
		if(shouldStartRecordingOnStartup())
			startRecording();
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

	}
	
	/**
	 * Re-runs the manager lookup on every call; returns null and logs a warning when no packetizer
	 * supplies an IDvrStreamManager.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();

		if(dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(41 * 7, ""), Base64.insert("", 17 - 29),getContextStr()));

		return dvrManager;
	}
	
	/**
	 * Logs an error when the application's DVR store name is empty or not defined on the virtual
	 * host, and another when its storage directory is empty.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		DvrApplicationContext appDvrContext = appInstance.getDvrApplicationContext();
		String storeName = appDvrContext.getStoreName();
		
		if(StringUtils.isEmpty(storeName))
			logger.error(String.format(FileChunk.getChars(15 + 64, ""),Base64.insert("", -3 - 1),getContextStr()));
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.insert("", 21 - 54), FileChunk.getChars(227 / 38, ""), getContextStr(), storeName));
		
		if(StringUtils.isEmpty(appDvrContext.getStorageDir()))
			logger.error(String.format(Base64.insert("", 28 - -6), Base64.insert("", 97 - 55), getContextStr()));
		
		
	}
	
	/**
	 * Splits the application's packetizer list on a delimiter, trims each name and drops empty
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> parsePacketizerNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		
		String liveStreamPacketizers = appInstance.getLiveStreamPacketizerList();
		if(liveStreamPacketizers != null)
		{
			liveStreamPacketizers = liveStreamPacketizers.replace("", "").replace("", "");
			String packetizerNames[] = liveStreamPacketizers.split(Base64.insert("", 127 - 84));
			
			for(int p=0;p<packetizerNames.length;p++)
			{
				String packetizerName = packetizerNames[p].trim();
				if(packetizerName.length() > 0)
	                list.add(packetizerName);
			}
		}
		
		return list;
	}
	
	protected void createDvrManager()
	{        	
		// Without an application instance or stream names there is nothing to look up, so
		// dvrManager keeps its previous value.
		if(appInstance == null || streamName == null || recordingStreamName == null)
				return;

        synchronized(lock)
        {
    		try{
            	MediaStreamMap streams = appInstance.getStreams();
            	
            	LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
            	
            	ArrayList<String> packetizerNames = parsePacketizerNames();

		        for(Iterator<String> it = packetizerNames.iterator(); it.hasNext();)
		        {
		        	IDvrStreamManager tmpDvrManager = null;
		        	
		        	String packetizerName = it.next();
		        	
		        	// Names with no packetizer definition on the virtual host are skipped before
		        	// any packetizer is fetched.
		        	if(packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
		        		continue;
		        	
		        	ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
		
		        	// Only packetizers that also implement IDvrStreamManager can serve as the
		        	// manager.
		        	if(packetizer instanceof IDvrStreamManager)
		        		tmpDvrManager = (IDvrStreamManager)packetizer;
		        	
		        	if(tmpDvrManager == null)
		        		continue;
		
		        	// The loop does not stop at a match, so the last matching packetizer in list
		        	// order wins; a failed lookup leaves any earlier manager in place.
		        	this.dvrManager = tmpDvrManager;
		        }
    		}catch(Exception ex){
    			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -22 - 55), ex);
    		}
        }
        
        if(dvrManager == null)
        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(39 * 39,""), FileChunk.getChars(21 * 15, ""), getContextStr()));

	}
	
	/**
	 * Drains the event queue on a pool thread; eventHolder is null on the first pass, so the loop
	 * begins by taking an event.
	 */
	public void run()
	{
		boolean moreEvents = false;
		int eventCount = 0;
		DvrRecorderEventHolder eventHolder = null;
		
		while(true)
		{
			if(eventHolder != null)
			{
				try
				{
					switch(eventHolder.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(eventHolder.stream,eventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(eventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(eventHolder.stream);
							break;
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(getContextStr(), ex);
				}
				eventCount++;
			}
			
			moreEvents = false;
			synchronized(runnerLock)
			{
				// Clearing isRunning before leaving lets addRecorderEvent or the resubmit below
				// schedule a fresh run.
				if(eventCount > maxEventsPerRun)
				{
					isRunning = false;
					moreEvents = true;
					break;
				}
				// An empty queue ends the run with isRunning false, so the next added event
				// schedules a new run.
				if(events.size() > 0)
					eventHolder = events.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// hand the remaining events to a fresh run on the thread pool
		if(moreEvents)
		{
			// Re-checking isRunning avoids a second concurrent run if addRecorderEvent already
			// scheduled one between the two locked blocks.
			synchronized(runnerLock)
			{
				if(!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * Adding and the isRunning test share one lock, so an event added while a run is ending is
	 * either taken by that run or triggers a new one.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder eventHolder)
	{
		synchronized(runnerLock)
		{
			events.add(eventHolder);
			if(!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	/**
	 * Called when a packet is available. 
	 */
	public void handlePacket(IMediaStream stream, AMFPacket avp)
	{
		// The timestamp is taken at enqueue time, not when the subclass later handles the packet.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(avp, System.currentTimeMillis())));
	}	
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Called when the stream has started
	 */
	public void startStream(IMediaStream stream)
	{
		// The stream field is updated at once, before the queued start event is handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	/**
	 * Called when the stream is reset
	 */
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Any exception, such as one from a null recordingStreamName, is swallowed and the text built
	 * so far is returned.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		try
		{			
			if(appInstance != null)
				contextStr = appInstance.getApplication().getName()+""+appInstance.getName();
			
			contextStr += ""+streamName;
			
			// The recording name is appended only when it differs from the stream name.
			if(!recordingStreamName.equals(streamName))
				contextStr += ""+recordingStreamName;
			
		}catch(Exception ex){}
		
		return contextStr;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Throttles timeout checks: the first call always checks; with an interval of 250, checks at
	 * 1000 and 1250 run while one at 1200 is skipped.
	 */
	@Override
	public void onIdle(long epoch)
	{
		if(lastCheckTime == -1 || (epoch-lastCheckTime >= checkTimeoutInterval))
		{
			lastCheckTime = epoch;
			checkTimeout(epoch);
		}
	}

	/**
	 * Marks the recorder inactive, stops any recording and stops idle callbacks; queued events are
	 * left in the queue.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
			
		//Ensure we stop recording
		if(dvrManager != null)
			dvrManager.stopRecording();
			
		if(appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);

	}

	public boolean isActive()
	{
		boolean isRecorderActive = false;
		
		synchronized(timeoutLock)
		{
			isRecorderActive = isActive;
		}
		
		return isRecorderActive;
	}

	public void touch(long epoch)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = epoch;
		}
	}

	/**
	 * Until the first touch, the first check records a start time and later checks time out once
	 * the startup limit passes (start 0, limit 60000: epoch 60001 times out); after a touch, the
	 * gap since the last touch is compared with streamTimeout.
	 */
	protected void checkTimeout(long epoch)
	{
		boolean timedout = false;
		
		synchronized(timeoutLock)
		{
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
					lastStreamStartTime = epoch;
				else
				{
					if(epoch-lastStreamStartTime > streamStartupTimeout)
						timedout = true;
				}
			}
			else if(epoch-lastStreamUpdate > streamTimeout)
				timedout = true;
		}
		
		if(timedout)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 184), Base64.insert("", 62), getContextStr()));
			
			// Removal runs outside timeoutLock and is keyed by the stream and recorder names.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Reads under timeoutLock so checkTimeout and callers see a consistent value.
	 */
	public int getStreamTimeout()
	{
		int result = 0;
		synchronized(timeoutLock)
		{
			result = streamTimeout;
		}
		return result;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		int result = 0;
		synchronized(timeoutLock)
		{
			result = streamStartupTimeout;
		}
		return result;
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	/**
	 * Without a manager the recorder reports not recording.
	 */
	public boolean isRecording()
	{
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Like pause and resume below, returns true only when a manager exists and it returns a
	 * non-null stream store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore= dvrManager.stopRecording();
		
		return dvrStreamStore != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore= dvrManager.pauseRecording();
		
		return dvrStreamStore != null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore= dvrManager.resumeRecording();
		
		return dvrStreamStore != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

}
