/*
 * Holds the per-track state of an RTP stream session: codec configuration, video dimensions,
 * attribute strings, and the UDP or interleaved transport that carries RTP and RTCP packets. An
 * RTSP flow drives it. announce picks a depacketizer name, and setup parses the client Transport
 * header and chooses ports, channels or a shared destination. play or record then binds ports, and
 * shutdown releases them. Incoming packets reach the two inner handlers, which forward them to the
 * depacketizer under the owning stream's lock, while outgoing packets leave through sendRTPMessage
 * and sendRCTPMessage. Most mutable fields are guarded by the owning RTPStream's lock, so
 * setStream must be called before nearly any other method, since they dereference the stream.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RTSP Stream Track
 * 
 * Track of a RTPStream that encapsulates it's state.
 */
public class RTPTrack
{
	/**
	 * Attribute key names shared with callers of addTrackInfo and getTrackInfo.
	 */
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default for samplesPerFrame; setSamplesPerFrame can override it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * Candidate values for rtpMapType, which starts at -1 until setRTPMapType stores one.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The constructor overwrites this initial value with its argument.
	 */
	private String trackId = FileChunk.getChars(80+44,"");
	private RTPStream stream = null;
	/**
	 * Attribute strings keyed by name; every access goes through the stream lock, and
	 * getTrackInfoKeys hands out a copy of the key set.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * Kind of track as tested by isStreamTrack (0), isAudio (8) and isVideo (9); any other value
	 * makes all three false.
	 */
	private int trackType = 0;
	/**
	 * Dimensions start at 0, meaning unknown; the getters fill them lazily from codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Handlers are created once per track and reused: bind attaches them to UDP ports, and
	 * attachToWMSSession registers them for interleaved channels.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	
	/**
	 * Created in setup for publish streams from the entry named by dePacketizerName; shutdown
	 * shuts it down and clears it.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	/**
	 * When interleaved, packets travel on the RTSP connection and rtpOutPortNum/rtcpOutPortNum act
	 * as channel numbers instead of UDP ports; autoInterleave marks that setup chose those
	 * channels itself.
	 */
	private boolean interleaved = false;
	private boolean autoInterleave = false;
	/**
	 * setCodecConfig replaces codecConfig and the sps/pps split from it together;
	 * extractCodecConfigFromTrackInfo assigns them directly.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Set by setup for publish RTSP streams: true only when the track is not interleaved and the
	 * bind address is multicast.
	 */
	private boolean waitForFirstEnd = true;
	
	/**
	 * A null host or outHost makes getHost and getOutHost fall back to the stream's values.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Seeded from the shared SSRC generator in the constructor.
	 */
	private long ssrc = 0;
	/**
	 * Default packet size bound, exposed through getMaxPacketSize.
	 */
	private int maxPacketSize = 1438;
	
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * True means the next send failure is logged. The send methods clear it after one log line,
	 * and bind sets it again, so each binding logs at most one failure per direction.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;

	/**
	 * Created once by bind and dropped by unbind or clearPorts.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * Out numbers are the client's ports, or channel numbers when interleaved. In numbers are
	 * local ports, normally a pair n and n+1 from the context. -1 means unset.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Multicast TTL and address count. They are overridden by the connection info in
	 * extractCodecConfigFromTrackInfo and by the Transport header in setup, and bind pushes them
	 * into the ports.
	 */
	private int rtpTTL=63;
	private int rtcpTTL=63;
	private int rtpAddressCount=1;
	private int rtcpAddressCount=1;

	/**
	 * Cleared by setup when the client names only one port or channel.
	 */
	private boolean rtcp = true;
	/**
	 * Passed to the packetizer by bind; for MPEG-TS output, setup changes it depending on the
	 * transport protocol prefix.
	 */
	private boolean rtpWrapped = true;
	/**
	 * True when setup finds that the stream's configured destination agrees with the client's
	 * multicast choice; bind then opens no ports, and getTransportStr reports that destination.
	 */
	private boolean destinationMatched = false;
	
	private String rtspSetupURL = null;
	
	/**
	 * Cached by getRTPOutAddress and getRTCPOutAddress on first use with a positive port; later
	 * changes to the out ports or host do not rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Creates a new <code>RTPTrack</code> object
	 * @param trackId track id
	 */
    public RTPTrack(String trackId)
    {
    	// The SSRC is drawn here, so each new track takes the next value from the generator even
    	// if setSSRC later replaces it.
    	super();
    	this.trackId = trackId;
    	this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }
 
    /**
     * Gets the track id
     * @return track id
     */
    public String getTrackId()
    {
        return trackId;
    }
        
