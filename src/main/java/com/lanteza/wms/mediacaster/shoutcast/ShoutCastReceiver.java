/*
 * Pulls a live audio stream from a remote HTTP source over a MINA session and republishes it as a
 * clientless stream inside an application instance. init sets up and starts publishing the stream,
 * then resolves the stream name to a URL, which hands a Reconnector to the vhost thread pool; that
 * loop opens and registers the session. Received bytes go through onData into a decoder whose
 * callbacks land in FrameReceiver, which turns MP3 or AAC frames into timed audio packets and
 * metadata into AMF data packets. The watchdog, sessionClosed and resetConnection all go through
 * scheduleReconnect, where the reconnectPending flag allows only one queued or running
 * Reconnector. The inherited lock guards connection and stream state, reconnectLock guards the
 * reconnect and watchdog flags, and the listener set is guarded by its own monitor.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the media caster, the data sink for the session handler, and the metadata listener for
 * the decoder.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Set to null by connectSession and created again by the first onData call after it, so each
	 * session starts with a fresh parser.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Set to null by resetStream at the start of every Reconnector run, so the next decoder starts
	 * with new timecode and format state.
	 */
	private FrameReceiver frameReceiver = null;
	
	/**
	 * url comes from resolveUrl. redirectUrl comes from doRedirect and takes precedence in
	 * connectSession. teardown clears both.
	 */
	private ShoutCastURL url = null;
	private ShoutCastURL redirectUrl = null;
	
	private ShoutCastSessionHandler sessionHandler = null;
	
	/**
	 * Checked by the Reconnector, sessionClosed and resetConnection before any connect attempt or
	 * reschedule.
	 */
	private boolean connectEnabled = false;
	/**
	 * True from the moment scheduleReconnect queues a Reconnector until that Reconnector exits.
	 */
	private boolean reconnectPending = false;
	/**
	 * While this is true, the Reconnector keeps sleeping and makes no connect attempts, so a
	 * watchdog pass and a connect never overlap.
	 */
	private boolean watchdogActive = false;
	private Object reconnectLock = new Object();
	
	/**
	 * Read by MetaDataProvider outside the lock, which is why this is an AtomicReference.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Packets are appended in arrival order. onStreamStart scans them on the assumption that their
	 * absolute timecodes ascend.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	
	private String characterEncoding = FileChunk.getChars(41*51,"");
	
	/**
	 * Number of MP3 frames merged into one audio packet. A value of 1 or less sends each frame as
	 * its own packet.
	 */
	private int packetBatchSize = 4;
	private int maxQueuedPackets = 1;
	
	/**
	 * The notify methods copy this set under its monitor and call listeners outside it, so a
	 * listener can add or remove listeners during a callback.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, metadata still reaches listeners but is neither stored nor written into the
	 * stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	/**
	 * Media caster type is fixed at 2. The session handler is built once and reused for every
	 * connection; only its path changes per connect.
	 */
	public ShoutCastReceiver()
	{
		super();
		
		this.mediaCasterType = 2;
		this.sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ShoutCastReceiver.class);
		logger.debug(Base64.insert("",1189/178));
	}

	/**
	 * Each property read falls back to the field's current value, so a missing property keeps the
	 * default.
	 */
	@Override
	public void init(MediaCasterStreamItem streamCfg, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(streamCfg, mediaCasterItem, appInstance, streamName, streamExt);
		
		// properties
		this.streamTimeout = getProperties().getPropertyInt(FileChunk.getChars(-62-(-12),""),streamTimeout);
		this.characterEncoding = getProperties().getPropertyStr(FileChunk.getChars(63*11,""),characterEncoding);
		this.packetBatchSize = getProperties().getPropertyInt(Base64.insert("",57*41), packetBatchSize);
		this.maxQueuedPackets = getProperties().getPropertyInt(Base64.insert("",19*11), maxQueuedPackets);
		
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("",164/37), "", 200, null);
		
		// The converted id name is what gets resolved to a URL, while the stream itself is
		// published under the raw streamName.
		String streamIdName = mediaCasterItem.idStringToName(streamName);
		
		boolean record = false;
		// Keeps whatever append flag the new stream already carries and publishes with recording
		// off.
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets a player joining mid-stream receive the header metadata and the most recent in-band
		// metadata packet.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(5*61,""),appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",43+93),appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("",61*33),appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("",30-(-27)), "", 200, streamName);
		
		stream.notifyActionPublish(streamName, record, append);
		
		// The stream must be set before resolveUrl, because scheduling the Reconnector reaches the
		// thread pool through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(25*57,"")+packetBatchSize);
		
		resolveUrl(streamIdName);
	}
	
	/**
	 * Returns null when no URL is known or the connect throws. The returned session is not
	 * registered here; the Reconnector calls addSession on success.
	 */
	private final IoSession connectSession()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			// A parsed redirect replaces the configured URL for this and every later attempt until
			// teardown clears it.
			ShoutCastURL url = redirectUrl == null ? this.url : redirectUrl;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("",467/121)+url.toString());
	
			// Stored metadata is discarded so packets from an earlier connection are never served
			// to players joining the new one.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection connection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();

			sessionHandler.setPath(url.getPathWithQuery());
			
			// The decoder is recreated lazily by onData once data arrives on the new session.
			decoder = null;
			
			IoSession session = null;
			
			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			try
			{
				session = connection.connect(sessionHandler,url.getIp(),url.getPort(), connectionTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",252/47) + e.toString());
			}
			
			return session;
		}
	}
	
	private final ShoutCastURL parseUrl(String urlStr)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try
		{
			URI uri = new URI(urlStr);
			ip = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",-18+29)+e.toString());
		}
		
		// URI.getPort returns -1 when the URL has no port, so the HTTP default is used.
		if (port == -1)
			port = 80;
		
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(33*31,"")+urlStr+FileChunk.getChars(3+17,"")+ip+Base64.insert("",39+59)+port+FileChunk.getChars(5*33,"")+path);

		if (ip != null)
		{
			ShoutCastURL url = new ShoutCastURL(ip, port, path);
			if (query != null)
				url.setQuery(query);
			return url;
		}
		
		return null;
	}
	
	/**
	 * The flag is tested and set under reconnectLock, and the task is submitted outside it, so a
	 * burst of close or reset events queues one Reconnector.
	 */
	private final void scheduleReconnect()
	{
		boolean schedule = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				schedule = true;
			}
		}
		
		if (schedule)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Returns true only when the alias resolves and parses. That case also enables connecting and
	 * schedules a connect.
	 */
	private final boolean resolveUrl(String streamName)
	{
		boolean bRet = false;
		
		synchronized(lock)
		{
			String originalStreamName = streamName;
			
			String resolvedUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
			
			if (resolvedUrl != null)
			{
				url = parseUrl(resolvedUrl);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",27+58)+resolvedUrl+""+url.toString());
					connectEnabled = true;
					bRet = true;
					scheduleReconnect();
				}
				else
				{
					// The alias resolved but its URL could not be parsed, so connecting is
					// disabled.
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",-22-12));
					connectEnabled = false;
				}
			}
			else
			{
				// Nothing resolved. Connecting stays enabled, but url is left as it was and no
				// reconnect is scheduled here.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.insert("",422/70)+originalStreamName);
				connectEnabled = true;
			}
		}
		
		return bRet;
	}

	/**
	 * Clearing url and connectEnabled first means a running Reconnector stops at its next check,
	 * and the sessionClosed triggered by close cannot schedule a reconnect.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("",82+44)+url);

			url = null;
			redirectUrl = null;
			connectEnabled = false;
			
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(33*21,""));
				session.close();				
			}
			
			// The unpublish steps sit in one try, so a failure is logged and the stream is still
			// removed from the map and detached.
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				
				// The id is captured before setStream(null), because removeStream needs it
				// afterwards.
				int streamId = this.getStream().getSrc();
				
				try
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1244/181,""),appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",120+84),appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("",33*17),appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(47*29,""), "", 200, stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",-31-(-52))+e.toString());
				}
				
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	/**
	 * Runs on the vhost thread pool and loops until it registers a session, finds connecting
	 * disabled, or hits an exception. Every exit clears reconnectPending.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * The decoder, frame state, watchdog counters and stream timecodes are reset once per run,
		 * so the new connection's first frame starts at timecode 0.
		 */
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				while(true)
				{
					long currentTime = System.currentTimeMillis();

					// The wait never drops below 100 ms; a computed delay of 0 still sleeps 100 ms
					// before the attempt.
					int iDelay = Math.max(getReconnectDelay(currentTime),100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(330/110,"")+iDelay);
					
					if (iDelay > 0)
						Thread.sleep(iDelay);
					
					// While a watchdog pass is running, the loop goes back to sleeping rather than
					// connecting.
					synchronized(reconnectLock)
					{
						if (watchdogActive)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					currentTime = System.currentTimeMillis();
					// The attempt time is recorded before connecting, so the next
					// getReconnectDelay call counts from this attempt even if it fails.
					setConnectLastAttempt(currentTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// A null url, disabled connecting or an invalid stream item ends the loop
						// without retrying. A failed connect loops again after the next delay.
						if (url != null && connectEnabled && isValid)
						{	
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
							IoSession session = connectSession();
							if (session != null)
							{
								setConnectLastSuccess(currentTime);
								addSession(session);
								// reconnectPending is cleared only after addSession, so a close
								// arriving before then cannot schedule a second Reconnector.
								synchronized(reconnectLock)
								{
									reconnectPending = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
								break;
							}
							else
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
						else
						{
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							break;
						}
					}
				}
			}
			catch(Exception e)
			{
				// Clearing the flag here allows a later scheduleReconnect to start a new
				// Reconnector after an unexpected failure.
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(13-59,"")+e.toString());
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
			}
		}
	}
	
	/**
	 * All decoding runs under the lock, so decoder callbacks into FrameReceiver execute on this
	 * thread while the lock is held.
	 */
	public void onData(ByteBuffer buf)
	{
		byte[] inputBytes = null;
		
		synchronized(lock)
		{
			// A surviving frameReceiver is reused, which keeps its timecode state across a decoder
			// rebuild unless resetStream has dropped it.
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}
				this.decoder = new ShoutCastDecoder(this,frameReceiver);
			}
			
			inputBytes = null;
			// The length is taken from limit() and passed with offset 0 whichever path supplies
			// the bytes.
			int inputLen = buf.limit();
			
			try
			{
				// A buffer that is not heap-backed throws here, and the copy below is used
				// instead.
				inputBytes = buf.array();
			}
			catch (Exception e)
			{
				// ignore
			}
			
			if (inputBytes == null)
			{
				inputBytes = new byte[buf.limit()];
				buf.get(inputBytes);
			}
			
			// The I/O counters record one message per onData call, sized by the byte count.
			decoder.addData(inputBytes,0,inputLen);
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(inputLen, 1);
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(inputLen, 1);
		}
	}

	public void sessionOpened(IoSession session) 
	{
		return;
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset. Any other stream only
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream == null) return;
		
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.insert("",536/79));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.insert("",-45-46));
		}
	}

	/**
	 * Both watchdog trackers return to -1, so the next watchdog pass begins a new staleness
	 * measurement.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1; 
		streamLastSeq = -1;
	}

	/**
	 * Only the close of the current session triggers a reconnect, so closing an older, replaced
	 * session does not start another connection.
	 */
	public void sessionClosed(IoSession session) 
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(47*17,""));
	
		synchronized (lock)
		{
			boolean isCurrent = isCurrentSession(session); 
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(11*31,"")+isCurrent+FileChunk.getChars(52+94,"")+connectEnabled);

			if (isCurrent && connectEnabled)
				scheduleReconnect();
		}
	}

	public void shutdown(boolean isMediaCasterThread)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(-12-45,"")+url);
		teardown();
	}

	public void registerPlayer(IMediaStreamPlay player) 
	{
		return;
	}

	public void unregisterPlayer(IMediaStreamPlay player) 
	{
		return;
	}
	
	/**
	 * Closes the newest session and reconnects when enabled. If sessionClosed also tries to
	 * schedule, reconnectPending lets only one of them through.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(90-20,"")+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (connectEnabled)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset() 
	{
		resetConnection();
	}

	public void doRedirect(String redirectUrl)
	{
		synchronized (lock)
		{
			// Takes effect on the next connectSession. An unparsable redirect yields null, which
			// sends later attempts back to the configured URL.
			this.redirectUrl = parseUrl(redirectUrl);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(940/152,"")+this.redirectUrl);
	}
	
	/**
	 * Skips the check entirely while a reconnect is pending. The watchdogActive flag brackets the
	 * check and is cleared even after an exception, because the catch swallows it.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (reconnectLock)
		{
			if (reconnectPending)
				return false;
		
			watchdogActive = true;
		}
		// make sure we remove the watchdog active flag, no matter what
		boolean result = false;
		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(878/164,"")+e.toString());
		}
		synchronized (reconnectLock)
		{
			watchdogActive = false;
		}
		return result;
	}
	
	/**
	 * Records a reason code each pass: 1 when the timeout is disabled, 2 with no session, 4 with
	 * no stream, 100 for a healthy stream and 101 when no new packet arrived.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			int errorCode = 100;
			boolean resetNetConnection = false;
	
			long currentTime = System.currentTimeMillis();
			
			if (streamTimeout <= 0)
				errorCode = 1;
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();
					if (session == null)
						errorCode = 2;
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							errorCode = 4;
						else
						{
							errorCode = 100; 
							boolean streamEmpty = false;
							// check to see if stream packets are "empty" (dead)
							List sp = stream.getPlayPackets();
							long streamCurrentSeq;
							// The stream counts as stalled when it has no play packets or its
							// newest packet sequence equals the one seen on the previous pass.
							if (sp.size() == 0)
								streamEmpty = true;
							else
							{
								streamCurrentSeq = ((AMFPacket) sp.get(sp.size()-1)).getSeq();
								if (streamCurrentSeq != streamLastSeq)
									streamLastSeq = streamCurrentSeq;
								else
									streamEmpty = true;
							}
		
							if (streamEmpty)
							{
								errorCode = 101;
								// The first stale pass only stamps the time. For example, with
								// streamTimeout 12000, a stale pass at 0 and another at 13000 give
								// 13000 > 12000, so the connection is reset.
								if (streamMissingTime == -1)
									streamMissingTime = currentTime;
								else if (currentTime - streamMissingTime > streamTimeout)
									resetNetConnection = true;
							}
							else
								streamMissingTime = -1;
								
							if (resetNetConnection)
							{
								// forceReset takes the same lock again, which works because Java
								// monitors are reentrant.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(currentTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("",257/52)+url+Base64.insert("",60+99));
									forceReset();
								}
							}								
							else if (!streamEmpty)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}
			setStreamTimeoutReason(errorCode);
			setStreamTimeoutLastTime(currentTime);
		}
		return false;
	}
	
	/////////////////////////////////////////////////////////

	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * Keeps one running timecode shared by the MP3 and AAC paths. Each frame's timecode is
		 * derived from the samples counted since the last format change, not by summing per-frame
		 * milliseconds.
		 */
		boolean firstFrame = true;
		long baseTimecode = 0;
		long accumulatedSamples = 0;
		long timecode = 0;
		int pendingCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates, but the total is always recomputed from the accumulated
		 * sample count, so rounding never builds up. For example, 100 MP3 frames of 1152 samples
		 * at 44100 Hz give 2612 ms.
		 */
		private final long samplesToMillis(long samples, int timeScale)
		{
			return (samples * 1000) / timeScale;
		}

		/**
		 * Builds an AMF data message of type 18 holding the event name followed by a mixed array
		 * of the fields.
		 */
		private final AMFPacket buildMetaDataPacket(Map metaDataFields, String eventName, int streamId)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray entityList = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(FileChunk.getChars(17*17,""));
			
			for (Iterator i = metaDataFields.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				String value = (String)metaDataFields.get(key);
								
				if (logger != null)
					logger.debug(FileChunk.getChars(613/168,"")+key+Base64.insert("",762/151)+value);
				
				// Four specific keys are sent as AMF numbers. A value that fails to parse becomes
				// 0.
				if (key.equals(Base64.insert("",122-36)))
				{
					int intValue = 0;
					
					try{intValue=Integer.parseInt(value);}catch(Exception e){}
					entityList.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(FileChunk.getChars(-17-4,"")))
				{
					int intValue = 0;
					
					try{intValue=Integer.parseInt(value);}catch(Exception e){}
					entityList.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.insert("",121-45)))
				{
					int intValue = 0;
					
					try{intValue=Integer.parseInt(value);}catch(Exception e){}
					entityList.put(key, new AMFDataItem((double)intValue));
				}
				else if (key.equals(Base64.insert("",98+38)))
				{
					int intValue = 0;
					
					try{intValue=Integer.parseInt(value);}catch(Exception e){}
					entityList.put(key, new AMFDataItem((double)intValue));
				}
				else
				{
					// Every other key is sent as an AMF string.
					entityList.put(key, new AMFDataItem(value));
				}
			}
			
			list.add(new AMFDataItem(eventName));
			list.add(entityList);
			
			byte[] data = list.serialize();
			
			AMFPacket packet = new AMFPacket(18, streamId, data.length);
			packet.addData(data,0,data.length);
    
			return packet;
		}
		
		/**
		 * Listeners are notified outside the lock, and their exceptions are logged, so a failing
		 * listener cannot stop the stream update.
		 */
		public void onMetaData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataMetaData(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",11*21)+e.toString());
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				
				if (!sendOnMetaDataEvents || stream == null)
					return;
			
				// This copy is stored at the current timecode for late joiners, and a second copy
				// under another event name goes straight into the live stream.
				AMFPacket packet = buildMetaDataPacket(map, FileChunk.getChars(11*43,""), stream.getSrc());
				packet.setAbsTimecode(timecode);
				metaDataPackets.add(packet);
				
				AMFPacket packet2 = buildMetaDataPacket(map, Base64.insert("",23*25), stream.getSrc());
				
				new AMFDataList(packet2.getData());
				
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packet2.getSize());
				stream.startDataPacket();
				stream.addDataData(packet2.getData(), 0, packet2.getSize());
				
				return;
			}
		}
		
		/**
		 * Header metadata only replaces the packet served by onStreamStart; nothing is written
		 * into the live stream here.
		 */
		public void onHeaderData(Map<String, String> map)
		{
			try
			{
				notifyMetaDataHeaderData(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("",57*5)+e.toString());
			}
			
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				
				if (!sendOnMetaDataEvents || stream == null)
					return;
			
				headerMetaDataPacket.set(buildMetaDataPacket(map, FileChunk.getChars(33*33,""), stream.getSrc()));

				return;
			}
		}

		public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameBytes, long timecode)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null) return;
					
				// The codec config is written at absolute audio timecode 0.
				stream.setAudioTC(0, true);
				
				int rateIndex = aacFrame.getRateIndex();
				int channelIndex = aacFrame.getChannelIndex();
					
				// Bytes 0 and 1 are the audio tag header; encodeAACCodecConfig fills bytes 2 and
				// 3.
				byte[] init = new byte[4];
				
				init[0] = (byte)0xAF; // AAC, 44kHz, 16-bit, stereo
				init[1] = 0; // AAC codec config
			
				AACUtils.encodeAACCodecConfig(aacFrame, init, 2);
				
				stream.setAudioSize(init.length);
				stream.startAudioPacket();
				stream.addAudioData(init, 0, init.length);
			}
		}
		
		/**
		 * With 1024-sample frames at 44100 Hz, frame 2 lands at 23 ms and frame 5 at 92 ms, each
		 * delta taken from the recomputed total.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] frameBytes, long dataOffset)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream == null) return;
					
				int sPerFrames = aacFrame.getSampleCount();
				int freq = aacFrame.getSampleRate();
				int numChannels = aacFrame.getChannels();
				
				// The first frame only records the format and notifies listeners. The change check
				// below then finds nothing different.
				if (aacFrequency == -1)
				{
					aacFrequency = freq;
					aacChannels = numChannels;
					aacSamplesPerFrame = sPerFrames;
					notifyAACEncodeInfo(freq,numChannels, sPerFrames);
				}
				
				// A format change restarts sample counting from the current timecode, so later
				// deltas use the new rate.
				if (aacFrequency != freq || aacSamplesPerFrame != sPerFrames || aacChannels != numChannels)
				{
					aacFrequency = freq;
					aacSamplesPerFrame = sPerFrames;
					aacChannels = numChannels;
					notifyAACEncodeInfo(freq,numChannels, sPerFrames);
					aacBaseTimecode = timecode;
					accumulatedSamples = 0;
				}
				
				long audioTC = 0;
				// The first frame gets absolute timecode 0. Later frames get a delta equal to the
				// new total minus the running timecode.
				if (firstFrame)
				{
					baseTimecode = 0;
					accumulatedSamples = 0;
					this.timecode = baseTimecode;
				}
				else
				{
					accumulatedSamples += sPerFrames;
					long newTimecode = aacBaseTimecode + samplesToMillis(accumulatedSamples, freq);
					audioTC = newTimecode - this.timecode;
					this.timecode += audioTC;
				}
					
				stream.setAudioTC(audioTC, firstFrame);
					
				byte[] audioObject = new byte[2];
				
				audioObject[0] = (byte)0xAF; // AAC, 44kHz, 16-bit, stereo
				audioObject[1] = 1; // AAC Raw
				
				// skip the 7 byte ADTS header
				stream.setAudioSize(audioObject.length + aacFrame.getSize() - 7);
				stream.startAudioPacket();
				stream.addAudioData(audioObject, 0, audioObject.length);
				stream.addAudioData(frameBytes, (int)(dataOffset+7), aacFrame.getSize() - 7);
				
				firstFrame = false;
			}
		}

		/**
		 * The format is tracked and listeners are notified even while no stream is attached,
		 * because that block runs before the null check.
		 */
		public void onFrameMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels, byte[] mp3FrameHeader, byte[] frameInfo, byte[] frameData)
		{
			synchronized (lock)
			{
				if (this.mp3Frequency == -1)
				{
					this.mp3Frequency = mp3Frequency;
					this.mp3SamplesPerFrame = mp3SamplesPerFrame;
					this.mp3Channels = mp3Channels;
					notifyMP3EncodeInfo(mp3Frequency,mp3Channels, mp3SamplesPerFrame);
				}
				
				if (this.mp3Frequency != mp3Frequency || this.mp3SamplesPerFrame != mp3SamplesPerFrame || this.mp3Channels != mp3Channels)
				{
					this.mp3Frequency = mp3Frequency;
					this.mp3SamplesPerFrame = mp3SamplesPerFrame;
					this.mp3Channels = mp3Channels;
					notifyMP3EncodeInfo(mp3Frequency,mp3Channels, mp3SamplesPerFrame);
					mp3BaseTimecode = timecode;
					accumulatedSamples = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream == null) return;
				
				long audioTC = 0;
				if (firstFrame)
				{
					baseTimecode = 0;
					accumulatedSamples = 0;
					this.timecode = baseTimecode;
				}
				else
				{
					accumulatedSamples += mp3SamplesPerFrame;
					long newTimecode = mp3BaseTimecode + samplesToMillis(accumulatedSamples, mp3Frequency);
					audioTC = newTimecode - this.timecode;
					this.timecode += audioTC;
				}
								
				// In batch mode the per-frame audioTC is not used; PacketBuffer derives packet
				// timing from the timecode of each batch's first frame.
				if (packetBatchSize > 1)
				{
					if (packetBuffer == null)
						packetBuffer=new PacketBuffer(packetBatchSize);
					
					// packetInfo still holds the previous frame's format, so a change flushes the
					// buffered frames before frames of the new format are added.
					if (packetInfo.isSet())
					{
						if (!packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))
							packetBuffer.flush(stream, frameInfo);
					}
					
					// Only the first frame of a batch sets the batch timecode; setSize allocates
					// the buffer only on the first call.
					packetBuffer.setTimecode(timecode);
					packetBuffer.setSize(mp3FrameHeader.length + frameData.length);
					
					packetBuffer.add(mp3FrameHeader, 0, mp3FrameHeader.length);
					packetBuffer.add(frameData, 0, frameData.length);
					
					packetBuffer.inc();
					
					// With a batch size of 4, every fourth frame sends one packet holding
					// frameInfo followed by four header and data pairs.
					if (packetBuffer.frameCount >= packetBatchSize)
						packetBuffer.flush(stream, frameInfo);
					
					packetInfo.setMP3channels(mp3Channels);
					packetInfo.setMP3frequency(mp3Frequency);
					packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
				}
				else
				{
					// Without batching, each frame is sent as frameInfo, then header, then data,
					// with its own timecode delta.
					stream.setAudioTC(audioTC, firstFrame);
					stream.setAudioSize(mp3FrameHeader.length + frameInfo.length + frameData.length);
					stream.startAudioPacket();
					stream.addAudioData(frameInfo, 0, frameInfo.length);
					stream.addAudioData(mp3FrameHeader, 0, mp3FrameHeader.length);
					stream.addAudioData(frameData, 0, frameData.length);
				}
				
				firstFrame = false;
			}
		}

		/**
		 * The stream is read outside the lock, and only the trim call runs under it.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Adds the header packet first, then the newest stored metadata packet whose absolute
		 * timecode is not later than the start timecode.
		 */
		public void onStreamStart(List metaDataItems, long timecode)
		{
			AMFPacket packet = (AMFPacket)headerMetaDataPacket.get();
			if (packet != null)
				metaDataItems.add(packet);
			
			
			synchronized (lock)
			{
				AMFPacket activePacket = null;
				long activeTimecode = -1;
				// The scan stops at the first packet later than the start timecode, which relies
				// on the list being in ascending timecode order.
				for (Iterator i = metaDataPackets.iterator(); i.hasNext();)
				{
					AMFPacket mdPacket = (AMFPacket)i.next();
					if (timecode < mdPacket.getAbsTimecode())
						break;
					
					activePacket = mdPacket;
					activeTimecode = mdPacket.getAbsTimecode();
				}
				
				// For example, at start timecode 900000 with packets at 100000, 250000 and 400000,
				// the active one is 400000, and the other two are pruned because they are more
				// than 600000 ms older.
				if (activePacket != null)
				{
					metaDataItems.add(activePacket);

					// drop packets older than ten minutes, keeping the active one
					for (Iterator i = metaDataPackets.iterator(); i.hasNext();)
					{
						AMFPacket mdPacket = (AMFPacket)i.next();
						long diff = timecode - mdPacket.getAbsTimecode();
						if (mdPacket.getAbsTimecode() == activeTimecode || diff <= 600000)
							break;
						i.remove();
					}
				}
			}
		}
	}
	

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Adding the same listener twice has no effect, because the listeners are kept in a set.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify iShoutCastMetaDataNotify)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(iShoutCastMetaDataNotify);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify iShoutCastMetaDataNotify)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(iShoutCastMetaDataNotify);
		}
	}

	/**
	 * Works on a snapshot, so a listener added during delivery is first called on the next event.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		List<IShoutCastMetaDataNotify> workList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			workList.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : workList)
		{
			listener.onHeaderData(this, headerData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> workList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			workList.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : workList)
		{
			listener.onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int freq, int numChannels, int sPerFrames)
	{
		List<IShoutCastMetaDataNotify> workList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			workList.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : workList)
		{
			listener.onAACEncodeInfo(this, freq, numChannels, sPerFrames);
		}
	}
	
	public void notifyMP3EncodeInfo(int freq, int numChannels, int sPerFrames)
	{
		List<IShoutCastMetaDataNotify> workList = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized (metaDataListeners)
		{
			workList.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : workList)
		{
			listener.onMP3EncodeInfo(this, freq, numChannels, sPerFrames);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * The caller must keep absolute timecodes ascending, or onStreamStart may pick the wrong
	 * packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket pkt)
	{
		synchronized (lock)
		{
			metaDataPackets.add(pkt);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket pkt)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(pkt);
		}
	}

	/**
	 * Records the format of the MP3 frames already in the packet buffer, so a format change can be
	 * detected before a frame is added.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
				
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public PacketInfo()
		{
		}
		
		/**
		 * Returns false until a format has been recorded, which stops the first frame from
		 * triggering a flush.
		 */
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		
		public boolean isEqualAAC(int freq, int sPerFrame, int numChannels)
		{
			return (aacFrequency == freq && aacSamplesPerFrame == sPerFrame && aacChannels == numChannels);
		}
		
		public boolean isEqualMP3(int freq, int sPerFrame, int numChannels)
		{
			return (mp3Frequency == freq && mp3SamplesPerFrame == sPerFrame && mp3Channels == numChannels);
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int freq)
		{
			this.mp3Frequency = freq;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int sPerFrames)
		{
			this.mp3SamplesPerFrame = sPerFrames;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int numChannels)
		{
			this.mp3Channels = numChannels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int freq)
		{
			this.aacFrequency = freq;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int sPerFrames)
		{
			this.aacSamplesPerFrame = sPerFrames;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int numChannels)
		{
			this.aacChannels = numChannels;
		}
	}
	
	/**
	 * Holds frames until a batch is complete and gives each flushed packet a timecode relative to
	 * the previous flushed packet.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int length = 0;
		int frameCount = 0;
		long lastTimecode = 0;
		int capacityFactor = 0;
		long firstTimecode = -1;
		long lastFlushedTimecode = -1;
		
		public PacketBuffer(int capacityFactor)
		{
			this.capacityFactor = capacityFactor;
		}
		
		/**
		 * The first flush writes an absolute timecode of 0. Later flushes write the gap between
		 * the batch start times, for example 104 ms for batches of four 1152-sample frames at
		 * 44100 Hz.
		 */
		public void flush(IMediaStream stream, byte[] frameInfo)
		{
			if (buffer != null && length > 0)
			{
				if (lastFlushedTimecode < 0)
					stream.setAudioTC(0, true);
				else
				{
					stream.setAudioTC(firstTimecode-lastFlushedTimecode, false);
				}

				lastFlushedTimecode = firstTimecode;
				firstTimecode = -1;

				stream.setAudioSize(frameInfo.length + length);
				stream.startAudioPacket();
				stream.addAudioData(frameInfo, 0, frameInfo.length);
				stream.addAudioData(buffer, 0, length);
			}
			
			// Length and count are reset even when nothing was written, and the allocated array is
			// kept for reuse.
			length = 0;
			frameCount = 0;
		}

		public void setTimecode(long timecode)
		{
			if (firstTimecode < 0)
				firstTimecode = timecode;
		}
		
		/**
		 * The multiply runs before the shift, so a 418-byte frame with factor 4 gets 512 × 4 × 2 =
		 * 4096 bytes. The array is allocated only once.
		 */
		public void setSize(int totalLength)
		{
			if (buffer == null)
				buffer = new byte[Math.max(totalLength, 512)*capacityFactor<<1];
		}
		
		public void inc()
		{
			frameCount++;
		}

		/**
		 * Allocates the array if setSize was never called, then appends the bytes at the current
		 * length.
		 */
		public void add(byte[] frameData, int offset, int frameLength)
		{
			if (buffer == null)
				buffer = new byte[Math.max(frameLength, 512)*capacityFactor<<1];
			
			System.arraycopy(frameData, offset, buffer, length, frameLength);
			length += frameLength;
		}
	}
}
