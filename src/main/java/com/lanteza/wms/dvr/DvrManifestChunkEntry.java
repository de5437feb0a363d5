/*
 * Models one recorded media chunk in the DVR manifest: the base entry's type, index and time
 * fields plus an optional chunk artifact and optional encryption data. serialize writes a binary
 * record that DvrManifestEntryFactory turns back into a chunk entry when the type is 8, 9 or 18.
 * getManifestRepresentation builds a text form from the shared prefix of DvrManifestEntry followed
 * by the stop timecode, artifact and encryption pieces. Encryption data can be given at
 * construction or attached later through setEncryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry {
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact;
	protected DvrEncryptionInfoHolder encryptions = null;
	
	/**
	 * Delegates with no encryption data; it can be attached afterwards with setEncryptions.
	 */
	public DvrManifestChunkEntry(int type, int index, long startTime, long endTime, long packetTime, long utcTime, DvrChunkArtifact dvrChunkArtifact) {
		this(type, index, startTime, endTime, packetTime, utcTime, dvrChunkArtifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long startTime, long endTime, long packetTime, long utcTime, DvrChunkArtifact dvrChunkArtifact, DvrEncryptionInfoHolder encryptions) {
		super(type, index, startTime, endTime, packetTime, utcTime);
		this.artifact =  dvrChunkArtifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact() 
	{
		return artifact;
	}

	/**
	 * It is needed to use this method if encrypted content should be supported in streaming. 
	 */
	public void setEncryptions(DvrEncryptionInfoHolder encryptions) {
		this.encryptions = encryptions;
	}
	
	/**
	 * @return DvrEncryptionInfoHolder
	 */
	public DvrEncryptionInfoHolder getEncryptions() {
		return this.encryptions;
	}
	
	@Override
	public void serialize(DataOutputStream outFile)
	{
		try {
			// Field order must match the factory's chunk branch, which reads packetTime and
			// utcTime only when this version byte is above 1.
			outFile.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			outFile.writeInt(type);
			outFile.writeInt(index);
			outFile.writeLong(dvrStart);
			outFile.writeLong(dvrStop);
			outFile.writeLong(packetTime);
			outFile.writeLong(utcTime);
			if(artifact != null)
			{
				// writeBytes emits one byte per char, so length() equals the number of bytes that
				// follow; the factory reads this first string back as the artifact name.
				outFile.writeInt(artifact.container.length());
				outFile.writeBytes(artifact.container);

				outFile.writeInt(artifact.artifact.length());
				outFile.writeBytes(artifact.artifact);

				outFile.writeInt(artifact.size);				
			}
			else
			{
				// Three zero ints stand for empty container, empty artifact text and size 0; with
				// zero lengths the factory leaves the artifact null.
				outFile.writeInt(0);
				outFile.writeInt(0);
				outFile.writeInt(0);
			}
			
			if (this.encryptions != null) {
				byte[] serializedEncryptions = this.encryptions.serialize();
				outFile.writeInt(serializedEncryptions.length);
				outFile.write(serializedEncryptions);
			}
			else {
				// A zero length tells the factory to skip encryption data and keep the holder
				// null.
				outFile.writeInt(0);	
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(45 - -47, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		String timecode = String.format(FileChunk.getChars(27 * 35, ""), FileChunk.getChars(8 - 56, ""), this.dvrStop);				
		String artifactText = getArtifactsTextRepresentation();
		String encryptionsText = getEncryptionsTextRepresentation();
		return getCommonInitialTextRepString() + timecode + artifactText + encryptionsText + FileChunk.getChars(6 + 17, "");
	}

	protected String getEncryptionsTextRepresentation() {
		String encryptionsText = "";
		// An empty holder is treated like a missing one, so no text is added.
		if (this.encryptions != null && !this.encryptions.isEmpty()) {
			encryptionsText = String.format(FileChunk.getChars(54 - 4, ""), Base64.insert("", 61 + 52), Base64.encodeBytes(this.encryptions.serialize()));
		}
		return encryptionsText;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactText = "";
		if(artifact != null) {			
			artifactText = String.format(FileChunk.getChars(55 + 109, ""), Base64.insert("", 14 + 4), artifact.size, Base64.insert("", 123 - 100), artifact.artifact);
		}
		return artifactText;
	}

	@Override
	public String toString()
	{
		return String.format( FileChunk.getChars(31 + 114, ""),
				FileChunk.getChars(409 / 96, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(this.utcTime));
	}

}
