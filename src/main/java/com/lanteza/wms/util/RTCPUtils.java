/*
 * Builds RTCP sender reports and converts millisecond timestamps into 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils {

	final public static byte[] SR_PACKET = {};

	/**
	 * Copies the SR_PACKET template and writes the sender-report fields big-endian: SSRC at offset
	 * 4, the 8-byte NTP time at 8, the RTP timestamp at 16, then the packet and octet counts at 20
	 * and 24. Returns the packet, or whatever was built before an exception.
	 */
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long currentTimecode, long sentMessages, long sentBytes ) {
		byte[] packet = null;
		try {
			packet = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, packet, 0, packet.length);
			
			int pos = 4;
			// SSRC
			BufferUtils.longToByteArray(track.getSSRC(), packet, pos, 4); pos += 4;
			// NTP timestamp
			BufferUtils.longToByteArray(ntpTime, packet, pos, 8); pos += 8;
			// RTP timestamp
			BufferUtils.longToByteArray(currentTimecode, packet, pos, 4); pos += 4;
			// sent packet count
			BufferUtils.longToByteArray(sentMessages, packet, pos, 4); pos += 4;
			// sent octet count
			BufferUtils.longToByteArray(sentBytes, packet, pos, 4); 			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.insert("", 72 + 22) + e.toString());
			e.printStackTrace();
		}
		return packet;
	}
	
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;

	/**
	 * Upper 32 bits hold whole seconds and lower 32 bits the fraction of a second. For ts = 500,
	 * the remainder of baseTime is 500 ms, which gives a fraction of 500 * 2^32 / 1000 =
	 * 0x80000000.
	 */
	public static long toNtpTime(long ts) {
    	boolean useBase1 = ts < msb0baseTime; // time < Feb-2036
    	long baseTime;
    	if (useBase1) {
    		baseTime = ts - msb1baseTime; // dates <= Feb-2036
    	}
    	else {
    		// if base0 needed for dates >= Feb-2036
    		baseTime = ts - msb0baseTime;
    	}

    	long seconds = baseTime / 1000;
    	long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
    	
    	if (useBase1) {
    		// For ts = 0, seconds is 2208988800 = 0x83AA7E80, whose high bit is already set, so
    		// the OR leaves it unchanged.
    		seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900 used
    	}
    	return (seconds << 32) | fraction;
	}


	
}
