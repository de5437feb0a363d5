/*
 * Mutable record of one container-manifest entry's attribute values; the container parser fills
 * it, and the manifest reader reads only the fields that match the entry's type code.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	/**
	 * Null when the entry had no encryption attribute; the reader attaches encryption info only
	 * when this is non-null.
	 */
	public String encBase64;

	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}

	@Override
	public String toString()
	{
		// The arguments do not follow field order: the times come before chunkIndex and the codecs
		// come after name, so the format's placeholders must keep this argument order.
		String str = String.format(Base64.insert("", 354 / 85),
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
		return str;
	}

}
