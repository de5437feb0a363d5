/*
 * Manages one RTP/RTSP stream from setup to teardown. describe builds the SDP text and creates an
 * RTPTrack with a packetizer for each media block. createStream binds a server IMediaStream and,
 * when not live, a media reader. play or record go through startPlayback, idle pumps playback and
 * enforces the session timeout, and shutdown releases everything in a fixed order. Most mutable
 * state (track maps, stream, mode, pause flags, VOD positions) is guarded by streamLock, which is
 * also handed to the RTP player. Settings come from the application instance the first time
 * getAppInstance resolves it, so values read before that call are still the field defaults.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
	/**
	 * Placement targets for extra SDP lines. describe writes stream lines after the session header
	 * and audio lines inside the audio media block. It writes video lines inside the video block
	 * and also inside the single MPEG-TS media block.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * startPlayback sets the mode only while it is still MODE_UNKNOWN, so the first play or record
	 * call decides it for the life of the stream unless setMode is called.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * avSyncNameToId maps configured names onto these values by prefix. isAVSyncNonSR is true for
	 * SYSTEMCLOCK and RTPTIMECODE.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	/**
	 * Pairs the text of one extra SDP line with one of the SDPLOCATION values. describe copies the
	 * text as is into every section whose location matches.
	 */
	class RTSPExtraLine
	{
		public RTSPExtraLine(int target, String line)
		{
			this.target = target;
			this.text = line;
		}
		String text = null;
		int target = SDPLOCATION_STREAM;
	}
	
	// SDP session-level field keys
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri"; 
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	/**
	 * Tracks keyed by track id. describe and switchSetupToMPEGTS add to it, clearTracks and
	 * shutdown empty it, and RTP-Info, pause, announce and metadata all iterate it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A separate track map that only the internal add and remove methods touch. When it is
	 * non-empty, getMetadataPacket describes these tracks instead of tracks.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Plain name-to-id lookup. It does not affect the tracks map.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext context = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most per-stream state. createStream passes it to the RTP player, so playback and
	 * this object serialize on the same lock.
	 */
	private Object streamLock = new Object();

	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids that have already had a metadata packet written. checkSendMetadata sends at most
	 * once per id until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.getChars(106+89,"");
	private String appInstanceName = Base64.insert("",104+43);
	private String streamName = FileChunk.getChars(54- -29,"");
	private String streamNameLogging = FileChunk.getChars(14+118,"");
	private String streamExt = Base64.insert("",126+25);
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.insert("",34-62);
	private String rtspConnectionAddressType = Base64.insert("",10+120);
	private String rtspOriginIpAddress = Base64.insert("",21+40);
	private String rtspOriginAddressType = Base64.insert("",1-43);
	private boolean rtspAlwaysUseSDPPorts = false;
	
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	private IUDPTransport udpTransport = null;	
	/**
	 * Starts as sender-report sync. createStream replaces it with the application instance's
	 * setting, and startPlayback switches to system clock for a first start with at most one
	 * track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10*1000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	
	/**
	 * Wall-clock time at construction. getNormalizedNTPTimecode adds stream-relative offsets to
	 * this base.
	 */
	private long wallClockBaseMillis = System.currentTimeMillis();
	/**
	 * Stays -1 until the first getNormalizedNTPTimecode call latches the first absolute timecode
	 * it sees.
	 */
	private long firstTimecode = -1;
	
	/**
	 * Serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Items acquired by lockRepeaterStreams; unlockRepeaterStreams releases each of them.
	 */
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call, even when no media caster type applies, so every
	 * later call returns at once.
	 */
	private boolean repeaterLocked = false;
	/**
	 * Becomes true once getAppInstance has copied the instance settings into this stream. It is
	 * re-checked under streamLock so the copy runs once.
	 */
	private boolean appInstanceLoaded = false;
	
	/**
	 * isPublishStreamReady treats a live stream as ready once its elapsed time exceeds this value.
	 * A value of 0 or less turns that shortcut off.
	 */
	private int liveStreamTimeout = 10 * 1000;

	private String metadataProviderClassName = null;

	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	
	private boolean forceRTSPInterleaved = false;

	/**
	 * Media types isPublishStreamReady waits for. lockRepeaterStreams can override both from media
	 * caster properties.
	 */
	private boolean waitForAudioPublish = true;
	private boolean waitForVideoPublish = true;

	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;

	/**
	 * Next interleave channel handed out; getAutoAllocateInterleavePorts advances it by 2 per
	 * call.
	 */
	private int autoAllocateInterleavePort = 0;
	
	/**
	 * Set from the stream type's properties in getAppInstance. It decides whether a live
	 * IMediaStream or the media reader is inspected.
	 */
	private boolean live = false;

	private IMediaReader mediaReader = null;
	/**
	 * createStream builds a reader only while this is true and the stream is not live.
	 */
	private boolean openMediaReader = true;
	/**
	 * idle closes the connection when no touch happens for longer than this. A value of 0 or less
	 * disables the check. getAppInstance replaces it with the instance's value.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * touch increments this counter. isTimeout compares it with lastActivityCount to decide
	 * whether anything happened since the last check.
	 */
	private long activityCounter = 0;
	private Object timeoutLock = new Object();
	private long lastActivityCount = -1;
	private long lastTimeoutCheckMillis = -1;
	
	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set when playback starts again on an already started stream without being a resume, such as
	 * a seek.
	 */
	private boolean resetPlayStream = false;
	/**
	 * True after the first startPlayback. It gates the one-time publish or play setup and
	 * play-session registration.
	 */
	private boolean streamStarted = false;
	
	/**
	 * Timecode reached by the last VOD seek (0 when rewound). vodLastTimeTC starts equal to it,
	 * and vodPlayLen is set only when the requested end matches the duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes multicast addresses, ports, TTL and the MPEG-TS choice from it, and
	 * startPlayback and idle skip their RTSP playback paths.
	 */
	private RTPDestination destination = null;
	
	private String sdpLang = FileChunk.getChars(1269/186,"");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;	
	
	/**
	 * Stores only the context and id. Session, names and configuration arrive later through
	 * setters and getAppInstance.
	 */
	public RTPStream(RTPContext context, String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return context;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the track's back-reference before storing it. A track with an existing id replaces the
	 * old entry.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String key)
	{
		synchronized (streamLock)
		{
			return tracks.remove(key);
		}
	}
	
	/**
	 * Same as addTrack but targets internalTracks, which only metadata building reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String key)
	{
		synchronized (streamLock)
		{
			return internalTracks.remove(key);
		}
	}
	
	/**
	 * Empties only tracks; internalTracks keeps its entries.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Does nothing until createStream has bound a stream, and again after shutdown.
	 */
	public void incrementMediaInBytes(long bytesIn)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytesIn);
		}
	}

	/**
	 * Returns the first track whose id equals trackName ignoring case or is a suffix of it, so a
	 * full URL ending in the id also matches. Iteration follows HashMap order. If ids "1" and "11"
	 * both exist, "x/11" matches either one depending on that order.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;

		synchronized (streamLock)
		{
			Collection<RTPTrack> values = tracks.values();
			for (RTPTrack trackItem : values)
			{
				if (trackName.endsWith(trackItem.getTrackId()))
				{
					track = trackItem;
				}
				else if (trackName.equalsIgnoreCase(trackItem.getTrackId()))
				{
					track = trackItem;
				}
				
				if (track != null)
					break;
			}
		}

		return track;
	}
	
	public RTPTrack getTrack(String key)
	{
		synchronized (streamLock)
		{
			return tracks.get(key);
		}
	}

	public void addTrackId(String name, String value)
	{
		synchronized (streamLock)
		{
			trackIds.put(name, value);
		}
	}

	public String getTrackId(String name)
	{
		synchronized (streamLock)
		{
			return trackIds.get(name);
		}
	}

	/**
	 * Returns a snapshot copy, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized (streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		synchronized (streamLock)
		{
			return stream;
		}
	}

	/**
	 * Returns the first audio track in HashMap order, or null. getVideoTrack and getStreamTrack
	 * follow the same rule.
	 */
	public RTPTrack getAudioTrack()
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isAudio())
					return track;
			}
		}
		return null;
	}

	public RTPTrack getVideoTrack()
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isVideo())
					return track;
			}
		}
		return null;
	}

	/**
	 * getRTPInfo skips building RTP-Info whenever such a track exists.
	 */
	public RTPTrack getStreamTrack()
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
					return track;
			}
		}
		return null;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized (streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		synchronized (streamLock)
		{
			return streamInfo.get(key);
		}
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads the session under streamLock, then asks it for the vhost outside the lock.
	 */
	public IVHost getVHost()
	{
		RTPSession currentSession;
		synchronized (streamLock)
		{
			currentSession = session;
		}
		if (currentSession != null)
			return currentSession.getVHost();
		return null;
	}

	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Returns true at once when no media caster type applies or the stream is not live. It returns
	 * false when the application instance or the named live stream cannot be found. Otherwise it
	 * reports ready once the stream is older than liveStreamTimeout, or once the stream itself
	 * reports ready and the most recent packets include each awaited media type.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;

		if (getMediaCasterType() == null)
			return true;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			boolean isLiveStream = isLive();
			if (!isLiveStream)
				return true;

			IMediaStream stream = null;
		
			if (isLiveStream)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
					return false;
			}
			else
			{
				if (mediaReader == null)
					return false;
			}

			// For example, with liveStreamTimeout 10000 and an elapsed time of 12000 the stream is
			// ready without checking any packets.
			if (liveStreamTimeout > 0 && stream.getElapsedTime().getTime() > liveStreamTimeout)
				ready = true;
			else
			{
				if(stream.isPublishStreamReady(waitForAudioPublish, waitForVideoPublish))
				{
					AMFPacket[] lastPackets = getLastPacketsByType(stream);
					
					AMFPacket audioPacket = lastPackets[0];
					AMFPacket videoPacket = lastPackets[1];
					
					// With waitForAudioPublish true and waitForVideoPublish false, only a recent
					// audio packet is required; a missing video packet does not block readiness.
					ready = (!waitForAudioPublish || audioPacket != null) && (!waitForVideoPublish || videoPacket != null);
				}
			}
		}
		
		return ready;
	}

	/**
	 * Acquires one media caster stream item per name so the source keeps running while this stream
	 * uses it. Only the first call does anything, because repeaterLocked is checked and set under
	 * the list's monitor.
	 */
	public void lockRepeaterStreams(List<String> streamNameList)
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
			repeaterLocked = true;

			String mediaCasterType = getMediaCasterType();
	
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				
				// create the repeaters
				MediaCasterStreamMap mediaCasterStreamsMap = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
				
				// A boolean property of the media caster definition (default false) decides
				// whether names are mapped through MediaStreamMediaCasterUtils.
				boolean useDefaultStreamName = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(Base64.insert("",504/160), false);

				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.getChars(793/159,"") + mediaCasterType);
				}
				else
				{
					// Each flag is read from the media caster definition and then from the
					// instance's media caster properties, with the current value as the default.
					// An instance setting therefore wins.
					waitForAudioPublish = mediaCasterDef.getProperties().getPropertyBoolean(Base64.insert("",-33- -17), waitForAudioPublish);
					waitForAudioPublish = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(-9- -14,""), waitForAudioPublish);
					waitForVideoPublish = mediaCasterDef.getProperties().getPropertyBoolean(Base64.insert("",974/163), waitForVideoPublish);
					waitForVideoPublish = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.insert("",87+70), waitForVideoPublish);
	
					// The map's write lock is held across every acquire, so no other acquire or
					// release on the map runs in between. It is released in finally even if an
					// acquire throws.
					WMSReadWriteLock mediaCasterLock = mediaCasterStreamsMap.getLock();
					mediaCasterLock.writeLock().lock();
					try
					{
						for (String streamName : streamNameList)
						{
							if (useDefaultStreamName)
							{
								// The mapped name also becomes this stream's name. With several
								// names in the list, the last one is kept.
								streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
								setStreamName(streamName);
							}
	
							// Null results are skipped; only non-null items are released later.
							MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamsMap.acquire(streamName, mediaCasterDef);
							if (mediaCasterStreamItem != null)
								mediaCasterStreamItems.add(mediaCasterStreamItem);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("",64+7)+e.toString());
					}
					finally
					{
						mediaCasterLock.writeLock().unlock();
					}			
	
					// Logs every requested name, including names whose acquire returned null or
					// threw.
					for (String repeaterStreamName : streamNameList)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(-40- -52,"") + repeaterStreamName);
					}
				}
				
			}
		}
	}

	/**
	 * Releases every acquired item under the media caster map's write lock and logs each media
	 * caster id after the lock is dropped. Nothing is released when the application instance
	 * cannot be resolved.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterLocked)
			{
				if (mediaCasterStreamItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						List<String> mediaCasterStreamNames = new ArrayList<String>();
	
						MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
						WMSReadWriteLock mediaCasterLock = mediaCasterStreams.getLock();
						mediaCasterLock.writeLock().lock();
						try
						{
							for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
							{
								if (mediaCasterStreamItem == null)
									continue;
	
								mediaCasterStreamItem.release();
								String mediaCasterId = mediaCasterStreamItem.getMediaCasterId();
								mediaCasterStreamNames.add(mediaCasterId);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("",-60- -27)+e.toString());
						}
						finally
						{
							mediaCasterLock.writeLock().unlock();
						}			
	
						for (String mediaCasterStreamName : mediaCasterStreamNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("",33- -8)+mediaCasterStreamName);
						}
					}
				}	
			}
		}
	}
	
	/**
	 * Resolves the media caster type for the stream type (own type or the instance's default). A
	 * stream-type definition property gives the base value and the instance's stream properties
	 * can override it. The result is null when no definition exists.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeDef != null)
			{
				String streamDefPublish = streamTypeDef.getProperties().getPropertyStr(FileChunk.getChars(19*43,""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.insert("",47*59), streamDefPublish);
			}
		}

		return mediaCasterType;
	}
	
	
	/**
	 * Looks up a reader for the extension, initialises it with the instance storage path and
	 * stream name, and opens it only on request. Exceptions are logged. If open throws after init,
	 * the initialised reader is still returned, and null is returned only when lookup fails.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream newStream, String streamName, String streamExt, boolean openMediaReader)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, newStream, streamExt, streamStoragePath, streamName);
				
				if (openMediaReader)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",63*55)+e.toString());			
		}
		
		return mediaReader;
	}
	
	/**
	 * Binds a new clientless IMediaStream at the next free index and links it back to this object.
	 * It does nothing and returns false when a stream already exists or no application instance
	 * resolves. It returns true only when a stream was created.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean result = false;

		try
		{
			synchronized (streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// These instance settings replace the defaults, and they run before any
						// playback starts.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						int streamIdx = streams.getNextStreamIndex();
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						// Any non-publish stream uses one fixed stream type here instead of the
						// resolved one.
						if (!isModePublish())
							streamType = Base64.insert("",-27- -53);
						IMediaStream newStream = streams.getStreamClientless(streamIdx, streamType);
						stream = newStream;
						
						if (newStream != null)
						{
							newStream.setRTPStream(this);

							// Sharing streamLock with the player means player callbacks and this
							// object's methods exclude each other.
							RTPPlayer player = getRTPPlayer();
							if (player != null)
								player.setLock(streamLock);
							
							//add request logging info for stream
							appInstance.getModFunctions();
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("",64+71), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("",1134/247), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(328/47, ""), appInstance.getName());
							
							WMSLoggerFactory.getLogger(null).info(null, newStream, Base64.insert("",1377/219), "", 200, Base64.insert("",9*5)+streamType+FileChunk.getChars(59*43,"")+streamIdx);

							// Only VOD streams get a reader, and it is opened right away so
							// describe can read packets and duration.
							if (openMediaReader && !isLive())
								mediaReader = createMediaReader(appInstance, newStream, getStreamName(), getStreamExt(), true);
							
							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(52-48,"")+e.toString());
			e.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Tears down in order: repeater items, tracks, reader, stream notifications and close, stream
	 * map entry, then UDP transport. Each step has its own try, so a failure is logged and the
	 * later steps still run. The fields are cleared at the end so a later createStream starts
	 * fresh.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// Called before taking streamLock; it uses its own monitor and the media caster map lock.
		unlockRepeaterStreams();

		try
		{
			synchronized (streamLock)
			{
				// Iterates over a copy, so a track that changes tracks during its own shutdown
				// does not disturb the loop.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());

				IMediaReader mediaReader = this.mediaReader;
				IMediaStream oldStream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				
				IApplicationInstance appInstance = getAppInstance();

				// Built once so every error message below carries the same snapshot of reader,
				// stream, transport and instance.
				String logFields = FileChunk.getChars(43*3,"")+mediaReader+Base64.insert("",31*17)+oldStream+Base64.insert("",59+96)+udpTransport+FileChunk.getChars(-23- -60,"")+appInstance+"";
				
				for (RTPTrack track : trackList)
				{
					try
					{
						track.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(92+73,"")+logFields+FileChunk.getChars(59+94,"")+e.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",1381/250)+logFields+FileChunk.getChars(868/230,"")+e.toString());
					}					
				}

				if (oldStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(557/97,""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("",1009/196), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("",51*31), appInstance.getName());
						}

						if (oldStream.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, oldStream, Base64.insert("",39*51), "", 200, oldStream.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, oldStream, FileChunk.getChars(467/93,""), "", 200, oldStream.getName());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(1010/174,"")+logFields+Base64.insert("",7+8)+e.toString());
					}
										
					try
					{
						// A publisher is put through publish and then stopPublishing to run the
						// normal unpublish path. A player is removed from the instance's play
						// streams instead.
						oldStream.close();
						if (!oldStream.isPlay())
						{
							oldStream.publish();
							oldStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(oldStream);
						}

						if (oldStream.isPlay())
						{
							// The flag is cleared before notifying, so the play-stop event fires
							// at most once per stream.
							if (oldStream.isSendPlayStopLogEvent())
							{
								oldStream.setSendPlayStopLogEvent(false);
								oldStream.notifyActionStop();
							}
						}
						else
						{
							oldStream.notifyActionUnPublish(oldStream.getName(), oldStream.isRecord(), oldStream.isAppend());
						}
					}
					catch (Exception e)
					{
						// Reports the top stack frame of the cause when there is one, else of the
						// exception itself.
						Throwable t = e.getCause() != null ? e.getCause() : e;
						String traceStr = Base64.insert("",1178/187);
						StackTraceElement[] traceStack = t.getStackTrace();
						if (traceStack != null && traceStack.length > 0)
							traceStr = traceStack[0].getClassName() + "" + traceStack[0].getMethodName() + "" + traceStack[0].getFileName() + "" + traceStack[0].getLineNumber() + "";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(53*49,"")+logFields+""+traceStr+FileChunk.getChars(264/67,"")+e.toString());
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(oldStream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",1491/243)+logFields+FileChunk.getChars(103+55,"")+e.toString());
					}					
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",510/103)+logFields+FileChunk.getChars(77+65,"")+e.toString());					
				}
				
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(33*37,"")+e.toString());
		}
	}

	/**
	 * Finds the application and instance by name under the vhost's application write lock. It
	 * returns null when there is no session, no vhost, a null name, or no such application. On the
	 * first success it copies configuration into this stream exactly once.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if(vhost!=null)
		{
			IApplication app = null;
			if(appName!=null && appInstanceName!=null)
			{
				WMSReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if(app!=null)
					{
						appInstance = app.getAppInstance(appInstanceName);	
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(69+91,"")+appName+FileChunk.getChars(964/251,""));
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("",-24- -46)+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		
		if(appInstance!=null && appInstanceLoaded==false)
		{
			try
			{
				synchronized(streamLock)
				{
					if(appInstanceLoaded==false)
					{
						// Instance-level RTSP addresses are applied first. The RTP properties then
						// override each one, using the current value as the default.
						WMSProperties props = appInstance.getRTPProperties();
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						setRTSPBindIpAddress(props.getPropertyStr(Base64.insert("",-62-45), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.getChars(282/69,""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(Base64.insert("",30+63), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.getChars(17*35,""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(FileChunk.getChars(1061/170,""), getRTSPOriginAddressType()));
						liveStreamTimeout = props.getPropertyInt(FileChunk.getChars(59*61,""), liveStreamTimeout);
						metadataProviderClassName = props.getPropertyStr(Base64.insert("",-54-21), metadataProviderClassName);
						
						forceMPEGTSOut = props.getPropertyBoolean(FileChunk.getChars(47*7,""), forceMPEGTSOut);
						forceRTSPInterleaved = props.getPropertyBoolean(Base64.insert("",9*13), forceRTSPInterleaved);
	
						udpManagedDeliveryDelay = props.getPropertyInt(Base64.insert("",108-41), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = props.getPropertyInt(FileChunk.getChars(1193/248,""), udpManagedDeliveryCount);
	
						rtspSessionName = props.getPropertyStr(FileChunk.getChars(1376/214,""), rtspSessionName);
						rtspSessionDescription = props.getPropertyStr(Base64.insert("",121-97), rtspSessionDescription);
						sendSDESEvents = props.getPropertyBoolean(Base64.insert("",113-1), sendSDESEvents);
						
						openMediaReader = props.getPropertyBoolean(Base64.insert("",904/136), openMediaReader);
						
						rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.insert("",474/68), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.getChars(61*51,""), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.getChars(3*33,""), resyncAudioVideoOnSR);
						blockUDPOut = props.getPropertyBoolean(FileChunk.getChars(-26- -15,""), blockUDPOut);
						
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
	
						// The live flag comes from the resolved stream type definition, and it is
						// changed only when that definition holds the property. Otherwise it keeps
						// its current value.
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						//set live from properties of this streamType
						StreamItem streamTypeDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if(streamTypeDef!=null)
						{
							WMSProperties streamTypeProps = streamTypeDef.getProperties();
							if(streamTypeProps.containsKey(FileChunk.getChars(91-38,"")))
								live = streamTypeProps.getPropertyBoolean(FileChunk.getChars(25*25,""), live);
						}						
						appInstanceLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(799/221,"")+e.toString());
				e.printStackTrace();
			}
		}
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized (streamLock)
		{
			return paused;
		}
	}

	/**
	 * Converts the reader's duration from milliseconds to seconds, for example 90500 becomes 90.5.
	 * It returns -1.0 without a reader or when the duration is not positive.
	 */
	public double getDuration()
	{
	  synchronized (streamLock)
	  {
	    if (mediaReader != null)
	    {
	      long duration = mediaReader.getDuration();
	      if (duration > 0)
	        return duration / 1000.0;
	    }
	  }
	  return -1.0;
	}

	public boolean isResetPlayStream() 
	{
		synchronized (streamLock)
		{
			return resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean resetPlayStream) 
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Assumes stream is not null. It returns null unless the stream's player is a
	 * MediaStreamRTPPlay, whose internal player is then cast to RTPPlayer.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
		if (mediaStreamPlay != null && mediaStreamPlay instanceof MediaStreamRTPPlay)
			rtpPlayer = (RTPPlayer)((MediaStreamRTPPlay)mediaStreamPlay).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. A negative startTC means resume: the session's stored range
	 * is reported, and VOD resumes from the next packet the player holds. Otherwise the new range
	 * is stored, a VOD reader is seeked, and RTP-Info is built. The first call also opens the
	 * stream for publish or play. Exceptions are logged and the result so far is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double startTC, double endTC)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(startTC);
		result.setRangeStop(endTC);
		
