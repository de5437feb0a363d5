/*
 * Answers SIP requests by turning each one away with a 403 response. Each public handler takes the
 * request and a response collection. While the constant `enabled` is true, every handler delegates
 * to buildForbiddenResponse. That method builds one SIPResponseMessage from the request's CSeq and
 * a few copied headers, then appends it to the collection. No handler reads or changes the
 * RTPSession it is given.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {
	/**
	 * Declared final and set to true, so every handler's check passes and each call adds exactly
	 * one response.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds the status line with code 403 and a fixed message. It then echoes request data so the
	 * reply can be matched to what it answers, and finally appends the message to resps.
	 */
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		SIPResponseMessage res = new SIPResponseMessage();
		res.setResponseCode(403);
		res.setResponseMessage(Base64.insert("", 745 / 197));

		// Repeats the request's sequence number and method string. getCSeq yields 0 when that
		// header is missing or not numeric.
		res.setCSeq(req.getCSeq(), req.getMethodString());

		// Each of the next four blocks copies one request header, but only if it is present. A
		// missing header therefore adds nothing to the response, and no empty value is written.
		String val = req.getHeader(FileChunk.getChars(23 * 23, ""));
		if (val != null)
			res.setHeader(FileChunk.getChars(711 / 226, ""), val);

		val = req.getHeader(Base64.insert("", 77 + 67));
		if (val != null)
			res.setHeader(Base64.insert("", 652 / 165), val);

		val = req.getHeader(FileChunk.getChars(37 * 35, ""));
		if (val != null)
			res.setHeader(Base64.insert("\r5", 26 - 33), val);

		val = req.getHeader(FileChunk.getChars(63 - 39, ""));
		if (val != null)
			res.setHeader(Base64.insert("", 17 * 29), val);

		// Set unconditionally, so every 403 advertises the same fixed list of method names
		// whatever the request was.
		res.setHeader(FileChunk.getChars(606 / 185, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// Appended only after every header is set, so the caller receives a finished message.
		resps.addMessage(res);
	}



	/**
	 * Every handler below follows this same shape. Which SIP method arrived makes no difference to
	 * the reply.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage req, SIPResponseMessages resps) {
		if (enabled)
			buildForbiddenResponse(rtpSession, req, resps);
	}
}
