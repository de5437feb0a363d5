package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/*
 * Stand-in for a class of a locally changed JLayer that no served jar holds: parses an MPEG-1/2/2.5
 * audio frame header from bytes in memory (JLayer's own Header can only be read through a Bitstream).
 */
public class MP3BufferedDecoder
{
	// returns the 32 bit header word if the 4 bytes hold a valid frame sync, otherwise 0
	public static int syncHeader(byte syncMode, byte[] header, MP3HeaderData headerData)
	{
		int headerstring = ((header[0]&0xff)<<24) | ((header[1]&0xff)<<16) | ((header[2]&0xff)<<8) | (header[3]&0xff);

		boolean sync = ((headerstring & 0xFFE00000) == 0xFFE00000);
		if (sync)
			sync = (((headerstring >>> 10) & 3) != 3);	// sample rate
		if (sync)
			sync = (((headerstring >>> 17) & 3) != 0);	// layer
		if (sync)
			sync = (((headerstring >>> 19) & 3) != 1);	// version
		if (sync)
			sync = (((headerstring >>> 12) & 0xF) != 0xF);	// bitrate

		return sync?headerstring:0;
	}

	public static void decodeHeader(int headerstring, int syncMode, MP3HeaderData headerData)
	{
		headerData.h_version = ((headerstring >>> 19) & 1);
		if (((headerstring >>> 20) & 1) == 0)
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_sample_frequency = ((headerstring >>> 10) & 3);
		headerData.h_layer = 4 - ((headerstring >>> 17) & 3);
		headerData.h_bitrate_index = (headerstring >>> 12) & 0xF;
		headerData.h_padding_bit = (headerstring >>> 9) & 1;
		headerData.h_mode = ((headerstring >>> 6) & 3);
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	// the frame length without the 4 header bytes
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		int framesize;
		if (headerData.h_layer == 1)
			framesize = ((12 * bitrate) / frequency + headerData.h_padding_bit) * 4;
		else
			framesize = (samples_per_frame(headerData) / 8 * bitrate) / frequency + headerData.h_padding_bit;
		return framesize - 4;
	}
}
