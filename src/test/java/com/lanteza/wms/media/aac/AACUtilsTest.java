package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import org.junit.Test;

public class AACUtilsTest
{
	// the MPEG-TS packetizer puts an ADTS header from the stream's codec config before each raw frame;
	// the MPEG-TS depacketizer reads it back and rebuilds the codec config
	@Test
	public void adtsHeaderFromCodecConfigReadsBack()
	{
		// 5 bits object type 2, 4 bits rate index 4 (44100), 4 bits channels 2: 00010 0100 0010
		// 000 = 0x12 0x10.
		byte[] config = {0x12, 0x10}; // AAC LC, 44.1 kHz, stereo
		AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());

		// The ADTS frame size counts its own 7-byte header (no CRC): 300 + 7.
		frame.setSize(300 + 7);
		// Room for a second header at 307, so compareFrameParams has a next frame to check.
		byte[] adts = new byte[7 + 300 + 7];
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		AACUtils.frameToDTSBuffer(frame, adts, 307);

		AACFrame read = AACUtils.decodeFrame(adts, 0);
		assertEquals(307, read.getSize());
		assertEquals(44100, read.getSampleRate());
		// One raw block is 1024 samples.
		assertEquals(1024, read.getSampleCount());
		assertEquals(2, read.getChannels());
		assertTrue(read.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(adts, 307, read.getRateIndex(), read.getChannelIndex()));

		byte[] rebuilt = new byte[2];
		AACUtils.encodeAACCodecConfig(read, rebuilt, 0);
		assertArrayEquals(config, rebuilt);
	}

	// ADTS fields: CRC present, 2 raw blocks, HE-AAC config signalled explicitly; no sync, no frame; first frame after junk
	@Test
	public void readsHeaderFieldsAndFindsFirstFrame()
	{
		byte[] crc = {(byte)0xFF, (byte)0xF0, 0x58, 0x40, 0x20, 0x1F, (byte)0xFD}; // 24 kHz mono, 256 bytes, 2 blocks
		AACFrame frame = AACUtils.decodeFrame(crc, 0);
		assertFalse(frame.isErrorBitsAbsent());
		assertEquals(24000, frame.getSampleRate());
		assertEquals(1, frame.getChannels());
		assertEquals(256, frame.getSize());
		// 2 raw blocks × 1024 = 2048.
		assertEquals(2048, frame.getSampleCount());
		// The sync word needs the high four bits of the second byte set.
		assertNull(AACUtils.decodeFrame(new byte[]{(byte)0xFF, 0x10, 0, 0, 0, 0, 0}, 0));

		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[]{0x2B, 0x11, (byte)0x88, 0x00}, 0); // SBR, 24 kHz core, stereo
		// Read back as the core object type with the core rate.
		assertEquals(2, he.getProfileObjectType());
		assertEquals(24000, he.getSampleRate());
		assertEquals(2, he.getChannels());

		byte[] stream = new byte[50 + 2 * 256 + 7];
		System.arraycopy(crc, 0, stream, 21, 7); // a header whose next frame is missing
		System.arraycopy(crc, 0, stream, 50, 7);
		System.arraycopy(crc, 0, stream, 50 + 256, 7);
		// The header at 21 is skipped: 21 + 256 = 277 holds no header. At 50 the next one is at
		// 306, so 50 is the first frame.
		assertEquals(50, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));
	}
}
