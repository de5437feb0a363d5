package com.lanteza.wms.dvr;

/*
 * The read ahead uuid atom that MP4FragmentWriter.writeAtomUUIDReadAhead writes: start time and duration
 * of each fragment that follows.
 */
public class DvrUUIDReadAheadAtom
{
	public long[] startTimes = null;
	public long[] durations = null;

	/**
	 * The arrays pair up by index; toString needs durations at least as long as startTimes.
	 */
	public DvrUUIDReadAheadAtom(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("uuid readahead count:"+startTimes.length);
		for (int i = 0; i < startTimes.length; i++)
			sb.append(" ["+startTimes[i]+", "+durations[i]+"]");
		return sb.toString();
	}
}
