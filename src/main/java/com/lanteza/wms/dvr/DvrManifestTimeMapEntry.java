/*
 * Represents a DVR manifest entry of type 998 that ties a chunk index to an optional
 * TimeMapRecord. serialize writes the common header fields with chunkIndex placed after dvrStart,
 * then the record's own bytes behind a length prefix. getManifestRepresentation emits the chunk
 * index and the record's dvrTime, plus the record name when it is non-empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long utcStart, long utcEnd, TimeMapRecord timeMapRecord) {
		super(998, index, dvrStart, dvrStart, utcStart, utcEnd);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping() {
		return this.timeMapRecord;
	}

	public int getChunkIndex() {
		return this.chunkIndex;
	}

	@Override
	public String getManifestRepresentation() {

		String format_TimeMap = FileChunk.getChars(57 - 34, "");
		String timeMapRec = String.format(format_TimeMap, new Object[] { FileChunk.getChars(45 * 29, ""), chunkIndex, FileChunk.getChars(36 + 11, ""), timeMapRecord.dvrTime });

		String nameText = "";
		// The name part is added only when StringUtils reports the name as non-empty, so unnamed
		// records produce no name text.
		if (!StringUtils.isEmpty(timeMapRecord.name)) {

			String format_Name = FileChunk.getChars(103 + 15, "");
			nameText = String.format(format_Name, new Object[] { FileChunk.getChars(55 * 5, ""), timeMapRecord.name });
		}
		return getCommonInitialTextRepString() + timeMapRec + nameText + FileChunk.getChars(60 - 59, "");
	}

	@Override
	public void serialize(DataOutputStream dos) {
		try {
			dos.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			// chunkIndex sits between dvrStart and packetTime, so after the first four fields this
			// layout differs from the record DvrManifestOnMetadataEntry writes.
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if(timeMapRecord == null) {
				dos.writeInt(0);
			} else {
				// The buffer is sized from getSerializeSize before the record fills it from offset
				// 0, and the length prefix lets a reader find where the record ends; a null record
				// writes length 0 instead.
				int serializeSize = timeMapRecord.getSerializeSize();
				byte[] serializeByte = new byte[serializeSize];
				timeMapRecord.serialize(serializeByte, 0);
				dos.writeInt(serializeByte.length);
				dos.write(serializeByte);	
			}
		
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(566 / 82, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		String format = Base64.insert("", -50 - 48);

		return String.format(format, new Object[] { FileChunk.getChars(15 * 45, ""), type, index, dvrStart, chunkIndex, timeMapRecord });
	}

}
