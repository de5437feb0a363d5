/*
 * Holds the shared state of one media stream and builds the status messages sent to the client
 * that owns it. Play, seek, pause, unpause, stop, switch and reset calls each assemble
 * ResponseFunction objects. Each object is either queued on the client's response list (when no
 * output stream is given) or written straight to the stream; the return value counts only bytes
 * written directly. Data messages can be queued by sendDirect and later replayed into the data
 * channel by processSendDirectMessages. Listener sets, callbacks, transcoder and DVR maps are kept
 * under their own locks. init must run before any method that reaches the parent map, and a client
 * must be set before any send method.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for a stream; subclasses must supply publish and trim. Many hooks here are empty or
 * return null, -1 or true as defaults for subclasses to override.
 */
public abstract class MediaStream implements IMediaStream
{
	/**
	 * Selectors for sendControlBytes. Only these four values produce bytes; any other type leaves
	 * the byte array null, so nothing is sent and 0 is returned.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String MP4_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String BASE_STREAM_EXT = "";
    public static final String SMIL_STREAM_EXT = "";
    public static final String STREAM_DEFAULTNAME = "";
    
    /**
     * Stream id within the client; every response function built here is stamped with it through
     * setSrc, and getUniqueStreamIdStr appends it to the client id.
     */
    protected int src = 0;
    protected String name = "";

    protected boolean isVideoBase = false;
    protected boolean isAudioBase = false;
    protected boolean isDataBase = false;
    /**
     * Declared payload length of the packet now arriving on each channel; the matching *Bytes
     * counter is compared against it to find how much is still missing.
     */
    protected int audioSize = 0;
    protected int videoSize = 0;
    protected int dataSize = 0;

    /**
     * Running timecodes per channel. The two-argument setters either replace the value or add a
     * delta to it, so callers can feed absolute or relative timestamps.
     */
    protected long audioTC = 0;
    protected long videoTC = 0;
    protected long dataTC = 0;
    protected long baseTC = 0;

    /**
     * Message type used for the data channel; processSendDirectMessages switches it between 0xF
     * and 0x12 for each queued message.
     */
    protected int dataType = 0x12;
    /**
     * Stream map that owns this stream. setName, shutdown, sendInternal, getCacheName,
     * getContextStr and the file lookups dereference it without a null check, so init must have
     * set it first.
     */
    protected MediaStreamMap parent = null;
    /**
     * Owning client. The send methods call getClient() and dereference the result at once, so they
     * require a non-null client.
     */
    protected IClient client = null;
    protected INetConnection netConnection = null;
    protected boolean isRecord = false;
    protected boolean isAppend = false;
    protected boolean isPlay = false;
    protected boolean isClustered = false;
    
    /**
     * Play window from the last setName; the one-argument setName stores start -2.0 and length
     * -1.0.
     */
    protected double playStart = 0.0;
    protected double playLen = -1.0;
    protected String ext = Base64.insert("", 94 + 60);
    protected int playTransition = 0;
    protected boolean isPlaying = true;
    /**
     * Set through setOpen and cleared by close; nothing else in this class changes it.
     */
    protected boolean isOpen = false;
    protected int bufferTime = 0;
	/**
	 * Play-side delegate. Name changes, buffer time, shutdown, close, length, size, logging and
	 * repeater setup are forwarded to it when it is non-null, and are skipped otherwise.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.insert("", 466 / 153);
	
	/**
	 * Null means no fast play; createFastPlayObj then reports the flag as false and adds no
	 * multiplier, start or direction fields.
	 */
	protected FastPlaySettings fastPlaySettings = null;
    
    /**
     * These three receive settings are read and written only inside synchronized(this), so they
     * can be toggled from another thread.
     */
    protected boolean receiveAudio = true;
    protected boolean receiveVideo = true;
    protected int receiveVideoFPS = -1;
	
    /**
     * Maps a handler name to an IMediaStreamCallback for handleCallback. It is a plain HashMap
     * with no locking, so register and unregister calls are not guarded against concurrent
     * dispatch.
     */
    protected Map callbacks = new HashMap();
	
	/**
	 * Each notify method copies these sets under their own monitor and calls listeners outside it.
	 * A listener may therefore add or remove listeners during a callback without breaking the
	 * iteration.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

    protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the current packet on each channel. addXData resets a counter to 0
	 * when it reaches the declared size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
    /**
     * Must stay non-null: updateLoggingValues calls length() on it directly.
     */
    protected String queryStr = "";
    
    /**
     * Started with the stream; updateLoggingDuration reads it to log the duration in seconds.
     */
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    
    protected boolean sendPlayStopLogEvent = false;
    protected boolean sendRecordStopLogEvent = false;
    protected boolean sendPublishStopLogEvent = false;
    
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * One serialized handler call waiting for the data channel. A targetEncoding above zero makes
	 * processSendDirectMessages send it with data type 0xF instead of 0x12.
	 */
	class SendDirectMessage
	{
		public SendDirectMessage(byte[] bytes,int targetEncoding)
		{
			this.bytes = bytes;
			this.targetEncoding = targetEncoding;
		}
		byte[] bytes = null;
		int targetEncoding = 0;
	}
	
	/**
	 * Stays null while nothing is pending. isSendDirectMessages tests for null rather than
	 * emptiness, so the drain step sets it back to null instead of leaving an empty list.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards every access to sendDirectMessages between the producers in sendDirectInternal and
	 * the drain in processSendDirectMessages.
	 */
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * Lock for transcoderMap. The map is created lazily under this lock in
	 * putLiveStreamTranscoder, and readers treat null as empty.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	/**
	 * Lock for dvrMap, with the same lazy-creation rule as the transcoder map.
	 */
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;
    protected long tss = 0L;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	
	/**
	 * Separate delegate for DVR playback; initDvrRepeating forwards to it instead of to player.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
    /**
     * Empty hook that close calls last, after the player has been closed.
     */
    protected void reset()
    {

    }
    
    /**
     * Sets parent and src, then fills this stream's own property set. The passed properties are
     * copied first and the application instance's stream properties second, when an instance
     * exists. Finally the append flag is read from one property, with the current value as the
     * default. parent must be non-null because getAppInstance is called on it.
     */
    public void init(MediaStreamMap parent,int src,WMSProperties properties)
    {
    	this.parent = parent;
    	this.src = src;
    	
		WMSProperties.cloneProperties(properties, this.properties);
    	
    	IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);

