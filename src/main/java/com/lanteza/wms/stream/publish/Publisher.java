package com.lanteza.wms.stream.publish;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * <p>
 * Publishes a live stream from the server side: a stream without a client, of the application
 * instance's stream type, that is fed AMFPackets the way an RTMP publisher's messages are fed.
 * </p>
 */
public class Publisher
{
	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String streamName = null;
	private Object lock = new Object();

	/**
	 * Instances come only from createInstance. The stream is clientless and takes the next stream
	 * index; the publisher registers with the instance here, and close deregisters it.
	 */
	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		MediaStreamMap streams = appInstance.getStreams();
		stream = streams.getStreamClientless(streams.getNextStreamIndex(), appInstance.getStreamType());
		appInstance.addPublisher(this);
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		return new Publisher(appInstance);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Starts publishing under streamName (the name published before is unpublished).
	 */
	public void publish(String streamName)
	{
		synchronized (lock)
		{
			// Unpublishing first clears the old name from the stream map. With no name published
			// it returns at once.
			unpublish();
			this.streamName = streamName;
			stream.setOpen(true);
			// The stream is set up as a live source only: it does not play, record or append.
			stream.setPlay(false);
			stream.setRecord(false);
			stream.setAppend(false);
			stream.setName(streamName);
			// The order is kept: the stream map is told, then publishing starts, then the publish
			// action is notified.
			appInstance.getStreams().notifyPlayPublish(stream);
			stream.startPublishing();
			stream.notifyActionPublish(streamName, false, false);
		}
	}

	public void unpublish()
	{
		synchronized (lock)
		{
			if (streamName == null)
				return;
			MediaStreamMap streams = appInstance.getStreams();
			streams.notifyPlayUnpublish(stream);
			stream.publish();
			stream.stopPublishing();
			stream.notifyActionUnPublish(streamName, false, false);
			// The name is cleared from the map only for this stream.
			streams.clearStreamName(streamName, stream);
			streamName = null;
		}
	}

	/**
	 * Publishes one packet: 8 audio, 9 video, 18 or 15 data; its absolute timecode is the
	 * stream timecode.
	 */
	public void addPacket(AMFPacket packet)
	{
		// These are read outside the lock, so the packet must not change during the call.
		byte[] data = packet.getData();
		int size = packet.getSize();
		long timecode = packet.getAbsTimecode();
		int type = packet.getType();
		synchronized (lock)
		{
			if (type == 0x08)
			{
				// Each packet goes in as a whole message: size, then absolute timecode (true),
				// then the full payload from offset 0.
				stream.setAudioSize(size);
				stream.setAudioTC(timecode, true);
				stream.startAudioPacket();
				stream.addAudioData(data, 0, size);
			}
			else if (type == 0x09)
			{
				stream.setVideoSize(size);
				stream.setVideoTC(timecode, true);
				stream.startVideoPacket();
				stream.addVideoData(data, 0, size);
			}
			else if (type == 0x12 || type == 0x0F)
			{
				stream.setDataType(type);
				stream.setDataSize(size);
				stream.setDataTC(timecode, true);
				stream.startDataPacket();
				stream.addDataData(data, 0, size);
			}
		}
	}

	/**
	 * Unpublishes and gives the stream back.
	 */
	public void close()
	{
		synchronized (lock)
		{
			// Unpublishes before closing the stream, then removes the stream from the map by its
			// src and deregisters the publisher.
			unpublish();
			stream.close();
			appInstance.getStreams().removeStream(stream.getSrc());
			appInstance.removePublisher(this);
		}
	}
}
