/*
 * Pulls an RTP stream into the server: a data provider supplies a session description, which is
 * decoded into an RTPStream, published as a live stream and kept as the current session. connect()
 * sets wantConnected and hands one Reconnector to the vhost thread pool; that Reconnector sleeps,
 * asks the provider for a description and opens a session until a session exists or connecting is
 * no longer wanted. The watchdog treats the stream as idle while the newest play packet sequence
 * does not change, and after streamTimeout it closes the session and schedules another reconnect.
 * lock guards session and connection state, while stateLock guards the reconnectScheduled and
 * watchdogRunning flags so the Reconnector and the watchdog stay out of each other's way.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{		
	/**
	 * Transport mode values returned by getRTPRequestTransportMode; the field starts at UDP, and
	 * init replaces it with the application instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Passed to the data provider with every description request; a disconnect reported through it
	 * resets only while wantConnected is true, so a disconnect made on purpose does not start a
	 * reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		@Override
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (wantConnected)
					forceReset();
			}
		}
	};
	
	class Reconnector implements Runnable 
	{
		private RTPMediaCaster mediaCaster = null;
				
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		@Override
		public void run()
		{
			// The count is copied under lock so that this run's closing log line reports its own
			// number even if another run increments the shared counter.
			int reconnectCountLocal = 0;
			synchronized(lock)
			{
				reconnectCount++;
				reconnectCountLocal = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(90 + 67, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(1098 / 224, "")+reconnectCountLocal);
			try
			{
				int retryCount = 0;
				
				// The previous stream's timecodes are reset and the stream is marked not running
				// before any retry begins.
				resetStreamTimecodes();
				setStreamRunning(false);
				while(true)
				{
					long currTime = System.currentTimeMillis();
					
							
					// The delay is never below 100 ms, so a computed delay of 0 still gives a 100
					// ms sleep and the loop cannot spin.
					int reconnectTime = Math.max(getReconnectDelay(currTime),100);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 622 / 136)+reconnectTime);
					if (reconnectTime > 0)
						Thread.sleep(reconnectTime);
					
	
					// Skip this attempt while the watchdog is running
					synchronized(stateLock)
					{
						// Skipping goes back to sleep rather than leaving the loop, so
						// reconnectScheduled stays true and no second Reconnector can start.
						if (watchdogRunning)
							continue;
					}
					
					boolean isStreamItemValid = getMediaCasterStreamItem().isValid();
					long connectAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTime);
					
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// Every exit path clears reconnectScheduled; otherwise scheduleReconnect
						// could never queue another Reconnector.
						if (mediaCaster==null || !wantConnected || !isStreamItemValid)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							break;
						}
						
						ApplicationInstance appInstance = (ApplicationInstance)RTPMediaCaster.this.appInstance;
						appInstance.notifyMediaCasterConnectStart(mediaCaster);

						// retryCount starts at 0 for each run and rises after every attempt,
						// successful or not.
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName,retryCount);
						if (sessionDescriptionData != null && sessionDescriptionData.isValid())
							openRTPSession(sessionDescriptionData);
						
						retryCount++;
						
						// session is non-null only when openRTPSession finished creating the
						// stream; on success, port warnings are enabled again for later attempts.
						if (session != null)
						{
							setConnectLastSuccess(connectAttemptTime);
							synchronized(stateLock)
							{
								reconnectScheduled=false;
							}
							
							appInstance.notifyMediaCasterConnectSuccess(mediaCaster);
							
							logPortWarnings = true;
							break;
						}
						else
						{
							appInstance.notifyMediaCasterConnectFailure(mediaCaster);
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception, including an interrupted sleep, ends this run with
				// reconnectScheduled cleared, and no new attempt is scheduled here.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.insert("", 47 * 49)+e.toString());	
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnectScheduled = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 679 / 225)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(27 * 33, "")+reconnectCountLocal);
		}
	};
	
	/**
	 * True from the moment scheduleReconnect queues a Reconnector until that Reconnector exits, so
	 * at most one Reconnector is pending.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True only while doWatchdog is checking; the Reconnector skips its attempts for as long as it
	 * stays true.
	 */
	private boolean watchdogRunning = false;
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector and the session handler stop
	 * reconnecting once it is false.
	 */
	private boolean wantConnected = false;
	/**
	 * Non-null only after openRTPSession has completed; closeRTPSession sets it back to null.
	 */
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;	
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler(); 
	private String dataProviderClassName = FileChunk.getChars(-23 - -35, "");
	/**
	 * After one failed port validation, later port warnings stay silent until a connection
	 * succeeds.
	 */
	private boolean logPortWarnings = true;
	
	private int reconnectCount = 0;
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(25 - 8, "")+hashCode()+"");	
	}

	/**
	 * Order matters here: the transport mode, the timeout, the provider class name and the
	 * provider itself must be ready before connect, because the Reconnector calls getStreamInfo
	 * straight away.
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(streamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 503 / 101)+hashCode()+"");	
		
		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		streamTimeout = getProperties().getPropertyInt(FileChunk.getChars(33 - 49, ""),streamTimeout);

		dataProviderClassName = getProperties().getPropertyStr(Base64.insert("", 65 + 49),dataProviderClassName);
		createDataProvider();	

		this.streamName = streamName;
		connect();
	}

	/**
	 * Loads the configured class by name and creates it with its no-argument constructor. Any
	 * failure is only logged and leaves dataProvider null, so getStreamInfo returns null and every
	 * reconnect attempt fails.
	 */
	private final void createDataProvider()
	{
		try
		{
			Class<IRTPSessionDescriptionDataProvider> dataProviderClass = (Class<IRTPSessionDescriptionDataProvider>)Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized(lock)
				{
					dataProvider = dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(632 / 210, "")+dataProviderClassName+FileChunk.getChars(110 + 67, "")+e.toString());
		}
	}
	
	public RTPSessionDescriptionData getStreamInfo(String aStreamName, int retryCount)
	{
		RTPSessionDescriptionData sd = null;
		if (dataProvider != null)
			sd = dataProvider.getSessionDescriptionData(getAppInstance(), aStreamName, retryCount, sessionHandler, this);
		return sd;
	}

	public void onSessionStart(RTPSession session)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(session);
	}

	/**
	 * Closes any current session, then decodes the SDP text into a stream keyed by application
	 * name, instance name and stream name. If the session is registered, the stream is created,
	 * each track is set up and played, and recording starts; session is assigned only at the end.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
			
			String sdpStr 			= sessionDescriptionData.getSessionDescriptionData();
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			String sessionId = rtpSessions.getNextSessionId();
			String streamKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream stream = RTPUtils.decodeStreamInfo(rtpContext, streamKey, sdpStr);
			
			stream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			boolean udpPortsOK = true;
			// When ports were not negotiated, every positive RTP port, and every positive RTCP
			// port on RTCP tracks, must be valid. One bad port cancels the whole session.
			if(!sessionDescriptionData.isPortsNegotiated())
			{
				List<String> trackNames = stream.getTrackNames();
				for(String trackName: trackNames)
				{
					RTPTrack track = stream.getTrack(trackName);
					if (track != null)
					{
						int rtpInPortNum = track.getRTPInPortNum();
						int rtcpInPortNum = track.getRTCPInPortNum();
						boolean rtpInPortIsOK = true;
						boolean rtcpInPortIsOK = true;
						
						if (rtpInPortNum > 0)
							rtpInPortIsOK = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
						if (track.isRTCP() && rtcpInPortNum > 0)
							rtcpInPortIsOK = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
						
						if (rtpInPortIsOK == false)
						{
							if(logPortWarnings)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 102 + 105)+streamKey+Base64.insert("", 40 - 33)+rtpInPortNum);
							udpPortsOK = false;
						}
						if (rtcpInPortIsOK == false)
						{
							if(logPortWarnings)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 45 * 33)+streamKey+Base64.insert("", 412 / 83)+rtcpInPortNum);
							udpPortsOK = false;
						}
					}
				}
				if(udpPortsOK == false)
				{
					logPortWarnings = false;
				}
				else
				{
					// Port pairs are acquired only after all tracks pass, so a failed check
					// acquires none.
					for(String trackName: trackNames)
					{
						RTPTrack track = stream.getTrack(trackName);
						if (track != null)
						{
							int rtpInPortNum = track.getRTPInPortNum();
							if (rtpInPortNum > 0)
								rtpContext.acquireUDPPortPair(rtpInPortNum);
						}
					}
				}
			}

			if(udpPortsOK)
			{
				RTPSession rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);
				stream.setMode(RTPStream.MODE_PUBLISH);
				
				rtpSession.addRTSPStream(stream);
				rtpSession.setAppInstance(appInstance);
				stream.setAppName(appInstance.getApplication().getName());
				stream.setAppInstanceName(appInstance.getName());
	
				String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String streamNameAlias = streamInfo[0];
				String streamExtension = streamInfo[1];
				
											
				stream.setStreamName(streamNameAlias);
				stream.setStreamNameLogging(streamNameAlias);
				stream.setStreamExt(streamExtension);
				stream.setStreamType(mediaCasterDef.getStreamType());
				
				// Incoming packets are matched by source IP address, not by SSRC.
				stream.setCheckSSRC(false);
				stream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
				
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				stream.announce(requestStatus);
				
				// The stream is created only if announce did not already create it.
				if (!stream.streamExists())
					stream.createStream(requestStatus);

				// If the stream still does not exist, session stays null and the reserved session
				// id is removed below.
				if (stream.streamExists())
				{
					setStream(stream.getStream());

					List<String> trackNames = stream.getTrackNames();
					for(String trackName: trackNames)
					{
						RTPTrack track = stream.getTrack(trackName);
						if (track != null)
						{
							track.setup(requestStatus, null);
							track.play(requestStatus, false);
						}
					}
	
					stream.record(requestStatus);
					
					stream.getMetadataPacket();

					this.session = rtpSession;
					onSessionStart(session);
					
				}
			}

			// This removal also covers failed port checks: a session id is taken at the start of
			// every attempt, even when no session is created.
			if (session == null)
			{
				rtpSessions.removeSession(sessionId);
			}
		}	
	}

	/**
	 * The provider is told to stop even when there is no session, and it then receives null.
	 * Resetting streamMissingTime and streamLastSeq to -1 makes the watchdog start its idle
	 * tracking again for the next session.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 500 / 163)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(session);

			RTPSession currentSession = session;
			if (currentSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(currentSession);
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Always returns true, because the connection is made later on a pool thread.
	 */
	public boolean connect()
	{
		synchronized(lock)
		{
			wantConnected = true;
			scheduleReconnect();
		}
		
		return true;
	}
	
	/**
	 * The test-and-set runs under stateLock and the pool submission runs outside it, so two
	 * callers cannot both queue a Reconnector.
	 */
	private final void scheduleReconnect()
	{
		boolean startReconnect = false;
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				startReconnect = true;
			}
		}
		
		if (startReconnect)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 32 - 47));
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 24 - 50));
	}		
	
	
	/**
	 * wantConnected is cleared before closing, so a running Reconnector leaves at its next check
	 * and the session handler does not reset.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 37 + 55)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			wantConnected = false;
			closeRTPSession();
		}
	}
		
	/**
	 * If a Reconnector is already pending, this only closes the session and relies on that
	 * Reconnector.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 601 / 195)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 106 - 4));
			closeRTPSession();
			scheduleReconnect();
		}
	}
	
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.getChars(13 - -35, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(-60 - 51, ""));				
			}
		}
	}
		
	/**
	 * Called when the pull stream should be shutdown
	 */
	@Override
	public void shutdown(boolean forceStop)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(959 / 170, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 87 + 87)+streamName);
		disconnect();
	}
	
	/**
	 * Called by the mediaCaster watchdog to check the state of the stream. 
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(stateLock)
		{
			if (reconnectScheduled)
				return false;
			watchdogRunning = true;
		}
		
		boolean result=false;
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.insert("", 15 * 57)+e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * Always returns false. It records a reason code taken from the branches: 0 when the
	 * provider's doIdle handled the check, 1 when no timeout is set, 6 when there is no session, 4
	 * when there is no stream, 100 while data is flowing and 101 while idle.
	 */
	public boolean doWatchdogInternal()
	{
		boolean handled = false;
		
		synchronized(lock)
		{
			if (dataProvider != null)
				handled = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			boolean forceReset = false;
			int tmpResetReason = 0;
			long missingTime = 0;
			long reconnectTimestamp = System.currentTimeMillis();
			
			if (!handled)
			{
				if (streamTimeout <= 0)
				{
					tmpResetReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (session == null)
						{
							tmpResetReason = 6;
						}
						else
						{	
							IMediaStream stream = getStream();
							if (stream == null)
							{
								tmpResetReason = 4;
							}
							else
							{
								tmpResetReason= 100;
								List<AMFPacket> playPackets = stream.getPlayPackets();
								boolean isIdle = false;
								
								// The stream counts as idle when there are no play packets, or
								// when the last packet's sequence number has not changed since the
								// previous check.
								if (playPackets.size() == 0)
								{
									isIdle = true;
								}
								else
								{
									long playSeq = playPackets.get(playPackets.size()-1).getSeq();
				
									if (playSeq != streamLastSeq)
										streamLastSeq = playSeq;
									else
										isIdle = true;
								}
				
								if(isIdle)
								{
									tmpResetReason= 101;
									// The first idle check only records the start time. With
									// streamTimeout 12000 and idle first seen at 0, a check at
									// 10000 does nothing, and a check at 13000 gives 13000 > 12000
									// and a reset.
									if (streamMissingTime == -1)
										streamMissingTime = reconnectTimestamp;
									else
									{
										missingTime = reconnectTimestamp - streamMissingTime;
										if (missingTime > streamTimeout)
											forceReset = true;
									}
								}
								else
									streamMissingTime = -1;
				
								// A reset also needs resetMediaCaster() to return true. If it
								// returns false, an idle stream is simply left as it is.
								if (forceReset && resetMediaCaster())
								{
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", -6 - -29)+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", -64 - 11)+streamTimeout+Base64.insert("", 92 - 5)+missingTime+FileChunk.getChars(124 + 98, "")+tmpResetReason);
				
									setStreamRunning(false);
									setStreamTimeoutLastReset(reconnectTimestamp);
									forceReset();
								}
								else if (!isIdle)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			
			setStreamTimeoutReason(tmpResetReason);
			setStreamTimeoutLastTime(reconnectTimestamp);
		}
		
		return false;
	}
	

	/**
	 * Return the RTSP transport mode for RTP MediaCaster.<br> 
	 * int - One of RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE, RTSPTRANSPORTMODE_UDP, RTSPTRANSPORTMODE_TUNNEL
	 * @return int
	 */
	public int getRTPRequestTransportMode() 
	{
		return rtpRequestTransportMode;
	}

	/**
	 * Set the RTSP transport mode for RTP MediaCaster.<br> 
	 * @argument
	 * int - One of RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE, RTSPTRANSPORTMODE_UDP, RTSPTRANSPORTMODE_TUNNEL
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode) 
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}
}
