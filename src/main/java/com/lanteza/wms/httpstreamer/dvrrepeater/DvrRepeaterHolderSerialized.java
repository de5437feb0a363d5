package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DvrRepeaterHolder as it goes out on the repeater stream: a header block and a data block
 * sent as one packet of the given type at the given timecode.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * Package private fields, filled within this package. Outside callers can only read them.
	 */
	long timecode = 0;
	int type = 0;
	byte[] header = null;
	/**
	 * Each block is a slice: only hlen bytes of header from hoffset, and dlen bytes of data from
	 * doffset, belong to it.
	 */
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
