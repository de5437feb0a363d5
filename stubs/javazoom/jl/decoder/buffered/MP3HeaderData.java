package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/*
 * Stand-in for a class of a locally changed JLayer that no served jar holds: the fields of one
 * MPEG audio frame header, filled by MP3BufferedDecoder.decodeHeader. Its tables are JLayer's Header ones.
 */
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;

	public int bitrate_instant()
	{
		return Header.bitrates[h_version][h_layer-1][h_bitrate_index];
	}
}
