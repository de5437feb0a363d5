/*
 * Abstract base of the DVR manifest entries: it stores the entry type, index, DVR start and stop
 * timecodes, the media packet time and UTC time, and requires each subclass to provide a binary
 * record and a text form. Subclasses write the record to a DataOutputStream, and the no-argument
 * serialize collects it into a byte array. getCommonInitialTextRepString and encodeBytes are
 * helpers subclasses use to build the text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry {
	
	public final static String MANIFESTFILE_KEY_INDEX = "index";  
	public final static String MANIFESTFILE_KEY_TYPE = "type";
	public final static String MANIFESTFILE_KEY_START = "start";
	public final static String MANIFESTFILE_KEY_STOP = "stop";
	public final static String MANIFESTFILE_KEY_SIZE = "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME = "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public final static String MANIFESTFILE_KEY_NAME = "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of every entry record; DvrManifestEntryFactory reads packetTime
	 * and utcTime only for values above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 0x02;
	
	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime; // packetTime is a timecode from original media.
	protected long utcTime; // UTC time of packet start.
	
	public  DvrManifestEntry(int type, int index, long startTime, long endTime, long packetTime, long utcTime) {
		this.type = type;
		this.index = index;
		this.dvrStart = startTime;
		this.dvrStop = endTime;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode() {
		return dvrStart;
	}
	
	public long getStopTimecode() {
		return this.dvrStop;
	}
	
	public long getPacketStartTime() {
		return this.packetTime;
	}
	
	public long getUtcStartTime() {
		return this.utcTime;
	}
	
	/**
	 * Plain difference with no check; e.g. start 1000 and stop 3000 give 2000, and entries built
	 * with stop equal to start give 0.
	 */
	public long getDuration() {
		return this.dvrStop - this.dvrStart;
	}
	
	public int getType() {
		return type;
	}
	

	public int getIndex() {
		return index;
	}

	public abstract void serialize(DataOutputStream outFile);

	/**
	 * Write errors are handled inside the subclass method, so this may return a partial or empty
	 * array instead of throwing.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baout));
		return baout.toByteArray();
	}
	
	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString() {
		return String.format( FileChunk.getChars(22 + 46, ""), Base64.insert("229;'", 3 * 41), index, FileChunk.getChars(-10 - 4, "&*$0"), type, Base64.insert("cesa`", -11 - -59), dvrStart, Base64.insert("", -55 - 5), packetTime, FileChunk.getChars(15 - -60, ""), utcTime);
	}

	protected String encodeBytes(byte[] b) {
		String s = "";
		// Null and zero-length arrays both give an empty string, so callers can pass a missing
		// value directly.
		if(b != null && b.length > 0) {
			s = Base64.encodeBytes(b);
		}
		
		return s;
	}

}
