/*
 * Splits the bytes a SIP connection receives into whole SIP messages and answers each through
 * SIPCore. decodeMessage joins any partial message kept from the last read with the new body, and
 * walks the buffer using the total length that quickParseHeader reports for each message. It hands
 * each whole message to handleMessage and keeps the unfinished tail in the session as a leftover
 * for the next call. handleMessage parses the request, sends it to the SIPCore method that matches
 * its verb, and writes out any responses that call added.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

// Splits the SIP connection's data into requests (keeping a partial one for the next data) and answers each through SIPCore
public class SIPRequestAdapter
{
	/**
	 * Only requests of type 2 are decoded; every other request type is ignored here.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (request.getType() == 2)
			decodeMessage(ioSession, request, response);
	}

	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte buffer[] = request.getBody().array();
		int readLen = request.getBody().limit();
		int readPos = 0;

		// Bytes kept from the last call come first. With a 30-byte leftover and a 70-byte body,
		// buffer becomes 100 bytes, and the leftover is cleared so it is not prepended twice.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte newBuffer[] = new byte[readLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newBuffer, 0, leftover.len);
			System.arraycopy(buffer, 0, newBuffer, leftover.len, readLen);
			buffer = newBuffer;
			readLen = buffer.length;
		}

		while (readPos < readLen)
		{
			// The sum of the first two entries is the length of the whole message. A null result,
			// or fewer bytes than that sum, means the message is not complete yet, so the loop
			// stops and the rest is kept.
			int deserializeStatus[] = SIPRequestMessage.quickParseHeader(buffer, readPos, readLen - readPos);
			if (deserializeStatus == null || readLen - readPos < deserializeStatus[0] + deserializeStatus[1])
				break;

			handleMessage(ioSession, request, response, buffer, readPos, deserializeStatus[0] + deserializeStatus[1]);
			readPos += deserializeStatus[0] + deserializeStatus[1];
		}

		// For example, if a 60-byte message was handled from a 100-byte buffer, and the next
		// header claims 50 bytes while only 40 remain, those 40 bytes are stored as the leftover.
		// When every byte was used, nothing is stored.
		if (readPos < readLen)
		{
			byte leftoverData[] = new byte[readLen - readPos];
			System.arraycopy(buffer, readPos, leftoverData, 0, leftoverData.length);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * readPos and readLen give the offset and length of one whole message inside buffer.
	 */
	public static void handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, byte buffer[], int readPos, int readLen)
	{
		// Any exception is logged and swallowed, so decodeMessage goes on with the next message in
		// the buffer.
		try
		{
			SIPRequestMessage sipRequest = new SIPRequestMessage(request, buffer, readPos, readLen);
			SIPResponseMessages sipResponse = new SIPResponseMessages(response);

			// SIP calls hold no RTP session yet
			switch (sipRequest.getMethod())
			{
				case SIPRequestMessage.METHOD_INVITE:
					SIPCore.invite(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_ACK:
					SIPCore.ack(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_CANCEL:
					SIPCore.cancel(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_OPTIONS:
					SIPCore.options(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_BYE:
					SIPCore.bye(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_REFER:
					SIPCore.refer(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_NOTIFY:
					SIPCore.notify(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_MESSAGE:
					SIPCore.message(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_SUBSCRIBE:
					SIPCore.subscribe(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_INFO:
					SIPCore.info(null, sipRequest, sipResponse);
					break;
				case SIPRequestMessage.METHOD_REGISTER:
					SIPCore.register(null, sipRequest, sipResponse);
					break;
			}

			// A verb with no matching case, or a SIPCore call that adds no response, writes
			// nothing back.
			if (sipResponse.getMessageCount() > 0)
				sipResponse.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn("SIPRequestAdapter.handleMessage: " + e.toString());
		}
	}

	// a SIP connection holds no state beyond its own session: nothing to release
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
	}
}
