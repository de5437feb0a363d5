/*
 * A plain mutable holder for one media entry: its source name, stream name, extension, query
 * parameters, media type and bitrate. toString prints every field in a fixed order.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * -1 means the bitrate was never set. mediaType starts at 0 and the string fields at null.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}
	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	@Override
	public String toString()
	{
        // Each label is joined to its field by string concatenation, so an unset string field
        // prints as null and an unset bitrate prints as -1.
        StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(93 + 84, ""));
		sb.append(Base64.insert("", 5 * 29)+srcName+FileChunk.getChars(107 - 50, ""));
		sb.append(Base64.insert("", 53 * 53)+streamName+Base64.insert("", 107 + 111));
		sb.append(Base64.insert("", 754 / 125)+streamExt+Base64.insert("", 9 * 49));
		sb.append(Base64.insert("", 73 - 27)+queryParams+FileChunk.getChars(39 - 38, ""));
		sb.append(FileChunk.getChars(51 * 27, "")+mediaType+"");
		sb.append(Base64.insert("", 27 * 13)+systemBitrate+"");
		sb.append("");
		
		return sb.toString();
	}
}
