/*
 * Exercises media byte helpers on inputs built in place: AU reads over failing and one-byte
 * streams, an FLV header and two tags written to memory and parsed back, a FastTypeBuffer fed by a
 * reader, and the interleaving output through two multi-stream responses. Dynamic proxies answer
 * only the calls each piece makes.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Test;

public class FLVUtilsTest
{
	// an AU (Sun audio) input that fails is not read
	@Test
	public void auReadsFailOnAnInputError()
	{
		// Every single-byte read throws, and InputStream's inherited bulk read is built on read(),
		// so any read path the AU helpers take fails.
		InputStream failing = new InputStream()
		{
			public int read() throws IOException
			{
				throw new IOException("read error");
			}
		};
		assertFalse(AUUtils.readHeader(failing));
		assertNull(AUUtils.readSample(failing, 4));
		assertFalse(AUUtils.readSamples(failing, new byte[8], 4, 2));
	}

	// a stream that hands over one byte per read still gives whole samples; a sample cut short by the end gives none
	@Test
	public void auSamplesAreReadWhole()
	{
		InputStream trickle = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6})
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				// Each bulk read returns at most one byte, so a four-byte sample needs repeated
				// reads to fill.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		assertArrayEquals(new byte[]{1, 2, 3, 4}, AUUtils.readSample(trickle, 4));
		// Only bytes 5 and 6 remain, so this four-byte sample ends early and gives null instead of
		// a partial array.
		assertNull(AUUtils.readSample(trickle, 4));
	}

	// an FLV file header and two tags written, then read back
	@Test
	public void writesAndReadsBackTags()
	{
		byte[] video = {0x17, 0x01, 0x00, 0x00, 0x00, 0x55, 0x66};
		byte[] audio = {(byte)0xAF, 0x01, 0x21, 0x22};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FLVUtils.writeShortHeader(os);
		FLVUtils.writeChunk(os, ByteBuffer.wrap(video), video.length, 40, (byte)9);
		// a timecode past 24 bits goes into the extended timestamp byte
		FLVUtils.writeChunk(os, ByteBuffer.wrap(audio), audio.length, 0x01000005L, (byte)8);
		// The 9-byte file header plus a 4-byte previous-tag size is 13; each tag adds an 11-byte
		// tag header, its data and a trailing 4-byte size: 13 + 22 + 19 = 54.
		assertEquals(13 + (11 + 7 + 4) + (11 + 4 + 4), os.size());

		ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
		assertTrue(FLVUtils.readHeader(is));
		AMFPacket packet = FLVUtils.readChunk(is);
		assertEquals(9, packet.getType());
		assertEquals(40, packet.getTimecode());
		assertArrayEquals(video, packet.getData());
		// The first data byte 0x17 holds frame type 1, a key frame, in its high nibble and codec 7
		// in its low nibble.
		assertTrue(FLVUtils.isVideoKeyFrame(packet));
		assertEquals(7, FLVUtils.getVideoCodec(packet));

		packet = FLVUtils.readChunk(is);
		assertEquals(8, packet.getType());
		assertEquals(0x01000005L, packet.getTimecode());
		assertArrayEquals(audio, packet.getData());
		// The high nibble of 0xAF, 0xA, is codec 10.
		assertEquals(10, FLVUtils.getAudioCodec(packet));
		assertNull(FLVUtils.readChunk(is));
	}

	// a value read from a loaded chunk after a search index was made over the file
	@Test
	public void fastTypeBufferReadsChunkAfterIndex()
	{
		// Eight 4-byte values 0, 10, ... 70 at offsets 0, 4, ... 28 make a 32-byte file.
		byte[] file = new byte[8 * 4];
		for (int i = 0; i < 8; i++)
			BufferUtils.intToByteArray(i * 10, file, i * 4, 4);
		long[] pos = new long[1];
		IRandomAccessReader reader = (IRandomAccessReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IRandomAccessReader.class},
			(proxy, method, args) -> {
				if (method.getName().equals("seek"))
					pos[0] = (Long)args[0];
				else if (method.getName().equals("read"))
					System.arraycopy(file, (int)pos[0], (byte[])args[0], (Integer)args[1], (Integer)args[2]);
				return method.getReturnType() == int.class ? (Object)0 : null;
			});
		FastTypeBuffer buffer = new FastTypeBuffer();
		buffer.setTotalSize(file.length);
		// Sixteen bytes hold four values, half the file.
		buffer.setBufferSize(16);
		buffer.setRandomAccessReaderStartPos(0);
		buffer.setRandomAccessReader(reader);
		buffer.allocateBuffer();
		// getInt(1) is expected to give the second stored value, 10.
		assertEquals(10, buffer.getInt(1));
		buffer.generateIntIndex();
		assertEquals(0, buffer.getInt(0));
	}

	// two multi-stream responses, one after the other, on the same interleaving output
	@Test
	public void interleaveTakesSecondMultiStreamResponse() throws Exception
	{
		Client client = new Client(TestAppInstance.get().getVHost(), 1);
		ResponseStreams responseStreams = new ResponseStreams();
		IMediaStream[] streams = new IMediaStream[2];
		for (int i = 0; i < streams.length; i++)
		{
			streams[i] = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
				(proxy, method, args) -> method.getName().equals("getClient") ? client : method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : method.getName().equals("equals") ? (Object)(proxy == args[0]) : null);
			client.addPlayStreams(streams[i]);
			responseStreams.addStreamResponse(streams[i]);
		}
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		// The start, play, stop sequence runs twice on one output object, the second round
		// beginning after the first was stopped.
		for (int response = 0; response < 2; response++)
		{
			out.startResponseStreams(client, responseStreams);
			for (IMediaStream stream : streams)
				out.startStreamPlay(stream);
			out.stopResponseStreams(client, responseStreams);
		}
		assertEquals(0, out.size());
	}
}
