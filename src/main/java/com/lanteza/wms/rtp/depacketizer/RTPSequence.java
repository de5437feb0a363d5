package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	private long value = -1;
	private int lastSequence = -1;

	// reads the 16 bit sequence number (bytes 2-3 of the RTP header) and extends it across rollovers
	public void handleRTPPacket(RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (length < 4)
			return;

		int sequence = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
		// The first packet seeds the value. Later ones add the gap cast to short, so 65535 to 0
		// adds 1 and a late packet steps back.
		if (lastSequence == -1)
			value = sequence;
		else
			value += (short)(sequence - lastSequence);
		lastSequence = sequence;
	}

	public long longValue()
	{
		return value;
	}
}
