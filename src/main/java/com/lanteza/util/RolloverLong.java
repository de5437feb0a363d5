package com.lanteza.util;

/*
 * Unwraps a counter of a given bit width (RTP timestamps: 32 bits, MPEG-TS PTS/DTS: 33 bits)
 * into a long that keeps counting past the wrap. A new raw value is taken as the nearest step
 * (forwards or backwards, less than half the counter range) from the last one.
 */
public class RolloverLong
{
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// 64 bits or more give an all-ones mask, so no wrap is unfolded.
		this.mask = (bits >= 64) ? -1L : (1L << bits) - 1;
	}

	public void set(long rawValue)
	{
		rawValue &= mask;
		if (!isSet)
		{
			value = rawValue;
			isSet = true;
			return;
		}
		// Example, 32 bits: last 0xFFFFFFF0 and raw 0x10 give delta 0x20, value 0x100000010. Raw
		// 0xFFFFFFE0 next gives delta -0x30, back to 0xFFFFFFE0.
		long delta = (rawValue - value) & mask;
		if (delta > (mask >>> 1))
			delta -= mask + 1;
		value += delta;
	}

	public void setAbs(long absValue)
	{
		// The next set() steps from the low bits of this value.
		value = absValue;
		isSet = true;
	}

	public long get()
	{
		return value;
	}
}
