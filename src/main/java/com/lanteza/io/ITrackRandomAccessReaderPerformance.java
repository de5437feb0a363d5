package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/*
 * A reader or writer that counts its file bytes into the stream's and the client's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Two separate counters: bytes for the client and bytes for the stream.
	 */
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
