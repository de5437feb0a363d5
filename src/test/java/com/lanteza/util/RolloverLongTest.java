package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RolloverLongTest
{
	// RTP timestamps (32 bits) keep counting past the wrap, and a late (reordered) packet steps back
	@Test
	public void unwrapsCounterAcrossWrapBothWays()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, ts.get());
		ts.set(0x100L);
		assertEquals(0x100000100L, ts.get());
		ts.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, ts.get());
		ts.set(0x200L);
		ts.set(0x300L);
		assertEquals(0x100000300L, ts.get());

		// MPEG-TS PTS (33 bits); an absolute value set by a depacketizer is the base of the next raw value
		RolloverLong pts = new RolloverLong(33);
		pts.setAbs((1L << 33) + 10);
		pts.set(100);
		assertEquals((1L << 33) + 100, pts.get());
		pts.set((1L << 33) - 50);
		assertEquals((1L << 33) - 50, pts.get());
	}
}
