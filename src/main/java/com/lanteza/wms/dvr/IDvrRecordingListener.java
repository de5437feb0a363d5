/*
 * Recording lifecycle callbacks per store: start, pause, resume, reset and stop, plus a time reset
 * from an old to a new time with its TimeMapRecord.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord tmr);
}
