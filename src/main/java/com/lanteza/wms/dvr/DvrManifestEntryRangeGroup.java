/*
 * Collects DvrManifestEntryRange objects so a type and index pair can be tested against all of
 * them, and stores the list as a binary record. The record is a version byte of 1, the range
 * count, then each range as a length-prefixed block from DvrManifestEntryRange.serialize;
 * deserialize reads the same layout and hands each block to a new DvrManifestEntryRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup {

	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange range) {
		this.ranges.add(range);
	}
	
	/**
	 * Returns true at the first range of the same type that contains the index; ranges of other
	 * types are ignored even when the index fits.
	 */
	public boolean isInRange(int type, int index) {
		for (DvrManifestEntryRange range : ranges) {
			if(range.getType() == type) {			
				if(range.isInRange(index)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A group with no ranges, or whose ranges are all empty, counts as empty; one non-empty range
	 * makes it non-empty.
	 */
	public boolean isEmpty() {
		boolean ret = false;
		if(this.ranges.isEmpty()) {
			ret = true;
		} else {
			ret = true;
			for (DvrManifestEntryRange range : this.ranges) {
				if(!range.isEmpty()) {
					ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	

	private final void serializeTo(DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeByte(1);
			dataOutputStream.writeInt(this.ranges.size());
			for (DvrManifestEntryRange range : this.ranges) {
				byte[] rangeInfoBytes = range.serialize();
				dataOutputStream.writeInt(rangeInfoBytes.length);
				dataOutputStream.write(rangeInfoBytes);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(624 / 113, "") + e.toString());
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

	private final void deserializeFrom(ByteBuffer inBuf)
	{
		try {
			// skip the serialization version
			inBuf.get();
			int count = inBuf.getInt();
			if(count > 0) {
				for (int i = 0; i < count; i++) {
					int rangeSize = inBuf.getInt();
					// Zero-size blocks are skipped, so the list can end up shorter than count.
					if(rangeSize > 0) {
						byte rangeBytes[] = new byte[rangeSize];
						inBuf.get(rangeBytes,0, rangeSize);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeBytes);
						// Ranges are appended to the current list, which is not cleared first, so
						// earlier contents remain.
						ranges.add(range);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(440 / 71, "") + inBuf.capacity() + "" + inBuf.position() + Base64.insert("", 15 + 34) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {

		String ret = "";
		for (DvrManifestEntryRange range : this.ranges) {
			ret += String.format( FileChunk.getChars(322 / 83, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}

		ret += "";

		return String.format( FileChunk.getChars(439 / 86, ""), ret);
	}
	
}
