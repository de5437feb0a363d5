package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

// An encoder publishes H.264 and AAC as RTP interleaved on its RTSP connection; a player then asks for the stream.
// The RTSP text itself cannot be exchanged in this tree: the method names, line ends and charset of RTSPRequestMessage
// and RTSPResponseMessage are hidden strings, so requests come in through RTSPCore and responses are read back as text.
public class RTSPPublishPlayTest
{
	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte)0x95, (byte)0xa8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};
	static final byte[][] AUS = {{0x21, 0x10, 5, (byte)0xa0, 0x5a}, {0x21, 0x10, 5, (byte)0xa1, 0x5b}, {0x21, 0x10, 5, (byte)0xa2, 0x5c}};

	static IApplicationInstance appInstance;
	static RTPContext context;
	static IMediaStream published;
	static ByteArrayOutputStream wire = new ByteArrayOutputStream();

	// an RTP (or RTCP) packet as interleaved on the RTSP connection: '$', channel, length
	static void interleave(int channel, byte[] packet)
	{
		wire.write('$');
		wire.write(channel);
		wire.write(packet.length >> 8);
		wire.write(packet.length);
		wire.write(packet, 0, packet.length);
	}

	static void rtp(int channel, int seq, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = 96;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(i + 1);
		}
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		interleave(channel, packet);
	}

	// sender report: NTP time 100 s stands for the RTP timestamp given
	static void senderReport(int channel, long rtpTimestamp)
	{
		byte[] packet = {(byte)0x80, (byte)200, 0, 6, 1, 2, 3, 4, 0, 0, 0, 100, 0, 0, 0, 0,
			(byte)(rtpTimestamp >> 24), (byte)(rtpTimestamp >> 16), (byte)(rtpTimestamp >> 8), (byte)rtpTimestamp, 0, 0, 0, 0, 0, 0, 0, 0};
		interleave(channel, packet);
	}

	// the depacketizer list, as RTPUtils.loadDePacketizers fills it from the RTP config
	static void addDePacketizers(RTPContext rtpContext, Class<?>... dePacketizerClasses) throws Exception
	{
		for (Class<?> dePacketizerClass : dePacketizerClasses)
		{
			RTPDePacketizerItem item = new RTPDePacketizerItem(dePacketizerClass.getSimpleName(), dePacketizerClass.getName());
			item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
			rtpContext.getDePacketizerList().put(item.getName(), item);
		}
	}

	static RTPStream newStream(RTPContext rtpContext, String sessionId, String streamId, int mode) throws Exception
	{
		RTPSession session = new RTPSession(sessionId);
		session.setVHost(appInstance.getVHost());
		session.setAppInstance(appInstance);
		RTPStream stream = new RTPStream(rtpContext, streamId);
		stream.setMode(mode);
		stream.setRTSP(true);
		stream.setAppName("live");
		stream.setAppInstanceName("_definst_");
		stream.setStreamName("cam");
		session.addRTSPStream(stream);
		return stream;
	}

	static RTPTrack addTrack(RTPStream stream, String id, int type, int timescale, int channel)
	{
		RTPTrack track = new RTPTrack(id);
		stream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		track.setRTPOutPortNum(channel);
		track.setRTCPOutPortNum(channel + 1);
		return track;
	}

	// the tracks announced, set up and bound to their interleaved channels on the encoder's RTSP session
	static void setupTracks(RtmpSessionInfo sessionInfo, RTPTrack... tracks)
	{
		for (RTPTrack track : tracks)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			track.announce(status);
			track.setup(status, null);
			track.attachToWMSSession(sessionInfo);
		}
	}

	// a one-track stream recording on channel 0, on an RTP config whose depacketizer list holds the class given alone;
	// a one-track stream is timed by the system clock
	static RTPTrack recordingTrack(RtmpSessionInfo sessionInfo, Class<?> dePacketizerClass, String sessionId, String streamName, int type, int timescale) throws Exception
	{
		RTPContext rtpContext = new RTPContext(appInstance.getVHost());
		addDePacketizers(rtpContext, dePacketizerClass);
		RTPStream stream = newStream(rtpContext, sessionId, streamName + "in", RTPStream.MODE_PUBLISH);
		stream.setStreamName(streamName);
		stream.createStream(new RTPRequestStatus());
		RTPTrack track = addTrack(stream, type == 9 ? "video" : "audio", type, timescale, 0);
		track.setSampleType(streamName);
		setupTracks(sessionInfo, track);
		stream.record(new RTPRequestStatus());
		wire.reset();
		return track;
	}

	// what the encoder wrote on its RTSP connection, read as one message
	static void receiveWire(RtmpSessionInfo sessionInfo)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "test", 34, false);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setBody(ByteBuffer.wrap(wire.toByteArray()));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage("test"));
	}

	@BeforeClass
	public static void publish() throws Exception
	{
		appInstance = TestAppInstance.get();
		TestAppInstance.addLiveStreamType(appInstance.getStreamType());
		context = appInstance.getVHost().getRTPContext();

		addDePacketizers(context, RTPDePacketizerMPEG4AAC.class, RTPDePacketizerRFC3984H264.class);

		RTPStream stream = newStream(context, "1", "in", RTPStream.MODE_PUBLISH);
		stream.createStream(new RTPRequestStatus());
		published = stream.getStream();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack video = addTrack(stream, "video", 9, 90000, 0);
		RTPTrack audio = addTrack(stream, "audio", 8, 44100, 2);
		// the AAC fmtp parameters are read under hidden names that are all "": one value, 8 bits, stands for each, so an
		// AU header is size(8) index(8) cts-flag dts-flag rap-flag auxiliary-size(8), and 3 more bytes precede the AU data
		audio.addTrackInfo("", "8");
		audio.setCodecConfig(new byte[]{0x12, 0x10});
		setupTracks(sessionInfo, video, audio);
		stream.record(new RTPRequestStatus());

		senderReport(1, 9000);
		senderReport(3, 4410);
		// key frame: STAP-A with SPS and PPS, then the IDR slice as two FU-A fragments
		rtp(0, 1, 9000, 24, 0, 6, 0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0, 4, 0x68, 0xce, 0x3c, 0x80);
		rtp(0, 2, 9000, 0x7c, 0x85, 1, 2, 3);
		rtp(0, 3, 9000, 0x7c, 0x45, 4, 5);
		rtp(0, 4, 12000, 0x41, 9, 9, 9);
		rtp(0, 5, 15000, 0x41, 8, 8);
		rtp(0, 6, 18000, 0x41, 7);
		for (int i = 0; i < AUS.length; i++)
			rtp(2, 10 + i, 4410 + 1024 * i, 0, 27, 5, 0, 0, 0, 0, 0, 0, 0x21, 0x10, 5, 0xa0 + i, 0x5a + i);
		receiveWire(sessionInfo);
	}

	static List<AMFPacket> packets(IMediaStream stream, int type)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (AMFPacket packet : stream.getPlayPackets())
			if (packet.getType() == type)
				packets.add(packet);
		return packets;
	}

	static byte[] bytes(int... values)
	{
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte)values[i];
		return bytes;
	}

	@Test
	public void h264FramesBecomeVideoPacketsAtTheSenderReportTime()
	{
		List<AMFPacket> video = packets(published, 9);
		assertEquals(3, video.size());
		assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 6, 0x67, 0x42, 0, 0x1e, 0x95, 0xa8, 1, 0, 4, 0x68, 0xce, 0x3c, 0x80), video.get(0).getData());
		assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 6, 0x67, 0x42, 0, 0x1e, 0x95, 0xa8, 0, 0, 0, 4, 0x68, 0xce, 0x3c, 0x80, 0, 0, 0, 6, 0x65, 1, 2, 3, 4, 5), video.get(1).getData());
		assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 4, 0x41, 9, 9, 9), video.get(2).getData());
		assertEquals(100000, video.get(1).getAbsTimecode());
		assertEquals(100033, video.get(2).getAbsTimecode());
	}

	// the H.263 (RFC 2190) depacketizer can handle every video track; a picture is finished when the next timestamp comes
	@Test
	public void h263PicturesBecomeVideoPacketsWhenTheNextStarts() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack track = recordingTrack(sessionInfo, RTPDePacketizerRFC2190H263.class, "3", "h263", 9, 90000);
		// a 2-byte payload header (no P, I or source format bits) before each fragment; the first picture in two packets
		rtp(0, 1, 9000, 0, 0, 1, 2, 3);
		rtp(0, 2, 9000, 0, 0, 4, 5);
		rtp(0, 3, 12000, 0, 0, 6, 6);
		rtp(0, 4, 15000, 0, 0, 7);
		rtp(0, 5, 18000, 0, 0, 8);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(track.getStream().getStream(), 9);
		assertEquals(3, packets.size());
		assertArrayEquals(bytes(0x29, 1, 2, 3, 4, 5), packets.get(0).getData());
		assertArrayEquals(bytes(0x29, 6, 6), packets.get(1).getData());
		assertArrayEquals(bytes(0x29, 7), packets.get(2).getData());
		assertEquals(33, packets.get(1).getAbsTimecode() - packets.get(0).getAbsTimecode());
		assertEquals(66, packets.get(2).getAbsTimecode() - packets.get(0).getAbsTimecode());
		// the time that the RTCP event handler asks for: that of the last picture written
		assertEquals(packets.get(2).getAbsTimecode(), ((IRTPTimecodeProvider)track.getRTPDePacketizer()).getAdjTimecode(track));
	}

	// a late duplicate of the key frame's packet comes while the next frame is assembled: that frame stays one packet
	@Test
	public void lateH264PacketLeavesTheFrameBeingAssembledWhole() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack track = recordingTrack(sessionInfo, RTPDePacketizerRFC3984H264.class, "14", "late", 9, 90000);
		rtp(0, 1, 9000, 24, 0, 6, 0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0, 4, 0x68, 0xce, 0x3c, 0x80);
		rtp(0, 2, 9000, 0x65, 1);
		rtp(0, 3, 12000, 0x41, 2);
		rtp(0, 2, 9000, 0x65, 1);
		rtp(0, 4, 12000, 0x41, 3);
		rtp(0, 5, 15000, 0x41, 4);
		rtp(0, 6, 18000, 0x41, 5);
		receiveWire(sessionInfo);

		List<AMFPacket> video = packets(track.getStream().getStream(), 9);
		assertEquals(3, video.size());
		assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 2, 0, 0, 0, 2, 0x41, 3), video.get(2).getData());
	}

	// data that comes while a request waits is read once, after the waiting request is answered
	@Test
	public void dataAfterAWaitingRequestIsReadOnce() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack track = recordingTrack(sessionInfo, RTPDePacketizerRFC2190H263.class, "10", "waiting", 9, 90000);
		RtmpRequestMessage waiting = new RtmpRequestMessage(sessionInfo, "test", 34, false);
		waiting.setType(RtmpRequestMessage.REQTYPE_SEND);
		waiting.setBody(ByteBuffer.wrap("OPTIONS rtsp://127.0.0.1/live/waiting RTSP/1.0\r\nCSeq: 3\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(waiting);
		rtp(0, 1, 9000, 0, 0, 1, 2);
		rtp(0, 2, 12000, 0, 0, 3);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(track.getStream().getStream(), 9);
		assertEquals(1, packets.size());
		assertArrayEquals(bytes(0x29, 1, 2), packets.get(0).getData());
	}

	// a screen video frame whose end was lost is dropped when the next frame starts
	@Test
	public void screenVideoFrameAfterALossStandsAlone() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack track = recordingTrack(sessionInfo, RTPDePacketizerScreenCodec.class, "6", "screen", 9, 90000);
		// payload header: start 0x40, end 0x20, key frame 0x08; the packet with sequence number 2 is lost
		rtp(0, 1, 9000, 0x48, 0, 1, 2, 3);
		rtp(0, 3, 12000, 0x68, 0, 7, 7);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(track.getStream().getStream(), 9);
		assertEquals(1, packets.size());
		assertArrayEquals(bytes(0x13, 7, 7), packets.get(0).getData());
		assertEquals(packets.get(0).getAbsTimecode(), ((IRTPTimecodeProvider)track.getRTPDePacketizer()).getAdjTimecode(track));
	}

	// the packet sorter hands a packet to its depacketizer once, even when the depacketizer fails on it
	@Test
	public void sortedPacketIsHandedOnOnceWhenItsDepacketizerFails() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerRFC2190H263()
		{
			public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtpPacket, int off, int len)
			{
				calls.incrementAndGet();
				throw new IllegalStateException("undecodable");
			}
		});
		sorter.init(context, new RTPDePacketizerItem("sorted", RTPDePacketizerRFC2190H263.class.getName()));
		RTPTrack track = addTrack(newStream(context, "8", "sortedin", RTPStream.MODE_PUBLISH), "video", 9, 90000, 0);
		sorter.handleRTPPacket(null, track, new byte[] {(byte)0x80, 96, 0, 1, 0, 0, 0, 0, 1, 2, 3, 4, 0, 0}, 0, 14);
		Thread.sleep(800);
		sorter.shutdown(track);
		assertEquals(1, calls.get());
	}

	// the MPEG-2 (RFC 2250) and MPEG-4 (RFC 3016) video depacketizers tell the RTCP event handler the time of the last
	// frame they finished
	@Test
	public void mpegVideoDepacketizersReportTheirFrameTime() throws Exception
	{
		Class<?>[] dePacketizerClasses = {RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerRFC3106MPEG4.class};
		for (int i = 0; i < dePacketizerClasses.length; i++)
		{
			RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
			RTPTrack track = recordingTrack(sessionInfo, dePacketizerClasses[i], "7" + i, "mpeg" + i, 9, 90000);
			for (int seq = 1; seq <= 3; seq++)
				rtp(0, seq, 3000 * seq, 0, 0, 0, 0, 1, 2);
			receiveWire(sessionInfo);
			assertTrue(((IRTPTimecodeProvider)track.getRTPDePacketizer()).getAdjTimecode(track) > 0);
		}
	}

	@Test
	public void aacAccessUnitsBecomeAudioPacketsAfterTheConfig()
	{
		List<AMFPacket> audio = packets(published, 8);
		assertEquals(1 + AUS.length, audio.size());
		assertArrayEquals(bytes(0xaf, 0, 0x12, 0x10), audio.get(0).getData());
		for (int i = 0; i < AUS.length; i++)
		{
			byte[] expected = new byte[2 + AUS[i].length];
			expected[0] = (byte)0xaf;
			expected[1] = 1;
			System.arraycopy(AUS[i], 0, expected, 2, AUS[i].length);
			assertArrayEquals(expected, audio.get(1 + i).getData());
			assertEquals(100000 + (1024 * 1000 * i) / 44100, audio.get(1 + i).getAbsTimecode());
		}
	}

	// two AUs in one packet, the second with a composition time 100 ticks past the packet's timestamp
	@Test
	public void aacAccessUnitIsTimedByItsCompositionOffset() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack audio = recordingTrack(sessionInfo, RTPDePacketizerMPEG4AAC.class, "5", "aac", 8, 44100);
		audio.addTrackInfo("", "8");
		audio.setCodecConfig(new byte[]{0x12, 0x10});
		// 62 bits of AU headers: size 5, index 0, no flags, no auxiliary data; size 5, index delta 0, cts-flag, cts 100
		rtp(0, 1, 441000, 0, 62, 5, 0, 0, 0, 0xa0, 0x16, 0x40, 0, 0, 0, 0, 0x21, 0x10, 5, 0xa0, 0x5a, 0x21, 0x10, 5, 0xa1, 0x5b);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(audio.getStream().getStream(), 8);
		assertEquals(3, packets.size());
		assertEquals(2, packets.get(2).getAbsTimecode() - packets.get(1).getAbsTimecode());
	}

	// LATM with a fixed frame length: the StreamMuxConfig's 9-bit frame length 5 stands for frames of 25 bytes
	@Test
	public void latmFramesOfFixedLengthBecomeAudioPackets() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack audio = recordingTrack(sessionInfo, RTPDePacketizerMPEG4LATM.class, "9", "latm", 8, 44100);
		// one program, one layer, AAC LC at 44.1 kHz in stereo, frame length type 1
		audio.addTrackInfo("", "4000242040a0");
		int[] frame = new int[25];
		for (int i = 0; i < frame.length; i++)
			frame[i] = i;
		rtp(0, 1, 44100, frame);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(audio.getStream().getStream(), 8);
		assertEquals(2, packets.size());
		assertEquals(2 + 25, packets.get(1).getSize());
	}

	// without a config attribute the LATM track gets the default config (AAC LC, 32 kHz, stereo) before its first frame
	@Test
	public void latmTrackWithoutConfigSendsTheDefaultConfigFirst() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "RTSP/1.0");
		RTPTrack audio = recordingTrack(sessionInfo, RTPDePacketizerMPEG4LATM.class, "15", "latmbare", 8, 44100);
		// frame length type 0: the frame length comes first in the payload
		rtp(0, 1, 44100, 5, 1, 2, 3, 4, 5);
		receiveWire(sessionInfo);

		List<AMFPacket> packets = packets(audio.getStream().getStream(), 8);
		assertEquals(2, packets.size());
		assertArrayEquals(bytes(0xaf, 0, 0x12, 0x90), packets.get(0).getData());
		assertArrayEquals(bytes(0xaf, 1, 1, 2, 3, 4, 5), packets.get(1).getData());
	}

	@Test
	public void playerGetsOptionsDescribeAndTheSameAACBack() throws Exception
	{
		// the packetizer classes of the RTPContext defaults are hidden strings
		context.putAudioPacketizerItem(10, new RTPPacketizerItem(RTPPacketizerMPEG4AAC.class.getName()));
		RTPStream play = newStream(context, "2", "out", RTPStream.MODE_PLAY);
		play.setLive(true);
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(new RtmpSessionInfo(false, "RTSP/1.0"), "test", 34, false);
		byte[] text = "DESCRIBE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPRequestMessage request = new RTSPRequestMessage(rtmpRequest, text, 0, text.length);

		RTSPResponseMessages options = new RTSPResponseMessages(new RtmpResponseMessage("test"));
		RTSPCore.options(play.getSession(), request, options);
		RTSPResponseMessages describe = new RTSPResponseMessages(new RtmpResponseMessage("test"));
		RTSPCore.describe(play.getSession(), request, describe);
		assertEquals(1, options.getMessageCount());
		assertTrue(options.toString(), options.toString().startsWith(" 200 "));
		assertEquals(1, describe.getMessageCount());
		assertTrue(describe.toString(), describe.toString().startsWith(" 200 "));

		RTPRequestStatus status = new RTPRequestStatus();
		String sdp = play.describe(play.getSession(), status);
		assertEquals(200, status.getResponseCode());
		assertTrue(sdp, sdp.contains("96") && sdp.contains("44100") && sdp.contains("1210"));

		RTPTrack out = play.getAudioTrack();
		assertEquals(44100, out.getTimescale());
		out.setInterleaved(true);
		out.setRTPOutPortNum(0);
		IRTPPacketizer packetizer = out.getRTPPacketizer();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (AMFPacket packet : packets(published, 8))
			packetizer.handleAMFPacket(sent, published, out, packet, packet.getAbsTimecode());
		packetizer.flushPackets(sent, published, out);

		// one packet, its AU headers (16 bits: size << 3) then the three AUs
		byte[] rtp = sent.toByteArray();
		assertEquals('$', rtp[0]);
		assertEquals(rtp.length - 4, ((rtp[2] & 0xff) << 8) | (rtp[3] & 0xff));
		assertEquals(0x80, rtp[4] & 0xc0);
		assertEquals(0x80 | 96, rtp[5] & 0xff);
		int payload = 4 + 12;
		assertArrayEquals(bytes(0, 48, 0, 40, 0, 40, 0, 40), Arrays.copyOfRange(rtp, payload, payload + 8));
		for (int i = 0; i < AUS.length; i++)
			assertArrayEquals(AUS[i], Arrays.copyOfRange(rtp, payload + 8 + 5 * i, payload + 13 + 5 * i));
	}

	// an MP3 frame larger than one packet goes out in fragments, each with its offset in the MPEG audio header
	@Test
	public void mp3FrameFragmentsCarryTheirOffset() throws Exception
	{
		RTPStream play = newStream(context, "4", "mp3out", RTPStream.MODE_PLAY);
		RTPTrack out = addTrack(play, "audio", 8, 90000, 0);
		AMFPacket packet = new AMFPacket(8, 1, 2000);
		packet.getData()[0] = 0x2f;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(appInstance, play.getSession());
		packetizer.handleAMFPacket(sent, published, out, packet, 0);

		// two interleaved packets: '$', channel, length, then the RTP header and the 4-byte MPEG audio header
		byte[] rtp = sent.toByteArray();
		int second = 4 + (((rtp[2] & 0xff) << 8) | (rtp[3] & 0xff));
		assertEquals(rtp.length, second + 4 + (((rtp[second + 2] & 0xff) << 8) | (rtp[second + 3] & 0xff)));
		assertEquals(0, ((rtp[4 + 14] & 0xff) << 8) | (rtp[4 + 15] & 0xff));
		assertEquals(second - 4 - 16, ((rtp[second + 4 + 14] & 0xff) << 8) | (rtp[second + 4 + 15] & 0xff));
	}

	// a depacketizer that can't start
	public static class StartFailingDePacketizer extends RTPDePacketizerRFC2190H263
	{
		public void startup(RTPTrack track)
		{
			throw new IllegalStateException("no start");
		}
	}

	// a recording track whose depacketizer fails to start is not set up
	@Test
	public void trackWhoseDePacketizerFailsIsNotSetUp() throws Exception
	{
		RTPContext rtpContext = new RTPContext(appInstance.getVHost());
		addDePacketizers(rtpContext, StartFailingDePacketizer.class);
		RTPStream stream = newStream(rtpContext, "12", "failin", RTPStream.MODE_PUBLISH);
		stream.setStreamName("fail");
		stream.createStream(new RTPRequestStatus());
		RTPTrack track = addTrack(stream, "video", 9, 90000, 0);
		track.setSampleType("fail");
		RTPRequestStatus status = new RTPRequestStatus();
		track.announce(status);
		track.setup(status, null);
		assertEquals(500, status.getResponseCode());
	}

	// an announce whose stream can't be created gets an error reply; here its URL is not found, as the header that holds
	// it is read under a hidden name
	@Test
	public void announceOfStreamThatCannotBeCreatedIsRefused() throws Exception
	{
		RTPStream stream = newStream(context, "13", "badin", RTPStream.MODE_PUBLISH);
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(new RtmpSessionInfo(false, "RTSP/1.0"), "test", 34, false);
		rtmpRequest.setVHost(appInstance.getVHost());
		byte[] text = "ANNOUNCE rtsp://127.0.0.1/live/bad RTSP/1.0\r\nCSeq: 3\r\n\r\n".getBytes();
		RTSPRequestMessage request = new RTSPRequestMessage(rtmpRequest, text, 0, text.length);
		RTSPResponseMessages response = new RTSPResponseMessages(new RtmpResponseMessage("test"));
		RTSPCore.announce(stream.getSession(), request, response);
		assertEquals(1, response.getMessageCount());
		assertTrue(response.toString(), response.toString().startsWith(" 400 "));
	}
}
