/*
 * Serves RTSP requests for one RTPSession through static handlers named after the request methods.
 * Most handlers run the session's matching on-hook first, so it can invalidate the session, then
 * act on the session's RTSP stream, then append an RTSPResponseMessage carrying the request CSeq
 * and the session id. A fresh RTPRequestStatus per request collects the outcome from
 * RTSPStatics.setStatus and the stream calls, and its code and message become the reply's.
 * DESCRIBE and ANNOUNCE build the stream through createRTSPStream, SETUP can find or build one
 * itself, and PLAY, RECORD and PAUSE only use one already on the session. Every handler catches
 * each Exception and logs it, so none propagates to the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static handlers and no per-instance state, so handlers share data only through the
 * session, the request, the response and the VHost's RTPContext.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds an RTPStream for the request URL, registers it with the session and resolves the play
	 * alias into name and extension. The method returns the stream even when the alias does not
	 * resolve (status 404, session invalidated) or when a later step throws (status 400). It
	 * returns null only when the exception comes before the stream is constructed, for example
	 * from getRTPUrl.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus rtpRequestStatus, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response, int mode, String sdpStr, boolean checkCache)
	{
		RTPStream rtpStream = null;
		
		try
		{
			// checkCache is passed straight to URL decoding: SETUP passes true, while DESCRIBE and
			// ANNOUNCE pass false.
			RTPUrl decodedURL = RTSPRequestAdapter.getRTPUrl(request, checkCache);	
			String urlId = decodedURL.getUrlId();

			RTPContext rtpContext = request.getVHost().getRTPContext();

			// With no SDP (DESCRIBE, SETUP) an empty stream is made for the URL id; with
			// ANNOUNCE's body the stream is decoded from the SDP text.
			if (sdpStr == null)
				rtpStream = new RTPStream(rtpContext, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdpStr);
			
			String ipAddress = request.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);
			// The stream is added to the session before the name is resolved, so the session holds
			// it even on the 404 path.
			rtpSession.addRTSPStream(rtpStream);
			
			// A host already set, e.g. from decoded SDP, is kept, and the URL's host is used only
			// when none was set.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(decodedURL.getHost());
			
			rtpStream.setAppName(decodedURL.getAppName());
			rtpStream.setAppInstanceName(decodedURL.getAppInstanceName());
			
			String queryStr = decodedURL.getQueryStr();
			
			String streamNameOrAlias = decodedURL.getStreamName();
			
			String extensionList = FileChunk.getChars(39 + 90, "");
			// The alias is resolved by the session's application instance, cast to the concrete
			// ApplicationInstance. A null result means status 404, and in that case the stream
			// gets no name and createStream is not called.
			String streamName = ((ApplicationInstance)(rtpSession.getAppInstance())).internalResolvePlayAlias(streamNameOrAlias, rtpSession);
			if (streamName == null)
			{
				RTSPStatics.setStatus(rtpRequestStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The resolved name is split against the extension list built above: index 0 is
				// the base name used for both naming and logging, and index 1 is the extension.
				String[] streamSpecificFileDecode = ModuleUtils.decodeStreamExtension(streamName, extensionList);
				String tempStreamName = streamSpecificFileDecode[0];
				String streamExt = streamSpecificFileDecode[1];
				
				rtpStream.setStreamName(tempStreamName);
				rtpStream.setStreamNameLogging(tempStreamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// Runs only for a resolved name; any status it sets is read by the calling handler
				// through rtpRequestStatus.
				rtpStream.createStream(rtpRequestStatus);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 172 / 39)+e.toString());
			e.printStackTrace();
			// Any exception becomes 400. A stream built before the failure is still returned and,
			// if addRTSPStream had already run, stays attached to the session.
			RTSPStatics.setStatus(rtpRequestStatus, 400);
		}

		return rtpStream;
	}
	
	
	/**
	 * Wraps this stream's own name in a one-element list for the stream's lockRepeaterStreams;
	 * called by DESCRIBE and by SETUP's play branch, both before describe.
	 */
	private static void lockRepeaterStreams(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		String streamName = rtpStream.getStreamName();
		streamNames.add(streamName);
		rtpStream.lockRepeaterStreams(streamNames);
	}
	
	/**
	 * Creates a play-mode stream when the session has none, runs onDescribe, answers redirect
	 * sessions specially and otherwise asks the stream for SDP. When the published stream is not
	 * ready and this is not the last deferral, no reply is added and the request is marked
	 * deferred instead.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			String sdpStr = null;
			boolean deferred = false;
			
			IApplicationInstance appInstance = null;
			
			// Read once and used both in the redirect log line and for the extra header built near
			// the end.
			String requestURL = request.getHeader(FileChunk.getChars(-3 - 51, ""));
	
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
			{
				rtpStream = createRTSPStream(rtpRequestStatus, rtpSession, request, response, RTPStream.MODE_PLAY, null, false);
			}
			
			// The loop body runs once: every path ends in break, which jumps to the shared status
			// check and reply building after it.
			while (true)
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
					
					// A redirect adds its own message with the session's redirect code, optional
					// message and optional URL header, then breaks before the stream is touched;
					// rtpRequestStatus also takes the redirect code.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(rtpRequestStatus, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();

						responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
						String sessionMsg = rtpSession.getRedirectSessionMessage();
						if (sessionMsg != null)
							responseMessage.setResponseMessage(sessionMsg);
						responseMessage.setCSeq(request.getCSeq());
						
						responseMessage.setHeader(FileChunk.getChars(-57 - -60, ""), "");

						String redirectUrl = rtpSession.getRedirectSessionURL();
						if (redirectUrl != null)
							responseMessage.setHeader(Base64.insert("", 108 + 44), redirectUrl);

						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());
						
						response.addMessage(responseMessage);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.getChars(37 * 49, "")+requestURL+FileChunk.getChars(496 / 72, "")+sessionMsg+""+rtpSession.getRedirectSessionCode()+FileChunk.getChars(41 + 110, "")+redirectUrl);
						break;
					}
				}
				
				// Null here only when createRTSPStream failed before constructing the stream, and
				// it has already set the status.
				if (rtpStream == null)
					break;
				lockRepeaterStreams(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				// Without an application instance the stream cannot be served: warning, 403 and an
				// invalid session.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(729 / 118, "")+rtpStream.getAppName()+FileChunk.getChars(-57 - 31, ""));
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					rtpSession.setSessionValid(false);
					break;
				}
				
				if (rtpSession != null)
					rtpSession.setDescribe(true);

				// Stops without SDP only while both hold: the publisher is not ready and this is
				// not the last deferral. On the last deferral describe runs whether or not the
				// publisher is ready.
				if (!request.isLastDefer() && !rtpStream.isPublishStreamReady())
				{
					deferred = true;
					break;
				}
				// A null SDP leaves the reply without a body, and the debug dump runs only for a
				// non-null SDP on a debug session.
				sdpStr = rtpStream.describe(rtpSession, rtpRequestStatus);
				if (sdpStr != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 87 + 110) + sdpStr);
				}
				break;
			}


			// Any non-good status from the loop (403, 404, 400, a redirect code or one set by the
			// stream) shuts the session, flags the response closed and drops the SDP so no body is
			// written.
			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				response.setIsDidClose(true);
				sdpStr = null;
			}
			
			// A deferred request produces no response message in this call; the flag on the
			// request is all that is returned.
			if (deferred)
			{
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
		
				responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
				responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
				responseMessage.setCSeq(request.getCSeq());
				
				responseMessage.setHeader(FileChunk.getChars(948 / 229, ""), "");

				Date now = new Date();
				// One timestamp, formatted with the system default zone and locale, fills two
				// headers so both carry the same value.
				String fileDate = FastDateFormat.getInstance(FileChunk.getChars(307 / 57, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(Base64.insert("", 21 * 23), fileDate);
				responseMessage.setHeader(FileChunk.getChars(2 - 58, ""), fileDate);
				responseMessage.setHeader(Base64.insert("", 27 - 21), "");
				
				String contextType = null;
				// The extra header is added only when the text read into requestURL contains a
				// marker; the trimmed value is cut at a separator and suffixed when its required
				// ending is missing.
				if (requestURL != null && requestURL.indexOf(FileChunk.getChars(-14 - 42, ""))>=0)
				{
					contextType = requestURL.trim();
					int pos = contextType.indexOf("");
					if (pos>=0)
						contextType = contextType.substring(0,pos);
					if (!contextType.endsWith(""))
						contextType = contextType + "";
				}
				if (contextType != null)
					responseMessage.setHeader(Base64.insert("", 461 / 119), contextType);
					
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
		
				// A write failure is only logged, and the message is still added to the response.
				if (sdpStr != null)
				{
					try {
						responseMessage.getOutputStream().write(sdpStr.getBytes());
					} catch(Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 10 + 6) + e.toString());
					}
				}
		
				response.addMessage(responseMessage);
		
				// logging
				if (rtpSession.isSessionValid())
				{
					// A valid session gets one access-log entry with code 200; the session's
					// logging values are refreshed before it and cleared right after.
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(83 + 22, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(63 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a publish-mode stream from the SDP body, puts it on the session or, with no session,
	 * caches it in the RTPContext, then announces it. Unless an exception is thrown, exactly one
	 * reply message is added, with the final status.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			while (true)
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
				}
	
				RTPContext rtpContext = request.getVHost().getRTPContext();
	
				// This body is the SDP that createRTSPStream decodes into the stream's
				// description.
				String sdpStr = request.getBodyAsString();
				if (sdpStr != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", -5 - -43)+sdpStr);
				
				RTPStream rtpStream = createRTSPStream(rtpRequestStatus, rtpSession, request, response, RTPStream.MODE_PUBLISH, sdpStr, false);
				// A null stream means creation failed early; the status is already 400 and the
				// break leads to the failure handling below.
				if (rtpStream == null)
					break;
				// The session-less branch caches the stream in the RTPContext, where SETUP later
				// looks streams up with uncacheRTPStream by URL id.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(29 * 23, "")+rtpStream.getAppName()+FileChunk.getChars(36 - 32, ""));
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					rtpSession.setSessionValid(false);
					break;
				}

				if (rtpSession != null)
					rtpSession.setAnnounce(true);

				// announce reports through rtpRequestStatus; the log entry below depends only on
				// whether the session is still valid.
				rtpStream.announce(rtpRequestStatus);

				if(rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(33 * 37, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}

				break;
			}
			// A failed ANNOUNCE, including a 403 from the hook or a missing application instance,
			// shuts the session and flags the response closed before the reply is built.
			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());

			responseMessage.setHeader(FileChunk.getChars(14 + 87, ""), "");

			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(265 / 38, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replies with CSeq, one header and the session id. When onGetParameter invalidates the
	 * session, the 403 goes only into a local status and the method returns without adding any
	 * message.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.insert("", 257 / 37), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(1033 / 149, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as GET_PARAMETER: when onSetParameter invalidates the session it returns with no
	 * message added, and otherwise it sends a bare reply.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(-32 - 10, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 61 * 11) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * The reply has CSeq, the session id when present and three fixed headers; no response code is
	 * set explicitly here.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.insert("", 41 * 19), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessage.setHeader(FileChunk.getChars(55 - -26, ""), "");
			responseMessage.setHeader(FileChunk.getChars(839 / 222, ""), "");
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(27 * 37, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs onPause and pauses the session's stream, then always adds a reply with the resulting
	 * status. PAUSE does not shut the session on failure.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();

			IApplicationInstance appInstance = null;
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			while (true)
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
				}
	
				// With no RTSP stream on the session, only a warning naming the header read into
				// requestURL is logged, and the status stays as created.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestURL = request.getHeader(FileChunk.getChars(119 - 20, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(19 - 7, "")+requestURL);
					break;
				}
	
				appInstance = rtpStream.getAppInstance();
				rtpStream.pause(rtpRequestStatus);
				break;
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(44 - 29, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
			
			// logging
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(45 - -62, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 55 * 9) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes an optional range header into NTP bounds, asks the stream to play them and attaches
	 * it to the WMS session. It then echoes back the bounds the play result reports.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();

			IApplicationInstance appInstance = null;
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult playResult = null;
			// -1.0 marks an absent bound; the response range header is written only for bounds
			// that are >= 0.
			double startNTP = -1.0;
			double endNTP = -1.0;

			while (true)
		    {
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
				}
	
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestURL = request.getHeader(Base64.insert("", 60 - 49));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-46 - -59, "") + requestURL);
					break;
				}
				
				String headerRange = request.getHeader(Base64.insert("", 62 + 49));
				if (headerRange != null)
				{
					double[] rangeValues = RTPUtils.decodeRangeHeader(headerRange);
					startNTP  = rangeValues[0];
					endNTP = rangeValues[1];
					// An open end (< 0) is closed with the stream duration: for example, decoded
					// bounds [10.0, -1.0] with duration 60.0 become [10.0, 60.0].
					if (endNTP<0)
						endNTP = rtpStream.getDuration();
				}
				
				playResult = rtpStream.play(rtpRequestStatus, startNTP, endNTP);
				
				// The requested bounds are replaced by those in the play result, so the reply
				// shows what the stream accepted.
				startNTP = playResult.getRangeStart();
				endNTP = playResult.getRangeStop();
				
				rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				
				appInstance = rtpStream.getAppInstance();
				
				break;
		    }
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(405 / 134, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// A live stream gets a fixed range header. Otherwise the header carries start and
				// end, or only start when end is negative: start 10.0 with end -1.0 gives the
				// start-only form.
				if (rtpStream.isLive())
					responseMessage.setHeader(Base64.insert("", 8 + 29), "");
				else
				{
					if (startNTP>=0.0 && endNTP >=0.0)
						responseMessage.setHeader(FileChunk.getChars(5 * 7, ""), FileChunk.getChars(7 - 9, "")+startNTP+""+endNTP);
					else if (startNTP>=0.0)
						responseMessage.setHeader(FileChunk.getChars(5 * 55, ""), FileChunk.getChars(-27 - 6, "")+startNTP+"");
				}
			}
			// The play result's RTP info is copied into a header only when it is non-null.
			if (playResult != null)
			{
				if (playResult.getRTPInfo() != null)
					responseMessage.setHeader(FileChunk.getChars(62 + 64, ""), playResult.getRTPInfo());
			}
			response.addMessage(responseMessage);
			
			// logging
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 8 + 3), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(27 * 11, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors PLAY step for step, except that it calls rtpStream.record and runs the onRecord
	 * hook: same range decoding, duration fill-in, WMS attach and reply headers.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			request.getTrackId();

			IApplicationInstance appInstance = null;
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPStreamPlayResult recordResult = null;
			double startNTP = -1.0;
			double endNTP = -1.0;

			while (true)
		    {
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
				}
	
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String requestURL = request.getHeader(FileChunk.getChars(22 + 105, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 40 - -16) + requestURL);
					break;
				}
				
				String headerRange = request.getHeader(FileChunk.getChars(584 / 93, ""));
				if (headerRange != null)
				{
					double[] rangeValues = RTPUtils.decodeRangeHeader(headerRange);
					startNTP  = rangeValues[0];
					endNTP = rangeValues[1];
					// Same open-end rule as PLAY: a negative end is replaced with the stream
					// duration before recording.
					if (endNTP<0)
						endNTP = rtpStream.getDuration();
				}
				
				recordResult = rtpStream.record(rtpRequestStatus, startNTP, endNTP);
				
				startNTP = recordResult.getRangeStart();
				endNTP = recordResult.getRangeStop();
				
				rtpStream.attachToWMSSession(request.getWMSSessionInfo());

				appInstance = rtpStream.getAppInstance();

				break;
		    }
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(61 - 20, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					responseMessage.setHeader(FileChunk.getChars(31 - 34, ""), "");
				else
				{
					if (startNTP>=0.0 && endNTP >=0.0)
						responseMessage.setHeader(FileChunk.getChars(35 - -37, ""), FileChunk.getChars(609 / 151, "")+startNTP+""+endNTP);
					else if (startNTP>=0.0)
						responseMessage.setHeader(Base64.insert("", 711 / 219), FileChunk.getChars(9 * 13, "")+startNTP+"");
				}
			}
			if (recordResult != null)
			{
				if (recordResult.getRTPInfo() != null)
					responseMessage.setHeader(FileChunk.getChars(5 * 47, ""), recordResult.getRTPInfo());
			}
			response.addMessage(responseMessage);
			
			// logging
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 35 - 60), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 992 / 160) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers with a bare message carrying CSeq, one header and the session id; an invalidated
	 * session leads to a return with no message added.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.insert("", 13 * 15), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(1624 / 252, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks MODE_PLAY or MODE_PUBLISH from the transport text and defaults to MODE_PLAY, including
	 * for null input. Entries are split twice, lowercased, trimmed and stripped of spaces. Only a
	 * sub-entry starting with the mode key counts, and its text after the first separator is
	 * checked for the play keyword first, then the publish one.
	 */
	private static int parseStreamMode(String transportInfo)
	{
		int mode = RTPStream.MODE_PLAY;
		
		if (transportInfo != null)
		{
			String[] aLines = transportInfo.split(Base64.insert("", 17 + 1));
			for(int tmpPos = 0; tmpPos < aLines.length; tmpPos ++)
			{
				String[] aSubLines = aLines[tmpPos].split(FileChunk.getChars(282 / 71, ""));
				for(int curPos = 0; curPos < aSubLines.length; curPos ++)
				{
					String aSubLine = aSubLines[curPos].toLowerCase().trim();
					if (aSubLine.length() <= 0)
						continue;
					
					aSubLine = aSubLine.replace(" ", "");
					if (aSubLine.startsWith(Base64.insert("", 13 * 5)))
					{
						int pos = aSubLine.indexOf("");
						if (pos >= 0)
						{
							aSubLine = aSubLine.substring(pos+1);
							if (aSubLine.contains(Base64.insert("", 743 / 218)))
							{
								mode = RTPStream.MODE_PLAY;
								// break leaves only the inner loop, so a mode found in a later
								// outer entry overrides one found earlier.
								break;
							}
							else if (aSubLine.contains(Base64.insert("", 55 - 11)))
							{
								mode = RTPStream.MODE_PUBLISH;
								break;
							}
						}
					}
				}
			}
		}
		
		return mode;
	}

	/**
	 * Finds or creates the stream, chooses the track the request names, runs the track's transport
	 * setup and puts the track in play or record state. Failure shuts the session; success adds
	 * the transport string and two date headers to the reply.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			String streamTransportInfo = null;
			
			while (true)
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break;
					}
				}
				
				RTPStream rtpStream = rtpSession.getRTSPStream();
	
				// Without the header read into streamTransportInfo nothing is set up; the status
				// stays good and a reply without transport headers is still sent.
				streamTransportInfo = request.getHeader(Base64.insert("", 185 / 41));
				if (streamTransportInfo == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(421 / 73, ""));
					break;
				}
				
				String requestURL = request.getHeader(FileChunk.getChars(117 - 98, ""));
	
				// Lookup order: the session's stream, then a stream cached under this URL id by a
				// session-less ANNOUNCE, then a new one in the mode parsed from the transport
				// header. A new play stream is locked and described and a new publish stream is
				// announced, so SETUP works without a prior DESCRIBE or ANNOUNCE.
				if (rtpStream == null)
				{
					//look for the stream that was published on RTSP
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
					String urlId = rtpUrl.getUrlId();

					rtpStream = request.getVHost().getRTPContext().uncacheRTPStream(urlId);
					if (rtpStream == null)
					{
						int streamMode = parseStreamMode(streamTransportInfo);
						rtpStream = createRTSPStream(rtpRequestStatus, rtpSession, request, response, streamMode, null, true);
						
						if (rtpStream != null)
						{
							switch (streamMode)
							{
								case RTPStream.MODE_PLAY:
									lockRepeaterStreams(rtpStream);
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, rtpRequestStatus);
									break;
								case RTPStream.MODE_PUBLISH:
									rtpSession.setAnnounce(true);
									rtpStream.announce(rtpRequestStatus);
									break;
								default:
									break;
							}
						}
					}

					if (rtpStream != null)
						rtpSession.addRTSPStream(rtpStream);
				}
					
				if (rtpStream == null)
				{
					String streamName = request.getHeader(FileChunk.getChars(488 / 95, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 31 * 21)+streamName);
					break;
				}
				
				// The request's track id is used only once the session is flagged announced or
				// described; otherwise it stays null and selects the MPEG-TS branch.
				String setupTrackId = null; 
				if (rtpSession.isAnnounceOrDescribe())
					setupTrackId = request.getTrackId();
				
				RTPTrack rtpTrack = null;
				boolean setupMPTS = false;
				// With a null id the stream switches to MPEG-TS output and its stream track is
				// used, with setupMPTS set. An id equal to the stream name uses the stream track,
				// switching to MPEG-TS only when there is none and the stream is not already
				// MPEG-TS. Any other id is looked up exactly, then with sloppyGetTrack.
				if (setupTrackId == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();
					rtpTrack = rtpStream.getStreamTrack();
					setupMPTS = true;
				}
				else if (setupTrackId.equals(rtpStream.getStreamName()))
				{
					rtpTrack = rtpStream.getStreamTrack();
					if (rtpTrack == null && !rtpStream.isMPEGTSOut())
					{
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						rtpTrack = rtpStream.getStreamTrack();
					}
				}
				else
				{
					rtpTrack = rtpStream.getTrack(setupTrackId);
					if (rtpTrack == null)
						rtpTrack = rtpStream.sloppyGetTrack(setupTrackId);
				}
				// Falls back to one fixed track id when every lookup above found nothing.
				if (rtpTrack == null)
					rtpTrack = rtpStream.getTrack(Base64.insert("", -65 - -16));
				
				if (rtpTrack == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(245 / 73, "") + setupTrackId);
					break;
				}
				
				// Creates the stream when earlier steps, such as the cached or session paths, have
				// not.
				if (!rtpStream.streamExists())
				{
					rtpStream.createStream(rtpRequestStatus);
				}

				// reset the RTSP connection
				rtpTrack.clearPorts();
				// The setup URL is stored before transport setup; on success the reply's transport
				// string is rebuilt by the track from the client's.
				rtpTrack.setRTSPSetupURL(requestURL);
				rtpTrack.setup(rtpRequestStatus, streamTransportInfo);
				if (rtpRequestStatus.isGood())
					streamTransportInfo = rtpTrack.getTransportStr(streamTransportInfo);

				// The stream's mode, set at creation or carried by the cached stream, decides
				// whether the track plays or records.
				if (rtpStream.getMode() == RTPStream.MODE_PLAY)
					rtpTrack.play(rtpRequestStatus, false);
				else
					rtpTrack.record(rtpRequestStatus, false);

				// Only an MPEG-TS setup starts the whole stream and attaches it to the WMS session
				// here; in other cases PLAY does that.
				if (setupMPTS)
				{
					rtpStream.play(rtpRequestStatus);
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
				}
				break;
			}

			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.insert("", 80 + 116), "");
			responseMessage.setSession(rtpSession.getSessionId());
			
			// Transport and date headers are added only on success, so a failed SETUP reply
			// carries just code, message, CSeq, one header and the session.
			if (rtpRequestStatus.isGood())
			{
				Date now = new Date();
				responseMessage.setHeader(FileChunk.getChars(97 + 21, ""), streamTransportInfo);
				String fileDate = FastDateFormat.getInstance(FileChunk.getChars(43 - -40, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(FileChunk.getChars(351 / 75, ""), fileDate);
				responseMessage.setHeader(FileChunk.getChars(702 / 167, ""), fileDate);
			}
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(442 / 110, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs onTeardown without checking the session's validity, detaches the stream from the WMS
	 * session, shuts the session down and flags the response closed. The reply carries whatever
	 * status shutdown leaves.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(request, response);
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());

			if (rtpSession != null) 
				rtpSession.shutdown(rtpRequestStatus);

			response.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
			responseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.insert("", 367 / 61), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			response.addMessage(responseMessage);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 3 - -16) + e.toString());
			e.printStackTrace();
		}
	}
}
