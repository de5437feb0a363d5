/*
 * Plain holder: one side sets the SDP text, payload type id, timescale and channel count, and
 * another side reads them. The text starts as null and the numbers start at zero until set.
 */
package com.lanteza.wms.rtp.model;

// What a packetizer contributes to the SDP of a DESCRIBE
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * Stays zero until setSDPTypeId is called; nothing here checks its range.
	 */
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