// Without a bound stream, the result carries only the requested range.
if (stream == null)
	return result;
		
		try
		{
			String rtpInfoHeader = null;
			RTPInfo rtpInfo = null;

			synchronized (streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// if startTC < 0 then this is a resume
				boolean isPaused = startTC < 0 && !isLive();

				paused = false;
				// Starting again without a resume, such as a seek, asks the player to reset.
				if (streamStarted && !isPaused)
				{
					resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = getAppInstance();

				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession session = getSession(); 

				// if startTC is < 0 then this is a resume
				if (startTC < 0)
				{
					// The stored range is what a later resume reports back.
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(startTC);
					session.setRTSPPlayRangeStop(endTC);
				}
				
				String streamName = this.streamName;
				
				boolean record = false;
				boolean append = stream.isAppend();
				String extendedParams = null;

				// VOD repositioning and RTP-Info are only built for RTSP play without a fixed
				// destination.
				if (this.mode == MODE_PLAY && destination == null)
				{
					if (isLive() || isPaused)
					{
					}
					else
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (startTC >= 0)
							{
								// Example: duration 60000 ms and endTC 60.001 give endTimeMS
								// 60001. The difference is 1, which is within 2, so vodPlayLen
								// becomes 60001. An end of 30 seconds leaves it at 0.
								long startTimeMS = Math.round(startTC * 1000.0);
								long endTimeMS = Math.round(endTC * 1000.0);
								if (endTimeMS > 0 && Math.abs(mediaReader.getDuration() - endTimeMS) <= 2)
									vodPlayLen = endTimeMS;
								
								if (startTimeMS > 0)
								{
									PlaylistSeekResult seekResult = mediaReader.seek(startTimeMS, 3);
									// A failed seek falls back to the start of the file, so
									// vodStartTimeTC stays 0.
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long seekTimecode = 0;
										
										switch (1)
										{
										case 1:
										{
											// The video position is preferred when valid, so
											// playback starts at a video point; otherwise the
											// general seek position and timecode are used.
											if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
											{
												seekTimecode = seekResult.getResultVideoTimecode();
												mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
											}
											else
											{
												seekTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
											}
										}
										break;
										case 3:
										{
											seekTimecode = seekResult.getResultTimecode();
											mediaReader.setStreamPosition(seekResult.getStreamPos());
										}
										break;
										case 4:
										{
											seekTimecode = seekResult.getResultTimecode();
											mediaReader.setStreamPosition(seekResult.getStreamPos());
										}
										break;
										default:
										break;
										}
	
										vodStartTimeTC = seekTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when the stream has no RTP player.
					int videoSeq = 1;
					int audioSeq = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}

					if (isPaused)
					{
						// find the first timecode we can pass on to the player
						long timecode = -1;
						// Peeks windows of 1000, 2000 up to 8000 ms and stops at the first audio
						// or video packet found.
						for (int i = 0; i < 8; i++)
						{
							List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, 1000 + i * 1000);
							for (AMFPacket packet : packets)
							{
								int packetType = packet.getType();
								if (packetType == 8 || packetType == 9)
								{
									timecode = packet.getAbsTimecode();
									break;
								}
							}
							if (timecode >= 0)
								break;
						}

						if (timecode >= 0)
						{
							// A first packet at 42500 ms reports a range start of 42.5 seconds.
							// Throttling restarts from that timecode.
							result.setRangeStart((double)timecode / 1000.0);
							rtpInfoHeader = formatRTPInfo(timecode, videoSeq, audioSeq);
							rtpPlayer.resetVODThrottling(timecode);
						}
					}
					else
					{
						rtpInfo = getRTPInfo(startTC, videoSeq, audioSeq);
						if (rtpInfo != null)
							rtpInfoHeader = rtpInfo.rtpInfoHeader;
					}
					
					result.setRTPInfo(rtpInfoHeader);
				}
				
				// Also locks the stream object for the one-time open and the notifications.
				synchronized (stream)
				{
					// Publish setup opens the stream under the requested name and starts
					// publishing. Play setup sets the name and restarts the player with reset,
					// interrupt and startPlay.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
							
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, extendedParams, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
							if (mediaStreamPlay != null)
							{
								mediaStreamPlay.reset(true);
								mediaStreamPlay.interruptPlay();
								mediaStreamPlay.startPlay();
							}
						}						
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(403/129,""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47*19,""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("",109+120), appInstance.getName());

					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(335/105,""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(217/55,""), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A second start of a non-live stream counts as a seek. Listeners then get
						// notifyActionSeek with the new start timecode instead of
						// notifyActionPlay.
						boolean isSeek = streamStarted && !isLive();

						getSession().updateLoggingValues();
						if (isPaused)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(1169/199,""), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-1+19,""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(15+114,""), "", 200, streamName);
						
						getSession().clearLoggingValues();
												
						stream.setSendPlayStopLogEvent(true);
						// The play session is registered with the instance only on the first
						// start.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1.0, 1);
					}
				}
				
				IMediaStream currentStream = getStream();
				// Hands the packet sequence numbers found for RTP-Info to the RTP player, so its
				// output lines up with the header sent to the client.
				if (rtpInfo != null)
				{
					if (currentStream != null)
					{
						IMediaStreamPlay mediaStreamPlay = currentStream.getPlayer();
						if (mediaStreamPlay != null && mediaStreamPlay instanceof MediaStreamRTPPlay)
						{
							if (rtpInfo.audioSeq >= 0)
								((MediaStreamRTPPlay)mediaStreamPlay).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
							if (rtpInfo.videoSeq >= 0)
								((MediaStreamRTPPlay)mediaStreamPlay).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
						}
					}
				}

				// With zero or one track there is nothing to align, so the first start switches to
				// system-clock sync.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
					
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(334/65,"")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Passing -1 makes startPlayback treat the call as a resume and reuse the session's stored
	 * range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1, -1.0);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double startTC, double endTC)
	{
		return startPlayback(status, MODE_PUBLISH, startTC, endTC);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double startTC, double endTC)
	{
		return startPlayback(status, MODE_PLAY, startTC, endTC);
	}
	
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(sessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(sessionInfo);
			}
		}
	}
	
	/**
	 * Sets paused, logs a pause event when a stream is bound, and pauses tracks in map order. It
	 * stops at the first track that leaves status not good.
	 */
	public void pause(RTPRequestStatus status)
	{		
		try
		{
			synchronized (streamLock)
			{
				paused = true;
	
				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(77+67,""), "", 200, streamName);
	
				for (RTPTrack track : tracks.values())
				{				
					track.pause(status);
					if (!status.isGood())
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",386/79)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces each track in map order and stops at the first that leaves status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR() 
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) 
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF onMetaData-style packet: a name item followed by a mixed array with codec,
	 * audio and video properties, per-track info, and the stream info and attribute maps. Returns
	 * null if building throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaDataArray = null;
		
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			// Defaults are FLV codec ids 10 (AAC) and 7 (H.264). A bound stream's publish codec
			// ids replace them.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray trackInfo = null;
			trackInfo = new AMFDataArray();
			
			// Internal tracks win when there is at least one; otherwise the public tracks are
			// described.
			for (RTPTrack track : (internalTracks.size() > 0) ? internalTracks.values() : tracks.values())
			{
				AMFDataObj trackMetaData = new AMFDataObj();
				trackMetaData.put(Base64.insert("",18+56), new AMFDataItem(track.getTimescale()));
				trackMetaData.put(Base64.insert("",791/118), new AMFDataItem(FileChunk.getChars(-54- -61,"")));
				
				AMFDataArray sampleTypes = new AMFDataArray();
				{
					AMFDataObj sampleTypesMixedArray = new AMFDataObj();
					sampleTypesMixedArray.put(FileChunk.getChars(37*37,""), new AMFDataItem(track.getSampleType()));				
					sampleTypes.add(sampleTypesMixedArray);
				}	
				trackMetaData.put(FileChunk.getChars(54-10,""), sampleTypes);

				int trackBitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				if (track.isAudio())
				{
					trackMetaData.put(Base64.insert("",4-59), "");
					
					int channelCount = track.getChannelCount();
					int sampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						trackMetaData.put(FileChunk.getChars(804/150,""), BufferUtils.encodeHexString(codecConfig));
						// For AAC the parsed codec config overrides the track's channel count and
						// sample rate.
						if (audioCodecId == 10)
						{
							AACFrame aacConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacConfig != null)
							{
								trackMetaData.put(FileChunk.getChars(29+41,""), aacConfig.toString());
								channelCount = aacConfig.getChannels();
								sampleRate = aacConfig.getSampleRate();
							}
						}
					}

					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					
					metaData.put(FileChunk.getChars(-3- -18,""), new AMFDataItem(channelCount));
					metaData.put(FileChunk.getChars(61-55,""), new AMFDataItem(sampleRate));
					metaData.put(Base64.insert("",89+73), new AMFDataItem(audioCodec));
					// Bitrate is divided by 1024, for example 131072 becomes 128.
					if (trackBitrate > 0)
						metaData.put(FileChunk.getChars(89+36,""), new AMFDataItem(trackBitrate/1024));
				}
				
				if (track.isVideo())
				{
					trackMetaData.put(FileChunk.getChars(3*25,""), "");
					
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					int originalWidth = track.getFrameWidth();
					int originalHeight = track.getFrameHeight();
					int fullWidth = track.getDisplayWidth();
					int fullHeight = track.getDisplayHeight();
					double frameRate = 0.0;
					
					if (codecConfig != null)
					{
						// The codec config is parsed as AVCC whatever the codec id, and the
						// profile-level-id and sprop strings are stored only when parsing
						// succeeds.
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (codecConfigParts != null)
						{
							String profileLevelIdStr = codecConfigParts.getProfileLevelIdStr();
							String spropParameterSetsStr = codecConfigParts.getSpropParameterSetsStr();
							trackMetaData.put(Base64.insert("",8- -5), profileLevelIdStr);
							trackMetaData.put(FileChunk.getChars(53+114,""), spropParameterSetsStr);
						}
						
						ICodecConfigInfoVideo videoConfig = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (videoConfig != null)
						{
						  trackMetaData.put(Base64.insert("",7*31), videoConfig.toString());
						  // Dimensions fall back to the parsed config only when neither display
						  // width nor height is known.
						  if (width <= 0 && height <= 0)
						  {
						    width = videoConfig.getDisplayWidth();
						    height = videoConfig.getDisplayHeight();
						    originalWidth = videoConfig.getFrameWidth();
						    originalHeight = videoConfig.getFrameHeight();
						    fullWidth = videoConfig.getDisplayWidth();
						    fullHeight = videoConfig.getDisplayHeight();
						  }
  				    frameRate = videoConfig.getFrameRate();
						}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecId);
										
					metaData.put(FileChunk.getChars(1032/189,""), new AMFDataItem(videoCodec));	
					// Size fields are written only when both width and height are positive.
					if (width > 0 && height > 0)
					{
						metaData.put(FileChunk.getChars(-41- -19,""), new AMFDataItem(width));
						metaData.put(FileChunk.getChars(124+2,""), new AMFDataItem(height));
						metaData.put(FileChunk.getChars(17*45,""), new AMFDataItem(originalWidth));
						metaData.put(Base64.insert("",198/41), new AMFDataItem(originalHeight));
						metaData.put(Base64.insert("",51+125), new AMFDataItem(fullWidth));
						metaData.put(FileChunk.getChars(97-84,""), new AMFDataItem(fullHeight));
					}

					if (frameRate > 0)
						metaData.put(FileChunk.getChars(17*49,""), new AMFDataItem(frameRate));
					if (trackBitrate > 0)
						metaData.put(Base64.insert("",52-33), new AMFDataItem(trackBitrate/1024));
				}
				
				trackInfo.add(trackMetaData);
			}
			
			metaData.put(FileChunk.getChars(29*9,""), trackInfo);
			
			// Stream info and attributes are nested, with the attributes placed inside the stream
			// info object. Null values are skipped.
			AMFDataObj streamInfoArray = new AMFDataObj();
			Set<String> streamInfoKeys = this.streamInfo.keySet();
			Iterator<String> streamInfoKeyIterator = streamInfoKeys.iterator();
			while(streamInfoKeyIterator.hasNext())
			{
				String key = streamInfoKeyIterator.next();
				String value = this.streamInfo.get(key);
				if (value == null)
					continue;
				streamInfoArray.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj attributesArray = new AMFDataObj();
			Set<String> attributeKeys = this.streamAttributes.keySet();
			Iterator<String> attributeKeyIterator = attributeKeys.iterator();
			while(attributeKeyIterator.hasNext())
			{
				String key = attributeKeyIterator.next();
				String value = this.streamAttributes.get(key);
				if (value == null)
					continue;
				attributesArray.put(key, new AMFDataItem(value));
			}
			streamInfoArray.put(FileChunk.getChars(49*11,""), attributesArray);
			metaData.put(Base64.insert("",45*57), streamInfoArray);

			AMFDataList metaDataPacket = new AMFDataList();
			metaDataPacket.add(new AMFDataItem(Base64.insert("",979/182)));
			metaDataPacket.add(metaData);
			metaDataArray = metaDataPacket.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-20- -57,"")+e.toString());
			e.printStackTrace();
		}
		
		return metaDataArray;
	}
	
	/**
	 * Creates a new provider instance by reflection on every call. It returns null when no class
	 * name is configured, no instance resolves, or loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			if (metadataProviderClassName != null)
			{
				try
				{
					Class<?> metadataProviderClass = Class.forName(metadataProviderClassName);
					if (metadataProviderClass != null)
					{
						metadataProvider = (IRTPMetadataProvider)metadataProviderClass.newInstance();
						if (metadataProvider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("",9-54) + metadataProviderClassName);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("",1093/236) + metadataProviderClassName);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(54+105,"")+e.toString());
				} 
			}			
		}
		
		return metadataProvider;
	}

	/**
	 * Uses the configured provider's packet when one exists, else getMetadataPacket. It writes the
	 * packet to the stream as a type 18 (FLV script data) data packet at the given timecode.
	 * Assumes stream is bound.
	 */
	private final void sendMetadata(long absTimecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			
			byte[] metadata = null;
			
			if (metadataProvider != null)
				metadata = metadataProvider.getMetadataPacket(this);
			else
				metadata = getMetadataPacket();
			
	        if (metadata != null)
			{
				stream.setDataType(18);
				stream.setDataTC(absTimecode, true);
				stream.setDataSize(metadata.length);
				stream.startDataPacket();
				stream.addDataData(metadata, 0, metadata.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(109+55,"")+e.toString());
			e.printStackTrace();
		}		
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * The first packet per track id triggers one metadata write. The id is recorded afterwards, so
	 * later packets on that track skip it.
	 */
	public void checkSendMetadata(long absTimecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(absTimecode);				
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Delegates to every track without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
		{
		  track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId() 
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) 
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() 
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) 
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() 
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) 
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() 
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) 
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() 
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) 
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Created lazily and kept until shutdown. The order is: a class named in the stream's
	 * properties (multicast or unicast key), then the server's shared port manager, then a new
	 * RTPMulticastTransport or RTPUDPTransportMina. Later calls return the cached transport
	 * whatever isMulticast is.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String className = null;

			IMediaStream stream = getStream();
			if (stream != null)
			{
				if (isMulticast)
					className = stream.getProperties().getPropertyStr(FileChunk.getChars(25*3,""), className);
				else
					className = stream.getProperties().getPropertyStr(Base64.insert("",588/112), className);
			}			
			
			if (className != null)
			{
				try
				{
					Class<?> transportClass = Class.forName(className);
					if (transportClass != null)
						udpTransport = (IUDPTransport)transportClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("",-48-22) + className + FileChunk.getChars(53*55,"") + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("",77+82) + className);
			}

			if (udpTransport == null)
			{
				// if not explicitly set then get the transport from the shared manager
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Tags the transport's log output with the instance context when an instance resolves.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}
	
	public int getAVSyncMethod() 
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) 
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime() 
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) 
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock; getStreamAttributes does the same.
	 */
	public Map<String, String> getStreamInfo() 
	{
		Map<String, String> tmpStreamInfo = new HashMap<String, String>();
		synchronized (streamLock)
		{
			tmpStreamInfo.putAll(streamInfo);
		}
		return tmpStreamInfo;
	}

	public Map<String, String> getStreamAttributes() 
	{
		Map<String, String> tmpStreamAttributes = new HashMap<String, String>();
		synchronized (streamLock)
		{
			tmpStreamAttributes.putAll(streamAttributes);
		}
		return tmpStreamAttributes;
	}

	/**
	 * Lower-cases the name and matches it by prefix against the three known method names. Anything
	 * else gives AVSYNCMETHODS_UNKNOWN. A null name throws.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int avSyncMethod = AVSYNCMETHODS_UNKNOWN;
		if (avSyncName.toLowerCase().startsWith(Base64.insert("",123+2)))
			avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncName.toLowerCase().startsWith(FileChunk.getChars(41*45,"")))
			avSyncMethod = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncName.toLowerCase().startsWith(Base64.insert("",-32- -15)))
			avSyncMethod = AVSYNCMETHODS_RTPTIMECODE;
		return avSyncMethod;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	
	/**
	 * Periodic tick. With a connection and a positive timeout, it closes the connection and any
	 * tunnelled POST sessions once no activity has been seen for longer than the timeout, then
	 * returns. Otherwise it pumps playback for a playing non-publish stream without a fixed
	 * destination. checkpoint records how far it got, for the error log.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage message)
	{
		String logStr = Base64.insert("",4-13);
		
		int checkpoint = 0;
		
		try 
		{
			synchronized(streamLock)
			{
				if (ioSession != null)
				{
					checkpoint = 1;
					
					int timeout = getRTSPSessionTimeout();
					if (timeout > 0)
					{
						// isTimeout only turns true after two checks with no touch in between (see
						// isTimeout).
						boolean isTimedOut = isTimeout(System.currentTimeMillis(), timeout);
						
						checkpoint = 2;
						
						if (isTimedOut)
						{
							RTPSession rtpSession = getSession();
							
							if (rtpSession != null)
								logStr = rtpSession.getSessionId() + "";
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								logStr += appInstance.getContextStr() + "";
							
							IMediaStream mediaStream = getStream();
							if (mediaStream != null)
								logStr += mediaStream.getName();
							
							checkpoint = 3;
							
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(23*5,"")+logStr+FileChunk.getChars(15*61,"")+timeout);
							
							try 
							{
								// A failure to close is logged and cleanup continues with the
								// tunnelling session.
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(39*15,"")+logStr+FileChunk.getChars(876/199,"")+e.toString());							
							}
							
							checkpoint = 4;
							
							if (rtpSession != null)
							{
								// For RTSP over HTTP the POST sessions of the tunnel are closed as
								// well, found through the vhost's RTP context.
								String tsId = rtpSession.getRTSPTunnelingSessionId();
								
								IVHost vhost = rtpSession.getVHost();
								
								if (tsId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tsId);
									if (tunnelingSession != null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("",1134/176)+logStr+FileChunk.getChars(56+78,"")+e.toString());
										}
									}
								}
							}
	
							checkpoint = 5;
							
							return;
						}
					}
				}

				checkpoint = 6;
				
				if (!isModePublish())
				{
					checkpoint = 7;
					
					IMediaStream stream = getStream();
					if (stream != null)
					{
						checkpoint = 8;
						
						if (stream.isPlaying())
						{
							checkpoint = 9;
							
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								checkpoint = 10;
								
								if (destination == null)
								{
									// Scratch array the player fills with timecodes; its contents
									// are not read here.
									long timecode[] = new long[8];
									
									player.play(message == null ? null : message.getOutputStream(), null, null, null, timecode);
									
									checkpoint = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The log line carries the last checkpoint reached so the failing step can be located.
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(-26-12,"")+logStr+""+checkpoint+Base64.insert("",-24+49)+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Scans the stream's play packets from newest to oldest and returns [last audio, last video,
	 * audio config, video config]. The config packets come from the stream at each chosen packet's
	 * timecode. Any slot can be null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packets = new AMFPacket[4];
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioInitPacket = null;
		AMFPacket videoInitPacket = null;
		
		List<AMFPacket> mediaPacketList = stream.getPlayPackets();
		if(mediaPacketList != null && mediaPacketList.size() > 0)
		{
			AMFPacket lastMediaPacket = null;
			for(int ii=mediaPacketList.size()-1; ii>=0; ii--)
			{
				lastMediaPacket = mediaPacketList.get(ii);
				int packetType = lastMediaPacket.getType();
				if(packetType == 8)
				{					
					if(audioPacket==null)
					{
						if(lastMediaPacket.getSize()>=2)
						{
							int audioFrameStartByte = lastMediaPacket.getSecondByte();
							// For AAC (codec id 10) only packets whose second byte is 1 count,
							// which skips sequence headers. Other codecs accept any packet of at
							// least 2 bytes.
							if(audioCodecId != 10 || audioFrameStartByte==1)
							{
								audioPacket = lastMediaPacket;
								audioInitPacket = stream.getAudioCodecConfigPacket(audioPacket.getAbsTimecode());
							}
						}
					}
				}
				else if(packetType == 9)
				{
					if(videoPacket==null)
					{
						if(lastMediaPacket.getSize()>=2)
						{
							int videoFrameStartByte = lastMediaPacket.getSecondByte();
							if(videoCodecId != 7 || videoFrameStartByte==1)
							{
								videoPacket = lastMediaPacket;
								videoInitPacket = stream.getVideoCodecConfigPacket(videoPacket.getAbsTimecode());
							}
						}
					}
				}
				
				// Stops as soon as both types are found, so older packets are never visited.
				if(videoPacket!=null && audioPacket!=null)
					break;
			}
		}
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioInitPacket;
		packets[3] = videoInitPacket;
		
		return packets;
	}

	/**
	 * Reads the file forward in growing windows to find the first audio and video packets and the
	 * config packets before them, returning the same four-slot layout. The reader position is
	 * restored afterwards.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTC)
	{
		AMFPacket[] packets = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioInitPacket = null;
		AMFPacket videoInitPacket = null;
		
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long timecodeRange[] = new long[8];
		PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

		List<AMFPacket> mediaPacketList = new ArrayList<AMFPacket>();

		// With startTC -1 the search starts at 0. The window ends at 1000, 2000 up to 12000 ms,
		// giving at most 12 reads before it gives up.
		long startTimecodeMS = startTC < 0 ? 0 : Math.round(startTC * 1000.0);
		long rangeRequestLen = 1*1000;
		long rangeStepLen = 1*1000;
		long maxTimecodeMS = startTimecodeMS + (1*12*1000);

		// Saved so describe and RTP-Info lookups leave the reader where playback expects it.
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		
		long nextPlaylistPos = startTimecodeMS + rangeRequestLen;
		do
		{
			mediaPacketList.clear();
			
			playlistWriteControl.setMaxTC(nextPlaylistPos);			
			mediaReader.writePackets(mediaPacketList, playlistCursor, playlistWriteControl, writeResults, timecodeRange, null);
			
			for(int ii=0; ii<mediaPacketList.size(); ii++)
			{
				AMFPacket amfPacket = mediaPacketList.get(ii);
				
				int packetType = amfPacket.getType();
				if(packetType == 8)
				{
					if(audioPacket==null)
					{
						if(amfPacket.getSize()>=2)
						{
							int audioFrameStartByte = amfPacket.getSecondByte();
							int audioCodecId = FLVUtils.getAudioCodec(amfPacket);
							if(audioCodecId != 10 || audioFrameStartByte==1)
							{
								audioPacket = amfPacket;
							}
							else if(audioFrameStartByte==0)
							{
								audioInitPacket = amfPacket;
							}
						}
					}
				}
				else if(packetType == 9)
				{
					if(videoPacket==null)
					{
						if(amfPacket.getSize()>=2)
						{
							int videoFrameStartByte = amfPacket.getSecondByte();
							int videoCodecId = FLVUtils.getVideoCodec(amfPacket);						
							if(videoCodecId != 7 || videoFrameStartByte==1)
							{
								videoPacket = amfPacket;
							}
							else if(videoFrameStartByte==0)
							{
								videoInitPacket = amfPacket;
							}
						}
					}
				}
				
				if(videoPacket!=null && audioPacket!=null)
					break;
			}
			
			if(videoPacket!=null && audioPacket!=null)
				break;
				
			nextPlaylistPos += rangeStepLen;
		}
		while(nextPlaylistPos<=maxTimecodeMS);

		mediaReader.setStreamPosition(streamPosition);
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioInitPacket;
		packets[3] = videoInitPacket;

		return packets;
	}
	
	/**
	 * Passing 0 lets forceMPEGTSOut decide the output format unless a destination overrides it.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus status)
	{
		return describe(rtpSession, 0, status);
	}
	
	/**
	 * Expands variables (vhost name and home path, application, instance, stream name) in the
	 * configured session name. Falls back to the stream name when none is configured.
	 */
	private final String expandSessionName(IApplicationInstance appInst)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();

			varMap.put(FileChunk.getChars(59-4,""), appInst.getVHost().getName());
			varMap.put(Base64.insert("",856/178), appInst.getVHost().getHomePath());
			varMap.put(FileChunk.getChars(-15-47,""), appInst.getApplication().getName());
			varMap.put(Base64.insert("",758/224), appInst.getName());
			varMap.put(FileChunk.getChars(33*63,""), getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, varMap);
		}
		if (sessionName == null)
			sessionName = getStreamName();
		return sessionName;
	}

	/**
	 * Same expansion as the session name, but returns null when no description is configured.
	 */
	private final String expandSessionDescription(IApplicationInstance appInst)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();

			varMap.put(FileChunk.getChars(125-108,""), appInst.getVHost().getName());
			varMap.put(Base64.insert("",13*3), appInst.getVHost().getHomePath());
			varMap.put(Base64.insert("",34- -36), appInst.getApplication().getName());
			varMap.put(FileChunk.getChars(19*57,""), appInst.getName());		
			varMap.put(Base64.insert("",76+2), getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, varMap);
		}		
		return sessionDescription;
	}

	/**
	 * Rebuilds the track list as one MPEG-TS stream track fed by packetizer index 0. It does
	 * nothing unless mpegtsOut is set, and it returns early if no instance, stream, reader or
	 * packetizer is available.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int avTimescale = -1;

		if (mpegtsOut)
		{
			clearTracks();
		
			boolean isLiveStream = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			
			if (isLiveStream)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
					return;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}

			AMFPacket[] lastPackets = isLiveStream ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
			AMFPacket audioPacket = lastPackets[0];
			AMFPacket videoPacket = lastPackets[1];
			AMFPacket audioInitPacket = lastPackets[2];
			AMFPacket videoInitPacket = lastPackets[3];
			
			int streamIndex = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-10- -5,"") + streamIndex);
				return;
			}
			
			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
			if (packetizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",115-83) + streamIndex);
				return;
			}
			
			String controlTrackName = FileChunk.getChars(19*51,"");
			String trackName = FileChunk.getChars(-23-53,"");
			RTPTrack track = new RTPTrack(trackName);
			addTrack(track);
			track.setTrackType(0);
			
			packetizer.extractStreamInfo(track, audioPacket, audioInitPacket);
			packetizer.extractStreamInfo(track, videoPacket, videoInitPacket);
			// avTimescale is still -1, so the packetizer picks the timescale that is stored on the
			// track.
			int timescale = packetizer.getDescribeInfo(track, stream, null, null, 0, avTimescale).getTimescale();

			track.setRTPPacketizer(packetizer);
			track.setTimescale(timescale);
		}
	}

	/**
	 * Builds the SDP text and, as a side effect, adds an RTPTrack with packetizer and timescale
	 * for each media block. Missing instance sets status 403; a missing live stream or VOD reader
	 * sets 404. Returns null when nothing was appended.
	 */
	public String describe(RTPSession rtpSession, int desiredMPEGTSOut, RTPRequestStatus status)
	{
		StringBuffer result = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return result.length() == 0 ? null : result.toString();
		}
			
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int avTimescale = -1;

		boolean multicastOut = false;
		
		String outIP = rtspConnectionIpAddress;
		String addressType = rtspOriginAddressType;
		String videoIP = null;
		String audioIP = null;
		int multicastTTL = -1;
		int audioPort = 0;
		int videoPort = 0;
		int streamPort = 0;
		
		if (destination != null)
		{
			// A destination overrides the caller: a stream destination forces MPEG-TS (1), any
			// other forbids it (-1). Multicast destinations also supply addresses, TTL and any
			// positive ports. Ports otherwise stay 0.
			desiredMPEGTSOut = destination.isStream() ? 1 : -1;
			multicastOut = destination.isMulticast();
			if (multicastOut)
			{
				addressType = destination.getHostType();
				outIP = destination.getHost();
				audioIP = destination.getAudioHost();
				videoIP = destination.getVideoHost();
				multicastTTL = destination.getTTL();
				if (destination.getAudioPort() > 0)
					audioPort = destination.getAudioPort();
				if (destination.getVideoPort() > 0)
					videoPort = destination.getVideoPort();
				if (destination.getStreamPort() > 0)
					streamPort = destination.getStreamPort();
			}
		}

		// Positive forces MPEG-TS, negative forbids it, and 0 uses forceMPEGTSOut.
		if (desiredMPEGTSOut > 0)
			mpegtsOut = true;
		else if (desiredMPEGTSOut < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;
		
		boolean isLiveStream = isLive();
		IMediaStream stream = null;
		IMediaReader mediaReader = null;
		
		if (isLiveStream)
		{
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
			{
				RTSPStatics.setStatus(status, 404);
				return result.length() == 0 ? null : result.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(status, 404);
				return result.length() == 0 ? null : result.toString();
			}
		}
		
		String sdpVersion = Base64.insert("",361/117);
		
		String ttlStr = "";
		if (multicastOut && multicastTTL > 0)
			ttlStr = multicastTTL + "";
		
		String lengthStr = Base64.insert("",56+20);
		// VOD streams advertise their length in seconds, for example 120000 ms becomes 120.0.
		if (!isLiveStream)
			lengthStr = FileChunk.getChars(40- -57,"") + (double)mediaReader.getDuration()/1000.0;
		
		String sessionId = rtpSession.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);
		
		result.append(FileChunk.getChars(90+19,""));
		result.append(Base64.insert("",-35-43)+sessionId+" "+sessionId+Base64.insert("",-4-45)+rtspOriginAddressType+" "+rtspOriginIpAddress+Base64.insert("",23+69));
		result.append(Base64.insert("",23-8)+sessionName+Base64.insert("",35*37));
		
		if (sessionDescription != null)
			result.append(FileChunk.getChars(-26-6,"")+sessionDescription+Base64.insert("",40-43));

		// The connection line is written only when an address is known; the TTL suffix is added
		// only for multicast with a positive TTL.
		if (outIP != null)
			result.append(Base64.insert("",31*9)+addressType+" "+outIP+ttlStr+FileChunk.getChars(33+44,""));
		
		result.append(Base64.insert("",477/76));
		result.append(FileChunk.getChars(-63-61,"")+sdpLang+Base64.insert("",-6- -3));
		result.append(FileChunk.getChars(1379/210,"")+lengthStr+FileChunk.getChars(39*25,""));
		result.append(Base64.insert("",903/172));

		if (rtspExtraLines.size() > 0)
		{
			for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
			{
				if (rtspExtraLine.target != SDPLOCATION_STREAM)
					continue;
				
				result.append(rtspExtraLine.text+FileChunk.getChars(33*17,""));
			}
		}
		
		AMFPacket[] lastPackets = isLiveStream ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);
		AMFPacket audioPacket = lastPackets[0];
		AMFPacket videoPacket = lastPackets[1];
		AMFPacket audioInitPacket = lastPackets[2];
		AMFPacket videoInitPacket = lastPackets[3];
		
		// -1 means no packet of that type was found; that media block is then left out.
		int audioCodec = -1;
		if (audioPacket != null)
			audioCodec = FLVUtils.getAudioCodec(audioPacket);

		int videoCodec = -1;
		if (videoPacket != null)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);
		
		// In MPEG-TS mode a single stream track carries both media, described by packetizer index
		// 0, and the separate audio and video blocks below are skipped.
		IRTPPacketizer mpegtsPacketizer = null;
		if (mpegtsOut)
		{
			int streamIndex = 0;
			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("",56- -51) + streamIndex);
				return result.length() == 0 ? null : result.toString();
			}
			
			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
			if (packetizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",31+46) + streamIndex);
				return result.length() == 0 ? null : result.toString();
			}
			mpegtsPacketizer = packetizer;
			
			String controlTrackName = FileChunk.getChars(7*11,"");
			String trackName = Base64.insert("",74+20);
			RTPTrack track = new RTPTrack(trackName);
			addTrack(track);
			track.setTrackType(0);
			
			packetizer.extractStreamInfo(track, audioPacket, audioInitPacket);
			packetizer.extractStreamInfo(track, videoPacket, videoInitPacket);
			RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, avTimescale);
			avTimescale = describeInfo.getTimescale();

			track.setRTPPacketizer(packetizer);
			track.setTimescale(avTimescale);
			if (destination != null)
				track.setRTPWrapped(destination.isRTPWrapped());
			
			result.append(FileChunk.getChars(-56-17,"")+streamPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.insert("",434/75));
			result.append(describeInfo.getSDPStr());
			if (rtspExtraLines.size() > 0)
			{
				for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
				{
					if (rtspExtraLine.target != SDPLOCATION_VIDEO)
						continue;
					
					result.append(rtspExtraLine.text+Base64.insert("",55*7));
				}
			}
			result.append(Base64.insert("",-49- -57)+controlTrackName+FileChunk.getChars(3-11,""));
		}

		// Audio and video tracks are numbered from 1 in that order, so with both present audio
		// gets 1 and video 2.
		int avTrackId = 1;

		if (!mpegtsOut && audioCodec != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(15*29,"") + audioCodec + Base64.insert("",15+39) + FLVUtils.audioCodecToString(audioCodec));
			}
			else
			{
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(16- -18,"") + audioCodec + FileChunk.getChars(55*17,"") + FLVUtils.audioCodecToString(audioCodec));
				}
				else
				{
					String trackName = Base64.insert("",783/139) + avTrackId;
					avTrackId++;
					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);
					track.setTrackType(8);
					
					packetizer.extractStreamInfo(track, audioPacket, audioInitPacket);
					// The packetizer's describe info gives the SDP payload type, the SDP attribute
					// text, the track timescale and the audio channel count.
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, audioPacket, audioInitPacket, 0, avTimescale);

					track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
					track.setTimescale(describeInfo.getTimescale());
					track.setChannelCount(describeInfo.getChannels());
					if (destination != null)
						track.setRTPWrapped(destination.isRTPWrapped());
					
					if (mpegtsPacketizer == null)
					{
						result.append(FileChunk.getChars(58+71,"")+audioPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.insert("",14- -48));
						if(audioIP!=null)
							result.append(FileChunk.getChars(23- -20,"")+addressType+" "+audioIP+ttlStr+Base64.insert("",615/148));
						result.append(describeInfo.getSDPStr());
						
						if (rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.target != SDPLOCATION_AUDIO)
									continue;
								
								result.append(rtspExtraLine.text+FileChunk.getChars(74+83,""));
							}
						}
						result.append(Base64.insert("",264/79)+trackName+FileChunk.getChars(958/146,""));
					}
				}
			}
		}

		// Mirrors the audio block for video. A missing packetizer item or instance is logged and
		// leaves video out of the SDP.
		if (!mpegtsOut && videoCodec != -1)
		{
			RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("",25- -59) + videoCodec + FileChunk.getChars(1219/220,"") + FLVUtils.videoCodecToString(videoCodec));
			}
			else
			{
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(-23-38,"") + videoCodec + FileChunk.getChars(81+48,"") + FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					String trackName = Base64.insert("",-38- -4) + avTrackId;
					avTrackId++;
					RTPTrack track = new RTPTrack(trackName);
					addTrack(track);				
					track.setTrackType(9);
					
					packetizer.extractStreamInfo(track, videoPacket, videoInitPacket);
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, videoPacket, videoInitPacket, 0, avTimescale);
					
					track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
					track.setTimescale(describeInfo.getTimescale());
					if (destination != null)
						track.setRTPWrapped(destination.isRTPWrapped());
					
					if (mpegtsPacketizer == null)
					{
						result.append(Base64.insert("",19*41)+videoPort+" "+sdpVersion+" "+describeInfo.getSDPTypeId()+Base64.insert("",1497/216));
						if(videoIP!=null)
							result.append(Base64.insert("",1624/249)+addressType+" "+videoIP+ttlStr+Base64.insert("",3*61));
						result.append(describeInfo.getSDPStr());
						if (rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine rtspExtraLine : rtspExtraLines)
							{
								if (rtspExtraLine.target != SDPLOCATION_VIDEO)
									continue;
								
								result.append(rtspExtraLine.text+Base64.insert("",583/140));
							}
						}
						result.append(FileChunk.getChars(577/86,"")+trackName+Base64.insert("",17*61));
					}
				}
			}
		}	

		return result.length() == 0 ? null : result.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps an absolute stream timecode onto wall-clock time and converts it to NTP. For example,
	 * with firstTimecode 1000, abs 3500 gives base plus 2500 ms. The first call fixes
	 * firstTimecode.
	 */
	public long getNormalizedNTPTimecode(long absTimecode)
	{
		long ntpTimecode = 0;
		
		synchronized (streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = absTimecode;

			ntpTimecode = absTimecode - firstTimecode + wallClockBaseMillis;
		}
		
		return SystemUtils.toNTPTime(ntpTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Result of getRTPInfo: the header text plus the sequence numbers of the packets it was built
	 * from (-1 when not found).
	 */
	class RTPInfo
	{
		String rtpInfoHeader = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Builds RTP-Info from the latest (live) or first-after-startTC (VOD) audio and video packets.
	 * It returns an empty result when a stream track exists, no instance or source is found, no
	 * packet is found, or an error occurs.
	 */
	public RTPInfo getRTPInfo(double startTC, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();

		long absTimecode = -1;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null)
					return rtpInfo;
					
				boolean isLiveStream = isLive();
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				
				if (isLiveStream)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return rtpInfo;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return rtpInfo;
				}
				
				AMFPacket[] lastPackets = isLiveStream ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, startTC);
				AMFPacket audioPacket = lastPackets[0];
				AMFPacket videoPacket = lastPackets[1];
				
				if (videoPacket != null || audioPacket != null)
				{
					// The audio packet's timecode wins when both exist.
					absTimecode = videoPacket != null ? videoPacket.getAbsTimecode() : -1;
					absTimecode = audioPacket != null ? audioPacket.getAbsTimecode() : absTimecode;
					if (absTimecode < 0)
						return rtpInfo;
					
					rtpInfo.rtpInfoHeader = formatRTPInfo(absTimecode, videoSeq, audioSeq);
					if (audioPacket != null)
						rtpInfo.audioSeq = audioPacket.getSeq();
					if (videoPacket != null)
						rtpInfo.videoSeq = videoPacket.getSeq();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("",188/51)+e.toString());			
		}
			
		return rtpInfo;
	}

	/**
	 * Joins one entry per track (its setup URL if known, else its id) with the track's sequence
	 * number and the timecode in RTP units. Returns null with no tracks.
	 */
	public String formatRTPInfo(long absTimecode, int videoSeq, int audioSeq)
	{
		String rtpInfoHeader = null;
		
		for (String trackId : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackId);
			if (track == null)
				continue;	
			
			String trackName = trackId;
			
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				trackName = setupURL;
			
			int packetSeq = track.isVideo() ? videoSeq : audioSeq;	
			// ms times timescale over 1000, wrapped at 2^32. For example, 5000 ms at 90000 gives
			// 450000.
			long rtpTimecode = ((absTimecode * track.getTimescale()) / 1000) % 0x100000000L;
			rtpInfoHeader = (rtpInfoHeader == null ? "" : rtpInfoHeader+"")+FileChunk.getChars(25- -46,"")+trackName+FileChunk.getChars(44+120,"")+packetSeq+Base64.insert("",11*3)+rtpTimecode;
		}
		
		return rtpInfoHeader;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		synchronized (streamLock)
		{
			return sendSDESEvents;
		}		
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized (streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Splits the client's transport list and indexes each entry by its first two fields, for
	 * example protocol and profile. It then picks the first preferred key, which differs for
	 * MPEG-TS and plain RTP, combined with multicast or unicast. Next it tries any key with the
	 * preferred prefix containing that cast word, then the first entry, then the original string.
	 */
	public String transportFindBestMatch(String transport)
	{
		String result = transport;
		
		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> allTransports = new ArrayList<String>();
				String[] pcs = transport.split(FileChunk.getChars(23*13,""));
				for(int ii=0; ii<pcs.length; ii++)
				{
					String pc = pcs[ii].trim();
					if(pc.length()>0)
					{
						allTransports.add(pc);
						
						try
						{
							String[] pcs2 = pc.split(FileChunk.getChars(51- -21,""));
							if(pcs2.length>=2)
								transports.put(pcs2[0]+""+pcs2[1], pc);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("",7*7)+transport+FileChunk.getChars(510/116,"")+e.toString());
						}
					}
				}
				
				// Multicast is chosen only when a destination says so; otherwise unicast keys are
				// matched.
				boolean lmpegtsOut = isMPEGTSOut();
				boolean multicast = false;
				if (destination != null)
					multicast = destination.isMulticast();			
				String castStr = (multicast ? Base64.insert("",61*15) : Base64.insert("",700/161));
				
				result = null;
				
				if (lmpegtsOut)
				{
					result = transports.get(Base64.insert("",39-22)+castStr);
					if (result == null)
					{
						result = transports.get(FileChunk.getChars(33*23,"")+castStr);
						if (result == null)
						{
							result = transports.get(FileChunk.getChars(-36-47,"")+castStr);
							if (result == null)
							{
								result = transports.get(FileChunk.getChars(84+56,"")+castStr);
								if (result == null)
								{
									result = transports.get(FileChunk.getChars(919/203,"")+castStr);
									if (result == null)
									{
										result = transports.get(Base64.insert("",102+111)+castStr);
										if (result == null)
										{
											Iterator<String> keyIter = transports.keySet().iterator();
											
											while(keyIter.hasNext())
											{
												String key = keyIter.next();
												if (key.startsWith(FileChunk.getChars(956/189,"")) && key.indexOf(castStr)>=0)
												{
													result = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					result = transports.get(Base64.insert("",-59- -64)+castStr);
					if (result == null)
					{
						result = transports.get(Base64.insert("",345/96)+castStr);
						if (result == null)
						{
							result = transports.get(Base64.insert("",114+28)+castStr);
							if (result == null)
							{
								result = transports.get(Base64.insert("",59*45)+castStr);
								if (result == null)
								{
									Iterator<String> keyIter = transports.keySet().iterator();
									
									while(keyIter.hasNext())
									{
										String key = keyIter.next();
										if (key.startsWith(FileChunk.getChars(111-13,"")) && key.indexOf(castStr)>=0)
										{
											result = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
	
				if (result == null)
				{
					if (allTransports.size() > 0)
						result = allTransports.get(0);					
					else
						result = transport;					
				}
	
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(-44- -30,"")+result);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(43*51,"")+transport+Base64.insert("",-43- -20)+e.toString());
			}
		}
		
		return result;
	}

	/**
	 * Hands out 0, 2, 4 and so on, one pair of channels per call.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized (streamLock)
		{
			int interleavePort = autoAllocateInterleavePort;
			autoAllocateInterleavePort += 2;
			return interleavePort;
		}
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * The first call, or any call after touch has moved the counter, records the count and time
	 * and returns false. Example with timeout 90000: a check at 0 and a check at 95000 with no
	 * touch in between returns true. A touch between them moves the baseline to the second check
	 * instead.
	 */
	public boolean isTimeout(long nowms, int timeoutMS)
	{
		synchronized (timeoutLock)
		{
			if (lastActivityCount >= 0 && activityCounter == lastActivityCount)
				return (nowms - lastTimeoutCheckMillis) > timeoutMS;
			else
			{
				lastActivityCount = activityCounter;
				lastTimeoutCheckMillis = nowms;
			}
		}
		return false;
	}
	
	/**
	 * Marks activity so the next isTimeout call restarts its idle window.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			activityCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty string is stored as null, so no bind address is used.
	 */
	public void setRTSPBindIpAddress(String rtspIpAddress)
	{
		if(rtspIpAddress!=null && rtspIpAddress.length()<=0)
			rtspIpAddress = null;
		this.rtspBindIpAddress = rtspIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
		synchronized (streamLock)
		{
			return vodStartTimeTC;
		}
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized (streamLock)
		{
			return vodLastTimeTC;
		}
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	public long getVODPlayLen()
	{
		synchronized (streamLock)
		{
			return vodPlayLen;
		}
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized (streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized (streamLock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized (streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized (streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}

	/**
	 * Lines are kept in insertion order and emitted by describe in that order within their
	 * section.
	 */
	public void putRTSPSessionExtraLine(int target, String line)
	{
		synchronized (streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(target, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy; changing it does not affect describe.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			extraLines.addAll(rtspExtraLines);
		}
		return extraLines;
	}

	public RTPDestination getRTPDestination()
	{
		synchronized (streamLock)
		{
			return destination;
		}
	}
	
	public void setRTPDestination(RTPDestination destination)
	{
		synchronized (streamLock)
		{
			this.destination = destination;
		}
	}

	public String getSDPLang()
	{
		synchronized (streamLock)
		{
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized (streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}
	
}
