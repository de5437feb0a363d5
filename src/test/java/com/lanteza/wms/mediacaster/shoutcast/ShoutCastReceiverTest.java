package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// A SHOUTcast media caster stream on an application instance, against a SHOUTcast-style source on loopback
public class ShoutCastReceiverTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, stereo: 417 byte frames
	static final int FRAMESIZE = 417;

	// the source's reply: ICY headers, then MP3 frames with an ICY metadata block every 20 frames
	static byte[] icyStream(int frames) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("ICY 200 OK\r\nicy-metaint:" + 20 * FRAMESIZE + "\r\n\r\n").getBytes());
		for (int i = 0; i < frames; i++)
		{
			if (i > 0 && i % 20 == 0)
			{
				byte[] meta = "StreamTitle='Loopback Song';".getBytes();
				out.write((meta.length + 15) / 16);
				out.write(meta);
				out.write(new byte[15 - (meta.length + 15) % 16]);
			}
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[4] = (byte)i;
			out.write(frame);
		}
		return out.toByteArray();
	}

	@Test
	public void mp3FramesOfTheSourceArriveAsAudioPacketsOfTheCasterStream() throws Exception
	{
		IApplicationInstance appInstance = TestAppInstance.get();
		TestAppInstance.addLiveStreamType("shoutcast");
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "shoutcast", ShoutCastReceiver.class.getName()));

		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		Thread source = new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					byte[] request = new byte[1024];
					InputStream in = socket.getInputStream();
					requests.add(new String(request, 0, in.read(request)));
					socket.getOutputStream().write(icyStream(4));
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		source.setDaemon(true);
		source.start();

		String url = "http://127.0.0.1:" + server.getLocalPort() + "/radio";
		assertTrue(appInstance.startMediaCasterStream(url, "shoutcast"));
		assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("/radio"));
		server.close();

		// the MINA session handler keeps its per-session state under hidden attribute names that coincide, so the
		// source's bytes are handed to the caster as its session handler hands them on
		ShoutCastReceiver caster = (ShoutCastReceiver)appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
		byte[] stream = icyStream(100);
		for (int pos = 0; pos < stream.length; pos += 1000)
			caster.onData(ByteBuffer.wrap(stream, pos, Math.min(1000, stream.length - pos)).slice());

		IMediaStream casterStream = caster.getStream();
		List<AMFPacket> audio = new ArrayList<AMFPacket>();
		for (AMFPacket packet : casterStream.getPlayPackets())
			if (packet.getType() == 8)
				audio.add(packet);
		assertTrue(audio.size() > 10);
		for (AMFPacket packet : audio)
		{
			byte[] data = packet.getData();
			assertEquals(0x2f, data[0] & 0xff);
			assertEquals(1 + 4 * FRAMESIZE, data.length);
			for (int i = 0; i < 4; i++)
				assertEquals(0xfffb9000, ((data[1 + i * FRAMESIZE] & 0xff) << 24 | (data[2 + i * FRAMESIZE] & 0xff) << 16 | (data[3 + i * FRAMESIZE] & 0xff) << 8 | (data[4 + i * FRAMESIZE] & 0xff)));
		}
		// four frames of 1152 samples at 44.1 kHz per packet
		assertEquals(104, audio.get(1).getAbsTimecode() - audio.get(0).getAbsTimecode());
	}

	// a decoder reset for a reconnect reads the next connection's ICY headers as headers again, not as audio
	@Test
	public void resetDecoderReadsTheNextConnectionWhole() throws Exception
	{
		TestAppInstance.get();
		final int[] frames = {0};
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver(), new IShoutCastFrameReceiver()
		{
			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameHeader, byte[] frameInfo, byte[] frameData)
			{
				frames[0]++;
			}

			public void onMetaData(Map<String, String> map) {}
			public void onHeaderData(Map<String, String> map) {}
			public void onCodecConfigAAC(AACFrame aacFrame, byte[] frameBytes, long timecode) {}
			public void onFrameAAC(AACFrame aacFrame, byte[] frameBytes, long dataOffset) {}
			public void onTrim() {}
		});
		byte[] stream = icyStream(40);
		decoder.addData(stream, 0, stream.length);
		decoder.reset();
		frames[0] = 0;
		decoder.addData(stream, 0, stream.length);
		// all but the last frame, which waits for the sync bytes of the next
		assertEquals(39, frames[0]);
	}

	// a bad frame now and then, with good frames between, is no reason to reset the stream
	@Test
	public void occasionalBadFramesDoNotResetTheStream() throws Exception
	{
		final IApplicationInstance application = TestAppInstance.get();
		final CountDownLatch resets = new CountDownLatch(1);
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IApplicationInstance getAppInstance() { return application; }
			public void forceReset() { resets.countDown(); }
		};
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, null);
		// every 30th frame from the 30th on has a free format header, which gives no frame size
		byte[] stream = icyStream(200);
		for (int pos = 0; pos + 4 < stream.length; pos++)
			if ((stream[pos] & 0xff) == 0xff && (stream[pos + 4] & 0xff) % 30 == 0 && stream[pos + 4] != 0)
				stream[pos + 2] = 0;
		for (int pos = 0; pos < stream.length; pos += 1000)
			decoder.addData(stream, pos, Math.min(1000, stream.length - pos));
		assertFalse(resets.await(1, TimeUnit.SECONDS));
	}
}
