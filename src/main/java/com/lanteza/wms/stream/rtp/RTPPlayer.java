package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.ILivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Sends a stream to an RTSP/RTP player: each packet goes to the RTP packetizer of its track
 * (the MPEG-TS stream track when there is one, else the audio or the video track). A live
 * stream is read from the stream published under the name played; a stored stream is read
 * from the media reader of the RTP stream, as fast as the wall clock runs.
 * </p>
 */
public class RTPPlayer implements ILivePlayer
{
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;
	protected Object lock = new Object();

	protected IMediaStream publisher = null;
	/**
	 * Seq of the last packet taken from the publisher's list; -1 means the next read joins afresh.
	 */
	protected long lastSeq = -1;
	/**
	 * Audio and video seqs from which a joining player is sent packets; both -1 means start at the
	 * last key frame.
	 */
	protected long targetAudioSeq = -1;
	protected long targetVideoSeq = -1;

	protected PlaylistCursor playlistCursor = new PlaylistCursor();
	/**
	 * vodStartTC is the stream time pacing began at, vodStartTime the wall clock then (-1 before
	 * it starts), vodTC the stream time already read up to.
	 */
	protected long vodStartTC = -1;
	protected long vodStartTime = -1;
	protected long vodTC = 0;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void close()
	{
	}

	public boolean play()
	{
		return true;
	}

	public void reset()
	{
		synchronized (lock)
		{
			publisher = null;
			lastSeq = -1;
			vodStartTime = -1;
		}
	}

	public void setTargetAudioPacketSeq(long targetAudioSeq)
	{
		this.targetAudioSeq = targetAudioSeq;
	}

	public void setTargetVideoPacketSeq(long targetVideoSeq)
	{
		this.targetVideoSeq = targetVideoSeq;
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(getTrack(0x08));
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(getTrack(0x09));
	}

	private final int getNextSequence(RTPTrack track)
	{
		if (track != null && track.getRTPPacketizer() instanceof RTPPacketizerBase)
			return ((RTPPacketizerBase)track.getRTPPacketizer()).getNextSequence();
		// With no track or no RTPPacketizerBase packetizer to ask, the answer is 1.
		return 1;
	}

	private final RTPTrack getTrack(int packetType)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return null;
		// A stream track takes every packet type; only without one are audio and video split to
		// their own tracks.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
		{
			if (packetType == 0x08)
				track = rtpStream.getAudioTrack();
			else if (packetType == 0x09)
				track = rtpStream.getVideoTrack();
		}
		return track;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;

		List<AMFPacket> packets = null;
		synchronized (lock)
		{
			// Only the gathering of packets runs under the lock; the packetizers write outside it.
			packets = rtpStream.isLive() ? getLivePackets() : getVODPackets(rtpStream);
		}

		int size = 0;
		List<RTPTrack> usedTracks = new ArrayList<RTPTrack>();
		for (AMFPacket packet : packets)
		{
			RTPTrack track = getTrack(packet.getType());
			IRTPPacketizer packetizer = (track == null) ? null : track.getRTPPacketizer();
			// Packets whose type has no track or packetizer are dropped; with a stream track every
			// type goes to it.
			if (packetizer == null)
				continue;
			size += packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
			if (!usedTracks.contains(track))
				usedTracks.add(track);
		}
		// Each track used this round is flushed once, after all its packets, in order of first
		// use.
		for (RTPTrack track : usedTracks)
			size += track.getRTPPacketizer().flushPackets(out, stream, track);

		if (size > 0)
			stream.incrementMediaOutBytes(size, System.currentTimeMillis());
		return size;
	}

	/**
	 * The packets that the publisher of the name played received since the last call. On
	 * joining: from the target packets of the RTP-Info header, or else from the last key frame.
	 */
	protected List<AMFPacket> getLivePackets()
	{
		List<AMFPacket> sendPackets = new ArrayList<AMFPacket>();

		IMediaStream current = streams.getStream(stream.getName());
		// A new or vanished publisher drops lastSeq, so its packets are joined afresh.
		if (current != publisher)
		{
			publisher = current;
			lastSeq = -1;
		}
		if (publisher == null)
			return sendPackets;

		List<AMFPacket> packets = publisher.getPlayPackets();
		if (packets == null)
			return sendPackets;

		int start = 0;
		boolean joining = lastSeq < 0;
		if (joining)
		{
			if (targetAudioSeq < 0 && targetVideoSeq < 0)
			{
				AMFPacket keyFrame = publisher.getLastKeyFrame();
				// indexOf gives -1 once the key frame has left the list; the join then starts at
				// the first packet.
				if (keyFrame != null)
					start = Math.max(packets.indexOf(keyFrame), 0);
			}
		}
		else
		{
			// Skips what was sent before; this relies on seqs rising along the list.
			while (start < packets.size() && packets.get(start).getSeq() <= lastSeq)
				start++;
		}

		for (int i = start; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// lastSeq moves past held-back packets too, so they are not looked at again.
			lastSeq = packet.getSeq();
			int type = packet.getType();
			// While joining, audio and video before their targets are held back; other types pass,
			// and a target of -1 holds nothing back.
			if (joining && type == 0x08 && packet.getSeq() < targetAudioSeq)
				continue;
			if (joining && type == 0x09 && packet.getSeq() < targetVideoSeq)
				continue;
			sendPackets.add(packet);
		}
		return sendPackets;
	}

	/**
	 * The packets of the media reader up to the stream time that the wall clock has reached
	 * since the playback started, and not past the play length.
	 */
	protected List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		if (vodStartTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		// Example: pacing started at stream time 10000 ms, 1500 ms ago, gives maxTC 11500.
		long maxTC = vodStartTC + (System.currentTimeMillis() - vodStartTime);
		long playLen = rtpStream.getVODPlayLen();
		// A play length of 0 or less leaves maxTC uncapped.
		if (playLen > 0 && maxTC > playLen)
			maxTC = playLen;
		// Nothing to read until the clock passes the stream time already read.
		if (maxTC <= vodTC)
			return packets;

		playlistCursor.getWriteControl().setMaxTC(maxTC);
		mediaReader.writePackets(packets, playlistCursor, playlistCursor.getWriteControl(), playlistCursor.getWriteResults(), new long[8], stream.getFastPlaySettings());
		// Set even when no packets came, so the same span is not asked for again.
		vodTC = maxTC;
		if (packets.size() > 0)
			rtpStream.setVODLastTimeTC(packets.get(packets.size() - 1).getAbsTimecode());
		return packets;
	}

	/**
	 * The packets of the next length milliseconds of the media reader, leaving the reader where
	 * it was.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long length)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		synchronized (lock)
		{
			// A cursor of its own, so the player's write control and results are left as they
			// were.
			PlaylistCursor cursor = new PlaylistCursor();
			// Up to length ms past the stream time already read.
			cursor.getWriteControl().setMaxTC(vodTC + length);
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			mediaReader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
			// The saved position is put back, so the next getVODPackets reads these packets again.
			mediaReader.setStreamPosition(position);
		}
		return packets;
	}

	/**
	 * Restarts the pacing of a stored stream: from now on, the stream time runs from timecode.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			vodStartTC = timecode;
			vodTC = timecode;
			// Wall clock from which getVODPackets measures the elapsed stream time.
			vodStartTime = System.currentTimeMillis();
		}
	}
}
