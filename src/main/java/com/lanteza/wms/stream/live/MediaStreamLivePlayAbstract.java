/*
 * Implements the stream-play control calls for a live stream. It keeps state only through the
 * parent stream's playing flag and the lookup done by reset. startPlay, pause, switchName and
 * stopName update the parent and send status messages only when the parent has a client. seek,
 * pauseRaw, switchName and stopName all go through reset, which is empty here, so a subclass's
 * reset does the repositioning. The packet calls and close are passed to the player when one is
 * set.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * <p>
 * Base of the players of live streams. It keeps the stream it plays for (parent) and the
 * stream map, sends the play status messages to the client, and leaves the packets to send
 * to its live player.
 * </p>
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Delegate for packet work; while it is null, play() returns false and play(out, ...) returns
	 * 0.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean play()
	{
		// Nothing is queued while the parent is paused or stopped.
		if (player == null || !parent.isPlaying())
			return false;
		return player.play();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		if (player == null)
			return 0;
		return player.play(out, audioObj, videoObj, dataObj, timecodes);
	}

	public void startPlay()
	{
		// The playing flag is set before the status messages, so a play() that runs after this
		// call passes its check.
		parent.setIsPlaying(true);
		if (parent.getClient() != null)
		{
			parent.sendPlayReset(parent.getName());
			parent.sendPlayStart(parent.getName(), 0);
		}
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean doLookup)
	{
	}

	public void resetNoLookup()
	{
		reset(false);
	}

	public void seek(int location)
	{
		reset(true);
	}

	public void pause(int pause, long location)
	{
		// Computed before pauseRaw, which flips the playing flag: with pause -1 on a playing
		// stream, isPause is true; reading it afterwards would send the opposite notice.
		boolean isPause = (pause == -1) ? parent.isPlaying() : (pause == 1);
		pauseRaw(pause, location);
		if (parent.getClient() != null)
		{
			if (isPause)
				parent.sendPauseNotify(location, parent.getName());
			else
				parent.sendUnpauseNotify(location, parent.getName());
		}
	}

	public void pauseRaw(int pause, long location)
	{
		boolean isPause = (pause == -1) ? parent.isPlaying() : (pause == 1);
		parent.setIsPlaying(!isPause);
		// a live stream goes on while paused: resume at the live point
		if (!isPause)
			reset(true);
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
	{
	}

	public void switchName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
	{
		parent.setJustName(streamName);
		parent.setExt(ext);
		parent.setQueryStr(queryStr);
		reset(true);
		if (parent.getClient() != null)
			parent.sendPlaySwitch(streamName, 0);
	}

	public void stopName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
	{
		parent.setIsPlaying(false);
		// The flag is cleared first; reset(false) drops the publisher so a later play starts at a
		// key frame.
		reset(false);
		if (parent.getClient() != null)
			parent.sendPlayStop(0, streamName);
	}

	public double length()
	{
		// A live stream has no length or size, so both report 0.
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
		if (player != null)
			player.close();
	}

	public void shutdown()
	{
		close();
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void updateLoggingValues()
	{
	}
}
