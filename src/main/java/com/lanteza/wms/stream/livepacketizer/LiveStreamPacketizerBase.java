/*
 * Queues packet, start and reset events from live streams and passes them in arrival order to the
 * subclass's internal handlers on the virtual host's handler thread pool. handlePacket,
 * startStream and resetStream append to the shared event list under runnerLock; the first append
 * while no runner is active submits this object as a Runnable, and run drains the list until it is
 * empty or the per-run limit is reached, then resubmits itself. Separately, the idle-worker
 * callback checks on an interval whether the stream has stopped being touched and, if so, asks the
 * application's streams to remove this packetizer. init must run before any event is added, since
 * scheduling goes through the application instance it sets.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable 
{
	/**
	 * Event type codes stored in PacketizerEventHolder and dispatched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;

	public static final int MAXEVENTSPERRUN = 20; 
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int	streamTimeout = 12 * 1000;
	/**
	 * Defaults to twice the initial stream timeout (24000 ms); it is computed once, so later
	 * changes to streamTimeout do not move it.
	 */
	protected int	streamStartupTimeout = streamTimeout << 1;
	protected int 	maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means "not yet": no touch received, no timeout check run, no idle tick seen.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeout values.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false; // Live repeater
	protected boolean isRepeaterEdge = false;
	/**
	 * FIFO of pending events, read and written only while holding runnerLock.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * One queued event; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		public PacketizerEventHolder(int eventType,IMediaStream stream,AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}		
		public PacketizerEventHolder(int eventType,IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}		
	}	
	/**
	 * True while a runner is submitted or working, so only one runner takes events from the list
	 * at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	protected IMediaStream startStream = null;
	
	/**
	 * Queue cap; an event arriving while the list holds more than this many entries is dropped, so
	 * with 10000 the list can reach 10001.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts consecutive dropped events; any successful add resets it to zero.
	 */
	protected int maxEventCountErrors = 0;
	
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		// The application's properties are put after the item's, so on a shared key the
		// application's value is the one kept.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each tunable is looked up in the merged properties with the field's current value as the
		// second argument.
		this.streamTimeout = this.properties.getPropertyInt(FileChunk.getChars(176 / 41, ""), this.streamTimeout);
		this.streamStartupTimeout = this.properties.getPropertyInt(Base64.insert("", 5 + 86), this.streamStartupTimeout);
		this.checkTimeoutInterval = this.properties.getPropertyInt(FileChunk.getChars(416 / 67, ""), this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(Base64.insert("", 57 - -63), this.maxEventsPerRun);
		
		// Registers for onIdle callbacks, which drive the stream timeout check; shutdown
		// unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Subclass hooks, called only from run, one event at a time.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	
	public abstract void internalStartStream(IMediaStream stream);
	
	public abstract void internalResetStream(IMediaStream stream);
	
	public void run()
	{
		boolean rescheduleRunner = false;
		int eventsThisRun = 0;
		
		PacketizerEventHolder eventHolder = null;
		while(true)
		{
			// eventHolder is null on the first pass, so the loop goes straight to fetching an
			// event.
			if (eventHolder != null)
			{
				try 
				{
					switch(eventHolder.eventType)
					{
					case EVENT_PACKET:
						this.internalHandlePacket(eventHolder.stream,eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						this.internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						this.internalResetStream(eventHolder.stream);
						break;
					}
				}
				catch (Exception e) 
				{
					// A failing handler is logged and the loop moves on, so one bad event does not
					// stall the queue.
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class);
					logger.error(FileChunk.getChars(19 + 44, "")+e.toString());						
				}
				
				// Failed events count toward the per-run limit as well.
				eventsThisRun++;
			}
			
			synchronized(this.runnerLock)
			{
				// The check is strict and made before each fetch, so with the default of 20 a run
				// handles 21 events before yielding.
				if (eventsThisRun > this.maxEventsPerRun)
				{
					// Cleared before leaving so that either the reschedule below or a new
					// addPacketizerEvent can start the next runner.
					this.isRunning = false;
					rescheduleRunner = true;
					break;
				}
								
				if (this.events.size() > 0)
					eventHolder = this.events.remove(0);
				else
				{
					this.isRunning = false;
					break;
				}
				
			}
		}
		
		// Resubmitting instead of looping returns the pool thread between batches while leftover
		// events still get handled.
		if (rescheduleRunner)
		{
			synchronized(this.runnerLock)
			{
				// Checked again because addPacketizerEvent may already have submitted a runner
				// between the two locked blocks.
				if (!this.isRunning)
				{
					this.isRunning = true;
					this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}			
		}
		
	}	
	
	/**
	 * Appends an event and starts a runner if none is active; a full queue drops the event and
	 * only logs.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder eventHolder)
	{
		boolean eventOverflow = false;
		
		synchronized(this.runnerLock)
		{
			if (this.events.size() > this.maxEventCount)
				eventOverflow = true;
			else
			{
				this.events.add(eventHolder);
				this.maxEventCountErrors = 0;
				
				if (!this.isRunning)
				{
					this.isRunning = true;
					this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
		
		if (eventOverflow)
		{
			// Warns on the first drop and every 500th after it: counts 0, 500, 1000 and so on.
			if ((this.maxEventCountErrors % 500) == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class);
				logger.warn(Base64.insert("", 706 / 192) + this.maxEventCountErrors);						
			}
			this.maxEventCountErrors++;
		}
		
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}	
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Set before queuing, so getStartStream returns this stream even before the handler has
		// run.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
		
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public String getContextStr()
	{
		// streamName alone, or "" when it is null; with an application instance set, the
		// application name, instance name and stream name are joined instead.
		String contextStr = streamName == null? "":streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}
		
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	

	
	/**
	 * Default no-ops; -1 from getRepeaterLastSeqence means no sequence is available.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterArray,long startAt)
	{
	}
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterArray,long startAt)
	{
	}
	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	public void onIdle(long currentTime) 
	{
		// check for timeout every x milliseconds... configurable
		if (lastCheckTime == -1L || (currentTime - lastCheckTime) >= checkTimeoutInterval)
		{
			// With the default 250 ms interval, idle ticks at 0, 100 and 250 ms run the check at 0
			// and 250 only.
			lastCheckTime = currentTime;
			checkTimeout(lastCheckTime);
		}
	}
	
	/**
	 * Marks the packetizer inactive under timeoutLock, then stops the idle callbacks.
	 */
	public void shutdown() 
	{
		synchronized(timeoutLock) 
		{
			isActive =  false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);		
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock) 
		{
			return isActive;
		}
	}
	
	public void touch(long currentTime) {
		synchronized(timeoutLock) 
		{
			lastStreamUpdate = currentTime;
		}
	}
	
	/**
	 * Asks for removal of this packetizer when touch has gone quiet for too long.
	 */
	protected void checkTimeout(long currentTime)
	{
		boolean didTimeout = false;
		
		// Repeaters and repeater edges never time out here.
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock) 
		{
			// Never touched: the first check records a start time, and with the 24000 ms default a
			// check more than 24000 ms later times out; once touched, a gap over 12000 ms does.
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
					lastStreamStartTime  = currentTime;
				else if ((currentTime - lastStreamStartTime) > streamStartupTimeout)
					didTimeout = true;
					
			}
			else if ((currentTime - lastStreamUpdate) > streamTimeout)
				didTimeout = true;
		}
		
		// Removal is requested outside timeoutLock.
		if (didTimeout)
			this.appInstance.getStreams().removeLiveStreamPacketizer(streamName, this.packetizerName);
	}	
	
	public int getStreamTimeout() 
	{
		synchronized(timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeout) 
	{
		synchronized(timeoutLock) {
			this.streamTimeout = timeout;
		}
	}

	public int getStreamStartupTimeout() 
	{
		synchronized(timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeout) 
	{
		synchronized(timeoutLock) {
			this.streamStartupTimeout = timeout;
		}
	}
	
	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio() 
	{
		return packetizeAudio;
	}
	public void setPacketizeAudio(boolean packetizeAudio) 
	{
		this.packetizeAudio = packetizeAudio;
	}
	public boolean isPacketizeVideo() 
	{
		return packetizeVideo;
	}
	public void setPacketizeVideo(boolean packetizeVideo) 
	{
		this.packetizeVideo = packetizeVideo;
	}
	public boolean isPacketizeData() 
	{
		return packetizeData;
	}
	public void setPacketizeData(boolean packetizeData) 
	{
		this.packetizeData = packetizeData;
	}
	public int getMaxEventCount() 
	{
		return maxEventCount;
	}
	/**
	 * Read by addPacketizerEvent under runnerLock on every add.
	 */
	public void setMaxEventCount(int maxEventCount) 
	{
		this.maxEventCount = maxEventCount;
	}

}
