/*
 * Builds whole messages from the chunks a publisher sends and turns each one into an AMFPacket
 * with a shifted timecode and a sequence number. Every piece of packet state shares packetLock:
 * the packets kept for players, the last key frame, the codec config packets, the timecode offset
 * and the lists of packetizers and DVR recorders. addLivePacket updates that state under the lock,
 * then calls the packetizers and recorders outside it on copies of the lists. startPublishing
 * clears the state and builds those targets. stopPublishing drops them, and the next packet builds
 * them again.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Base of the live streams. A live stream turns the published audio, video and data
 * messages into AMFPackets, keeps the recent ones for its players (getPlayPackets, numbered
 * by sequence) and hands each one to the live stream packetizers and DVR recorders of its
 * application instance. A live receiver, when set, gets the published bytes as well.
 * </p>
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * How far back (in milliseconds of stream time) the packets are kept for the players.
	 * The packets from the last video key frame on are always kept.
	 */
	public static final long PLAYPACKETS_KEEP = 10000;

	/**
	 * When set, every chunk also goes to this receiver before it is buffered here.
	 */
	protected ILiveReceiver liveReceiver = null;

	/**
	 * Guards every packet field below and both target lists, so writes from the publish path and
	 * reads by players do not interleave.
	 */
	protected Object packetLock = new Object();
	protected List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
	/**
	 * Starts at 0 and is incremented before use, so the first packet gets 1. startPublishing does
	 * not reset it, so numbers keep rising across publishes.
	 */
	protected long packetSeq = 0;
	protected AMFPacket lastKeyFrame = null;
	protected AMFPacket audioCodecConfigPacket = null;
	protected AMFPacket videoCodecConfigPacket = null;
	protected int publishAudioCodecId = -1;
	protected int publishVideoCodecId = -1;
	/**
	 * The largest shifted timecode seen; -1 means no packet yet. trimPackets measures age from it.
	 */
	protected long maxTimecode = -1;

	protected byte[] audioBuffer = null;
	protected byte[] videoBuffer = null;
	protected byte[] dataBuffer = null;

	/**
	 * The flag is set by resetTimecodes and used once by the next packet, which recomputes
	 * timecodeOffset.
	 */
	protected boolean resetTimecodes = false;
	protected long timecodeOffset = 0;

	protected List<ILiveStreamPacketizer> packetizers = new ArrayList<ILiveStreamPacketizer>();
	protected List<ILiveStreamDvrRecorder> dvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
	/**
	 * False makes the next packet build the packetizer and recorder lists first.
	 */
	protected boolean publishTargetsSet = false;

	/**
	 * getAudioSize, from MediaStream, gives the length of the message about to arrive. Chunks are
	 * collected in this buffer until it is full.
	 */
	public void startAudioPacket()
	{
		audioBuffer = new byte[getAudioSize()];
		audioBytes = 0;
	}

	public void startVideoPacket()
	{
		videoBuffer = new byte[getVideoSize()];
		videoBytes = 0;
	}

	public void startDataPacket()
	{
		dataBuffer = new byte[getDataSize()];
		dataBytes = 0;
	}

	/**
	 * With a live receiver, the count comes from it, with the message size as its level.
	 */
	public int getAudioMissing()
	{
		if (liveReceiver != null)
			return liveReceiver.getAudioMissing(getAudioSize());
		return super.getAudioMissing();
	}

	public int getVideoMissing()
	{
		if (liveReceiver != null)
			return liveReceiver.getVideoMissing(getVideoSize());
		return super.getVideoMissing();
	}

	public int getDataMissing()
	{
		if (liveReceiver != null)
			return liveReceiver.getDataMissing(getDataSize());
		return super.getDataMissing();
	}

	/**
	 * The receiver gets the chunk even when no buffer was started.
	 */
	public void addAudioData(byte[] bytes, int offset, int size)
	{
		if (liveReceiver != null)
			liveReceiver.addAudioData(bytes, offset, size, getAudioSize(), getAudioTC());
		// Without startAudioPacket, or after a full message was sent on, chunks are dropped until
		// the next start.
		if (audioBuffer == null)
			return;
		// A chunk larger than the space left makes System.arraycopy throw an
		// IndexOutOfBoundsException.
		System.arraycopy(bytes, offset, audioBuffer, audioBytes, size);
		audioBytes += size;
		// For example, a 100-byte message sent as 60 and 40 bytes becomes one packet on the second
		// call. The buffer is then set to null so the message is not sent twice.
		if (audioBytes >= audioBuffer.length)
		{
			byte[] data = audioBuffer;
			audioBuffer = null;
			audioBytes = 0;
			addLivePacket(0x08, getAudioTC(), data);
		}
	}

	public void addVideoData(byte[] bytes, int offset, int size)
	{
		if (liveReceiver != null)
			liveReceiver.addVideoData(bytes, offset, size, getVideoSize(), getVideoTC());
		if (videoBuffer == null)
			return;
		System.arraycopy(bytes, offset, videoBuffer, videoBytes, size);
		videoBytes += size;
		if (videoBytes >= videoBuffer.length)
		{
			byte[] data = videoBuffer;
			videoBuffer = null;
			videoBytes = 0;
			addLivePacket(0x09, getVideoTC(), data);
		}
	}

	public void addDataData(byte[] bytes, int offset, int size)
	{
		if (liveReceiver != null)
			liveReceiver.addDataData(bytes, offset, size, getDataSize(), getDataTC());
		if (dataBuffer == null)
			return;
		System.arraycopy(bytes, offset, dataBuffer, dataBytes, size);
		dataBytes += size;
		if (dataBytes >= dataBuffer.length)
		{
			byte[] data = dataBuffer;
			dataBuffer = null;
			dataBytes = 0;
			addLivePacket(getDataType(), getDataTC(), data);
		}
	}

	/**
	 * A whole message has arrived: number it, keep it for the players and hand it on.
	 */
	protected void addLivePacket(int type, long timecode, byte[] data)
	{
		// This runs after stopPublishing, or when packets arrive without startPublishing.
		if (!publishTargetsSet)
			setPublishTargets();

		AMFPacket packet = new AMFPacket(type, src, data.length);
		packet.addData(data, 0, data.length);

		// The lists are copied under the lock so the handlers below run without holding it. A
		// concurrent setPublishTargets or stopPublishing therefore does not change the lists being
		// walked.
		List<ILiveStreamPacketizer> packetizersCopy = null;
		List<ILiveStreamDvrRecorder> dvrRecordersCopy = null;
		synchronized (packetLock)
		{
			// Example: maxTimecode 50000 and the source sends 0, so the offset is 50000 and the
			// packet gets 50000. A following 40 gets 50040. With no earlier packet, the offset is
			// 0.
			if (resetTimecodes)
			{
				// continue from the last timecode after a source restarted its clock
				timecodeOffset = (maxTimecode < 0) ? 0 : (maxTimecode - timecode);
				resetTimecodes = false;
			}
			long absTimecode = timecode + timecodeOffset;
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(absTimecode);
			packet.setSeq(++packetSeq);

			if (absTimecode > maxTimecode)
				maxTimecode = absTimecode;

			// Type 0x08 is what addAudioData sends and 0x09 what addVideoData sends. The codec id
			// follows every such packet, while config packets and key frames are kept for players
			// that join later.
			if (type == 0x08)
			{
				publishAudioCodecId = FLVUtils.getAudioCodec(packet);
				if (FLVUtils.isAudioCodecConfig(packet))
					audioCodecConfigPacket = packet;
			}
			else if (type == 0x09)
			{
				publishVideoCodecId = FLVUtils.getVideoCodec(packet);
				// A config packet is never recorded as the last key frame.
				if (FLVUtils.isVideoCodecConfig(packet))
					videoCodecConfigPacket = packet;
				else if (FLVUtils.isVideoKeyFrame(packet))
					lastKeyFrame = packet;
			}

			playPackets.add(packet);
			trimPackets();

			packetizersCopy = new ArrayList<ILiveStreamPacketizer>(packetizers);
			dvrRecordersCopy = new ArrayList<ILiveStreamDvrRecorder>(dvrRecorders);
		}

		// Only types 0x12 and 0x0F are checked for onMetadata, and listeners are told outside the
		// lock.
		if ((type == 0x12 || type == 0x0F) && FLVUtils.isOnMetadataPacket(packet))
			notifyActionOnMetaData(packet);

		long now = System.currentTimeMillis();
		for (ILiveStreamPacketizer packetizer : packetizersCopy)
		{
			packetizer.touch(now);
			packetizer.handlePacket(this, packet);
		}
		for (ILiveStreamDvrRecorder dvrRecorder : dvrRecordersCopy)
		{
			dvrRecorder.touch(now);
			dvrRecorder.handlePacket(this, packet);
		}
	}

	/**
	 * Drops the packets that are older than PLAYPACKETS_KEEP, but not the last video key frame
	 * nor what follows it.
	 */
	protected void trimPackets()
	{
		// Walks from the oldest packet and stops at the last key frame, or at the first packet
		// within PLAYPACKETS_KEEP of maxTimecode. Example: maxTimecode 30000 and packets at 15000,
		// 19000, 21000 (the key frame) and 25000. The first two are dropped and the rest are kept.
		// A key frame at 5000 would keep everything from 5000 on.
		int keep = 0;
		while (keep < playPackets.size())
		{
			AMFPacket packet = playPackets.get(keep);
			if (packet == lastKeyFrame || (maxTimecode - packet.getAbsTimecode()) <= PLAYPACKETS_KEEP)
				break;
			keep++;
		}
		if (keep > 0)
			playPackets.subList(0, keep).clear();
	}

	public void trim()
	{
		synchronized (packetLock)
		{
			trimPackets();
		}
	}

	public void publish()
	{
		// the packets are handed on as they arrive: nothing is held back
	}

	/**
	 * packetSeq and the resetTimecodes flag are left as they are; every other packet field returns
	 * to its starting value.
	 */
	public void startPublishing()
	{
		synchronized (packetLock)
		{
			playPackets.clear();
			lastKeyFrame = null;
			audioCodecConfigPacket = null;
			videoCodecConfigPacket = null;
			publishAudioCodecId = -1;
			publishVideoCodecId = -1;
			maxTimecode = -1;
			timecodeOffset = 0;
		}
		// This is called outside the lock, because it calls into the application instance and the
		// virtual host.
		setPublishTargets();
	}

	/**
	 * Starts the live stream packetizers and DVR recorders that the application instance names
	 * for this stream.
	 */
	protected void setPublishTargets()
	{
		// The flag is set before the targets are built, so packets that arrive in between go to no
		// target and do not start a second build.
		synchronized (packetLock)
		{
			packetizers.clear();
			dvrRecorders.clear();
			publishTargetsSet = true;
		}

		IApplicationInstance appInstance = parent.getAppInstance();
		// Without an application instance the lists stay empty. The flag stays true, so no retry
		// happens until publishing stops or starts again.
		if (appInstance == null)
			return;
		IVHost vhost = appInstance.getVHost();
		String streamName = getName();

		List<ILiveStreamPacketizer> newPacketizers = new ArrayList<ILiveStreamPacketizer>();
		// A packetizer is used only when the control allows packetizing this stream, the virtual
		// host lists its name, the application instance contains it, and the parent returns one.
		// Each is started on this stream before it is added.
		if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(streamName, this))
		{
			for (String packetizerName : vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerNames())
			{
				if (!appInstance.containsLiveStreamPacketizer(packetizerName))
					continue;
				ILiveStreamPacketizer packetizer = parent.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizer == null)
					continue;
				packetizer.startStream(this);
				newPacketizers.add(packetizer);
			}
		}

		List<ILiveStreamDvrRecorder> newDvrRecorders = new ArrayList<ILiveStreamDvrRecorder>();
		if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(streamName, this))
		{
			for (String recorderName : vhost.getDvrRecorderList().getDvrRecorderDefs().keySet())
			{
				if (!appInstance.containsDvrRecorder(recorderName))
					continue;
				ILiveStreamDvrRecorder dvrRecorder = parent.getDvrRecorder(streamName, recorderName, true);
				if (dvrRecorder == null)
					continue;
				// Each recorder is also registered on this stream under its name before it is
				// started.
				putDvrRecorder(recorderName, dvrRecorder);
				dvrRecorder.startStream(this);
				newDvrRecorders.add(dvrRecorder);
			}
		}

		// The new targets are added to the lists under the lock, so addLivePacket copies either
		// all of them or none.
		synchronized (packetLock)
		{
			packetizers.addAll(newPacketizers);
			dvrRecorders.addAll(newDvrRecorders);
		}
	}

	public void stopPublishing()
	{
		synchronized (packetLock)
		{
			packetizers.clear();
			dvrRecorders.clear();
			// The codec config packets, codec ids, maxTimecode and timecodeOffset are kept. The
			// next packet rebuilds the targets because the flag is now false.
			publishTargetsSet = false;
			playPackets.clear();
			lastKeyFrame = null;
		}
	}

	public void resetTimecodes()
	{
		synchronized (packetLock)
		{
			// This takes effect on the next addLivePacket, not at once.
			resetTimecodes = true;
		}
	}

	public List<AMFPacket> getPlayPackets()
	{
		synchronized (packetLock)
		{
			// Returns a copy, so players can walk it while new packets are added.
			return new ArrayList<AMFPacket>(playPackets);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		synchronized (packetLock)
		{
			return lastKeyFrame;
		}
	}

	/**
	 * The timecode argument is not used; this returns the latest audio config packet, or null if
	 * none has arrived since startPublishing.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		synchronized (packetLock)
		{
			return audioCodecConfigPacket;
		}
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		synchronized (packetLock)
		{
			return videoCodecConfigPacket;
		}
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		this.publishAudioCodecId = publishAudioCodecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		this.publishVideoCodecId = publishVideoCodecId;
	}

	public void close()
	{
		// The live receiver, if any, is closed after the stream.
		super.close();
		if (liveReceiver != null)
			liveReceiver.close();
	}
}
