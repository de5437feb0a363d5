/*
 * Pulls a live stream from a remote server into a local clientless stream and keeps it flowing.
 * init prepares and publishes the local stream, then connect decodes the resolved stream name into
 * an array of source URLs and queues a Reconnector on the vhost thread pool. The Reconnector opens
 * a NetConnection session. The callback chain HandshakeResult, ConnectResult and
 * StreamCreateResult then sends the remote calls, and StreamOnStatus maps status levels to publish
 * and unpublish notifications. The watchdog and the idle ping detect a stalled or dead link and
 * call resetConnection, which closes the session and restarts the Reconnector at a chosen URL
 * index. The inherited lock guards the URL array, index, connection and sessions, while
 * lockReconnector guards only the two reconnector flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * True while the caster should keep reconnecting. connect sets it and disconnect clears it,
	 * and the Reconnector exits at its next check once it is false.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index the next Reconnector run starts from. connect sets it to 0, resetConnection to the
	 * caller's index, and advanceUrlIndex to the index after the current one.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It lets startReconnector queue at most one Reconnector at a
	 * time, and every exit path of Reconnector.run clears it.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs. While it is set, the Reconnector skips its attempt and sleeps
	 * again.
	 */
	protected boolean isReconnectorWatchdog = false;
	
	protected Object lockReconnector = new Object();

	/**
	 * Decoded source URLs. Null before connect and after disconnect, and the Reconnector stops
	 * when it finds it null.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Current source. The Reconnector keeps it in range with a modulo on the array length.
	 */
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced by each Reconnector run, and read by the callbacks through the outer instance.
	 */
	protected NetConnection netConnection = null;

	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Set from the status timecode in StreamOnStatus and reset to 0 by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notification, so the next publish-level status or a reset sends an
	 * unpublish first.
	 */
	protected boolean notifyUnpublish = false;
	
	/**
	 * When non-null, sent in a call after a successful connect.
	 */
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(35 * 13, ""));
	}

	/**
	 * Label built from the current URL's application, instance and stream name, used only inside
	 * log lines.
	 */
	protected String contextStr = Base64.insert("", 59 * 19);
	
	/**
	 * Reads overrides from the caster properties, creates and publishes the local stream, then
	 * starts connecting. The cast in connect requires appInstance to be an ApplicationInstance.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName,String streamNameAlias)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName,streamNameAlias);
		
		WMSProperties props = getProperties();

		// Without properties, the field defaults stay in effect.
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(Base64.insert("", 21 - -39), streamTimeout);
			setStreamType = props.getPropertyStr(Base64.insert("", 77 + 101),setStreamType);
			callFCSubscribe = props.getPropertyBoolean(Base64.insert("", 3 * 19),callFCSubscribe);
			// Read a second time under another key. The first result is the default here, so the
			// second key wins when it is set.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.getChars(1069 / 227, ""),callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.getChars(68 + 63, ""),removeDefaultAppInstance);
		}

		MediaStreamMap streamMap = appInstance.getStreams();
		// The stream is clientless and takes the next free index in the map, with the stream type
		// of the caster definition.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mediaCasterDef.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null,stream,FileChunk.getChars(223 / 59, ""),"",200,null);

		// The stream is opened as a live, non-recorded publish. The append flag keeps the stream's
		// own setting.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamNameAlias);
		stream.setQueryStr("");

		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(108 + 126, "") + streamName + FileChunk.getChars(47 * 47, "") + stream.getName());

		String streamNameLower = streamName.toLowerCase();
		// This prefix check only logs a warning and does not stop the stream from being set up.
		if (streamNameLower.startsWith(FileChunk.getChars(-20 - -2, "")) || streamNameLower.startsWith(Base64.insert("", 13 * 9)) || streamNameLower.startsWith(FileChunk.getChars(1271 / 237, ""))
				|| streamNameLower.startsWith(Base64.insert("", 373 / 89)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 4 - -22) + streamName + FileChunk.getChars(64 + 56, ""));
		}

		// Publish is announced locally before any remote connection exists.
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The id string is turned back into a name and parsed, and only its name part goes to
		// connect, which resolves aliases itself.
		streamNameAlias = mediaCasterDef.idStringToName(streamName);
		MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamNameAlias);
		streamName = streamId.getName();
		
		connect(streamName);
	}

	/**
	 * Called when the remote rejects a connect, so that any later Reconnector run begins at the
	 * next source. Example: with 3 URLs and current index 2, tryConnectStart becomes (2+1)%3 = 0.
	 */
	private final void advanceUrlIndex()
	{
		synchronized (lock)
		{
			// only the next start index changes; the current index is left as is
			int nextIndex = liveMediaStreamURLIndex + 1;
			tryConnectStart = (nextIndex % liveMediaStreamURL.length);
		}
	}

	/**
	 * Returns true as soon as the URLs decode and the Reconnector is queued. It does not mean a
	 * session exists. If decoding gives null, tryConnect is cleared and false is returned.
	 */
	public boolean connect(String streamName)
	{
		boolean connected = false;

		String streamUrl = streamName;

		streamUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamUrl,this);
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamUrl);

			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 25 - 24) + streamUrl + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

				tryConnect = true;
				// Every fresh connect restarts from the first URL.
				tryConnectStart = 0;
				connected = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 336 / 66));
				tryConnect = false;
			}
		}

		return connected;
	}
	
	/**
	 * Rebuilds the URL array from mediaCasterId. It does not touch the index, the flags or the
	 * Reconnector.
	 */
	public void resolveURL()
	{
        String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
        String streamUrl = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName,this);
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamUrl);

		}
	}
	
	/**
	 * Task that retries sources until a session opens or reconnecting is stopped. Between attempts
	 * it always sleeps at least 100 ms.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;
		
		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			try
			{
				// Clears the timecode offset, the watchdog counters and the running flag, and
				// reopens the local stream before any attempt.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				
				IMediaStream stream = getStream();
				
				// Each run builds a new NetConnection aimed at the local stream, with the shared
				// HandshakeResult.
				netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());	
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized (lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// Example: tryConnectStart 4 with 3 URLs gives index 1.
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					
					contextStr = application + "" + appInstanceName + "" + streamName;
				}
							
				while(true)
				{
					long ctime = System.currentTimeMillis();

					// compute waitTime
					int waitTime = Math.max(getReconnectDelay(ctime), 100);			
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 102 - 55) + waitTime);

					// wait for reconnect
					if(waitTime > 0)
						Thread.sleep(waitTime);
					
					// A running watchdog may reset the connection, so this attempt is skipped and
					// the loop waits again.
					synchronized (lockReconnector)
					{
						if(isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long ctime2 = System.currentTimeMillis();
					// The attempt time is recorded and the stream timeout is reset before every
					// attempt.
					setConnectLastAttempt(ctime2);
					resetStreamTimeout();
					
					synchronized (lock)
					{
						// Stops when disconnect has cleared the URLs or tryConnect, or when the
						// stream item is no longer valid. The flag is cleared so a later
						// startReconnector can queue a new run.
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}

							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						// openSession takes lock again. Java monitors are reentrant, so this
						// nesting does not block.
						IoSession session = openSession();

						// Success only means the session opened. Setup continues in
						// HandshakeResult and the calls chained from it.
						if (session != null)
						{
							setConnectLastSuccess(ctime2);
							addSession(session);
							
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							
							return;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
						
						// advance to the next source
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;

						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						
						contextStr = application + "" + appInstanceName + "" + streamName;
					}				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 1259 / 239) + e.toString());
				e.printStackTrace();
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}			
		}	
	}
	
	/**
	 * Check-and-set under lockReconnector makes concurrent callers (connect, sessionClosed,
	 * resetConnection) queue at most one task. The submit happens outside that lock.
	 */
	private final void startReconnector()
	{		
		boolean startClientReconnector = false;
		
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startClientReconnector = true;
			}
		}
		
		if (startClientReconnector)
		{
			// Uses the thread pool of the local stream's vhost, so a stream must be set when this
			// runs.
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Connects to the domain and port of the current URL with the definition's connection timeout.
	 * Returns null when the connect throws or yields no session.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 1272 / 220) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
			return null;

		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;

		String domain = null;
		int port = -1;
		
		try
		{	
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				
				// The call stays under lock so the index cannot change between reading the address
				// and connecting.
				netConnection.connect(domain, port, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(343 / 94, "") + domain + "" + port + FileChunk.getChars(234 / 57, "") + e.toString());
		}

		return session;
	}

	/**
	 * Tears down the current session and restarts retrying at connectUrlIndex. Timecodes are reset
	 * and players get an unpublish notification first. A restart happens only while tryConnect is
	 * true.
	 */
	public void resetConnection(int connectUrlIndex)
	{
		synchronized (lock)
		{
			tryConnectStart = connectUrlIndex;

			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(74 - 11, "") + session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();
			
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());

			if (tryConnect)
			{
				startReconnector();
			}
		}
	}

	@Override
	public void forceReset()
	{
		// Restarts from the first source.
		resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset. Others just log a
	 * warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(361 / 71, ""));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(63 * 49, ""));
		}
	}
	
	/**
	 * The stream is closed and reopened under its own monitor, so it stays open for the data of
	 * the next connection.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		// reset play timecode
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		
		// reset watchdog
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 64 + 24) + stream.getName());
			}
		}
	}

	/**
	 * Final teardown. Clearing the URLs and tryConnect first makes a running Reconnector exit and
	 * keeps sessionClosed from restarting it.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -34 - 34) + session);

			liveMediaStreamURL = null;
			tryConnect = false;

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();

			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();

				// The source index is read before closing, because it is needed afterwards to
				// remove the stream from the map.
				int src = getStream().getSrc();

				try
				{
					// Runs publish, stop and unpublish in turn so listeners see a full unpublish.
					// A failure is logged and removal still goes ahead.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(380 / 70, "") + e.toString());
				}	
				
				streams.removeStream(src);

				setStream(null);
			}
		}
	}

	/**
	 * Does nothing, and no player list is kept.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(14 - 10, ""));
	}

	/**
	 * Restarts retrying only when the closed session was the current one and reconnecting is still
	 * wanted.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1177 / 185));

		synchronized (lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1229 / 250) + isCurrentSession + Base64.insert("", 119 + 65) + tryConnect);

			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}

	/**
	 * isAppShutdown is ignored, and every shutdown disconnects.
	 */
	public void shutdown(boolean isAppShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(5 * 61, "") + liveMediaStreamURL);
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-29 - 26, ""));

		NetConnection currentConnection;
		// The field is read under lock because each Reconnector run replaces it.
		synchronized (lock)
		{
			currentConnection = this.netConnection;
		}
		return currentConnection;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean running;
		synchronized (lockReconnector)
		{
			running = this.isReconnectorRunning;
		}
		return running;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		// The field is read once into a local, so the null check and the call use the same
		// connection. -2 means there is no connection.
		NetConnection currentConnection = this.netConnection;
		if (currentConnection != null)
			return currentConnection.getLastValidateTime();
		return -2L;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection currentConnection = this.netConnection;
		if (currentConnection != null)
			return currentConnection.getLastIdlePingTime();
		return -2L;
	}

	/**
	 * Skips the check while a Reconnector is active and returns false. Otherwise it sets the
	 * watchdog flag, so no new attempt starts during the check, and always clears it afterwards.
	 * Returns false if doWatchdogInternal throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean ret;

		// the watchdog does not run while the reconnector is active
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
			ret = false;
		}

		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 494 / 142) + e.toString());
		}

		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return ret;
	}

	/**
	 * First folds the connection's IO counters into the application's counter. Then, when
	 * validateMediaCaster allows it, it decides whether the stream has stalled and records a
	 * reason code and time. Every path returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized (lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 17 * 53) + e.toString());
		}

		if (validateMediaCaster())
		{
			long ctime = System.currentTimeMillis();
			boolean isTimedOut = false;
			int timeoutReason;

			// Reason codes are set by case: 1 when no timeout is configured, 3 when there are no
			// URLs, 2 when there is no session, 4 when there is no stream, 100 when the stream was
			// checked, and 101 when it is missing.
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						timeoutReason = 3;
					}
					else if (getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;

							// the stream is missing when its last packet sequence has not moved
							boolean isMissing = false;
							// With a repeater, progress is judged from the packetizer's last
							// repeater sequence. The packetizer is looked up by stream name, and
							// names holding the tested substring are first decoded from URL form.
							if (stream.getLiveStreamRepeater() != null)
							{
								String packetizerName = stream.getLiveStreamPacketizer();
								if (packetizerName != null)
								{
									String name = stream.getName();
									if (name != null)
									{
										String idName = MediaCasterItem.parseIdString(name).getName();
										String packetizerStreamName = idName;
										if (idName.indexOf(Base64.insert("", 15 - 53)) >= 0)
										{
											String decodedName = LiveMediaStreamURL.decodeURLToStreamName(idName);
											if (decodedName != null)
												packetizerStreamName = decodedName;
										}
										else
										{
											packetizerStreamName = idName;
										}

										ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(packetizerStreamName, packetizerName, false);
										// No packetizer counts as missing, as does a sequence
										// unchanged since the previous pass.
										if (packetizer == null)
										{
											isMissing = true;
										}
										else
										{
											long lastSeq = packetizer.getRepeaterLastSeqence();
											if (lastSeq != streamLastSeq)
												streamLastSeq = lastSeq;
											else
												isMissing = true;
										}
									}
								}
							}
							else
							{
								// Without a repeater, progress is judged from the sequence of the
								// newest play packet. An empty list counts as missing.
								List playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									isMissing = true;
								}
								else
								{
									long seq = ((AMFPacket) playPackets.get(playPackets.size() - 1)).getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										isMissing = true;
								}
							}

							if (isMissing)
							{
								timeoutReason = 101;
								// The first missing pass only stamps the time. Example:
								// streamTimeout 12000 with first miss at t=0 times out at a pass
								// after t=12000, in milliseconds.
								if (streamMissingTime == -1L)
									streamMissingTime = ctime;
								else if ((ctime - streamMissingTime) > streamTimeout)
									isTimedOut = true;
							}
							else
							{
								streamMissingTime = -1L;
							}

							if (isTimedOut)
							{
								setStreamRunning(false);
								// A reset happens only if resetMediaCaster allows it, and then
								// moves to the next source. Example: index 1 of 2 URLs gives
								// (1+1)%2 = 0.
								if (liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									setStreamTimeoutLastReset(ctime);
									int nextIndex = liveMediaStreamURLIndex + 1;
									int connectUrlIndex = nextIndex % liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", -36 - -46));
									// Called while holding lock, which resetConnection takes again
									// reentrantly.
									resetConnection(connectUrlIndex);
								}
							}
							else if (!isMissing)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}

			// Recorded on every validated pass, outside lock.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(ctime);
		}

		return false;
	}
	
	/**
	 * Runs once the transport handshake completes. It builds the connect object from the current
	 * URL and sends the connect call.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onResult(INetConnection connection, RequestFunction callCmd, AMFDataList reply)
		{
			AMFDataObj connectObj = new AMFDataObj();

			// Installs the idle handler on the caster's current connection, so pings and session
			// events start flowing.
			netConnection.setIdleHandler(idleHandler);

			String application = null;
			String appInstance = null;

			String queryString = "";
			String app = "";
			String connectUrl = "";
			synchronized (lock)
			{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name gets a default. When removeDefaultAppInstance is set and
				// the instance equals the tested constant, only the application is used as the
				// path.
				if (appInstance.length() == 0)
					appInstance = Base64.insert("", 25 * 45);
				
				if(removeDefaultAppInstance && Base64.insert("", 967 / 158).equals(appInstance))
				{
					app = application;
				}
				else
				{
					app = application + "" + appInstance;
				}

				// The application's repeater query string is trimmed and leading characters are
				// stripped under the checks below. It is appended to the path only when something
				// remains.
				String rqs = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (rqs != null)
				{
					rqs = rqs.trim();
					if (rqs.startsWith(""))
						rqs = rqs.substring(1);
					if (rqs.startsWith(""))
						rqs = rqs.substring(1);
					if (rqs.length() > 0)
						queryString = "" + rqs;
				}

				connectUrl = Base64.insert("", 1086 / 213)	+ liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+ "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+ "" + app + queryString;
			}

			// The connect object carries the path with the query, fixed values and the full
			// connect URL. The numeric values are fixed constants.
			connectObj.put(Base64.insert("", 3 + 65),new AMFDataItem(app + queryString));
			connectObj.put(Base64.insert("", 37 * 57),new AMFDataItem(FileChunk.getChars(75 + 15, "")));
			connectObj.put(Base64.insert("", 30 + 62),new AMFDataItem(FileChunk.getChars(45 * 39, "")));
			connectObj.put(Base64.insert("", 5 * 31), new AMFDataItem(connectUrl));
			connectObj.put(Base64.insert("", 33 * 43),new AMFDataItem(false));
			connectObj.put(Base64.insert("", 1205 / 200),new AMFDataItem(3191d));
			connectObj.put(FileChunk.getChars(164 / 46, ""),new AMFDataItem(252d));
			connectObj.put(Base64.insert("", 3 * 49), new AMFDataItem());
			connectObj.put(Base64.insert("", 37 * 37), new AMFDataItem(4096d));
			connectObj.put(Base64.insert("", 94 + 114), new AMFDataItem(1));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 27 * 11) + contextStr + FileChunk.getChars(116 + 15, "") + app + queryString);

			// ConnectResult takes over when the remote answers.
			connection.callConnect(new ConnectResult(owner), connectObj);

			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(72 + 82, ""));
		}
	}
	
	/**
	 * Validates an idle link with a ping once the last validation is over 10 s old and none is in
	 * flight.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;
		
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long ctime = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			long connectionTimeout = 10000;
			
			// A zero time means never validated, so the first idle only stamps the time.
			if (lastValidateTime == 0)
			{
				connection.setLastValidateTime(ctime);
			}
			else if (!connection.isValidatingConnection() && (connectionTimeout > 0 && (ctime - lastValidateTime) > connectionTimeout))
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(9 * 37, "") + contextStr + Base64.insert("", 519 / 115));

				// Marks validation in progress and stamps the time with the ping id. PingResult
				// later compares its own time with the connection's value.
				connection.setValidatingConnection(true);

				long pingId = System.currentTimeMillis();
				connection.setLastValidateTime(pingId);
				PingResult pingResult = new PingResult(connection,pingId);
				
				connection.ping(pingResult);				
			}
		}

		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
	}
	
	/**
	 * Snapshots the session's written bytes and written request count at ping time, so the result
	 * can tell whether data still moved.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0L;
		private long writtenBytes = 0L;
		private long firstWriteId = -1;
		
		public PingResult(INetConnection connection, long validateTime)
		{
			this.validateTime = validateTime;
			IoSession session = ((NetConnection) connection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = session.getWrittenWriteRequests();
			}
		}

		@Override
		public void onResult(INetConnection connection, long lastConnectTime,int rtt, boolean isAlive)
		{	
			IoSession session = ((NetConnection) connection).getSession();
			
			long newWriteBytes = 0L;
			long newFirstWriteId = -1;
			
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			
			if (session != null)
			{
				newWriteBytes = session.getWrittenBytes();	
				newFirstWriteId = session.getWrittenWriteRequests();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1001 / 162) + contextStr + FileChunk.getChars(47 * 5, "") + isAlive);

			// A failed ping is overridden to alive only when no earlier ping write id exists or it
			// differs from the current count. It is then alive if the written bytes changed, for
			// example from 5000 to 5200, or if the validate time moved on since this ping.
			if(!isAlive && (lastPingWriteId == -1L || lastPingWriteId != newFirstWriteId))
			{
				if(writtenBytes > 0L && newWriteBytes > 0L && writtenBytes != newWriteBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 11 + 14) + connection.getClientId() + Base64.insert("", 795 / 188) + writtenBytes + "" + newWriteBytes);
					isAlive = true;
				}
	
				if(validateTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 53 * 41) + connection.getClientId() + Base64.insert("", 117 - 78) + validateTime + "" + connection.getLastValidateTime());
					isAlive = true;
				}
			}
			
			((NetConnection)connection).setLastPingWriteId(newFirstWriteId);
			
			// A dead link restarts from the first source. A live one clears the validating flag
			// and restamps the time, so the next ping comes at least 10 s later.
			if (!isAlive)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(603 / 109, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(31 + 61, ""));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Maps remote status levels to local notifications. The first tested level announces a
	 * publish, sending a pending unpublish first and taking the timecode offset from the info. The
	 * second tested level sends an unpublish.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction callCmd, AMFDataList reply)
		{
			// Replies of 3 elements or fewer have no info object and are ignored.
			if (3 < reply.size())
			{
				AMFDataObj info = reply.getObject(3);
				String level = info.getString(Base64.insert("", 107 + 50));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 101 + 97) + contextStr + Base64.insert("", 612 / 149) + level);

				if (level.equals(FileChunk.getChars(25 * 51, "")))
				{
					if(notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					
					long timecode = 0;
					if (info.containsKey(Base64.insert("", 55 * 37)))
					{
						try
						{
							String timecodeStr = info.getString(FileChunk.getChars(15 - -18, ""));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0, timecodeStr.length() - 1);

								// A parse failure is logged, and the offset falls back to 0.
								timecode = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 38 - 34) + timecode);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(57 * 7, "") + e.toString());
						}
					}

					streamTimecodeOffset = timecode;
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					// Marks that the next publish-level status or reset must send an unpublish
					// first.
					notifyUnpublish = true;
				}
				
				
				if (level.equals(FileChunk.getChars(328 / 100, "")))
				{
					resetStreamTimecodes();
					owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(5 * 29, "") + level);
			}
		}
	}
	
	/**
	 * Only logs the status value from the object at index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction callCmd, AMFDataList reply)
		{
			AMFDataObj playStatObj = reply.getObject(1);
			String playStatVal = playStatObj.getString(Base64.insert("", 41 * 19));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 880 / 171) + contextStr + Base64.insert("", 59 - 48) + playStatVal);
		}
	}

	
	/**
	 * Handles the reply that creates the remote stream. It binds the local stream to the
	 * connection and issues the remaining calls with the current URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

        public void onResult(INetConnection connection, RequestFunction callCmd, AMFDataList reply)
        {
        	// The stream id is at index 3 of the reply, and the final argument lets the map create
        	// the stream when it is absent.
        	int streamId = reply.getInt(3);

            IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
            
            if (MediaCaster.debugLog)
                WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(92 + 97, "") + contextStr + Base64.insert("", 51 * 47) + stream);

    		if (stream != null)
    		{
    			stream.setNetConnection(connection);
    			// New callbacks are registered on each created stream.
    			stream.registerOnStatus(new StreamOnStatus(owner));
    			stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
    			
                String streamNameFile = null;
                synchronized (lock)
				{
                	streamNameFile = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

                if(callFCSubscribe)
                {
    				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(41 * 15, ""));
                	connection.call(FileChunk.getChars(19 * 29, ""), null, streamNameFile);
                }
                
                String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
                String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
                
				// The packetizer call is made only when the stream item names a packetizer, and it
				// also passes the repeater name.
				if(liveStreamPacketizer != null)
				{
					connection.call(FileChunk.getChars(30 - -47, ""), stream, null, liveStreamPacketizer,liveStreamRepeater);
				}
                
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-17 - 47, "") + contextStr + FileChunk.getChars(-53 - 47, "") + streamNameFile);
                
                // The last call carries the remote stream name, after the optional calls above.
                connection.call(FileChunk.getChars(89 + 25, ""), stream, null, streamNameFile);
    		}
        }
    }

	/**
	 * Checks the connect reply. On a missing info object or a code other than the accepted one, it
	 * points the next start at the following source and closes the last session. Otherwise it
	 * stores capabilities and the client id, answers an optional challenge, and requests a stream.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;
		
		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		@SuppressWarnings("unused")
		public void onResult(INetConnection connection, RequestFunction callCmd, AMFDataList reply)
		{
			AMFDataObj replyObj = getParamObj(reply, 3);

			if (replyObj == null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 825 / 150));
				advanceUrlIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
				return;
			}

			
			int liveRepeaterCapabilities = 0;
			if (replyObj.containsKey(Base64.insert("", 1396 / 212)))
			{
				// The capability number arrives as a Double and is cut to an int. It is 0 when
				// absent.
				liveRepeaterCapabilities = ((Double)replyObj.get(Base64.insert("", -47 - 29)).getValue()).intValue();
			}
			netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
			
			String levelStr = replyObj.getString(Base64.insert("", 1068 / 215));
	
			String codeStr = replyObj.getString(Base64.insert("", 31 * 63));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(55 + 95, "") + contextStr + FileChunk.getChars(193 / 37, "") + codeStr);

			if (!codeStr.equals(FileChunk.getChars(103 - 71, "")))
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 17 + 13) + codeStr);
				advanceUrlIndex();

				IoSession session = getLastSession();
				if (session != null)
					session.close();
				return;
			}

			// Validator
			String trValue = replyObj.getString(FileChunk.getChars(33 * 17, ""));
			// A challenge value is decrypted with a password from the application properties. A
			// missing password or a failed decryption only logs a warning, and the connect goes on
			// without a response call.
			if (trValue != null)
			{	
				String validatePassword = appInstance.getProperties().getPropertyStr(Base64.insert("", 95 + 22));
				
				if (validatePassword == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(336 / 89, ""));	
				}
				else
				{			
					String trResponse = null;
					try
					{
						trResponse = TEA.decrypt(trValue, validatePassword);
					}
					catch (Exception e)
					{
					}
						
					if (trResponse == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 10 - -15));
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(29 + 107, "") + trResponse);
						connection.call(Base64.insert("", 63 * 31), null, new AMFDataItem(trResponse));
					}
				}
			}
			
			// The client id from the reply is stored on the connection and shown in later log
			// lines.
			int clientId = replyObj.getInt(Base64.insert("", 3 * 21));

			connection.setClientId(clientId);

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 815 / 177) + contextStr + FileChunk.getChars(680 / 212, "") + clientId);
			
            if (setStreamType != null)
            {
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(764 / 159, "") + setStreamType);
				connection.call(Base64.insert("", 428 / 74), null,new AMFDataItem(setStreamType));
            }
           
            if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(84 + 30, "") + contextStr + Base64.insert("", 19 + 26) + clientId);

            // StreamCreateResult continues the chain once the remote stream exists.
            connection.call(Base64.insert("", 9 * 53), new StreamCreateResult(owner));
		}
	}
}