    	// Runs after both copies, so the append setting can come from either property source; if
    	// the key is absent, isAppend keeps its previous value.
    	isAppend = this.properties.getPropertyBoolean(FileChunk.getChars(102 + 32, ""), isAppend);
    }
    
    public int getBufferTime()
    {
        return bufferTime;
    }
    
    /**
     * The new value is also pushed to the player, so a player attached later does not receive it
     * from here.
     */
    public void setBufferTime(int bufferTime)
    {
        int oldBufferTime = this.bufferTime;
        this.bufferTime = bufferTime;

        if (player != null)
        	player.setBufferTime(bufferTime);
    }
    	
    public boolean isPlaying() 
    {
        return isPlaying;
    }
    
    public void setIsPlaying(boolean isPlaying)
    {
    	this.isPlaying = isPlaying;
    }

    public int getAudioSize()
    {
        return audioSize;
    }

    public int getVideoSize()
    {
        return videoSize;
    }

    public int getDataSize()
    {
        return dataSize;
    }

    public void startAudioPacket()
    {

    }

    public void startVideoPacket()
    {

    }

    public void startDataPacket()
    {

    }

    public void setAudioSize(int size)
    {
        audioSize = size;
    }

    public void setVideoSize(int size)
    {
        videoSize = size;
    }

    public void setDataSize(int size)
    {
        dataSize = size;
    }

    public  int getSrc()
    {
        return src;
    }

    public void setSrc(int src)
    {
        this.src = src;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Delegates to the full setName with no second name, a fixed extension, an empty query
        // string, start -2.0, length -1.0 and transition 1.
        setName(name, null, FileChunk.getChars(1412 / 237, ""), "", 0.0 - 2.0, -1.0, 1);
    }

    /**
     * Same defaults as setName(name), except that the caller chooses the extension.
     */
    public void setName(String name, String ext)
    {
        setName(name, null, ext, "", 0.0 - 2.0, -1.0, 1);
    }

    /**
     * Replaces only the field. Unlike setName, it neither registers the name in the parent map nor
     * informs the player.
     */
    public void setJustName(String name)
    {
    	this.name = name;
    }
    
    /**
     * switchName and stopName only forward to the player; the local name, extension and play
     * window stay unchanged, and both do nothing when no player is attached.
     */
    public void switchName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
    {
    	if (player != null)
    		player.switchName(streamName, streamName1, ext, queryStr, start, len, transition);
    }

    public void stopName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
    {
    	if (player != null)
    		player.stopName(streamName, streamName1, ext, queryStr, start, len, transition);
    }
    
    /**
     * Stores the name, extension, window, transition and query string, then forwards all arguments
     * to the player. streamName1 is not kept here; only the player sees it.
     */
    public void setName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
    {
    	// Only non-play streams are indexed by name in the parent map. The registration happens
    	// before the field changes, so the map is told about the new name while this stream still
    	// carries the old one.
    	if (!isPlay)
			parent.setStreamName(this, streamName);
    	
        name = streamName;
        this.ext = ext;
        playStart = start;
        playLen = len;
        playTransition = transition;
        
        this.queryStr = queryStr;
        
        // Forwarded after the fields are updated, so a player that reads back from this stream
        // sees the new values.
        if (player != null)
        	player.setName(streamName, streamName1, ext, queryStr, start, len, transition);
    }

    /**
     * Tears down in three steps: removes this stream from the app instance's play-stream registry,
     * shuts down and drops the player, then for non-play streams clears the name entry in the
     * parent map. The name entry is cleared using the current name, so it must not be changed
     * between setName and shutdown.
     */
    public void shutdown()
    {
    	if (parent != null)
    	{
    		IApplicationInstance appInstance = parent.getAppInstance();
    		if (appInstance != null)
    		{
	            appInstance.removePlayStreamByName(this);
    		}
    	}
    	
    	if (player != null)
    		player.shutdown();
    	// The reference is dropped even when it was already null, so later forwarding calls such
    	// as close or length find no player.
    	player = null;
    	
    	if (!isPlay)
    		parent.clearStreamName(name,this);
    }

    public long getAudioTC()
    {
        return audioTC;
    }

    public void setAudioTC(long tc)
    {
        audioTC = tc;
    }

    /**
     * With setTC true the value replaces the timecode; with false it is added. Example: audioTC
     * 1000, then setAudioTC(40, false) gives 1040, while setAudioTC(40, true) gives 40. setDataTC
     * and setVideoTC follow the same rule.
     */
    public void setAudioTC(long tc, boolean setTC)
    {
    	if (setTC)
    		audioTC = tc;
    	else
    		audioTC += tc;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public long getDataTC()
    {
        return dataTC;
    }

    public void setDataTC(long tc, boolean setTC)
    {
    	if (setTC)
    		dataTC = tc;
    	else
    		dataTC += tc;
    }

    public void setDataTC(long tc)
    {
       	dataTC = tc;
    }

    public long getVideoTC()
    {
        return videoTC;
    }

    public void setVideoTC(long tc, boolean setTC)
    {
    	if (setTC)
    		videoTC = tc;
    	else
    		videoTC += tc;
    }

    public void setVideoTC(long tc)
    {
            videoTC = tc;
    }

    public boolean isRecord()
    {
    	return isRecord;
    }
    
    public void setRecord(boolean isRecord)
    {
        this.isRecord = isRecord;
    }
    
    public boolean isPlay()
    {
    	return isPlay;
    }
    
    public void setPlay(boolean isPlay)
    {
    	this.isPlay = isPlay;
    }

    public boolean idle()
    {
        return true;
    }

    public IClient getClient()
    {
        return client;
    }

    /**
     * Returns -1 when no client is attached, instead of failing.
     */
    public int getClientId()
    {
    	if(client == null)
    		return -1;
        return client.getClientId();
    }

    public void setClient(IClient iclient)
    {
        client = iclient;
    }

    public MediaStreamMap getStreams()
    {
        return parent;
    }
    
    public void packetComplete() 
    {
        
	}

	/**
	 * Queues the reset status on the client's response list and so always returns 0.
	 */
	public int sendPlayReset(String reason) 
	{
		return sendPlayReset(null, reason);
	}
	
    /**
     * Builds one status message that carries the reason text and the client id. With a null
     * outStream the message is queued and 0 is returned; otherwise it is written with the client's
     * chunk size and the written byte count is returned. The client must be a Client for the
     * direct path because of the cast.
     */
    public int sendPlayReset(OutputStream outStream, String reason)
	{
        int sendBytes = 0;
       	byte[] wrappedData = null;
        byte[] bytes = null;
        
        // Fetched before anything is built, so a missing client fails here even when outStream is
        // given.
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

            
                ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
                func.createDefaultMessage(Base64.insert("", 15 * 27), 0);
                func.setSrc(src);

                AMFDataObj myobj = new AMFDataObj();
                myobj.put(FileChunk.getChars(45 * 59, ""), new AMFDataItem(Base64.insert("", 893 / 241)));
                myobj.put(Base64.insert("", 302 / 58), new AMFDataItem(Base64.insert("", 901 / 178)));
                myobj.put(Base64.insert("", 63 * 39), new AMFDataItem(FileChunk.getChars(102 + 38, "") + reason + ""));
                myobj.put(Base64.insert("", 15 * 5), new AMFDataItem(clientId));

                func.addBody(myobj);

                // The same two-way choice recurs in every send method: null means queue for the
                // client's own send loop, non-null means write now and count the bytes.
                if (outStream == null)
                    outFuncs.add(func);
                else
                    sendBytes += func.write(outStream,  true, ((Client)client).getSendChunkSize());
            

        return sendBytes;
	}

	/**
	 * Returns a new zero-length array for either flag.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		int mygab = isStart?32:31;

        byte[] mydata = new byte[]{};

        return mydata;
	}
	
    /**
     * Maps the type to its control bytes and wraps them in a ResponseFunction bound to the client.
     * On the queued path the client is checked for null; on the direct path the field is cast to
     * Client without a check.
     */
    public int sendControlBytes(int type, OutputStream outStream)
    {
        int sendBytes = 0;
        byte[] bytes = null;
        
        switch (type)
        {
            case SEND_CONTROL0:
                bytes = new byte[]{};

                break;
            case SEND_CONTROL1:
                bytes = new byte[]{};
                
                break;
            case SEND_CONTROL3:
                bytes = new byte[]{};
                
                break;
            case SEND_CONTROL4:
                bytes = new byte[]{};
                
                break;
        }
       
        // Reached with null only for an unknown type; that case sends nothing and returns 0.
        if(bytes != null)
        {  
	        ResponseFunction func = new ResponseFunction(getClient());
	        func.addBytes(bytes);
	        if(outStream == null)
	        {
	            IClient client = getClient();
	            if(client != null)
	            	client.getRespFunctions().add(func);
	        }
	        else
	            sendBytes += func.write(outStream,  ((Client)this.client).getSendChunkSize());
        }
        
        return sendBytes;
    }
    
    public int sendStreamNotFound(String streamName)
    {
    	return sendStreamNotFound(null, streamName);
    }
    
    /**
     * Builds one status message whose description embeds the stream name; the name is also stored
     * as a separate field. Queued or written like the other send methods.
     */
    public int sendStreamNotFound(OutputStream outStream, String streamName)
    {
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
        
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 16 + 117), 0);
            func.setSrc(src);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(657 / 196, ""), new AMFDataItem(Base64.insert("", 17 * 37)));
            myobj.put(Base64.insert("", 61 + 60), new AMFDataItem(Base64.insert("", 546 / 143)));
            myobj.put(Base64.insert("", 47 * 17), new AMFDataItem(Base64.insert("", 51 * 11) + streamName + FileChunk.getChars(41 - -33, "")));
            myobj.put(FileChunk.getChars(61 * 45, ""), new AMFDataItem(clientId));
            myobj.put(FileChunk.getChars(8 + 51, ""), new AMFDataItem(streamName));

            func.addBody(myobj);

            if (outStream == null) {
                outFuncs.add(func);
            } else {
                sendBytes += func.write(outStream,  ((Client)client).getSendChunkSize());
            }
        

        return sendBytes;
    }

    public int sendPlayStop(long timecode, String streamName) 
	{
    	return sendPlayStop(null, timecode, streamName);
	}
	
    /**
     * Sends control type 1 ahead of the stop status, so the client gets the control bytes first in
     * both the queued and the direct path.
     */
    public int sendPlayStop(OutputStream outStream, long timecode, String streamName)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
          
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

            sendBytes += sendControlBytes(SEND_CONTROL1, outStream);
            
            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 7 * 3), 0);
            func.setSrc(src);
            // A negative timecode leaves the function's timecode unset, and the same test
            // (timecode >= 0) is passed as the boolean flag to write.
            if (timecode >= 0)
                func.setTimecode(timecode);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(1096 / 176, ""), new AMFDataItem(FileChunk.getChars(30 - 5, "")));
            myobj.put(Base64.insert("", 126 + 123), new AMFDataItem(FileChunk.getChars(11 * 35, "")));
            myobj.put(Base64.insert("", 799 / 139), new AMFDataItem(FileChunk.getChars(-28 - -17, "") + streamName + ""));
            myobj.put(Base64.insert("", 28 - -52), new AMFDataItem(clientId));
            myobj.put(FileChunk.getChars(37 + 89, ""), new AMFDataItem(""));
            myobj.put(FileChunk.getChars(843 / 168, ""), new AMFDataItem(streamName));

            func.addBody(myobj);

            if (outStream == null) {
                outFuncs.add(func);
            } else {
                sendBytes += func.write(outStream, timecode >= 0 , ((Client)client).getSendChunkSize());
            }


        return sendBytes;
	}

	/**
	 * Builds the object body shared by the start, seek, switch and unpause messages: four fixed
	 * fields plus a fast-play flag. Only when fastPlaySettings is set are the multiplier, start
	 * timecode and direction added. Requires a client for the id.
	 */
	private final AMFDataObj createFastPlayObj(String streamName)
	{
        double clientId = getClient().getClientId();
           
        AMFDataObj myobj = new AMFDataObj();
        myobj.put(Base64.insert("", -50 - -40), new AMFDataItem(FileChunk.getChars(59 * 39, "")));
        myobj.put(Base64.insert("", 11 * 17), new AMFDataItem(Base64.insert("", 7 * 49)));
        myobj.put(Base64.insert("", -16 - -64), new AMFDataItem(FileChunk.getChars(11 * 15, "") + streamName + ""));
        myobj.put(FileChunk.getChars(31 - 20, ""), new AMFDataItem(clientId));
        
        boolean fastPlayTriggered = fastPlaySettings != null;
        double mult = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
        // The start is the settings' start timecode plus its offset; for example, a start of 5000
        // with an offset of 200 yields 5200.
        long startTC = fastPlaySettings == null ? 0L : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
        int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
        
        myobj.put(FileChunk.getChars(64 + 51, ""), new AMFDataItem(fastPlayTriggered));
        // The defaults 1.0, 0 and 1 computed above are never written; without settings the body
        // carries only the false flag.
        if (fastPlayTriggered)
        {
        	myobj.put(Base64.insert("", 113 / 37), new AMFDataItem(mult));
        	myobj.put(Base64.insert("", -64 - -9), new AMFDataItem(startTC));
        	myobj.put(Base64.insert("", 44 - 7), new AMFDataItem(direction));
        }
        	
        return myobj;
	}
	
	/**
	 * Queued form without listener codes, so a single seek status message is built.
	 */
	public int sendPlaySeek(long time, long timecode, String streamName)
	{
    	return sendPlaySeek(null, time, timecode, streamName, null);
	}
	
    public int sendPlaySeek(OutputStream outStream, long time, long timecode, String streamName)
	{
    	return sendPlaySeek(outStream, time, timecode, streamName, null);
	}
    
    /**
     * Emits control types 1, 4 and 0, then either the per-listener notifications or one seek
     * status carrying the time and src, then a fast-play message, then an optional play-status
     * message. Queued messages keep this order on the client's list.
     */
    public int sendPlaySeek(OutputStream outStream, long time, long timecode, String streamName, List<Integer> listeners)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
            
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
            
        sendBytes += sendControlBytes(SEND_CONTROL1, outStream);
        sendBytes += sendControlBytes(SEND_CONTROL4, outStream);
        sendBytes += sendControlBytes(SEND_CONTROL0, outStream);

        // The count returned by sendListNotifications is not added here, so the result covers only
        // bytes written by this method and by sendControlBytes.
        if (listeners != null)
        {
        	sendListNotifications(listeners, outStream, timecode, time);
        }
        else
        {
            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 783 / 151), 0);
            func.setSrc(src);
            func.setTimecode(timecode);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(39 * 17, ""), new AMFDataItem(FileChunk.getChars(486 / 143, "")));
            myobj.put(FileChunk.getChars(5 * 27, ""), new AMFDataItem(Base64.insert("", -18 - -4)));
            myobj.put(Base64.insert("", 588 / 137), new AMFDataItem(FileChunk.getChars(57 * 21, "")
                    + time + FileChunk.getChars(27 - 43, "")
                    + src + Base64.insert("", -43 - -29)));
            myobj.put(Base64.insert("", 210 / 40), new AMFDataItem(streamName));
            myobj.put(Base64.insert("", 3 * 61), new AMFDataItem(clientId));


            func.addBody(myobj);

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }
        }

            
    	{
            // This fast-play message is built in every case, whichever branch ran above.
            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(FileChunk.getChars(538 / 110, ""), 0);
            func.setSrc(src);
            func.addBody(createFastPlayObj(streamName));
                
            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, ((Client)client).getSendChunkSize());
            }
        }
    
        // May be null when the client declines play-status messages; then nothing more is sent.
        ResponseFunction func = createPlayStatusFunction();
        if (func != null)
        {
            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, ((Client)client).getSendChunkSize());
            }
        }

        return sendBytes;
	}

    /**
     * Both this and sendPlaySwitch(String, long) queue the same start sequence with fast false and
     * no listeners; the two differ only in name.
     */
    public int sendPlayStart(String streamName, long timecode)
	{
    	return sendPlayStart(null, streamName, false, timecode, null);
	}
	
    public int sendPlaySwitch(String streamName, long timecode)
	{
    	return sendPlayStart(null, streamName, false, timecode, null);
	}
	
    public int sendPlaySwitch(OutputStream outStream, String streamName, boolean fast, long timecode)
	{
    	return sendPlayStart(outStream, streamName, fast, timecode, null);
	}
	
    public int sendPlayStart(OutputStream outStream, String streamName, boolean fast, long timecode)
	{
    	return sendPlayStart(outStream, streamName, fast, timecode, null);
	}

    public int sendPlayStart(OutputStream outStream, String streamName, boolean fast, long timecode, List<Integer> listeners)
	{
    	return sendPlayStart(outStream, streamName, fast, false, timecode, listeners);
	}
	
    /**
     * Which control messages go first depends on fast and live. fast=false, live=false sends 4
     * then 0; fast=false, live=true sends only 0; fast=true, live=false sends 1 then 4; fast=true,
     * live=true sends only 1. After them come the optional listener notifications, the fast-play
     * body and the optional play status.
     */
    public int sendPlayStart(OutputStream outStream, String streamName, boolean fast, boolean live, long timecode, List<Integer> listeners)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;

        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
            
        // doAll is the negation of fast; it decides whether control type 0 follows.
        boolean doAll = false;
        if (!fast)
            doAll = true;

            if (fast)
            {
                sendBytes += sendControlBytes(SEND_CONTROL1, outStream);
            }

            if(!live)
            	sendBytes += sendControlBytes(SEND_CONTROL4, outStream);

            if (doAll)
            {
                sendBytes += sendControlBytes(SEND_CONTROL0, outStream);
            }
            
        // Unlike sendPlaySeek, the notifications here come in addition to the fast-play message,
        // with the timecode used as the seek time, and their byte count is not added to the
        // result.
        if (listeners != null)
        {
        	sendListNotifications(listeners, outStream, timecode, timecode);
        }

            // No timecode is set on this message, so it is written with the two-argument write.
            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 180 / 45), 0);
            func.setSrc(src);
            func.addBody(createFastPlayObj(streamName));

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, ((Client)client).getSendChunkSize());
            }
        

			// Last in the sequence, so the client receives the access flags after the start
			// message.
			ResponseFunction func1 = createPlayStatusFunction();
	        if (func1 != null)
	        {
	            if (outStream == null)
	            {
	                outFuncs.add(func1);
	            }
	            else
	            {
	                sendBytes += func1.write(outStream, ((Client)client).getSendChunkSize());
	            }
	        }

        return sendBytes;
	}
	
	/**
	 * Builds the message that tells the client whether it may sample audio and video of this
	 * stream. When a client is attached, the client's own check decides whether to build it at
	 * all; when it declines, null is returned and callers skip the send.
	 */
	private final ResponseFunction createPlayStatusFunction() 
    {
		ResponseFunction func = null;
        boolean sendPlayStatus = true;
        if (client != null)
        	sendPlayStatus = client.isFlashVersion90115();
        
        if (sendPlayStatus)
        {
			// Indexes 2 and 3 of the access array are the audio and video sample permissions
			// computed from the client's access lists against the current stream name.
			boolean[] streamAccess = getAccess(client, name);
	        
	        func = new ResponseFunction(this, getRespAMFDataObj());
			func.createPlayStatusMessage(FileChunk.getChars(416 / 120, ""));
            func.setSrc(src);
            // Forces the data message type 0x12 for this status.
            func.setType(0x12);
            func.addBody(new AMFDataItem(streamAccess[2]));//audio
            func.addBody(new AMFDataItem(streamAccess[3]));//video
        }
            
        return func;
	}

	/**
	 * Sends control type 0, a timecoded start status, then a fast-play body extended with liveTime
	 * as a string field, then the optional play status. Every direct write passes true, and both
	 * main messages carry the caller's timecode.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long timecode, long liveTime)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
            
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
            
            sendBytes += sendControlBytes(SEND_CONTROL0, outStream);
            

            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(FileChunk.getChars(-10 - -31, ""), 0);
            func.setSrc(src);
            func.setTimecode(timecode);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(13 - -59, ""), new AMFDataItem(Base64.insert("", 902 / 177)));
            myobj.put(Base64.insert("", 50 - -40), new AMFDataItem(FileChunk.getChars(713 / 174, "")));
            myobj.put(FileChunk.getChars(-41 - 51, ""), new AMFDataItem(FileChunk.getChars(62 - 32, "") + streamName + ""));
            myobj.put(Base64.insert("", 9 * 3), new AMFDataItem(clientId));

            func.addBody(myobj);

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }
            
            
            // Reuses the local variable; the first function has already been queued or written, so
            // replacing the reference is harmless.
            func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 33 * 41), 0);
            func.setSrc(src);
           
            AMFDataObj d = createFastPlayObj(streamName);
			// liveTime is added as text, not as a number, via string concatenation.
			d.put(Base64.insert("", -52 - 40), new AMFDataItem(liveTime + ""));
			
            func.addBody(d);
            func.setTimecode(timecode);
            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true, ((Client)client).getSendChunkSize());
            }
        

            ResponseFunction func1 = createPlayStatusFunction();
	        if (func1 != null)
	        {
	            if (outStream == null)
	            {
	                outFuncs.add(func1);
	            }
	            else
	            {
	                sendBytes += func1.write(outStream,  ((Client)client).getSendChunkSize());
	            }
	        }

        return sendBytes;
	}

	/**
	 * Used when a VOD stream switches items: a timecoded status naming streamPath twice, then a
	 * play-status message whose body is the fast-play object plus one extra fixed field, then the
	 * optional access message. No control bytes are sent first.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String streamPath, long timecode) 
	{
		int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;

        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
            

            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 297 / 58), 0);
            func.setSrc(src);
            func.setTimecode(timecode);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(Base64.insert("", -35 - 19), new AMFDataItem(FileChunk.getChars(37 - 27, "")));
            myobj.put(FileChunk.getChars(543 / 181, ""), new AMFDataItem(Base64.insert("", 15 * 23)));
            myobj.put(FileChunk.getChars(-17 - 25, ""), new AMFDataItem(Base64.insert("", 9 - -28) + streamPath + ""));
            myobj.put(Base64.insert("", 9 * 43), new AMFDataItem(streamPath));
            myobj.put(Base64.insert("", -2 - 18), new AMFDataItem(FileChunk.getChars(55 * 31, "")));
            myobj.put(FileChunk.getChars(76 + 67, ""), new AMFDataItem(clientId));

            func.addBody(myobj);

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }
            

            // Built with createPlayStatusMessage and type 0x12, unlike the fast-play messages in
            // the seek and start paths, which use createDefaultMessage.
            func = new ResponseFunction(this, getRespAMFDataObj());
            func.createPlayStatusMessage(FileChunk.getChars(44 - 36, ""));
            func.setSrc(src);
            
        	AMFDataObj d = createFastPlayObj(streamPath);
	        d.put(FileChunk.getChars(62 + 35, ""), new AMFDataItem(Base64.insert("", 1191 / 241)));
	        func.addBody(d);
	        
            func.setTimecode(timecode);

            func.setType(0x12);

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream,true,  ((Client)client).getSendChunkSize());
            }
        

            // A third message; its presence still depends on the client check in
            // createPlayStatusFunction.
            ResponseFunction func1 = createPlayStatusFunction();
	        if (func1 != null)
	        {
	            if (outStream == null)
	            {
	                outFuncs.add(func1);
	            }
	            else
	            {
	                sendBytes += func1.write(outStream,  ((Client)client).getSendChunkSize());
	            }
	        }

        return sendBytes;
	}

	/**
	 * Live counterpart of sendVODPlaySwitch with the same three-step order; the name appears in
	 * the description, as its own field, and in the fast-play body.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String streamName, long timecode)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
         
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();


            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", 396 / 82), 0);
            func.setSrc(src);
            func.setTimecode(timecode);

            AMFDataObj myobj = new AMFDataObj();
            myobj.put(Base64.insert("", 475 / 115), new AMFDataItem(FileChunk.getChars(1111 / 199, "")));
            myobj.put(Base64.insert("", 63 - 34), new AMFDataItem(Base64.insert("", 25 + 87)));
            myobj.put(FileChunk.getChars(19 * 53, ""), new AMFDataItem(FileChunk.getChars(51 * 53, "") + streamName + ""));
            myobj.put(FileChunk.getChars(999 / 253, ""), new AMFDataItem(streamName));
            myobj.put(Base64.insert("", 61 - -14), new AMFDataItem(FileChunk.getChars(33 * 37, "")));
            myobj.put(Base64.insert("", -45 - -3), new AMFDataItem(clientId));


            func.addBody(myobj);

            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }

            // The fast-play body here also gets one extra fixed field before being sent as a
            // play-status message with type 0x12.
            func = new ResponseFunction(this, getRespAMFDataObj());
            func.createPlayStatusMessage(Base64.insert("", 1041 / 183));
            func.setSrc(src);
            
			AMFDataObj d = createFastPlayObj(streamName);
			d.put(FileChunk.getChars(-46 - 13, ""), new AMFDataItem(FileChunk.getChars(-38 - 50, "")));
			func.addBody(d);
            
            func.setTimecode(timecode);
            func.setType(0x12);
            
            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }
            

            ResponseFunction func1 = createPlayStatusFunction();
	        if (func1 != null)
	        {
	            if (outStream == null)
	            {
	                outFuncs.add(func1);
	            }
	            else
	            {
	                sendBytes += func1.write(outStream,  ((Client)client).getSendChunkSize());
	            }
	        }

        return sendBytes;
	}

	/**
	 * Sends control type 0, a seek status whose description embeds a fixed seek value and src, a
	 * timecoded fast-play message, then the optional play status.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String streamName, long timecode)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
        
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

        	sendBytes += sendControlBytes(SEND_CONTROL0, outStream);
        	
            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(FileChunk.getChars(198 / 47, ""), 0);
            func.setSrc(src);

            func.setTimecode(timecode);

            // Fixed value written into the description text; the caller's timecode is not used for
            // it.
            int seekTime = -1000;
            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(834 / 195, ""), new AMFDataItem(FileChunk.getChars(-55 - 23, "")));
            myobj.put(Base64.insert("", 705 / 198), new AMFDataItem(Base64.insert("", 908 / 221)));
            myobj.put(FileChunk.getChars(1452 / 249, ""), new AMFDataItem(Base64.insert("", 47 * 31) + seekTime
                    + Base64.insert("", 26 + 112) + src + Base64.insert("", 33 * 45)));
            myobj.put(FileChunk.getChars(-6 - 27, ""), new AMFDataItem(clientId));


            func.addBody(myobj);

            if (outStream == null) {
                outFuncs.add(func);
            } else {
                sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
            }

            func = new ResponseFunction(this, getRespAMFDataObj());
            func.createDefaultMessage(Base64.insert("", -19 - -17), 0);
            func.setSrc(src);
            func.setTimecode(timecode);

            func.addBody(createFastPlayObj(streamName));
                
            if (outStream == null)
            {
                outFuncs.add(func);
            }
            else
            {
                sendBytes += func.write(outStream, true, ((Client)client).getSendChunkSize());
            }

        ResponseFunction func1 = createPlayStatusFunction();
        if (func1 != null)
        {
            if (outStream == null)
            {
                outFuncs.add(func1);
            }
            else
            {
                sendBytes += func1.write(outStream,  ((Client)client).getSendChunkSize());
            }
        }

        return sendBytes;
	}

	public int sendPlayStatus(long timecode, int type, double duration, double seekTime) 
	{
		return sendPlayStatus(null, timecode, type, duration, seekTime);
	}
	
	/**
	 * Sends one play-status message with a code chosen by type plus the duration and seek time.
	 * Types 2 and 3 are preceded by control type 1. Other values use the default code without that
	 * control message.
	 */
	public int sendPlayStatus(OutputStream outStream, long timecode, int type, double duration, double seekTime)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
        
        ResponseFunctions outFuncs = getClient().getRespFunctions();
      
            // Control bytes are sent before the status, so on the queued path they sit ahead of it
            // on the client's list.
            if (type == 3 || type == 2)
            {
                sendBytes += sendControlBytes(SEND_CONTROL1, outStream);
            }

            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
            func.createPlayStatusMessage(FileChunk.getChars(45 - 15, ""));
            func.setType(0x12);
            func.setTimecode(timecode);
            func.setSrc(src);

            // Type 0 or any value outside 1 to 3 keeps this default code.
            String code = FileChunk.getChars(-33 - -21, "");
            switch (type)
            {
                case 1:
                	code = Base64.insert("", 593 / 93);
                	break;
                case 2:
                	code = Base64.insert("", -24 - -45);
                	break;
                case 3:
                	code = Base64.insert("", -8 - -36);
                	break;
            }

            
            AMFDataObj myobj = new AMFDataObj();
            myobj.put(FileChunk.getChars(25 - -52, ""), new AMFDataItem(Base64.insert("", 76 + 102)));
            myobj.put(FileChunk.getChars(61 + 62, ""), new AMFDataItem(code));
            myobj.put(Base64.insert("", 62 + 84), new AMFDataItem(duration));
            myobj.put(Base64.insert("", 43 - 13), new AMFDataItem(seekTime));

            func.addBody(myobj);

            if (outStream == null) {
                outFuncs.add(func);
            } else {
                sendBytes += func.write(outStream, true, ((Client)client).getSendChunkSize());
            }

        return sendBytes;
	}
	
    public int sendPauseNotify(long timecode, String streamName)
	{
    	return sendPauseNotify(null, timecode, streamName);
	}
	
    /**
     * Sends control type 1 and then a status naming the stream. The timecode argument is not
     * applied to the message, so the plain two-argument write is used.
     */
    public int sendPauseNotify(OutputStream outStream, long timecode, String streamName)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;

        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();


            sendBytes += sendControlBytes(SEND_CONTROL1, outStream);
           
                ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
                func.createDefaultMessage(FileChunk.getChars(10 - -48, ""), 0);
                func.setSrc(src);

                AMFDataObj myobj = new AMFDataObj();
                myobj.put(FileChunk.getChars(1030 / 180, ""), new AMFDataItem(Base64.insert("", 225 / 56)));
                myobj.put(Base64.insert("", 648 / 134), new AMFDataItem(FileChunk.getChars(46 - 37, "")));
                myobj.put(FileChunk.getChars(-8 - 26, ""), new AMFDataItem(FileChunk.getChars(5 * 47, "") + streamName + ""));
                myobj.put(Base64.insert("", 1209 / 229), new AMFDataItem(streamName));
                myobj.put(FileChunk.getChars(-17 - 63, ""), new AMFDataItem(clientId));

                func.addBody(myobj);

                if (outStream == null) {
                    outFuncs.add(func);
                } else {
                    sendBytes += func.write(outStream,  ((Client)client).getSendChunkSize());
                }

        return sendBytes;
	}
	
    public int sendUnpauseNotify(long timecode, String streamName) 
	{
    	return sendUnpauseNotify(null, timecode, streamName, null);
	}
	
    public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName)
	{
    	return sendUnpauseNotify(outStream, timecode, streamName, null);
	}
	
    /**
     * Sends control types 4 and 0, then either the listener notifications or a single timecoded
     * status, then the fast-play body, then the optional play status.
     */
    public int sendUnpauseNotify(OutputStream outStream, long timecode, String streamName, List<Integer> listeners)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
        
 
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();

            // Type 4 then 0 is the same control order the seek and non-fast start paths use before
            // their status messages.
            sendBytes += sendControlBytes(SEND_CONTROL4, outStream);
            sendBytes += sendControlBytes(SEND_CONTROL0, outStream);
               
                if (listeners != null)
                {
                	sendListNotifications(listeners, outStream, timecode, timecode);
                }
                else
                {
	                ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
	                func.createDefaultMessage(FileChunk.getChars(31 * 61, ""), 0);
	                func.setSrc(src);
	                func.setTimecode(timecode);
	
	                AMFDataObj myobj = new AMFDataObj();
	                myobj.put(FileChunk.getChars(8 - -43, ""), new AMFDataItem(Base64.insert("", 78 - 54)));
	                myobj.put(FileChunk.getChars(57 - -37, ""), new AMFDataItem(Base64.insert("", 48 - 2)));
	                myobj.put(FileChunk.getChars(561 / 83, ""), new AMFDataItem(Base64.insert("", 57 * 53) + streamName + ""));
	                myobj.put(FileChunk.getChars(125 + 49, ""), new AMFDataItem(streamName));
	                myobj.put(FileChunk.getChars(427 / 80, ""), new AMFDataItem(clientId));
	
	                func.addBody(myobj);
	
	                if (outStream == null) {
	                    outFuncs.add(func);
	                } else {
	                    sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
	                }
               }
                
                // Sent in every case, after either branch above, and without a timecode.
                ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
                func.createDefaultMessage(Base64.insert("", 44 + 92), 0);
                func.setSrc(src);
                func.addBody(createFastPlayObj(streamName));

                if (outStream == null)
                {
                    outFuncs.add(func);
                }
                else
                {
                    sendBytes += func.write(outStream, ((Client)client).getSendChunkSize());
                }
            

            ResponseFunction func1 = createPlayStatusFunction();
            if (func1 != null)
            {
                if (outStream == null)
                {
                    outFuncs.add(func1);
                }
                else
                {
                    sendBytes += func1.write(outStream,  ((Client)client).getSendChunkSize());
                }
            }

        return sendBytes;
	}
	
	/**
	 * Turns each listener code into one status message: code 1 describes a seek using seekTime and
	 * src, and code 2 names the stream. Other codes are skipped and duplicates send duplicates.
	 * The list must not hold null, since each element is unboxed to int.
	 */
	private final int sendListNotifications(List<Integer> listeners, OutputStream outStream, long timecode, long seekTime)
	{
        int sendBytes = 0;
        byte[] bytes = null;
        byte[] bytes1 = null;
        
        ResponseFunctions outFuncs = getClient().getRespFunctions();
        double clientId = getClient().getClientId();
                
        Iterator<Integer> iter = listeners.iterator();
        while(iter.hasNext())
        {
        	int listener = iter.next();
    		switch(listener)
    		{
	    		case 1:
	            {
		            ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		            func.createDefaultMessage(FileChunk.getChars(22 + 122, ""), 0);
		            func.setSrc(src);
		            func.setTimecode(timecode);
		
		            AMFDataObj myobj = new AMFDataObj();
		            myobj.put(FileChunk.getChars(492 / 105, ""), new AMFDataItem(FileChunk.getChars(-27 - 34, "")));
		            myobj.put(Base64.insert("", -53 - 4), new AMFDataItem(FileChunk.getChars(61 + 40, "")));
		            myobj.put(FileChunk.getChars(111 + 68, ""), new AMFDataItem(Base64.insert("", 74 + 108)
		                    + seekTime + Base64.insert("", -16 - 56)
		                    + src +
		                   FileChunk.getChars(25 - -62, "")));
		            // Uses the stream's own name field, not a name passed by the caller, so
		            // setName must already have run.
		            myobj.put(FileChunk.getChars(43 - 38, ""), new AMFDataItem(this.name));
		            myobj.put(FileChunk.getChars(667 / 97, ""), new AMFDataItem(clientId));
		
		            func.addBody(myobj);
		
		            if (outStream == null) {
		                outFuncs.add(func);
		            } else {
		                sendBytes += func.write(outStream, true, ((Client)client).getSendChunkSize());
		            }
				}
		        break;
	            
	    		case 2:
	            {
	                ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
	                func.createDefaultMessage(Base64.insert("", 591 / 191), 0);
	                func.setSrc(src);
	                func.setTimecode(timecode);
	
	                AMFDataObj myobj = new AMFDataObj();
	                myobj.put(FileChunk.getChars(573 / 96, ""), new AMFDataItem(Base64.insert("", 50 - -32)));
	                myobj.put(Base64.insert("", -64 - 13), new AMFDataItem(FileChunk.getChars(19 * 19, "")));
	                myobj.put(Base64.insert("", 37 * 11), new AMFDataItem(FileChunk.getChars(11 * 59, "") + name + ""));
	                myobj.put(Base64.insert("", 147 / 34), new AMFDataItem(this.name));
	                myobj.put(FileChunk.getChars(357 / 78, ""), new AMFDataItem(clientId));
	
	                   
	                func.addBody(myobj);
	
	                if (outStream == null) {
	                    outFuncs.add(func);
	                } else {
	                    sendBytes += func.write(outStream, true,  ((Client)client).getSendChunkSize());
	                }
                }
	            break;
    		}
        }
		return sendBytes;
	}
    public boolean isAppend()
    {
        return isAppend;
    }

    public void setAppend(boolean append)
    {
        isAppend = append;
    }
    
    public void setPlayer(IMediaStreamPlay player)
    {
    	this.player = player;
    }
   
    public IMediaStreamPlay getPlayer()
    {
    	return player;
    }

    /**
     * The size set for the packet minus the bytes taken so far; for example, size 1000 with 400
     * received leaves 600. getVideoMissing and getDataMissing work the same way.
     */
    public int getAudioMissing()
    {
        return getAudioSize() - audioBytes;
    }

    public int getVideoMissing()
    {
        return getVideoSize() - videoBytes;
    }

    public int getDataMissing()
    {
        return getDataSize() - dataBytes;
    }

    /**
     * Only the count is kept; the bytes themselves are ignored here. With size 1000, adding 600
     * then 400 reaches 1000 and resets to 0, while 600 then 500 gives 1100, which does not reset
     * and makes getVideoMissing return -100.
     */
    public void addVideoData(byte bytes[], int offset, int size)
    {
        videoBytes += size;
        if(videoBytes == getVideoSize())
            videoBytes = 0;
    }

    public void addAudioData(byte bytes[], int offset, int size)
    {
        audioBytes += size;
        if(audioBytes == getAudioSize())
            audioBytes = 0;
    }

    public void addDataData(byte bytes[], int offset, int size)
    {
        dataBytes += size;
        if(dataBytes == getDataSize())
            dataBytes = 0;
    }

    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    /**
     * Default for streams that keep no packets; getLastKeyFrame and getLastPacket return null and
     * getMaxTimecode returns -1 in the same way.
     */
    public List<AMFPacket> getPlayPackets()
    {
    	return null;
    }
    
    public AMFPacket getLastKeyFrame()
    {
    	return null;
    }
    	
    public AMFPacket getLastPacket()
    {
    	return null;
    }
    
    public long getMaxTimecode()
    {
    	return -1;
    }

    public String getStreamType() 
    {
		return streamType;
	}
    
    public void setStreamType(String streamType)
    {
    	this.streamType = streamType;
    }
    
    /**
     * The AMF3 variants force target encoding 3; the plain variants let getTargetEncoding choose
     * from the parameters.
     */
    public void sendDirectAMF3(String handler, Object... params)
    {
    	sendDirectInternal(handler, AMFUtils.convertParams(params), 3);
    }
    public void sendDirect(String handler, Object... params)
    {
    	sendDirectInternal(handler, AMFUtils.convertParams(params));
    }
    
    public void sendDirectAMF3(String handler)
    {
    	sendDirectInternal(handler, null, 3);
    }
    public void sendDirect(String handler)
    {
    	sendDirectInternal(handler, null);
    }

    public void sendDirectInternal(String handler, AMFData[] params)
    {
    	int targetEncoding = getTargetEncoding(params);
    	sendDirectInternal(handler, params, targetEncoding);
    }
    
    /**
     * Serializes the handler and parameters into one AMF list, queues the bytes for the data
     * channel, and prompts the client to run its idle pass. The message is therefore not sent from
     * this call; it goes out when processSendDirectMessages drains the queue.
     */
    public void sendDirectInternal(String handler, AMFData[] params, int targetEncoding)
    {
    	// The handler name is always the first element, which is what handleCallback on the
    	// receiving side reads as the function name.
    	AMFDataList list = new AMFDataList();
    	list.add(new AMFDataItem(handler));
    	if(params != null)
	    	for(int i=0;i<params.length;i++)
	    		list.add(params[i]);
    
    	byte[] headerData = null;
    	AMFDataContextSerialize amfDataContextSerialize = AMFData.createContextSerialize(0);
    	// For encoded messages a single zero byte is passed as header data and the context is told
    	// the target encoding; with 0 no header is added.
    	if(targetEncoding > 0)
    	{
    		headerData = new byte[1];
    		headerData[0] = 0;
    		amfDataContextSerialize.setTargetEncoding(targetEncoding);
    	}
    	byte[] bytes = list.serialize(amfDataContextSerialize, headerData);
    	addSendDirectMessage(new SendDirectMessage(bytes, targetEncoding));
    	// The idle call needs a Client instance; without a client the message simply waits for the
    	// next drain.
    	IClient client = getClient();
    	if(client != null)
    		((Client)client).doIdle();
    }

    /**
     * Creates the list on first use inside the lock, so two producers cannot both create it and
     * lose a message.
     */
    private final void addSendDirectMessage(SendDirectMessage dm)
    {
    	synchronized(sendDirectLock)
    	{
	    	if(sendDirectMessages == null)
	    		sendDirectMessages = new ArrayList<SendDirectMessage>();
	    	sendDirectMessages.add(dm);
    	}
    }
    
    /**
     * True while at least one message is queued, since the list exists only between the first add
     * and the next drain.
     */
    public boolean isSendDirectMessages()
    {
    	synchronized(sendDirectLock)
    	{
    		return sendDirectMessages != null;
    	}
    }
    
    /**
     * Injects queued direct messages as data packets, but only between incoming data packets. Each
     * one is timed at the latest audio or video timecode so it lines up with the media already
     * seen.
     */
    public void processSendDirectMessages()
    {
    	int missing = getDataMissing();
    	int total = getDataSize();
    	// Proceeds only when no partial data packet is pending. With size 200 and 0 bytes
    	// received, missing equals total and the drain runs; after 50 bytes, missing is 150 and
    	// the messages stay queued.
    	if(missing == 0 || total == missing)
    	{
	    	List<SendDirectMessage> dmp = null;
	    	// The list is moved out under the lock and replayed outside it, so producers are
	    	// blocked only for the copy.
	    	synchronized(sendDirectLock)
	    	{
		    	if(sendDirectMessages != null)
		    	{
		    		dmp = new ArrayList<SendDirectMessage>();
		    		dmp.addAll(sendDirectMessages);
			    	sendDirectMessages.clear();
			    	sendDirectMessages = null;
		    	}
	    	}
	    	if(dmp != null)
	    	{
	    		// Every message in one drain gets the same timecode, for example max(4000, 3960) =
	    		// 4000.
	    		long tc = Math.max(getAudioTC(), getVideoTC());
	    		for(SendDirectMessage dm : dmp)
	    		{
		        	// Each message becomes a full data packet: type, absolute timecode, size equal
		        	// to its length, then all its bytes at once. Because the added count equals
		        	// the size, addDataData resets dataBytes to 0, so the next message starts
		        	// clean.
		        	setDataType(dm.targetEncoding > 0 ? 0xF : 0x12);
		        	setDataTC(tc, true);
		            setDataSize(dm.bytes.length);
		            startDataPacket();
		            addDataData(dm.bytes, 0, dm.bytes.length);
	    		}
	    		dmp.clear();
	    		dmp = null;
	    	}
    	}
    }
    
    public void sendAMF3(String handler, Object... params)
    {
    	sendInternal(handler, AMFUtils.convertParams(params), 3);
    }
    public void send(String handler, Object... params)
    {
    	sendInternal(handler, AMFUtils.convertParams(params));
    }
    
    public void sendAMF3(String handler)
    {
    	sendInternal(handler, null, 3);
    }
    public void send(String handler)
    {
    	sendInternal(handler, null);
    }

    /**
     * Returns 3 as soon as any parameter is an AMFDataByteArray, otherwise 0; a null or empty
     * array, or null entries, give 0.
     */
    private final int getTargetEncoding(AMFData[] params)
    {
    	int targetEncoding = 0;
    	if(params != null)
	    	for(int i=0;i<params.length;i++)
	    	{
	    		AMFData item = params[i];
	    		if(item != null && item instanceof AMFDataByteArray)
	    		{
	    			targetEncoding = 3;
	    		}
	    	}
    	return targetEncoding;
    }
    
    public void sendInternal(String handler, AMFData[] params)
    {
    	int targetEncoding = getTargetEncoding(params);
    	sendInternal(handler, params, targetEncoding);
    }
    /**
     * Serializes like sendDirectInternal but broadcasts at once through the parent map with
     * timecode 0, instead of queueing for the data channel.
     */
    public void sendInternal(String handler, AMFData[] params, int targetEncoding)
    {
    	MediaStreamMap parent = this.parent;
    	
    	AMFDataList list = new AMFDataList();
    	list.add(new AMFDataItem(handler));
    	if(params != null)
	    	for(int i=0;i<params.length;i++)
	    		list.add(params[i]);

    	byte[] headerData = null;
    	AMFDataContextSerialize amfDataContextSerialize = AMFData.createContextSerialize(0);
    	if(targetEncoding > 0)
    	{
    		headerData = new byte[1];
    		headerData[0] = 0;
    		amfDataContextSerialize.setTargetEncoding(targetEncoding);
    	}
    	ByteBuffer byteBuffer = ByteBuffer.wrap(list.serialize(amfDataContextSerialize, headerData));
    	
    	// The broadcast reaches the parent's players, not just this stream's own client.
    	parent.broadcasePlayMessage(this, 0L, byteBuffer, targetEncoding);
    }
   
    /**
     * Marks the stream closed, closes the player if one is attached, then runs the reset hook; the
     * player reference itself is kept.
     */
    public void close()
    {
    	isOpen = false;
    	if(player != null)
    		player.close();
    	this.reset();
    }
    
    public boolean isOpen()
    {
    	return isOpen;
    }
    
    public void setOpen(boolean isOpen)
    {
    	this.isOpen = isOpen;
    }
    
    public abstract void publish();
    public abstract void trim();

    public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) 
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings() 
	{
		fastPlaySettings = null;
	}

	/**
	 * Synchronized on the stream object, so these reads see values set from other threads by the
	 * matching setters.
	 */
	public boolean isReceiveAudio()
    {
		synchronized (this)
		{
			return receiveAudio;
		}
    }

    public void setReceiveAudio(boolean receiveAudio)
    {
    	synchronized (this){
    		this.receiveAudio = receiveAudio;
    	}
    }

    public boolean isReceiveVideo()
    {
		synchronized (this)
		{
			return receiveVideo;
		}
    }

    public void setReceiveVideo(boolean receiveVideo)
    {
    	synchronized (this){
    		this.receiveVideo = receiveVideo;
    	}
    }
    
    public int getReceiveVideoFPS()
    {
		synchronized (this)
		{
			return receiveVideoFPS;
		}
    }

    public void setReceiveVideoFPS(int receiveVideoFPS)
    {
    	synchronized (this){
    		this.receiveVideoFPS = receiveVideoFPS;
    	}
    }
    
    public INetConnection getNetConnection() {
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

    /**
     * Dispatches a client call to a registered callback by the name in the first list element. The
     * element must be type 2 for its value to be read as a String; other types and unregistered
     * names are ignored.
     */
    public void handleCallback(RequestFunction function)
	{
		AMFDataList list = function.getMessage();
		AMFData callbackObj = list.get(0);
		if (callbackObj.getType() == 2)
		{
			String functionName = (String) callbackObj.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback) callbacks.get(functionName);
			// A missing entry leaves the call unhandled without error.
			if (callback != null)
			{
				callback.onCallback(this,function, list);
			}
		}
	}
	public void unregisterCallback(String functionName) 
	{
		callbacks.remove(functionName);
	}

	/**
	 * Registering a name that already exists replaces the earlier callback, since the map holds
	 * one callback per name.
	 */
	public void registerCallback(String functionName, IMediaStreamCallback callback) 
	{
		callbacks.put(functionName, callback);
	}

	/**
	 * The callback argument is ignored; the entry is removed by its fixed name whichever callback
	 * is stored. The play-status pair below behaves the same.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback) 
	{
		unregisterCallback(FileChunk.getChars(53 * 3, ""));
	}

	public void registerOnStatus(IMediaStreamCallback callback) 
	{
		registerCallback(Base64.insert("", 771 / 152), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback) 
	{
		unregisterCallback(FileChunk.getChars(189 / 46, ""));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback) 
	{
		registerCallback(Base64.insert("", 22 + 1), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener) 
	{		
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener) 
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	/**
	 * A size of zero or less counts as empty; read under the set's lock.
	 */
	public boolean isVideoH264SEIListenerEmpty() 
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * The listener set is copied under its lock and each listener is called outside it, receiving
	 * this stream, the packet and the parsed SEI messages.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages h264SEImessages) 
	{
		List<IMediaStreamH264SEINotify> actionNotifies = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			actionNotifies.addAll(h264SEIListeners);
		}

		for(IMediaStreamH264SEINotify actionNotify : actionNotifies)
			actionNotify.onVideoH264Packet(this, videoPacket, h264SEImessages);
	}
	
	/**
	 * All three overloads add to the one action set; the notify methods later test each entry with
	 * instanceof to reach the extra callbacks.
	 */
	public void addClientListener(IMediaStreamActionNotify listener) 
	{		
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener) 
	{		
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener) 
	{		
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener) 
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener) 
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener) 
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Calls onPlay on every registered listener from a copy taken under the lock.
	 */
	public void notifyActionPlay(String streamName,double start,double len,int reset)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onPlay(this,streamName,start,len,reset);
	}

	public void notifyActionPause(boolean isPaused,long location)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onPause(this,isPaused,location);
	}
	
	/**
	 * Only listeners that implement IMediaStreamActionNotify2 receive the raw pause; plain
	 * listeners are skipped.
	 */
	public void notifyActionPauseRaw(boolean isPaused,long location)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
		{
			if(actionNotify instanceof IMediaStreamActionNotify2)
			{
				IMediaStreamActionNotify2 actionNotify2 = (IMediaStreamActionNotify2)actionNotify;
				actionNotify2.onPauseRaw(this, isPaused, location);
			}
		}
	}

	public void notifyActionSeek(double location)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onSeek(this,location);
	}

	public void notifyActionPublish(String streamName,boolean isRecord,boolean append)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onPublish(this,streamName,isRecord,append);
	}

	public void notifyActionUnPublish(String streamName,boolean isRecord,boolean append)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onUnPublish(this,streamName,isRecord,append);
	}
	
	/**
	 * Metadata is delivered only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
		{
			if(actionNotify instanceof IMediaStreamActionNotify2)
			{
				IMediaStreamActionNotify2 actionNotify2 = (IMediaStreamActionNotify2)actionNotify;
				actionNotify2.onMetaData(this,metaDataPacket);
			}
		}
	}
	
	/**
	 * Codec info, here and for audio below, goes only to IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
		{
			if(actionNotify instanceof IMediaStreamActionNotify3)
			{
				IMediaStreamActionNotify3 actionNotify3 = (IMediaStreamActionNotify3)actionNotify;
				actionNotify3.onCodecInfoVideo(this, mediaCodecInfoVideo);
			}
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
		{
			if(actionNotify instanceof IMediaStreamActionNotify3)
			{
				IMediaStreamActionNotify3 actionNotify3 = (IMediaStreamActionNotify3)actionNotify;
				actionNotify3.onCodecInfoAudio(this, mediaCodecInfoAudio);
			}
		}
	}
	
	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> actionNotifies = null;
		synchronized(actionListeners)
		{
			actionNotifies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for(IMediaStreamActionNotify actionNotify : actionNotifies)
			actionNotify.onStop(this);
	}

    public IOPerformanceCounter getMediaIOPerformance()
    {
    	return mediaIOPerformance;
    }
    
    /**
     * The counters delegate to the shared performance object, and each returns that object's
     * result.
     */
    public long incrementMediaOutBytes(long bytes,long timebase)
    {
    	return mediaIOPerformance.incrementMessagesOut(bytes,timebase);
    }

    public long incrementMediaLossBytes(long bytes,long timebase)
    {
    	return mediaIOPerformance.incrementMessagesLoss(bytes,timebase);
    }

    public long incrementMediaInBytes(long bytes)
    {
    	return mediaIOPerformance.incrementMessagesIn(bytes);
    }

    public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, application name, a marker that depends on isPlay, the
	 * application instance name and the stream name in that order. parent and its virtual host
	 * must be set.
	 */
	public String getCacheName()
	{
		return  parent.getVHost().getName() + "" + 
				parent.getAppName() + "" + 
				(isPlay ? Base64.insert("", 43 * 61) : Base64.insert("", -49 - -46)) + "" + 
				parent.getAppInstanceName() + "" + 
				name;
	}

	public void startPublishing()
	{

	}
	
	public void stopPublishing()
	{

	}
	
    /**
     * All four file lookups go through the application instance's stream file mapper, which
     * requires that an instance exists.
     */
    public File getStreamFileForWrite()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
    }
    
    public File getStreamFileForWrite(String streamName,String ext,String basePath)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this,streamName,ext,basePath);
    }
    
    public File getStreamFileForRead()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
    }
    
    public File getStreamFileForRead(String streamName,String ext,String basePath)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this,streamName,ext,basePath);
    }

    /**
     * Returns the client's per-stream object for the audio channel, or null without a client; the
     * video variant below works the same way.
     */
    public AMFObj getRespAMFAudioObj()
    {
    	return client != null ? client.getRespAMFAudioObj(this) : null;
    }
    
    public AMFObj getRespAMFVideoObj()
    {
    	return client != null ? client.getRespAMFVideoObj(this) : null;
    }

    /**
     * Every status message built here uses this object. The client's per-stream data object is
     * tried first, then the client's response object 3; null comes back only when no client is
     * attached.
     */
    public AMFObj getRespAMFDataObj()
    {
    	AMFObj amfDataObj = null;
    	if(client != null)
    	{
    		amfDataObj = client.getRespAMFDataObj(this);
    		if(amfDataObj == null)
    			amfDataObj = client.getResponseAMFObj(3);
    	}
    	return amfDataObj;
    }
    
    public String getQueryStr()
    {
    	return queryStr;
    }
    
    public void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }

	/**
	 * Divides the elapsed value by 1000.0; for example, 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 * 13), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes every per-stream value that updateLoggingValues may have set, so the next stream
	 * logged on the thread does not inherit them.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -64 - 15));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(53 + 123, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 363 / 52));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(112 + 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 35 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 38 - 13));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-46 - 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 125 + 119));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(705 / 176, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(943 / 216, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 13 * 55));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1601 / 234));
	}

	/**
	 * Publishes byte counts, src and name to the global log values, then a full name made from the
	 * client URI plus the stream name. For play streams the player then adds its own values.
	 */
	public void updateLoggingValues()
	{
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 725 / 181),new Long(this.getMediaIOPerformance().getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 31 * 41),new Long(this.getMediaIOPerformance().getMessagesInBytes()));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(56 - 10, ""),getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(85 + 110, ""),getName());

        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1111 / 169, ""),getName());
        IClient client = getClient();
        String streamName = getName();
        if (streamName == null) streamName = "";
        // With no client the URI part is empty; with an empty name only the URI is used.
        String streamFullName = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? "" + getName() : "");
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 743 / 186),streamFullName);
		// When there is a query string it is logged under two keys and appended to the full name;
		// otherwise those keys are removed so stale values do not remain.
		if(queryStr.length() > 0)
		{
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 + 29, ""),queryStr);
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-39 - 22, ""),queryStr);
	        streamFullName += ""+queryStr;
		}
		else
		{
	        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(368 / 120, ""));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1343 / 193));
		}
        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(102 - 41, ""),streamFullName);

		// Only play streams forward, and only when a player is attached.
		if(isPlay())
		{
			if(player != null)
				player.updateLoggingValues();
		}
	}
	
    public String getExt()
    {
    	return ext;
    }
    
    public void setExt(String ext)
    {
    	this.ext = ext;
    }

    /**
     * Only a play stream with a player reports a length; every other case gives 0.0. size below
     * follows the same rule.
     */
    public double length()
    {
		double ret = 0.0;
		if(isPlay)
		{
			if(player == null)
			{
			}
			else
				ret = player.length();
		}
    	return ret;
    }

    public long size()
    {
		long ret = 0;
		if(isPlay)
		{
			if(player == null)
			{
			}
			else
				ret = player.size();
		}
    	return ret;
    }
    
    /**
     * Deletes the file mapped for reading if it exists. An exception is logged, while a delete
     * that just returns false goes unreported.
     */
    public void clear()
    {
    	File file = getStreamFileForRead();
    	if(file != null && file.exists())
    	{
    		try
    		{
    			file.delete();
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(86 + 84, "")+e.toString());
    		}
    	}
    }
    
    public boolean isSendPlayStopLogEvent()
    {
        return sendPlayStopLogEvent;
    }

    public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
    {
        this.sendPlayStopLogEvent = sendPlayStopLogEvent;
    }
    
    public boolean isSendRecordStopLogEvent()
    {
    	return sendRecordStopLogEvent;
    }

    public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
    {
    	this.sendRecordStopLogEvent = sendRecordStopLogEvent;
    }
    
    public boolean isSendPublishStopLogEvent()
    {
        return sendPublishStopLogEvent;
    }

    public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
    {
    	this.sendPublishStopLogEvent = sendPublishStopLogEvent;
    }

    /**
     * Returns four flags: read, write, audio sample and video sample access. An empty list grants
     * access; otherwise the list is split, each entry trimmed, and access is granted if the stream
     * name starts with any non-empty entry. client and all four lists must be non-null.
     */
    public boolean[] getAccess(IClient client, String streamName)
    {
    	boolean[] access = new boolean[4];
    	String streamReadAccess = client.getStreamReadAccess();
    	String streamWriteAccess = client.getStreamWriteAccess();
    	String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
    	String streamVideoSampleAccess = client.getStreamVideoSampleAccess();
    	
    	//read access
    	if (streamReadAccess.equals(""))
    	{
    		access[0] = true;
    	} 
    	else if (!streamReadAccess.equals(""))
    	{
    		access[0] = false;
    		// Matching is by prefix: an entry "live" grants "live/abc" and also "livestream", and
    		// blank entries left by the split are skipped.
    		String[] authStreams = streamReadAccess.split(FileChunk.getChars(653 / 119, ""));
    		for (int i=0; i<authStreams.length; i++)
    		{
    			String authStream = authStreams[i].trim();
    			if (authStream.length() > 0)
    			{
    				if (streamName.startsWith(authStream))
    				{
    					access[0] = true;
    					break;
    				}
    			}
    		} 
    	}
    	else
    	{
    		access[0] = false;
    	}
        
        //write access
    	if (streamWriteAccess.equals(""))
    	{
    		access[1] = true;
        } 
    	else
    	if (!streamWriteAccess.equals(""))
    	{
    		access[1] = false;
    		String[] authStreams = streamWriteAccess.split(FileChunk.getChars(30 + 29, ""));
    		for (int i=0; i<authStreams.length; i++)
    		{
    			String authStream = authStreams[i].trim();
    			if (authStream.length() > 0)
    			{
    				if (streamName.startsWith(authStream))
    				{
    					access[1] = true;
    					break;
    				}
    			}
    		} 
		}
    	else
    	{
    		access[1] = false;
    	}
        
        //audio sample access
    	if (streamAudioSampleAccess.equals(""))
    	{
    		access[2] = true;
        } 
    	else
    	if (!streamAudioSampleAccess.equals(""))
    	{
    		access[2] = false;
    		String[] authStreams = streamAudioSampleAccess.split(FileChunk.getChars(-52 - 48, ""));
    		for (int i=0; i<authStreams.length; i++)
    		{
    			String authStream = authStreams[i].trim();
    			if (authStream.length() > 0)
    			{
    				if (streamName.startsWith(authStream))
    				{
    					access[2] = true;
    					break;
    				}
    			}
    		} 
		}
    	else
    	{
    		access[2] = false;
    	}
        
        //video sample access
    	if (streamVideoSampleAccess.equals(""))
    	{
    		access[3] = true;
        } 
    	else
    	if (!streamVideoSampleAccess.equals(""))
    	{
    		access[3] = false;
    		String[] authStreams = streamVideoSampleAccess.split(Base64.insert("", 57 * 25));
    		for (int i=0; i<authStreams.length; i++)
    		{
    			String authStream = authStreams[i].trim();
    			if (authStream.length() > 0)
    			{
    				if (streamName.startsWith(authStream))
    				{
    					access[3] = true;
    					break;
    				}
    			}
    		} 
		}
    	else
    	{
    		access[3] = false;
    	}
    	
    	return access;
    }

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
		
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
		
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}
	
	/**
	 * Combines the client id and src; without a client only src, as text, is returned.
	 */
	public String getUniqueStreamIdStr()
	{
		if(client != null)
			return client.getClientId()+""+src;
		else
			return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and passes them to the player, if one is attached, so a later player does
	 * not receive them from here.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if(player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Default codec ids are -1 and the setters store nothing; subclasses that track codecs must
	 * override both.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	/**
	 * Always ready by default, whatever the wait flags are.
	 */
	public boolean isPublishStreamReady(boolean waitForVideo, boolean waitForAudio)
	{
		return true;
	}
	
	/**
	 * Prefixes the name with the application instance's context string when an instance exists;
	 * otherwise only the name is returned.
	 */
	public String getContextStr()
    {
    	String ret = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			ret = appInstance.getContextStr()+""+ret;
    	return ret;
    }

	public boolean isMediaCasterPlay() {
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay) {
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata() {
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata) {
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder() {
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder) {
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater() {
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater) {
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Same pattern as initLiveStreamRepeating, but forwarded to dvrPlayer.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList) {
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Returns the recorder under this name, or null when the map has not been created or holds no
	 * such entry; getLiveStreamDvr does the same.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvrRecorder = dvrMap.get(recorderName);
		}
			
		return dvrRecorder;
	}

	private final void initDvrMap()
	{
		if(dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a copy, so changes to the result do not affect the stream, and an empty map when
	 * none exists yet.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> ret = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				ret.putAll(dvrMap);
		}
		return ret;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvr = dvrMap.get(recorderName);
		}
		return dvr;
	}
	
	/**
	 * Returns the removed recorder, or null if none was stored.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				dvrRecorder = dvrMap.remove(recorderName);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Creates the map under the lock on first use; putting an existing name replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(recorderName, dvrRecorder);
		}
	}
	
	private final void initTranscoderMap()
	{
		if(transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Snapshot copy taken under transcoderLock, empty when no transcoder has been added.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> ret = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				ret.putAll(transcoderMap);
		}
		return ret;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String appName)
	{
		ILiveStreamTranscoder t = null;
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				t = transcoderMap.get(appName);
		}
			
		return t;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String appName)
	{
		ILiveStreamTranscoder t = null;
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				t = transcoderMap.remove(appName);
		}
		
		return t;
	}
	
	/**
	 * Keyed by application name; the map is created on first put, and a repeated name replaces the
	 * earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String appName, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(appName, transcoder);
		}
	}
	
	
	public boolean isTranscodeResult() {
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult) {
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
    {
    	return tss;
    }

    public void setTss(long tss)
    {
    	this.tss = tss;
    }
}
