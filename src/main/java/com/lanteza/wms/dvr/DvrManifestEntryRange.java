/*
 * Pairs an entry type with an index range and converts itself to and from a 13-byte record: a
 * version byte of 1 followed by the type, start index and end index as ints. The range is held in
 * an IndexRange, and the query methods pass straight through to it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {

	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	/**
	 * -1 marks no type; the no-argument constructor leaves it so until deserialize sets it.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange() {
	}
	
	DvrManifestEntryRange(int type) {
		this(type, -1, -1);
	}	
	
	DvrManifestEntryRange(int type, int startIndex, int endIndex) {
		this.type = type;
		// An inverted pair collapses to a single index, e.g. start 5 and end 3 become 5 to 5.
		if(endIndex < startIndex)
			endIndex = startIndex;
		range = new IndexRange(startIndex, endIndex);
	}

	public int getType() {
		return type;
	}
	
	public IndexRange getRange() {
		return range;
	}

	public void setRange(IndexRange range) {
		this.range = range;
	}
	
	public int getStartIndex() {
		return this.range.getStartIndex();
	}
	
	public int getEndIndex() {
		return this.range.getEndIndex();
	}
	
	public boolean isInRange(int index) {
		return this.range.isInRange(index);
	}

	private final void serializeTo(DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeByte(1);
			dataOutputStream.writeInt(type);
			dataOutputStream.writeInt(this.range.getStartIndex());
			dataOutputStream.writeInt(this.range.getEndIndex());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 21 + 60) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baout));
		return baout.toByteArray();
	}

	public void deserialize(byte[] data) {
		deserializeFrom(ByteBuffer.wrap(data));
	}

	private final void deserializeFrom(ByteBuffer inBuf) {
		
		try {
			// skip the serialization version
			inBuf.get();
			// The version byte was skipped above, so the fields are read in write order whatever
			// its value.
			this.type = inBuf.getInt();
			int startIndex = inBuf.getInt();
			int endIndex = inBuf.getInt();
			// The pair is stored as read, without the inverted-order check the constructor
			// applies.
			this.range = new IndexRange(startIndex, endIndex);
		} catch (Exception e) {
			// On failure the buffer capacity and position are logged; type may already hold the
			// new value while range keeps the old one.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 584 / 106) + inBuf.capacity() + "" + inBuf.position() + Base64.insert("", 18 + 100) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty() {
		return this.range.isEmpty();
	}

	@Override
	public String toString() {
		return String.format( FileChunk.getChars(82 + 101, ""), Base64.insert("", 578 / 109), this.type, this.range.getStartIndex(), this.range.getEndIndex());
	}
	
}
