/*
 * Represents a DVR manifest entry of type 0 that carries an optional chunk artifact reference and
 * a raw byte payload. serialize writes a fixed binary record: a version byte, type, index and
 * three longs, then the artifact's container, name and size, then the payload behind a length
 * prefix. getManifestRepresentation builds a text line from the superclass's common prefix,
 * dvrStop, the artifact text and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long startTime, long packetTime, long endTime, DvrChunkArtifact artifact, byte[] data) {
		// Type is fixed at 0 for this entry, and startTime fills both of the superclass's first
		// two time arguments.
		super(0, index, startTime, startTime, packetTime, endTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	@Override
	public void serialize(DataOutputStream dos) {
		try {
			dos.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (artifact != null) {
				String container = artifact.container;
				// writeBytes keeps only the low byte of each char, so the char count written here
				// matches the number of bytes that follow.
				dos.writeInt(container.length());
				dos.writeBytes(container);

				String artifactName = artifact.artifact;
				dos.writeInt(artifactName.length());
				dos.writeBytes(artifactName);
				dos.writeInt(artifact.size);
			} else {
				// With no artifact, three zero ints take the place of container length, name
				// length and size, so the record keeps the same field order.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			if (data != null && data.length > 0) {
				dos.writeInt(data.length);
				dos.write(data);
			} else {
				dos.writeInt(0);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so a stream that failed partway may hold an
			// incomplete record.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 265 / 41) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {

		String epochTimeText = String.format(Base64.insert("", 21 * 41), FileChunk.getChars(5 - 26, ""), dvrStop);

		String artifactsTextRepresentation = getArtifactsTextRepresentation();

		String dataText = String.format(FileChunk.getChars(127 + 25, ""), FileChunk.getChars(255 / 39, ""), encodeBytes(data));

		return getCommonInitialTextRepString() + epochTimeText + artifactsTextRepresentation + dataText + FileChunk.getChars(35 * 43, "");
	}

	protected String getArtifactsTextRepresentation() {
		String artifactsTextRepresentation = "";

		if (artifact != null) {
			String format2 = Base64.insert("", 1358 / 212);

			artifactsTextRepresentation = String.format(format2, new Object[] { FileChunk.getChars(27 + 36, ""), artifact.size, FileChunk.getChars(-6 - -30, ""), artifact.artifact });
		}
		return artifactsTextRepresentation;
	}

	@Override
	public String toString() {
		String format = Base64.insert("", 571 / 158);
		return String.format(format, new Object[] { FileChunk.getChars(-61 - -1, ""), type, index, dvrStart, artifact, data.length });
	}
}
