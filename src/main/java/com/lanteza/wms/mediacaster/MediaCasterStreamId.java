/*
 * Holds a stream name together with its live stream packetizer and repeater names, set and read
 * through plain accessors. toString joins the three values with fixed text between them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	@Override
	public String toString()
	{
		// Uses string concatenation, so a field that was never set shows as "null".
		return Base64.insert("", 45 * 51)+name+FileChunk.getChars(-29 - 55, "")+liveStreamPacketizer+Base64.insert("", -55 - -42)+liveStreamRepeater+"";
	}
}
