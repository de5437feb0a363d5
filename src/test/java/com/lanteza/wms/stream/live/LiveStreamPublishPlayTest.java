/*
 * Drives live streams end to end inside one application instance of a test vhost: clients issue
 * createStream and then publish or play through ModuleCore, packets are fed into the publisher's
 * stream the way the RTMP reader feeds them, and a viewer's output is searched for each packet's
 * bytes in order. The vhost, application instance and stream type are set up once and shared by
 * all tests, so each test uses its own stream name and takes client ids from one static counter.
 * The tests cover late joiners, trimming, timecode continuation, server-side publishers,
 * clientless stream announcement and queued request parsing.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.httpstreamer.MediaStreamHTTPStreamerRepeaterBuffer;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost).
public class LiveStreamPublishPlayTest
{
	/**
	 * Serves as the application name, the application folder name and the key of the registered
	 * stream type.
	 */
	static final String APP = "livetest9";
	static VHost vhost;
	static IApplicationInstance appInstance;
	/**
	 * Incremented per client made, so ids stay distinct across every test in the run.
	 */
	static int nextClientId = 900;

	@BeforeClass
	public static void startAppInstance() throws Exception
	{
		vhost = TestAppInstance.startVHost("stream9");
		File appDir = new File(vhost.getHomePath() + APP);
		appDir.mkdirs();
		// File.deleteOnExit removes the folder at exit only if it is empty by then.
		appDir.deleteOnExit();
		// the stream type config names a live stream and its live player
		vhost.getStreamTypes().getStreamDefs().put(APP, new StreamItem(APP, MediaStreamHTTPStreamerRepeaterBuffer.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication(APP).getAppInstance("");
		// Set after the stream definition is registered, so streams created later use its live
		// stream and live player classes.
		appInstance.setStreamType(APP);
	}

	static RequestFunction function(int src)
	{
		// src is the stream id the command targets; createStream passes 0 because the client has
		// no stream yet.
		RequestFunction function = new RequestFunction();
		function.setSrc(src);
		return function;
	}

	/**
	 * Lays out an RTMP command: name, transaction id 0.0, an empty item in the command-object
	 * slot, then the arguments, so params("play", "cam9") gives play, 0.0, item, cam9.
	 */
	static AMFDataList params(String command, String... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(command);
		params.add(0.0);
		params.add(new AMFDataItem());
		for (String arg : args)
			params.add(arg);
		return params;
	}

	/** A client of the instance with a new stream: publishing or playing the name. */
	static Client client(String command, String... args)
	{
		Client client = new Client(vhost, nextClientId++);
		client.init(appInstance);
		ModuleCore.createStream(client, function(0), params("createStream"));
		// createStream records the new id as the client's last stream id, which becomes the src of
		// the publish or play that follows.
		int src = client.getLastStreamId();
		// Any command other than "publish" is sent as a play.
		if (command.equals("publish"))
			ModuleCore.publish(client, function(src), params(command, args));
		else
			ModuleCore.play(client, function(src), params(command, args));
		return client;
	}

	static IMediaStream stream(Client client)
	{
		// Resolves to the stream of the client's most recent createStream, so it must be called
		// after client().
		return appInstance.getStreams().getStream(client, client.getLastStreamId());
	}

	static AMFPacket packet(int type, long timecode, int... bytes)
	{
		// Type 8 is an RTMP audio message and 9 a video message.
		AMFPacket packet = new AMFPacket(type, 1, bytes.length);
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** Hands a packet to the stream the way the RTMP reader does: size, timecode, then the data in two chunks. */
	static void receive(IMediaStream stream, AMFPacket packet)
	{
		byte[] data = packet.getData();
		// The data is split in two chunks, the second taking the odd byte: five bytes go as 2 then
		// 3.
		int half = data.length / 2;
		// Every type other than 8 is fed as video.
		if (packet.getType() == 8)
		{
			stream.setAudioSize(data.length);
			stream.setAudioTC(packet.getAbsTimecode());
			stream.startAudioPacket();
			stream.addAudioData(data, 0, half);
			stream.addAudioData(data, half, data.length - half);
		}
		else
		{
			stream.setVideoSize(data.length);
			stream.setVideoTC(packet.getAbsTimecode());
			stream.startVideoPacket();
			stream.addVideoData(data, 0, half);
			stream.addVideoData(data, half, data.length - half);
		}
	}

	/** One response cycle of the client: what its players write. */
	static byte[] output(Client client)
	{
		client.getPlayResponse();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespStreams().output(out, client);
		return out.toByteArray();
	}

	/** Where each packet's data is found in the output, in order; -1 for one that is missing. */
	static int find(byte[] out, int from, AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Returns the index just past the match, so a caller can chain searches to check order:
		// four bytes found at 10 return 14. A match always gives a value above 0, which is what
		// the tests assert.
		for (int i = from; i + data.length <= out.length; i++)
		{
			int j = 0;
			while (j < data.length && out[i + j] == data[j])
				j++;
			if (j == data.length)
				return i + data.length;
		}
		return -1;
	}

	/**
	 * In FLV tag data, 0xAF marks AAC audio and 0x17 an AVC key frame; a second byte of 0 marks a
	 * sequence header, so these two packets are the codec configs.
	 */
	static AMFPacket audioConfig = packet(8, 0, 0xAF, 0x00, 0x12, 0x10);
	static AMFPacket videoConfig = packet(9, 0, 0x17, 0x00, 0, 0, 0, 0x01, 0x64, 0x00, 0x1F);

	@Test
	public void packetsPublishedOverRtmpAreWrittenToAPlayerOfTheName()
	{
		Client publisher = client("publish", "cam9", "live");
		Client viewer = client("play", "cam9");
		// 0x17 with 0x01 is an AVC key frame NALU; 0x27 at 157 is an inter frame.
		AMFPacket key = packet(9, 40, 0x17, 0x01, 0, 0, 0, 0x65, 0x88, 0x84);
		AMFPacket audio = packet(8, 60, 0xAF, 0x01, 0x21, 0x1B, 0xA5);
		AMFPacket inter = packet(9, 80, 0x27, 0x01, 0, 0, 0x28, 0x41, 0x9A);
		AMFPacket[] sent = { audioConfig, videoConfig, key, audio, inter };
		for (AMFPacket packet : sent)
			receive(stream(publisher), packet);

		byte[] out = output(viewer);
		int at = 0;
		for (AMFPacket packet : sent)
		{
			at = find(out, at, packet);
			assertTrue("packet in order in the player's output", at > 0);
		}
		// The player keeps its position, so a second cycle with no new packets writes nothing.
		assertEquals("nothing new, nothing written", 0, output(viewer).length);

		List<AMFPacket> packets = stream(publisher).getPlayPackets();
		assertEquals(5, packets.size());
		for (int i = 1; i < packets.size(); i++)
			assertEquals("numbered in order", packets.get(i - 1).getSeq() + 1, packets.get(i).getSeq());
		// AVC is FLV video codec id 7 and AAC audio codec id 10, both taken from the first byte of
		// the published packets.
		assertEquals(7, stream(publisher).getPublishVideoCodecId());
		assertEquals(10, stream(publisher).getPublishAudioCodecId());
	}

	@Test
	public void aLatePlayerStartsWithTheCodecConfigAndTheLastKeyFrame()
	{
		Client publisher = client("publish", "late9", "live");
		AMFPacket oldKey = packet(9, 40, 0x17, 0x01, 0, 0, 0, 0x65, 0x11);
		AMFPacket oldInter = packet(9, 80, 0x27, 0x01, 0, 0, 0, 0x41, 0x12);
		AMFPacket key = packet(9, 120, 0x17, 0x01, 0, 0, 0, 0x65, 0x13);
		AMFPacket inter = packet(9, 160, 0x27, 0x01, 0, 0, 0, 0x41, 0x14);
		for (AMFPacket packet : new AMFPacket[] { audioConfig, videoConfig, oldKey, oldInter, key, inter })
			receive(stream(publisher), packet);

		Client viewer = client("play", "late9");
		byte[] out = output(viewer);
		int at = find(out, 0, audioConfig);
		at = find(out, at, videoConfig);
		at = find(out, at, key);
		assertTrue(find(out, at, inter) > 0);
		// The late viewer starts at the config packets and the newest key frame, so nothing from
		// the earlier group appears anywhere in its output.
		assertEquals("nothing before the last key frame", -1, find(out, 0, oldKey));
		assertEquals(-1, find(out, 0, oldInter));
	}

	@Test
	public void oldPacketsAreTrimmedButNotTheLastKeyFrameAndTimecodesGoOnAfterAReset()
	{
		Client publisher = client("publish", "trim9", "live");
		IMediaStream stream = stream(publisher);
		// Packets arrive at 0, 1000, 15000 and 30000 ms; afterwards only the key frame at 15000
		// and the audio at 30000 remain, so the key frame is kept even though it is older than the
		// packet after it.
		receive(stream, packet(9, 0, 0x17, 0x01, 0, 0, 0, 0x65));
		receive(stream, packet(8, 1000, 0xAF, 0x01, 0x21));
		AMFPacket key = packet(9, 15000, 0x17, 0x01, 0, 0, 0, 0x66);
		receive(stream, key);
		receive(stream, packet(8, 30000, 0xAF, 0x01, 0x22));
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(2, packets.size());
		assertEquals(15000, packets.get(0).getAbsTimecode());
		assertEquals(packets.get(0).getSeq() + 1, packets.get(1).getSeq());

		((MediaStreamLiveAbstract)stream).resetTimecodes();
		receive(stream, packet(8, 0, 0xAF, 0x01, 0x23));
		receive(stream, packet(8, 20, 0xAF, 0x01, 0x24));
		packets = stream.getPlayPackets();
		assertEquals("a restarted source clock goes on from the last timecode", 30020, packets.get(packets.size() - 1).getAbsTimecode());

		// unpublished and published again on the same stream, the new clock starts afresh
		ModuleCore.publish(publisher, function(publisher.getLastStreamId()), params("publish"));
		ModuleCore.publish(publisher, function(publisher.getLastStreamId()), params("publish", "trim9", "live"));
		receive(stream, packet(8, 0, 0xAF, 0x01, 0x25));
		packets = stream.getPlayPackets();
		assertEquals(1, packets.size());
		assertEquals(0, packets.get(0).getAbsTimecode());
	}

	@Test
	public void aServerSidePublisherAndAPlaylistStreamPublishThroughTheSamePath()
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("src9");
		Stream playlist = Stream.createInstance(vhost, APP, "out9");
		Client viewer = client("play", "src9");
		AMFPacket key = packet(9, 40, 0x17, 0x01, 0, 0, 0, 0x65, 0x31, 0x32);
		AMFPacket audio = packet(8, 60, 0xAF, 0x01, 0x33, 0x34);
		publisher.addPacket(videoConfig);
		publisher.addPacket(key);
		publisher.addPacket(audio);
		// The server-side publisher and the playlist stream each count as one publisher.
		assertEquals(2, appInstance.getPublisherCount());
		assertNotNull(appInstance.getStreams().getStream("out9"));

		byte[] out = output(viewer);
		// The nested searches require videoConfig, then key, then audio, in that order.
		assertTrue(find(out, find(out, find(out, 0, videoConfig), key), audio) > 0);

		playlist.closeAndWait();
		publisher.close();
		// Closing both removes their streams and brings the publisher count back to zero.
		assertEquals(0, appInstance.getPublisherCount());
		assertNull(appInstance.getStreams().getStream("out9"));
		assertNull(appInstance.getStreams().getStream("src9"));
	}

	// a stream made without a client is announced when it is made, not again when it is looked up
	@Test
	public void aClientlessStreamIsAnnouncedOnce()
	{
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		appInstance.getStreams().addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});
		// A fresh index means the first lookup creates the stream and the second finds it.
		int index = appInstance.getStreams().getNextStreamIndex();
		IMediaStream stream = appInstance.getStreams().getStreamClientless(index, APP);
		assertSame(stream, appInstance.getStreams().getStreamClientless(index, APP));
		assertEquals(1, created.size());
	}

	// bytes read from an RTMP client are queued for its worker, which parses them: here a set chunk size message
	@Test
	public void requestDataQueuedForAClientIsParsedByItsWorker() throws Exception
	{
		Client client = new Client(vhost, nextClientId++);
		// An RTMP chunk on chunk stream 2 with timestamp 0, length 4 and message type 1 (set chunk
		// size), then message stream id 0 and a big-endian payload of 0x1000, which is 4096.
		byte[] setChunkSize = { 0x02, 0, 0, 0, 0, 0, 4, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0 };
		client.addRequestData(ByteBuffer.wrap(setChunkSize), setChunkSize.length, 128, null);
		// The worker parses on its own thread, so the test polls up to 100 times at 20 ms before
		// asserting.
		for (int i = 0; i < 100 && client.getReceiveChunkSize() != 4096; i++)
			Thread.sleep(20);
		assertEquals(4096, client.getReceiveChunkSize());
	}
}
