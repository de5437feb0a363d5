/*
 * Turns raw bytes from an RTSP connection into handled RTSP requests and interleaved RTP frames,
 * and manages the RTP sessions and HTTP tunneling sessions behind them. service is the entry
 * point: it first retries a deferred request, then routes send and idle events by protocol to
 * decodeMessage, the tunneling handlers or handleIdle. decodeMessage splits the byte stream and
 * passes each complete RTSP message to handleMessage, which finds or creates the RTPSession
 * through getSession, authenticates it and dispatches to RTSPCore. Partial data is kept as a
 * leftover on the shared RtmpSessionInfo, and a deferred request is kept there as the pending
 * request, so the next call picks both up.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session using only the RTSP session id stored on the connection's
	 * session info; it never creates one. It returns null when the vhost, RTP context, session
	 * list or stored id is missing, or when no session has that id.
	 */
	static public RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					// The id starts out null, so the session-info lookup below always runs; it is
					// the only source of the id here.
					String rtspSessionId = null;

					// try to figure out if we have an existing session
					// check request
					if (rtspSessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							rtspSessionId = sessionInfo.getRTSPSessionId();
					}

					// try to find existing session
					if (rtspSessionId != null)
						rtpSession = rtpSessions.getSession(rtspSessionId);

				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the RTPSession for one parsed RTSP request. It tries the request's session id first
	 * and then a request header; an id with no matching session is dropped, so the request is
	 * treated as new. When createIfNotFound is set, it resolves the application instance, builds
	 * authentication handlers, checks the connection with the connection counter and registers a
	 * new session. The id is written back to the request only when the request did not carry one
	 * itself, and any session that is found or created is touched.
	 */
	static public RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean createIfNotFound, boolean isSetupRequest)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();
		IVHost vhost = rtspRequest.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String rtspSessionId = null;
		// Stays true only when the request carried no session id, so an id taken from the header
		// or newly created is copied into the request at the end.
		boolean updateRTSPSessionId = true;

		// use the session ID carried by the request
		if (rtspSessionId == null)
		{
			// rtspSessionId is always null here, so this assignment always runs.
			rtspSessionId = rtspRequest.getSessionId();
			updateRTSPSessionId = rtspSessionId == null;
		}

		// retrieve RTSP session ID from a request header
		if (rtspSessionId == null)
			rtspSessionId = rtspRequest.getHeader(FileChunk.getChars(59 * 51, ""));

		// validate the session
		if (rtspSessionId != null)
		{
			// A client id that matches no session is not honoured; clearing it makes the code
			// below issue a fresh id instead.
			rtpSession = rtpSessions.getSession(rtspSessionId);
			// session not found, get new RTSP session ID, need to try to authenticate
			if (rtpSession == null)
				rtspSessionId = null;
		}

		// create a new RTSP session ID
		if (rtspSessionId == null && createIfNotFound)
		{
			// The application and instance names come from the request URL; isSetupRequest is
			// passed through to RTPUrl, which parses the URL differently for SETUP.
			RTPUrl rtspUrl = getRTPUrl(rtspRequest, isSetupRequest);
			String wmsAppName = rtspUrl.getAppName();
			String wmsInstanceName = rtspUrl.getAppInstanceName();

			Object userData = null;

			// authenticating stuff
			IAuthenticateRTSP rtspAuthenticatePlayHandler = null;
			IAuthenticateRTSP rtspAuthenticatePublishHandler = null;

			IApplicationInstance appInstance = null;
			// The vhost application write lock is held while the application and instance are
			// looked up. An unknown application or any exception leaves appInstance null, and then
			// no session is created.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication appContext = vhost.getApplication(wmsAppName);
				if (appContext != null)
				{
					appInstance = appContext.getAppInstance(wmsInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(1620 / 236, "") + wmsAppName + Base64.insert("", 32 + 55));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", -1 - 33) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The request timeout on the connection is replaced by an RTP property of the
				// instance, and the current timeout is kept as the default.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(45 * 9, ""), sessionInfo.getRTSPRequestTimeout()));

				// get supported authentication methods
				String rtspPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both a publish and a play method are configured. If
				// either is missing, both handlers stay null, and handleMessage then answers every
				// request that needs authentication with 403.
				if (rtspPublishAuthenticationMethod != null && rtspPlayAuthenticationMethod != null)
				{
					// create authentication handlers
					IAuthenticate rtspAuthenticateInstance = null;

					// When both methods match, one factory instance serves play and publish.
					// Otherwise each method gets its own instance, which is kept only if it
					// implements IAuthenticateRTSP.
					if (rtspPublishAuthenticationMethod.equals(rtspPlayAuthenticationMethod))
					{
						rtspAuthenticateInstance = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (rtspAuthenticateInstance != null)
						{
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) rtspAuthenticateInstance;
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) rtspAuthenticateInstance;
						}
					}
					else
					{
						rtspAuthenticateInstance = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthenticationMethod);
						if (rtspAuthenticateInstance != null && rtspAuthenticateInstance instanceof IAuthenticateRTSP)
						{
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) rtspAuthenticateInstance;
						}

						rtspAuthenticateInstance = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthenticationMethod);
						if (rtspAuthenticateInstance != null && rtspAuthenticateInstance instanceof IAuthenticateRTSP)
						{
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) rtspAuthenticateInstance;
						}
					}
				}
			}

			// handle connection if app instance available
			if (appInstance != null)
			{
				// The new id comes from the shared session list. The session is filled in fully
				// before addSession and notifySessionCreate make it visible.
				rtspSessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(rtspSessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.insert("", 554 / 183), rtpSession.isDebugRTSPSession()));

				// configure the session for RTSP over HTTP
				String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
				rtpSession.setRTSPTunnelingSessionId(rtspTunnelingSessionId);

				// associate the session with the application
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession) ioSession);

				// reject connection if not allowed by the connection counter
				byte checkSum[] = validateConnection(appInstance, rtpSession);
				if (checkSum == null)
				{
					// block connection
					rtpSession.setSessionValid(false);
					checkSum = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					reportChecksumMismatch(checkSum);
				}
				else
				{
					// On acceptance the array from validateConnection is checked before
					// acceptConnection2 replaces it with its own derived array; the order of these
					// two calls matters.
					verifyChecksum(checkSum);
					checkSum = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					reportChecksumMismatch(checkSum);
				}

				rtpSession.setReferrer(rtspRequest.getHeader(FileChunk.getChars(42 - -25, "")));

				String uri = null;
				String serverIp = null;
				// The port stays 554 unless a parsed URI reports a positive port.
				int serverPort = 554;
				String queryStr = null;
				// The header value is parsed as a java.net.URI only when it contains a given
				// marker. A parse failure is swallowed, and the query string is then taken as the
				// text after a marker in the raw value.
				String rtspURIStr = rtspRequest.getHeader(FileChunk.getChars(13 * 47, ""));
				{
					uri = rtspURIStr;
					if (uri != null)
					{
						int pos = uri.indexOf("");
						if (pos >= 0)
							uri = uri.substring(0, pos);
					}

					URI uriTmp = null;
					if (rtspURIStr != null && rtspURIStr.indexOf(FileChunk.getChars(11 * 39, "")) >= 0)
					{
						try
						{
							uriTmp = new URI(rtspURIStr);
						}
						catch (Exception e)
						{
						}
					}
					if (uriTmp != null)
					{
						if (uriTmp.getHost() != null)
							serverIp = uriTmp.getHost();
						if (uriTmp.getPort() > 0)
							serverPort = uriTmp.getPort();
						if (uriTmp.getQuery() != null)
							queryStr = uriTmp.getQuery();
					}
					else
					{
						if (rtspURIStr != null)
						{
							int pos = rtspURIStr.indexOf("");
							if (pos >= 0)
							{
								queryStr = rtspURIStr.substring(pos + 1);
							}
						}
					}
				}
				rtpSession.setUri(uri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);

				rtpSession.setUserAgent(rtspRequest.getHeader(Base64.insert("", -47 - 50)));
				rtpSession.setCookieStr(rtspRequest.getHeader(FileChunk.getChars(-3 - -59, "")));

				rtpSession.setAuthenticatePublishHandler(rtspAuthenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(rtspAuthenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequest.getIp());

				// Registers the session's write listener on the connection, so writes on this
				// IoSession are reported to the RTP session.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// return results
		if (rtspSessionId != null && updateRTSPSessionId)
			rtspRequest.setSessionId(rtspSessionId);

		// touch the RTP session
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with java.net.URLDecoder under a fixed charset name. If decoding throws, the error
	 * is logged and the input comes back unchanged.
	 */
	public static String urlDecode(String inStr)
	{
		String retStr = inStr;
		try
		{
			retStr = java.net.URLDecoder.decode(retStr, FileChunk.getChars(59 * 59, ""));
			System.out.println(Base64.insert("", 3 * 9) + inStr + "" + retStr);
		}
		catch (Exception exp)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(76 + 28, "") + inStr + FileChunk.getChars(-61 - -31, "") + exp.toString());
		}
		return retStr;
	}

	/**
	 * Encodes with java.net.URLEncoder, then removes four specific sequences from the encoded
	 * text. If encoding throws, the error is logged and the original input is returned.
	 */
	public static String urlEncode(String inStr)
	{
		String retStr = inStr;
		try
		{
			retStr = java.net.URLEncoder.encode(inStr, Base64.insert("", -31 - -10));
			
			// strip selected sequences from the encoded string
			retStr = retStr.replace(Base64.insert("", -33 - -56),"");
			retStr = retStr.replace(FileChunk.getChars(302 / 58, ""),"");

			retStr = retStr.replace(Base64.insert("", 96 + 115),"");
			retStr = retStr.replace(Base64.insert("", 1236 / 208),"");

		}
		catch (Exception exp)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(117 / 34, "") + inStr + FileChunk.getChars(35 * 53, "") + exp.toString());
		}
		return retStr;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null when the header is absent or when
	 * the RTPUrl constructor throws; both cases are logged.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean isSetupRequest)
	{
		RTPUrl rtspUrl = null;
		try
		{
			String uri = request.getHeader(Base64.insert("", 37 - 45));
			if (uri == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(79 + 101, ""));
			}
			else
				rtspUrl = new RTPUrl(uri, isSetupRequest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 47 - 24) + e.toString());
			e.printStackTrace();
		}

		return rtspUrl;
	}

	/**
	 * Handles one event on an RTSP connection. A pending (deferred) request is retried first; for
	 * a send event the new bytes are appended to any leftover beforehand, so none are lost while
	 * the pending request runs. If the retried request defers again, the new request is not
	 * processed now: its bytes wait in the leftover until the next call.
	 */
	static public void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean doHandle = true;

		// handle pending requests
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				// check if we have leftoever data
				boolean deserializationInProgress = sessionInfo.isLeftover();

				RtmpLeftover deserializationLeftovers = null;
				int origLen = 0;
				if (deserializationInProgress)
				{
					deserializationLeftovers = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					origLen = deserializationLeftovers.len;
					sessionInfo.clearLeftover();
				}

				byte buffer[] = request.getBody().array();
				int readLen = request.getBody().limit();
				int readPos = 0;

				// Merges the old leftover and the new body into one buffer. For example, 10
				// leftover bytes plus a 50-byte body give a 60-byte array, which becomes the only
				// leftover.
				byte sourceData[] = new byte[origLen + readLen];

				if (deserializationInProgress)
				{
					System.arraycopy(deserializationLeftovers.buffer, deserializationLeftovers.offset, sourceData, readPos, deserializationLeftovers.len);
					readPos += deserializationLeftovers.len;
				}

				System.arraycopy(buffer, 0, sourceData, readPos, readLen);

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = sourceData;
				leftover.offset = 0;
				leftover.len = sourceData.length;

				sessionInfo.addLeftover(leftover);
			}

			// lastDefer is true once the pending request is older than the timeout. For example,
			// with a timeout of 10000 ms and a request created 12000 ms ago it is true. The method
			// returns true when the request deferred again, so doHandle becomes false.
			doHandle = !handleMessage(ioSession, pendingRequest, response, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > rtspRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}

		// continue with regular service
		if (doHandle)
		{
			int protocol = request.getProtocol();

			switch (request.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND:
					// Protocol 38 goes to the tunneling GET handler and 39 to the tunneling POST
					// handler; any other protocol is decoded as a plain RTSP stream.
					if (protocol == 38)
					{
						handleTunellingGET(ioSession, request, response);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(ioSession, request, response);
					}
					else
					{
						// after a pending request, this request's data already stands in the leftover
						if (pendingRequest != null)
							request.getBody().limit(0);
						// After a pending request, the body limit has been set to 0, so
						// decodeMessage reads only the merged leftover and the same bytes are not
						// appended twice.
						decodeMessage(ioSession, request, response);
					}
					break;
				case RtmpRequestMessage.REQTYPE_IDLE:
					if (protocol == 38 || protocol == 39)
						handleTunnelingIdle(ioSession, request, response);
					else
						handleIdle(ioSession, request, response);
					break;
			}
		}
	}

	/**
	 * Parses as many complete units from the buffer as possible, after adding any stored leftover
	 * in front of it. A unit is either an interleaved binary frame, sent to the handler for its
	 * channel, or an RTSP message, sent to handleMessage. Parsing stops at an incomplete unit or a
	 * deferred request, and every byte not consumed is saved as a new leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte buffer[] = request.getBody().array();
		int readLen = request.getBody().limit();
		int readPos = 0;

		// check if we have data from an earlier incomplete received RTSP message
		boolean deserializationInProgress = sessionInfo.isLeftover();
		if (deserializationInProgress)
		{
			RtmpLeftover deserializationLeftovers = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// The leftover is cleared before use, so the only leftover afterwards is whatever this
			// call fails to consume.
			byte newBuffer[] = new byte[readLen + deserializationLeftovers.len];
			System.arraycopy(deserializationLeftovers.buffer, deserializationLeftovers.offset, newBuffer, 0, deserializationLeftovers.len);
			System.arraycopy(buffer, 0, newBuffer, deserializationLeftovers.len, readLen);

			buffer = newBuffer;
			readLen = buffer.length;
		}

		boolean continueParsing = true;

		// decode rtsp messages from data
		do
		{
			// decode interleaved rtp packet
			if (buffer[readPos] == 36)
			{
				// make sure we at least have enough data to parse the 4 byte header
				if (readLen - readPos < 4)
					break;

				int packetLen = ((buffer[readPos + 2] & 0xff) << 8) + (buffer[readPos + 3] & 0xff);

				// wait until we have all the data for the packet
				if (readLen - readPos < packetLen + 4)
					break;

				// The channel byte is masked to 0 to 255 to pick the handler. A frame on a channel
				// with no handler is still consumed, so parsing moves past it.
				IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(buffer[readPos + 1] & 0xff);
				if (messageHandler != null)
					messageHandler.handleMessage(null, buffer, readPos + 4, packetLen);

				// consume all of packet
				readPos += packetLen + 4;
			}
			// decode rtsp message
			else
			{
				// quickParseHeader returns null while the header is incomplete; otherwise the
				// first two entries add up to the full message length, header and body together.
				int deserializeStatus[] = RTSPRequestMessage.quickParseHeader(buffer, readPos, readLen - readPos);

				// check if we have all the data for the rtsp message
				if (deserializeStatus == null || readLen - readPos < deserializeStatus[0] + deserializeStatus[1])
					break;

				// Each message is handled with isPending false and lastDefer false; only service
				// retries deferred requests with a timeout flag.
				boolean deferred = handleMessage(ioSession, request, response, false, false, buffer, readPos, deserializeStatus[0] + deserializeStatus[1]);

				// consume all of the request if it was handled
				readPos += deserializeStatus[0] + deserializeStatus[1];

				// if we deferred the request stop parsing and wait for the response before proceding
				if (deferred)
					break;
			}

			continueParsing = readPos < readLen;
		}
		while (continueParsing);

		// do we have any leftover data?
		if (readPos < readLen)
		{
			byte leftoverData[] = new byte[readLen - readPos];

			System.arraycopy(buffer, readPos, leftoverData, 0, readLen - readPos);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;

			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Maps the RTSP method to play or publish authentication and returns the matching handler, or
	 * null when there is no session or no handler. DESCRIBE and PLAY mean play; ANNOUNCE and
	 * RECORD mean publish. SETUP keeps the previous mode and falls back to play only when none is
	 * known yet. Other methods, unknown included, reuse the previous mode; for example, SETUP
	 * after ANNOUNCE uses the publish handler. The mode chosen is saved on the session for the
	 * next request.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP rtspAuthenticateHandler = null;

		if (rtpSession == null)
			return null;

		int authenticateMethod = rtpSession.getLastAuthenticateMethod();

		// map the request method to the authentication mode
		switch (method)
		{
			case RTSPRequestMessage.METHOD_UNKNOWN:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 563 / 96) + method);
				break;
			case RTSPRequestMessage.METHOD_DESCRIBE:
				authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_ANNOUNCE:
				authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_PLAY:
				authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_RECORD:
				authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_SETUP:
				if (authenticateMethod == RTPSession.AUTHMETHOD_UNKNOWN)
					authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
		}

		rtpSession.setLastAuthenticateMethod(authenticateMethod);
		switch (authenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				rtspAuthenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				rtspAuthenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return rtspAuthenticateHandler;
	}

	/*
	 * Handle RTSP message
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isPending, boolean lastDefer, byte buffer[], int readPos, int readLen)
	{
		boolean deferred = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(request, buffer, readPos, readLen);

		RTSPResponseMessages rtspResponse = new RTSPResponseMessages(response);

		rtspRequest.setLastDefer(lastDefer);

		try
		{
			int method = rtspRequest.getMethod();

			// validate the session and create a new if supported
			RTPSession rtpSession = getSession(ioSession, rtspRequest, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP);

			boolean debug = rtpSession != null && rtpSession.isDebugRTSPSession();
			if (debug)
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 440 / 133) + rtspRequest.toString());

			// OPTIONS and GET_PARAMETER are answered without authentication
			if (method != RTSPRequestMessage.METHOD_OPTIONS && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				IAuthenticateRTSP rtspAuthenticateHandler = getAuthenticateHandler(rtpSession, method);
				boolean authenticated = true;
				// With no handler for the mode, a 403 response is queued with the request's CSeq
				// and the request is not processed.
				if (rtspAuthenticateHandler != null)
				{
					authenticated = rtspAuthenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponse);
				}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);

					RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
					rtspResponseMessage.setResponseCode(requestStatus.getResponseCode());
					rtspResponseMessage.setResponseMessage(requestStatus.getResponseMessage());
					rtspResponseMessage.setCSeq(rtspRequest.getCSeq());
					rtspResponse.addMessage(rtspResponseMessage);

					authenticated = false;
				}

				// rtpSession is used without a null check below; a session is needed here for any
				// handler to exist, because getAuthenticateHandler returns null without one.
				if (authenticated)
				{
					// The connect event is logged once per session; the logging values are set
					// only around that log call.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.getChars(63 * 7, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					// set up the context for a stream handler access
					setThreadContext(rtpSession.getAppInstance());

					// update the stream timer
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					// process the RTSP request
					switch (method)
					{
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_GET_PARAMETER:
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_OPTIONS:
							RTSPCore.options(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_RECORD:
							RTSPCore.record(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_SETUP:
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponse);
							break;
						case RTSPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(308 / 102, "") + rtspRequest.getMethodString());
							break;
					}
				}
			}
			else
			{
				// update the stream timer
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				// OPTIONS and GET_PARAMETER both reach this branch and are answered by
				// RTSPCore.options without authentication, even when rtpSession is null.
				RTSPCore.options(rtpSession, rtspRequest, rtspResponse);
			}

			// indicate that we are defering the reply
			if (rtspRequest.isDefer())
			{
				// The clone keeps the exact message bytes, so a retry builds the same
				// RTSPRequestMessage. Responses queued for a deferred request are not serialized.
				request.getSessionInfo().setPendingRequest(request.clone(buffer, readPos, readLen));
				deferred = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 75 + 51));
			}
			else if (rtspResponse.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(826 / 137, "") + rtspResponse.toString());
				
				rtspResponse.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", -47 - 22) + e.toString());
			e.printStackTrace();
		}

		return deferred;
	}

	/*
	 * Set the app instance if running on a VHost worker thread
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread threads get the instance; on any other thread this does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs on idle events of a plain RTSP connection. It returns quietly unless there is a valid
	 * session with a stream and a media stream. The connection is closed when the session is
	 * flagged for client shutdown, or when scheduled write bytes exceed a positive limit;
	 * otherwise the stream gets its idle turn and may send a periodic keep-alive message.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream == null)
			return;

		boolean terminateFeedClient = rtpSession.isShutdownClient();
		int maxBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

		// A limit of 0 or less turns the pending-bytes check off, but the shutdown flag still
		// closes the connection. For example, with a limit of 1000000 and 1200000 bytes scheduled,
		// the connection is closed.
		if (terminateFeedClient || maxBytes > 0)
		{
			int pendingBytes = ioSession.getScheduledWriteBytes();

			// check whether to close connection
			if (terminateFeedClient || pendingBytes > maxBytes)
			{
				String streamName = "";
				IApplicationInstance streamAppInstance = rtpStream.getAppInstance();
				if (streamAppInstance != null)
				{
					streamName += streamAppInstance.getContextStr() + "";
				}
				streamName += mediaStream.getName();

				if (terminateFeedClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(57 * 13, "") + rtpStream.getSession().getSessionId() + "" + streamName + Base64.insert("", 505 / 93));

				if (pendingBytes > maxBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 956 / 161) + rtpStream.getSession().getSessionId() + "" + streamName + Base64.insert("", 331 / 99) + pendingBytes + "" + maxBytes);

				// close the connection
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(-15 - 6, "") + e.toString());
				}

				// close the tunneled POST sessions
				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}
				return;
			}
		}

		// The write listener is added to the response before the idle output, so writes produced
		// by the stream are reported to the session.
		response.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(ioSession, response);

		// when enabled on the stream, send a response message with CSeq -1 every 10 seconds
		WMSProperties streamProperties = mediaStream.getProperties();
		boolean sendPeriodicMessage = streamProperties.getPropertyBoolean(Base64.insert("", 35 * 59), false);
		if (sendPeriodicMessage)
		{
			long currentTime = System.currentTimeMillis();
			// The first idle call after enabling only records the time. Later calls send a message
			// once 10000 ms or more have passed and store the new time. For example, a message
			// sent at 0 ms is next sent at the first idle call at or after 10000 ms.
			Long lastSendTime = streamProperties.getPropertyLong(FileChunk.getChars(1606 / 252, ""), -1);
			if (lastSendTime == -1)
			{
				streamProperties.setProperty(Base64.insert("", 47 * 35), Long.valueOf(currentTime));
			}
			else if (currentTime - lastSendTime >= 10 * 1000)
			{
				streamProperties.setProperty(Base64.insert("", 1136 / 250), Long.valueOf(currentTime));

				try
				{
					RTSPResponseMessage rtspMessage = new RTSPResponseMessage();
					// CSeq -1 marks the message as not answering any client request.
					rtspMessage.setCSeq(-1);

					if (rtpSession != null)
						rtspMessage.setSession(rtpSession.getSessionId());

					RTSPResponseMessages rtspResponse = new RTSPResponseMessages(response);
					rtspResponse.addMessage(rtspMessage);

					if (rtspResponse.getMessageCount() > 0)
						rtspResponse.serialize();

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 39 * 59) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Releases what a closing connection holds, routed by the protocol stored on its session info.
	 * Protocols 38 and 39 close the GET or POST side of a tunnel. Any other protocol shuts down
	 * the RTP session named by the stored id, if it still exists.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(14 + 26, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Builds an array by XORing a copy of ModuleConnect.xorSeed with the bytes of a BigInteger
	 * from MediaStreamBase.sinfo, reading index (i + 11) modulo its length. It then calls
	 * acceptConnection on the counter under the vhost application write lock. A counter exception
	 * is logged and the derived array is still returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] checkSum = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, checkSum, 0, ModuleConnect.xorSeed.length);

		BigInteger waltzInfoObj = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 25 * 61));

		byte[] waltz = waltzInfoObj.toByteArray();
		for (int i = 0; i < checkSum.length; i++)
		{
			checkSum[i] ^= waltz[(i + 11) % waltz.length];
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), checkSum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 334 / 49) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return checkSum;
	}

	/**
	 * Works like acceptConnection2, but calls rejectConnection on the counter and passes the
	 * reason value through; getSession passes 0.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession rtpSession, int saltyDough)
	{
		byte[] checkSum = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, checkSum, 0, ModuleConnect.xorSeed.length);

		BigInteger waltzInfoObj = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 9 + 125));

		byte[] waltz = waltzInfoObj.toByteArray();
		for (int i = 0; i < checkSum.length; i++)
		{
			checkSum[i] ^= waltz[(i + 11) % waltz.length];
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), saltyDough, checkSum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(20 - 1, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return checkSum;

	}

	/**
	 * Asks the connection counter, under the vhost application write lock, whether the new
	 * connection may go ahead, passing a copy of ModuleConnect.xorSeed. It returns null when the
	 * counter says no or throws, and the array otherwise.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValid = false;
		Boolean isValidB = null;

		byte[] checkSum = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, checkSum, 0, ModuleConnect.xorSeed.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), checkSum);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 80 - 13) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (!isValid)
		{
			return null;
		}
		return checkSum;
	}

	/**
	 * Rebuilds an expected array from xorSeed with four XOR passes over bytes of two BigIntegers
	 * from MediaStreamBase.sinfo and compares it byte by byte with checkSum. The first mismatch is
	 * logged and ends the process with System.exit(1). checkSum must be at least as long as
	 * xorSeed.
	 */
	private static void verifyChecksum(byte[] checkSum)
	{
		byte[] seed = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, seed, 0, ModuleConnect.xorSeed.length);

		BigInteger iser = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 57 * 49));
		BigInteger weser = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 50 + 94));

		byte[] waltz1 = iser.toByteArray();
		byte[] waltz2 = weser.toByteArray();

		for (int i = 0; i < ModuleConnect.xorSeed.length; i++)
		{
			seed[i] ^= waltz2[(i + 3) % waltz2.length];
			seed[i] ^= waltz1[(i + 8) % waltz1.length];
			seed[i] ^= waltz2[(i + 2) % waltz2.length];
			seed[i] ^= waltz1[(i + 1) % waltz1.length];

			if (seed[i] != checkSum[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 3 - -22) + checkSum[i] + "" + seed[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds an expected array from xorSeed with two XOR passes and compares it with checkSum.
	 * On the first mismatch it logs the index, the values and the array lengths, then ends the
	 * process with System.exit(1).
	 */
	private static void reportChecksumMismatch(byte[] checkSum)
	{
		byte[] seed = new byte[ModuleConnect.xorSeed.length];
		System.arraycopy(ModuleConnect.xorSeed, 0, seed, 0, ModuleConnect.xorSeed.length);

		BigInteger iser = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 2 - 23));
		BigInteger weser = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 47 + 95));

		byte[] waltz1 = iser.toByteArray();
		byte[] waltz2 = weser.toByteArray();
		

		for (int i = 0; i < ModuleConnect.xorSeed.length; i++)
		{
			byte origValue = seed[i];
			seed[i] ^= waltz1[(i + 11) % waltz1.length];
			byte firstPass = seed[i];
			seed[i] ^= waltz2[(i + 8) % waltz2.length];
			
			if (checkSum[i] != seed[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(56 - -26, "") + i + Base64.insert("", 45 - -35) + checkSum[i] + Base64.insert("", 3 * 31) + seed[i] + FileChunk.getChars(-47 + 54, "") + origValue + "" + firstPass + "" + seed[i] + "" + FileChunk.getChars(-34 - -27, "") + waltz1.length + "" + waltz2.length + FileChunk.getChars(28 - -60, "") + checkSum.length + "" + ModuleConnect.xorSeed.length + "" + seed.length + "");
				System.exit(1);
			}
		}
	}

	/*
	 * Close the POST side of an RTSP tunneling session
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		String rtspTunnelingSessionId = ((RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(24 - 39, ""))).getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/*
	 * Close the GET side of an RTSP tunneling session
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		String rtspTunnelingSessionId = ((RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(1221 / 250, ""))).getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/*
	 * Handle the GET side of RTSP tunneling
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String dateStr = FastDateFormat.getInstance(Base64.insert("", 55 * 49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		// build the tunnel response header
		StringBuffer resp = new StringBuffer();
		resp.append(FileChunk.getChars(547 / 83, ""));
		resp.append(Base64.insert("", 19 * 61) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.insert("", 116 - 70) + ReleaseInfo.getBuildNumber() + Base64.insert("", 11 * 15));
		resp.append(Base64.insert("", -7 - -26));
		resp.append(Base64.insert("", 408 / 109) + dateStr + Base64.insert("", -16 - 1));
		resp.append(Base64.insert("", 4 + 38));
		resp.append(FileChunk.getChars(16 + 67, ""));
		resp.append(FileChunk.getChars(17 * 57, ""));

		RTPContext rtpContext = request.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			// With no stored id, one is taken from the request. When none can be found, the
			// connection is closed before anything is registered or written.
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}

		// A new tunneling session object is always created and stored under the id, even when the
		// id was already on the session info.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);

		rtspTunnelingSession.setResponseSession(ioSession);
		try
		{
			response.getOutputStream().write(resp.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(37 * 43, "") + e.toString());
		}
	}

	/*
	 * Handle the POST side of RTSP tunneling
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		boolean newConnection = false;

		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 6 + 96));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			newConnection = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(29 - 2, "") + rtspTunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(ioSession, request, response, newConnection);
	}

	/**
	 * Passes idle events of a tunneled connection to its tunneling session. Nothing happens when
	 * the connection has no tunneling id or none is registered.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();

		String rtspTunnelingSessionId = request.getSessionInfo().getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(ioSession, request, response);
	}
}
