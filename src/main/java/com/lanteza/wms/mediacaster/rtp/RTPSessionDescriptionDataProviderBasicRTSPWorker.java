/*
 * Drives an RTSP client session for a media caster. It connects to a URL, sends an opening
 * request, answers authentication challenges, parses the returned session description into tracks,
 * asks for a transport for each track in turn, and finally publishes a rewritten description
 * through getSDPData. Incoming bytes enter through onMessage, which lets one thread decode at a
 * time and splits them into RTSP responses or, in interleaved mode, into channel frames routed to
 * per-track handlers. Each request the worker starts takes the next cSeq and is kept in requests,
 * so its answer can be matched back by CSeq; this is how the multi-step setup advances. Most state
 * is guarded by the instance monitor, while bufferLock guards only the incoming-buffer queue. Once
 * the description is stored, doIdle sends keep-alive requests, and close releases UDP ports and
 * ends the server session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
    /**
     * Initial capacity of pendingBytes in decodeMessage; an incoming buffer larger than this sizes
     * the first array to its own length instead.
     */
    public static final int MSGBUFFER_SIZE = 2048;
    
    /**
     * The constructor lowercases every entry into rtspCommandNames.
     */
    public static final String RTSP_COMMANDS[] =
    {
        FileChunk.getChars(35 * 41, ""), FileChunk.getChars(39 - 53, ""), FileChunk.getChars(27 * 47, ""),
        FileChunk.getChars(54 + 12, ""), Base64.insert("", 57 * 45), Base64.insert("", 23 * 3),
        Base64.insert("", 11 * 31), Base64.insert("", 49 * 45), FileChunk.getChars(7 * 39, ""),
        Base64.insert("", 1203 / 186), FileChunk.getChars(18 + 100, "")
    };
    private IApplicationInstance appInstance = null;
    private String sdpData = null;
    private String body = null;
    /**
     * originalUri holds the URL exactly as passed to doConnect, while targetUrl may have its
     * credentials removed and serves as the default request target.
     */
    private String originalUri = null;
    private String targetUrl = null;
    private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
    
    /**
     * Connection returned by doConnect; onClose sets it to null, and doIdle, close and
     * sessionStart check it before writing.
     */
    private IoSession session = null;
    private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
    
	/**
	 * Next CSeq to assign; each request this worker starts takes the current value and then
	 * increments it, so values only grow within one worker.
	 */
	private int cSeq = 1;
	/**
	 * Accumulates non-interleaved input across onMessage calls until whole responses are present;
	 * pendingOffset marks how far parsing has got and pendingLength how much of the array is
	 * filled.
	 */
	private byte[] pendingBytes = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Outgoing requests keyed by CSeq; handleResponse looks up the request an answer belongs to
	 * here and then prunes entries with lower CSeqs.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> requests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	
	/**
	 * Track ids in description order; nextTrackIndex points at the next one that still needs its
	 * per-track request.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Tracks by id, including the session-level entry under its fixed key that
	 * storeSessionDescription reads back.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	
	/**
	 * Taken from the first response that carries one and then sent on later requests;
	 * sessionTimeout comes from the same response.
	 */
	private String sessionId = null;
    private int sessionTimeout = 0;
	/**
	 * Fallback ping interval used by storeSessionDescription when the server gave no session
	 * timeout; can be overridden by a property.
	 */
	private int timeoutMs = 15000;
    
    /**
     * Decides whether tracks whose media type matches neither media check in handleRequestResponse
     * are skipped.
     */
    private boolean skipUnknownTracks = false;
    /**
     * When true, doConnect cuts the credential part out of targetUrl, while userInfo still keeps
     * it.
     */
    private boolean stripCredentials = true;
    
    private String streamName = null;
    private int bandwidth = 0;
    
    /**
     * Base ports acquired from the RTPContext for UDP setup; close releases each one and empties
     * the list.
     */
    private List<Integer> udpPortPairs = new ArrayList<Integer>();
    
    private Set<String> rtspCommandNames = new HashSet<String>();
    
    private RTPSessionDescriptionDataProviderBasic dataProvider = null;
    
    /**
     * A value of -1 keeps doIdle from pinging; storeSessionDescription sets it to the current time
     * once setup is complete.
     */
    private long lastActivityTime = -1;
    private int pingIntervalMs = 30000;
    
    /**
     * Credentials section of the connect URL, kept even when stripCredentials removes it from
     * targetUrl, and used to answer 401 responses.
     */
    private String userInfo = null;
    
    /**
     * When false, per-track and play targets are built from targetUrl even if the server sent a
     * content base.
     */
    private boolean useContentBase = true;
    
    private boolean decodeCredentials = true;
    /**
     * Selects whether digest authorization covers the whole target URI, without user info, or only
     * its path.
     */
    private boolean digestFullUri = false;
    
    /**
     * Tail of an interleaved buffer that did not hold a whole frame or response; it is prepended
     * to the next buffer.
     */
    private RtmpLeftover leftover = null;
    
    /**
     * Counts the interleaved channel pairs handed out; pair n uses channels 2n and 2n+1.
     */
    private int channelCounter = 0;
    private RTPSession rtpSession = null;
    /**
     * Maps an interleaved channel id to the handler for that channel; sessionStart fills it and
     * close clears it.
     */
    private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
    /**
     * Frames and sender reports queued while the instance lock is held, then delivered by
     * onMessage after the lock is released.
     */
    private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
    private String contentBase = null;
    
    private boolean debugLogging = false;
    /**
     * Shared by the digest setup in handleRequestResponse and by AuthInfo.getResponse, so every
     * digest computed with qop advances it.
     */
    private int nonceCounter = 1;
    private boolean storeAuthInfo = true;
    /**
     * When set, its getResponse output is attached to later requests; onOpen clears it.
     */
    private AuthInfo authInfo = null;
    private String videoErrorText = null;
    private String audioErrorText = null;
    /**
     * Selects UDP setup or interleaved framing, both for outgoing per-track requests and for how
     * onMessage decodes input.
     */
    private int transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
    private MediaCaster mediaCaster = null;
    
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    
    /**
     * processingMessages is true while one thread drains queuedBuffers; both are touched only
     * under bufferLock.
     */
    private boolean processingMessages = false;
    private Object bufferLock = new Object();
    private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
    
    /**
     * Pairs a channel handler with a flag, so the first frame on each channel is logged once.
     */
    class TrackHolder
    {
    	boolean firstPacket = true;
    	IRTPMessageHandler handler = null;
    	
    	public TrackHolder(IRTPMessageHandler handler)
    	{
    		this.handler = handler;
    	}
    }
    
    /**
     * A frame slice waiting to be handed to its handler; data may point into the decode buffer
     * rather than to a copy.
     */
    class PenndingInterleaveMessage
    {
    	byte[] data = null;
    	int offset = 0;
    	int length = 0;
    	IRTPMessageHandler handler = null;
    }
    
    /**
     * Credentials and challenge values from the last 401 that was answered, reused to authorize
     * later requests when storeAuthInfo is on.
     */
    class AuthInfo 
    {
    	String command = null;
    	String uri = null;
    	String username = null;
    	String password = null;
    	String realm = null;
    	String nonce = null;
    	String qop = null;
    	String nonceCount = null;
    	String clientNonce = null;
    	String basicResponse = null;
    	
       	/**
       	 * Returns the stored basic header value when one was saved. Otherwise it recomputes a
       	 * digest for the given command and target and builds the header value from the stored
       	 * realm, nonce and qop fields, so each later request gets a digest that matches its own
       	 * method and URI.
       	 */
       	public String getResponse(String command, String targetUrl)
    	{
    		String authResponse = "";
    		if (basicResponse != null)
    		{
    			authResponse = basicResponse;
    		}
    		else
    		{
    			try 
	    		{
	    			// Rebuilding the URI with a null user-info part drops any credentials;
	    			// digestFullUri selects that whole URI, otherwise only the path is digested. A
	    			// parse failure leaves uri at its earlier value.
	    			URI fullTargetURI = new URI(targetUrl);
		    		URI targetURI = new URI(fullTargetURI.getScheme(), null, fullTargetURI.getHost(), fullTargetURI.getPort(), fullTargetURI.getPath(), fullTargetURI.getQuery(),fullTargetURI.getFragment());
		    		if (digestFullUri)
		    			uri = targetURI.toString();
		    		else
		    			uri = fullTargetURI.getPath();
				} 
	    		catch (Exception e) 
				{}
	    		
				// Advances the shared nonce counter, so requests reusing the same nonce carry
				// increasing counts.
				nonceCount = nonceCounter + "";
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
				nonceCounter++;
	    		
	    		// Records the command this header was last computed for.
	    		this.command = command;
	    		String digest = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
		
				String authString = authResponse;
				authString += FileChunk.getChars(23 - 10, "") + username + "";
				authString += Base64.insert("", 27 * 31) + realm + "";
				authString += FileChunk.getChars(43 - 2, "") + nonce + "";
				authString += FileChunk.getChars(12 - -25, "") + uri + "";
				// The qop, count and client-nonce parts are added only when the server's challenge
				// included a qop value.
				if (qop != null)
				{
					authString += Base64.insert("", -12 - -7) + qop + "";
					authString += FileChunk.getChars(71 + 51, "") + nonceCount;
					authString += Base64.insert("", 45 - -43) + clientNonce + "";
				}
				authString += Base64.insert("", 37 + 6) + digest + "";
				authResponse = Base64.insert("", 638 / 107) + authString;
    		}
			return authResponse;
    	}
    }

    /**
     * One media section of the session description plus the transport the server returned for it;
     * the fields derived from transport are parsed lazily on first access.
     */
    class RTSPTrack
    {
        public String trackId = null;
        public List<String> lines = new ArrayList<String>();
        public String transport = null;

        private boolean parsed = false;
        private int clientPort = 0;
        private int clientCPort = 0;
        private long ssrc = 0;
        private String ssrcStr = null;
        private String destination = null;
        private String mode = null;
        private boolean multicast = false;
        private int ttl = -1;
        
        private int transportType = 0;

        /**
         * Splits transport into parameters and fills the transport fields. Any exception is logged
         * and parsed still becomes true, so a bad header is parsed only once and the fields keep
         * whatever was set before the failure.
         */
        private final void parseTransport() 
        {
            try 
            {
                if (transport != null) 
                {
                    String transportParts[] = transport.split(Base64.insert("", 9 * 19));
                    if (transportParts.length > 0)
                    {
                        // Only the first parameter sets transportType; when both substrings match,
                        // the second check wins and gives 1.
                        String transportType0 = transportParts[0].trim();
                        if (transportType0.indexOf(Base64.insert("", 39 - -63)) >= 0)
                            transportType = 2;
                        if (transportType0.indexOf(Base64.insert("", 20 - -30)) >= 0)
                            transportType = 1;
                    }
                    for (int i = 0; i < transportParts.length; i++) 
                    {
                        String transportPart = transportParts[i].trim();
                        if (transportPart.equalsIgnoreCase(FileChunk.getChars(31 * 11, "")))
                        {
                            multicast = true;
                        }
                        else if (transportPart.startsWith(Base64.insert("", 873 / 251)))
                        {
                            int eqpos = transportPart.indexOf("");
                            if (eqpos < 0)
                                eqpos = transportPart.indexOf("");
                            if (eqpos >= 0)
                            {
                                ssrcStr = transportPart.substring(eqpos+1);
                                // The value is hex-decoded and its bytes folded into ssrc; if
                                // decoding returns null, ssrc stays 0 and only ssrcStr is set.
                                byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
                                if (ssrcBytes != null)
                                {
                                    ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
                                }
                            }
                        }
                        else if (transportPart.startsWith(FileChunk.getChars(24 + 93, "")))
                        {
                            int eqpos = transportPart.indexOf("");
                            if (eqpos < 0)
                                eqpos = transportPart.indexOf("");
                            if (eqpos >= 0)
                            {
                                destination = transportPart.substring(eqpos+1);
                            }
                        }
                        else if (transportPart.startsWith(Base64.insert("", 27 - -55)))
                        {
                            int eqpos = transportPart.indexOf("");
                            if (eqpos < 0)
                                eqpos = transportPart.indexOf("");
                            if (eqpos >= 0)
                            {
                                mode = transportPart.substring(eqpos+1);
                            }
                        }
                        else if (transportPart.startsWith(FileChunk.getChars(-19 - 49, "")))
                        {
                            int eqpos = transportPart.indexOf("");
                            if (eqpos < 0)
                                eqpos = transportPart.indexOf("");
                            if (eqpos >= 0)
                            {
                                transportPart = transportPart.substring(eqpos+1);
                                int hypos = transportPart.indexOf("");
                                if (hypos >= 0)
                                {
                                    String clientPortStr = transportPart.substring(0, hypos);
                                    String clientCPortStr = transportPart.substring(hypos+1);
                                    // A non-numeric port leaves the earlier values; if only the
                                    // first number parses, clientPort changes and clientCPort does
                                    // not.
                                    try 
                                    {
                                        clientPort = Integer.parseInt(clientPortStr);
                                        clientCPort = Integer.parseInt(clientCPortStr);
                                    } 
                                    catch (Exception e) 
                                    {}
                                }
                            }
                        }
                        else if (transportPart.startsWith(Base64.insert("", 1075 / 218)))
                        {
                            // With transportType 2 this parameter is only logged as a warning, and
                            // the ports are not taken from it.
                            if (transportType == 2)
                            {
                                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                    .warn(FileChunk.getChars(-33 - -50, "") + transport); 
                            }
                            else
                            {
	                            int eqpos = transportPart.indexOf("");
	                            if (eqpos < 0)
	                                eqpos = transportPart.indexOf("");
	                            if (eqpos >= 0)
	                            {
	                                transportPart = transportPart.substring(eqpos+1);
	                                int hypos = transportPart.indexOf("");
	                                if (hypos >= 0)
	                                {
	                                    String clientPortStr = transportPart.substring(0, hypos);
	                                    String clientCPortStr = transportPart.substring(hypos+1);
	                                    try 
	                                    {
	                                        clientPort = Integer.parseInt(clientPortStr);
	                                        clientCPort = Integer.parseInt(clientCPortStr);
	                                    } 
	                                    catch (Exception e) 
	                                    {}
	                                }
	                            }
                            }
                        }
                    }
                }
            } 
            catch (Exception e) 
            {
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                .error(Base64.insert("", 87 - 32) + e.toString());
            }
            
            parsed = true;
        }

        /**
         * Does not trigger parsing, so it returns null until another getter has parsed transport.
         */
        public String getSSRCStr()
        {
            return ssrcStr;
        }
        
        /**
         * Every getter below except getTTL parses transport on first use; changing transport after
         * that has no effect because parsed stays true.
         */
        public long getSSRC() 
        {
            if (!parsed)
                parseTransport();
            
            return ssrc;
        }

        public int getClientPort() 
        {
            if (!parsed)
                parseTransport();
            
            return clientPort;
        }

        public int getClientCPort() 
        {
            if (!parsed)
                parseTransport();
            
            return clientCPort;
        }

        public String getDestination() 
        {
            if (!parsed)
                parseTransport();
            
            return destination;
        }

        public String getMode() 
        {
            if (!parsed)
                parseTransport();
            
            return mode;
        }

        public boolean isMulticast() 
        {
            if (!parsed)
                parseTransport();
            
            return multicast;
        }

        /**
         * ttl is not touched by parseTransport; it comes from the session description parsed in
         * handleRequestResponse.
         */
        public int getTTL() 
        {
            return ttl;
        }
    }
    
    
    /**
     * With debug disabled the text still goes out at info level, so callers gate these calls on
     * debugLogging.
     */
    public void logDebug(String txt)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
        if (logger.isDebugEnabled())
            logger.debug(txt);
        else
            logger.info(txt);        
    }

    /**
     * Same level choice as above, using the caller's logger.
     */
    public void logDebug(WMSLogger logger, String txt)
    {
        if (logger.isDebugEnabled())
            logger.debug(txt);
        else
            logger.info(txt);        
    }

    
    /**
     * Reads the media caster properties to override the defaults declared on the fields;
     * properties are consulted only when the application returns a non-null set.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic dataProvider, IApplicationInstance appInstance)
	{
	    this.dataProvider = dataProvider;
	    this.appInstance = appInstance;
	    
	    this.mediaCaster = dataProvider.getMediaCaster();
	    this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
        this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

	    WMSProperties props = appInstance.getMediaCasterProperties();
	    if (props != null)
	    {
	        // The media caster's transport mode is the first choice; a boolean property, when
	        // present, overrides it with interleaved or UDP.
	        if (mediaCaster instanceof RTPMediaCaster)
	            transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();

	        if (props.containsKey(FileChunk.getChars(180 / 34, "")))
	        {
		        boolean useTcp = props.getPropertyBoolean(FileChunk.getChars(39 + 60, ""), false);
		        if (useTcp)
		            transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE;
		        else
		            transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
	        }

	        
	        // Each property call returns the current field value when its key is absent, so unset
	        // keys keep their defaults.
	        timeoutMs = props.getPropertyInt(Base64.insert("", 63 + 100), timeoutMs);
	        streamName = props.getPropertyStr(FileChunk.getChars(51 * 43, ""), streamName);
	        bandwidth = props.getPropertyInt(FileChunk.getChars(13 - -34, ""), bandwidth);
	        useContentBase = props.getPropertyBoolean(FileChunk.getChars(-2 - -25, ""), useContentBase);
	        skipUnknownTracks = props.getPropertyBoolean(Base64.insert("", 21 * 17), skipUnknownTracks);
	        debugLogging = props.getPropertyBoolean(Base64.insert("", -16 - 58), debugLogging);
	        decodeCredentials = props.getPropertyBoolean(Base64.insert("", 1309 / 220), decodeCredentials);
	        stripCredentials = props.getPropertyBoolean(Base64.insert("", -29 - 58), stripCredentials);
            digestFullUri = props.getPropertyBoolean(Base64.insert("", 42 + 57), digestFullUri);
            storeAuthInfo = props.getPropertyBoolean(Base64.insert("", 15 * 43), storeAuthInfo);
            videoEnabled = props.getPropertyBoolean(Base64.insert("", 270 / 59), videoEnabled);
            audioEnabled = props.getPropertyBoolean(FileChunk.getChars(124 + 85, ""), audioEnabled);
            // bandwidth is read a second time under another key; when both keys are set, this
            // later read wins.
            bandwidth = props.getPropertyInt(Base64.insert("", 41 + 43), bandwidth);
            videoErrorText = props.getPropertyStr(FileChunk.getChars(17 + 126, ""), videoErrorText);
            audioErrorText = props.getPropertyStr(FileChunk.getChars(-12 - 29, ""), audioErrorText);
        }

	    WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
	    // A debug-enabled logger forces debugLogging on, whatever the properties say.
	    if (logger.isDebugEnabled())
	        debugLogging = true;
	    
	    for(int i = 0; i < RTSP_COMMANDS.length; i++)
	        rtspCommandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}

    
    /**
     * Sends a keep-alive request to targetUrl with the session id and any stored authorization. It
     * is registered in requests under its CSeq, so its reply is matched and pruned like any other.
     * Failures, including a null session, are logged and not rethrown.
     */
    public synchronized void sendPing()
	{
        try 
        {
            RTPSessionDescriptionDataProviderBasicRTSPRequest ping = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
            ping.setCommand(Base64.insert("", 41 * 35));
            ping.setTarget(targetUrl);
            ping.setCSeq(cSeq);
            if (authInfo != null)
            	ping.addHeader(FileChunk.getChars(15 * 9, ""), authInfo.getResponse(ping.getCommand(), ping.getTarget()));
            if (sessionId != null)
                ping.addHeader(FileChunk.getChars(-65 - -22, ""), sessionId);
            requests.put(new Integer(cSeq), ping);
            cSeq++;
            
            // The data provider sees each request before it is serialized, so anything it adds
            // appears in the bytes written.
            dataProvider.rtspMessageHook(ping);
            
            byte[] pingMsg = ping.getMessage();
            
            if (debugLogging)
            {
                logDebug(Base64.insert("", 116 - 95) + ping.getCommand());
            }
            
            session.write(ByteBuffer.wrap(pingMsg));
        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(Base64.insert("", 47 * 25) + e.toString());
            
            e.printStackTrace();
        }
	}
    
    
    /**
     * Starts the exchange on a new connection by sending the request held in describe; the answer
     * to it drives handleRequestResponse into parsing the description.
     */
    public void onOpen(IoSession session)
    {
        try 
        {
            synchronized(this)
            {
            	// Clears credentials from a prior connection, so this one starts unauthorized and
            	// answers its own challenge.
            	authInfo = null;
                RTPSessionDescriptionDataProviderBasicRTSPRequest describe = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
                describe.setCommand(Base64.insert("", 27 - 52));
                describe.setTarget(targetUrl);
                
                describe.setCSeq(cSeq);
                describe.addHeader(Base64.insert("", 46 - 15), "");
                
                requests.put(new Integer(cSeq), describe);
                cSeq++;
                
                dataProvider.rtspMessageHook(describe);
                
                byte[] describeMsg = describe.getMessage();
                
                if (debugLogging)
                {
                    logDebug(Base64.insert("", 6 - -27) + describe.getCommand() + "" + targetUrl + "\n" + describe.toString());
                }
                
                session.write(ByteBuffer.wrap(describeMsg));
            }

        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(FileChunk.getChars(448 / 71, "") + e.toString());
            
            e.printStackTrace();
        }
        
        // Registers the session with the singleton even when sending failed, since that failure is
        // only logged; onClose removes it again.
        RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
    }

    
    /**
     * Setting session to null stops doIdle, close and sessionStart from writing to the closed
     * connection.
     */
    public void onClose(IoSession session)
    {
        synchronized(this)
        {
            this.session = null;
        }
        
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(726 / 213, ""));

        RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
    }

    
    /**
     * Lets only one thread decode at a time while keeping arrival order. A caller that finds
     * processingMessages set just queues its buffer, and the active caller keeps taking buffers
     * from the front until the queue is empty. The flag is cleared in the same bufferLock block
     * that sees the empty queue, so a buffer added afterwards is picked up by the caller that
     * added it.
     */
    public void onMessage(IoSession session, ByteBuffer msg)
    {
        ByteBuffer msgToHandle = null;
        
        synchronized(bufferLock)
        {
            queuedBuffers.add(msg);
            if (!processingMessages)
            {
                msgToHandle = queuedBuffers.remove(0);
                processingMessages = true;
            }
        }
        
        // Another call is already draining the queue
        if (msgToHandle == null)
            return;
        
        boolean isDoneProcessing = false;
        while(!isDoneProcessing)
        {
            // transportMode is read for each buffer, so a change made through
            // setRTPRequestTransportMode takes effect with the next buffer.
            if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
            {
                synchronized(this)
                {
                    decodeMessageInterleaved(session, msgToHandle);
                }
                
                // Handlers run outside the instance lock and only after the whole buffer has been
                // decoded; this also delivers sender reports queued while a response was handled.
                for(PenndingInterleaveMessage msgPending : pendingInterleaveMessages)
                {
                    msgPending.handler.handleMessage(null, msgPending.data, msgPending.offset, msgPending.length);
                }
                // Clearing the list lets the next buffer start with an empty queue.
                pendingInterleaveMessages.clear();
            }
            else
            {
                synchronized(this)
                {
                    decodeMessage(session, msgToHandle);
                }
            }

            synchronized(bufferLock)
            {
                if (queuedBuffers.size() > 0)
                {
                    msgToHandle = queuedBuffers.remove(0);
                }
                else
                {
                    processingMessages = false;
                    isDoneProcessing = true;
                }
            }
        }
    }

    /**
     * Splits a stream that mixes framed binary packets with text responses. A frame is a marker
     * byte, a channel byte and a two-byte big-endian length, followed by that many bytes; anything
     * else is parsed as an RTSP message. Parsing stops at the first incomplete item, and the rest
     * is saved in leftover for the next call. Example: 10 bytes left whose header gives pktSize 20
     * need 24, so the loop breaks and those 10 bytes become leftover.
     */
    public void decodeMessageInterleaved(IoSession session, ByteBuffer msg)
    {
        byte[] inBuf = msg.array();
        int inBufLen = msg.limit();
        int inBufOffset = 0;

        // Append any leftover bytes from the last message
        if (leftover != null)
        {
            RtmpLeftover lastLeftover = leftover;
            leftover = null;
            // The leftover goes first, so a frame split across two reads is rebuilt in order.
            byte[] newBuf = new byte[inBufLen + lastLeftover.len];

            System.arraycopy(lastLeftover.buffer, lastLeftover.offset, newBuf, 0, lastLeftover.len);
            System.arraycopy(inBuf, 0, newBuf, lastLeftover.len, inBufLen);

            inBuf = newBuf;
            inBufLen = inBuf.length;
        }

        do
        {
            if (inBuf[inBufOffset] == (byte)0x24)
            {
                if ((inBufLen - inBufOffset) < 4)
                    break;
                
                // The length comes from bytes 2 and 3, high byte first; for example 0x01 and 0x2C
                // give 300.
                int pktSize = ((inBuf[inBufOffset+2] & 0xff) << 8) + ((inBuf[inBufOffset+3]) & 0xff);
                if ((inBufLen - inBufOffset) < pktSize + 4)
                    break;
                
                int channelId = (inBuf[inBufOffset+1] & 0xff);
                // Frames on channels without a holder, such as before sessionStart or after close,
                // are skipped but still consumed.
                TrackHolder trackHolder = interleavedTracks.get(new Integer(channelId));
                if (trackHolder != null)
                {
                    PenndingInterleaveMessage interleaveMsg = new PenndingInterleaveMessage();
                    // The slice refers to inBuf rather than a copy; onMessage delivers it right
                    // after this call returns.
                    interleaveMsg.data = inBuf;
                    interleaveMsg.offset = inBufOffset+4;
                    interleaveMsg.length = pktSize;
                    interleaveMsg.handler = trackHolder.handler;
                    pendingInterleaveMessages.add(interleaveMsg);
                    
                    if (trackHolder.firstPacket)
                    {
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 444 / 146) + channelId);
                        trackHolder.firstPacket = false;
                    }
                }
                inBufOffset += 4 + pktSize;
            }
            else 
            {
                // quickParseHeader yields the header and body sizes; a null result means the
                // header is not complete yet.
                int responseSize[] = RTSPRequestMessage.quickParseHeader(inBuf, inBufOffset, inBufLen-inBufOffset);
                if (responseSize == null)
                    break;

                if ((inBufLen - inBufOffset) < responseSize[0] + responseSize[1])
                    break;
                
                // parseResponses gets exactly one message's span; the offset advances by the size
                // from quickParseHeader, not by the value parseResponses returns.
                parseResponses(session, inBuf, inBufOffset, responseSize[0]+responseSize[1]);
                inBufOffset += responseSize[0] + responseSize[1];
            }
        
        }while(inBufOffset < inBufLen);

        if (inBufOffset < inBufLen)
        {
            int leftoverLen = inBufLen - inBufOffset;
            // The tail is copied into its own array, so leftover does not depend on the incoming
            // buffer.
            byte[] leftoverBuf = new byte[leftoverLen];
            System.arraycopy(inBuf, inBufOffset, leftoverBuf, 0, inBufLen - inBufOffset);
            RtmpLeftover newLeftover = new RtmpLeftover();
                                
            newLeftover.buffer = leftoverBuf;
            newLeftover.offset = 0;
            newLeftover.len = leftoverBuf.length;
            leftover = newLeftover;
        }
    }
    
    
    /**
     * Appends the buffer to pendingBytes and parses as many complete responses as are present; the
     * unparsed tail stays for the next call. Example: 1500 bytes pending plus a 1000-byte message
     * exceed 2048, so the array is regrown to 2500 and the first 1500 bytes are copied across.
     */
    public synchronized void decodeMessage(IoSession session, ByteBuffer msg)
    {
        try 
        {
            if (msg != null)
            {
                int msgLen = msg.remaining();
                
                if (pendingBytes == null)
                {
                	pendingOffset = 0;
                	pendingLength = 0;
                	// The first array is at least MSGBUFFER_SIZE, so small reads do not reallocate
                	// each time.
                	pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, msgLen)];
                }
                
                if (pendingLength + msgLen > pendingBytes.length)
                {
                	// Growth keeps bytes from index 0, including those before pendingOffset that
                	// were already parsed; they are dropped only once every pending byte has been
                	// parsed.
                	byte[] newBytes = new byte[pendingLength + msgLen];
                	System.arraycopy(pendingBytes, 0, newBytes, 0, pendingLength);
                	pendingBytes = newBytes;
                }
                
                // msg.get moves the buffer's position past the copied bytes.
                msg.get(pendingBytes, pendingLength, msgLen);
                pendingLength += msgLen;
                
                int msgBytesLeft = pendingLength - pendingOffset;
                int msgBytesParsed = parseResponses(session, pendingBytes, pendingOffset, msgBytesLeft);
                
                pendingOffset += msgBytesParsed;
                
                // Resetting once everything is parsed lets the next call start with a fresh array.
                if (pendingOffset == pendingLength)
                {
                	pendingOffset = 0;
                	pendingLength = 0;
                	pendingBytes = null;
                }
            }
        } 
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(FileChunk.getChars(65 - 1, "") + e.toString());
        }
    }
    
    
    /**
     * Parses every complete response in the span first and handles them afterwards, so a parse
     * exception stops parsing while the responses already parsed are still handled. Returns only
     * the bytes of complete responses; a partial response at the end is left for the caller to
     * keep.
     */
    private final int parseResponses(IoSession session, byte[] buf, int offset, int bytesLeft)
    {
		int msgBytesParsed = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try 
		{
			while(true)
			{
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buf, offset, bytesLeft);
				// Zero means the length cannot be known yet from the bytes present; a length
				// beyond bytesLeft means the body has not fully arrived.
				if (responseLength == 0)
					break;
				
				if (responseLength > bytesLeft)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context falls back to a fixed text until contentBase is known.
				response.setLoggingContext(contentBase == null ? FileChunk.getChars(43 * 63, "") : contentBase);
				response.parseMessage(buf, offset, responseLength);
				responses.add(response);
				
				offset += responseLength;
				bytesLeft -= responseLength;
				msgBytesParsed += responseLength;
				
				if (bytesLeft == 0)
					break;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
							.error(Base64.insert("", 33 * 41) + e.toString());
		}

		try 
		{
		    for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
		    {
			    handleResponse(session, response);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
							.error(Base64.insert("", 127 / 32) + e.toString());
		}
		
		return msgBytesParsed;
    }
    
    
	/**
	 * Sorts incoming messages. Those whose protocol field matches the constant below get an
	 * immediate reply built from their own command and CSeq; all others are matched to a sent
	 * request by CSeq. Exceptions are logged and the message is dropped.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
	    try 
	    {
            int responseCSeq = response.getCSeq();
            // A negative CSeq cannot be matched to any request, so the message is only logged.
            if (responseCSeq < 0)
            {
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                .error(Base64.insert("", 79 - 52));
            }
            else
            {
                String protocol = response.getProtocol();
                
                WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
                if (debugLogging)
                {
                    logDebug(logger, FileChunk.getChars(2 - 6, "") + response.toString());
                }
                
                if (protocol.equalsIgnoreCase(Base64.insert("", 116 - 41)))
                {
                    String responseCommand = response.getResponse();
                    
                    // Picks up the session id from this message too, so the reply below can carry
                    // it.
                    if (sessionId == null)
                    {
                        String responseSessionId = response.getSessionId();
                        if (responseSessionId != null)
                        {
                            sessionId = responseSessionId;
                            sessionTimeout = response.getSessionTimeout();
                        }
                    }
                    
                    RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
                    request.setCommand(responseCommand);
                    request.setTarget(FileChunk.getChars(-28 - -5, ""));
                    request.setProtocol(FileChunk.getChars(-34 - -64, ""));

                    if (sessionId != null)
                        request.addHeader(Base64.insert("", 69 + 110), sessionId);
                    if (authInfo != null)
                    	request.addHeader(Base64.insert("", 12 - -10), authInfo.getResponse(request.getCommand(), request.getTarget()));
                    // Reusing the incoming CSeq keeps the reply paired with the message it
                    // answers; the reply is not stored in requests and cSeq does not advance.
                    request.setCSeq(response.getCSeq());

                    dataProvider.rtspMessageHook(request);
                    
                    if (debugLogging)
                    {
                        logDebug(logger, FileChunk.getChars(676 / 107, "") + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() + FileChunk.getChars(15 - 33, "") + response.getCSeq() + Base64.insert("", 52 + 92) + sessionId);
                    }
                    
                    session.write(ByteBuffer.wrap(request.getMessage()));
                }
                else
                {
                    // A CSeq with no entry, for example one already pruned, is logged and
                    // otherwise ignored.
                    RTPSessionDescriptionDataProviderBasicRTSPRequest request = requests.get(new Integer(responseCSeq));
                    if (request == null)
                    {
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                        .error(Base64.insert("", 16 - -23) + responseCSeq);
                    }
                    else 
                    {
                        handleRequestResponse(session, request, response);

                        // After handling, entries below the answered CSeq are removed counting
                        // down until the first missing one. For example, with 3, 4 and 5 stored
                        // and an answer to 5, entries 4 and 3 go. The answered entry stays, and
                        // its handled flag keeps a repeated answer from being processed twice.
                        int cSeqTemp = responseCSeq - 1;
                        while (requests.remove(new Integer(cSeqTemp)) != null)
                        {
                            cSeqTemp--;
                        }
                    }
                }
            }
		}
	    catch (Exception e) 
	    {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(Base64.insert("", 60 + 43) + e.toString());
        }
	}
	
	
	/**
	 * Advances the setup sequence from the answered request. A 401 leads to a retry with
	 * authorization; otherwise the request's command picks the branch: parse the description and
	 * start the per-track requests, record each track's transport and send the next one, turn
	 * timing info into sender reports, or close the session. The request is marked handled at the
	 * end unless an exception escapes.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
    {
	    try 
	    {
	        if (debugLogging)
	        {
	            logDebug(FileChunk.getChars(983 / 160, "") + request.getCommand() + FileChunk.getChars(27 * 13, "") + response.getHeader(FileChunk.getChars(102 - 11, "")) + FileChunk.getChars(10 + 40, "") + response.getStatus() + FileChunk.getChars(45 * 27, "") + request.isHandled());
	        }
	        
	        // Ignores repeats of an answer that was already processed.
	        if (request.isHandled())
	        	return;
	        
	        int status = response.getStatus();
	        // Takes the session id from the first answer that carries one; later values are
	        // ignored.
	        if (sessionId == null)
	        {
	            String responseSessionId = response.getSessionId();
	            if (responseSessionId != null)
	            {
	                sessionId = responseSessionId;
	                sessionTimeout = response.getSessionTimeout();
	            }
	        }
	        
	        // Needed for UDP port allocation in the per-track requests.
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        
	        if (status == 401)
	        {
	        	// A challenge to a request that already carried credentials is not answered again,
	        	// so wrong credentials end in a warning instead of a loop.
	        	if (request.isAuthResponse())
	        	{
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
			    					.warn(Base64.insert("", 474 / 79) + status + FileChunk.getChars(-95 + 114, ""));
		    		
	    		}
	    		else if (userInfo != null)
	    		{
	    			// userInfo is split at colonIndex into username and password; when no split
	    			// point is found, all of it is the username and the password is empty.
	    			int colonIndex = userInfo.indexOf("");
	    			
	    			String username = userInfo;
	    			String password = "";
	    			
	    			if (colonIndex >= 0)
	    			{
	    				password = userInfo.substring(colonIndex+1);
	    				username = userInfo.substring(0, colonIndex);
	    			}
	    			
	    			// URL-decoding turns percent escapes in the credentials back into characters;
	    			// a decode failure keeps the raw text.
	    			if (decodeCredentials)
	    			{
		    			if (password != null)
		    			{
		    				try 
		    				{
								password = URLDecoder.decode(password, Base64.insert("", 1022 / 173));
							} 
		    				catch (Exception e) 
							{
							}
		    			}
		    			if (username != null)
		    			{
		    				try 
		    				{
		    					username = URLDecoder.decode(username, Base64.insert("", 61 - -14));
							} 
		    				catch (Exception e) 
							{
							}
		    			}
	    			}
	    			
                    String digestLine = null;
                    String basicLine = null;    
	    			String authLine = null;

	    			// When several challenge headers match a prefix, the last one wins; authLine
	    			// ends up as the last header of any kind and is used only in the warning.
	    			for(String authHeader : response.getHeaderList(FileChunk.getChars(624 / 90, "")))
	    			{
	    				if (authHeader.toLowerCase().startsWith(FileChunk.getChars(419 / 66, "")))
	    					digestLine = authHeader;
	    				else if (authHeader.toLowerCase().startsWith(Base64.insert("", 29 * 59)))
	    					basicLine = authHeader;
	    				authLine = authHeader;
	    			}
	    			
	    			// A digest challenge takes precedence over a basic one when both are offered.
	    			if (digestLine != null)
	    			{	    
	                    // The challenge parameters after the scheme prefix become a key/value map.
	                    Map<String, String> values = AuthenticationUtils.parseAuthenticationValues(digestLine.substring(Base64.insert("", 41 + 12).length()));
	                    
	                    String command = null;
	                    String digestUri = null;
	                    String realm = null;
	                    String nonce = null;
	                    String qop = null;
	                    String nonceCount = null;
	                    String clientNonce = null;
	                    
		    			try 
		    			{
		    				// digestUri comes from targetUrl without user info, as the whole URI
		    				// or only its path depending on digestFullUri; when the challenge
		    				// holds the key checked below, its value replaces this.
		    				URI fullTargetURI = new URI(targetUrl);
		    	    		URI targetURI = new URI(fullTargetURI.getScheme(), null, fullTargetURI.getHost(), fullTargetURI.getPort(), fullTargetURI.getPath(), fullTargetURI.getQuery(),fullTargetURI.getFragment());
		    	    		if (digestFullUri)
		    	    			digestUri = targetURI.toString();
		    	    		else
		    	    			digestUri = fullTargetURI.getPath();
						} 
	    				catch (Exception e) 
						{}
	                    
	                    command = request.getCommand();
	                    realm = values.get(FileChunk.getChars(-26 - -6, ""));
	                    nonce = values.get(Base64.insert("", 825 / 146));
	                    qop = values.get(FileChunk.getChars(76 + 37, ""));
	                    if (values.containsKey(Base64.insert("", 5 * 31)))
	                    	digestUri = values.get(Base64.insert("", 25 * 43)); 
	                    
	                    // With qop, a client nonce is made from 4 random bytes written as 8 hex
	                    // digits, and the shared nonce count advances.
	                    if (qop != null)
	                    {
	                    	byte[] b = new byte[4];
	                    	Random r = new Random(System.currentTimeMillis());
	                    	r.nextBytes(b);
	                    	clientNonce = BufferUtils.encodeHexString(b);
	                    	nonceCount = nonceCounter + "";
	                    	while (nonceCount.length() < 8)
	                    		nonceCount = "" + nonceCount;
	                    	nonceCounter++;
	                    }
	                    
	                    // The stored values let AuthInfo.getResponse authorize later requests
	                    // without another challenge; without storeAuthInfo, only this retry
	                    // carries credentials.
	                    if (storeAuthInfo)
	                    {
		                    authInfo = new AuthInfo();
		                    authInfo.command = command;
		                    authInfo.uri = digestUri;
		                    authInfo.username = username;
		                    authInfo.password = password;
		                    authInfo.realm = realm;
		                    authInfo.nonce = nonce;
		                    authInfo.qop = qop;
		                    authInfo.nonceCount = nonceCount;
		                    authInfo.clientNonce = clientNonce;
	                    }
	                    
	    				String digest = MD5DigestUtils.generateAuth(command, digestUri, username, password, realm, nonce, qop, nonceCount, clientNonce);
	    	
	    				String authString = "";	    				
	    				authString += Base64.insert("", 626 / 189) + username + "";
	    				authString += Base64.insert("", 107 + 77) + realm + "";
	    				authString += FileChunk.getChars(25 * 15, "") + nonce + "";
	    				authString += FileChunk.getChars(1029 / 168, "") + digestUri + "";
	    				if (qop != null)
	    				{
	    					authString += Base64.insert("", 340 / 61) + qop + "";
	    					authString += FileChunk.getChars(-56 - -31, "") + nonceCount;
	    					authString += Base64.insert("", 53 * 41) + clientNonce + "";
	    				}
	    				authString += Base64.insert("", 568 / 95) + digest + "";
	    				
	    				// The retry is a clone of the challenged request under a fresh CSeq. It is
	    				// flagged as an auth response, and that flag is what the check above uses
	    				// to stop answering repeated challenges.
	    				RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
	    				
	                    authRequest.setCSeq(cSeq);
	    		        authRequest.addHeader(FileChunk.getChars(21 - 17, ""), Base64.insert("", 392 / 119) + authString);
	    				authRequest.setAuthResponse(true);
	                    requests.put(new Integer(cSeq), authRequest);
	                    cSeq++;
	                    
	                    dataProvider.rtspMessageHook(authRequest);
	                    
	                    if (debugLogging)
	                    {
	                        logDebug(Base64.insert("", 109 - 51) + authRequest.getCommand() + "\n" + authRequest.toString());
	                    }
	                    
	                    session.write(ByteBuffer.wrap(authRequest.getMessage()));
	    			}
	    			else if (basicLine != null)
	    			{
	                    // The parsed values are not used; the basic header is built only from
	                    // userInfo.
	                    AuthenticationUtils.parseAuthenticationValues(basicLine.substring(Base64.insert("", 726 / 117).length()));
	                    
	                    // Encodes the raw userInfo bytes, not the URL-decoded username and
	                    // password prepared above.
	                    String authorizationLine = "" + " " + Base64.encodeBytes(userInfo.getBytes());
	                    
	                    if (storeAuthInfo)
	                    {
		                    authInfo = new AuthInfo();
		                    // basicResponse makes AuthInfo.getResponse return this fixed value for
		                    // every later request.
		                    authInfo.basicResponse = Base64.insert("", 621 / 122) + authorizationLine;
	                    }
	                    
	                    RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
	                    authRequest.setCSeq(cSeq);
	    		        authRequest.addHeader(Base64.insert("", 51 - -18), Base64.insert("", 27 - -17) + authorizationLine);
	    				authRequest.setAuthResponse(true);
	                    requests.put(new Integer(cSeq), authRequest);
	                    cSeq++;
	                    
	                    dataProvider.rtspMessageHook(authRequest);
	
	                    if (debugLogging)
	                    {
	                        logDebug(Base64.insert("", 56 - -39) + authRequest.getCommand() + "\n" + authRequest.toString());
	                    }
	
	                    session.write(ByteBuffer.wrap(authRequest.getMessage()));
	    			}
	    			else
	    			{
	    				// A challenge offering neither scheme is logged together with its last
	    				// header and left unanswered.
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	    								.warn(Base64.insert("", -51 - 19) + status + Base64.insert("", 14 + 55) + authLine);
	    			}
	    		}
	    		else
	    		{
	    			// With no userInfo in the URL there is nothing to answer the challenge with.
	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	    							.warn(FileChunk.getChars(33 * 33, "") + status + Base64.insert("", -61 - 56));
	    		}
	        }
	        else if (request.getCommand().equals(Base64.insert("", 975 / 183)))
            {
                // Non-200 answers to this command are logged, and setup stops here because no
                // per-track request is sent.
                if (status != 200)
                {   
	        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                    .warn(Base64.insert("", 44 - 40) + status);
                }
                else 
                {
                    // A value for this header replaces contentBase, which later builds the
                    // per-track and play targets.
                    String newBase = response.getHeader(FileChunk.getChars(744 / 140, ""));
                    if (newBase != null)
                    	contentBase = newBase;

                    body = response.getBodyAsString();
                    if (body != null)
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(null);
                        if (debugLogging)
                        {
                            logDebug(logger, body);
                        }
                        
                        // Both collections are rebuilt from this body.
                        trackIds.clear();
                        tracks.clear();
                        
                        // Lines before the first media line are collected in this session-level
                        // track, stored under a fixed key that storeSessionDescription reads back.
                        RTSPTrack track = new RTSPTrack();
                        track.trackId = Base64.insert("", -16 - -44);
                        
                        tracks.put(track.trackId, track);

                        // Line endings are normalized, so splitting on newline works for every
                        // form.
                        body = body.replace(Base64.insert("", 15 - -4), "\n").replace("\r", "\n");
                        
                        String bodyLines[] = body.split("\n");
                        // sdpOnly stays true until the first media line; connection values seen
                        // before it become defaults copied into each later track.
                        boolean sdpOnly = true;
                        String mediaType = "";
                        String destination = null;
                        boolean multicast = false;
                        int ttl = -1;

                        for(int i = 0; i < bodyLines.length; i++)
                        {
                        	String bodyLine = bodyLines[i].trim();
                        	if (bodyLine.startsWith(FileChunk.getChars(-48 - 1, "")))
                        	{
                        		// Each media line starts a new track, which inherits the
                        		// session-level destination and multicast flag and any positive
                        		// ttl.
                        		track = new RTSPTrack();
                        		if (destination != null)
                        		{
                        			track.destination = destination;
                        			track.multicast = multicast;
                        		}
                        		
                        		if (ttl > 0)
                        			track.ttl = ttl;
                        		
                        		String trackParms[] = bodyLine.substring(2).split(FileChunk.getChars(108 - 25, ""));
                        		if (trackParms.length > 1)
                        		{
                        			try 
                        			{
	                        			// mediaType is remembered for the track-id line that
	                        			// follows. When the parsed port is positive, the track's
	                        			// client ports become that port and the next one, e.g.
	                        			// 5004 and 5005; a non-numeric port is ignored.
	                        			mediaType = trackParms[0];
	                        			int ppos = Integer.parseInt(trackParms[1].split("")[0]);
	                        			if (ppos > 0)
	                        			{
	                        				track.clientPort = ppos;
	                        				track.clientCPort = ppos+1;
	                        			}
                        			} 
                        			catch (Exception e) 
                        			{}
                        		}
                        		
                        		sdpOnly = false;
                        	}
                        	else if (bodyLine.startsWith(FileChunk.getChars(39 - 49, "")))
                        	{
                        		// A connection line needs at least three fields; the third is the
                        		// address, with an optional ttl after slashpos.
                        		String str = bodyLine.substring(2).trim();
                        		if (str.length() > 0)
                        		{
                            		String parts[] = str.split(Base64.insert("", 63 * 27));
                            		if (parts.length >= 3)
                            		{
                            			String addr = parts[2].trim();
                            			int slashpos = addr.indexOf("");
                            			String ttlStr = null;
                            			if (slashpos >= 0)
                            			{
	                            			ttlStr = addr.substring(slashpos+1);
                            				addr = addr.substring(0, slashpos);
                            			}
                            			
                            			if (ttlStr != null)
                           				{
                            				int parsedTtl = -1;
                            				try { parsedTtl = Integer.parseInt(ttlStr); } catch (Exception e) {}
	                            			// Only a positive ttl is kept; before any media line
	                            			// it goes to the session defaults, and after one to
	                            			// the current track.
	                            			if (parsedTtl > 0)
	                            			{
	                            				if (sdpOnly)
	                            					ttl = parsedTtl;
	                            				else
	                            					track.ttl = parsedTtl;
	                            			}
                           				}
                            			
                       					// Whether the address is multicast later decides between
                       					// the multicast and UDP forms of the per-track transport
                       					// request.
                       					boolean isMulticast = NetworkUtils.isAddressMulticast(addr);
                            			if (sdpOnly)
                            			{
                            				destination = addr;
                            				multicast = isMulticast;
                            			}
                            			else
                            			{
                            				track.destination = addr;
                            				track.multicast = isMulticast;
                            			}
                            		}
                        		}
                        	}
                    		else if (bodyLine.startsWith(FileChunk.getChars(57 * 17, "")))
                    		{
	                			int trackPos = bodyLine.indexOf("");
	                			if (trackPos >= 0)
	                			{
	                				// The text after trackPos becomes the track's id.
	                				String trackId = bodyLine.substring(trackPos+1);
	                				if (!sdpOnly)
	                				{
	                        			// skipUnknownTracks is the default for media types
	                        			// matching neither check; matched types follow
	                        			// audioEnabled or videoEnabled.
	                        			boolean skip = skipUnknownTracks ? true : false;
	                        			if (mediaType.toLowerCase().indexOf(FileChunk.getChars(55 * 35, "")) >= 0)
	                        				skip = !audioEnabled;
	                        			else if (mediaType.toLowerCase().indexOf(FileChunk.getChars(19 * 57, "")) >= 0)
	                        				skip = !videoEnabled;
	                        				
	                        			// Skipped tracks still collect their lines but are not
	                        			// registered, so they get no per-track request and are
	                        			// left out of the stored description.
	                        			if (!skip)
	                        			{
		                        			trackIds.add(trackId);	                				
		                					track.trackId = trackId;
		                					tracks.put(track.trackId, track);
	                        			}
	                				}
	                			}
                    		}
                    		
                        	// Every line, including the media and id lines, is kept on the current
                        	// track for storeSessionDescription to rewrite.
                        	track.lines.add(bodyLine);
                        }
                        
                        // When no track id was registered but at least one media line was seen,
                        // the last track is registered under an empty id, so one per-track request
                        // still goes out.
                        if (trackIds.size() <= 0)
                        {
                        	if (track != null && !sdpOnly)
                        	{
	                        	String trackId = "";
	                			trackIds.add(trackId);	                				
	                			track.trackId = trackId;
	                			tracks.put(track.trackId, track);                        		
                        	}
                        }

                    	if (debugLogging)
                        {
                    		String trackIdsStr = "";
                    		for(String trackId : tracks.keySet())
                    		{
                    			if (trackIdsStr.length() > 0)
                    				trackIdsStr += "";
                    			if (trackId.length() <= 0)
                    				trackId = FileChunk.getChars(47 * 45, "");
                    			trackIdsStr += trackId;
                    		}
                    		
                            logDebug(Base64.insert("", 850 / 216) + trackIds.size() + FileChunk.getChars(25 * 3, "") + trackIdsStr + "");
                        }

                        // Only the first pending track is requested here; each answer to a
                        // per-track request sends the next one, so these requests go out one at a
                        // time.
                        if (trackIds.size() > nextTrackIndex)
                        {
                        	String trackId = trackIds.get(nextTrackIndex);
                        	RTSPTrack setupTrack = tracks.get(trackId);
                        	
                        	nextTrackIndex++;
                        	
                        	RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
                            newRequest.setCommand(Base64.insert("", 773 / 119));
                            
                            // An id containing the marker checked here is used as the target as it
                            // stands; other ids are appended to contentBase when allowed, or else
                            // to targetUrl.
                            if (trackId.indexOf(Base64.insert("", 1297 / 225)) >= 0)
                            {
                            	newRequest.setTarget(trackId);
                            }
                            else
                            {
	                            if (useContentBase && contentBase != null)
	                            {
		                            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
							                        .info(Base64.insert("", 3 * 25) + contentBase + trackId);
		                            newRequest.setTarget(contentBase + trackId);
		                        }
	                            else
	                            {
	                            	int questionIndex = targetUrl.indexOf("");
	                            	if (questionIndex >= 0)
	                            		newRequest.setTarget(targetUrl.substring(0, questionIndex) + "" + trackId + targetUrl.substring(questionIndex));
	                            	else
	                            		newRequest.setTarget(targetUrl + "" + trackId);
	                            }
                            }

                            if (sessionId != null)
                                newRequest.addHeader(FileChunk.getChars(57 - 43, ""), sessionId);
                            
                            if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
                            {
                                // Interleaved mode asks for the next channel pair, e.g. 0 and 1
                                // for the first track, then 2 and 3 for the second.
                                newRequest.addHeader(Base64.insert("", 5 * 41), FileChunk.getChars(61 * 5, "") + ((channelCounter << 1)+0) + "" + ((channelCounter << 1)+1));
                                channelCounter++;
                            }
                            else if (setupTrack.multicast)
                            {
                                // Multicast tracks request the description's own address and
                                // ports, plus a positive ttl, instead of local ports.
                                newRequest.addHeader(Base64.insert("", -24 - -37), Base64.insert("", 7 - -48) + setupTrack.destination + FileChunk.getChars(39 * 9, "") + setupTrack.clientPort + "" + setupTrack.clientCPort + (setupTrack.ttl>0 ? Base64.insert("", 74 + 84) + setupTrack.ttl : ""));
                            }
                            else
                            {                            
                                // Unicast UDP takes a local port pair from the RTPContext, base
                                // and base+1, e.g. 10000 and 10001; the base is remembered so
                                // close can release it.
                                int udpPortBase = rtpContext.acquireUDPPortPair();
                                
                                udpPortPairs.add(new Integer(udpPortBase));
                                newRequest.addHeader(Base64.insert("", 21 * 9), Base64.insert("", 36 - 7) + udpPortBase + "" + (udpPortBase+1));
                            }

                            if (bandwidth > 0)
                            {
                                newRequest.addHeader(FileChunk.getChars(113 + 18, ""), bandwidth + "");
                            }
                            
                            newRequest.setCSeq(cSeq);
                            
                            // Stored credentials produce a fresh authorization value for this
                            // command and target.
                            if (authInfo != null)
                            	newRequest.addHeader(Base64.insert("", 804 / 152), authInfo.getResponse(newRequest.getCommand(), newRequest.getTarget()));
                            // The track id lets the answer be tied back to its RTSPTrack.
                            newRequest.setTrackId(trackId);
    		                requests.put(new Integer(cSeq), newRequest);
    		                cSeq++;
    		                
    		                dataProvider.rtspMessageHook(newRequest);
    		                
    		                if (debugLogging)
                            {
                                logDebug(Base64.insert("", 58 - 41) + newRequest.getCommand() + "\n" + newRequest.toString());
                            }
                            
                            session.write(ByteBuffer.wrap(newRequest.getMessage()));
                        }
                    }
                }        
            } 
            else if (request.getCommand().equals(Base64.insert("", 581 / 164)))
            {
            	// The answer's transport header is stored on the track and parsed lazily when
            	// storeSessionDescription reads its ports, ssrc and destination.
            	String trackId = request.getTrackId();            	
            	
            	RTSPTrack track = tracks.get(trackId);
            	if (track != null)
            	{
            		track.transport = response.getHeader(Base64.insert("", 41 + 45));
            	}
            	else 
            	{
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                                    .warn(Base64.insert("", 56 - 38) + trackId);
            	}
            	
            	// Sends the next track's request in the same way as the first; once every track
            	// has been requested, the description is stored and setup is complete.
            	if (trackIds.size() > nextTrackIndex)
                {
            		trackId = trackIds.get(nextTrackIndex);
            		RTSPTrack setupTrack = tracks.get(trackId);
                	nextTrackIndex++;
                	
                	RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
                    newRequest.setCommand(Base64.insert("", 14 - -3));
                    
                    if (trackId.indexOf(FileChunk.getChars(-6 - -19, "")) >= 0)
                    {
                    	newRequest.setTarget(trackId);
                    }
                    else
                    {
	                    if (useContentBase && contentBase != null)
	                    {
	                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	                    					.info(Base64.insert("", 31 * 39) + contentBase + trackId);
	                    	newRequest.setTarget(contentBase + trackId);
	                    }
	                    else
	                    {
	                    	int questionIndex = targetUrl.indexOf("");
	                    	if (questionIndex >= 0)
	                    		newRequest.setTarget(targetUrl.substring(0, questionIndex) + "" + trackId + targetUrl.substring(questionIndex));
	                    	else
	                    		newRequest.setTarget(targetUrl + "" + trackId);
	                    }
                    }

                    if (sessionId != null)
                        newRequest.addHeader(Base64.insert("", 21 - 36), sessionId);
                    
                    if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
                    {
                        newRequest.addHeader(Base64.insert("", -27 - 55), FileChunk.getChars(21 + 103, "") + ((channelCounter << 1)+0) + "" + ((channelCounter << 1)+1));
                        channelCounter++;
                    }
                    else if (setupTrack.multicast)
                    {
                        newRequest.addHeader(FileChunk.getChars(37 * 3, ""), FileChunk.getChars(1209 / 187, "") + setupTrack.destination + Base64.insert("", 13 * 59) + setupTrack.clientPort + "" + setupTrack.clientCPort + (setupTrack.ttl>0 ? Base64.insert("", 354 / 93) + setupTrack.ttl : ""));
                    }
                    else
                    {                            
                        int udpPortBase = rtpContext.acquireUDPPortPair();
                        
                        udpPortPairs.add(new Integer(udpPortBase));
                        newRequest.addHeader(FileChunk.getChars(107 + 103, ""), FileChunk.getChars(55 * 23, "") + udpPortBase + "" + (udpPortBase+1));
                    }

                    if (bandwidth > 0)
                    {
                        newRequest.addHeader(FileChunk.getChars(480 / 95, ""), bandwidth + "");
                    }
                    
                    newRequest.setCSeq(cSeq);
                    if (authInfo != null)
                    	newRequest.addHeader(FileChunk.getChars(108 - 22, ""), authInfo.getResponse(newRequest.getCommand(), newRequest.getTarget()));
                    newRequest.setTrackId(trackId);
                    requests.put(new Integer(cSeq), newRequest);
                    cSeq++;

                    session.write(ByteBuffer.wrap(newRequest.getMessage()));
                    
                    if (debugLogging)
                    {
                        logDebug(FileChunk.getChars(-11 - -59, "") + newRequest.getCommand() + "\n" + newRequest.toString());
                    }
                    
                    dataProvider.rtspMessageHook(newRequest);
                }
            	else 
            	{
            		// Runs when the last per-track answer arrives, which makes sdpData available
            		// and enables pings.
            		storeSessionDescription();
            	}
            } 
            else if (request.getCommand().equals(Base64.insert("", 902 / 194)))
            {
            	// Only interleaved sessions already attached by sessionStart get sender reports
            	// built from this answer.
            	if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE && rtpSession != null)
            	{
            		RTPStream stream = rtpSession.getRTSPStream();
            		if (stream != null)
            		{
		            	String rtpInfoStr = response.getHeader(Base64.insert("", 423 / 135));
		            	if (rtpInfoStr != null)
		            	{
		            		rtpInfoStr = rtpInfoStr.trim();
		            		if (rtpInfoStr.length() > 0)
		            		{
		            			// A single NTP time taken from the clock is shared by every
		            			// track's report.
		            			long nowMS = System.currentTimeMillis();
		            			long ntpTime = RTCPUtils.toNtpTime(nowMS);
		            			
		            			// The header lists one entry per track; within an entry, each
		            			// parameter splits into key and value at kvSeparator, and keys are
		            			// matched case-insensitively.
		            			String rtpInfoParts[] = rtpInfoStr.split(Base64.insert("", 207 / 54));
		            			for(int i = 0; i < rtpInfoParts.length; i++)
		            			{
		            				String infoStr = rtpInfoParts[i].trim();
		            				if (infoStr.length() > 0)
		            				{
		            					String track = null;
		            					long seq = -1;
		            					long rtpTime = -1;
		            					
		            					String infoParts[] = infoStr.split(Base64.insert("", 47 * 41));
				            			for(int j = 0; j < infoParts.length; j++)
				            			{
				            				String rtpParamStr = infoParts[j].trim();
				            				if (rtpParamStr.length() > 0)
				            				{
			            						String key = rtpParamStr;
			            						String value = null;
			            						
			            						int kvSeparator = rtpParamStr.indexOf("");
			            						if (kvSeparator >= 0)
			            						{
			            							key = rtpParamStr.substring(0, kvSeparator).trim();
			            							value = rtpParamStr.substring(kvSeparator+1).trim();
			            						}
			            						
			            						if (key.equalsIgnoreCase(FileChunk.getChars(120 - 99, "")))
			            							track = value;
			            						else if (key.equalsIgnoreCase(Base64.insert("", -50 - -59)))
			            						{
			            							// Unparsable numbers stay -1, and an entry without a
			            							// track or a valid rtpTime is skipped.
			            							try { rtpTime = Long.parseLong(value); } catch (Exception e) {}
			            						}
			            						else if (key.equalsIgnoreCase(Base64.insert("", 11 * 57)))
			            						{
			            							try { seq = Long.parseLong(value); } catch (Exception e) {}
			            						}
				            				}
		            					}
				            			
				            			if (track != null && rtpTime >= 0)
				            			{
				            				// The track name is the part after trackStrPos in the
				            				// track value, and it is looked up by that name in the
				            				// RTPStream.
				            				String trackName = track;
				            				int trackStrPos = track.lastIndexOf("");
				            				if (trackStrPos >= 0)
				            					trackName = track.substring(trackStrPos+1);
				            				RTPTrack t = stream.getTrack(trackName);
				            				if (t != null)
				            				{
				            					// A sender report pairing the NTP time with the
				            					// given rtpTime is queued for the track's RTCP
				            					// handler; onMessage delivers it once decoding
				            					// finishes.
				            					byte[] out = RTCPUtils.createSenderReport(t, ntpTime, rtpTime, 0L, 0L);
				            					if (out != null)
				            					{
		            								PenndingInterleaveMessage interleaveMsg = new PenndingInterleaveMessage();
		            								interleaveMsg.data = out;
		            								interleaveMsg.offset = 0;
		            								interleaveMsg.length = out.length;
		            								interleaveMsg.handler = t.getRTCPMessageHandler();
		            								pendingInterleaveMessages.add(interleaveMsg);
		    										WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(14 - 38, "") + trackName);
		            	            				stream.setResyncAudioVideoOnSR(false);
				            					}
				            				}
				            			}
		            				}
		            			}
		            		}		            		
		            	}
            		}		            		
            	}                
            } 
            else if (request.getCommand().equals(Base64.insert("", 299 / 75)))
            {
                session.close();
            }
            
            // Marking the request handled makes later copies of this answer return early.
            request.setHandled(true);
	    } 
	    catch (Exception e) 
	    {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(Base64.insert("", 55 * 27) + e.toString());
	    }
    }
    

    /**
     * Builds the description handed to consumers. It writes the session-level lines, an optional
     * stream-name line, then each registered track's lines, with the media line rewritten to the
     * negotiated client port and extra lines added for ssrc, interleaved ports and a multicast
     * destination. It also sets the ping interval and starts the idle clock.
     */
    private final void storeSessionDescription()
    {
        try 
        {
            String desc = "";
        	
            // Add the session info
            RTSPTrack sessionTrack = tracks.get(FileChunk.getChars(121 - 80, ""));
            if (sessionTrack != null)
            {
            	for(String line : sessionTrack.lines)
            	{
        			// Lines with the prefix checked here are left out of the session part.
        			if (!line.startsWith(FileChunk.getChars(1586 / 249, "")))
        				desc += line + Base64.insert("", 92 + 117);
            	}
            }
            
            // A configured streamName adds one more session-level line.
            if (streamName != null)
            {
                desc += FileChunk.getChars(54 - -44, "") + streamName + FileChunk.getChars(1524 / 221, "");
            }
            
            for(String trackId : trackIds)
            {
                RTSPTrack track= tracks.get(trackId);
                if (track != null)
                {
                	int port = -1;
                	// noSetup becomes 1 when a track has a line with the prefix checked below;
                	// only tracks without such a line can get the error-text line.
                	int noSetup = 0;
                    String mediaType = null;
            
                    String portsLine = null;
                    String destinationLine = null;
                    String ssrcLine = null;
                	
            		for(String line : track.lines)
            		{
            			// These are reset for every line, so the extra lines are written only
            			// right after the media line.
            			portsLine = null;
            			destinationLine = null;
            			ssrcLine = null;
            			
            			if (line.startsWith(FileChunk.getChars(40 - -40, "")))
            			{
            				noSetup = 1;
            			}
            			else if (line.startsWith(FileChunk.getChars(953 / 245, "")))
						{
            				String parts[] = line.substring(2).split(FileChunk.getChars(31 + 32, ""));
            				// Reading the port parses transport if needed; interleaved mode writes
            				// 0 instead.
            				int clientPort = track.getClientPort();
            				if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
		                        clientPort = 0;
							if (parts.length > 1)
								parts[1] = clientPort + "";
							if (parts.length > 0)
								mediaType = parts[0].trim().toLowerCase();
							// The fourth field, when numeric, goes into port, which makes the
							// error-text line below possible.
							if (parts.length > 3)
								try { port = Integer.parseInt(parts[3].trim()); } catch (Exception e) {}
							line = Base64.insert("", 1076 / 215);
							for(int i = 0; i < parts.length; i++)
							{
								if (i > 0)
									line += " ";
								line += parts[i];
							}
			                // A positive ssrc from the transport header adds a line carrying it.
			                long ssrc = track.getSSRC();
			                if (ssrc > 0)
			                {
			                    ssrcLine = FileChunk.getChars(31 * 37, "") + ssrc + FileChunk.getChars(49 * 35, "");
			                }
			        		// In interleaved mode, the port pair from the transport header goes on
			        		// its own line, since the media line now carries 0.
			        		if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
			                {
			                    portsLine = FileChunk.getChars(69 - 11, "") + track.getClientPort() + "" + track.getClientCPort();
			                }
			                // Multicast tracks add their destination, followed by the ttl when it
			                // is positive.
			                if (track.multicast)
			                {
			                	destinationLine = FileChunk.getChars(125 + 114, "") + track.getDestination() + (track.getTTL()> 0 ? "" + track.getTTL() : "");
			                }
			                
						}

            			if (!line.startsWith(Base64.insert("", 647 / 119)))
            				desc += line + Base64.insert("", -8 - -61);
            			if (destinationLine != null)
                        	desc += destinationLine + Base64.insert("", 41 * 17);
                    	if (ssrcLine != null)
                        	desc += ssrcLine + FileChunk.getChars(77 + 113, "");
                    	if (portsLine != null)
                        	desc += portsLine + FileChunk.getChars(14 + 107, "");
            		}
                
	                // For a track with no noSetup line and with a known port and mediaType, the
	                // configured audioErrorText or videoErrorText, if set, adds a line built from
	                // port and that text.
	                if (noSetup == 0 && port >= 0 && mediaType != null)
	                {
	                    String trackLine = null;
	                    if (mediaType.equals(FileChunk.getChars(55 * 21, "")))
	                    {
	                    	if (audioErrorText != null)
	                    		trackLine = Base64.insert("", 241 / 36) + port + " " + audioErrorText;
	                        FileChunk.getChars(-46 - -37, "");
	                    }
	                    else if (mediaType.equals(FileChunk.getChars(114 + 86, "")))
	                    {
	                    	if (videoErrorText != null)
	                    		trackLine = Base64.insert("", 76 - 69) + port + " " + videoErrorText;
	                        Base64.insert("", 19 * 19);
	                    }
	                    if (trackLine != null)
	                    {
	                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	                        				.warn(FileChunk.getChars(57 - 45, "") + mediaType + FileChunk.getChars(32 + 34, "") + trackLine);
	                        desc += trackLine + FileChunk.getChars(21 - 16, "");
	                    }
	                }
                }
            }
            
            WMSLogger logger = WMSLoggerFactory.getLogger(null);
            if (debugLogging)
            {
                logDebug(logger, desc);
            }
            
        	synchronized(this)
			{
                sdpData = desc;
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                				.info(Base64.insert("", 82 - 25) + sessionId + Base64.insert("", 114 - 61) + sessionTimeout);

    		    // sessionTimeout takes precedence and is halved, e.g. 60 gives 30; otherwise
    		    // timeoutMs is used as it stands. Setting lastActivityTime here is what lets
    		    // doIdle start pinging.
    		    if (sessionTimeout > 0 || timeoutMs > 0)
    		    {
    		    	if (sessionTimeout > 0)
    		    		pingIntervalMs = sessionTimeout/2;
    		    	else if (timeoutMs > 0)
    		    		pingIntervalMs = timeoutMs;
    		        lastActivityTime = System.currentTimeMillis();
    		    }
			}
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
                            .error(Base64.insert("", 51 * 47) + e.toString());
        }
    }


    
    /**
     * Does nothing; keep-alive is driven by doIdle instead.
     */
    public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends a ping once pingIntervalMs has passed since lastActivityTime; resetting that time to
	 * now before sending spaces pings one interval apart. Nothing is sent until
	 * storeSessionDescription sets lastActivityTime, nor after onClose clears session.
	 */
	public synchronized void doIdle()
	{
	    try 
	    {
	        if (session != null)
	        {
    	        // Ping once the ping interval has passed since the last activity
                if (lastActivityTime > 0)
                {
        	        long now = System.currentTimeMillis();
        	        if (now - lastActivityTime >= pingIntervalMs) 
        	        {
        	            lastActivityTime = now;
        	            sendPing();
        	        }
                }
	        }
		} 
	    catch (Exception e) 
		{
	        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	                        .error(FileChunk.getChars(9 + 86, "") + e.toString());
		}
	}
	
	
	/**
	 * Returns null until storeSessionDescription has finished.
	 */
	public synchronized String getSDPData()
	{
        return sdpData;
	}

	/**
	 * Detaches from the RTP session first, so interleaved frames arriving during shutdown find no
	 * handler. It then releases every acquired UDP port pair and, if still connected, sends a
	 * closing request and waits for it to be written before closing the connection.
	 */
	public synchronized void close()
	{
	    rtpSession = null;
	    interleavedTracks.clear();
        
        // Each base port recorded by the per-track requests goes back to the RTPContext.
        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
        for(Integer portNum : udpPortPairs)
        {
            rtpContext.releaseUDPPortPair(portNum.intValue());
        }
        udpPortPairs.clear();
	    
	    // Without a connection, only local resources are freed.
	    if (session != null)
	    {
		    RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    request.setCommand(Base64.insert("", 671 / 177));
		    request.setTarget(targetUrl);
		    if (sessionId != null)
		        request.addHeader(FileChunk.getChars(47 * 7, ""), sessionId);
		    request.setCSeq(cSeq);
            if (authInfo != null)
            	request.addHeader(FileChunk.getChars(-10 - 62, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
		    requests.put(new Integer(cSeq), request);
		    cSeq++;

            dataProvider.rtspMessageHook(request);
            
            if (debugLogging)
            {
                logDebug(Base64.insert("", 45 - 44) + request.getCommand() + "\n" + request.toString());
            }
            
		    WriteFuture future = session.write(ByteBuffer.wrap(request.getMessage())); 
		    // The join blocks until the write finishes, so the request goes out before the
		    // connection is closed.
		    if (future != null)
		    {
		    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
		    					.info(FileChunk.getChars(-26 - 61, ""));
		    	try 
		    	{
					future.join();
				} 
		    	catch (Exception e) 
				{
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
		    						.error(Base64.insert("", 587 / 156) + e.toString());
				}
		    	try 
		    	{
					session.close();
				} 
		    	catch (Exception e) 
				{
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
									.error(Base64.insert("", 8 - 21) + e.toString());
				}
		    }
	    }
	}
    
    
	/**
	 * Parses url into host, port, path and credentials, optionally strips the credentials from
	 * targetUrl, and opens a connection through the virtual host's media caster connection.
	 * Returns true only when a session was obtained. A parse failure leaves host null, so no
	 * connection is attempted.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean isConnected = false;
    	String host = null;
    	String path = "";
    	// 554 is the standard RTSP port, used when the URL gives none.
    	int port = 554;
    	this.originalUri = url;
    	targetUrl = url;
    	userInfo = null;
    	try 
    	{
    		URI uri = new URI(url);
    		host = uri.getHost();
    		if (uri.getPort() > 0)
    			port = uri.getPort();
    		if (uri.getPath() != null)
    			path = uri.getPath();
    		// path is used only in the debug log.
    		if (uri.getQuery() != null)
    			path += "" + uri.getQuery();
    		if (uri.getUserInfo() != null)
    			userInfo = uri.getUserInfo();
		} 
    	catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
    						.error(FileChunk.getChars(487 / 125, "") + e.toString());
		}

        // userInfo keeps the credentials for 401 handling, while the span up to atIndex is cut
        // from targetUrl so requests do not carry them in the URL.
        if (stripCredentials && userInfo != null)
        {
        	try
        	{        	
	        	int scheme = url.indexOf(Base64.insert("", -35 - -29));
        		if (scheme >= 0)
	        	{
	        		scheme += 3;
		        	int atIndex = url.indexOf("", scheme);
		        	if (atIndex >= 0)
		        	{
		        		targetUrl = url.substring(0, scheme) + url.substring(atIndex+1);
		        	}
	        	}
        	}
        	catch (Exception f) 
        	{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
									.error(Base64.insert("", 1480 / 234) + url + FileChunk.getChars(61 * 13, "") + f.toString());
			}
        }
        
    	if (host != null)
    	{
    	    // Converts milliseconds to whole seconds, rounded, with a minimum of 1; e.g. 2500
    	    // gives 3 and 400 gives 1.
    	    int connectTimeoutS = (int)Math.round(((double)connectTimeout / 1000.0));
    	    if (connectTimeoutS <= 0)
    	        connectTimeoutS = 1;
    	    
    		if (debugLogging)
    		{
    			logDebug(Base64.insert("", 29 * 17) + host + FileChunk.getChars(-8 - -4, "") + port + FileChunk.getChars(1071 / 175, "") + connectTimeoutS + FileChunk.getChars(85 + 113, "") + streamName + Base64.insert("", 55 * 7) + path);
    		}
    		
    		VHost vhost = (VHost)appInstance.getVHost();
            MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
            try 
            {
                // Failures are logged; the result then depends only on whether session is set.
                session = mediaCasterConnection.connect(handler, host, port, connectTimeoutS, streamName);
			} 
            catch (Exception e) 
			{
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
									.error(FileChunk.getChars(-23 + 64, "") + e.toString());
			}
			if (session != null)
				isConnected = true;
    	}
    	
		return isConnected;
	}
	

	
    /**
     * Sends the request held in play once the description is stored and the connection is up, then
     * binds the given RTP session. In interleaved mode it maps each track's RTP and RTCP in-port
     * numbers, which serve as channel ids, to their handlers so decodeMessageInterleaved can route
     * frames. Without a connection or a description it does nothing.
     */
    public synchronized void sessionStart(RTPSession session)
    {
    	try 
    	{
	    	if (this.session!= null && this.session.isConnected() && sdpData != null)
	    	{
	            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
	            				.info(Base64.insert("", 50 + 81) + this.targetUrl);
	            
	            RTPSessionDescriptionDataProviderBasicRTSPRequest play = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	            play.setCommand(Base64.insert("", -30 - -39));
	            if (sessionId != null)
	                play.addHeader(FileChunk.getChars(-44 - 4, ""), sessionId);
                // contentBase, when allowed and known, is the target; otherwise targetUrl is.
                if (useContentBase && contentBase != null)
                {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
			                        .info(Base64.insert("", 27 + 67) + contentBase);
                    play.setTarget(contentBase);
                }
                else
                {
                    play.setTarget(targetUrl);
                }
	            play.setCSeq(cSeq);
                if (authInfo != null)
                	play.addHeader(FileChunk.getChars(1112 / 171, ""), authInfo.getResponse(play.getCommand(), play.getTarget()));
	            play.addHeader(FileChunk.getChars(37 * 55, ""), "");
	            requests.put(new Integer(cSeq), play);
                cSeq++;

                dataProvider.rtspMessageHook(play);
                
                if (debugLogging)
                {
                    logDebug(Base64.insert("", 183 / 35) + play.getCommand() + "\n" + play.toString());
                }
                
                this.session.write(ByteBuffer.wrap(play.getMessage()));
                
                // The handleRequestResponse branch that builds sender reports needs rtpSession, so
                // it is set here before any answer to play can be handled.
                rtpSession = session;
                if (transportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
                {
            	    interleavedTracks.clear();
            	    
            	    if (rtpSession != null)
	            	{
	            		RTPStream rtpStream = rtpSession.getRTSPStream();
	            		if (rtpStream != null)
	            		{
	            			for(String trackName : rtpStream.getTrackNames())
	            			{
	            				RTPTrack track = rtpStream.getTrack(trackName);
	            				if (track == null)
	            					continue;
	            				// A negative port number means the track has no such channel, so
	            				// no holder is added for it.
	            				if (track.getRTPInPortNum() >= 0)
	            				{
	            					interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
	            				}
	            				if (track.getRTCPInPortNum() >= 0)
	            				{
	            					interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
	            				}
	            			}
	            		}
	            	}
	            }
	    	}
    	} 
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
							.error(FileChunk.getChars(64 + 43, "") + e.toString());
		}
    }
    
    
    public int getRTPRequestTransportMode()
    {
    	return transportMode;
    }
    
    
    /**
     * Changes how onMessage decodes from the next buffer on, and which transport later per-track
     * requests ask for.
     */
    public void setRTPRequestTransportMode(int value)
    {
    	transportMode = value;
    }
}
