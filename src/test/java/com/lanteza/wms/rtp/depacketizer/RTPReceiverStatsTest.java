package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

// The sequence numbers and receiver statistics the depacketizers keep for each RTP packet
public class RTPReceiverStatsTest
{
	static byte[] packet(int seq, long timestamp)
	{
		return new byte[]{(byte)0x80, 96, (byte)(seq >> 8), (byte)seq, (byte)(timestamp >> 24), (byte)(timestamp >> 16), (byte)(timestamp >> 8), (byte)timestamp, 0, 0, 0, 7};
	}

	@Test
	public void sequenceRunsOnAcrossRolloverAndStepsBackForALatePacket()
	{
		RTPSequence sequence = new RTPSequence();
		int[] seqs = {65534, 65535, 0, 65535, 2};
		long[] expected = {65534, 65535, 65536, 65535, 65538};
		for (int i = 0; i < seqs.length; i++)
		{
			byte[] data = packet(seqs[i], 0);
			sequence.handleRTPPacket(null, data, 0, data.length);
			assertEquals(expected[i], sequence.longValue());
		}
	}

	@Test
	public void receiverReportBlockCountsTheLostPacket()
	{
		RTPTrack track = new RTPTrack("audio");
		new RTPStream(null, "s").addTrack(track);
		track.setTimescale(8000);
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		byte[] report = new byte[32];
		assertFalse(handler.fillInRTCP(report, 8, -1));

		for (int seq : new int[]{65534, 65535, 1, 2})
		{
			byte[] data = packet(seq, seq * 160L);
			handler.handleRTPPacket(null, track, data, 0, data.length);
		}
		assertTrue(handler.fillInRTCP(report, 8, 0x12345678L));
		assertArrayEquals(new byte[]{0, 0, 0, 7, (byte)51, 0, 0, 1, 0, 1, 0, 2}, java.util.Arrays.copyOfRange(report, 8, 20));
		assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, java.util.Arrays.copyOfRange(report, 24, 28));

		// the next report counts only what was lost since
		byte[] data = packet(3, 480);
		handler.handleRTPPacket(null, track, data, 0, data.length);
		handler.fillInRTCP(report, 8, -1);
		assertEquals(0, report[12]);
		assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, java.util.Arrays.copyOfRange(report, 24, 28));
	}
}
