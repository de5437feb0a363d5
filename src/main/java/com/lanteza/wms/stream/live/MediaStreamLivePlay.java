/*
 * Keeps a live player's position in the stream published under the parent's name and queues that
 * stream's packets for sending. The no-argument play() runs under the lock: it looks up the
 * publisher, restarts from its key frame when the publisher has changed, and appends new packets
 * to sendPackets. play(out, ...) takes the whole queue under the same lock and writes it outside
 * the lock. lastSeq ties the two together: -1 means the next queue step starts a fresh join, and
 * any other value means continue after that sequence number.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The player of a live stream: it finds the stream published under the name it plays, takes
 * the packets that the publisher received since the last call (on joining: the codec
 * configuration, the stream start metadata and the packets from the last key frame on) and
 * writes them to the client as RTMP messages.
 * </p>
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * Guards publisher, lastSeq and sendPackets, which the queueing play() and the sending
	 * play(out, ...) share.
	 */
	protected Object lock = new Object();
	protected IMediaStream publisher = null;
	/**
	 * Sequence number of the last publisher packet looked at, including packets filtered out; -1
	 * makes the next queuePackets join at the key frame.
	 */
	protected long lastSeq = -1;
	protected List<AMFPacket> sendPackets = new ArrayList<AMFPacket>();
	protected byte[] hbuf = new byte[16];

	public boolean play()
	{
		synchronized (lock)
		{
			if (!parent.isPlaying())
				return false;

			// The stream is looked up on every call and compared by identity, so a new stream
			// published under the same name restarts at its key frame.
			IMediaStream stream = streams.getStream(parent.getName());
			if (stream != publisher)
			{
				publisher = stream;
				lastSeq = -1;
			}
			if (publisher != null)
				queuePackets(publisher);

			// Also true when packets from earlier calls are still waiting to be sent.
			return sendPackets.size() > 0;
		}
	}

	protected void queuePackets(IMediaStream publisher)
	{
		List<AMFPacket> packets = publisher.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return;

		int start = 0;
		// Joining: for packets [A seq 10, K seq 11, V seq 12] with K as the last key frame, start
		// is 1; if the key frame is no longer in the list, indexOf gives -1 and max makes start 0.
		if (lastSeq < 0)
		{
			AMFPacket keyFrame = publisher.getLastKeyFrame();
			if (keyFrame != null)
				start = Math.max(packets.indexOf(keyFrame), 0);
			long timecode = packets.get(start).getAbsTimecode();

			IMediaStreamMetaDataProvider metaDataProvider = publisher.getMetaDataProvider();
			if (metaDataProvider != null)
			{
				List<AMFPacket> metaDataItems = new ArrayList<AMFPacket>();
				metaDataProvider.onStreamStart(metaDataItems, timecode);
				sendPackets.addAll(metaDataItems);
			}

			AMFPacket audioConfig = publisher.getAudioCodecConfigPacket(timecode);
			// A config packet is added here only if it lies before start (indexOf -1, when it is
			// not in the list, also counts); one at or after start goes out in the loop below, so
			// it is not sent twice.
			if (audioConfig != null && packets.indexOf(audioConfig) < start)
				sendPackets.add(audioConfig);
			AMFPacket videoConfig = publisher.getVideoCodecConfigPacket(timecode);
			if (videoConfig != null && packets.indexOf(videoConfig) < start)
				sendPackets.add(videoConfig);
		}
		else
		{
			// Skips what was seen before: with lastSeq 12 and seqs [11, 12, 13, 14], start becomes
			// 2; the scan stops at the first seq above lastSeq.
			while (start < packets.size() && packets.get(start).getSeq() <= lastSeq)
				start++;
		}

		boolean receiveAudio = parent.isReceiveAudio();
		boolean receiveVideo = parent.isReceiveVideo();
		for (int i = start; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// Set before the filter, so audio or video the client does not receive is still
			// counted as seen and never scanned again.
			lastSeq = packet.getSeq();
			int type = packet.getType();
			// 8 is the RTMP audio message type and 9 is video; data and other types are always
			// queued.
			if ((type == 0x08 && !receiveAudio) || (type == 0x09 && !receiveVideo))
				continue;
			sendPackets.add(packet);
		}
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] timecodes)
	{
		List<AMFPacket> packets = null;
		synchronized (lock)
		{
			// Copying and clearing under the lock lets writing to the client happen outside it,
			// while play() keeps queueing.
			packets = new ArrayList<AMFPacket>(sendPackets);
			sendPackets.clear();
		}

		IClient client = parent.getClient();
		// With no client or stream, the packets just taken from the queue are dropped and 0 is
		// returned.
		if (client == null || out == null)
			return 0;
		int chunkSize = ((Client)client).getSendChunkSize();

		int size = 0;
		for (AMFPacket packet : packets)
		{
			int type = packet.getType();
			AMFObj obj = (type == 0x08) ? audioObj : ((type == 0x09) ? videoObj : dataObj);
			// size sums what packetOutput returns; each packet gets the AMFObj chosen by its type:
			// audio, video, or data for anything else.
			size += StreamUtils.packetOutput(out, parent, packet, packet.getAbsTimecode(), obj, hbuf, chunkSize);
		}
		if (size > 0)
			parent.incrementMediaOutBytes(size, System.currentTimeMillis());
		return size;
	}

	public void reset(boolean doLookup)
	{
		synchronized (lock)
		{
			sendPackets.clear();
			lastSeq = -1;
			// Both branches lead to a fresh join: with lookup the stored publisher matches the
			// next lookup while lastSeq stays -1, and without lookup the next play() sees a
			// changed publisher.
			publisher = doLookup ? streams.getStream(parent.getName()) : null;
		}
	}

	public void interruptPlay()
	{
		synchronized (lock)
		{
			// lastSeq is kept, so the next play() carries on after the last packet seen instead of
			// going back to a key frame.
			sendPackets.clear();
		}
	}

	public void switchName(String streamName, String streamName1, String ext, String queryStr, double start, double len, int transition)
	{
		parent.setJustName(streamName);
		parent.setExt(ext);
		parent.setQueryStr(queryStr);
		// The name parts must be set first, because reset(true) looks the publisher up by the
		// parent's new name.
		switchPlay();
		if (parent.getClient() != null)
			parent.sendPlaySwitch(streamName, 0);
	}

	/**
	 * Goes over to the stream now named by the parent stream, from its last key frame.
	 */
	public void switchPlay()
	{
		reset(true);
	}
}
