/*
 * Limits RTCP sends per sender instance using wall-clock time. Converts the media timecode to the
 * track's RTP clock and writes the report built by RTCPUtils through the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

// Sends an RTCP sender report for the track at the start of play and then every SENDINTERVAL milliseconds
public class RTPPacketizerRTCPSenderBasic implements IRTPPacketizerRTCPSender
{
	private static final long SENDINTERVAL = 5000;

	/**
	 * -1 means nothing sent yet, so the first call always tries to send.
	 */
	private long lastSendTime = -1;

	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		// Example: last send at 10000 ms, now 14999 gives 4999 < 5000, so skip; at 15000 it sends.
		if (lastSendTime != -1 && now - lastSendTime < SENDINTERVAL)
			return 0;
		lastSendTime = now;

		// Treats timecode as milliseconds: 2000 ms at timescale 90000 gives 180000.
		long rtpTime = (timecode * rtpTrack.getTimescale()) / 1000;
		byte[] report = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(now), rtpTime, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		// The timer was already reset above, so an empty report still delays the next attempt.
		if (report == null || report.length == 0)
			return 0;

		return rtpTrack.sendRCTPMessage(os, report, 0, report.length);
	}
}
