package com.lanteza.wms.media.mp3;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class MP3UtilsTest
{
	// count frames of frameLen bytes, each starting with header, after skip zero bytes
	private static byte[] frames(int skip, int header, int frameLen, int count)
	{
		byte[] data = new byte[skip + frameLen * count + 8];
		for (int i = 0; i < count; i++)
			BufferUtils.intToByteArray(header, data, skip + i * frameLen, 4);
		return data;
	}

	// a SHOUTcast stream's first chunk: the first MPEG-1 layer III frame (128 kbit/s, 44.1 kHz: 417 bytes) after junk
	@Test
	public void findsFirstFrameOfMpeg1Stream()
	{
		// 0xFFFB9064 is sync, MPEG-1 layer III, no CRC, 128 kbit/s, 44.1 kHz and no padding, so
		// each frame is 144 * 128000 / 44100 = 417 bytes.
		byte[] data = frames(100, 0xFFFB9064, 417, 4);
		assertEquals(100, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 1));

		byte[] wfe = MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, 0x64});
		assertEquals(0x55, wfe[0] & 0xFF); // layer III
		assertEquals(2, BufferUtils.byteArrayToInt(wfe, 2, 2, true));
		// The sample rate index bits of 0x90 are 00, which is 44100 Hz for MPEG-1.
		assertEquals(44100, BufferUtils.byteArrayToInt(wfe, 4, 4, true));
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFC, 0})); // bad rate, no sync
	}
}
