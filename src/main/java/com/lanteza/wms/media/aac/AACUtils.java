package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;

/*
 * AAC headers: the 7 byte ADTS frame header and the AudioSpecificConfig (the codec config). The config is read
 * the way RTPDePacketizerMPEG4LATM.parseAudioSpecificConfig reads it, up to the channel config.
 */
public class AACUtils
{
	/**
	 * Indexed by the 4 bit sample rate index. Indexes 13 and up have no rate here.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Indexed by object type. 0 and types past the table print as the number.
	 */
	private static final String[] PROFILE_NAMES = {"", "Main", "LC", "SSR", "LTP", "HE", "Scalable"};

	public static String profileObjectTypeToString(int profileObjectType)
	{
		if (profileObjectType > 0 && profileObjectType < PROFILE_NAMES.length)
			return PROFILE_NAMES[profileObjectType];
		return profileObjectType+"";
	}

	// the ADTS header at offset, or null if there is none
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		// Narrowed to int. Bytes off to off+6 must lie inside the buffer.
		int off = (int)offset;
		// The sync bits must be all ones and the layer bits zero. The 0xf6 mask ignores the
		// version and protection bits.
		if ((buffer[off] & 0xff) != 0xff || (buffer[off+1] & 0xf6) != 0xf0)
			return null;

		int rateIndex = (buffer[off+2] >> 2) & 0x0f;
		// 13 bit length across bytes 3 to 5, header included. Example: 0x01, 0x2C, 0x20 give
		// 2048+352+1 = 2401.
		int frameLen = ((buffer[off+3] & 0x03) << 11) | ((buffer[off+4] & 0xff) << 3) | ((buffer[off+5] & 0xe0) >> 5);
		// A length under 7 cannot even hold the header.
		if (rateIndex >= AAC_SAMPLERATES.length || frameLen < 7)
			return null;

		AACFrame frame = new AACFrame();
		int channelIndex = ((buffer[off+2] & 0x01) << 2) | ((buffer[off+3] & 0xc0) >> 6);
		// The 2 bit profile is the object type minus 1. The 2 bit frame count is frames minus 1,
		// times 1024 samples.
		frame.set(((buffer[off+2] >> 6) & 0x03) + 1, rateIndex, AAC_SAMPLERATES[rateIndex], channelIndex, ((buffer[off+6] & 0x03) + 1) * 1024);
		frame.setErrorBitsAbsent((buffer[off+1] & 0x01) == 1);
		frame.setSize(frameLen);
		return frame;
	}

	// whether the ADTS header at offset has the given sample rate index and channel config
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buffer, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// the offset of the first ADTS frame that the next frame follows with the same parameters (0 if none)
	public static long decodeFirstChunkAACP(byte[] buffer, int offset, long size)
	{
		// Requiring a matching header right after the frame weeds out false sync words in the
		// data.
		for (int pos = 0; pos + 7 <= size; pos++)
		{
			AACFrame frame = decodeFrame(buffer, offset + pos);
			// The next header's 7 bytes must fit within size. Only the rate and channel config are
			// compared.
			if (frame != null && pos + frame.getSize() + 7 <= size && compareFrameParams(buffer, offset + pos + frame.getSize(), frame.getRateIndex(), frame.getChannelIndex()))
				return pos;
		}
		return 0;
	}

	// an AudioSpecificConfig
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		AACFrame frame = null;
		try
		{
			// A short buffer or a rate index of 13 or 14 throws. The throw is caught and gives
			// null.
			BitReader br = new BitReader(buffer, offset, buffer.length - offset);
			int audioObjectType = getAudioObjectType(br);
			int rateIndex = br.getInt(4);
			// Rate index 15 means an explicit 24 bit sample rate follows.
			int sampleRate = rateIndex == 15 ? br.getInt(24) : AAC_SAMPLERATES[rateIndex];
			int channelIndex = br.getInt(4);
			// For SBR the core's rate index and sample rate are kept, not the extension's.
			if (audioObjectType == 5)
			{
				// explicit SBR: the extension sample rate, then the core object type
				if (br.getInt(4) == 15)
					br.skip(24);
				audioObjectType = getAudioObjectType(br);
			}
			// A config that ends before the frame length flag counts as 1024 samples.
			int frameLengthFlag = br.remaining() > 0 ? br.getInt(1) : 0;
			frame = new AACFrame();
			frame.set(audioObjectType, rateIndex, sampleRate, channelIndex, frameLengthFlag == 1 ? 960 : 1024);
		}
		catch (Exception e)
		{
		}
		return frame;
	}

	private static int getAudioObjectType(BitReader br)
	{
		int audioObjectType = br.getInt(5);
		// Escape value 31: the real type is 32 plus the next 6 bits.
		if (audioObjectType == 31)
			audioObjectType = 32 + br.getInt(6);
		return audioObjectType;
	}

	// the 2 byte AudioSpecificConfig of a frame
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		// 5 bit type, 4 bit rate index, 4 bit channel config, 3 zero bits. Only types under 32 and
		// rate indexes under 15 fit. Example: LC (2), index 4, stereo gives 0x1210.
		int config = (frame.getProfileObjectType() << 11) | (frame.getRateIndex() << 7) | (frame.getChannelIndex() << 3);
		buffer[offset] = (byte)(config >> 8);
		buffer[offset+1] = (byte)config;
	}

	// the 7 byte ADTS header (no CRC) of a frame of frame.getSize() bytes, header included
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		// Size must fit 13 bits, under 8192, and include the 7 header bytes.
		int size = frame.getSize();
		buffer[offset] = (byte)0xff;
		// 0xf1: MPEG-4, layer 0, no CRC.
		buffer[offset+1] = (byte)0xf1;
		// The profile gets only 2 bits as type minus 1, so only types 1 to 4 are kept.
		buffer[offset+2] = (byte)((((frame.getProfileObjectType() - 1) & 0x03) << 6) | (frame.getRateIndex() << 2) | ((frame.getChannelIndex() >> 2) & 0x01));
		buffer[offset+3] = (byte)(((frame.getChannelIndex() & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset+4] = (byte)(size >> 3);
		// The low 5 bits here and the top 6 of the next byte make buffer fullness 0x7FF. Byte 6's
		// low bits mean one frame.
		buffer[offset+5] = (byte)(((size & 0x07) << 5) | 0x1f);
		buffer[offset+6] = (byte)0xfc;
	}
}
