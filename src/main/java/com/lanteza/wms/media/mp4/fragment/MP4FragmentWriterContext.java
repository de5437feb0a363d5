package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/*
 * The start positions of the atoms that MP4FragmentWriter has opened and not yet closed (a stack).
 */
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		// The last pushed comes off first; popping an empty stack throws
		// IndexOutOfBoundsException.
		return startLocs.remove(startLocs.size() - 1);
	}
}