    /**
     * Sets the track id.
     * @param trackId track id
     */
    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }
    
    /**
     * Gets the source <code>RTPStream</code> object
     * @return RTPStream
     */
    public RTPStream getStream()
    {
        return stream;
    }
    
    /**
     * Sets the source <code>RTPStream</code> object for this track
     * @param a_stream RTPStream object
     * @see com.lanteza.wms.rtp.model.RTPStream
     */
    public void setStream(RTPStream a_stream)
    {
        stream = a_stream;
    }
    
    /**
     * @return the outHost
     */
    public String getOutHost()
    {
    	// The track-level override wins; otherwise the stream's value is used, so the stream must
    	// be set while outHost is null.
    	return outHost==null?stream.getOutHost():outHost;
    }

	/**
	 * @param outHost the outHost to set
	 */
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return host==null?stream.getHost():host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
     * Checks to see if the track type of STREAM.
     * @return true if stream track
     */
    public boolean isStreamTrack()
    {
    	// The stream lock guards trackType here, matching setTrackType.
    	synchronized(this.stream.getStreamLock())
    	{
    		return (trackType==0);
    	}
    }

    /**
     * Checks to see if the track type of audio.
     * @return true if audio track
     */
    public boolean isAudio()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return (trackType==8);
    	}
    }

    /**
     * Checks to see if the track type is video.
     * @return true if video track
     */
    public boolean isVideo()
    {
    	synchronized(this.stream.getStreamLock())
    	{
	        return (trackType==9);
    	}
    }
    
    /**
     * Gets the track type 
     * @return track type
     */
    public int getTrackType()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return trackType;
    	}
    }
    
    /**
     * Sets the track type 
     * @param a_trackType track type
     */
    public void setTrackType(int a_trackType)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		trackType = a_trackType;
    	}
    }
    
    /**
     * Gets the set of keys available in the track info
     * @return List of keys
     */
    public List<String> getTrackInfoKeys()
    {
    	// Copies the keys inside the lock so callers can iterate without holding it and without
    	// seeing concurrent edits.
    	List<String> keys = new ArrayList<String>(); 
    	synchronized(this.stream.getStreamLock())
    	{
    		keys.addAll(trackInfo.keySet());
    	}
    	return keys;
    }

    /**
     * Adds the Key/Value to the track info
     * @param key track info key
     * @param val track info value
     */
    public void addTrackInfo(String key, String val)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		trackInfo.put(key, val);
    	}
    }

    /**
     * Returns the associated value of the key from the track info.
     * @param key track info key
     * @return track info value
     */
    public String getTrackInfo(String key)
    {
    	String val = null;
    	synchronized(this.stream.getStreamLock())
    	{
    		val = trackInfo.get(key);
    	}
    	return val;
    }
    
    /**
     * Gets video codecId
     * @return video codecId
     */
    public int getVideoCodecId()
    {
    	// Returns -1 when no media stream is attached to the RTP stream yet.
    	int codecId = -1;
    	IMediaStream stream = this.stream.getStream();
    	if (stream!=null)
    		codecId = stream.getPublishVideoCodecId();
    	return codecId;
    }
    
    /**
     * Gets audio codecId
     * @return audio codecId
     */
    public int getAudioCodecId()
    {
    	int codecId = -1;
    	IMediaStream stream = this.stream.getStream();
    	if (stream!=null)
    		codecId = stream.getPublishAudioCodecId();
    	return codecId;
    }

	/**
	 * Parses codecConfig with the published video codec id and copies the frame and display sizes.
	 * It does nothing for non-video tracks, a null config or an unparsable one, leaving the fields
	 * as they were. The getters call it while holding the stream lock; the nested lock on the same
	 * object is reentrant.
	 */
	private final void updateVideoDimensions()
	{
		if (isVideo())
		{
			byte[] codecConf = this.codecConfig;
			if (codecConf != null)
			{
				ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConf);
				if (codecConfigInfoVideo != null)
				{
					synchronized(this.stream.getStreamLock())
					{
						frameWidth = codecConfigInfoVideo.getFrameWidth();
						frameHeight = codecConfigInfoVideo.getFrameHeight();
						displayWidth = codecConfigInfoVideo.getDisplayWidth();
						displayHeight = codecConfigInfoVideo.getDisplayHeight();
					}
				}
			}
		}
	}

    /**
     * Gets display width
     * @return display width
     */
    public int getDisplayWidth()
    {
    	int ret = 0;
    	synchronized(this.stream.getStreamLock())
    	{
    		// A non-positive display width triggers a parse, and frame width serves while display
    		// width stays unknown; for example, display 0 with frame 1280 returns 1280.
    		if (displayWidth <= 0)
    	    	updateVideoDimensions();
    	    ret = (displayWidth > 0) ? displayWidth : frameWidth;
    	}
    	return ret;
    }
    
    /**
     * Gets frame width
     * @return frame width
     */
    public int getFrameWidth()
    {
    	int ret = 0;
    	synchronized(this.stream.getStreamLock())
    	{
    		// Re-parses only while the value is still unknown, so a value stored by setFrameWidth
    		// is never replaced here.
    		if (frameWidth <= 0)
    			updateVideoDimensions();
    		ret = frameWidth;
    	}
    	return ret;
    }
    
    /**
     * Sets frame width
     * @param a_frameWidth 
     */
    public void setFrameWidth(int a_frameWidth)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		frameWidth = a_frameWidth;
    	}
    }

    /**
     * Sets display width
     * @param a_displayWidth 
     */
    public void setDisplayWidth(int a_displayWidth)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		displayWidth = a_displayWidth;
    	}
    }

    /**
     * Gets display height
     * @return display height
     */
    public int getDisplayHeight()
    {
    	int ret = 0;
    	synchronized(this.stream.getStreamLock())
    	{
    		if (displayHeight <= 0)
        		updateVideoDimensions();
    		ret = (displayHeight > 0) ? displayHeight : frameHeight;
    	}
    	return ret;
    }
    
    /**
     * Gets frame height
     * @return frame height
     */
    public int getFrameHeight()
    {
    	int ret = 0;
    	synchronized(this.stream.getStreamLock())
    	{
    		if (frameHeight <= 0)
        		updateVideoDimensions();
    		ret = frameHeight;
    	}
    	return ret;
    }
    
    /**
     * Sets display height
     * @param a_displayHeight
     */
    public void setDisplayHeight(int a_displayHeight)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		displayHeight = a_displayHeight;
    	}
    }
    
    /**
     * Sets frame height
     * @param a_frameHeight
     */
    public void setFrameHeight(int a_frameHeight)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		frameHeight = a_frameHeight;
    	}
    }
    
    /**
     * True once any configuration bytes are held, whatever their format.
     */
    public boolean isCodecConfig()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return codecConfig != null;
    	}
    }

    /**
     * Gets sps
     * @return sps
     */
    public byte[] getSPS()
    {
    	byte[] ret = null;
    	synchronized(this.stream.getStreamLock())
    	{
    		// Returns the stored array itself, so callers share it with this track.
    		ret = this.sps;
    	}
    	return ret;
    	
    }
    
    /**
     * Gets pps array of byte arrays
     * @return pps array of byte arrays
     */
    public List<byte[]> getPPS()
    {
    	List<byte[]> ret = null;
    	synchronized(this.stream.getStreamLock())
    	{
    		ret = this.pps;
    	}
    	return ret;
    }
    
    /**
     * Gets codec config
     * @return the codecConfig
     */
    public byte[] getCodecConfig()
    {
    	byte[] ret = null;
    	synchronized(this.stream.getStreamLock())
    	{
    		ret = this.codecConfig;
    	}
    	return ret;
    }

    /**
     * Sets codec config
     * @param codecConfig the codecConfig to set
     */
    public void setCodecConfig(byte[] codecConfig)
    {
       	// Clears sps and pps first. A null argument, or bytes that breakApartAVCC cannot split,
       	// therefore leaves both null while codecConfig still holds the new bytes.
       	synchronized(this.stream.getStreamLock())
    	{
           this.codecConfig = codecConfig;
           this.pps=null;
           this.sps=null;
           if (this.codecConfig != null)
           {
        	   H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
        	   if (parts!=null)
        	   {
        		   this.pps=parts.ppss;
        		   this.sps=parts.sps;
        	   }
           }
    	}
    }
    
    
	/**
	 * Hex-decodes one attribute string; returns null when the attribute is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String config = this.getTrackInfo(Base64.insert("",45*47));
		if (config != null)
		{
			configBytes = BufferUtils.decodeHexString(config);
		}
		return configBytes;
	}
	
    /**
     * Returns null when the stream is set to ignore the profile-level id, when the attribute is
     * missing, or when decoding throws, since the exception is swallowed.
     * extractCodecConfigFromTrackInfo passes a null result straight on to
     * RTPUtils.formatH264CodecConfig.
     */
    public byte[] getProfileLevelIdBytes()
	{
		byte[] ret = null;
		String pls = this.getTrackInfo(FileChunk.getChars(21*19,""));
		RTPStream stream = this.getStream();
		boolean ignoreProfileLevel = stream != null && stream.isRTPIgnoreProfileLevelId();

		if (ignoreProfileLevel)
		{
			;
		}
		else if (pls != null)
		{
			try
			{
				pls = pls.replace("", "");
				pls = pls.replace("", "");

				ret = BufferUtils.decodeHexString(pls);
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}
	
    /**
     * Extracts codec_config from the track info.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	// For video, builds the codec configuration from Base64 parameter sets; for audio, reads
    	// it from one of two attributes. Then, for any track type, takes the host, TTL and address
    	// count from the connection info. It assigns fields directly rather than calling
    	// setCodecConfig.
    	byte[] avcConfigurationBytes = null;
    	byte[] sps = null;
    	List<byte[]> pps = null;
    	if (this.isVideo())
    	{
			if (avcConfigurationBytes == null)
			{
	    		// try for parameter sets
	    		String parameterSetsData = this.getTrackInfo(Base64.insert("",3+42));
	    		if (parameterSetsData != null)
	    		{
	    			// Each non-blank piece is trimmed and Base64-decoded, and the low five bits of
	    			// its first byte give the NAL unit type. For example, 0x67 gives 7 and is kept
	    			// as the SPS, while 0x68 gives 8 and is added to the PPS list. A later SPS
	    			// replaces an earlier one, and other types are ignored.
	    			String parameterSets[] = parameterSetsData.split(FileChunk.getChars(-51-(-42),""));
	
	    			int ppsCount = 0;
	    			for(int i=0;i<parameterSets.length;i++)
	    			{
	    				if (parameterSets[i].trim().length() > 0)
	    				{
	    					byte decodedBytes[] = Base64.decode(parameterSets[i].trim());
	    					if (decodedBytes != null)
	    					{
	    						int naluType = (decodedBytes[0] & 0x1F);
	    						if (naluType == 7) // SPS
	    						{
	    							sps = decodedBytes;
	    						}
	    						else if (naluType == 8) // PPS
	    						{
	    							if (pps == null)
	    								pps = new ArrayList<byte[]>();
	    							pps.add(decodedBytes);
	    							ppsCount++;
	    						}
	    					}
	    				}
	    			}
	
	    			// A configuration is built only from an SPS plus at least one PPS; a failure
	    			// there is logged and leaves the configuration null.
	    			if (sps != null && ppsCount > 0)
	    			{
	    				try
	    				{
	    					avcConfigurationBytes = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
	    				}
	    				catch (Exception e)
	    				{
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("",5*11) + e.toString());
	    				}
	    			}
	    			else
	    			{
	    				// Each missing part is logged separately, so input with neither SPS nor
	    				// PPS produces two warnings.
	    				if(sps==null)
	    				{
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("",24+9) );
	    				}
	    				if(pps==null)
	    				{
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.insert("",-26-34) );
	    				}
	    				else if(pps.size()==0)
	    				{
	    					WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(-34-57,"") );
	    				}
	    			}
	    		}
	    	}
    	}
    	else if (isAudio())
    	{
    		// The first attribute is used only when another attribute matches a fixed value,
    		// ignoring case, and is Base64-decoded. The second is hex and, when present, overrides
    		// the first.
    		String tmpStr = this.getTrackInfo(FileChunk.getChars(1024/162,""));
    		if (tmpStr != null && tmpStr.equalsIgnoreCase(Base64.insert("",31*21)))
    		{
    			tmpStr = this.getTrackInfo(Base64.insert("",-43-50));
    			if (tmpStr != null )
    			{
    				avcConfigurationBytes = Base64.decode(tmpStr);
    			}
    		}
    		
    		
    		tmpStr = this.getTrackInfo(Base64.insert("",55*51));
    		if (tmpStr != null)
    		{
    			avcConfigurationBytes = BufferUtils.decodeHexString(tmpStr);
    		}
    	}
    	
    	// codecConfig keeps its previous value when nothing was extracted, but for video, sps and
    	// pps are always replaced, even with null.
    	if (avcConfigurationBytes != null)
    		this.codecConfig  = avcConfigurationBytes;
    	if(isVideo())
    	{
    		this.sps  = sps;
    		this.pps  = pps;
    	}

    	// connection info may come from the stream info when the track info has none
    	String connInfo = this.getTrackInfo(FileChunk.getChars(78+9,""));
    	if (connInfo == null)
    		connInfo = this.getStream().getStreamInfo(Base64.insert("",-6+62));
    	if (connInfo != null)
    	{
    		// The connection info must split into at least three fields; the third holds the host,
    		// optionally followed by TTL and address count. For example, a third field carrying a
    		// host, 32 and 2 sets both TTLs to 32 and both address counts to 2, while negative or
    		// non-numeric values leave the defaults.
    		String tmpArr[] = connInfo.split(Base64.insert("",11*31));
    		if (tmpArr.length >= 3)
    		{
    			String hostInfo = tmpArr[2];
    			
    			if (hostInfo.indexOf("") >= 0)
    			{
    				String tmpArr2[] = hostInfo.split("");
    				if (tmpArr2.length > 0)
    					host=tmpArr2[0];
    				if (tmpArr2.length > 1)
    				{
    					int ttlData = -1;
    					try{ttlData = Integer.parseInt(tmpArr2[1]);}catch(Exception e){}
    					if (ttlData >= 0)
    					{
    						this.rtpTTL = ttlData;
    						this.rtcpTTL = ttlData;
    					}
    				}
    				if (tmpArr2.length > 2)
    				{
    					int addressCountData = -1;
    					try{addressCountData = Integer.parseInt(tmpArr2[2]);}catch(Exception e){}
    					if (addressCountData >= 0)
    					{
    						this.rtpAddressCount = addressCountData;
    						this.rtcpAddressCount = addressCountData;
    					}
    				}
    			}
    			else
    			{
    				// Without the inner separator, the whole third field becomes the host.
    				host=hostInfo;
    			}
    		}
    	}
    }
    /**
     * Gets RTP out port number.
     * @return RTP out port number.
     */
    public synchronized int getRTPOutPortNum()
    {
        return rtpOutPortNum;
    }

    /**
     * Sets RTP out port number only.
     * Does not set RTCP out port.
     * @param a_rtpOutPortNum
     */
    public synchronized void setRTPOutPortNum(int a_rtpOutPortNum)
    {
        this.rtpOutPortNum = a_rtpOutPortNum;
    }

    
    /**
     * Gets RTCP out port number.
     * @return RTCP out port number.
     */
    public synchronized int getRTCPOutPortNum()
    {
        return rtcpOutPortNum;
    }

    /**
     * Sets RTCP out port number only. 
     * Does not set RTP out port.
     * @param a_rtcpOutPortNum
     */
    public synchronized void setRTCPOutPortNum(int a_rtcpOutPortNum)
    {
        this.rtcpOutPortNum = a_rtcpOutPortNum;
    }

    /**
     * @return the IVHost
     */
    public IVHost getVHost()
    {
    	return this.stream.getVHost();
    }
    
    /**
     * Bind the RTP and RTCP ports.
     * 
     */
	public void bind()
	{
		// The packetizer, when one is set, receives the wrapping choice even when no ports are
		// opened.
		IRTPPacketizer packetizer = this.getRTPPacketizer();
		if (packetizer != null)
		{
			packetizer.setRTPWrapped(rtpWrapped);
		}
		
		// Ports are skipped for a matched shared destination and for interleaved transport, where
		// traffic goes over the RTSP connection.
		if (!destinationMatched && !interleaved)
		{
			String strHostInternal = this.getBindAddress();
			String strHostExternal = this.getOutHost();
			if (strHostExternal == null)
			{
				strHostExternal = this.getRTPStream().getOutHost();
			}
			
			boolean multicast = false;
			// Publish mode receives on the local bind address, so multicast is judged from that
			// address; other modes send to the external host and judge from it.
			if (this.getRTPStream().isModePublish() )
			{
        		multicast = NetworkUtils.isAddressMulticast(strHostInternal);
			}
			else
			{
				multicast = NetworkUtils.isAddressMulticast(strHostExternal);				
			}
				
			
			// if no ports are set and no multicast
			if (!multicast && this.rtpInPortNum < 0)
			{
				// The context supplies one port number and RTCP takes the next, e.g. 6970 and
				// 6971.
				this.rtpInPortNum = this.getRTPContext().acquireUDPPortPair();
				this.rtcpInPortNum = this.rtpInPortNum + 1;
			}
			
			// Direction passed to RTPPort.bind: 1 for publish, 2 otherwise.
			int direction = 2;
			if (this.getRTPStream().isModePublish())
			{
				direction =	1;
			}

			// Ports are created on the first bind only; later binds reuse them but reapply
			// handler, TTL and address count before binding again.
			if (this.rtpPort == null)
			{
				this.rtpPort = new RTPPort(strHostInternal, rtpInPortNum, strHostExternal, this.rtpOutPortNum, multicast);
				this.rtpPort.setTrack(this);
			}
			
			if (this.rtpPort != null)
			{
				this.rtpPort.setHandler(this.rtpMessageHandler);
				this.rtpPort.setTTL(this.rtpTTL);
				this.rtpPort.setAddressCount(this.rtpAddressCount);
				this.rtpPort.bind(direction);
			}

			// No RTCP port is opened when setup disabled RTCP for a single-port transport.
			if (this.isRTCP())
			{
				if (this.rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(strHostInternal, rtcpInPortNum, strHostExternal, this.rtcpOutPortNum, multicast);
					this.rtcpPort.setTrack(this);
				}
				if (this.rtcpPort != null)
				{
					this.rtcpPort.setHandler(this.rtcpMessageHandler);
					this.rtcpPort.setTTL(this.rtcpTTL);
					this.rtcpPort.setAddressCount(this.rtcpAddressCount);
					this.rtcpPort.bind(direction);
				}
			}
		}
		
		// Re-arms logging of the first send failure for each direction.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Unbind RTP and RTCP ports
	 */
	public void unbind()
	{
		// Shuts down and drops both port objects, then returns the local port numbers to the
		// context and resets them to -1, so the next bind or addPorts acquires fresh ones.
		if (this.rtpPort != null)
		{
			this.rtpPort.shutdown();
		}
		this.rtpPort = null;
		
		if (this.rtcpPort != null)
		{
			this.rtcpPort.shutdown();		
		}
		this.rtcpPort = null;
		
		// Nothing is released when no local port was assigned (-1 or 0).
		if (this.rtpInPortNum > 0)
		{
			RTPContext rtpContext = this.getRTPContext();
			// a complementary pair of ports is released as one
			if (this.rtpInPortNum % 2 == 0 && this.rtpInPortNum + 1 == this.rtcpInPortNum)
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			else 
			{
				// Numbers that do not form an even-started contiguous pair are released one call
				// each; e.g. 6970/6971 goes back in one call, but 5001/5002 takes two.
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
		}
		this.rtpInPortNum = -1;
		this.rtcpInPortNum = -1;
	}

	/**
	 * Shuts down the track.
	 * @param reqStatus RTSP request status
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		// Ports are released before the depacketizer is shut down, and the depacketizer reference
		// is cleared even when it was already null; reqStatus is not used.
		unbind();
		if(dePacketizer!=null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer=null;
	}
	
	/**
	 * Non-multicast RTSP streams bind to the RTSP bind IP. Multicast hosts and non-RTSP streams
	 * bind to the track host, which falls back to the stream's host. A null or empty host counts
	 * as non-multicast.
	 */
	private final String getBindAddress()
    {
    	String strHostInternal = null;
    	boolean multicast = false;
    	String strHost = this.getHost();
    	if (strHost != null && strHost.length() > 0)
    	{
    		multicast = NetworkUtils.isAddressMulticast(strHost);
    	}	

    	if (!multicast && this.stream.isRTSP())
    		strHostInternal = this.stream.getRTSPBindIpAddress();
    	else
    		strHostInternal = this.getHost();
    	return strHostInternal;
    }
	
	/**
	 * Acquires a local pair only when both numbers are unset (0 or below); setup zeros them to
	 * force this.
	 */
	public void addPorts()
	{
		
		// if no ports are set
		if (this.rtpInPortNum <= 0 && this.rtcpInPortNum <= 0)
		{
			this.rtpInPortNum = this.getRTPContext().acquireUDPPortPair();
			this.rtcpInPortNum = this.rtpInPortNum + 1;
		}
	}

	/**
	 * Sets the RTP in port.
	 * @param inPortNum RTP in port number
	 */
	public void setRTPInPortNum(int inPortNum)
	{
		this.rtpInPortNum = inPortNum;
	}

	/**
	 * Sets the RTCP in port.
	 * @param inPortNum RTCP in port number
	 */
	public void setRTCPInPortNum(int inPortNum)
	{
		this.rtcpInPortNum = inPortNum;
	}

	/**
	 * Gets the RTP in port
	 * @return RTP in port number
	 */
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	/**
	 * Gets the RTCP in port
	 * @return RTCP in port number
	 */
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	/**
	 * Gets the RTP port object
	 * @return RTPPort object
	 */
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	/**
	 * Gets the RTCP port object
	 * @return RTCPPort object
	 */
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = this.stream.getVHost();
		if (vhost != null)
		{
			return vhost.getRTPContext();
		}
		return null;
	}
	
	/**
	 * For interleaved tracks, registers the RTP and RTCP handlers under their channel numbers so
	 * the session can route framed packets to them; UDP tracks register nothing.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * Clears the session's interleave handlers in one call, whichever track registered them.
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * RTSP record method
	 * @param reqStatus RTSP request status
	 */
	public void record(RTPRequestStatus reqStatus,boolean recurring)
	{
		// Only the first, non-recurring call binds; repeat requests keep the existing ports.
		if (!recurring)
		{
			bind();
		}
	}

	/**
	 * RTSP play method
	 * @param reqStatus RTSP request status
	 */
	public void play(RTPRequestStatus reqStatus,boolean recurring)
	{
		if (!recurring)
		{
			bind();
		}
	}

	/**
	 * RTSP pause method
	 * @param reqStatus RTSP request status
	 */
	public void pause(RTPRequestStatus reqStatus)
	{
	}

	/**
	 * Gets the timescale of the track
	 * @return timescale
	 */
	public int getTimescale()
	{
		synchronized(this.stream.getStreamLock())
		{
			return timescale;
		}
	}

	/**
	 * Sets the timescale of the track
	 * @param a_timescale timescale
	 */
	public void setTimescale(int a_timescale)
	{
		synchronized(this.stream.getStreamLock())
		{
			timescale = a_timescale;
		}
	}

	/**
	 * Gets the channel count of the track
	 * @return channel count
	 */
	public int getChannelCount()
	{
		synchronized(this.stream.getStreamLock())
		{
			return channelCount;
		}
	}

	/**
	 * Sets the channel count of the track
	 * @param a_channelCount channel count 
	 */
	public void setChannelCount(int a_channelCount)
	{
		synchronized(this.stream.getStreamLock())
		{
			channelCount = a_channelCount;
		}
	}
	
    /**
     * Gets the sample type of the track
     * @return sample type
     */
    public String getSampleType()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return sampleType;
    	}
    }

    /**
     * Sets the sample type of the track
     * @param a_sampleType sample type
     */
    public void setSampleType(String a_sampleType)
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		sampleType = a_sampleType;
    	}
    }
    
    /**
     * Gets the RTPStream object, which is the owner of the track
     * @return RTPStream object
     */
    public RTPStream getRTPStream()
    {
    	return this.stream;
    }

    /**
     * Clears the port objects.
     * Port numbers are not cleared.
     */
    public void clearPorts()
    {
    	// Drops the port objects without shutting them down or releasing their numbers, so the
    	// next bind creates new ports on the same numbers.
    	synchronized(this.stream.getStreamLock())
    	{
			rtpPort = null;
			rtcpPort = null;
    	}
    }
    
     /**
     * RTSP setup method
     * @param reqStatus RTSP request status
     * @param transportStr transport string
     */
    public void setup(RTPRequestStatus reqStatus,String transportStr)
    {
		// Parses the client's Transport header after the stream picks its best match. Then, under
		// the stream lock, it either starts a depacketizer (publish) or decides between a shared
		// destination, auto-chosen interleave channels and local UDP ports (other modes).
		try
		{
			String transportProtocol = null;
			boolean multicast = false;
			
			if (transportStr != null)
			{
				transportStr = this.getRTPStream().transportFindBestMatch(transportStr);
				// The item at index 0, when not blank, is the protocol; later items set multicast,
				// client ports, TTL or interleave channels.
				String trArr[] = transportStr.split(FileChunk.getChars(73+74,""));
				for(int i=0; i<trArr.length; i++)
				{
					String headerItem = trArr[i].trim();
					if (headerItem.length() <= 0)
						continue;

					if (i==0)
						transportProtocol=headerItem;
					if (headerItem.startsWith(Base64.insert("",26-(-16))))
					{
						multicast = true;
					}
					else if (headerItem.startsWith(Base64.insert("",7-(-32))))
					{
						multicast = false;
					}
					else if (headerItem.startsWith(FileChunk.getChars(220/64,"")) )
					{
						int pos = headerItem.indexOf("");
						if (pos >= 0)
							headerItem = headerItem.substring(0, pos);

						pos = headerItem.indexOf("");
						if (pos < 0)
							pos = headerItem.indexOf("");

						if (pos >= 0)
						{
							
							// Two numbers set the RTP and RTCP out ports, e.g. 5000 and 5001; one
							// number sets only the RTP port and turns RTCP off. Unparsable numbers
							// are ignored.
							String tmpArr[] = headerItem.substring(pos+1).split(FileChunk.getChars(113-92,""));
							if (tmpArr.length  >= 2)
							{
								try 
								{	
									rtpOutPortNum = Integer.parseInt(tmpArr[0]);
									rtcpOutPortNum = Integer.parseInt(tmpArr[1]);
								}
								catch(Exception e){};
							}
							else if (tmpArr.length  >= 1)	
							{
								try 
								{
									rtpOutPortNum = Integer.parseInt(tmpArr[0]);
									this.setRTCP(false);
								}
								catch(Exception e){};
							}
						}
					}
					else if (headerItem.startsWith(FileChunk.getChars(350/114,"")))
					{
						int pos = headerItem.indexOf("");
						if (pos >= 0)
						{
							String ttlStr = headerItem.substring(pos+1);
							int ttlData = -1;
							try{ttlData = Integer.parseInt(ttlStr);}catch(Exception e){};
							// Only a positive TTL replaces the current values.
							if (ttlData > 0)
							{
							    this.rtpTTL = ttlData;
							    this.rtcpTTL = ttlData;
							}
						}
					}
					else if (headerItem.startsWith(FileChunk.getChars(580/102,"")))
					{
						// Any interleave item switches to interleaved transport even when its
						// channel numbers cannot be parsed; the numbers are then channel ids.
						interleaved = true;
						int pos = headerItem.indexOf("");
						if (pos < 0)
							pos = headerItem.indexOf("");
						if (pos >= 0)
						{
							String tmpArr[] = headerItem.substring(pos+1).split(Base64.insert("",1407/249));
							if (tmpArr.length  >= 2)
							{
								try 
								{	
									rtpOutPortNum = Integer.parseInt(tmpArr[0]);
									rtcpOutPortNum = Integer.parseInt(tmpArr[1]);
								}
								catch(Exception e){};
							}
							else if (tmpArr.length  >= 1)	
							{
								try 
								{
									rtpOutPortNum = Integer.parseInt(tmpArr[0]);
									this.setRTCP(false);
								}
								catch(Exception e){};
							}
						}
					}
				}
			}


			RTPContext rtpContext=this.getRTPStream().getRTPContext();
			
			try
			{
				synchronized(this.stream.getStreamLock())
				{
					
					// In publish mode, the depacketizer entry comes from the name set in announce.
					// A missing entry is logged with the sample type and leaves dePacketizer as it
					// was.
					if (this.getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = this.getRTPStream().getAppInstance();
						if (this.getRTPStream().isRTSP() || this.getRTPStream().isRTSPPull() )
						{
							boolean multicast1 = false;
							String bindAddress = getBindAddress();
							if (bindAddress != null)
							{
								multicast1 = NetworkUtils.isAddressMulticast(bindAddress);
							}
							// Multicast reception over UDP makes the track wait for the first end;
							// interleaved or unicast reception does not.
							boolean listenForFirstEnd = !isInterleaved() && multicast1;
							this.setWaitForFirstEnd(listenForFirstEnd);
						}
						
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.getChars(123+31,"") + this.getSampleType() + "" );
						
						if (dePacketizer!=null)
						{
							// startup is called while the stream lock is held.
							dePacketizer.startup(this);
						}
					}
					else if (transportProtocol != null)
					{
						RTPStream stream = this.getRTPStream();
						RTPDestination streamDest = stream.getRTPDestination();
						if (streamDest != null)
						{
							// A configured stream destination is used only when its multicast
							// setting equals the client's; otherwise the stream's destination is
							// cleared.
							if (multicast == streamDest.isMulticast())
							{
								this.destinationMatched = true;
								if (streamDest.isMulticast())
								{
								    this.getRTPPort().setTTL(streamDest.getTTL());
								    this.getRTCPPort().setTTL(streamDest.getTTL());
								}
							}
							else
							{
								stream.setRTPDestination(null);
							}
						}

						if (!this.destinationMatched)
						{
							// For MPEG-TS output, the protocol prefix decides whether packets are
							// RTP-wrapped; other prefixes keep the current setting.
							if (stream.isMPEGTSOut())
							{
								if (transportProtocol.startsWith(Base64.insert("",77+71)))
								{
									this.rtpWrapped = false;
								}	
								else if(transportProtocol.startsWith(FileChunk.getChars(-19-19,"")))
								{
									this.rtpWrapped = true;
								}
							}
							// A protocol with the given suffix and no interleave item gets a
							// channel pair from the stream, e.g. 4 and 5. It is marked
							// auto-interleaved so that getTransportStr reports those channels.
							if (transportProtocol.endsWith(Base64.insert("",664/212)) && !this.interleaved)
							{
								int newInterleavePortNum = this.getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								autoInterleave = true;
								rtpOutPortNum = newInterleavePortNum;
								rtcpOutPortNum = newInterleavePortNum + 1;
							}
						}
					}
					
					if (!this.destinationMatched && !this.interleaved)
					{
						// if no ports are set and we aren't multicast
						boolean multicast1 = false;
						String strHost = this.getHost();
						if (strHost != null && strHost.length() > 0)
						{
							multicast1 = NetworkUtils.isAddressMulticast(strHost);
						}	

						// For unicast RTSP streams not set to always use SDP ports, any ports
						// given earlier are discarded so addPorts acquires a fresh pair; otherwise
						// existing positive ports are kept.
						if (!multicast1 && this.stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
						{
							this.rtpInPortNum = 0;
							this.rtcpInPortNum = 0;
						}
						this.addPorts();
						
					}
				}
			}
			catch(Exception e)
			{
				// Failures in this block answer the request with status 500; failures during
				// header parsing are only logged by the outer handler.
				RTSPStatics.setStatus(reqStatus, 500);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("",101-90)+e.toString());
    		e.printStackTrace();
		}
    }
    
    /**
     * Gets the announce data
     * @return announce data string
     */
    public String getAnnounceData()
    {
    	return this.announceData;
    }
    
    /**
     * Sets the announce data string.
     * @param announceData announce data string
     */
    public void setAnnounceData(String announceData)
    {
    	this.announceData = announceData;
    }

    /**
     * Gets a refernece to the RTP depacketizer.
     * @return RTP depacketizer instance
     */
    public IRTPDePacketizer getRTPDePacketizer()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return dePacketizer;
    	}
    }

    
    /**
     * Gets the name of the RTP depacketizer.
     * @return RTP depacketizer name
     */
    public String getRTPDePacketizerName()
    {
    	synchronized(this.stream.getStreamLock())
    	{
    		return this.dePacketizerName;
    	}
    }

    /**
     * Sets the name of the RTP depacketizer.
     * @param name RTP depacketizer name
     */
    public void setRTPDePacketizerName(String name)
    {
    	this.dePacketizerName = name;
    }
 
	/**
	 * RTSP announce method
	 * @param reqStatus RTSP request status
	 */
	public void announce(RTPRequestStatus reqStatus)
	{
    	try
		{
    		// The context may derive a name from the track; if none results, the request gets
    		// status 461.
    		if (this.dePacketizerName == null)
    			this.dePacketizerName = this.getRTPStream().getRTPContext().getDePacketizerName(this);
    		
			if (this.dePacketizerName == null)
			{
				RTSPStatics.setStatus(reqStatus,461,FileChunk.getChars(-57-(-19),""));
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(19*63,"") + e.toString());
		}
	}
	
    /**
     * Gets the transport string for a RTSP session.
     * @param transportStr client transport string
     * @return string for server to send to client 
     */
    public String getTransportStr(String transportStr)
    {
    	// Starts from the stream's best match of the client string and appends destination,
    	// channel or port details. The SSRC is added only in play mode, as upper-case hex; for
    	// example, 305419896 becomes 12345678.
    	String retStr = null;
		RTPStream stream = this.getRTPStream();

		transportStr = stream.transportFindBestMatch(transportStr);

		retStr = transportStr;  
		
		String ssrcStr = "";
		if (stream.getMode()==RTPStream.MODE_PLAY)
		{
			String ssrcTmpStr = Long.toHexString(this.getSSRC());
			while(ssrcTmpStr.length()<8)
				ssrcTmpStr=""+ssrcTmpStr;
			
			ssrcTmpStr = ssrcTmpStr.toUpperCase();
			ssrcStr = Base64.insert("",900/218)+ssrcTmpStr;
		}
		// A matched destination reports its host, the port pair p and p+1 (e.g. 5000 and 5001) and
		// its TTL. A per-stream destination gives every track one host and port; otherwise video
		// and audio each get their own.
		if (this.destinationMatched)
		{
			RTPDestination streamDest = stream.getRTPDestination();
			if (streamDest != null)
			{
				String destStrHost = null;
				int destStrPort = -1;
				if (streamDest.isStream())
				{
					destStrHost = streamDest.getHost();
					destStrPort = streamDest.getStreamPort();
				}
				else
				{
					if (this.isVideo())
					{
						destStrHost = streamDest.getVideoHost(); 
						destStrPort = streamDest.getVideoPort();
					}
					else
					{
						destStrHost = streamDest.getAudioHost(); 
						destStrPort = streamDest.getAudioPort();
					}
				}
				
				retStr += FileChunk.getChars(47*35,"")+destStrHost+Base64.insert("",2-17)+destStrPort+""+(destStrPort+1)+Base64.insert("",-18-27)+streamDest.getTTL()+ssrcStr;
			}
		}
		else if (this.autoInterleave) 
		{
			// Auto-interleaved tracks echo their channels, adding the RTCP channel only when RTCP
			// is on.
			retStr += Base64.insert("",15*35)+ this.rtpOutPortNum +(this.isRTCP()?(""+this.rtcpOutPortNum):"")+ssrcStr;
		}
		else if (!this.interleaved) 
		{
			
			// UDP tracks report their local ports. A missing RTSP connection address, or one equal
			// to a fixed value, falls back to the track host.
			String rtspConnIpAddr = this.getStream().getRTSPConnectionIpAddress();
			if (rtspConnIpAddr == null)
				rtspConnIpAddr = this.getHost();
			else if (rtspConnIpAddr.equals(Base64.insert("",659/157)))
				rtspConnIpAddr = this.getHost();
	
			retStr += Base64.insert("",670/111)+rtspConnIpAddr+
					Base64.insert(" oxlies]skwr:",23-(-4))+this.getRTPInPortNum()+(this.isRTCP()?(""+this.getRTCPInPortNum()):"")+ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(1298/252,"")+retStr);
		
		return retStr;
    }

	/**
	 * Sets the interleave state of this track.
	 * @param a_interleaved interleaved state
	 */
	public void setInterleaved(boolean a_interleaved)
	{
    	synchronized(this.stream.getStreamLock())
    	{
    		this.interleaved = a_interleaved;
    	}
	}

	/**
	 * Returns the interleaved state of the track.
	 * @return true if track uses interleaved ports
	 */
	public boolean isInterleaved()
	{
    	synchronized(this.stream.getStreamLock())
    	{
    		return this.interleaved;
    	}
	}


	/**
	 * Gets the samples per frame of this track
	 * @return samples per frame
	 */
	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}
	
	/**
	 * Sets the samples per frame info
	 * @param a_samplesPerFrame samples per frame
	 */
	public void setSamplesPerFrame(int a_samplesPerFrame)
	{
		this.samplesPerFrame = a_samplesPerFrame;
	}

	/**
	 * Returns the waitForFirstEnd state.
	 * @return true if we should wait for the first end
	 */
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	
	/**
	 * Sets the waitForFirstEnd state.
	 * @param a_waitForFirstEnd wait for the first end
	 */
	public void setWaitForFirstEnd(boolean a_waitForFirstEnd)
	{
		this.waitForFirstEnd = a_waitForFirstEnd;
	}

	/**
	 * Check to see if we should send metadata.
	 * @param currentMSTime current time
	 */
	public void checkSendMetadata(long currentMSTime)
	{
		// Delegates to the stream, passing this track along with the time.
		this.stream.checkSendMetadata(currentMSTime, this);
	}

	/**
	 * Gets the stream SSRC value
	 * @return SSRC
	 */
	public long getSSRC()
	{
		return ssrc;
	}


	/**
	 * Sets the SSRC value
	 * @param a_ssrc SSRC
	 */
	public void setSSRC(long a_ssrc)
	{
		this.ssrc = a_ssrc;
	}


	/**
	 * Gets the maximum RTP packet size
	 * @return maximum packet size
	 */
	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}


	/**
	 * Sets the maximum packet size
	 * @param a_maxPacketSize packet size
	 */
	public void setMaxPacketSize(int a_maxPacketSize)
	{
		this.maxPacketSize = a_maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer packetizer)
	{
		this.rtpPacketizer = packetizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}


	public int getMMapType()
	{
		return mmapType;
	}


	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream for the matching media overrides the track's own
	 * value; -1 means none was set.
	 */
	public int getBitrate()
	{
		int ret = this.bitrate;
		RTPStream stream = this.getRTPStream();
		if (stream != null)
		{
			if (this.isAudio())
			{
				int tmp = stream.getMPEGTSAudioBitrate();
				if (tmp > 0)
					ret = tmp;
			}
			else if (this.isVideo())
			{
				int tmp = stream.getMPEGTSVideoBitrate();
				if (tmp > 0)
					ret = tmp;
			}
			
		}
		return ret;
	}

	public void setBitrate(int a_bitrate)
	{
		this.bitrate = a_bitrate;
	}
		
	/**
	 * Built from the stream's out host and the RTP out port on the first call with a positive
	 * port, then cached; returns null while the port is unset.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = this.getRTPStream().getOutHost();
			int outPort = this.getRTPOutPortNum();
			if (outPort > 0)
			{
				this.rtpOutAddress = new InetSocketAddress(outHost, outPort);
			}
		}
		return rtpOutAddress;
	}
	
	/**
	 * Same lazy, cached construction as getRTPOutAddress, using the RTCP out port.
	 */
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = this.getRTPStream().getOutHost();
			int outPort = this.getRTCPOutPortNum();
			if (outPort > 0)
			{
				this.rtcpOutAddress = new InetSocketAddress(outHost, outPort);
			}
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved tracks write a 4-byte header and then the payload to the given stream. The
	 * header is 0x24, the channel masked to 7 bits (e.g. 130 becomes 2), and the length in two
	 * bytes. UDP tracks send through the RTP port to the cached out address, and send nothing
	 * while that address is null.
	 */
	public void sendRTPMessage(OutputStream os, byte[] data, int offset, int len)
	{
		if (interleaved)
		{
			try
			{
				byte[] tmp = new byte[4];
				tmp[0] = 0x24; // Prefix $
				tmp[1] = (byte) (this.rtpOutPortNum & 0x7F); // interleaved channel
				BufferUtils.intToByteArray(len, tmp, 2, 2);
				os.write(tmp, 0, tmp.length);
				os.write(data, offset, len);
			}
			catch (Exception e)
			{
				if (rtpSendErrorLogged)	
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.insert("",21+92)+ e.toString());
				rtpSendErrorLogged=false;
			}
		}
		else
		{
			InetSocketAddress socketAddress = this.getRTPOutAddress();
			if (socketAddress != null)
			{
				RTPPort port = this.getRTPPort();
				port.sendResponse(data, offset, len, socketAddress);
			}

		}

		// Counts one message of len bytes at session level and, when a media stream exists, at
		// media level; this happens on every path, including after a failed write.
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
	    IMediaStream ms=this.stream.getStream();
	    if(ms!=null)
	    	ms.getMediaIOPerformance().incrementMessagesOut(len, 1);
	}

	/**
	 * Uses the same framing as sendRTPMessage on the RTCP channel. The return value counts header
	 * plus payload on the interleaved path, e.g. 4 + 100 = 104, and is 0 otherwise.
	 */
	public int sendRCTPMessage(OutputStream os, byte[] data, int offset, int len)
	{
		int retLen = 0;
		if (interleaved)
		{
			try
			{
				byte[] tmp = new byte[4];
				tmp[0] = 0x24; // Prefix $
				tmp[1] = (byte) (this.rtcpOutPortNum & 0x7F); // interleaved channel
				BufferUtils.intToByteArray(len, tmp, 2, 2);
				os.write(tmp, 0, tmp.length);
				os.write(data, offset, len);
				retLen += tmp.length+len;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorLogged)	
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.insert("",28+41) + e.toString());
				rtcpSendErrorLogged=false;
			}
		}
		else
		{
			InetSocketAddress socketAddress = this.getRTCPOutAddress();
			if (socketAddress != null)
			{
				RTPPort port = this.getRTCPPort();
				port.sendResponse(data, offset, len, socketAddress);
			}
		}
   	    this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1);
	    IMediaStream ms=this.stream.getStream();
	    if(ms!=null)
	    	ms.getMediaIOPerformance().incrementMessagesOut(len, 1);
		return retLen;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}


	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}
	
	public void setRTPWrapped(boolean status)
	{
		this.rtpWrapped=status;
	}

	/**
	 * Does nothing when the stream or its media stream is absent; the id lives on the media
	 * stream, where getVideoCodecId reads it back.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream stream = this.getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream ms = stream.getStream();
    		if(ms != null)
    			ms.setPublishVideoCodecId(codecId);
    	}
	}
	
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream stream = this.getRTPStream();
    	if (stream != null)
    	{
    		IMediaStream ms = stream.getStream();
    		if(ms != null)
    			ms.setPublishAudioCodecId(codecId);
    	}
	}

	
	/**
	 * Receives RTP packets for this track and refreshes the stream's activity, then passes each
	 * packet to the track's current depacketizer under the stream lock. Inbound counters are
	 * updated outside the lock, after which pending direct messages of the media stream are
	 * flushed under the lock again; the media stream is cast to MediaStream for that.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress fromAddr, byte[] data, int offset, int length)
		{
			RTPStream stream1 = this.track.getRTPStream();
			Object lock = stream1.getStreamLock();
			synchronized(lock)
			{
				stream1.touch();
	
				// dePacketizer is read from the enclosing track on each packet, so packets that
				// arrive while it is null are counted but not decoded.
				if (dePacketizer != null)
				{
					dePacketizer.handleRTPPacket(fromAddr, track, data, offset, length);
				}
			}
   			stream1.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
    	    IMediaStream ms=stream1.getStream();
    	    if(ms!=null)
    	    {
    	    	ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
    	    	if(((MediaStream)ms).isSendDirectMessages())
    	    	{
    	    		synchronized(lock)
    	    		{
    	    			((MediaStream)ms).processSendDirectMessages();
    	    		}
    	    	}
    	    }
		}
	}
	
	/**
	 * Follows the same flow as HandleRTPMessage for RTCP packets, which go to handleRTCPPacket.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress fromAddr, byte[] data, int offset, int length)
		{
			RTPStream stream1 = this.track.getRTPStream();
			Object lock = stream1.getStreamLock();
			synchronized(lock)
			{
				stream1.touch();
				if (dePacketizer != null)
				{
					dePacketizer.handleRTCPPacket(fromAddr, track, data, offset, length);
				}
	   		}
   			stream1.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
    	    IMediaStream ms=stream1.getStream();
    	    if(ms!=null)
    	    {
    	    	ms.getMediaIOPerformance().incrementMessagesIn(length, 1);
    	    	if(((MediaStream)ms).isSendDirectMessages())
    	    	{
    	    		synchronized(lock)
    	    		{
    	    			((MediaStream)ms).processSendDirectMessages();
    	    		}
    	    	}
    	    }
		}
	}

	/**
	 * TTL values here are the ones bind applies to the ports each time it binds.
	 */
	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL=ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL=ttl;
	}

	public String getRTSPSetupURL()
	{
		return this.rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

}
