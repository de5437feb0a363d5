package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// Receiver statistics of one RTP source (RFC 3550 appendix A.1, A.3 and A.8) for the report block of an RTCP receiver report
public class RTPReceiverReportHandler
{
	private static final int MAX_DROPOUT = 3000;

	private long ssrc = 0;
	private boolean started = false;
	private int baseSeq = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = 0;
	private double jitter = 0;
	private long lastLSR = 0;
	private long lastSRTime = -1;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (length < 12)
			return;

		int seq = (int)BufferUtils.byteArrayToLong(data, offset + 2, 2);
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);

		int timescale = rtpTrack.getTimescale();
		long arrival = timescale > 0 ? (System.currentTimeMillis() * timescale) / 1000 : 0;
		long transit = arrival - timestamp;

		if (!started)
		{
			started = true;
			baseSeq = seq;
			maxSeq = seq;
			lastTransit = transit;
		}
		else
		{
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < MAX_DROPOUT)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}

			long d = Math.abs(transit - lastTransit);
			lastTransit = transit;
			jitter += (d - jitter) / 16.0;
		}
		received++;
	}

	// writes the 24 byte report block at offset; lsr is the middle 32 bits of the NTP time of the sender report just received (-1 if none)
	public synchronized boolean fillInRTCP(byte[] packet, int offset, long lsr)
	{
		if (!started)
			return false;

		long now = System.currentTimeMillis();
		if (lsr != -1)
		{
			lastLSR = lsr;
			lastSRTime = now;
		}

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = Math.max(Math.min(expected - received, 0x7fffff), -0x800000);

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = received;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		long dlsr = lastSRTime == -1 ? 0 : ((now - lastSRTime) * 65536) / 1000;

		BufferUtils.longToByteArray(ssrc, packet, offset, 4);
		packet[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost & 0xffffff, packet, offset + 5, 3);
		BufferUtils.longToByteArray(extendedMax, packet, offset + 8, 4);
		BufferUtils.longToByteArray((long)jitter, packet, offset + 12, 4);
		BufferUtils.longToByteArray(lastLSR, packet, offset + 16, 4);
		BufferUtils.longToByteArray(dlsr, packet, offset + 20, 4);
		return true;
	}
}
