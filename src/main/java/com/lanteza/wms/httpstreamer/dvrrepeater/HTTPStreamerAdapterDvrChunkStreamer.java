/*
 * Serves HTTP requests that ask for a range of recorded DVR chunks of a stream and writes them
 * back as one serialized body. service sorts each connection message: idle messages either retry a
 * stored pending request or close connections that sit idle or whose queued writes stop draining,
 * while other messages go to serviceMsg. serviceMsg normalizes the path, records close-on-idle
 * from a request header and hands matching paths to onDvrChunk. onDvrChunk decodes a streaming URL
 * from a header, finds or creates the one streaming session kept per application instance in
 * sessionIdMap, runs validation, domain, accept and redirect checks, then resolves the stream
 * manager and calls canRepeat, collectChunks and serialize. Every failing check answers 403; a
 * request that ends without a result answers 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class handed to the logger factory on every logging call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set once in init from the logger's debug level, so later level changes do not affect it; it
	 * guards the verbose info logging so those message strings are built only when needed.
	 */
	protected boolean debugLog = false;

	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;		
	
	/**
	 * Milliseconds a stored pending request may age, counted from its creation time, before an
	 * idle message drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed, once it has
	 * nothing left queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before a keep-alive connection is closed; also how long a write backlog
	 * may stay the same size before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content type sent with every successful chunk response; init can replace it from a property.
	 */
	protected String chunkMimeType = FileChunk.getChars(15 * 55, "");
	
	/**
	 * Maps an application instance's context string to the id of the single streaming session that
	 * all chunk requests for that instance share; it is a concurrent map, so more than one thread
	 * can read and update it.
	 */
	protected Map<String, String> sessionIdMap = new ConcurrentHashMap<String, String>();

	@Override
	public void init()
	{
		super.init();

		// Each property read falls back to the field's current value, so a missing property keeps
		// the default from the declaration.
		chunkMimeType = getProperties().getPropertyStr(Base64.insert("", 1085 / 161), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 29 * 11), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 53 * 11), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", -14 - 4), tcpKeepAliveTimeout);

		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String request)
	{
		int colonIdx = request.indexOf("");
		if (colonIdx >= 0)
			request = request.substring(0, colonIdx);

		// A request the base class matches is accepted as is; otherwise the request is accepted
		// when it contains a fixed substring, and the result is logged when debugLog is set.
		boolean matchFound = super.canHandle(request);

		if (!matchFound)
			matchFound = request.indexOf(Base64.insert("", -53 - -27)) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(19 * 5, "") + request + FileChunk.getChars(577 / 170, "") + matchFound);

		return matchFound;
	}

	/**
	 * Handles every message on a connection: idle messages do housekeeping and any other message
	 * goes straight to serviceMsg with the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(41 * 21, ""));

			// The pending request is cleared before it is retried, so serviceMsg can store it
			// again if it still cannot finish.
			RtmpRequestMessage storedReq = sessionInfo.getAndClearPendingRequest();
			if (storedReq != null)
			{
				serviceMsg(now, session, storedReq, rtmpResponse);

				if (sessionInfo.isPendingRequest())
				{
					// Example: with requestTimeout 8000, a request created at 1000 and still
					// pending at an idle message at 9500 has aged 8500 > 8000, so it is cleared
					// and answered with 404.
					if ((now - storedReq.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 61 * 15) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else	// close the HTTP connection when it is idle or its pending writes stall
			{
				long idleTime = now - session.getLastIoTime();
				long lastBytesToWriteBytes = session.getScheduledWriteBytes();

				boolean sessionClosed = false;

				// With nothing queued to write, the stored backlog size is reset to -1 so a later
				// backlog starts a fresh stall timer.
				if (lastBytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);
					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					long storedBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// Stall check: the backlog counts as stuck only when the previous idle message
					// saw exactly the same byte count. Example: 4096 bytes recorded at 0 and still
					// 4096 at 6000 with tcpKeepAliveTimeout 5000 gives 6000 > 5000, so the
					// connection closes; any change in size records the new size and time and
					// restarts the timer.
					if (storedBytesToWrite != -1 && storedBytesToWrite == lastBytesToWriteBytes)
					{
						if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(lastBytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Touching the HTTP sessions attached to this connection keeps them from expiring
				// while the connection stays open.
				if (!sessionClosed)
				{
					for (IHTTPStreamerSession httpSession : sessionInfo.getHTTPSession())
						httpSession.touch(now);
				}
			}
		}
		else
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Only requests whose path ends with a fixed suffix reach onDvrChunk; any other path leaves
	 * the response untouched here. Exceptions are logged and swallowed so the caller still gets
	 * the response as it stands.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(17 * 17, ""));
			
			String path = rtmpRequest.getPath();
			// Drops one trailing character when the path ends with the given suffix, before
			// logging and matching.
			if (path.endsWith(Base64.insert("", 61 * 43)))
				path = path.substring(0, path.length() - 1);
	
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 456 / 140) + path);
	
			// Wraps the connection-level request and response in the HTTP views that onDvrChunk
			// and createSession read headers from and write to.
			HTTPStreamerRequest httpRequestBase = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponseBase = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
			
			String connectionHeader = httpRequestBase.getHeader(FileChunk.getChars(-28 - 4, ""));
			
			boolean closeOnIdle = false;
			// The header is compared without case; a missing header leaves closeOnIdle false, so
			// service closes the idle connection only after tcpKeepAliveTimeout.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.getChars(11 * 51, "")))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);

			int colonIdx = path.indexOf("");
			if (colonIdx >= 0)
				path = path.substring(0, colonIdx);
			
			if (path.endsWith(Base64.insert("", 124 - 41)))
				onDvrChunk(now, session, vhost, httpRequestBase, httpResponseBase);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1347 / 235, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a HTTPStreamerSessionDvrChunk from request headers and the remote address, then
	 * registers it through the three-argument createSession with the given id, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();

		httpSession.setReferrer(httpReq.getHeader(Base64.insert("", 760 / 126)));

		String localAddress = httpReq.getHeader(Base64.insert("", 551 / 154));
		int localPort = httpReq.getServerPort();

		// The header may carry a port after a separator; when that part does not parse as an int,
		// the request's server port stays, but the address is still cut at the separator.
		if (localAddress != null)
		{
			int idx = localAddress.indexOf("");
			if (idx >= 0)
			{
				try
				{
					localPort = Integer.parseInt(localAddress.substring(idx + 1));
				}
				catch (Exception e)
				{
				}
				localAddress = localAddress.substring(0, idx);
			}
		}

		httpSession.setServerIp(localAddress);
		httpSession.setServerPort(localPort);

		String uriStr = httpReq.getHeader(Base64.insert("", 1061 / 173));
		String query = null;
		if (uriStr != null)
		{
			uriStr = HTTPStreamerUtils.urlDecode(uriStr);

			// The URI header is URL-decoded and split into path and query only when the separator
			// is past the first character; at index 0 or when absent, the whole string is the URI
			// and the query stays null.
			int idx = uriStr.indexOf("");
			if (idx > 0)
			{
				query = uriStr.substring(idx + 1);
				uriStr = uriStr.substring(0, idx);
			}
		}

		httpSession.setUri(uriStr);
		httpSession.setQueryStr(query);
		httpSession.setUserAgent(httpReq.getHeader(FileChunk.getChars(44 - 23, "")));
		httpSession.setCookieStr(httpReq.getHeader(FileChunk.getChars(7 + 69, "")));
		// The client IP comes from the connection's remote address, not from a header.
		httpSession.setIpAddress(httpReq.getRemoteAddr());

		// add the stream domain string to session 
		httpSession.addStreamDomainStr(streamDomainStr);
		
		// register the session with the application instance
		createSession(httpSession, appInstance, sessionId);

		return httpSession;
	}

	/**
	 * Runs a chain of checks in which each failure sets 403 and isDone. A request that sets
	 * nothing, because the URL header is absent, no application context is found, the session is
	 * inactive or an exception is thrown, gets 404 from the block at the end.
	 */
	public void onDvrChunk(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean isDone = false;
		boolean isPending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 1 - 51));
		
		// Payload bytes written, fed into the stream's and the session's IO counters.
		int bytesWritten = 0;
		
		// read the streaming URL from the request header
		try
		{
			// The streaming URL arrives URL-encoded in a request header, not in the request path.
			String encodedUrl = httpReq.getHeader(FileChunk.getChars(55 * 29, ""));
			if (encodedUrl != null)
			{
				String streamingUrl = HTTPStreamerUtils.urlDecode(encodedUrl);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(29 - 35, ""), FileChunk.getChars(37 * 53, ""), streamingUrl));

				// parse the encoded URL
				DvrStreamingURL dvrStreamingUrl = new DvrStreamingURL(streamingUrl, 2);
				
				// get components of the URL
				String appName = dvrStreamingUrl.getAppName();
				String appInstanceName = dvrStreamingUrl.getAppInstanceName();
				String streamName = dvrStreamingUrl.getStreamName();
				String versionedStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				// A null result from the versioned-name parse falls back to the raw stream name.
				if (versionedStreamName == null)
					versionedStreamName = streamName;
				String queryStr = dvrStreamingUrl.getQueryStr();
				 
				// get the HTTP streamer application context
				String adapterName = getAdapterName();
				IHTTPStreamerApplicationContext httpStreamerContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (httpStreamerContext == null)
				{
					// log the error
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(Base64.insert("", 35 * 33), Base64.insert("", 107 - 43), streamingUrl, adapterName));					
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerContext.getAppInstance();

					// Sets the thread context to this application instance before the session and
					// stream manager calls that follow.
					setThreadContext(appInstance);
					
					// The domain string depends only on the application instance, so the domain
					// check below compares instances, not streams.
					String validStreamDomainStr = getStreamDomainStr(appInstance, versionedStreamName);

					// get the DVR id
					boolean isDvrRecording = true;
					boolean isRepeater = isRepeater(appInstance);
					String dvrStreamManagerId = determineDvrId(isDvrRecording, isRepeater);
					
					// parse the URL
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(streamingUrl);
					
					// look for repeater session id
					String sessionIdUniqueKey = appInstance.getContextStr();

					String repeaterSessionId = sessionIdMap.get(sessionIdUniqueKey);
					HTTPStreamerContext vhostStreamerContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpStreamerSession = null;
					if (repeaterSessionId != null)
						httpStreamerSession = vhostStreamerContext.getSessions().getSession(repeaterSessionId);
					
					// create a new session if required
					boolean createdSession = false;
					if (httpStreamerSession == null)
					{
						httpStreamerSession = createSession(httpReq, appInstance, repeaterSessionId, validStreamDomainStr);
						sessionIdMap.put(sessionIdUniqueKey, httpStreamerSession.getSessionId());
						createdSession = true;
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, versionedStreamName);

					boolean sessionIsActive = true;
					if (httpStreamerSession != null)
					{
						// validate/authenticate the session
						if (!httpStreamerSession.isValidated())
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 35 - 14), httpStreamerSession, httpReq.getRemoteAddr());
						
						// touch the session
						httpStreamerSession.touch(now);
						
						sessionIsActive = httpStreamerSession.isActive();
						
						// attach HTTP session to RTMP session
						sessionInfo.addHTTPSession(httpStreamerSession);
					}

					// A session that is still not validated after the attempt above is denied with
					// 403.
					if (!httpStreamerSession.isValidated())
					{
						// log the error
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(26 - 7, ""));

						// set the response - Deny
						httpRes.setResponseCode(403);
						isDone = true;
					}
					else
					{
						// A new session is announced only after it passes validation, so a
						// rejected new session is never announced.
						if (createdSession)
							notifySessionCreate(httpStreamerSession, appInstance);

						boolean isValidStreamDomainStr = httpStreamerSession.isValidStreamDomainStr(validStreamDomainStr);
						// A domain mismatch blocks the request only when stream domain protection
						// is active for this application context.
						if (!isValidStreamDomainStr && httpStreamerContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(29 - 14, ""), FileChunk.getChars(88 + 55, ""), streamingUrl, validStreamDomainStr));
							
							httpRes.setResponseCode(403);
							isDone = true;
						}
						else if (sessionIsActive)
						{
							// make sure session is still valid
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(39 * 51, ""), Base64.insert("", 989 / 238), streamingUrl));

								// send bad request
								httpRes.setResponseCode(403);
								isDone = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(-60 - -3, "") + streamingUrl + Base64.insert("", 742 / 121) + httpStreamerSession.getSessionId() + FileChunk.getChars(965 / 222, "")
										+ httpStreamerSession.getRedirectSessionURL());
								// The session writes the redirect into the response itself.
								httpStreamerSession.doSessionRedirect(httpRes);
								isDone = true;
							}
							else
							{
								// get the stream manager
								IDvrStreamManager streamManager = resolveStreamManager(appInstance, dvrStreamManagerId, streamName);
								if (streamManager == null)
								{
									// log the error
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(13 - 7, ""), Base64.insert("", -34 - 42), streamingUrl, streamName));

									// send bad request
									httpRes.setResponseCode(403);
									isDone = true;
								}
								else
								{
									// is this capable of repeating
									ArrayList<Integer> types = fragmentId.getTypes();
									int startIndex = fragmentId.getStartIndex();
									int endIndex = fragmentId.getEndIndex();
									
									if (!canRepeat(streamManager, streamName, types, startIndex, endIndex))
									{
										// send bad request
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 689 / 147), FileChunk.getChars(9 * 61, ""), streamingUrl, streamName));
										httpRes.setResponseCode(403);
										isDone = true;
									}
									else
									{
										// collect the requested chunks
										DvrRawChunksHolder chunkCollection = collectChunks(streamManager, streamName, types, startIndex, endIndex);
										// A null holder or one with no chunks is answered with
										// 403.
										if (chunkCollection != null && chunkCollection.getNumberChunks() > 0)
										{
											// Play is logged once per session;
											// checkAndSetPlayLogged returns the earlier flag and
											// sets it.
											if (!httpStreamerSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), FileChunk.getChars(927 / 170, ""), "", 200, httpStreamerSession.getStreamName());
	
											// set the response headers
											httpRes.setHeader(FileChunk.getChars(3 - 26, ""), chunkMimeType);	
											// The cast requires this adapter's application context
											// to be a
											// HTTPStreamerApplicationContextDvrChunkStreamer; any
											// other type throws ClassCastException, which the
											// outer catch logs, leaving the request to end with
											// 404.
											httpRes.setHeader(FileChunk.getChars(368 / 87, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer) httpStreamerContext).getCacheControl());
											httpRes.setHeader(Base64.insert("", 49 * 9), getHTTPDate());
	
											OutputStream out = httpRes.getOutputStream();
											
											IFasterByteArrayWriteReference fbaWriteRef = null;
											// When the output stream implements
											// IFasterByteArrayWriteReference, the payload is
											// written through that interface with the flag true;
											// otherwise a plain write is used.
											if (out instanceof IFasterByteArrayWriteReference)
												fbaWriteRef = (IFasterByteArrayWriteReference) out;
											
											// serialize the object body
											byte[] payload = chunkCollection.serialize();
											// A holder that fails to serialize is answered with
											// 403.
											if (payload == null)
											{
												// send bad request
												WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(814 / 217, ""), FileChunk.getChars(50 - 10, ""), streamingUrl, streamName, startIndex, endIndex));
												httpRes.setResponseCode(403);
												isDone = true;
											}
											else
											{
												// write the object body
												if (fbaWriteRef != null)
													fbaWriteRef.write(payload, 0, payload.length, true);
												else
													out.write(payload, 0, payload.length);
												
												// determine how many bytes were repeated
												bytesWritten += payload.length;
												
												if (httpStreamerSession != null)
												{
													// update the io performance
													IMediaStream mediaStream = httpStreamerSession.getStream();
													if (mediaStream != null)
														mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
	
													// update the IO performance counter
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpRes.getHeaderSize(), 1);
												}
	
												// we're done
												isDone = true;
											}
										}
										else
										{
											// log the error
											WMSLoggerFactory.getLogger(loggerClass).warn(
													String.format(FileChunk.getChars(48 - -3, ""), Base64.insert("", 33 * 59), streamingUrl, streamName, startIndex, endIndex));
	
											// send bad request
											httpRes.setResponseCode(403);
											isDone = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -8 - 16) + e.toString());
			e.printStackTrace();
		}

		if (!isDone)
		{
			if (isPending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
			else
				httpRes.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the vhost name joined directly to the instance context string; streamName is
	 * ignored, so every stream in one instance shares one domain string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) 
	{
		// return per application instance
		return (appInstance.getVHost().getName() + "" + appInstance.getContextStr());
	}

	/**
	 * The index range and types appear only in the debug log; the answer is false when the manager
	 * or its stream store is missing, or when the store is encrypted and the manager has an empty
	 * repeater shared secret.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return false;

		// log it
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(5 * 23, ""), FileChunk.getChars(-56 - -42, ""), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		// get the stream store
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 5 * 41), Base64.insert("", 21 * 13), streamManager.getContextStr() + "" + streamName));
			return false;
		}

		// encrypted content can only be repeated with a repeater shared secret
		if (streamStore.hasEncryption())
		{
			// make sure that there is a target
			String target = streamManager.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(target))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(18 + 19, ""), FileChunk.getChars(662 / 123, ""), streamStore.getContextStr()));
				return false;
			}
		}
		
		// looks promising
		return true;
	}		
	
	/**
	 * Walks the inclusive range index by index, looking up every type at each index. Example:
	 * start 3, end 4, types [a, b] looks up (a,3), (b,3), (a,4), (b,4). Missing chunks are logged
	 * and skipped, so the holder can be partial; an exception stops the walk but the chunks
	 * already added are returned. When start > end the holder stays empty and the caller answers
	 * 403.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{		
		// anything good
		if (streamManager == null)
			return null;

		// log it
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 803 / 123), Base64.insert("", 254 / 53), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		// the stream store
		IDvrStreamStore streamStore = null;

		// get the stream store
		streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 59 * 43), Base64.insert("", 59 * 33), streamManager.getContextStr() + "" + streamName));
			return null;
		}

		// the collection
		DvrRawChunksHolder chunkCollection = new DvrRawChunksHolder();

		try
		{
			// iterate over the given range
			for (int i = startIndex; i <= endIndex; i++)
			{
				// for each type
				for (int type : types) 
				{
					// get the chunk
					DvrChunk dvrChunk = streamStore.getDvrChunkByIndex(type, i);

					// if chunk is there then update the collection
					if (dvrChunk != null)
					{
						// log it
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(41 * 27, ""), FileChunk.getChars(65 + 117, ""), type, i));

						// update the collection
						addChunkToHolder(chunkCollection, type, i, dvrChunk);
					}
					else
					{
						// log it
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(29 * 33, ""), Base64.insert("", -26 - -30), streamStore.getContextStr(), type, i));						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -54 - 34), FileChunk.getChars(240 / 70, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 111 + 55) + chunkCollection + FileChunk.getChars(10 + 4, "") + chunkCollection.getNumberChunks());
				
		// we are done
		return chunkCollection;
	}
	
	/**
	 * Delegates to DvrStreamManagerUtils.getStreamManager with a fixed true flag; a null result
	 * makes onDvrChunk answer 403.
	 */
	private final IDvrStreamManager resolveStreamManager(IApplicationInstance appInstance, String dvrStreamManagerId, String streamName)
	{
		// log it
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1365 / 213, ""), FileChunk.getChars(55 * 15, ""), appInstance.getContextStr() + "" + streamName));

		// get the stream manager
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, streamName, true);
	}
	
	/**
	 * Wraps the chunk and its index in a DvrRawChunkBlock and appends it, so blocks sit in the
	 * holder in the order collectChunks visits them.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder collection, int type, int index, DvrChunk dvrChunk)
	{
		// creates a receipt for packing to the output stream 
		DvrRawChunkBlock receipt = new DvrRawChunkBlock(9, index, dvrChunk);
				
		// add the pack
		collection.addChunk(receipt);
	}
}
