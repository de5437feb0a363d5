/*
 * Contract for the playback side of a stream. It is bound to its parent stream and stream map by
 * init. Its setName, switchName and stopName take a name, a second name, an extension, a query
 * string, start, length and transition. It is driven by play, seek, pause and buffer time, and
 * play can write packets to an OutputStream from the given audio, video and data objects and
 * timecodes. reset, close and shutdown end or restart playback.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public boolean play();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes);
	public void startPlay();
	public void interruptPlay();
	public void reset(boolean doLookup);
	public void resetNoLookup();
	public void seek(int location);
	public void pause(int pause, long location);
	public void pauseRaw(int pause, long location);
	public void setBufferTime(int bufferTime);
	public void setName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition);
	public void switchName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition);
	public void stopName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition);
	public double length();
	public long size();
	public void close();
	public void shutdown();
	/**
	 * Both arguments are names given as strings.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void updateLoggingValues();
}
